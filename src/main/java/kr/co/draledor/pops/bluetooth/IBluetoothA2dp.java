/*
 * Contract for a connection to one device by address: connect, disconnect, state queries returning
 * the STATE_ constants, release, and a state-change listener; STATE_PLAYING adds a fifth state.
 */
package kr.co.draledor.pops.bluetooth;

public interface IBluetoothA2dp {
	int STATE_DISCONNECTED 		= 0 ;
	int STATE_CONNECTING 		= 1 ;
	int STATE_CONNECTED 		= 2 ;
	int STATE_DISCONNECTING 	= 3 ;
	int STATE_PLAYING			= 4 ;
	
	boolean connect () ;
	boolean disconnect () ;
	boolean isConnected() ;
	boolean isConnecting() ;
	boolean isPlaying() ;
	
	int getConnectionState() ;
	String getAddress() ;
	void release() ;
	void setOnConnectionStateChangedListener( OnConnectionStateChangedListener listener) ;
	
	public interface OnConnectionStateChangedListener {
		void onConnectionStateChanged(int connectionState) ;
	}
}
