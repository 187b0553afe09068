/*
 * Carries a one-method certificate callback across processes using Android Binder. On the
 * receiving side, a CertificateReceiverStub subclass implements onCertificatesReceived.
 * asInterface gives callers either that local object or a proxy that marshals the call into
 * transaction 1. The list travels as a typed list of CertificateDefinition, and the receiver's
 * list is written back in the reply and read into the caller's list. A static default
 * implementation can take the call when the remote side does not handle the transaction.
 */
package com.lanrilor.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.lanrilor.bizlib.model.CertificateDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * Callback interface definition to be invoked when a set of Certificates are received.
 */
public interface ICertificateReceiver extends IInterface {

    abstract class CertificateReceiverStub extends Binder implements ICertificateReceiver {
        private static final String DESCRIPTOR = "com.lanrilor.sdk.ICertificateReceiver";
        /**
         * The proxy and onTransact use the literal 1 rather than this constant, so all three must
         * stay equal.
         */
        static final int TRANSACTION_RECEIVE_CERTIFICATES = 1;

        private static class CertificateReceiverProxy implements ICertificateReceiver {
            private IBinder remote;

            public static ICertificateReceiver sDefaultImpl;

            CertificateReceiverProxy(IBinder iBinder) {
                remote = iBinder;
            }

            public IBinder asBinder() {
                return remote;
            }

            public String getInterfaceDescriptor() {
                return "com.lanrilor.sdk.ICertificateReceiver";
            }

            @Override
            public void onCertificatesReceived(List<CertificateDefinition> certificateDefinitionList) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // This token must match the enforceInterface check in onTransact, which
                    // rejects a parcel carrying any other token.
                    _data.writeInterfaceToken("com.lanrilor.sdk.ICertificateReceiver");
                    _data.writeTypedList(certificateDefinitionList);
                    // The reply is read when transact reports the call as handled, or when no
                    // default is set. Only an unhandled call with a default set is redirected to
                    // getDefaultImpl.
                    if (this.remote.transact(1, _data, _reply, 0) || getDefaultImpl() == null) {
                        _reply.readException();
                        // Refills the caller's list with the list as the receiver left it, so
                        // changes made on the remote side become visible to the caller.
                        _reply.readTypedList(certificateDefinitionList, CertificateDefinition.CREATOR);
                        return;
                    }
                    getDefaultImpl().onCertificatesReceived(certificateDefinitionList);
                } finally {
                    // Parcels from obtain are pooled, so both are recycled on every path,
                    // including when an exception is thrown.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public CertificateReceiverStub() {
            attachInterface(this, "com.lanrilor.sdk.ICertificateReceiver");
        }

        public static ICertificateReceiver asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            // Within the same process the binder hands back the stub itself, so calls skip
            // marshalling; otherwise a proxy wraps the binder.
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.lanrilor.sdk.ICertificateReceiver");
            if (queryLocalInterface == null || !(queryLocalInterface instanceof ICertificateReceiver)) {
                return new CertificateReceiverProxy(iBinder);
            }
            return (ICertificateReceiver) queryLocalInterface;
        }

        public static ICertificateReceiver getDefaultImpl() {
            return CertificateReceiverProxy.sDefaultImpl;
        }

        public static boolean setDefaultImpl(ICertificateReceiver iCertificateReceiver) {
            // The first non-null implementation wins; later calls, and any call with null, return
            // false and leave the stored one unchanged.
            if (CertificateReceiverProxy.sDefaultImpl != null || iCertificateReceiver == null) {
                return false;
            }
            CertificateReceiverProxy.sDefaultImpl = iCertificateReceiver;
            return true;
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == 1) {
                data.enforceInterface("com.lanrilor.sdk.ICertificateReceiver");
                // Builds a fresh ArrayList from the parcel; the callee may change it before it is
                // written back to the reply.
                ArrayList<CertificateDefinition> certificateDefinitionList = data.createTypedArrayList(CertificateDefinition.CREATOR);
                onCertificatesReceived(certificateDefinitionList);
                reply.writeNoException();
                reply.writeTypedList(certificateDefinitionList);
                return true;
            } else if (code != 1598968902) {
                return super.onTransact(code, data, reply, flags);
            } else {
                reply.writeString("com.lanrilor.sdk.ICertificateReceiver");
                return true;
            }
        }
    }

    class CertificateReceiverDefault implements ICertificateReceiver {
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void onCertificatesReceived(List<CertificateDefinition> certificateDefinitionList) throws RemoteException {
        }
    }

    /**
     * When the call comes through the proxy, the implementation receives a new list built from the
     * parcel, and whatever that list holds on return is copied back to the caller.
     */
    void onCertificatesReceived(List<CertificateDefinition> list) throws RemoteException;
}
