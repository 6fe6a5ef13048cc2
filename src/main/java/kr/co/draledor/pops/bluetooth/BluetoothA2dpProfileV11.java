/*
 * Answers A2DP queries on API 11 and above through the platform BluetoothA2dp proxy, which the
 * default adapter delivers asynchronously. The constructor requests the proxy, and
 * onServiceConnected stores it and reports the service active. onServiceDisconnected clears it and
 * reports it inactive. release does the same and also closes the proxy and drops the observer and
 * context.
 */
package kr.co.draledor.pops.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.List;

public class BluetoothA2dpProfileV11 implements IBluetoothA2dpProfile, BluetoothProfile.ServiceListener {
	private Context mContext;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Null until onServiceConnected and again after disconnection or release, so every query
	 * checks it first.
	 */
	private android.bluetooth.BluetoothA2dp mBluetoothA2dp;
	private BluetoothA2dpServiceStateObserver mBluetoothA2dpServiceStateObserver;
	
	@SuppressLint("NewApi")
	BluetoothA2dpProfileV11(Context context) {
		mContext = context.getApplicationContext();
		
		// getDefaultAdapter returns null on devices without Bluetooth.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		// The proxy only arrives in onServiceConnected. Until then every query falls back to null,
		// STATE_DISCONNECTED or false, as it always does without an adapter.
		if(mBluetoothAdapter != null)
			mBluetoothAdapter.getProfileProxy(mContext, this, BluetoothProfile.A2DP);
	}

	@Override
	public List<BluetoothDevice> getConnectedDevices() {
		return ((mBluetoothA2dp != null) ? mBluetoothA2dp.getConnectedDevices() : null);
	}

	@Override
	public int getConnectionState(BluetoothDevice device) {
		return ((mBluetoothA2dp != null) ? mBluetoothA2dp.getConnectionState(device) : BluetoothProfile.STATE_DISCONNECTED);
	}

	@Override
	public List<BluetoothDevice> getDevicesMatchingConnectionStates(
			int[] states) {
		return ((mBluetoothA2dp != null) ? mBluetoothA2dp.getDevicesMatchingConnectionStates(states) : null);
	}

	@Override
	public boolean isA2dpPlaying(BluetoothDevice device) {
		return ((mBluetoothA2dp != null) ? mBluetoothA2dp.isA2dpPlaying(device) : false);
	}

	@Override
	public void onServiceConnected(int profile, BluetoothProfile proxy) {
		if(profile == BluetoothProfile.A2DP) {
			// A proxy that arrives after release() is closed at once.
			if(mContext == null) {
				// The adapter is non-null here, because the callback is registered only when an
				// adapter exists.
				mBluetoothAdapter.closeProfileProxy(profile, proxy);
				return;
			}
			mBluetoothA2dp = (android.bluetooth.BluetoothA2dp)proxy;
			if(mBluetoothA2dpServiceStateObserver != null) {
				mBluetoothA2dpServiceStateObserver.onA2dpServiceStateObserver(true);
			}
		}
	}

	@Override
	public void onServiceDisconnected(int profile) {
		if(profile == BluetoothProfile.A2DP) {
			mBluetoothA2dp = null;
			if(mBluetoothA2dpServiceStateObserver != null) {
				mBluetoothA2dpServiceStateObserver.onA2dpServiceStateObserver(false);
			}
		}
	}

	@Override
	public void release() {
		// Without a held proxy there is nothing to close and no inactive notice is sent.
		if(mBluetoothA2dp != null) {
			mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, mBluetoothA2dp);
			mBluetoothA2dp = null;
			if(mBluetoothA2dpServiceStateObserver != null) {
				mBluetoothA2dpServiceStateObserver.onA2dpServiceStateObserver(false);
			}
		}
		mBluetoothA2dpServiceStateObserver = null;
		mContext = null;
	}

	@Override
	public void setOnA2dpServiceStateListener(BluetoothA2dpServiceStateObserver observer) {
		mBluetoothA2dpServiceStateObserver = observer;
	}
}
