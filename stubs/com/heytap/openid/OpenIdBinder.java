package com.heytap.openid;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the device's open-id service (a system app's binder): it holds an id under each
 * name and answers openid.OpenIdService's transaction 1 (package, signature, id name) with the id
 * held under that name, or null.
 */
public class OpenIdBinder extends Binder {
    private static final String DESCRIPTOR = "com.heytap.openid.IOpenID";
    private final Map<String, String> ids = new HashMap<>();

    public void putId(String name, String id) {
        ids.put(name, id);
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        data.readString();
        data.readString();
        String name = data.readString();
        reply.writeNoException();
        reply.writeString(ids.get(name));
        return true;
    }
}
