/*
 * Lazily creates one shared BluetoothLEDDeviceManager bound to the application context, and
 * synchronization keeps concurrent first calls from creating two.
 */
package kr.co.draledor.pops.device;

import android.content.Context;

public abstract class LEDDeviceManager implements ILEDDeviceManager
{
	public static LEDDeviceManager sDeviceManager = null;
	
	public static synchronized LEDDeviceManager getDefault(Context applicationContext)
	{
		if(sDeviceManager == null)
		{
			sDeviceManager = new BluetoothLEDDeviceManager(applicationContext.getApplicationContext());
		}
		return sDeviceManager;
	}
}
