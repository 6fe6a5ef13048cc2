/*
 * Manages one RFCOMM serial connection to a Bluetooth device given by address. connect() starts a
 * ConnectThread that opens the socket with up to three attempts. On success, onConnected opens the
 * streams, reports CONNECTED and starts a ReadThread. The ReadThread appends each received chunk
 * to a shared queue of byte arrays, which read, copyReadData, ignoreReadData and
 * getAvailableReadDataLength use under the queue's own lock. release() is the teardown path for
 * every ending: it cancels both threads, clears the queue, closes the socket and reports
 * DISCONNECTED. onConnected, onConnectingFailed and onConnectionClose first check that the calling
 * thread is still the current worker, so a cancelled thread cannot end a newer connection.
 */
package kr.co.draledor.pops.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.UUID;

public class BluetoothSpp implements IBluetoothSpp{
	public static final String TAG = "BluetoothSpp" ;
	/**
	 * Standard Serial Port Profile service UUID; it is used only when creating sockets for devices
	 * that are not bonded.
	 */
	private final static UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB") ;
	private Context mContext ;
	private String mDeviceAddress ;
	private BluetoothAdapter mBluetoothAdapter ;
	private BluetoothDevice mBluetoothDevice ;
	private BluetoothSocket mBluetoothSocket ;
	private InputStream	mBluetoothInputStream ;
	private OutputStream	mBluetoothOutputStream ;
	/**
	 * Received chunks in arrival order. The ReadThread appends and consumers take from index 0.
	 * Every access locks this list rather than the BluetoothSpp instance.
	 */
	private ArrayList<byte []> mReadDataArrayList = new ArrayList<byte []>() ;
	private ConnectThread mConnectThread ;
	private ReadThread mReadThread ;
	/**
	 * Holds one of the IBluetoothSpp STATE_ values. It is written only inside synchronized
	 * methods, but isConnected, getConnectionState and the queue accessors read it without the
	 * instance lock.
	 */
	private int mConnectionState ;
	/**
	 * System.nanoTime() of the last socket close, 0 until one happens; ConnectThread uses it to
	 * keep reconnects at least one second after a release.
	 */
	private long mLastReleaseTime ;
	
	private OnConnectionStateChangedListener	mOnConnectionStateChangedListener ;
	private OnConnectionErrorListener			mOnConnectionErrorListener ;
	private OnDataReceivedListener				mOnDataReceivedListener ;
	
	/**
	 * Nothing is opened here; BluetoothSppFactory creates instances, and the socket only comes
	 * into being in connect().
	 */
	protected BluetoothSpp (Context context, String deviceAddress) {
		mContext = context ;
		mDeviceAddress = deviceAddress ;
		mConnectionState = STATE_DISCONNECTED ;
		mLastReleaseTime = 0 ;
	}
	
	/**
	 * Returns true only when a new ConnectThread was started; the real outcome arrives later
	 * through the listeners. Returns false for an address getRemoteDevice rejects, or while
	 * already connecting or connected.
	 */
	@Override
	public synchronized boolean connect() {
		boolean isSuccess = false ;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter() ;
		try {
			mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(mDeviceAddress) ;
		} catch ( IllegalArgumentException ex ){
			Log.e(TAG, "invalid device address" ) ;
			return isSuccess ;
		}
		
		if ( mBluetoothDevice == null ) {
			Log.e(TAG, "device not found" ) ;
		} else if ( mConnectionState == STATE_CONNECTING || mConnectionState == STATE_CONNECTED ) {
			Log.e(TAG, "Already connecting or connected" ) ;
		} else {
			// Drops any socket, thread or queued data left from an earlier session. The state is
			// already DISCONNECTED here, so release() fires no listener and listeners see
			// CONNECTING next.
			release() ;
			mConnectionState = STATE_CONNECTING ;
			if ( mOnConnectionStateChangedListener != null ) 
				mOnConnectionStateChangedListener.onConnectionStateChanged(mConnectionState);
			// true selects the secure socket variants in ConnectThread.
			mConnectThread = new ConnectThread(mBluetoothDevice, true) ;
			mConnectThread.start() ;
			isSuccess = true ;
		}
		return isSuccess ;
	}

	/**
	 * Returns false when already disconnecting or disconnected; otherwise listeners see
	 * DISCONNECTING and then DISCONNECTED from release(), both on the caller's thread.
	 */
	@Override
	public synchronized boolean disconnect() {
		boolean isSuccess ;
		if ( mConnectionState == STATE_DISCONNECTING || mConnectionState == STATE_DISCONNECTED ) {
			Log.e(TAG, "Already disconnecting or disconnected" ) ;
			isSuccess = false ;
		} else {
			mConnectionState = STATE_DISCONNECTING ;
			if ( mOnConnectionStateChangedListener != null ) 
				mOnConnectionStateChangedListener.onConnectionStateChanged(mConnectionState);
			release() ;
			isSuccess = true ;
		}
		return isSuccess ;
	}

	@Override
	public boolean isConnected() {
		return (mConnectionState == STATE_CONNECTED) ;
	}

	@Override
	public boolean isConnecting() {
		return (mConnectionState == STATE_CONNECTING);
	}
	
	@Override
	public int getConnectionState() {
		return mConnectionState ;
	}

	/**
	 * Writes on the caller's thread and blocks for the duration of the write. When not connected,
	 * the data is only logged as dropped. A write failure reports ERROR_DATA_SENDING and releases
	 * the connection.
	 */
	@Override
	public synchronized void write(byte[] data) {
		if ( mConnectionState != STATE_CONNECTED ) {
			Log.e(TAG, "Device is not connected" ) ;
		} else {
			try {
				mBluetoothOutputStream.write(data);
			} catch (IOException e) {
				onConnectionFailed(ERROR_DATA_SENDING, e.getMessage() ) ;
			} catch ( NullPointerException e ) {
				onConnectionFailed(ERROR_UNKNOWN, e.getMessage() ) ;
			}
		}
	}

	/**
	 * Removes up to data.length bytes from the head of the queue and returns how many were copied;
	 * it returns 0 when not connected or when nothing is queued. Whole chunks are taken while they
	 * fit, and the first one that does not fit is split. Example: queue [5 bytes, 4 bytes] with a
	 * 7-byte buffer copies 5, then 2, leaves a 2-byte chunk at the head and returns 7.
	 */
	@Override
	public synchronized int read(byte[] data) {
		int nReadCount = 0 ;
		
		if ( mConnectionState != STATE_CONNECTED || data.length <= 0 ) return nReadCount ;
		
		synchronized ( mReadDataArrayList) {
			int nReadlLen = data.length ;
			while ( mReadDataArrayList.size() != 0 ) {
				if ( nReadCount == nReadlLen ) break ;
				if ( ( nReadlLen - nReadCount ) >= mReadDataArrayList.get(0).length ) {
					System.arraycopy(mReadDataArrayList.get(0), 0, data, nReadCount, mReadDataArrayList.get(0).length) ;
					nReadCount += mReadDataArrayList.get(0).length ;
					mReadDataArrayList.remove(0) ;
				} else {
					// Only part of the first chunk fits; keep the remainder queued
					int nLen = ( nReadlLen - nReadCount ) ;
					System.arraycopy(mReadDataArrayList.get(0), 0, data, nReadCount, nLen) ;
					nReadCount += nLen ;
					byte [] replaceData = new byte[( mReadDataArrayList.get(0).length - nLen )] ;
					System.arraycopy(mReadDataArrayList.get(0), nLen, replaceData, 0, replaceData.length) ;
					mReadDataArrayList.remove(0) ;
					mReadDataArrayList.add(0, replaceData) ;
					break ;
				}
			}
		}
		
		return nReadCount ;
	}

	/**
	 * Total bytes queued, computed without removing anything; use it to size a buffer before read
	 * or copyReadData.
	 */
	@Override
	public int getAvailableReadDataLength() {
		if ( mConnectionState != STATE_CONNECTED ) return 0 ;
		
		int nAvailableLen = 0 ;
		synchronized ( mReadDataArrayList) {
			for ( byte [] readBuf : mReadDataArrayList ) {
				nAvailableLen += readBuf.length ;
			}
		}
		
		return nAvailableLen ;
	}
	
	/**
	 * Copies like read() but leaves the queue untouched, so a following read returns the same
	 * bytes. Example: queue [5, 4] with a 7-byte buffer copies 5 and then the first 2 of the
	 * second chunk, returns 7, and 9 bytes stay queued.
	 */
	@Override
	public int copyReadData(byte [] copyData) {
		int nReadCount = 0 ;
		
		if ( mConnectionState != STATE_CONNECTED || copyData.length <= 0 ) return nReadCount ;
		
		synchronized ( mReadDataArrayList) {
			int nReadlLen = copyData.length ;
			for ( int i = 0; i < mReadDataArrayList.size(); i++ ) {
				if ( nReadCount == nReadlLen ) break ;
				if ( ( nReadlLen - nReadCount ) >= mReadDataArrayList.get(i).length ) {
					System.arraycopy(mReadDataArrayList.get(i), 0, copyData, nReadCount, mReadDataArrayList.get(i).length) ;
					nReadCount += mReadDataArrayList.get(i).length ;
				} else {
					int nLen = ( nReadlLen - nReadCount ) ;
					System.arraycopy(mReadDataArrayList.get(i), 0, copyData, nReadCount, nLen) ;
					nReadCount += nLen ;
					byte [] replaceData = new byte[( mReadDataArrayList.get(i).length - nLen )] ;
					System.arraycopy(mReadDataArrayList.get(i), nLen, replaceData, 0, replaceData.length) ;
					break ;
				}
			}
		}
		
		return nReadCount ;
	}

	/**
	 * Discards up to nIgnoreLength bytes from the head with the same splitting as read(); asking
	 * for more than is queued empties the queue. Example: queue [5, 4] with ignore 6 removes the
	 * first chunk and trims the second to 3 bytes.
	 */
	@Override
	public void ignoreReadData(int nIgnoreLength) {
		int nReadCount = 0 ;
		
		if ( mConnectionState != STATE_CONNECTED || nIgnoreLength <= 0 ) return ;
		
		synchronized ( mReadDataArrayList) {
			while ( mReadDataArrayList.size() != 0 ) {
				if ( nReadCount == nIgnoreLength ) break ;
				if ( ( nIgnoreLength - nReadCount ) >= mReadDataArrayList.get(0).length ) {
					nReadCount += mReadDataArrayList.get(0).length ;
					mReadDataArrayList.remove(0) ;
				} else {
					int nLen = ( nIgnoreLength - nReadCount ) ;
					byte [] replaceData = new byte[( mReadDataArrayList.get(0).length - nLen )] ;
					System.arraycopy(mReadDataArrayList.get(0), nLen, replaceData, 0, replaceData.length) ;
					mReadDataArrayList.remove(0) ;
					mReadDataArrayList.add(0, replaceData) ;
					break ;
				}
			}
		}
	}
	
	@Override
	public String getAddress() {
		return mDeviceAddress;
	}

	/**
	 * Can be called repeatedly and is reached from connect, disconnect and every worker callback.
	 * Nulling the thread fields makes any later callback from those threads return early. Closing
	 * the socket ends a blocked socket connect or stream read in a worker with an exception.
	 */
	@Override
	public synchronized void release() {
		

		if (mConnectThread != null ) mConnectThread.cancel() ;
		mConnectThread = null ;

		if ( mReadThread != null ) mReadThread.cancel() ;
		mReadThread = null ;

		synchronized ( mReadDataArrayList) {
			mReadDataArrayList.clear() ;
		}

		try {
			if ( mBluetoothSocket != null ) {
				// Recorded only when a socket actually existed, so ConnectThread's one-second gap
				// counts from the last real close.
				mLastReleaseTime = System.nanoTime() ;
				mBluetoothSocket.close() ;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			mBluetoothInputStream = null ;
			mBluetoothOutputStream = null ;
			mBluetoothSocket = null ;
		}

		// Fires only on an actual change, so a repeated release() does not report DISCONNECTED
		// twice.
		if ( mConnectionState != STATE_DISCONNECTED ) {
			mConnectionState = STATE_DISCONNECTED ;
			if ( mOnConnectionStateChangedListener != null )
				mOnConnectionStateChangedListener.onConnectionStateChanged( mConnectionState);
		}
	}
	
	@Override
	public void setOnConnectionStateChangedListener(OnConnectionStateChangedListener listener) {
		mOnConnectionStateChangedListener = listener ;
	}

	@Override
	public void setOnConnectionErrorListener(OnConnectionErrorListener listener) {
		mOnConnectionErrorListener = listener ;
	}

	@Override
	public void setOnDataReceivedListener(OnDataReceivedListener listener) {
		mOnDataReceivedListener = listener ;
	}

	/**
	 * Runs on the ConnectThread after the socket connected. If obtaining a stream throws,
	 * release() tears down without calling the error listener.
	 */
	private synchronized void onConnected() {
		// As in onConnectingFailed, a cancelled thread leaves a newer attempt alone.
		if ( mConnectThread != Thread.currentThread() ) return ;
		if ( mConnectThread != null ) {
			mConnectThread = null ;
		}
		try {
			mBluetoothInputStream = mBluetoothSocket.getInputStream() ;
			mBluetoothOutputStream = mBluetoothSocket.getOutputStream() ;
			mConnectionState = STATE_CONNECTED ;
			if ( mOnConnectionStateChangedListener != null )
				mOnConnectionStateChangedListener.onConnectionStateChanged( mConnectionState);
			// The reader starts only after CONNECTED is set, and the read methods return 0 in any
			// other state.
			mReadThread = new ReadThread(mBluetoothInputStream) ;
			mReadThread.start() ;
		} catch ( IOException e ) {
			release() ;
		}
		
	}
	
	private synchronized void onConnectingFailed( int errorCode, String errorMessage ) {
		// A thread that release() cancelled was released with it, so it reports nothing and does
		// not end a newer attempt.
		if ( mConnectThread != Thread.currentThread() ) return ;
		// Clearing the field before release() keeps release from cancelling and interrupting the
		// calling thread.
		if ( mConnectThread != null ) {
			mConnectThread = null ;
		}
		// Called before release(), so the error listener still observes the CONNECTING state.
		if ( mOnConnectionErrorListener != null ) mOnConnectionErrorListener.onConnectionError(errorCode, errorMessage) ;
		release() ;
	}
	
	private synchronized void onConnectionClose() {
		// A read thread that release() cancelled was released with it, so a newer connection is
		// left alone.
		if ( mReadThread != Thread.currentThread() ) return ;
		// Cleared first so release() does not cancel the thread that is running this callback.
		if ( mReadThread != null ) mReadThread = null ;
		release() ;
		return ;
	}
	
	/**
	 * Reached from write() on the caller's thread and from ReadThread on a read error. The error
	 * listener runs before release(), while the state is still CONNECTED.
	 */
	private synchronized void onConnectionFailed( int errorCode, String errorMessage ) {
		if ( mOnConnectionErrorListener != null ) mOnConnectionErrorListener.onConnectionError(errorCode, errorMessage) ;
		if ( mReadThread != null ) mReadThread = null ;
		release() ;
		return ;
	}
	
	/**
	 * Opens the socket off the caller's thread with up to three attempts one second apart, then
	 * hands the result to onConnected or onConnectingFailed.
	 */
	private class ConnectThread extends Thread {
		public static final String TAG = "ConnectThread" ;
		/**
		 * Milliseconds, used both as the pause between attempts and as the minimum gap after the
		 * last release.
		 */
		private final int MAX_RETRY_CONNECTING_DELEAY = 1000 ;
		private final int MAX_RETRY_CONNECTING_COUNT = 3 ;
		private BluetoothDevice mBluetoothDevice ;
		private boolean mIsCancel ;
		private int mRetryConnectingCount ;
		private boolean mIsSecureConnection ;
		
		public ConnectThread ( BluetoothDevice device, boolean isSecure ) {
			setName(TAG) ;
			mBluetoothDevice = device ;
			mRetryConnectingCount = 0 ;
			mIsCancel = false ;
			mIsSecureConnection = isSecure ;
		}
		
		@Override
		public void run() {
			int errorCode = ERROR_NONE ;
			String errorMessage = null ;
			
			// Keep at least one second between the last socket release and a new connection
			long delayTime = (System.nanoTime() - mLastReleaseTime) / 1000000 ;
			// Example: a release 300 ms ago gives delayTime 300 and a 700 ms sleep. A negative
			// difference, or one of 1000 or more, skips the sleep.
			if ( delayTime >= 0 && delayTime < MAX_RETRY_CONNECTING_DELEAY ) {
				try {
					Thread.sleep(MAX_RETRY_CONNECTING_DELEAY - delayTime);
				} catch ( InterruptedException e ) {
					e.printStackTrace();
				}
			}
			
			while ( !mIsCancel && mRetryConnectingCount < MAX_RETRY_CONNECTING_COUNT ) {
				try {
					if ( mBluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED ) {
						if( mIsSecureConnection ) {
							mBluetoothSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(SPP_UUID);
						} else {
							mBluetoothSocket = mBluetoothDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID) ;
						}
					} else {
						// Bonded devices are opened directly on RFCOMM channel 1 through the hidden API
						if( mIsSecureConnection ) {
							Method mCreateRfcommSocket = mBluetoothDevice.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
							mBluetoothSocket = (BluetoothSocket)mCreateRfcommSocket.invoke(mBluetoothDevice, 1);
						} else {
							Method mCreateInsecureRfcommSocket = mBluetoothDevice.getClass().getMethod("createInsecureRfcommSocket", new Class[]{int.class});
							mBluetoothSocket = (BluetoothSocket)mCreateInsecureRfcommSocket.invoke(mBluetoothDevice, 1);
						}
					}
					
					// Blocks until connected or failed; release() closing the socket from another
					// thread ends it with an exception.
					mBluetoothSocket.connect();
				} catch ( Exception e ) {
					errorCode = ERROR_CONNECTING_FAILED ;
					errorMessage = e.getMessage() ;
				}
				
				if ( mIsCancel ) break ;
				
				// A null socket ends the loop at once; only a socket that exists but did not
				// connect is closed and retried.
				if ( mBluetoothSocket == null || mBluetoothSocket.isConnected() ) break ;
				
				// The failed socket is closed before the next try replaces it.
				try {
					mBluetoothSocket.close() ;
				} catch ( IOException e ) {
					e.printStackTrace();
				}
				
				// After the third failed attempt the loop condition ends it, keeping the last
				// error.
				++mRetryConnectingCount ;
				
				try {
					Thread.sleep(MAX_RETRY_CONNECTING_DELEAY);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// An interrupt here normally comes from cancel(), in which case the check
					// below replaces this code with ERROR_CONNECTION_ABORTED.
					errorCode = ERROR_UNKNOWN ;
					errorMessage = e.getMessage() ;
					break ;
				}
			}
			
			// Cancellation takes precedence over any recorded error. A thread cancelled by
			// release() reaches onConnectingFailed, which returns early because the field no
			// longer points at it.
			if ( mIsCancel || mBluetoothSocket == null || !mBluetoothSocket.isConnected() ) {
				if ( mIsCancel ) {
					errorCode = ERROR_CONNECTION_ABORTED ;
					errorMessage = "Connection cancelled";
				}
				onConnectingFailed(errorCode, errorMessage);
			} else {
				onConnected() ;
			}
		}
		
		/**
		 * The interrupt only cuts short the sleeps; a blocked socket connect is ended by release()
		 * closing the socket.
		 */
		public void cancel() {
			mIsCancel = true ;
			interrupt() ;
		}
	}
	
	/**
	 * Each stream read fills a 256-byte buffer, and only the bytes actually returned are copied
	 * into a new queued chunk, so chunks hold 1 to 256 bytes. onDataReceived runs on this thread
	 * after every chunk.
	 */
	private class ReadThread extends Thread {
		public static final String TAG = "ReadThread" ;
		private final static int MAX_READ_BUFFER_LENGTH = 256 ;
		private final InputStream	mInputStream ;
		private boolean				mIsCancel ;

		
		public ReadThread ( InputStream inputStream ) {
			setName(TAG) ;
			mInputStream = inputStream ;
			mIsCancel = false ;
		}
		
		@Override
		public void run() {
			byte [] buffer = new byte[MAX_READ_BUFFER_LENGTH] ;
			int errorCode = ERROR_NONE ;
			String errorMessage = null ;
			
			while ( !mIsCancel ) {
				try {
					// Blocks until data arrives; closing the socket in release() ends it with an
					// IOException.
					int nReadCount = mInputStream.read(buffer) ;
					byte [] readData = new byte[nReadCount] ;
					System.arraycopy( buffer, 0, readData, 0, nReadCount) ;
					synchronized ( mReadDataArrayList) {
						mReadDataArrayList.add(readData) ;
					}
					
					if ( mOnDataReceivedListener != null ) mOnDataReceivedListener.onDataReceived() ;
				} catch ( IOException e ) {
					errorCode = ERROR_DATA_RECEIVING ;
					errorMessage = e.getMessage() ;
					break ;
				} catch ( NullPointerException e ) {
					errorCode = ERROR_UNKNOWN ;
					errorMessage = e.getMessage() ;
					break ;
				}
			}
			
			// Queued data is dropped however the loop ends.
			synchronized ( mReadDataArrayList ) {
				mReadDataArrayList.clear() ;
			}
			
			// A cancelled reader goes through onConnectionClose, which acts only if this is still
			// the current reader; an error goes to onConnectionFailed with its code.
			if ( mIsCancel ) onConnectionClose() ;
			else onConnectionFailed(errorCode, errorMessage) ;
		}
		
		public void cancel() {
			mIsCancel = true ;
			interrupt() ;
		}
	}
	
	
}
