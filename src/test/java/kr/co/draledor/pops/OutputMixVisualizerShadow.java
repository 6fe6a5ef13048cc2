package kr.co.draledor.pops;

import android.media.audiofx.Visualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Test stand-in for the host: Android's Visualizer captures 128 to 1024 bytes at a time
 * (getCaptureSizeRange), a static native that Robolectric's ShadowVisualizer leaves unanswered
 * (null), so every run uses this shadow (src/test/resources/robolectric.properties). A Visualizer
 * made on the output mix (audio session 0) captures the sound that a test plays with
 * {@link #play}; with none, it captures silence.
 */
@Implements(Visualizer.class)
public class OutputMixVisualizerShadow extends ShadowVisualizer {
    private static volatile VisualizerSource sOutputMix;

    @RealObject
    private Visualizer mRealVisualizer;

    /** What the phone plays from now on (null: nothing). */
    public static void play(VisualizerSource sound) {
        sOutputMix = sound;
    }

    @Implementation
    protected static int[] getCaptureSizeRange() {
        return new int[] { 128, 1024 };
    }

    @Implementation
    protected void __constructor__(int audioSession) {
        Shadow.invokeConstructor(Visualizer.class, mRealVisualizer, ClassParameter.from(int.class, audioSession));
        if (audioSession == 0 && sOutputMix != null) {
            setSource(sOutputMix);
        }
    }
}
