/*
 * Picks an IBluetoothA2dpProfile by API level: below 11 the reflection-based BluetoothA2dpProfile,
 * from 11 up the proxy-based BluetoothA2dpProfileV11.
 */
package kr.co.draledor.pops.bluetooth;

import android.content.Context;
import android.os.Build;

public class BluetoothA2dpProfileFactory {
	public static IBluetoothA2dpProfile createBluetoothA2dpProfile(Context context) {
		IBluetoothA2dpProfile bluetoothA2dpProfile = null;
		
		if(Build.VERSION.SDK_INT < 11) {
			bluetoothA2dpProfile = new BluetoothA2dpProfile(context);
		} else {
			bluetoothA2dpProfile = new BluetoothA2dpProfileV11(context);
		}
		
		return bluetoothA2dpProfile;
	}
}
