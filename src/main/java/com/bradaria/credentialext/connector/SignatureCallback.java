/*
 * Defines the two calls a signing outcome arrives through, a signature or an error text, with
 * their Binder wiring. A Proxy packs each call into a Parcel led by the interface token and waits
 * on a synchronous transact. The Stub's onTransact checks the token, reads the payload and
 * dispatches. asInterface returns the local Stub when it lives in the same process and a Proxy
 * otherwise.
 */
package com.bradaria.credentialext.connector;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback through which the security provider service returns a signature, written by
 * hand: the receiving side extends {@link Stub}.
 */
public interface SignatureCallback extends IInterface {

    void onSignatureResult(byte[] result) throws RemoteException;

    void onSignatureError(String error) throws RemoteException;

    abstract class Stub extends Binder implements SignatureCallback {
        /**
         * Must be the same on both ends: the Proxy writes it as the interface token and
         * enforceInterface rejects any other.
         */
        static final String DESCRIPTOR = "com.bradaria.credentialext.connector.SignatureCallback";
        /**
         * The codes are part of the wire format shared with the Proxy. The result uses the first
         * call code and the error uses the next one.
         */
        static final int ON_SIGNATURE_RESULT = IBinder.FIRST_CALL_TRANSACTION;
        static final int ON_SIGNATURE_ERROR = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static SignatureCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof SignatureCallback) {
                return (SignatureCallback) local;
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
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case ON_SIGNATURE_RESULT:
                    data.enforceInterface(DESCRIPTOR);
                    onSignatureResult(data.createByteArray());
                    break;
                case ON_SIGNATURE_ERROR:
                    data.enforceInterface(DESCRIPTOR);
                    onSignatureError(data.readString());
                    break;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            // The reply is null for one-way calls. A synchronous caller's readException needs this
            // marker to see success.
            if (reply != null) {
                reply.writeNoException();
            }
            return true;
        }

        private static class Proxy implements SignatureCallback {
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
                    // An error sends only its text and a result only its bytes, in the shape
                    // onTransact reads for that code.
                    if (code == ON_SIGNATURE_ERROR) {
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
            public void onSignatureResult(byte[] result) throws RemoteException {
                send(ON_SIGNATURE_RESULT, result, null);
            }

            @Override
            public void onSignatureError(String error) throws RemoteException {
                send(ON_SIGNATURE_ERROR, null, error);
            }
        }
    }
}
