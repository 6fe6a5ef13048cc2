/*
 * Robolectric tests drive AnimationEditActivity through its views as a user would, seeding rows
 * through the content resolver before the editor opens so its load task sees them, then checking
 * the result in the provider or the active frame. openEditor makes the activity's AsyncTasks run
 * inline and drains the main looper, so each click's work is done when the next line runs. The
 * open and save helpers wrap the picker round trip and the name dialog.
 */
package kr.co.draledor.pops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.co.draledor.pops.contents.LEDFrame;
import kr.co.draledor.pops.contents.LEDFrameAnimation;
import kr.co.draledor.pops.provider.POPSContract;
import kr.co.draledor.pops.widget.DXMultiDirectionSlidingDrawer;
import kr.co.draledor.pops.widget.LEDFrameDotPanel;
import kr.co.draledor.pops.widget.LEDFrameEditView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** A phone-sized screen, where the frame edit view is wider than its scroll view. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class AnimationEditTest extends PopsTestCase {

    /**
     * Opens the editor as the app does, on a stored animation or (-1) a new one; its direct drawer
     * binds the real POPSService, and its load and save tasks run at once, in order.
     */
    private static AnimationEditActivity openEditor(long editId) {
        bindPopsService();
        // Set before the activity is built, so the load task started during setup already runs
        // inline on this thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent intent = new Intent(AnimationEditActivity.ACTION_ANIMATION_EDIT)
                .putExtra(AnimationEditActivity.KEY_EDIT_ID, editId);
        AnimationEditActivity editor = Robolectric.buildActivity(AnimationEditActivity.class,
                intent).setup().get();
        // Runs the callbacks the setup posted, such as task results delivered to the main thread.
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
        // The stored whole brightness, 4, is what the pick must carry into the active frame.
        values.put("whole_brightness", 4);
        values.put("frame_data", LEDFrame.frameToRawLEDFrameData(stored));
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(POPSContract.LEDFrame.CONTENT_URI, values);

        AnimationEditActivity editor = openEditor(-1);
        ((SeekBar) editor.findViewById(R.id.frameSeekBar)).setProgress(100);
        // Progress 100 on the seek bar above scrolls the frame right; scrollX can pass 0 only
        // because the frame is wider than its scroll view on this screen.
        assertTrue(editor.findViewById(R.id.frameEditScrollView).getScrollX() > 0);

        DXMultiDirectionSlidingDrawer drawer = editor.findViewById(R.id.quickFramePanel);
        ImageView handle = (ImageView) drawer.getHandle();
        assertFalse(drawer.isOpened());
        handle.performClick();
        // A second of looper time lets the drawer's open animation finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(drawer.isOpened());
        assertEquals(R.drawable.sliding_drawer_handle_close_icon,
                shadowOf(handle.getDrawable()).getCreatedFromResId());

        GridView grid = editor.findViewById(R.id.quickFrameGrid);
        // One grid item: the single quick frame inserted above.
        assertEquals(1, grid.getCount());
        // Picking it should close the drawer, restore the open icon, and copy the dot at (3, 5)
        // and the brightness.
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
        AnimationEditActivity editor = openEditor(-1);
        View scroll = editor.findViewById(R.id.frameEditScrollView);
        View editView = editor.findViewById(R.id.frameEditView);
        // Precondition: the frame is wider than its scroll view, so a drag could scroll it.
        assertTrue(editView.getWidth() > scroll.getWidth());
        // On a device the draw thread draws the dot panel, which sizes its dots, as soon as the
        // surface exists; Robolectric's surface gives no canvas, so the panel is drawn here.
        Field panel = LEDFrameEditView.class.getDeclaredField("mFrameDotPanel");
        panel.setAccessible(true);
        ((LEDFrameDotPanel) panel.get(editView)).getPanelBitmap();

        // The test sizes a dot as height / 12 in both directions, so n + 0.5 dots hits the centre
        // of dot n; this drag runs along row 6.
        float dot = editView.getHeight() / 12f;
        float y = dot * 6.5f;
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_UP};
        // Down at column 20, then jumps of 10 columns to 0: all 21 dots from 0 to 20 being lit
        // shows the gaps between samples are filled.
        float[] xs = {dot * 20.5f, dot * 10.5f, dot * 0.5f, dot * 0.5f};
        for (int i = 0; i < actions.length; i++) {
            // Sent to the scroll view, so each event passes its intercept check before reaching
            // the frame.
            scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, actions[i], xs[i], y, 0));
        }

        // A scroll offset of 0 shows the scroll view took none of the drag.
        assertEquals(0, scroll.getScrollX());
        for (int x = 0; x <= 20; x++) {
            assertTrue("dot " + x, editor.getActiveFrame().getDot(6, x).isEnabled());
        }
    }

    /** A stored animation, as the animation table holds it: one blank frame, or these frames. */
    private static long insertAnimation(String name) {
        // Frames are 53 bytes each, as the two-frame case uses 2 * 53; all zeros make one blank
        // frame.
        return insertAnimation(name, new byte[53]);
    }

    private static long insertAnimation(String name, byte[] frames) {
        ContentValues row = new ContentValues();
        row.put("name", name);
        row.put("width", 26);
        row.put("height", 12);
        row.put("frame_data", frames);
        return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(POPSContract.LEDFrameAnimation.CONTENT_URI, row));
    }

    private static List<String> animationNames() {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                POPSContract.LEDFrameAnimation.CONTENT_URI, new String[] { "name" }, null, null, "_id");
        List<String> names = new ArrayList<String>();
        while (c.moveToNext()) {
            names.add(c.getString(0));
        }
        c.close();
        return names;
    }

    /** Opens a stored animation through the Open button and the list it starts. */
    private static void open(AnimationEditActivity editor, long id) {
        editor.findViewById(R.id.btnAnimationOpen).performClick();
        // The Open button starts a picker for a result; the test answers it with the chosen id as
        // if a row were picked.
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra(AnimationEditActivity.KEY_EDIT_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Saves under the given name through the save button's dialog. */
    private static void save(AnimationEditActivity editor, String name) {
        editor.findViewById(R.id.btnAnimationSave).performClick();
        // The save button's dialog is the latest one shown; the name is typed in and confirmed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.inputName)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Saving after Open overwrites the animation that was opened, not the one edited before. */
    @Test
    public void saveAfterOpenOverwritesTheOpenedAnimation() {
        long first = insertAnimation("Alpha");
        long second = insertAnimation("Beta");
        AnimationEditActivity editor = openEditor(first);
        // Opens Beta in the editor that was loaded with Alpha.
        open(editor, second);

        // Rows come back in _id order: overwriting Alpha would give Beta 2, Beta, and inserting
        // would give three rows.
        save(editor, "Beta 2");
        assertEquals(Arrays.asList("Alpha", "Beta 2"), animationNames());
    }

    /** Opening a two-frame animation while frame 4 of 4 is active shows its first frame. */
    @Test
    public void openWhileALaterFrameIsActiveShowsTheFirstFrame() {
        byte[] frames = new byte[2 * 53];
        // The first byte of each frame is set to 3 and 6; the brightness check below reads 3,
        // showing that frame 1 became active.
        frames[0] = 3;
        frames[53] = 6;
        long two = insertAnimation("Two", frames);
        AnimationEditActivity editor = openEditor(-1);
        // Three adds after the one initial frame make four, with the last one active.
        for (int i = 0; i < 3; i++) {
            editor.findViewById(R.id.btnAdd).performClick();
        }
        TextView label = editor.findViewById(R.id.frameIndex);
        assertEquals("4 / 4", label.getText().toString());

        open(editor, two);

        // The label resets to the first of the two loaded frames.
        assertEquals("1 / 2", label.getText().toString());
        assertEquals(3, editor.getActiveFrame().getFrameWholeBrightness());
    }

    /** A new animation is inserted by its first save and overwritten by the next. */
    @Test
    public void secondSaveOfANewAnimationOverwritesIt() {
        AnimationEditActivity editor = openEditor(-1);
        save(editor, "New");
        save(editor, "Newer");
        // One row named Newer: the second save updated the row the first one inserted.
        assertEquals(Arrays.asList("Newer"), animationNames());
    }

    /** An animation imported from a file is saved as a new one; the one opened before stays. */
    @Test
    public void saveAfterFileImportAddsTheAnimation() throws Exception {
        AnimationEditActivity editor = openEditor(insertAnimation("Alpha"));
        File file = new File(editor.getCacheDir(), "ani.json");
        try (FileWriter out = new FileWriter(file)) {
            // A one-frame blank animation named File, written in the JSON form the importer reads.
            out.write(LEDFrameAnimation.makeJson(LEDFrameAnimation.rawDataToAnimation("File", new byte[53])));
        }
        editor.findViewById(R.id.btnDrawToolMore).performClick();
        PopupWindow more = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView menu = (ListView) ((ViewGroup) more.getContentView()).getChildAt(0);
        // The item at position 9 of the more menu starts the file pick that is answered next.
        menu.performItemClick(null, 9, menu.getItemIdAtPosition(9));
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        save(editor, "File");
        // Alpha is untouched and File is a new row after it.
        assertEquals(Arrays.asList("Alpha", "File"), animationNames());
    }

    /** A tool in the lower half of the screen opens its menu above itself. */
    @Test
    public void toolMenuInTheLowerHalfOpensAboveTheTool() {
        AnimationEditActivity editor = openEditor(-1);
        View tool = editor.findViewById(R.id.btnDrawToolBrightness);
        tool.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        int[] toolAt = new int[2];
        int[] menuAt = new int[2];
        tool.getLocationOnScreen(toolAt);
        menu.getLocationOnScreen(menuAt);
        // Guards the premise: the tool must sit below the middle of the screen.
        assertTrue(toolAt[1] > editor.getResources().getDisplayMetrics().heightPixels / 2);
        // Same left edge, and the menu's bottom lands on the tool's top.
        assertEquals(toolAt[0], menuAt[0]);
        assertEquals(toolAt[1], menuAt[1] + menu.getHeight());
    }

    /** Long-pressing a quick frame opens its delete/export menu and picks nothing. */
    @Test
    public void quickFrameLongPressOnlyOpensItsMenu() {
        LEDFrame stored = new LEDFrame(12, 26);
        stored.getDot(3, 5).setEnable(true);
        ContentValues values = new ContentValues();
        values.put("name", "quick");
        values.put("frame_data", LEDFrame.frameToRawLEDFrameData(stored));
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(POPSContract.LEDFrame.CONTENT_URI, values);
        AnimationEditActivity editor = openEditor(-1);
        DXMultiDirectionSlidingDrawer drawer = editor.findViewById(R.id.quickFramePanel);
        drawer.getHandle().performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        GridView grid = editor.findViewById(R.id.quickFrameGrid);
        View item = grid.getChildAt(0);
        float x = item.getLeft() + item.getWidth() / 2f;
        float y = item.getTop() + item.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A press held past the long-press timeout: the looper idles a second between down and up
        // so the long-press callback fires.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();

        // The popup shows, the drawer stays open and dot (3, 5) stays off, so the long press
        // picked nothing.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        assertTrue(drawer.isOpened());
        assertFalse(editor.getActiveFrame().getDot(3, 5).isEnabled());
    }

    /** The editor's file picker shows a folder opened from far down a long list from its top. */
    @Test
    public void pickerShowsAnOpenedFolderFromItsTop() {
        File root = Environment.getExternalStorageDirectory();
        // Makes folders d10 to d39 each holding e<i>, and d39 also holds f10 to f39, a list longer
        // than the screen.
        for (int i = 10; i < 40; i++) {
            new File(root, "d" + i + "/e" + i).mkdirs();
            new File(root, "d39/f" + i).mkdirs();
        }
        ExplorerActivity picker = Robolectric.buildActivity(ExplorerActivity.class).setup().get();
        ListView list = picker.findViewById(R.id.list);
        // Scrolls the root list away from the top first, so the later check of 0 means it was
        // reset.
        list.setSelection(25);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.getFirstVisiblePosition() > 0);

        // The test takes d39 as the last row, the entry count minus one, 29 for the 30 folders;
        // the next check confirms the name.
        int d39 = Arrays.asList(root.list()).size() - 1;
        assertEquals("d39", ((File) list.getItemAtPosition(d39)).getName());
        list.performItemClick(null, d39, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // e39 sorts before the f folders, and the list is back at its top.
        assertEquals("e39", ((File) list.getItemAtPosition(0)).getName());
        assertEquals(0, list.getFirstVisiblePosition());
    }
}
