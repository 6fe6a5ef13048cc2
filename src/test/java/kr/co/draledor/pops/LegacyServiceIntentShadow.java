package kr.co.draledor.pops;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Test stand-in for the host: Robolectric refuses every service intent that names no component,
 * while Android refuses it only for apps that target API 21 or later. The app targets 20 and
 * the app asks POPSService for work by its action alone (POPSReceiver, POPSServiceEvent), so
 * every run here uses this shadow, which applies Android's rule (src/test/resources/
 * robolectric.properties).
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class LegacyServiceIntentShadow extends ShadowContextImpl {

    @Override
    protected void validateServiceIntent(Intent service) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion
                >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }
}
