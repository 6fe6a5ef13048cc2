/*
 * Picks an IBluetoothA2dp implementation by API level: below 11 it builds BluetoothA2dp, from 11
 * up BluetoothA2dpV11, passing context and target MAC.
 */
package kr.co.draledor.pops.bluetooth;

import android.content.Context;
import android.os.Build;

public class BluetoothA2dpFactory {
	public static IBluetoothA2dp createBluetoothA2dp(Context context, String targetDeviceMac) {
		IBluetoothA2dp bluetoothA2dp;
		
		if(Build.VERSION.SDK_INT < 11) {
			bluetoothA2dp = new BluetoothA2dp(context, targetDeviceMac);
		} else {
			bluetoothA2dp = new BluetoothA2dpV11(context, targetDeviceMac);
		}
		
		return bluetoothA2dp;
	}
}
