/*
 * Shared base for the tests that read or write the app's content provider. It clears process-wide
 * singletons after each test, and it waits for background writers before it closes the database.
 * It also lets a test wait for the provider's default seeding and route POPSService binds to a
 * real binder. A test that writes settings must call awaitDefaultSettings first, because the
 * seeding wipes the settings table and would erase earlier writes. QueryOnlyProvider is the base
 * for read-only fake providers that subclasses complete with query.
 */
package kr.co.draledor.pops;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;
import android.os.AsyncTask;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kr.co.draledor.pops.device.LEDDeviceManager;
import kr.co.draledor.pops.provider.DatabaseHelper;
import kr.co.draledor.pops.provider.POPSContract;
import kr.co.draledor.pops.service.POPSService;
import kr.co.draledor.pops.service.POPSServiceManager;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the tests that touch the provider. DatabaseHelper keeps one instance per process, and
 * Robolectric keeps static state from test to test, so each test closes and drops it: the next
 * test's provider then opens a fresh database. The device and service managers, also one per
 * process, are dropped too.
 */
public abstract class PopsTestCase {

    /**
     * Opens the provider (Robolectric creates it on first use) and waits until it has seeded its
     * default settings, which first wipes the table; a test that writes settings calls this first.
     */
    protected static void awaitDefaultSettings() throws InterruptedException {
        // The query result is not needed; the call only makes the provider exist and start
        // seeding. The cursor is closed at once.
        RuntimeEnvironment.getApplication().getContentResolver()
                .query(POPSContract.Settings.CONTENT_URI, null, null, null, null).close();
        // If seeding has already finished, no thread with that name exists and the join loop does
        // nothing.
        joinSeedingThread();
    }

    /**
     * Binding to POPSService reaches the service's own binder, as on a phone (Robolectric would
     * hand the connection a null binder).
     */
    protected static void bindPopsService() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric.setupService runs the service's onCreate, and its onBind(null) result
        // becomes the binder that every later bindService to this component receives.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, POPSService.class),
                Robolectric.setupService(POPSService.class).onBind(null));
    }

    /** The provider seeds its defaults on a thread of its own. */
    private static void joinSeedingThread() throws InterruptedException {
        // Threads are matched by name only, so every live thread with that name is joined, and
        // join waits without a time limit.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("loadDefaultContentsThread".equals(thread.getName())) {
                thread.join();
            }
        }
    }

    @After
    public void dropDatabaseHelper() throws Exception {
        // Background saves (AsyncTask's serial executor) and the provider's seeding thread go
        // on after a test; let them finish first.
        CountDownLatch saved = new CountDownLatch(1);
        // The serial executor runs tasks in submission order, so this countdown runs only after
        // every save queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(saved::countDown);
        // The wait is capped at ten seconds; on timeout await returns false and teardown goes on
        // anyway.
        saved.await(10, TimeUnit.SECONDS);
        // Background work must finish before the helper is closed, or a late save or seed would
        // use a closed database.
        joinSeedingThread();
        // The field is private and static, so it is read and cleared through reflection; a test
        // that never opened the provider leaves it null.
        Field instance = DatabaseHelper.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        DatabaseHelper helper = (DatabaseHelper) instance.get(null);
        if (helper != null) {
            helper.close();
        }
        instance.set(null, null);
    }

    @After
    public void dropManagers() throws Exception {
        // Clearing both managers makes the next test build fresh ones instead of keeping
        // references into the previous test's application.
        LEDDeviceManager.sDeviceManager = null;
        Field instance = POPSServiceManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** A content provider of the phone's own data (contacts, music) that the screens only query. */
    public abstract static class QueryOnlyProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded; it holds no state of its own.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are ignored: insert creates no row and returns null, while delete and update
            // report zero rows changed.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
