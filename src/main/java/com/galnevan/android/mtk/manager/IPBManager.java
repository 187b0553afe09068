package com.galnevan.android.mtk.manager;

import android.os.IBinder;

/**
 * An interface for the biometrics manager. Handles the discovery of connected devices.
 *
 */
public interface IPBManager extends android.os.IInterface
{
    /** Stub class for AIDL communication */
	public static abstract class Stub extends android.os.Binder implements com.galnevan.android.mtk.manager.IPBManager
	{
		/**
		 * Both sides must use this exact string. writeInterfaceToken writes it and
		 * enforceInterface checks it.
		 */
		private static final java.lang.String DESCRIPTOR = "com.galnevan.android.mtk.manager.IPBManager";
		
		/**
		 * The proxy and the stub must agree on this code. An unknown code falls through to
		 * Binder's default handling.
		 */
		static final int TRANSACTION_listConnectedDevices = (IBinder.FIRST_CALL_TRANSACTION+0);
		
		/** Stub class constructor */
		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}
		
		/**
		 * Cast an IBinder object into an com.galnevan.android.mtk.manager.IPBManager interface, 
		 * generating a proxy if needed.
		 */
		public static com.galnevan.android.mtk.manager.IPBManager asInterface(android.os.IBinder obj)
		{
			if ((obj==null)) {
				return null;
			}
			// A caller in the same process gets the local object and skips marshalling. Any other
			// caller gets a Proxy.
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin!=null)&&(iin instanceof com.galnevan.android.mtk.manager.IPBManager))) {
				return (com.galnevan.android.mtk.manager.IPBManager)iin;
			}
			return new com.galnevan.android.mtk.manager.IPBManager.Stub.Proxy(obj);
		}
		
		/**
		 * Retrieve an IBinder interface that corresponds to this object.
		 */
		public android.os.IBinder asBinder()
		{
			return this;
		}
		
		/**
		 * The generic onTransact transaction between AIDL communicating classes.
		 * Will delegate method calls to correct implementation.
		 */
		@Override
		public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
		{
			switch (code)
			{
				case INTERFACE_TRANSACTION:
				{
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_listConnectedDevices:
				{
					data.enforceInterface(DESCRIPTOR);
					ManagerErrorCode _arg0;
					// The error code is an out parameter. The stub creates a fresh one, the
					// implementation fills it in, and it is written back after the list.
					_arg0 = new ManagerErrorCode();
					java.util.List<com.galnevan.android.mtk.manager.PBDeviceType> _result = this.listConnectedDevices(_arg0);
					// Reply layout is: exception header, typed list, non-null flag, error code.
					// The proxy reads these in the same order.
					reply.writeNoException();
					reply.writeTypedList(_result);
					// The 1 marks the out object as present. The proxy reads this flag before
					// filling the caller's ManagerErrorCode.
					reply.writeInt(1);
					_arg0.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}
		
		private static class Proxy implements com.galnevan.android.mtk.manager.IPBManager
		{
			private android.os.IBinder mRemote;
			
			/** Proxy class constructor of an com.galnevan.android.mtk.manager.IPBManager instance*/
			Proxy(android.os.IBinder remote)
			{
				mRemote = remote;
			}
			
			/** 
			 * Retrieve an IBinder interface that corresponds to this object.
			 */
			public android.os.IBinder asBinder()
			{
				return mRemote;
			}
			
			/**
			 * Method to get the interface descriptor as a string.
			 */
			public java.lang.String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}
			
			/**
			 * List connected devices.
			 * @param error Receives the error code reported by the manager.
			 * @return List<PBDeviceType> The list of connected devices.
			 */
			public java.util.List<com.galnevan.android.mtk.manager.PBDeviceType> listConnectedDevices(com.galnevan.android.mtk.manager.ManagerErrorCode error) throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				java.util.List<com.galnevan.android.mtk.manager.PBDeviceType> _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_listConnectedDevices, _data, _reply, 0);
					// Rethrows a remote exception before any result is read.
					_reply.readException();
					_result = _reply.createTypedArrayList(com.galnevan.android.mtk.manager.PBDeviceType.CREATOR);
					// On a zero flag the caller's error object keeps its previous value.
					if ((0!=_reply.readInt())) {
						error.readFromParcel(_reply);
					}
				}
				finally {
					// Recycling in finally returns both parcels to the pool even when transact or
					// reading throws.
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}
	}

	public java.util.List<com.galnevan.android.mtk.manager.PBDeviceType> listConnectedDevices(com.galnevan.android.mtk.manager.ManagerErrorCode error) throws android.os.RemoteException;
}
