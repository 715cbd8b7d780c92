/*
 * Binder client for the remote interface with the descriptor com.heytap.openid.IOpenID.
 * asInterface returns the local object when the binder lives in the same process and implements
 * this interface, and otherwise wraps the binder in a proxy that marshals calls.
 */
package openid;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * openid 服务
 */
public interface OpenIdService extends IInterface {

    public static abstract class OpenIdStub extends Binder implements OpenIdService {

        public static OpenIdService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface("com.heytap.openid.IOpenID");
            if (iin != null && iin instanceof OpenIdService) {
                return (OpenIdService) iin;
            } else {
                return new OpenIdProxy(binder);
            }
        }

        public static class OpenIdProxy implements OpenIdService {
            public IBinder remote;

            public OpenIdProxy(IBinder remote) {
                this.remote = remote;
            }

            /**
             * Writes the interface token and three strings, then makes transaction 1 and reads
             * back a single string.
             */
            public String getOpenId(String packageName, String signature, String paramName) throws RemoteException {

                String openid = null;
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();

                try {
                    obtain.writeInterfaceToken("com.heytap.openid.IOpenID");
                    obtain.writeString(packageName);
                    obtain.writeString(signature);
                    obtain.writeString(paramName);
                    // Flag 0 makes this a blocking two-way call that fills the reply parcel.
                    this.remote.transact(1, obtain, obtain2, 0);
                    // Rethrows any exception the remote side recorded; it must be read before the
                    // string, because the reply begins with that header.
                    obtain2.readException();
                    openid = obtain2.readString();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
                return openid;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }
        }
    }
}
