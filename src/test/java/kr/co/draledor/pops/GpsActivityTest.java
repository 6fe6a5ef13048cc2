package kr.co.draledor.pops;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import kr.co.draledor.pops.contents.LEDTextAnimation;
import kr.co.draledor.pops.service.POPSServiceEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GpsActivityTest extends PopsTestCase {

    /**
     * Before the brightness picker is used, the speed goes to the display at the level the picker
     * shows, a new text's brightness (W4: it went out at 0).
     */
    @Test
    public void speedIsSentAtTheBrightnessThePickerShows() {
        Application app = RuntimeEnvironment.getApplication();
        GpsActivity screen = Robolectric.buildActivity(GpsActivity.class,
                new Intent(GpsActivity.ACTION_GPS)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        try {
            // A fix at 36 km/h, as the location service hands it to the screen's listener.
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(37.5);
            fix.setLongitude(127.0);
            fix.setSpeed(10);
            screen.m_gps.onLocationChanged(fix);

            Intent request = shadowOf(app).getNextStartedService();
            POPSServiceEvent event = request.getParcelableExtra("kr.co.draledor.pops.service.extra.DATA");
            byte[] meta = event.getEventDataList().get(0);
            assertEquals(LEDTextAnimation.PLAYBACK_MAX_TEXT_BRIGHTNESS, meta[15]);
        } finally {
            // The screen's clock thread never ends by itself.
            ReflectionHelpers.setField(screen.mclockThread, "isThread", false);
        }
    }
}
