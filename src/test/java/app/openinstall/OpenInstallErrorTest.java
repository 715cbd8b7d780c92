/*
 * Turns one SDK error into text through fromSdkError twice, before and after one more field is set
 * on it. The second time, the expected string gains a full-width colon and the new text, and a
 * null error gives null.
 */
package app.openinstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import io.openinstall.sdk.co;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenInstallErrorTest {

    @Test
    public void sdkErrorBecomesCodeAndMessageWithItsDetail() {
        co.a_2 sdkError = new co.a_2();
        sdkError.i = 14;
        sdkError.j = "网络错误";
        assertEquals("Error {code=14, msg='网络错误'}", OpenInstallError.fromSdkError(sdkError).toString());
        sdkError.l = "超时";
        assertEquals("Error {code=14, msg='网络错误：超时'}", OpenInstallError.fromSdkError(sdkError).toString());
        assertNull(OpenInstallError.fromSdkError(null));
    }
}
