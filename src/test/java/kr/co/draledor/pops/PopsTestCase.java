package kr.co.draledor.pops;

import java.lang.reflect.Field;

import kr.co.draledor.pops.device.LEDDeviceManager;
import kr.co.draledor.pops.provider.DatabaseHelper;
import kr.co.draledor.pops.service.POPSServiceManager;

import org.junit.After;

/**
 * Base of the tests that touch the provider. DatabaseHelper keeps one instance per process, and
 * Robolectric keeps static state from test to test, so each test closes and drops it: the next
 * test's provider then opens a fresh database. The device and service managers, also one per
 * process, are dropped too.
 */
public abstract class PopsTestCase {

    @After
    public void dropDatabaseHelper() throws Exception {
        // The provider seeds its defaults on a thread of its own; let it finish first.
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

    @After
    public void dropManagers() throws Exception {
        LEDDeviceManager.sDeviceManager = null;
        Field instance = POPSServiceManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
