/*
 * Replaces LocationManager.addGpsStatusListener so that a GpsStatus listener the app adds is kept,
 * not refused. Apps that target above API 30 fall back to the base shadow.
 */
package kr.co.draledor.pops;

import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;

import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test stand-in for the host: Robolectric refuses GpsStatus listeners for every app, while Android
 * refuses them (the compat change BLOCK_GPS_STATUS_USAGE) only for apps that target above API 30.
 * The app targets 20 and gps.runGps adds one, so every run here uses this shadow, which applies
 * Android's rule and keeps the listener as the location manager's shadow does for such apps
 * (src/test/resources/robolectric.properties).
 */
@Implements(LocationManager.class)
public class LegacyGpsStatusShadow extends ShadowLocationManager {

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        // Build.VERSION_CODES.R is 30, so only targets of 31 and up go to the base shadow.
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion
                > Build.VERSION_CODES.R) {
            return super.addGpsStatusListener(listener);
        }
        // The base shadow's private set is reached by reflection, so if that field is renamed this
        // fails only at run time.
        Set<GpsStatus.Listener> listeners = ReflectionHelpers.getField(this, "gpsStatusListeners");
        // The add is made under the set's own lock, the same lock used by code that reads the set
        // while holding it.
        synchronized (listeners) {
            listeners.add(listener);
        }
        return true;
    }
}
