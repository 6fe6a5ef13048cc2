/*
 * Installs a provider under the Contacts authority that lists three fixed contacts, then opens
 * PhonebookActivity over it. The tests check that contacts stay out of the log, and that the
 * allow-all box and tapped contacts come back checked when the screen is opened again. Before each
 * reopen, the earlier screen is taken through pause, stop and destroy, so whatever it saves on the
 * way is already stored.
 */
package kr.co.draledor.pops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PhonebookActivityTest extends PopsTestCase {

    /** The phone's contacts as the Contacts provider lists their numbers: _id, name, number. */
    public static class Contacts extends QueryOnlyProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Columns follow the caller's projection, but every row is three fixed values. The
            // projection must therefore name exactly three columns, in the order _id, name,
            // number.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] { 1, "Ann", "010-1111-1111" });
            cursor.addRow(new Object[] { 2, "Bob", "010-2222-2222" });
            cursor.addRow(new Object[] { 3, "Cid", "010-3333-3333" });
            return cursor;
        }
    }

    @Before
    public void installContacts() {
        // Runs before each test, so every screen opened reads these three rows.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    private static ActivityController<PhonebookActivity> open() {
        return Robolectric.buildActivity(PhonebookActivity.class,
                new Intent(PhonebookActivity.ACTION_PHONEBOOK)).setup();
    }

    /** Opening the phonebook writes no contact's name or number to the system log. */
    @Test
    public void contactsStayOutOfTheLog() {
        open();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The number is checked in its bare form, without dashes.
            assertFalse(item.msg, item.msg.contains("Bob") || item.msg.contains("01022222222"));
        }
    }

    /** The "allow all messages" box keeps its state when the phonebook is opened again. */
    @Test
    public void allowAllBoxKeepsItsStateOnReopen() throws Exception {
        // Waits for the default settings so the box starts from its default state, which must be
        // unchecked.
        awaitDefaultSettings();
        ActivityController<PhonebookActivity> first = open();
        CheckBox allowAll = first.get().findViewById(R.id.forceallowcheckBox);
        assertFalse(allowAll.isChecked());
        // performClick toggles the box as a tap does.
        allowAll.performClick();
        first.pause().stop().destroy();

        assertTrue(((CheckBox) open().get().findViewById(R.id.forceallowcheckBox)).isChecked());
    }

    /**
     * Contacts allowed by a tap show checked when the phonebook is opened again, the second and
     * later ones too (each contact's scan of the allowed numbers skipped the first one).
     */
    @Test
    public void allowedContactsShowCheckedOnReopen() {
        ActivityController<PhonebookActivity> first = open();
        ListView list = first.get().findViewById(R.id.phonebooklistView);
        assertEquals(3, list.getCount());
        // The second and third contacts are tapped and the first is not, so the reopen covers the
        // first allowed number and a later one.
        shadowOf(list).performItemClick(1);
        shadowOf(list).performItemClick(2);
        first.pause().stop().destroy();

        ListView again = open().get().findViewById(R.id.phonebooklistView);
        // Row 0 was never tapped and must stay clear.
        assertFalse(again.isItemChecked(0));
        assertTrue(again.isItemChecked(1));
        assertTrue(again.isItemChecked(2));
    }
}
