/*
 * Checks the launcher path end to end through PopsStart.start(). The intro must lead to
 * MainActivity, and that screen's first run must store 40 animations in the provider, with the row
 * at position 34 named "LED off". The test polls the provider, counting rows, until all 40 are
 * present or five seconds have passed.
 */
package kr.co.draledor.pops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.os.Looper;

import kr.co.draledor.pops.provider.POPSContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends PopsTestCase {

    /** The launcher's intro reaches the main screen, whose first run preloads the 40 animations. */
    @Test
    public void introReachesMainAndPreloadsAnimations() throws Exception {
        Activity main = PopsStart.start();
        assertTrue(main instanceof MainActivity);

        int count = 0;
        // Each pass sleeps so the background store can work, idles the main looper to run what it
        // posts, and then counts the rows again.
        for (int i = 0; i < 100 && count < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            Cursor c = main.getContentResolver().query(POPSContract.LEDFrameAnimation.CONTENT_URI,
                    new String[] {"name"}, null, null, "_id");
            count = c.getCount();
            if (count == 40) {
                // Sorting by _id makes position 34, the 35th row, a fixed animation; it is checked
                // only once all 40 rows are present.
                c.moveToPosition(34);
                assertEquals("LED off", c.getString(0));
            }
            c.close();
        }
        assertEquals(40, count);
    }
}
