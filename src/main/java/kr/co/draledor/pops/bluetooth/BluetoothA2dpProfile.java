/*
 * Answers A2DP profile queries on platforms below API 11 by reaching the hidden A2DP system
 * service through reflection. Each query fetches a fresh service interface through
 * getIBluetoothA2dp, and the first successful fetch tells the registered observer the service is
 * active. release tells the observer it is inactive, then drops the observer and the context.
 * Failed lookups and remote errors are printed and turned into null, zero or false results.
 */
package kr.co.draledor.pops.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class BluetoothA2dpProfile implements IBluetoothA2dpProfile {
	private Context mContext;
	/**
	 * True once an active notice has gone to the observer, so repeated fetches send it only once,
	 * until release clears it.
	 */
	private boolean mA2dpServiceState;
	private BluetoothA2dpServiceStateObserver mBluetoothA2dpServiceStateObserver;
	
	public BluetoothA2dpProfile(Context context) {
		mContext = context.getApplicationContext();
		
		prepare();
	}
	
	private void prepare() {

	}
	
	// Obtains the hidden A2DP service interface through ServiceManager and the Stub's asInterface via reflection.
	private android.bluetooth.IBluetoothA2dp getIBluetoothA2dp() {
		android.bluetooth.IBluetoothA2dp iBluetoothA2dp = null;
		
		try {
			Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
			Method getServiceMethod = serviceManagerClass.getDeclaredMethod("getService", String.class);
			IBinder binder = (IBinder)getServiceMethod.invoke(null, "bluetooth_a2dp");
			
			Class<?> IBluetoothA2dpClass = Class.forName("android.bluetooth.IBluetoothA2dp");
			// Assumes the first declared nested class of the interface is its Stub.
			Class<?> StubClass = IBluetoothA2dpClass.getDeclaredClasses()[0];
			Method asInterfaceMethod;
			asInterfaceMethod = StubClass.getDeclaredMethod("asInterface", IBinder.class);
			asInterfaceMethod.setAccessible(true);
			iBluetoothA2dp = (android.bluetooth.IBluetoothA2dp)asInterfaceMethod.invoke(null, binder);
			
			// If no observer is set yet, the flag stays false, so an observer added later still
			// gets the active notice on its next fetch.
			if(!mA2dpServiceState && mBluetoothA2dpServiceStateObserver != null) {
				mA2dpServiceState = true;
				mBluetoothA2dpServiceStateObserver.onA2dpServiceStateObserver(mA2dpServiceState);
			}
		} catch (Exception e) {
			// Any reflection or lookup failure leaves the result null, and each caller then
			// returns its default.
			e.printStackTrace();
		}
		
		return iBluetoothA2dp;
	}

	@Override
	public List<BluetoothDevice> getConnectedDevices() {
		// Stays null when no sink is connected, so callers get null rather than an empty list.
		List<BluetoothDevice> bluetoothDeviceList = null;
		
		try {
			android.bluetooth.IBluetoothA2dp iBluetoothA2dp = getIBluetoothA2dp();
			if(iBluetoothA2dp != null) {
				BluetoothDevice[] devices = iBluetoothA2dp.getConnectedSinks();
				if(devices != null && devices.length > 0) {
					for(int i = 0; i < devices.length; i++) {
						if(bluetoothDeviceList == null) {
							bluetoothDeviceList = new ArrayList<BluetoothDevice>();
						}
						bluetoothDeviceList.add(devices[i]);
					}
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return bluetoothDeviceList;
	}

	@Override
	public int getConnectionState(BluetoothDevice device) {
		// Stays 0 when the service can't be reached or the remote call throws.
		int connectionState = 0;
		try {
			android.bluetooth.IBluetoothA2dp iBluetoothA2dp = getIBluetoothA2dp();
			if(iBluetoothA2dp != null) {
				connectionState = iBluetoothA2dp.getConnectionState(device);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return connectionState;
	}

	@Override
	public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
		return null;
	}

	@Override
	public boolean isA2dpPlaying(BluetoothDevice device) {
		boolean isA2dpPlaying = false;
		try {
			android.bluetooth.IBluetoothA2dp iBluetoothA2dp = getIBluetoothA2dp();
			if(iBluetoothA2dp != null) {
				// 4 is the playing state of the legacy A2DP service
				isA2dpPlaying = ((iBluetoothA2dp.getConnectionState(device) == STATE_PLAYING) ? true : false);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return isA2dpPlaying;
	}
	
	@Override
	public void release() {
		// Sends the inactive notice only if an active notice was sent before.
		if(mA2dpServiceState && mBluetoothA2dpServiceStateObserver != null) {
			mA2dpServiceState = false;
			mBluetoothA2dpServiceStateObserver.onA2dpServiceStateObserver(mA2dpServiceState);
		}
		
		mBluetoothA2dpServiceStateObserver = null;
		mContext = null;
	}

	@Override
	public void setOnA2dpServiceStateListener(BluetoothA2dpServiceStateObserver observer) {
		mBluetoothA2dpServiceStateObserver = observer;
	}
}
