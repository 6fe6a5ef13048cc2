package kr.co.draledor.pops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import kr.co.draledor.pops.setting.Setting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BroadcastTest extends PopsTestCase {

    /**
     * A ringing call sends the caller's number to the display once, however often the screen went
     * off and on while the main screen was open (W5: each broadcast added one more listener).
     */
    @Test
    public void ringingCallIsShownOnce() throws Exception {
        awaitDefaultSettings();
        Application app = RuntimeEnvironment.getApplication();
        Setting setting = new Setting(app);
        setting.setPreloadDone(true);
        setting.setEnablePhoneNumber(true);
        Robolectric.buildActivity(MainActivity.class, new Intent("kr.co.draledor.pops.action.MAIN")).setup();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(app).getNextStartedService() != null) {
            // requests made before the call
        }

        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "01012345678");
        Intent show = shadowOf(app).getNextStartedService();
        assertEquals(3, show.getIntExtra("kr.co.draledor.pops.service.extra.REQUEST", 0));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
