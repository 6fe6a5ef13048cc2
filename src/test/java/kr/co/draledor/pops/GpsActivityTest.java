package kr.co.draledor.pops;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.nio.charset.StandardCharsets;

import kr.co.draledor.pops.contents.LEDTextAnimation;
import kr.co.draledor.pops.service.POPSServiceEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GpsActivityTest extends PopsTestCase {
    private final Application app = RuntimeEnvironment.getApplication();
    private GpsActivity screen;

    private void open() {
        screen = Robolectric.buildActivity(GpsActivity.class, new Intent(GpsActivity.ACTION_GPS))
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopClock() {
        // The screen's clock thread never ends by itself.
        ReflectionHelpers.setField(screen.mclockThread, "isThread", false);
    }

    /** A fix at 36 km/h. */
    private static Location fix() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.5);
        fix.setLongitude(127.0);
        fix.setSpeed(10);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    /** The play event the screen last asked POPSService for. */
    private POPSServiceEvent lastEvent() {
        Intent request = null;
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            request = next;
        }
        return request.getParcelableExtra("kr.co.draledor.pops.service.extra.DATA");
    }

    /**
     * Before the brightness picker is used, the speed goes to the display at the level the picker
     * shows, a new text's brightness (W4: it went out at 0).
     */
    @Test
    public void speedIsSentAtTheBrightnessThePickerShows() {
        open();
        // As the location service hands it to the screen's listener.
        screen.m_gps.onLocationChanged(fix());

        byte[] meta = lastEvent().getEventDataList().get(0);
        assertEquals(LEDTextAnimation.PLAYBACK_MAX_TEXT_BRIGHTNESS, meta[15]);
    }

    /** Run starts the location updates; the speed of the next GPS fix goes to the display. */
    @Test
    public void runSendsTheSpeedOfEachFix() {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        open();
        screen.findViewById(R.id.buttonStart).performClick();
        shadowOf(locations).simulateLocation(fix());
        shadowOf(Looper.getMainLooper()).idle();

        byte[] text = lastEvent().getEventDataList().get(1);
        assertEquals("36Km", new String(text, 8, text.length - 8, StandardCharsets.US_ASCII));
    }
}
