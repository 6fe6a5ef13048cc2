/*
 * Inserts named rows into the LED frame animation table through the app's ContentResolver under
 * Robolectric. It then updates and deletes through single-row URIs, with selections that also
 * match other rows, and reads every name back to see which rows changed.
 */
package kr.co.draledor.pops.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import kr.co.draledor.pops.PopsTestCase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class POPSProviderTest extends PopsTestCase {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Returns the new row's id, parsed from the URI that insert hands back.
     */
    private long insert(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        return ContentUris.parseId(resolver.insert(POPSContract.LEDFrameAnimation.CONTENT_URI, values));
    }

    private List<String> names() {
        List<String> names = new ArrayList<String>();
        // Sorting by _id keeps the names in insertion order, which the list comparisons below rely
        // on.
        Cursor c = resolver.query(POPSContract.LEDFrameAnimation.CONTENT_URI, new String[] { "name" },
                null, null, "_id");
        while (c.moveToNext()) {
            names.add(c.getString(0));
        }
        c.close();
        return names;
    }

    /** A selection with OR on a single-row URI stays within that row, for update and delete. */
    @Test
    public void selectionOnARowUriTouchesOnlyThatRow() {
        long a = insert("A");
        insert("B");
        long c = insert("C");
        String[] args = { "A", "B" };
        Uri rowA = ContentUris.withAppendedId(POPSContract.LEDFrameAnimation.CONTENT_URI, a);
        ContentValues values = new ContentValues();
        values.put("name", "A2");
        // On the table URI this selection would match A and B; on rowA the count must be 1 and B
        // must keep its name.
        assertEquals(1, resolver.update(rowA, values, "name = ? OR name = ?", args));
        assertEquals(Arrays.asList("A2", "B", "C"), names());

        Uri rowC = ContentUris.withAppendedId(POPSContract.LEDFrameAnimation.CONTENT_URI, c);
        // The arguments now name C and B; only C, the row in the URI, may go, which leaves A2 and
        // B.
        assertEquals(1, resolver.delete(rowC, "name = ? OR name = ?", new String[] { "C", "B" }));
        assertEquals(Arrays.asList("A2", "B"), names());
    }
}
