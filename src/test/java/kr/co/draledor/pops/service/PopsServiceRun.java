/*
 * Drives one POPSService instance across a test through the ServiceController held in mController.
 * deliver drains the main looper and the app's start intents, and until repeats deliver, so the
 * service only moves on while a test waits in until or calls deliver. Each test must call finish
 * at its end so the next one starts without a service.
 */
package kr.co.draledor.pops.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * The platform's part in a run of POPSService under Robolectric, which runs a service only when a
 * test drives it: it creates the service from the first intent the app starts it with, hands it
 * each later start intent, answers the app's bindService with its binder, and destroys it after
 * stopSelf. The SPP I/O runs on the app's own threads, so a run waits with a timeout.
 */
public final class PopsServiceRun {
	private final Application mApp;
	private ServiceController<POPSService> mController;
	/**
	 * Counts starts from 1 and supplies the start ids passed to onStartCommand.
	 */
	private int mStartId;

	public PopsServiceRun(Application app) {
		mApp = app;
	}

	/** The running service, or null. */
	public POPSService service() {
		return mController == null ? null : mController.get();
	}

	/** Runs the main looper's due messages and delivers the app's start intents. */
	public void deliver() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
			// Robolectric lists the app's bindService intents here too; they carry no action.
			if (!POPSService.ACTION_SERVICE_REQUEST.equals(intent.getAction())) {
				continue;
			}
			// The first start creates the service and registers its binder, so every later
			// bindService gets this instance's binder.
			if (mController == null) {
				mController = Robolectric.buildService(POPSService.class, intent).create();
				shadowOf(mApp).setComponentNameAndServiceForBindService(
						new ComponentName(mApp, POPSService.class), mController.get().onBind(intent));
			}
			mController.withIntent(intent).startCommand(0, ++mStartId);
			// Runs what onStartCommand posted before the next intent goes in.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// After stopSelf the service is destroyed and dropped, so a later start intent builds a
		// new one.
		if (mController != null && shadowOf(mController.get()).isStoppedBySelf()) {
			mController.destroy();
			mController = null;
		}
	}

	/** Ends the run as the platform ends the process: the service, if running, is destroyed. */
	public void finish() {
		if (mController != null) {
			mController.destroy();
			mController = null;
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Delivers until the condition holds; fails after 10 s. */
	public void until(String what, BooleanSupplier condition) throws InterruptedException {
		// Wall-clock time, since the awaited work runs on real threads.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			deliver();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			// Gives those threads time to work between rounds.
			Thread.sleep(10);
		}
	}
}
