/*
 * Defines the nine remote operations of the security provider service and the Parcel layout each
 * one travels in. A client's Proxy writes the interface token and the arguments, makes a
 * synchronous transact and reads the reply. The service's stub checks the token, reads the
 * arguments in the same order, calls its own implementation and writes the reply. Listing and
 * lookup calls return their value in the reply. Decrypt, encrypt and sign return nothing; each
 * passes an input descriptor and a callback binder, and the outcome goes to the callback.
 */
package com.bradaria.credentialext.connector;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface of the security provider service (SecurityProviderAIDLService), written by hand:
 * the service side extends {@link SecurityProviderServiceStub}, clients get a proxy from
 * {@link SecurityProviderServiceStub#asInterface(IBinder)}.
 */
public interface SecurityProviderService extends IInterface {

    List<String> listKeyAliases(String type) throws RemoteException;

    List<String> listProviders() throws RemoteException;

    byte[] getSecret(String type) throws RemoteException;

    void decrypt(byte[] contents, String alias, ParcelFileDescriptor descriptor, CipherCallback callback) throws RemoteException;

    void encrypt(String alias, String transformation, ParcelFileDescriptor descriptor, CipherCallback callback) throws RemoteException;

    void sign(String type, ParcelFileDescriptor descriptor, SignatureCallback callback) throws RemoteException;

    List<String> listAlgorithms() throws RemoteException;

    List<String> listCertificates(String type) throws RemoteException;

    byte[] getCertificate(String type) throws RemoteException;

    abstract class SecurityProviderServiceStub extends Binder implements SecurityProviderService {
        static final String DESCRIPTOR = "com.bradaria.credentialext.connector.SecurityProviderService";
        /**
         * The codes form one contiguous block from the first call code, and onTransact's range
         * check depends on this. A new operation therefore belongs at the end, and that check's
         * upper bound must move with it.
         */
        static final int LIST_KEY_ALIASES = IBinder.FIRST_CALL_TRANSACTION;
        static final int LIST_PROVIDERS = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int GET_SECRET = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int DECRYPT = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int ENCRYPT = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int SIGN = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int LIST_ALGORITHMS = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int LIST_CERTIFICATES = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int GET_CERTIFICATE = IBinder.FIRST_CALL_TRANSACTION + 8;

        public SecurityProviderServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static SecurityProviderService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof SecurityProviderService) {
                return (SecurityProviderService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The framework's interface query sends no token, so it is handled before the token
            // check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside the block go to Binder's own handling. Every code inside the block
            // carries a token, so the token is checked once here.
            if (code < LIST_KEY_ALIASES || code > GET_CERTIFICATE) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            // Each case reads its arguments in the exact order the matching Proxy method wrote
            // them.
            switch (code) {
                case LIST_KEY_ALIASES:
                    // The type string is the only argument. The returned list, including null, is
                    // written after the no-exception marker.
                    writeList(reply, listKeyAliases(data.readString()));
                    return true;
                case LIST_PROVIDERS:
                    writeList(reply, listProviders());
                    return true;
                case GET_SECRET:
                    writeBytes(reply, getSecret(data.readString()));
                    return true;
                // The wire order is content bytes, alias, a presence flag with the descriptor,
                // then the callback binder. asInterface turns a null binder back into a null
                // callback.
                case DECRYPT: {
                    byte[] contents = data.createByteArray();
                    String alias = data.readString();
                    ParcelFileDescriptor descriptor = readDescriptor(data);
                    decrypt(contents, alias, descriptor, CipherCallback.CipherCallbackStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case ENCRYPT: {
                    String alias = data.readString();
                    String transformation = data.readString();
                    ParcelFileDescriptor descriptor = readDescriptor(data);
                    encrypt(alias, transformation, descriptor, CipherCallback.CipherCallbackStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case SIGN: {
                    String type = data.readString();
                    ParcelFileDescriptor descriptor = readDescriptor(data);
                    sign(type, descriptor, SignatureCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case LIST_ALGORITHMS:
                    writeList(reply, listAlgorithms());
                    return true;
                case LIST_CERTIFICATES:
                    writeList(reply, listCertificates(data.readString()));
                    return true;
                // Only GET_CERTIFICATE can reach this branch, because the range check has already
                // sent every other code away.
                default:
                    writeBytes(reply, getCertificate(data.readString()));
                    return true;
            }
        }

        /**
         * The no-exception marker goes first because the Proxy's call runs readException before it
         * reads the value.
         */
        private static void writeList(Parcel reply, List<String> list) {
            reply.writeNoException();
            reply.writeStringList(list);
        }

        private static void writeBytes(Parcel reply, byte[] bytes) {
            reply.writeNoException();
            reply.writeByteArray(bytes);
        }

        /**
         * Mirrors writeDescriptor: an int flag says whether a descriptor follows, so a null
         * descriptor crosses as a 0 with nothing after it.
         */
        private static ParcelFileDescriptor readDescriptor(Parcel data) {
            return data.readInt() != 0 ? ParcelFileDescriptor.CREATOR.createFromParcel(data) : null;
        }

        private static class Proxy implements SecurityProviderService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Takes ownership of data and recycles it on every path. On success the reply is
             * returned and the caller must recycle it. On failure the reply is recycled here and
             * then the exception is rethrown.
             */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    // Throws any exception recorded in the reply in place of the no-exception
                    // marker, before the caller reads a value.
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            /**
             * Every request starts with the interface token that the stub's enforceInterface
             * checks.
             */
            private Parcel start() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            private Parcel start(String argument) {
                Parcel data = start();
                data.writeString(argument);
                return data;
            }

            /**
             * Reads the value, then recycles the reply that call handed over.
             */
            private List<String> readList(Parcel reply) {
                try {
                    return reply.createStringArrayList();
                } finally {
                    reply.recycle();
                }
            }

            private byte[] readBytes(Parcel reply) {
                try {
                    return reply.createByteArray();
                } finally {
                    reply.recycle();
                }
            }

            /**
             * Writing a 1 or 0 flag before the descriptor lets readDescriptor on the other side
             * rebuild a null descriptor as null.
             */
            private static void writeDescriptor(Parcel data, ParcelFileDescriptor descriptor) {
                if (descriptor == null) {
                    data.writeInt(0);
                } else {
                    data.writeInt(1);
                    descriptor.writeToParcel(data, 0);
                }
            }

            @Override
            public List<String> listKeyAliases(String type) throws RemoteException {
                return readList(call(LIST_KEY_ALIASES, start(type)));
            }

            @Override
            public List<String> listProviders() throws RemoteException {
                return readList(call(LIST_PROVIDERS, start()));
            }

            @Override
            public byte[] getSecret(String type) throws RemoteException {
                return readBytes(call(GET_SECRET, start(type)));
            }

            @Override
            public void decrypt(byte[] contents, String alias, ParcelFileDescriptor descriptor, CipherCallback callback) throws RemoteException {
                Parcel data = start();
                data.writeByteArray(contents);
                data.writeString(alias);
                writeDescriptor(data, descriptor);
                // A missing callback is sent as a null binder, and the stub's asInterface turns
                // that back into a null callback.
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                // The reply holds only the no-exception marker, so it is recycled at once. The
                // outcome arrives through the callback, not through the reply.
                call(DECRYPT, data).recycle();
            }

            @Override
            public void encrypt(String alias, String transformation, ParcelFileDescriptor descriptor, CipherCallback callback) throws RemoteException {
                // The wire order is alias, transformation, descriptor flag and descriptor, then
                // the callback binder, matching the ENCRYPT case.
                Parcel data = start(alias);
                data.writeString(transformation);
                writeDescriptor(data, descriptor);
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(ENCRYPT, data).recycle();
            }

            @Override
            public void sign(String type, ParcelFileDescriptor descriptor, SignatureCallback callback) throws RemoteException {
                // Same layout as encrypt without the transformation: type, descriptor, then a
                // SignatureCallback binder.
                Parcel data = start(type);
                writeDescriptor(data, descriptor);
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(SIGN, data).recycle();
            }

            @Override
            public List<String> listAlgorithms() throws RemoteException {
                return readList(call(LIST_ALGORITHMS, start()));
            }

            @Override
            public List<String> listCertificates(String type) throws RemoteException {
                return readList(call(LIST_CERTIFICATES, start(type)));
            }

            @Override
            public byte[] getCertificate(String type) throws RemoteException {
                return readBytes(call(GET_CERTIFICATE, start(type)));
            }
        }
    }
}
