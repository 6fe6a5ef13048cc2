/*
 * Pairs an LED device under Robolectric and checks what the service and the screens make of it:
 * the version and battery read after A2DP connects, the low-battery notice, and the alarm when the
 * device goes away. Each test sets the device's state before connecting. It then waits on
 * conditions with run.until, because the device answers on its own thread.
 */
package kr.co.draledor.pops.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import kr.co.draledor.pops.DeviceInfoActivity;
import kr.co.draledor.pops.LowBatteryNotificationActivity;
import kr.co.draledor.pops.PopsTestCase;
import kr.co.draledor.pops.R;
import kr.co.draledor.pops.SettingActivity;
import kr.co.draledor.pops.device.LEDDevice;
import kr.co.draledor.pops.standin.LEDDeviceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The service and the screens with the LED device: connection, device info, low battery, loss. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LEDDeviceStandIn.ShadowDevice.class)
public class POPSServiceDeviceTest extends PopsTestCase {
	private Application app;
	private LEDDeviceStandIn device;
	private PopsServiceRun run;

	/**
	 * Only pairs the device; each test connects it once the device's state is set.
	 */
	@Before
	public void pair() {
		app = RuntimeEnvironment.getApplication();
		device = new LEDDeviceStandIn(app);
		run = new PopsServiceRun(app);
	}

	@After
	public void finish() {
		run.finish();
	}

	private void connectDevice() throws Exception {
		device.connectA2dp();
		run.until("service on", () -> run.service() != null && run.service().getServiceState() == POPSService.STATE_ON);
	}

	private SettingActivity openSetting() {
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class,
				new Intent("kr.co.draledor.pops.action.SETTING")).setup().get();
		// The screen checks the service after 2 s and then asks the device for its state.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return setting;
	}

	/** The device's A2DP connection starts the service, which reads its version and battery. */
	@Test
	public void a2dpConnectionStartsServiceThatReadsTheDevice() throws Exception {
		// Set before connecting, so the device's first info reply already carries it.
		device.batteryMillivolts = 3900;
		connectDevice();
		run.until("version", () -> {
			List<LEDDevice> list = POPSServiceManager.getServiceManager(app).getConnectedDeviceList(1);
			// The version must equal the text the device returns to the 0x0B request.
			return list != null && device.version.equals(list.get(0).getVersion());
		});

		TextView rate = openSetting().findViewById(R.id.deviceBatteryRate);
		// 3900 mV from the device shows as 60 %.
		run.until("battery on the settings screen", () -> "60 %".equals(rate.getText().toString()));

		device.batteryMillivolts = 3800;
		// The device info screen asks again, so the lowered 3800 mV shows as 40 % in its dialog.
		Robolectric.buildActivity(DeviceInfoActivity.class, new Intent(DeviceInfoActivity.ACTION_DEVICE_INFO)).setup();
		run.until("battery in the device info", () -> ShadowDialog.getLatestDialog() != null
				&& "40 %".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.deviceBatteryRate)).getText().toString()));
	}

	/** A low battery that the device reports, with the phone's screen off, opens the notice. */
	@Test
	public void lowBatteryOpensTheNotice() throws Exception {
		device.batteryMillivolts = 3500;
		connectDevice();
		// Set before the settings screen asks for the device state, so the 3500 mV reply meets a
		// screen that is already off.
		shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
		openSetting();
		// peek leaves the intent in place for getNextStartedActivity below.
		run.until("low battery notice", () -> shadowOf(app).peekNextStartedActivity() != null);

		Intent notice = shadowOf(app).getNextStartedActivity();
		Activity activity = Robolectric.buildActivity(LowBatteryNotificationActivity.class, notice).setup().get();
		// Runs what the notice screen posts before its message is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.low_battery_notification_message),
				((TextView) activity.findViewById(R.id.message)).getText().toString());
	}

	/** With the alarm on, the device going away stops the service and plays the alarm sound. */
	@Test
	public void deviceGoingAwaySoundsTheAlarm() throws Exception {
		// A one-slot array lets the listener lambda keep the last player created.
		MediaPlayer[] created = new MediaPlayer[1];
		// Gives every source a 500 ms length, so players can be prepared and started under
		// Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = player);
		connectDevice();
		// Turns the disconnect alarm on before the device leaves.
		openSetting().findViewById(R.id.checkDisconnectAlarm).performClick();

		device.goAway();
		// The service stops itself; PopsServiceRun then destroys it, and service() turns null.
		run.until("service stopped", () -> run.service() == null);
		// The last player created must play R.drawable.mission9 and be started.
		assertEquals(R.drawable.mission9, shadowOf(created[0]).getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(created[0]).getState());
	}
}
