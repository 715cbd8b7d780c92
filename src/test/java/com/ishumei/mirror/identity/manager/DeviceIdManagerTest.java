package com.ishumei.mirror.identity.manager;

import static org.junit.Assert.assertEquals;

import com.ishumei.mirror.smantifraud.SmAntiFraud;
import com.ishumei.mirror.store.StreamBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdManagerTest {

    @Test
    public void idSetIsReadBackFromItsStores() {
        // The store's static context is set before getInstance, so the manager and its stores have
        // an application context from the start.
        StreamBuffer.appContext = RuntimeEnvironment.getApplication();
        DeviceIdManager manager = DeviceIdManager.getInstance();
        manager.init("game", "organization");
        final String[] called = new String[1];
        SmAntiFraud.setServerIdCallback(id -> called[0] = id);

        // A 32-character hex id.
        String id = "0123456789abcdef0123456789abcdef";
        // The boolean picks the stores that keep the id. With false, as below, the quinary id and
        // the callback keep the earlier id.
        manager.setDeviceId(id, true);
        // no id is handed out before the SDK has its option
        assertEquals("", DeviceIdManager.getDeviceId());
        // Setting the static option is all it takes for the same call to hand out the stored id.
        SmAntiFraud.option = "organization";
        assertEquals(id, DeviceIdManager.getDeviceId());
        assertEquals(id, manager.getSenaryId());
        assertEquals(id, manager.getQuinaryId());
        assertEquals(id, called[0]);

        // an empty id leaves the one set; an id of another type isn't kept by the service's store
        manager.setDeviceId("", true);
        manager.setDeviceId("device-2", false);
        assertEquals("device-2", manager.getSenaryId());
        assertEquals(id, manager.getQuinaryId());
        // The callback still holds the first id: neither the empty id nor the one set with false
        // reached it.
        assertEquals(id, called[0]);
    }
}
