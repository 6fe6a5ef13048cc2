/*
 * Tests the text screen's LED preview and its layout. Each test opens TextAnimationActivity, and
 * teardown destroys the preview surface so the player's draw thread stops. play() types text,
 * presses play and returns the LEDTextAnimation the player holds. That animation's frames are
 * reduced to per-column lit flags, which the tests compare against centred or scrolled positions
 * on the 26-dot width. The remaining tests check the info rows' pixel text size and the pixels the
 * draw thread actually paints for a lit dot.
 */
package kr.co.draledor.pops;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import kr.co.draledor.pops.contents.LEDFrame;
import kr.co.draledor.pops.contents.LEDTextAnimation;
import kr.co.draledor.pops.service.DeviceContentTest.ShadowDrawnSurfaceView;
import kr.co.draledor.pops.widget.LEDAnimationPlayerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

/** The text screen's LED preview: glyphs drawn by LEDDeviceFont, centred or scrolled on 26 dots. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextAnimationActivityTest extends PopsTestCase {

    /**
     * A new activity and player are built before every test, so no state is shared between tests.
     */
    private TextAnimationActivity activity;
    private LEDAnimationPlayerView player;

    @Before
    public void startScreen() {
        activity = Robolectric.buildActivity(TextAnimationActivity.class,
                new Intent(TextAnimationActivity.ACTION_TEXT_ANIMATION)).setup().get();
        player = (LEDAnimationPlayerView) activity.findViewById(R.id.animationPlayer);
    }

    @After
    public void endPreview() {
        // The surface never comes under Robolectric; ending it stops the player's draw thread.
        SurfaceHolder holder = player.getHolder();
        // Every registered callback is told the surface is gone, because the player may have
        // started drawing when the surface was created.
        for (SurfaceHolder.Callback callback : shadowOf(player).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
    }

    /** Types the text, presses play and returns the animation the preview plays. */
    private LEDTextAnimation play(String text) {
        ((EditText) activity.findViewById(R.id.inputAniamtionText)).setText(text);
        activity.findViewById(R.id.btnAnimationPlay).performClick();
        // Idling runs the play click's posted work before the player's animation is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (LEDTextAnimation) player.getLEDAnimation();
    }

    /** Which of the 26 columns have a lit dot. */
    private static boolean[] litColumns(LEDFrame frame) {
        // The flags take their count from getRow() and loop over getCol(); getDot is indexed (h,
        // x), with x across the 26 columns.
        boolean[] lit = new boolean[frame.getRow()];
        for (int h = 0; h < frame.getCol(); h++) {
            for (int x = 0; x < frame.getRow(); x++) {
                lit[x] |= frame.getDot(h, x).isEnabled();
            }
        }
        return lit;
    }

    private static int first(boolean[] lit) {
        // Returns -1 when no column is lit; last() does the same.
        for (int x = 0; x < lit.length; x++) if (lit[x]) return x;
        return -1;
    }

    private static int last(boolean[] lit) {
        for (int x = lit.length - 1; x >= 0; x--) if (lit[x]) return x;
        return -1;
    }

    /** Typed English and Korean show centred in the preview: 6 dots a letter, 12 a syllable. */
    @Test
    public void typedTextShowsCentredInPreview() {
        LEDTextAnimation hi = play("Hi");
        assertEquals(0, hi.getPlaybackPattern());
        assertEquals(1, hi.getFrameCount());
        LEDFrame frame = hi.getFrame(0);
        boolean[] lit = litColumns(frame);
        // 12 dots wide: the cells are columns 7-18, the H's left stem runs down column 7.
        assertEquals(7, first(lit));
        // Each cell is 6 dots wide and "Hi" takes two, so centring in 26 leaves (26 - 12) / 2 = 7
        // dots on the left.
        assertTrue(last(lit) <= 17);
        for (int h = 0; h < 9; h++) {
            assertTrue(frame.getDot(h, 7).isEnabled());
        }

        LEDTextAnimation hangul = play("한글");
        assertEquals(0, hangul.getPlaybackPattern());
        assertEquals(1, hangul.getFrameCount());
        lit = litColumns(hangul.getFrame(0));
        // 24 dots wide from column 1; each syllable lights dots in its own 11-dot cell.
        assertTrue(first(lit) >= 1 && first(lit) <= 2);
        assertTrue(last(lit) <= 23);
        // Columns 6 and 18 lie inside the first and second syllable cells, and column 12 falls
        // between them.
        assertTrue(lit[6] && lit[18]);
        assertFalse(lit[12]);
    }

    /**
     * 24 dots fit and are centred; 30 scroll in two frames. A space is a blank 6-dot cell, and
     * what the device can't take shows as '?', one half-width cell.
     */
    @Test
    public void textWiderThan26DotsScrolls() {
        // Four 6-dot cells make 24 dots and start at column 1: A at 1-6, B at 7-12, the space at
        // 13-18 and D at 19-24.
        LEDTextAnimation fits = play("AB D");
        assertEquals(0, fits.getPlaybackPattern());
        assertEquals(1, fits.getFrameCount());
        boolean[] lit = litColumns(fits.getFrame(0));
        for (int x = 13; x < 19; x++) {
            assertFalse(lit[x]);
        }
        assertTrue(lit[19]);

        LEDTextAnimation scrolls = play("AB DE");
        // Five cells make 30 dots, more than 26. Starting at column 0, E occupies 24-29, so its
        // stem is in frame one and the rest carries into frame two.
        assertEquals(3, scrolls.getPlaybackPattern());
        assertEquals(2, scrolls.getFrameCount());
        // The E's stem is in frame one at column 24, the rest of it in frame two.
        assertTrue(litColumns(scrolls.getFrame(0))[24]);
        assertTrue(first(litColumns(scrolls.getFrame(1))) == 0);

        boolean[] question = litColumns(play("?").getFrame(0));
        // An unsupported character must produce the same columns as a typed '?'.
        assertArrayEquals(question, litColumns(play("中").getFrame(0)));
    }

    /** On a dense screen the info rows keep their 12 px text; it is not taken as sp and scaled. */
    @Test
    @Config(qualifiers = "xhdpi")
    public void infoRowsKeepTheirPixelTextSizeOnADenseScreen() {
        ViewGroup info = activity.findViewById(R.id.animationInfoView);
        assertTrue(info.getChildCount() > 1);
        for (int i = 0; i < info.getChildCount(); i++) {
            // getTextSize reports pixels. At xhdpi a 12 sp size would read 24, so exactly 12 means
            // the size was set in pixels.
            assertEquals(12f, ((TextView) info.getChildAt(i)).getTextSize(), 0f);
        }
    }

    /** A lit dot of the preview glows evenly about the middle of its cell, left and right. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowDrawnSurfaceView.class)
    public void previewDotGlowsCentredInItsCell() throws Exception {
        for (SurfaceHolder.Callback callback : shadowOf(player).getFakeSurfaceHolder().getCallbacks()) {
            // Robolectric never creates the surface, so creation is signalled by hand to start the
            // player's draw thread.
            callback.surfaceCreated(player.getHolder());
        }
        play("Hi");
        // The H's left stem: dot (4, 7), in a cell of the largest whole size, centred in the view.
        int cell = Math.min(player.getWidth() / 26, player.getHeight() / 12);
        int l = (player.getWidth() - cell * 26) / 2 + 7 * cell;
        // Adding half a cell reads the middle pixel row of the dot in row 4.
        int y = (player.getHeight() - cell * 12) / 2 + 4 * cell + cell / 2;
        // Read between the draw thread's passes, which hold the holder, once the dot is drawn.
        int[] row = new int[cell];
        Bitmap drawn = ((ShadowDrawnSurfaceView) Shadow.extract(player)).bitmap;
        // The poll allows up to 100 × 50 ms and stops once the middle pixel's RGB is non-zero,
        // meaning the dot has been drawn.
        for (int i = 0; i < 100 && (row[cell / 2] & 0xFFFFFF) == 0; i++) {
            Thread.sleep(50);
            synchronized (player.getHolder()) {
                drawn.getPixels(row, 0, cell, l, y, cell, 1);
            }
        }
        // The dot's image fills the cell but for 2 px on each side.
        for (int k = 2; k < cell / 2; k++) {
            assertEquals("x " + k, row[k], row[cell - 1 - k]);
        }
    }
}
