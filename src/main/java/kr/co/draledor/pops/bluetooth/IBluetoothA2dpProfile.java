/*
 * Contract for per-device queries: playing status, connected devices, a device's state as a STATE_
 * value, devices matching several states, release, and registration of a service-state observer.
 */
package kr.co.draledor.pops.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.util.List;

public interface IBluetoothA2dpProfile {
	int STATE_DISCONNECTED 		= 0 ;
	int STATE_CONNECTING 		= 1 ;
	int STATE_CONNECTED 		= 2 ;
	int STATE_DISCONNECTING 	= 3 ;
	int STATE_PLAYING			= 4 ;
	
	boolean isA2dpPlaying( BluetoothDevice device) ;
	List<BluetoothDevice> getConnectedDevices() ;
	int getConnectionState( BluetoothDevice device) ;
	List<BluetoothDevice> getDevicesMatchingConnectionStates( int[] states) ;
	void release() ;
	void setOnA2dpServiceStateListener( BluetoothA2dpServiceStateObserver listener) ;
}
