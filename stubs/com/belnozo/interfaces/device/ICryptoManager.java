// Stand-in for the handheld maker's crypto service interface (not served by any registry): see README.md.
package com.belnozo.interfaces.device;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The binder interface of the device's crypto service ("crypto_manager"), which decrypts with a
 * key that never leaves the device; the stand-in device's is CryptoManager.
 */
public interface ICryptoManager extends IInterface {
    String decryptWiFiPassword(String base64) throws RemoteException;

    abstract class Stub extends Binder implements ICryptoManager {
        private static final String DESCRIPTOR = "com.belnozo.interfaces.device.ICryptoManager";

        public static ICryptoManager asInterface(IBinder obj) {
            if (obj == null)
                return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return (local instanceof ICryptoManager) ? (ICryptoManager) local : new Proxy(obj);
        }

        private static class Proxy implements ICryptoManager {
            private final IBinder _remote;

            Proxy(IBinder remote) {
                _remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return _remote;
            }

            @Override
            public String decryptWiFiPassword(String base64) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(base64);
                    _remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
