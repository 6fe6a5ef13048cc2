/*
 * Changes two steps of ContextImpl.startService. Validation of an intent without a component is
 * skipped when the app targets below API 21. The intent is also copied through a Parcel before the
 * base shadow records it, so changes the caller makes afterwards do not reach what tests read from
 * getNextStartedService.
 */
package kr.co.draledor.pops;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Test stand-in for the host, in every run (src/test/resources/robolectric.properties), where
 * Robolectric differs from Android in starting a service:
 * <ul>
 * <li>Robolectric refuses every service intent that names no component, while Android refuses it
 * only for apps that target API 21 or later. The app targets 20 and asks POPSService for work by
 * its action alone (POPSReceiver, POPSServiceEvent); this shadow applies Android's rule.</li>
 * <li>Robolectric keeps the caller's intent, extras and all, while Android hands the service a copy
 * made when startService is called. AlarmReceiver changes its play event into a stop after sending
 * it; this shadow copies the intent through a parcel, as Android does.</li>
 * </ul>
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class LegacyServiceIntentShadow extends ShadowContextImpl {

    @Override
    protected void validateServiceIntent(Intent service) {
        // LOLLIPOP is API 21, so the app's target of 20 skips the check.
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion
                >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        // The Parcel comes from a pool and is recycled in finally, even if the copy throws.
        Parcel parcel = Parcel.obtain();
        try {
            service.writeToParcel(parcel, 0);
            // The position must be rewound to 0 before reading back what was just written.
            parcel.setDataPosition(0);
            // The copy, not the caller's object, goes to the base shadow and so to the tests.
            return super.startService(Intent.CREATOR.createFromParcel(parcel));
        } finally {
            parcel.recycle();
        }
    }
}
