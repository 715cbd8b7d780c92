/*
 * Checks the client proxy over a device binder: asInterface wraps an OpenIdBinder that holds ids
 * by type, and getOpenId returns the id stored for the type asked.
 */
package openid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.heytap.openid.OpenIdBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenIdServiceTest {

    @Test
    public void proxyReadsTheIdTheDeviceServiceHolds() throws Exception {
        OpenIdBinder service = new OpenIdBinder();
        service.putId("OUID", "f3a9c0de-open-id");
        OpenIdService.OpenIdStub.OpenIdProxy proxy =
                (OpenIdService.OpenIdStub.OpenIdProxy) OpenIdService.OpenIdStub.asInterface(service);
        assertEquals("f3a9c0de-open-id", proxy.getOpenId("com.yourong.game.mmcy", "signature", "OUID"));
        // A type with no stored id gives null, and asInterface gives null for a null binder.
        assertNull(proxy.getOpenId("com.yourong.game.mmcy", "signature", "AUID"));
        assertNull(OpenIdService.OpenIdStub.asInterface(null));
    }
}
