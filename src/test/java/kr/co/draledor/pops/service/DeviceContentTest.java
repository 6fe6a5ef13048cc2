/*
 * Opens the app's screens against a connected LED device and checks the messages the device
 * recorded for typed text, a stored animation tapped in the list, touches in the frame editor, and
 * the daily LED-off alarm. Before each test the device's A2DP connect starts POPSService through
 * PopsServiceRun. The SPP traffic runs on other threads, so every check first waits with
 * run.until. Messages are picked out by command: 1 carries meta, frame and text messages, 2 stops
 * the device and 8 carries direct drawing.
 */
package kr.co.draledor.pops.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.co.draledor.pops.AnimationEditActivity;
import kr.co.draledor.pops.AnimationListActivity;
import kr.co.draledor.pops.PopsTestCase;
import kr.co.draledor.pops.R;
import kr.co.draledor.pops.SettingActivity;
import kr.co.draledor.pops.TextAnimationActivity;
import kr.co.draledor.pops.provider.POPSContract;
import kr.co.draledor.pops.standin.LEDDeviceStandIn;
import kr.co.draledor.pops.widget.LEDAnimationPlayerView;
import kr.co.draledor.pops.widget.LEDFrameDotPanel;
import kr.co.draledor.pops.widget.LEDFrameEditView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

/** What the screens send to the LED device: typed text, a stored animation, direct drawing. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LEDDeviceStandIn.ShadowDevice.class)
public class DeviceContentTest extends PopsTestCase {
	private Application app;
	private LEDDeviceStandIn device;
	private PopsServiceRun run;

	@Before
	public void connectDevice() throws Exception {
		app = RuntimeEnvironment.getApplication();
		device = new LEDDeviceStandIn(app);
		run = new PopsServiceRun(app);
		device.connectA2dp();
		// service() is null until the first start intent is delivered, so the null check must come
		// first.
		run.until("service on", () -> run.service() != null && run.service().getServiceState() == POPSService.STATE_ON);
	}

	@After
	public void finish() {
		run.finish();
	}

	/** The messages with this command that reached the device. */
	private List<LEDDeviceStandIn.Message> received(int command) {
		List<LEDDeviceStandIn.Message> list = new ArrayList<LEDDeviceStandIn.Message>();
		// Filters a copy taken under the list's lock, so later messages never change a list
		// already returned, and arrival order is kept.
		for (LEDDeviceStandIn.Message message : device.messages()) {
			if (message.command == command) {
				list.add(message);
			}
		}
		return list;
	}

	/** The preview's surface goes away, which ends its draw thread. */
	private static void endSurface(LEDAnimationPlayerView player) {
		SurfaceHolder holder = player.getHolder();
		// The callbacks come from the fake holder, while each is given the view's own holder;
		// under ShadowDrawnSurfaceView these are the same object.
		for (SurfaceHolder.Callback callback : shadowOf(player).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceDestroyed(holder);
		}
	}

	/** A surface that draws into a bitmap a test can read, as on a phone; Robolectric's gives no canvas. */
	@Implements(SurfaceView.class)
	public static class ShadowDrawnSurfaceView extends ShadowSurfaceView {
		public final Bitmap bitmap = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
		private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				// Each lock returns a new Canvas over the same bitmap, so every frame the view
				// draws lands there.
				return new Canvas(bitmap);
			}
		};

		/**
		 * getHolder and getFakeSurfaceHolder return one holder, so the callbacks the view
		 * registers are the ones the tests fire.
		 */
		@Implementation
		@Override
		protected SurfaceHolder getHolder() {
			return holder;
		}

		@Override
		public FakeSurfaceHolder getFakeSurfaceHolder() {
			return holder;
		}
	}

	/** Play sends the typed text (KSSM) with its settings; stop stops the device. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(shadows = ShadowDrawnSurfaceView.class)
	public void typedTextPlaysOnTheDeviceUntilStopped() throws Exception {
		TextAnimationActivity screen = Robolectric.buildActivity(TextAnimationActivity.class,
				new Intent(TextAnimationActivity.ACTION_TEXT_ANIMATION)).setup().get();
		LEDAnimationPlayerView player = screen.findViewById(R.id.animationPlayer);
		SurfaceHolder holder = player.getHolder();
		// Robolectric never creates the surface, so surfaceCreated is fired by hand to start the
		// preview's draw thread.
		for (SurfaceHolder.Callback callback : shadowOf(player).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		((EditText) screen.findViewById(R.id.inputAniamtionText)).setText("Hi 한글");
		// The text set above mixes ASCII and Hangul, so both encodings show in the payload below.
		screen.findViewById(R.id.btnAnimationPlay).performClick();

		// Play yields two command-1 messages: the meta first, then the text.
		run.until("text on the device", () -> received(1).size() == 2);
		LEDDeviceStandIn.Message meta = received(1).get(0);
		LEDDeviceStandIn.Message text = received(1).get(1);
		assertEquals(0, meta.type);
		// No frame count, scrolled (42 dots are wider than 26), speed 50, no loop or blink, brightness 7.
		assertArrayEquals(new byte[] { 0, 3, 50, 0, 0, 0, 0, 7 }, meta.payload);
		assertEquals(2, text.type);
		// KSSM: ASCII as it is, each syllable in two bytes of johab (한 D065, 글 8B69).
		assertArrayEquals(new byte[] { 'H', 'i', ' ', (byte) 0xD0, 0x65, (byte) 0x8B, 0x69 }, text.payload);

		run.until("preview playing", player::isPlaying);
		// Starting play must send no stop; only the Stop click below may send command 2.
		assertEquals(0, received(2).size());
		screen.findViewById(R.id.btnAnimationStop).performClick();
		run.until("stop on the device", () -> received(2).size() == 1);
		endSurface(player);
	}

	/** A row's tap plays the stored animation on the device: its settings, then each frame. */
	@Test
	public void storedAnimationPlaysOnTheDevice() throws Exception {
		// Two frames in the stored (and wire) layout: dot (3, 2) at brightness 5, dot (20, 9) at 7.
		byte[] frames = new byte[2 * 53];
		// Byte 0 of each 53-byte frame is its brightness.
		frames[0] = 5;
		// Byte 1 plus the column holds rows 0 to 5 as bits 0 to 5, so dot (3, 2) is bit 2 of byte
		// 4.
		frames[1 + 3] = 1 << 2;
		frames[53] = 7;
		// The second half starts at 1 + 26 = 27 and holds rows 6 to 11, so dot (20, 9) is bit 9 -
		// 6 = 3 at 53 + 27 + 20.
		frames[53 + 27 + 20] = 1 << 3;
		ContentValues row = new ContentValues();
		row.put("name", "Two");
		// 26 by 12 matches 26 columns of two six-row halves in each 53-byte frame.
		row.put("width", 26);
		row.put("height", 12);
		row.put("pattern", 2);
		row.put("speed", 500);
		row.put("loop", 3);
		row.put("frame_data", frames);
		app.getContentResolver().insert(POPSContract.LEDFrameAnimation.CONTENT_URI, row);

		AnimationListActivity list = Robolectric.buildActivity(AnimationListActivity.class,
				new Intent(AnimationListActivity.ACTION_ANIMATION_LIST)).setup().get();
		ListView rows = list.findViewById(R.id.list);
		run.until("the row", () -> rows.getAdapter().getCount() == 1);
		// The click goes by position and id, so no row view is needed.
		rows.performItemClick(null, 0, rows.getItemIdAtPosition(0));

		// One meta message, then one message per frame.
		run.until("frames on the device", () -> received(1).size() == 3);
		List<LEDDeviceStandIn.Message> play = received(1);
		assertEquals(0, play.get(0).type);
		// param2 carries the frame count, 2, on the meta and on each frame.
		assertEquals(2, play.get(0).param2);
		// Frame count 2, pattern 2, speed 500 as 0x01F4 low byte first, loop 3, then zeros.
		assertArrayEquals(new byte[] { 2, 2, (byte) 0xF4, 1, 3, 0, 0, 0 }, play.get(0).payload);
		for (int i = 0; i < 2; i++) {
			LEDDeviceStandIn.Message frame = play.get(1 + i);
			assertEquals(1, frame.type);
			assertEquals(i, frame.param1);
			assertEquals(2, frame.param2);
			// Each frame goes out byte for byte as stored, one 53-byte slice, with param1 as its
			// index.
			assertArrayEquals(Arrays.copyOfRange(frames, i * 53, i * 53 + 53), frame.payload);
		}
		// The tap also opens a dialog with its own player; ending its surface and idling lets that
		// draw thread stop.
		endSurface((LEDAnimationPlayerView) ShadowDialog.getLatestDialog().findViewById(R.id.animationViewer));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Direct drawing sends the editor's whole frame before the first dot, each dot drawn, and the
	 * whole frame when all dots turn on or the device asks for it (0x66).
	 */
	@Test
	public void directDrawingSendsFramesAndDots() throws Exception {
		AnimationEditActivity editor = Robolectric.buildActivity(AnimationEditActivity.class,
				new Intent(AnimationEditActivity.ACTION_ANIMATION_EDIT)).setup().get();
		// Drawing reaches the device through the bound service, so touches made before the bind
		// would send nothing.
		run.until("editor bound", () -> POPSServiceManager.getServiceManager(app).isServiceConnected());
		// The panel sizes its dots when first drawn, which Robolectric's surface never does.
		View editView = editor.findViewById(R.id.frameEditView);
		// The field is private and looked up by name, so renaming mFrameDotPanel breaks this with
		// NoSuchFieldException.
		Field panel = LEDFrameEditView.class.getDeclaredField("mFrameDotPanel");
		panel.setAccessible(true);
		((LEDFrameDotPanel) panel.get(editView)).getPanelBitmap();
		// The dot size is the view's height over its 12 rows; x uses the same size, so square dots
		// are assumed.
		float dot = editView.getHeight() / 12f;
		long t = SystemClock.uptimeMillis();
		// 4.5 and 7.5 dot sizes put the touch at the centre of column 4, row 7.
		editView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, dot * 4.5f, dot * 7.5f, 0));
		editView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, dot * 4.5f, dot * 7.5f, 0));

		// The whole frame goes first, so this waits until the last command-8 message is a dot
		// (type 3).
		run.until("the dot", () -> !received(8).isEmpty() && received(8).get(received(8).size() - 1).type == 3);
		List<LEDDeviceStandIn.Message> drawn = received(8);
		assertEquals(1, drawn.get(0).type);
		// The new frame: brightness 7 and every dot off.
		assertArrayEquals(frame(7, 0), drawn.get(0).payload);
		// Column 4, row 7, on, not blinking, at the frame's brightness.
		assertArrayEquals(new byte[] { 4, 7, 1, 0, 7 }, drawn.get(drawn.size() - 1).payload);

		// The first item of the More popup must be the one that turns every dot on; the 0x3F check
		// below depends on that order.
		editor.findViewById(R.id.btnDrawToolMore).performClick();
		PopupWindow more = shadowOf(app).getLatestPopupWindow();
		ListView menu = (ListView) ((ViewGroup) more.getContentView()).getChildAt(0);
		menu.performItemClick(null, 0, menu.getItemIdAtPosition(0));
		run.until("all on", () -> received(8).size() == drawn.size() + 1);
		// Written on the link the device is serving, as a request for the frame being drawn.
		device.request(0x66);
		run.until("the frame again", () -> received(8).size() == drawn.size() + 2);
		// Both the all-on send and the reply to 0x66 are whole frames of 0x3F, bits 0 to 5, so all
		// six rows of every half are on.
		for (LEDDeviceStandIn.Message whole : received(8).subList(drawn.size(), drawn.size() + 2)) {
			assertEquals(1, whole.type);
			assertArrayEquals(frame(7, 0x3F), whole.payload);
		}
	}

	/** With the LED-off timer on, its daily alarm shows "STOP" on the device and then stops it. */
	@Test
	public void ledOffAlarmShowsStopThenStopsTheDevice() throws Exception {
		awaitDefaultSettings();
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class,
				new Intent(SettingActivity.ACTION_SETTING)).setup().get();
		// Turns the timer on, opens its time picker and confirms whatever time the picker shows.
		setting.findViewById(R.id.checkLedofftimer).performClick();
		setting.findViewById(R.id.ledofftimersetbtn).performClick();
		((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
				.performClick();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Fires the alarm's PendingIntent directly instead of moving the clock to the set time.
		shadowOf(alarms).getNextScheduledAlarm().operation.send();

		run.until("stop on the device", () -> received(2).size() == 1);
		List<LEDDeviceStandIn.Message> played = received(1);
		assertEquals(2, played.size());
		assertEquals(2, played.get(1).type);
		assertEquals("STOP", new String(played.get(1).payload, StandardCharsets.US_ASCII));
		List<LEDDeviceStandIn.Message> all = device.messages();
		// The text must have reached the device before the stop.
		assertTrue(all.indexOf(played.get(1)) < all.indexOf(received(2).get(0)));
	}

	/** A frame payload: the brightness, then each of the 26 columns' two halves alike. */
	private static byte[] frame(int brightness, int half) {
		byte[] payload = new byte[53];
		// Every byte takes half, then byte 0 is overwritten, so frame(7, 0x3F) is 7 followed by 52
		// bytes of 0x3F.
		Arrays.fill(payload, (byte) half);
		payload[0] = (byte) brightness;
		return payload;
	}
}
