/*
 * Builds a frame with two lit dots, hands it to FrameActivity as saved state and saves it under a
 * name through the save dialog. It then polls the frame table for the stored thumbnail and checks
 * its pixels. The thumbnail appears only after a delay, so the test sleeps and idles the looper
 * between queries.
 */
package kr.co.draledor.pops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import kr.co.draledor.pops.contents.LEDDot;
import kr.co.draledor.pops.contents.LEDFrame;
import kr.co.draledor.pops.provider.POPSContract;
import kr.co.draledor.pops.util.BitmapUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The frame screen draws a saved frame's thumbnail dot by dot through the dot bitmap cache. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameActivityTest extends PopsTestCase {

    /** A frame with a bright and a dim dot, saved by name, is stored with a thumbnail showing both. */
    @Test
    public void savedFrameThumbnailShowsItsDots() throws Exception {
        // The thumbnail below is 78 = 26 × 3 pixels wide, so 26 is the number of dot columns and
        // 12 the number of rows.
        LEDFrame frame = new LEDFrame(12, 26);
        // The pixel checks at x 1 and 7 are the middles of dot columns 0 and 2 (3x + 1), so the
        // second index here is the column.
        light(frame.getDot(0, 0), 7);
        light(frame.getDot(0, 2), 2);
        // The screen binds to the service for direct drawing.
        bindPopsService();
        Bundle state = new Bundle();
        // setup(state) hands this bundle to onCreate as saved state, which is how the frame
        // reaches the screen.
        state.putParcelable("KEY_FRAME", frame);
        FrameActivity activity = Robolectric.buildActivity(FrameActivity.class,
                new Intent(FrameActivity.ACTION_FRAME)).setup(state).get();

        activity.findViewById(R.id.btnAnimationSave).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.inputName)).setText("dots");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        byte[] png = null;
        // Up to 100 tries, 50 ms apart: about five seconds.
        for (int i = 0; i < 100 && png == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            // A new cursor is opened on each pass and closed right after, so none stays open
            // across the wait.
            Cursor c = activity.getContentResolver().query(POPSContract.LEDFrame.CONTENT_URI,
                    new String[] {"thumbnail"}, "name = ?", new String[] {"dots"}, null);
            if (c.moveToFirst()) {
                png = c.getBlob(0);
            }
            c.close();
        }
        assertNotNull(png);

        // 260 x 120 (10 dots a dot) scaled to 78 x 36: dot x's middle is at pixel 3x + 1.
        Bitmap thumbnail = BitmapUtils.byteArrayToBitmap(png);
        // 260 × 0.3 = 78. The height would be 120 × 0.3 = 36.
        assertEquals(78, thumbnail.getWidth());
        // Pixel (1, 1) is the middle of dot (0, 0) at brightness 7, and it must be full white.
        assertEquals(Color.WHITE, thumbnail.getPixel(1, 1));
        // Pixel 7 is the middle of dot column 2, at brightness 2. Its red channel must be a mid
        // grey between 40 and 110.
        int dim = Color.red(thumbnail.getPixel(7, 1));
        assertTrue(dim > 40 && dim < 110);
        // Pixel 4 falls on unlit dot column 1. Pixel (7, 34) is dot column 2 on row 11 (3 × 11 +
        // 1), the last row, which is also unlit.
        assertEquals(Color.BLACK, thumbnail.getPixel(4, 1));
        assertEquals(Color.BLACK, thumbnail.getPixel(7, 34));
    }

    private static void light(LEDDot dot, int brightness) {
        dot.setEnable(true);
        dot.setBrightness(brightness);
    }
}
