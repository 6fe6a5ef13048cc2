/*
 * Contract of a serial byte connection. connect and disconnect report progress through
 * OnConnectionStateChangedListener with the STATE_ values, and failures go through
 * OnConnectionErrorListener with the ERROR_ codes. Received bytes are buffered: read consumes
 * them, copyReadData peeks, ignoreReadData discards and getAvailableReadDataLength counts them.
 */
package kr.co.draledor.pops.bluetooth;

public interface IBluetoothSpp {
	int STATE_DISCONNECTED 		= 0 ;
	int STATE_CONNECTING 		= 1 ;
	int STATE_CONNECTED 		= 2 ;
	int STATE_DISCONNECTING 	= 3 ;
	
	int ERROR_NONE 				= 0 ;
	int ERROR_UNKNOWN			= 1 ;
	int ERROR_CONNECTING_FAILED	= 2 ;
	int ERROR_CONNECTION_ABORTED= 3 ;
	int ERROR_DATA_SENDING		= 4 ;
	int ERROR_DATA_RECEIVING	= 5 ;
	
	boolean connect () ;
	boolean disconnect () ;
	boolean isConnected() ;
	boolean isConnecting() ;
	
	void write( byte [] data ) ;
	int read( byte[] data) ;
	int getAvailableReadDataLength() ;
	int copyReadData( byte [] copyData) ;
	void ignoreReadData( int nIgnoreLength) ;

	int getConnectionState() ;
	String getAddress() ;
	void release() ;
	void setOnConnectionStateChangedListener( OnConnectionStateChangedListener listener) ;
	void setOnConnectionErrorListener( OnConnectionErrorListener listener ) ;
	void setOnDataReceivedListener(OnDataReceivedListener listener) ;



	public interface OnConnectionStateChangedListener {
		void onConnectionStateChanged(int connectionState) ;
	}
	
	public interface OnConnectionErrorListener {
		void onConnectionError( int errorCode, String errorMsg ) ;
	}
	
	public interface OnDataReceivedListener {
		/**
		 * Carries no data; the listener fetches bytes with read or copyReadData.
		 */
		void onDataReceived() ;
	}
}
