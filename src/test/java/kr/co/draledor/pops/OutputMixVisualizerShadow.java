/*
 * Shadows Visualizer with a fixed capture size range, a switch that makes construction throw and
 * FFT reads fail, and a shared sound that a Visualizer on audio session 0 reads from. Tests call
 * play and setUnavailable to set up the phone's audio. Both fields are static and volatile, so a
 * value set on one thread is seen by Visualizers made and read on others.
 */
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
    /**
     * Read only in the constructor, so calling play after a Visualizer exists does not change that
     * Visualizer's source.
     */
    private static volatile VisualizerSource sOutputMix;
    /**
     * Checked on every construction and FFT read, so clearing it lets reads succeed again.
     */
    private static volatile boolean sUnavailable;

    @RealObject
    private Visualizer mRealVisualizer;

    /** What the phone plays from now on (null: nothing). */
    public static void play(VisualizerSource sound) {
        sOutputMix = sound;
    }

    /**
     * The phone's audio effect goes away (true) or comes back: while it is away, reads fail and a
     * new Visualizer throws, as Android's does when its engine cannot be set up.
     */
    public static void setUnavailable(boolean unavailable) {
        sUnavailable = unavailable;
    }

    @Implementation
    protected static int[] getCaptureSizeRange() {
        return new int[] { 128, 1024 };
    }

    @Implementation
    protected void __constructor__(int audioSession) {
        // Throws before the real constructor runs, so no Visualizer is made.
        if (sUnavailable) {
            throw new RuntimeException("Cannot initialize Visualizer engine, error: -3");
        }
        // Runs the real constructor on the real object with the same audio session.
        Shadow.invokeConstructor(Visualizer.class, mRealVisualizer, ClassParameter.from(int.class, audioSession));
        if (audioSession == 0 && sOutputMix != null) {
            setSource(sOutputMix);
        }
    }

    @Implementation
    protected int native_getFft(byte[] fft) {
        // While unavailable, reads return ERROR_DEAD_OBJECT. Otherwise the base shadow fills the
        // FFT from its source.
        return sUnavailable ? Visualizer.ERROR_DEAD_OBJECT : super.native_getFft(fft);
    }
}
