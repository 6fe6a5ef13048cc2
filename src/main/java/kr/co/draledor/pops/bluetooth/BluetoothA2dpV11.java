/*
 * Tracks one device's A2DP state for a listener. The constructor builds the profile through the
 * overridable createProfile, subscribes to its service callbacks and to the given broadcasts, then
 * reads the state once. Each broadcast for the target address and each service-active callback
 * recomputes the state in updateState. updateState merges the connection state with the playing
 * flag and passes the result to setState, which notifies only on change. release must be called to
 * unregister the receiver and free the profile.
 */
package kr.co.draledor.pops.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * The A2DP state of one device from API 11, read through the public A2DP profile proxy
 * (BluetoothA2dpProfileV11) and updated on the system's A2DP broadcasts for that device.
 * Connected (2) is always reported before playing (4).
 */
public class BluetoothA2dpV11 implements IBluetoothA2dp, BluetoothA2dpServiceStateObserver {
	private Context mContext;
	private String mAddress;
	private BluetoothAdapter mBluetoothAdapter;
	private IBluetoothA2dpProfile mProfile;
	/**
	 * Starts disconnected, so the listener hears only transitions away from it.
	 */
	private int mState = STATE_DISCONNECTED;
	private OnConnectionStateChangedListener mListener;

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Broadcasts for other devices are ignored; the MAC strings must be equal exactly.
			if (device != null && mAddress.equals(device.getAddress())) {
				updateState();
			}
		}
	};

	BluetoothA2dpV11(Context context, String targetDeviceMac) {
		this(context, targetDeviceMac, android.bluetooth.BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED,
				android.bluetooth.BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);
	}

	BluetoothA2dpV11(Context context, String targetDeviceMac, String... actions) {
		mContext = context.getApplicationContext();
		mAddress = targetDeviceMac;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Without an adapter the state stays disconnected.
		if (mBluetoothAdapter != null) {
			mProfile = createProfile(mContext);
			mProfile.setOnA2dpServiceStateListener(this);
			IntentFilter filter = new IntentFilter();
			for (String action : actions) {
				filter.addAction(action);
			}
			// Registering before the first read means a change that lands just after it still
			// triggers a recompute.
			mContext.registerReceiver(mReceiver, filter);
			updateState();
		}
	}

	IBluetoothA2dpProfile createProfile(Context context) {
		return new BluetoothA2dpProfileV11(context);
	}

	private void updateState() {
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mAddress);
		int state = mProfile.getConnectionState(device);
		if (state == STATE_CONNECTED && mProfile.isA2dpPlaying(device)) {
			state = STATE_PLAYING;
		}
		// Keeps connected before playing: from disconnected (0) to playing (4) the listener gets 2
		// then 4, while from connected it gets only 4.
		if (state == STATE_PLAYING && mState != STATE_CONNECTED && mState != STATE_PLAYING) {
			setState(STATE_CONNECTED);
		}
		setState(state);
	}

	private void setState(int state) {
		if (mState != state) {
			mState = state;
			if (mListener != null) {
				mListener.onConnectionStateChanged(state);
			}
		}
	}

	@Override
	public void onA2dpServiceStateObserver(boolean isActive) {
		if (isActive) {
			updateState();
		} else {
			// When the service goes away the state is set to disconnected without querying the
			// profile.
			setState(STATE_DISCONNECTED);
		}
	}

	/**
	 * Always false: this class only observes the connection.
	 */
	@Override
	public boolean connect() {
		return false;
	}

	@Override
	public boolean disconnect() {
		return false;
	}

	@Override
	public boolean isConnected() {
		return mState == STATE_CONNECTED || mState == STATE_PLAYING;
	}

	@Override
	public boolean isConnecting() {
		return mState == STATE_CONNECTING;
	}

	@Override
	public boolean isPlaying() {
		return mState == STATE_PLAYING;
	}

	@Override
	public int getConnectionState() {
		return mState;
	}

	@Override
	public String getAddress() {
		return mAddress;
	}

	@Override
	public void release() {
		// Dropping the listener first keeps teardown silent; the null check makes a second
		// release, or one after construction without an adapter, do nothing.
		mListener = null;
		if (mProfile != null) {
			mContext.unregisterReceiver(mReceiver);
			mProfile.release();
			mProfile = null;
		}
	}

	@Override
	public void setOnConnectionStateChangedListener(OnConnectionStateChangedListener listener) {
		mListener = listener;
	}
}
