/*
 * Opens GpsActivity and feeds it location fixes, either straight to its m_gps listener or through
 * the LocationManager shadow after Run is pressed. It then reads the last POPSService request the
 * screen started to check the brightness byte and the speed text it sent. A Geocoder shadow
 * returns an address without a country to check the address text. stopClock ends the screen's
 * clock thread after every test by clearing its isThread flag.
 */
package kr.co.draledor.pops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import kr.co.draledor.pops.contents.LEDTextAnimation;
import kr.co.draledor.pops.service.POPSServiceEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GpsActivityTest extends PopsTestCase {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<GpsActivity> controller;
    private GpsActivity screen;

    private void open() {
        controller = Robolectric.buildActivity(GpsActivity.class, new Intent(GpsActivity.ACTION_GPS))
                .setup();
        screen = controller.get();
        // Runs what the screen posted during setup before the test acts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopClock() {
        // The screen's clock thread ends only when the screen is destroyed.
        ReflectionHelpers.setField(screen.mclockThread, "isThread", false);
    }

    /** A fix at 36 km/h. */
    private static Location fix() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.5);
        fix.setLongitude(127.0);
        // Speed is in metres a second: 10 × 3.6 = 36 km/h, which the run test reads back as
        // "36Km".
        fix.setSpeed(10);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    /** The play event the screen last asked POPSService for. */
    private POPSServiceEvent lastEvent() {
        Intent request = null;
        // Takes every queued start and keeps the last one. A test in which the screen started
        // nothing fails at request below.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            request = next;
        }
        return request.getParcelableExtra("kr.co.draledor.pops.service.extra.DATA");
    }

    /**
     * Before the brightness picker is used, the speed goes to the display at the level the picker
     * shows, a new text's brightness (it went out at 0).
     */
    @Test
    public void speedIsSentAtTheBrightnessThePickerShows() {
        open();
        // As the location service hands it to the screen's listener.
        screen.m_gps.onLocationChanged(fix());

        byte[] meta = lastEvent().getEventDataList().get(0);
        // Byte 15 of the META block must equal PLAYBACK_MAX_TEXT_BRIGHTNESS, the level the picker
        // shows before anyone touches it.
        assertEquals(LEDTextAnimation.PLAYBACK_MAX_TEXT_BRIGHTNESS, meta[15]);
    }

    /** Run starts the location updates; the speed of the next GPS fix goes to the display. */
    @Test
    public void runSendsTheSpeedOfEachFix() {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is turned on so that the updates Run asks for, and the fixes simulated
        // later, go through.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        open();
        screen.findViewById(R.id.buttonStart).performClick();
        // The shadow hands the fix to the listeners registered for GPS, here the one added by Run.
        shadowOf(locations).simulateLocation(fix());
        shadowOf(Looper.getMainLooper()).idle();

        byte[] text = lastEvent().getEventDataList().get(1);
        // The text after the 8 bytes the test skips must be the speed followed by "Km".
        assertEquals("36Km", new String(text, 8, text.length - 8, StandardCharsets.US_ASCII));
    }

    /**
     * Exiting through the dialog while tracking ends the clock thread and the location updates
     * (both went on after the screen was gone).
     */
    @Test
    public void exitEndsTheClockAndTheTracking() throws Exception {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        open();
        screen.findViewById(R.id.buttonStart).performClick();
        // Back opens the exit dialog, and its neutral button is the exit.
        screen.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        // Finishing alone does not destroy the activity under Robolectric, so the controller runs
        // the rest of the lifecycle.
        controller.pause().stop().destroy();

        // Waits up to 5 s for the thread to end before checking it.
        screen.mclockThread.join(5000);
        assertFalse(screen.mclockThread.isAlive());
        while (shadowOf(app).getNextStartedService() != null) {
            // requests made before the exit
        }
        // A fix delivered after destroy must start nothing, which shows the location updates were
        // removed.
        shadowOf(locations).simulateLocation(fix());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** A geocoder that finds an address with no country name, as at sea. */
    @Implements(Geocoder.class)
    public static class GeocoderAtSea {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Only an address line is set, so the country name stays null.
            Address sea = new Address(Locale.KOREA);
            sea.setAddressLine(0, "East Sea");
            return Collections.singletonList(sea);
        }
    }

    /** A fix whose address has no country name shows that address. */
    @Test
    @Config(shadows = GeocoderAtSea.class)
    public void addressWithoutCountryIsShown() {
        open();
        screen.m_gps.onLocationChanged(fix());

        // The address line is shown with a space on each side and a trailing line break.
        assertEquals(" East Sea \n", screen.m_gps.myAddressText.getText().toString());
    }
}
