/*
 * Inserts four frame animations through the content provider, opens the animation list and types
 * searches into its search field. It checks which rows remain and which characters of each name
 * are coloured. awaitRows polls the list adapter until its row count matches, running the main
 * looper so that background results reach the list. search sets the text, waits for the rows, then
 * builds each row to read its name and the range of its ForegroundColorSpan.
 */
package kr.co.draledor.pops;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import kr.co.draledor.pops.provider.POPSContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnimationListSearchTest extends PopsTestCase {

    /** Waits for the list's background query or filter to deliver the given number of rows. */
    private static ListAdapter awaitRows(ListView list, int rows) throws InterruptedException {
        // Up to 100 passes of 20 ms, about two seconds. Sleeping gives the worker time to finish,
        // and idling the main looper delivers its result to the adapter. If the count never
        // matches, the assert below fails and shows the count it saw.
        for (int i = 0; i < 100 && list.getAdapter().getCount() != rows; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(rows, list.getAdapter().getCount());
        return list.getAdapter();
    }

    /** The names of the listed rows, each with its highlighted range as "[start,end)" or "". */
    private static String[] search(EditText field, ListView list, String text, int rows)
            throws InterruptedException {
        field.setText(text);
        ListAdapter adapter = awaitRows(list, rows);
        String[] shown = new String[rows];
        for (int i = 0; i < rows; i++) {
            // A null convertView makes getView build a fresh row, so the text read is what the
            // adapter binds now.
            CharSequence name = ((TextView) adapter.getView(i, null, list)
                    .findViewById(R.id.name)).getText();
            String range = "";
            if (name instanceof Spanned) {
                Spanned spanned = (Spanned) name;
                // If there are several spans, the last one sets the range, so the expected strings
                // assume a single span. A plain String name keeps the range as "".
                for (Object span : spanned.getSpans(0, name.length(), ForegroundColorSpan.class)) {
                    range = "[" + spanned.getSpanStart(span) + "," + spanned.getSpanEnd(span) + ")";
                }
            }
            shown[i] = name + range;
        }
        return shown;
    }

    @Test
    public void searchNarrowsListAndHighlightsMatch() throws InterruptedException {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        for (String name : new String[] {"Good", "I love you", "Love", "하하ㅎㅎ"}) {
            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("width", 26);
            values.put("height", 12);
            resolver.insert(POPSContract.LEDFrameAnimation.CONTENT_URI, values);
        }
        AnimationListActivity activity = Robolectric.buildActivity(AnimationListActivity.class,
                new Intent(AnimationListActivity.ACTION_ANIMATION_LIST)).setup().get();
        ListView list = activity.findViewById(R.id.list);
        EditText field = activity.findViewById(R.id.editSearch);
        awaitRows(list, 4);

        assertArrayEquals(new String[] {"I love you[2,4)", "Love[0,2)"},
                search(field, list, "lo", 2));
        assertArrayEquals(new String[] {"I love you[3,6)", "Love[1,4)"},
                search(field, list, "ove", 2));
        // A consonant in the search matches a syllable that starts with it.
        assertArrayEquals(new String[] {"하하ㅎㅎ[0,2)"}, search(field, list, "ㅎㅎ", 1));
        // An empty search brings back all four rows. Only the first is checked: it must be "Good"
        // with no range appended, so it carries no highlight.
        assertEquals("Good", search(field, list, "", 4)[0]);
    }
}
