package kr.co.draledor.pops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;

import kr.co.draledor.pops.device.LEDDeviceVisualizerMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SoundVisualizerActivityTest extends PopsTestCase {

    private static ActivityController<SoundVisualizerActivity> open() {
        return Robolectric.buildActivity(SoundVisualizerActivity.class,
                new Intent(SoundVisualizerActivity.ACTION_SOUND_VISUALZER)).setup();
    }

    /**
     * On/off, display type and brightness come back as they were left; the slider shows the
     * stored level, not one step more (W12).
     */
    @Test
    public void settingsKeptOnReopen() throws Exception {
        awaitDefaultSettings();
        ActivityController<SoundVisualizerActivity> first = open();
        CompoundButton onOff = first.get().findViewById(R.id.compoundButton);
        assertTrue(onOff.isChecked());
        onOff.performClick();
        Spinner type = first.get().findViewById(R.id.soundVisualizerDisplaySpinner);
        assertEquals(0, type.getSelectedItemPosition());
        type.setSelection(1);
        ((SeekBar) first.get().findViewById(R.id.seekBright)).setProgress(2);
        shadowOf(Looper.getMainLooper()).idle();
        first.pause().stop().destroy();

        SoundVisualizerActivity again = open().get();
        assertFalse(((CompoundButton) again.findViewById(R.id.compoundButton)).isChecked());
        assertEquals(1, ((Spinner) again.findViewById(R.id.soundVisualizerDisplaySpinner))
                .getSelectedItemPosition());
        assertEquals(2, ((SeekBar) again.findViewById(R.id.seekBright)).getProgress());
    }

    /** The brightness slider sets the bright byte of the next visualizer message (W16). */
    @Test
    public void brightnessReachesVisualizerMessagesAtOnce() throws Exception {
        awaitDefaultSettings();
        SeekBar bright = open().get().findViewById(R.id.seekBright);
        bright.setProgress(2);
        assertEquals(3, sentBright());
        bright.setProgress(5);
        assertEquals(6, sentBright());
    }

    /** The bright byte of a visualizer message as the service builds it for the device. */
    private static int sentBright() {
        return new LEDDeviceVisualizerMessage(9, 1, 0, new byte[26]).getRawDeviceMessage()[9];
    }
}
