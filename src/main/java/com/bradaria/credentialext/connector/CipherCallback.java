/*
 * Defines the three calls a cipher outcome arrives through, with their Binder wiring. On the
 * sending side a Proxy packs each call into a Parcel, led by the interface token and tagged with a
 * transaction code, and blocks on a synchronous transact. On the receiving side the stub unpacks
 * it in onTransact and dispatches to the matching method. asInterface picks between the local
 * object and a Proxy, so the same calls work within a process and across processes.
 */
package com.bradaria.credentialext.connector;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback through which the security provider service returns a cipher result, written
 * by hand: the receiving side extends {@link CipherCallbackStub}.
 */
public interface CipherCallback extends IInterface {

    void onResult(byte[] result) throws RemoteException;

    void onFinished(byte[] result) throws RemoteException;

    void onFailure(String error) throws RemoteException;

    abstract class CipherCallbackStub extends Binder implements CipherCallback {
        /**
         * The Proxy writes this as the interface token and enforceInterface rejects any other, so
         * both ends must hold the same string.
         */
        static final String DESCRIPTOR = "com.bradaria.credentialext.connector.CipherCallback";
        /**
         * The codes are the wire protocol between the Proxy and onTransact, so both processes must
         * number them the same way.
         */
        static final int ON_RESULT = IBinder.FIRST_CALL_TRANSACTION;
        static final int ON_FINISHED = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int ON_FAILURE = IBinder.FIRST_CALL_TRANSACTION + 2;

        public CipherCallbackStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static CipherCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // Within the same process the binder is the stub itself, so the caller gets it back
            // and calls it directly without parceling. Across processes, calls go through a Proxy.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof CipherCallback) {
                return (CipherCallback) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // The framework's interface query carries no token, so it is answered before any
                // enforceInterface.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case ON_RESULT:
                    data.enforceInterface(DESCRIPTOR);
                    onResult(data.createByteArray());
                    break;
                case ON_FINISHED:
                    data.enforceInterface(DESCRIPTOR);
                    onFinished(data.createByteArray());
                    break;
                case ON_FAILURE:
                    data.enforceInterface(DESCRIPTOR);
                    onFailure(data.readString());
                    break;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            // The reply is null for one-way transactions. For the Proxy's synchronous calls it
            // carries the no-exception marker that readException expects.
            if (reply != null) {
                reply.writeNoException();
            }
            return true;
        }

        private static class Proxy implements CipherCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private void send(int code, byte[] bytes, String text) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The payload depends on the code: a failure carries only its text, and the
                    // other two calls carry only a byte array, which is exactly what onTransact
                    // reads back for each code.
                    if (code == ON_FAILURE) {
                        data.writeString(text);
                    } else {
                        data.writeByteArray(bytes);
                    }
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onResult(byte[] result) throws RemoteException {
                send(ON_RESULT, result, null);
            }

            @Override
            public void onFinished(byte[] result) throws RemoteException {
                send(ON_FINISHED, result, null);
            }

            @Override
            public void onFailure(String error) throws RemoteException {
                send(ON_FAILURE, null, error);
            }
        }
    }
}
