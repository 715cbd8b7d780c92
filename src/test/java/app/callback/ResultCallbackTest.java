/*
 * Checks that ResultCallback.onResult hands its data to onData unchanged, and that a null data
 * argument, given with a null message, still reaches onData as a non-null object.
 */
package app.callback;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import app.result.ResultData;
import app.result.ResultMessage;

import org.junit.Test;

public class ResultCallbackTest {

    @Test
    public void dataIsHandedOnAndNullBecomesEmptyData() {
        final ResultData[] received = new ResultData[1];
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onData(ResultData data) {
                received[0] = data;
            }
        };
        ResultData data = new ResultData();
        callback.onResult(data, new ResultMessage());
        assertSame(data, received[0]);
        // Cleared so the next assert sees only what the second call delivers.
        received[0] = null;
        callback.onResult(null, null);
        assertNotNull(received[0]);
    }
}
