/*
 * Sends POPSReceiver the A2DP connected broadcast under Robolectric and reads which service the
 * app asked to start, to check that auto_service_launch decides whether POPSService gets a start
 * request. Both tests first wait for the default settings, since the outcome depends on a setting
 * stored through the provider.
 */
package kr.co.draledor.pops.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import kr.co.draledor.pops.PopsTestCase;
import kr.co.draledor.pops.provider.POPSContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class POPSReceiverTest extends PopsTestCase {

    /** The system's broadcast that an A2DP device (the LED display's audio) has connected. */
    private static Intent nextStartedServiceOnA2dpConnect() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // The action and the state extra are the receiver's own V11 constants, so the broadcast
        // matches what it listens for.
        app.sendBroadcast(new Intent(POPSReceiver.ACTION_BLUETOOTH_A2DP_CONNECTION_STATE_CHANGED_V11)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(POPSReceiver.EXTRA_STATE_V11, POPSReceiver.STATE_CONNECTED));
        // Idling the main looper delivers the broadcast and runs the receiver before the started
        // services are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the receiver started no service; the intent returned is consumed.
        return shadowOf(app).getNextStartedService();
    }

    /** With auto_service_launch as seeded (on), a connect starts the service (request 1). */
    @Test
    public void connectStartsServiceWhenAutoLaunchIsOn() throws Exception {
        awaitDefaultSettings();
        Intent service = nextStartedServiceOnA2dpConnect();
        assertEquals("kr.co.draledor.pops.service.action.SERVICE_REQUEST", service.getAction());
        assertEquals(1, service.getIntExtra("kr.co.draledor.pops.service.extra.REQUEST", 0));
    }

    /** With auto_service_launch off, a connect starts nothing. */
    @Test
    public void connectStartsNothingWhenAutoLaunchIsOff() throws Exception {
        awaitDefaultSettings();
        ContentValues row = new ContentValues();
        row.put("key", "auto_service_launch");
        // Inserting under an existing key must override the seeded value, or the connect below
        // would still start the service.
        row.put("integer", 0);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(POPSContract.Settings.CONTENT_URI, row);
        assertNull(nextStartedServiceOnA2dpConnect());
    }
}
