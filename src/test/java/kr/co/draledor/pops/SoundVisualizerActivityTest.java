/*
 * Tests the sound visualizer screen and the audio path from phone music to the device. Screen
 * tests open SoundVisualizerActivity and check stored settings, the bright byte of built messages
 * and the single class-wide MediaPlayer. The Tracks provider serves fake MediaStore rows for this.
 * Pipeline tests give the output-mix visualizer a source, connect LEDDeviceStandIn and run the
 * service through PopsServiceRun until the expected capture or message appears. Music computes the
 * FFT bytes for fixed tones, so the bar values are known in advance. Each pipeline test clears the
 * source, and any changed global state, in finally, so later tests start clean.
 */
package kr.co.draledor.pops;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;

import kr.co.draledor.pops.device.LEDDeviceVisualizerMessage;
import kr.co.draledor.pops.service.PopsServiceRun;
import kr.co.draledor.pops.standin.LEDDeviceStandIn;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;

/**
 * The shadow class is taken from LEDDeviceStandIn and applies to every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LEDDeviceStandIn.ShadowDevice.class)
public class SoundVisualizerActivityTest extends PopsTestCase {

    private static ActivityController<SoundVisualizerActivity> open() {
        return Robolectric.buildActivity(SoundVisualizerActivity.class,
                new Intent(SoundVisualizerActivity.ACTION_SOUND_VISUALZER)).setup();
    }

    /**
     * On/off, display type and brightness come back as they were left; the slider shows the
     * stored level, not one step more.
     */
    @Test
    public void settingsKeptOnReopen() throws Exception {
        awaitDefaultSettings();
        ActivityController<SoundVisualizerActivity> first = open();
        CompoundButton onOff = first.get().findViewById(R.id.compoundButton);
        // After seeding, the visualizer starts switched on at display position 0. Each control is
        // then changed from its default, so a value that was not stored reads back differently.
        assertTrue(onOff.isChecked());
        onOff.performClick();
        Spinner type = first.get().findViewById(R.id.soundVisualizerDisplaySpinner);
        assertEquals(0, type.getSelectedItemPosition());
        type.setSelection(1);
        ((SeekBar) first.get().findViewById(R.id.seekBright)).setProgress(2);
        // Idling lets the spinner's selection callback, which is posted rather than called
        // directly, run before the screen closes and its state is saved.
        shadowOf(Looper.getMainLooper()).idle();
        first.pause().stop().destroy();

        SoundVisualizerActivity again = open().get();
        assertFalse(((CompoundButton) again.findViewById(R.id.compoundButton)).isChecked());
        assertEquals(1, ((Spinner) again.findViewById(R.id.soundVisualizerDisplaySpinner))
                .getSelectedItemPosition());
        assertEquals(2, ((SeekBar) again.findViewById(R.id.seekBright)).getProgress());
    }

    /** The brightness slider sets the bright byte of the next visualizer message. */
    @Test
    public void brightnessReachesVisualizerMessagesAtOnce() throws Exception {
        awaitDefaultSettings();
        SeekBar bright = open().get().findViewById(R.id.seekBright);
        bright.setProgress(2);
        // The byte sent is the slider position plus one: position 2 gives 3, and position 5 gives
        // 6.
        assertEquals(3, sentBright());
        bright.setProgress(5);
        assertEquals(6, sentBright());
    }

    /**
     * With the visualizer on, music that the phone plays while the service runs reaches the device
     * as bars in the display type and brightness set on this screen: the louder tone's band stands
     * higher than the softer one's, and bands without sound stay empty.
     */
    @Test
    public void musicReachesTheDeviceAsBars() throws Exception {
        awaitDefaultSettings();
        SoundVisualizerActivity screen = open().get();
        ((Spinner) screen.findViewById(R.id.soundVisualizerDisplaySpinner)).setSelection(1);
        ((SeekBar) screen.findViewById(R.id.seekBright)).setProgress(3);
        // The chosen display type and brightness must be stored before the service starts reading
        // them.
        shadowOf(Looper.getMainLooper()).idle();

        // A soft bass at bin 1 (43 Hz, bar 0) and a loud tone at bin 81 (3.5 kHz, bar 17).
        OutputMixVisualizerShadow.play(new Music(new int[] { 1, 25 }, new int[] { 81, 100 }));
        Application app = RuntimeEnvironment.getApplication();
        LEDDeviceStandIn device = new LEDDeviceStandIn(app);
        PopsServiceRun run = new PopsServiceRun(app);
        // A one-element array lets the lambda hand the payload out, since a lambda cannot assign a
        // local variable.
        byte[][] bars = new byte[1][];
        try {
            // The screen's settings only have an effect once the service is running and the device
            // is connected.
            device.connectA2dp();
            run.until("bars", () -> {
                for (LEDDeviceStandIn.Message message : device.messages()) {
                    // Only the first message with command 9 and type 4 is taken, and its payload
                    // is the header followed by the bars.
                    if (message.command == 9 && message.type == 4) {
                        bars[0] = message.payload;
                        return true;
                    }
                }
                return false;
            });
        } finally {
            // finish runs even when the wait fails, and clearing the source keeps the music from
            // reaching later tests.
            run.finish();
            OutputMixVisualizerShadow.play(null);
        }

        // Display type 2 and bright 4 as set; energy (25² + 100²) / 5000 = 2; 3.7 dB a step: the
        // bass (28 dB) gives 8, the tone (40 dB) 11.
        byte[] expected = new byte[29];
        expected[0] = 2;
        expected[1] = 4;
        expected[2] = 2;
        expected[3 + 0] = 8;
        expected[3 + 17] = 11;
        assertArrayEquals(expected, bars[0]);
    }

    /**
     * Turning the screen while a track plays releases that track's player and its once-a-second
     * refresh with the old screen; the new screen starts with a player of its own.
     */
    @Test
    public void recreatingTheScreenReleasesThePlayingTrack() throws Exception {
        awaitDefaultSettings();
        // Exactly one track is listed, so the play button has something to start.
        Tracks.onPhone("/sdcard/Music/a.mp3");
        ActivityController<SoundVisualizerActivity> controller = open();
        SoundVisualizerActivity first = controller.get();
        first.findViewById(R.id.playbutton).performClick();
        // The player lives in a static field, so it outlives the activity instance and the field
        // is read by reflection.
        MediaPlayer playing = player();
        assertTrue(playing.isPlaying());

        // recreate destroys the first instance and builds a new one. The old player must reach END
        // through release, and the first instance's handler must have no refresh message left.
        controller.recreate();
        assertNotSame(playing, player());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
        assertFalse(first.mHandler1.hasMessages(0));
    }

    /** With no music on the phone, Play, Prev and Next start nothing. */
    @Test
    public void buttonsWithoutTracksStartNothing() throws Exception {
        awaitDefaultSettings();
        // With no paths the provider returns an empty cursor, so the screen lists no tracks.
        Tracks.onPhone();
        SoundVisualizerActivity screen = open().get();
        screen.findViewById(R.id.playbutton).performClick();
        screen.findViewById(R.id.prevbutton).performClick();
        screen.findViewById(R.id.nextbutton).performClick();
        // This requires that some player exists in the static field even when no track was ever
        // started.
        assertFalse(player().isPlaying());
    }

    /** The screen's player (one for the class). */
    private static MediaPlayer player() throws Exception {
        Field player = SoundVisualizerActivity.class.getDeclaredField("audio_play");
        player.setAccessible(true);
        return (MediaPlayer) player.get(null);
    }

    /** The phone's mp3 tracks as MediaStore lists them: a minute of music at each path. */
    public static final class Tracks extends QueryOnlyProvider {
        /**
         * The field is static because Robolectric creates the provider instance itself; onPhone
         * sets the paths before that instance is built.
         */
        private static String[] sPaths;

        static void onPhone(String... paths) {
            sPaths = paths;
            // Registering under MediaStore.AUTHORITY makes the screen's MediaStore queries reach
            // this provider.
            Robolectric.buildContentProvider(Tracks.class).create(MediaStore.AUTHORITY);
            for (String path : paths) {
                // Each path gets a 60000 ms duration and no preparation delay, so the shadow
                // MediaPlayer can play it.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
                        new ShadowMediaPlayer.MediaInfo(60000, 0));
            }
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String order) {
            // The screen asks for _ID, DATA, DISPLAY_NAME, SIZE and TITLE.
            MatrixCursor tracks = new MatrixCursor(projection);
            // The row values follow the order of the columns the screen requests. For example,
            // "/sdcard/Music/a.mp3" gives ID 1, the full path, the name "a.mp3", size 1000 and the
            // title "a.mp3".
            for (int i = 0; i < sPaths.length; i++) {
                String name = sPaths[i].substring(sPaths[i].lastIndexOf('/') + 1);
                tracks.addRow(new Object[] { i + 1, sPaths[i], name, 1000, name });
            }
            return tracks;
        }
    }

    /**
     * Music on the phone at 44.1 kHz: tones of {bin of a 1024-sample capture, amplitude in 8-bit
     * steps}; each capture is the next 100 ms. Its FFT is laid out as Visualizer.getFft gives it
     * (Rf0, Rf(n/2), then Rk, Ik), scaled so that a tone's amplitude is its magnitude.
     */
    private static final class Music implements ShadowVisualizer.VisualizerSource {
        private final int[][] mTones;
        /**
         * mStart is the sample offset of the next capture, so calls form one continuous signal
         * instead of repeating the same window.
         */
        private int mStart;

        Music(int[]... tones) {
            mTones = tones;
        }

        @Override
        public int getFft(byte[] fft) {
            int n = fft.length;
            // The signal is the sum of sines, each completing tone[0] cycles across n samples, so
            // each tone lands exactly on its bin.
            double[] wave = new double[n];
            for (int t = 0; t < n; t++) {
                double sample = 0;
                for (int[] tone : mTones) {
                    sample += tone[1] * Math.sin(2 * Math.PI * tone[0] * (mStart + t) / n);
                }
                // Rounding to whole steps gives the 8-bit quantisation of a real capture.
                wave[t] = Math.round(sample);
            }
            // 100 ms at 44.1 kHz is 4410 samples.
            mStart += 4410;
            for (int k = 0; k <= n / 2; k++) {
                double re = 0;
                double im = 0;
                for (int t = 0; t < n; t++) {
                    // Reducing k·t modulo n keeps the angle within one turn, so sin and cos get
                    // small, accurate arguments.
                    double angle = 2 * Math.PI * ((long) k * t % n) / n;
                    re += wave[t] * Math.cos(angle);
                    im -= wave[t] * Math.sin(angle);
                }
                if (k == 0 || k == n / 2) {
                    // Bins 0 and n/2 have no imaginary part, so their real values are packed into
                    // bytes 0 and 1, divided by n.
                    fft[k == 0 ? 0 : 1] = (byte) Math.round(re / n);
                } else {
                    // The other bins are scaled by 2/n, so a sine of amplitude 100 yields an
                    // imaginary part of about -100. Values outside -128 to 127 would wrap in the
                    // byte cast, so tone amplitudes must stay below that.
                    fft[2 * k] = (byte) Math.round(2 * re / n);
                    fft[2 * k + 1] = (byte) Math.round(2 * im / n);
                }
            }
            // The zero return is taken as success by the visualizer shadow.
            return 0;
        }
    }

    /** The bright byte of a visualizer message as the service builds it for the device. */
    private static int sentBright() {
        // The message is built from fixed arguments. Only byte 9 varies, and it takes the
        // brightness currently stored.
        return new LEDDeviceVisualizerMessage(9, 1, 0, new byte[26]).getRawDeviceMessage()[9];
    }

    /**
     * The phone's audio effect going away while the visualizer plays ends its capture quietly: on
     * a phone an exception escaping the capture thread would take the app down.
     */
    @Test
    public void lostAudioEffectEndsTheVisualizerQuietly() throws Exception {
        awaitDefaultSettings();
        // The source records the thread that calls it, which is the service's capture thread.
        Thread[] capture = new Thread[1];
        OutputMixVisualizerShadow.play(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getFft(byte[] fft) {
                capture[0] = Thread.currentThread();
                return 0;
            }
        });
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Any exception escaping a thread is recorded here instead of going to the previous
        // handler. That handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        Application app = RuntimeEnvironment.getApplication();
        LEDDeviceStandIn device = new LEDDeviceStandIn(app);
        PopsServiceRun run = new PopsServiceRun(app);
        try {
            device.connectA2dp();
            // Making the effect unavailable only after the first capture ensures the loss happens
            // while the capture runs.
            run.until("capture", () -> capture[0] != null);
            OutputMixVisualizerShadow.setUnavailable(true);
            // The join is capped at ten seconds, so a thread that keeps running fails the
            // assertion instead of hanging the test.
            capture[0].join(10000);
            assertFalse(capture[0].isAlive());
        } finally {
            run.finish();
            OutputMixVisualizerShadow.setUnavailable(false);
            OutputMixVisualizerShadow.play(null);
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // This is checked after the finally block, once the service has finished, so it covers
        // errors raised at shutdown too.
        assertNull(crash[0]);
    }
}
