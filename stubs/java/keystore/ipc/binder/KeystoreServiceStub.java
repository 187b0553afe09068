/*
 * Stand-in for the binder interface of the platform's keystore system service
 * ("android.security.keystore"), which exists only on a device. asInterface wraps the service's
 * binder as an AIDL proxy would: getState() sends the interface's first call and reads back the
 * state the service answers (1 unlocked, 2 locked, 3 uninitialized). Where there is no service
 * (no binder), asInterface gives null, as AIDL does.
 */
package keystore.ipc.binder;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class KeystoreServiceStub {

    private static final String DESCRIPTOR = "android.security.IKeystoreService";
    private static final int TRANSACTION_GET_STATE = IBinder.FIRST_CALL_TRANSACTION;

    public interface KeystoreService {
        int getState() throws RemoteException;
    }

    private KeystoreServiceStub() {
    }

    public static KeystoreService asInterface(final IBinder binder) {
        if (binder == null) {
            return null;
        }
        return new KeystoreService() {
            @Override
            public int getState() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    binder.transact(TRANSACTION_GET_STATE, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        };
    }
}
