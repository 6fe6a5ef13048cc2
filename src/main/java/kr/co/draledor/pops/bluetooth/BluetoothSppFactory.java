/*
 * Builds a BluetoothSpp for a device address and returns it as IBluetoothSpp, unconnected.
 */
package kr.co.draledor.pops.bluetooth;

import android.content.Context;

public class BluetoothSppFactory {
	public static IBluetoothSpp createBluetoothSpp( Context context, String deviceAddress ) {
		IBluetoothSpp bluetoothSpp ;
		bluetoothSpp = new BluetoothSpp(context, deviceAddress) ;		
		return bluetoothSpp ;
	}
}
