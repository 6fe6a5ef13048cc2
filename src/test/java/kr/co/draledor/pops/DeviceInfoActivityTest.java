/*
 * Opens the device info screen, sends it a device-state update while it still waits for the
 * service, and checks that the screen stays open instead of finishing.
 */
package kr.co.draledor.pops;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoActivityTest extends PopsTestCase {

    /**
     * A device update that comes while the screen still waits for the service leaves it waiting
     * (it wrote to the info views before they existed).
     */
    @Test
    public void deviceUpdateWhileWaitingForTheService() {
        // Called before the screen is built, because the screen's setup binds to the service.
        bindPopsService();
        DeviceInfoActivity screen = Robolectric.buildActivity(DeviceInfoActivity.class,
                new Intent(DeviceInfoActivity.ACTION_DEVICE_INFO)).setup().get();
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("kr.co.draledor.pops.device.action.DEVICE_STATE_UPDATED"));
        // Idling delivers the update broadcast to the screen's receiver before the check.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(screen.isFinishing());
    }
}
