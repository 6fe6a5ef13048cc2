package kr.co.draledor.pops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.lang.reflect.Field;
import java.time.Duration;

import kr.co.draledor.pops.contents.LEDFrame;
import kr.co.draledor.pops.provider.POPSContract;
import kr.co.draledor.pops.service.POPSService;
import kr.co.draledor.pops.widget.DXMultiDirectionSlidingDrawer;
import kr.co.draledor.pops.widget.LEDFrameDotPanel;
import kr.co.draledor.pops.widget.LEDFrameEditView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A phone-sized screen, where the frame edit view is wider than its scroll view. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class AnimationEditTest extends PopsTestCase {

    /** Opens the editor as the app does; its direct drawer binds the real POPSService. */
    private static AnimationEditActivity openEditor() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, POPSService.class),
                Robolectric.setupService(POPSService.class).onBind(null));
        Intent intent = new Intent(AnimationEditActivity.ACTION_ANIMATION_EDIT);
        AnimationEditActivity editor = Robolectric.buildActivity(AnimationEditActivity.class,
                intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    /** The seek bar scrolls the frame, the handle opens the drawer, a pick fills the frame. */
    @Test
    public void quickFramePickClosesDrawerAndFillsActiveFrame() {
        LEDFrame stored = new LEDFrame(12, 26);
        stored.getDot(3, 5).setEnable(true);
        stored.getDot(3, 5).setBrightness(7);
        ContentValues values = new ContentValues();
        values.put("name", "quick");
        values.put("width", stored.getRow());
        values.put("height", stored.getCol());
        values.put("whole_brightness", 4);
        values.put("frame_data", LEDFrame.frameToRawLEDFrameData(stored));
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(POPSContract.LEDFrame.CONTENT_URI, values);

        AnimationEditActivity editor = openEditor();
        ((SeekBar) editor.findViewById(R.id.frameSeekBar)).setProgress(100);
        assertTrue(editor.findViewById(R.id.frameEditScrollView).getScrollX() > 0);

        DXMultiDirectionSlidingDrawer drawer = editor.findViewById(R.id.quickFramePanel);
        ImageView handle = (ImageView) drawer.getHandle();
        assertFalse(drawer.isOpened());
        handle.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(drawer.isOpened());
        assertEquals(R.drawable.sliding_drawer_handle_close_icon,
                shadowOf(handle.getDrawable()).getCreatedFromResId());

        GridView grid = editor.findViewById(R.id.quickFrameGrid);
        assertEquals(1, grid.getCount());
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        assertFalse(drawer.isOpened());
        assertEquals(R.drawable.sliding_drawer_handle_open_icon,
                shadowOf(handle.getDrawable()).getCreatedFromResId());
        assertTrue(editor.getActiveFrame().getDot(3, 5).isEnabled());
        assertEquals(4, editor.getActiveFrame().getFrameWholeBrightness());
    }

    /** A sideways drag on the frame draws a line of dots; the scroll view does not take it. */
    @Test
    public void dragOnFrameDrawsInsteadOfScrolling() throws Exception {
        AnimationEditActivity editor = openEditor();
        View scroll = editor.findViewById(R.id.frameEditScrollView);
        View editView = editor.findViewById(R.id.frameEditView);
        assertTrue(editView.getWidth() > scroll.getWidth());
        // On a device the draw thread draws the dot panel, which sizes its dots, as soon as the
        // surface exists; Robolectric's surface gives no canvas, so the panel is drawn here.
        Field panel = LEDFrameEditView.class.getDeclaredField("mFrameDotPanel");
        panel.setAccessible(true);
        ((LEDFrameDotPanel) panel.get(editView)).getPanelBitmap();

        float dot = editView.getHeight() / 12f;
        float y = dot * 6.5f;
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_UP};
        float[] xs = {dot * 20.5f, dot * 10.5f, dot * 0.5f, dot * 0.5f};
        for (int i = 0; i < actions.length; i++) {
            scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, actions[i], xs[i], y, 0));
        }

        assertEquals(0, scroll.getScrollX());
        for (int x = 0; x <= 20; x++) {
            assertTrue("dot " + x, editor.getActiveFrame().getDot(6, x).isEnabled());
        }
    }
}
