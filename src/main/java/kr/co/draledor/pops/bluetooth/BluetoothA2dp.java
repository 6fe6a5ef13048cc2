/*
 * Keeps all state logic of BluetoothA2dpV11 and swaps only the profile and the one broadcast it
 * watches.
 */
package kr.co.draledor.pops.bluetooth;

import android.content.Context;

/**
 * The A2DP state of one device below API 11, read through the hidden A2DP service
 * (BluetoothA2dpProfile), whose states 0 to 4 equal ours, and updated on its sink broadcasts.
 */
public class BluetoothA2dp extends BluetoothA2dpV11 {
	private static final String ACTION_SINK_STATE_CHANGED = "android.bluetooth.a2dp.action.SINK_STATE_CHANGED";

	BluetoothA2dp(Context context, String targetDeviceMac) {
		super(context, targetDeviceMac, ACTION_SINK_STATE_CHANGED);
	}

	/**
	 * Runs inside the superclass constructor, before this class is initialized, so it may use only
	 * its argument.
	 */
	@Override
	IBluetoothA2dpProfile createProfile(Context context) {
		return new BluetoothA2dpProfile(context);
	}
}
