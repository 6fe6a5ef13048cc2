/*
 * Checks that RouletteActivity's round does not outlive the screen. The animations are preloaded
 * first through MainActivity, because the round's intro plays a stored animation. The round is
 * started with the push button, and the screen is destroyed while the intro dialog is still
 * showing. The main looper then advances past the round's result delay, and the test checks that
 * no toast appeared.
 */
package kr.co.draledor.pops;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import kr.co.draledor.pops.contents.LEDFrameAnimation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RouletteActivityTest extends PopsTestCase {

    /**
     * Leaving the screen during the intro ends the round with it: the intro closes, and two
     * seconds later no result is drawn for the closed screen.
     */
    @Test
    public void leavingDuringTheIntroEndsTheRound() throws Exception {
        // The screen's intro needs the stored animations, so MainActivity's first-run preload must
        // finish before the round starts.
        preloadAnimations();
        ActivityController<RouletteActivity> roulette = Robolectric.buildActivity(RouletteActivity.class,
                new Intent(RouletteActivity.ACTION_ROULETTE)).setup();
        roulette.get().findViewById(R.id.roulettepushBtn).performClick();
        // Idling runs the click's posted work so that the intro dialog is actually shown before it
        // is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog intro = ShadowDialog.getLatestDialog();
        assertTrue(intro.isShowing());

        // The full pause, stop and destroy sequence mirrors the user leaving, which is what must
        // close the dialog.
        roulette.pause().stop().destroy();
        assertFalse(intro.isShowing());
        // Three seconds of looper time is more than the two-second wait before a result, so a
        // result still scheduled after destroy would run here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(ShadowToast.getLatestToast());
    }

    /**
     * The main screen's first run stores the 40 built-in animations (the intro is 33); this waits
     * for the last.
     */
    private static void preloadAnimations() throws Exception {
        // Defaults must be seeded first, or the seeding's wipe could race with MainActivity's own
        // first-run writes.
        awaitDefaultSettings();
        Activity main = Robolectric.buildActivity(MainActivity.class,
                new Intent("kr.co.draledor.pops.action.MAIN")).setup().get();
        // The poll allows at most 100 × 50 ms, five seconds. The sleep lets the background store
        // progress, and the idle runs whatever it posts back to the main thread. The loop ends
        // early once animation 40 can be loaded.
        for (int i = 0; i < 100 && LEDFrameAnimation.getAnimationById(main, 40) == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
