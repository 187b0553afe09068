/*
 * Binder interface that lists OEM methods and invokes one with string arguments across processes.
 * asInterface turns an IBinder into an IOEMService: it returns the stub itself when the binder
 * lives in this process, or else a proxy. The proxy writes the interface token and arguments into
 * a Parcel and sends transaction 1 or 2. The stub's onTransact reads them back in the same order,
 * calls the real implementation and writes the reply. When the remote transact reports it did not
 * handle the call, the proxy falls back to a default implementation stored in a static field.
 */
package com.lanrilor.sdk.aidl.oem;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IOEMService extends IInterface {
    List<OEMMethod> getOEMMethods() throws RemoteException;

    String invokeMethod(OEMMethod method, String[] args) throws RemoteException;

    /**
     * Server side base; a service subclasses it, implements the two interface methods and hands
     * out an instance so onTransact can dispatch incoming calls.
     */
    public static abstract class IOEMServiceStub extends Binder implements IOEMService {
        private static final String DESCRIPTOR = "com.lanrilor.sdk.aidl.oem.IOEMService";
        static final int TRANSACTION_getOEMMethods = 1;
        static final int TRANSACTION_invokeMethod = 2;
        public static IOEMService getDefaultImpl() {
            return IOEMServiceProxy.sDefaultImpl;
        }
        /**
         * The fallback can be set only once: a null argument, or any call after one has been
         * stored, changes nothing and returns false.
         */
        public static boolean setDefaultImpl(IOEMService callImpl) {
            if ((IOEMServiceProxy.sDefaultImpl == null) && (callImpl != null)) {
                IOEMServiceProxy.sDefaultImpl = callImpl;
                return true;
            }
            return false;
        }

        public IOEMServiceStub() {
            // Registers this object under the descriptor so queryLocalInterface on the same binder
            // returns it, letting asInterface skip the proxy for in-process callers.
            attachInterface(this, "com.lanrilor.sdk.aidl.oem.IOEMService");
        }

        public static IOEMService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface("com.lanrilor.sdk.aidl.oem.IOEMService");
            if ((localInterface != null) && (localInterface instanceof IOEMService)) {
                return (IOEMService) localInterface;
            }
            return new IOEMServiceProxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each case reads the Parcel in exactly the order the proxy writes it, so both sides
            // must change together.
            switch (code) {
                default:
                    return super.onTransact(code, data, reply, flags);
                case 1598968902:
                    // Answers a descriptor query with the interface name without checking an
                    // interface token.
                    reply.writeString("com.lanrilor.sdk.aidl.oem.IOEMService");
                    return true;
                case 2:
                    data.enforceInterface("com.lanrilor.sdk.aidl.oem.IOEMService");
                    OEMMethod method;
                    // A leading int says whether an OEMMethod follows: 0 means null, anything else
                    // means the parcelled object comes next, matching the 1 or 0 the proxy writes.
                    if (data.readInt() != 0) {
                        method = OEMMethod.CREATOR.createFromParcel(data);
                    } else {
                        method = null;
                    }
                    String result = invokeMethod(method, data.createStringArray());
                    // The status header goes before the payload because the proxy calls
                    // readException before reading the result.
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                case 1:
                    data.enforceInterface("com.lanrilor.sdk.aidl.oem.IOEMService");
                    List methods = getOEMMethods();
                    reply.writeNoException();
                    reply.writeTypedList(methods);
                    return true;
            }
        }

        private static class IOEMServiceProxy implements IOEMService {
            private IBinder mRemote;
            public static IOEMService sDefaultImpl;
            IOEMServiceProxy(IBinder binder) {
                mRemote = binder;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.lanrilor.sdk.aidl.oem.IOEMService";
            }

            @Override
            public List<OEMMethod> getOEMMethods() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lanrilor.sdk.aidl.oem.IOEMService");
                    // transact returns false when the remote side did not handle the code; only
                    // then, and only if a default implementation is set, is the call served
                    // locally instead of reading the reply.
                    if ((!mRemote.transact(1, data, reply, 0)) && (IOEMServiceStub.getDefaultImpl() != null)) {
                        return IOEMServiceStub.getDefaultImpl().getOEMMethods();
                    }
                    reply.readException();
                    List methods = reply.createTypedArrayList(OEMMethod.CREATOR);
                    return methods;
                } finally {
                    // Both parcels go back to the pool in finally, even when the transaction
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String invokeMethod(OEMMethod method, String[] args) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lanrilor.sdk.aidl.oem.IOEMService");
                    if (method != null) {
                        data.writeInt(1);
                        method.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeStringArray(args);
                    if ((!mRemote.transact(2, data, reply, 0)) && (IOEMServiceStub.getDefaultImpl() != null)) {
                        return IOEMServiceStub.getDefaultImpl().invokeMethod(method, args);
                    }
                    reply.readException();
                    String result = reply.readString();
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Placeholder whose methods all return null, including asBinder, so it has no binder of its
     * own.
     */
    class DefaultIOEMService implements IOEMService {

        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public List<OEMMethod> getOEMMethods() throws RemoteException {
            return null;
        }

        @Override
        public String invokeMethod(OEMMethod method, String[] args) throws RemoteException {
            return null;
        }
    }
}
