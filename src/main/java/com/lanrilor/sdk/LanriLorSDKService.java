/*
 * Hand-written Binder contract between the app and the agent. Stub decodes incoming transactions
 * into calls on the agent's implementation. Proxy, which asInterface returns for a remote binder,
 * encodes each call into a parcel. Each method has a fixed transaction code counted from
 * FIRST_CALL_TRANSACTION. Both sides must write and read arguments in the same order and types,
 * with booleans sent as ints and a nullable receiver preceded by a presence int. Every reply
 * begins with an exception header, written by writeNoException and checked by readException,
 * before the result.
 */
package com.lanrilor.sdk;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ResultReceiver;

/**
 * Binder interface of the SDK service that the device agent (anchor app) serves under the action
 * {@link LanriLorSDKConstants#SDK_SERVICE_ACTION}. {@link SDKManager} binds to it.
 */
public interface LanriLorSDKService extends IInterface {

    /**
     * The SDK service action doubles as the interface token, so the Proxy's writeInterfaceToken
     * and the Stub's enforceInterface must both use this string.
     */
    String DESCRIPTOR = LanriLorSDKConstants.SDK_SERVICE_ACTION;

    String getDeviceIdentifier(String appPackage) throws RemoteException;

    String getDeviceSerial(String appPackage) throws RemoteException;

    String getDeviceStatus(String appPackage) throws RemoteException;

    String queryService(String appPackage, String query, boolean disableEncryption) throws RemoteException;

    boolean verifyCredential(String credential, String provider) throws RemoteException;

    boolean handleClientAppAction(Bundle info, ResultReceiver receiver) throws RemoteException;

    int requestCertificates(String clientIdentifier, String secondaryIdentifier, ICertificateReceiver receiver) throws RemoteException;

    /**
     * Reads one enrolment value the agent holds for the calling app (server name and port, group
     * id, device uid, SDK profile, enrolment and SSO state, stored credentials).
     */
    String getEnrollmentValue(String appPackage, String key) throws RemoteException;

    /**
     * Asks the agent to act for the calling app (register for profile updates, take logs, wipe,
     * validate or end the SSO session); returns false when the agent refuses.
     */
    boolean performAction(String appPackage, String action, Bundle arguments) throws RemoteException;

    /**
     * Agent side of the interface; remote callers reach it through onTransact.
     */
    abstract class Stub extends Binder implements LanriLorSDKService {
        /**
         * Codes run without gaps from FIRST_CALL_TRANSACTION to FIRST_CALL_TRANSACTION + 8 in
         * declaration order. The range check in onTransact relies on that, so a new method needs
         * the next number and the upper bound must move with it.
         */
        static final int GET_DEVICE_IDENTIFIER = IBinder.FIRST_CALL_TRANSACTION;
        static final int GET_DEVICE_SERIAL = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int GET_DEVICE_STATUS = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int QUERY_SERVICE = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int VERIFY_CREDENTIAL = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int HANDLE_CLIENT_APP_ACTION = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int REQUEST_CERTIFICATES = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int GET_ENROLLMENT_VALUE = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int PERFORM_ACTION = IBinder.FIRST_CALL_TRANSACTION + 8;

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface finds it when caller
            // and agent share a process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. In the agent's own process it returns the Stub itself,
         * so calls run directly without parcels; elsewhere it wraps the binder in a Proxy.
         */
        public static LanriLorSDKService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof LanriLorSDKService) {
                return (LanriLorSDKService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers the standard interface query with the descriptor before any token check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside the method range go to Binder's default handling, which returns false
            // for codes it does not know.
            if (code < GET_DEVICE_IDENTIFIER || code > PERFORM_ACTION) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws SecurityException when the caller's token differs from DESCRIPTOR, before any
            // argument is read.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case GET_DEVICE_IDENTIFIER:
                    String identifier = getDeviceIdentifier(data.readString());
                    reply.writeNoException();
                    reply.writeString(identifier);
                    return true;
                case GET_DEVICE_SERIAL:
                    String serial = getDeviceSerial(data.readString());
                    reply.writeNoException();
                    reply.writeString(serial);
                    return true;
                case GET_DEVICE_STATUS:
                    String status = getDeviceStatus(data.readString());
                    reply.writeNoException();
                    reply.writeString(status);
                    return true;
                case QUERY_SERVICE:
                    // Reads in the Proxy's write order: package, query, then the encryption flag
                    // as an int, where any nonzero value means true.
                    String answer = queryService(data.readString(), data.readString(), data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeString(answer);
                    return true;
                case VERIFY_CREDENTIAL:
                    boolean verified = verifyCredential(data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(verified ? 1 : 0);
                    return true;
                case HANDLE_CLIENT_APP_ACTION:
                    // The bundle is read with the Stub's class loader, so parcelable values of
                    // classes this loader knows can be rebuilt.
                    Bundle info = data.readBundle(getClass().getClassLoader());
                    // A leading int tells whether a ResultReceiver follows; 0 stands for null,
                    // matching the Proxy's writes.
                    ResultReceiver receiver = data.readInt() != 0 ? ResultReceiver.CREATOR.createFromParcel(data) : null;
                    boolean handled = handleClientAppAction(info, receiver);
                    reply.writeNoException();
                    reply.writeInt(handled ? 1 : 0);
                    return true;
                case REQUEST_CERTIFICATES:
                    // The receiver arrives as a strong binder and is wrapped again as an
                    // ICertificateReceiver; the returned request id goes back unchanged.
                    int requestId = requestCertificates(data.readString(), data.readString(),
                            ICertificateReceiver.CertificateReceiverStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(requestId);
                    return true;
                case GET_ENROLLMENT_VALUE:
                    String value = getEnrollmentValue(data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeString(value);
                    return true;
                // Only PERFORM_ACTION can land here: the range check above let through only the
                // nine method codes, and the other eight each have a case.
                default:
                    boolean done = performAction(data.readString(), data.readString(), data.readBundle(getClass().getClassLoader()));
                    reply.writeNoException();
                    reply.writeInt(done ? 1 : 0);
                    return true;
            }
        }

        private static class Proxy implements LanriLorSDKService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Makes a synchronous call and hands back the reply, which the caller reads and
             * recycles. The request parcel is recycled in every case. The reply is recycled here
             * only when transact fails or readException rethrows an exception the agent raised.
             */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            private static Parcel request() {
                Parcel data = Parcel.obtain();
                // Every request starts with the interface token that the Stub checks with
                // enforceInterface.
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /**
             * Reads the single string result and recycles the reply even when reading throws;
             * readInt below does the same for int results.
             */
            private static String readString(Parcel reply) {
                try {
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }

            private static int readInt(Parcel reply) {
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public String getDeviceIdentifier(String appPackage) throws RemoteException {
                Parcel data = request();
                data.writeString(appPackage);
                return readString(call(GET_DEVICE_IDENTIFIER, data));
            }

            @Override
            public String getDeviceSerial(String appPackage) throws RemoteException {
                Parcel data = request();
                data.writeString(appPackage);
                return readString(call(GET_DEVICE_SERIAL, data));
            }

            @Override
            public String getDeviceStatus(String appPackage) throws RemoteException {
                Parcel data = request();
                data.writeString(appPackage);
                return readString(call(GET_DEVICE_STATUS, data));
            }

            @Override
            public String queryService(String appPackage, String query, boolean disableEncryption) throws RemoteException {
                Parcel data = request();
                data.writeString(appPackage);
                data.writeString(query);
                data.writeInt(disableEncryption ? 1 : 0);
                return readString(call(QUERY_SERVICE, data));
            }

            @Override
            public boolean verifyCredential(String credential, String provider) throws RemoteException {
                Parcel data = request();
                data.writeString(credential);
                data.writeString(provider);
                // The Stub writes 1 for true and 0 for false; any nonzero int reads as true.
                return readInt(call(VERIFY_CREDENTIAL, data)) != 0;
            }

            @Override
            public boolean handleClientAppAction(Bundle info, ResultReceiver receiver) throws RemoteException {
                Parcel data = request();
                data.writeBundle(info);
                // A presence int precedes the receiver, so a null receiver is sent as a single 0.
                if (receiver != null) {
                    data.writeInt(1);
                    receiver.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                return readInt(call(HANDLE_CLIENT_APP_ACTION, data)) != 0;
            }

            @Override
            public int requestCertificates(String clientIdentifier, String secondaryIdentifier, ICertificateReceiver receiver) throws RemoteException {
                Parcel data = request();
                data.writeString(clientIdentifier);
                data.writeString(secondaryIdentifier);
                // A null receiver is sent as a null binder.
                data.writeStrongBinder(receiver != null ? receiver.asBinder() : null);
                return readInt(call(REQUEST_CERTIFICATES, data));
            }

            @Override
            public String getEnrollmentValue(String appPackage, String key) throws RemoteException {
                Parcel data = request();
                data.writeString(appPackage);
                data.writeString(key);
                return readString(call(GET_ENROLLMENT_VALUE, data));
            }

            @Override
            public boolean performAction(String appPackage, String action, Bundle arguments) throws RemoteException {
                Parcel data = request();
                data.writeString(appPackage);
                data.writeString(action);
                // A null bundle is allowed: writeBundle marks it as absent, and the Stub's
                // readBundle then returns null.
                data.writeBundle(arguments);
                return readInt(call(PERFORM_ACTION, data)) != 0;
            }
        }
    }
}
