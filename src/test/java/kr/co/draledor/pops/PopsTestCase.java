package kr.co.draledor.pops;

import android.os.AsyncTask;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kr.co.draledor.pops.provider.DatabaseHelper;

import org.junit.After;

/**
 * Base of the tests that touch the provider. DatabaseHelper keeps one instance per process, and
 * Robolectric keeps static state from test to test, so each test closes and drops it: the next
 * test's provider then opens a fresh database.
 */
public abstract class PopsTestCase {

    @After
    public void dropDatabaseHelper() throws Exception {
        // Background saves (AsyncTask's serial executor) and the provider's seeding thread go
        // on after a test; let them finish first.
        CountDownLatch saved = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(saved::countDown);
        saved.await(10, TimeUnit.SECONDS);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("loadDefaultContentsThread".equals(thread.getName())) {
                thread.join();
            }
        }
        Field instance = DatabaseHelper.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        DatabaseHelper helper = (DatabaseHelper) instance.get(null);
        if (helper != null) {
            helper.close();
        }
        instance.set(null, null);
    }
}
