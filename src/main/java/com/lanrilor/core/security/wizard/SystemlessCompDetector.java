/*
 * Defines a Binder interface with one boolean query, isSystemless, and the code that carries that
 * call between processes. A service subclasses Stub and implements the query, and onTransact
 * unpacks transaction 1, runs the query and writes the answer. A client turns an IBinder into the
 * interface with asInterface. That returns the local object when it lives in the same process and
 * a Proxy otherwise. The Proxy parcels the call, and when transact returns false it uses a
 * process-wide default set once through setDefaultImpl.
 */
package com.lanrilor.core.security.wizard;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface SystemlessCompDetector extends IInterface {
    boolean isSystemless() throws RemoteException;

    abstract class Stub extends Binder implements SystemlessCompDetector {
        /**
         * Proxy repeats this string as literals in getInterfaceDescriptor and isSystemless, so a
         * change must be made in all three places.
         */
        private static final String DESCRIPTOR = "com.lanrilor.core.security.wizard.SystemlessCompDetector";
        /**
         * Code 1 is also hard-coded in the check in onTransact and in the transact call in Proxy,
         * so all three must stay equal.
         */
        static final int TRANSACTION_isSystemless = 1;

        public static SystemlessCompDetector getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public static SystemlessCompDetector asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            // A non-null local object of some other type is not used; the binder is then wrapped
            // in a Proxy.
            return (localInterface == null || !(localInterface instanceof SystemlessCompDetector)) ? new Proxy(binder) : (SystemlessCompDetector) localInterface;
        }

        public static boolean setDefaultImpl(SystemlessCompDetector systemlessCompDetector) {
            // Only the first non-null implementation is kept; passing null, or registering a
            // second time, returns false and changes nothing.
            if (Proxy.sDefaultImpl != null || systemlessCompDetector == null) {
                return false;
            }
            Proxy.sDefaultImpl = systemlessCompDetector;
            return true;
        }

        public Stub() {
            // attachInterface registers this object under DESCRIPTOR, which lets asInterface find
            // it in the same process without parceling.
            attachInterface(this, DESCRIPTOR);
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != 1) {
                // interface descriptor query
                if (code == 1598968902) {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                return super.onTransact(code, data, reply, flags);
            }
            // Checks the token Proxy wrote with writeInterfaceToken; a mismatch throws
            // SecurityException before isSystemless runs.
            data.enforceInterface(DESCRIPTOR);
            boolean isSystemless = isSystemless();
            // Reply layout is an exception header, then 1 or 0, the order in which Proxy reads
            // them with readException and readInt.
            reply.writeNoException();
            reply.writeInt(isSystemless ? 1 : 0);
            return true;
        }

        private static class Proxy implements SystemlessCompDetector {
            /**
             * Static, so one fallback is shared by every Proxy in the process, and setDefaultImpl
             * is the only place that sets it.
             */
            public static SystemlessCompDetector sDefaultImpl;
            private IBinder remote;

            Proxy(IBinder binder) {
                this.remote = binder;
            }

            public String getInterfaceDescriptor() {
                return "com.lanrilor.core.security.wizard.SystemlessCompDetector";
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public boolean isSystemless() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.lanrilor.core.security.wizard.SystemlessCompDetector");
                    boolean result = false;
                    // The default is used only when transact returns false and one has been
                    // registered.
                    if (!this.remote.transact(1, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isSystemless();
                    }
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Answers false and has no binder, which makes it a ready-made argument for setDefaultImpl.
     */
    class DefaultImpl implements SystemlessCompDetector {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public boolean isSystemless() throws RemoteException {
            return false;
        }
    }
}
