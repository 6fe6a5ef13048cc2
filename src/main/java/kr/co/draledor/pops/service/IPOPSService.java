/*
 * Defines a Binder interface for reading the service's state, listing connected LEDDevice objects
 * and sending a POPSServiceEvent to the service. Stub is the receiving side: a service subclasses
 * it and implements the three methods, and onTransact unpacks each incoming call by transaction
 * code and writes the result into the reply. asInterface hands callers the local Stub object
 * itself when it lives in the same process. Otherwise it returns a Proxy that marshals each call
 * into a Parcel and sends it through transact. For each code, Proxy and Stub must write and read
 * the same values in the same order.
 */
package kr.co.draledor.pops.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

import kr.co.draledor.pops.device.LEDDevice;

public interface IPOPSService extends IInterface {
	abstract class Stub extends Binder implements IPOPSService
	{
		private static final String DESCRIPTOR = "kr.co.draledor.pops.service.IPOPSService";
		/**
		 * Codes are offsets from FIRST_CALL_TRANSACTION and must be identical on both sides;
		 * renumbering or reordering them makes a call land on the wrong case.
		 */
		static final int TRANSACTION_getServiceState = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_getConnectedDeviceList = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_addServiceEvent = (IBinder.FIRST_CALL_TRANSACTION + 2); 
		
		public Stub() {
			// Registering the descriptor lets queryLocalInterface find this object, which is how
			// asInterface skips the proxy for in-process callers.
			attachInterface(this, DESCRIPTOR);
		}
		
		public static IPOPSService asInterface(IBinder obj)
		{
			if ((obj == null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if ((iin != null) && (iin instanceof IPOPSService))
			{
				return (IPOPSService) iin;
			}
			return new IPOPSService.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
		
		@Override
	    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
	            throws RemoteException {
	        switch (code) {
	        // Answers the framework's descriptor query so the other side can check which interface
	        // this binder implements.
	        case INTERFACE_TRANSACTION: {
	            reply.writeString(DESCRIPTOR);
	            return true;
	        }
	
	        case TRANSACTION_getServiceState: {
	        	// Throws when the interface token the Proxy wrote first does not match this
	        	// descriptor, so mismatched callers never reach the implementation.
	        	data.enforceInterface(DESCRIPTOR);
	        	int _result = getServiceState();
	        	reply.writeNoException();
	        	reply.writeInt(_result);
	        	return true;
	        }
	        
	        case TRANSACTION_getConnectedDeviceList: {
	        	data.enforceInterface(DESCRIPTOR);
	        	int _arg0;
	        	_arg0 = data.readInt();
	        	List<LEDDevice> _result = getConnectedDeviceList(_arg0);
	        	reply.writeNoException();
	        	reply.writeTypedList(_result);
	        	return true;
	        }
	
	        case TRANSACTION_addServiceEvent: {
	        	data.enforceInterface(DESCRIPTOR);
	        	POPSServiceEvent _arg0;
	        	// A leading int flags whether an event follows: 0 means the caller passed null,
	        	// and any other value means the parcelled event comes next, matching the Proxy's
	        	// writeInt(1).
	        	if (0 != data.readInt()) {
	        		_arg0 = POPSServiceEvent.CREATOR.createFromParcel(data);
	        	} else {
	        		_arg0 = null;
	        	}
	        	addServiceEvent(_arg0);
	        	reply.writeNoException();
	        	return true;
	        }
	        
	        }
	        
	        // Codes not handled above fall through to Binder's default handling.
	        return super.onTransact(code, data, reply, flags);
	    }
		
		private static class Proxy implements IPOPSService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
	            mRemote = remote;
	        }
			
			@Override
			public IBinder asBinder() {
				return mRemote;
			}
			
			public String getInterfaceDescriptor() {
	            return DESCRIPTOR;
	        }
			
			@Override
			public int getServiceState() throws RemoteException {
				// Both parcels come from the pool and are recycled in finally, so they are
				// returned even when transact or readException throws.
				Parcel _data = Parcel.obtain();
	            Parcel _reply = Parcel.obtain();
	            int _result;
	            try {
	                _data.writeInterfaceToken(DESCRIPTOR);
	                mRemote.transact(Stub.TRANSACTION_getServiceState, _data, _reply, 0);
	                // Rethrows on this side any exception the service recorded; a normal reply
	                // begins with the writeNoException marker, which this consumes before the
	                // result is read.
	                _reply.readException();
	                _result = _reply.readInt();
	            } finally {
	                _reply.recycle();
	                _data.recycle();
	            }
	            return _result;
			}

			@Override
			public List<LEDDevice> getConnectedDeviceList(int deviceServiceType) throws RemoteException {
				Parcel _data = Parcel.obtain();
	            Parcel _reply = Parcel.obtain();
	            List<LEDDevice> _result;
	            try {
	            	_data.writeInterfaceToken(DESCRIPTOR);
	            	_data.writeInt(deviceServiceType);
	                mRemote.transact(Stub.TRANSACTION_getConnectedDeviceList, _data, _reply, 0);
	                _reply.readException();
	            	// Rebuilds the list written by writeTypedList in the Stub, creating each
	            	// element through LEDDevice.CREATOR.
	            	_result = _reply.createTypedArrayList(LEDDevice.CREATOR);
	            } finally {
	                _reply.recycle();
	                _data.recycle();
	            }
	            return _result;
			}

			@Override
			public void addServiceEvent(POPSServiceEvent serviceEvent) throws RemoteException {
				Parcel _data = Parcel.obtain();
	            Parcel _reply = Parcel.obtain();
	            try {
	            	_data.writeInterfaceToken(DESCRIPTOR);
	            	if (serviceEvent != null) {
	            		// Written as 1 so the Stub's nonzero check goes on to read the event;
	            		// writing 0 delivers a null event.
	            		_data.writeInt(1);
	            		serviceEvent.writeToParcel(_data, 0);
	            	} else {
	            		_data.writeInt(0);
	            	}
	                mRemote.transact(Stub.TRANSACTION_addServiceEvent, _data, _reply, 0);
	                _reply.readException();
	            } finally {
	                _reply.recycle();
	                _data.recycle();
	            }
			}
		}
	}
	
	/**
	 * 서비스의 상태 정보를 구한다.
	 */
	int getServiceState() throws RemoteException;
	
	/**
	 * 연결된 디바이스 목록을 구한다.
	 */
	List<LEDDevice> getConnectedDeviceList(int deviceServiceType) throws RemoteException;
	
	void addServiceEvent(POPSServiceEvent serviceEvent) throws RemoteException;
}
