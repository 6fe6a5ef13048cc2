/*
 * Each getter runs one provider query and each setter one insert, with no caching beyond the two
 * static fields. The statics stay current only when written through setEnableHud and
 * setVisualizerBright; a change made to the provider another way is seen only after the matching
 * Load* call. Whether a second insert for a key replaces the earlier row is up to the provider
 * behind Settings.CONTENT_URI.
 */
package kr.co.draledor.pops.setting;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import kr.co.draledor.pops.provider.POPSContract.Settings;

/**
 * The app's settings, one row per key in the provider's settings table (integer column; booleans
 * as 0/1). A missing row or a NULL value reads as the key's default.
 * The HUD flag and the visualizer brightness are also kept in static fields, which the device
 * messages read without a Context; Load* fills them and the setters keep them current.
 */
public class Setting {

	/**
	 * These strings are the stored keys; renaming one orphans its rows, which then read as the
	 * default.
	 */
	private static final String KEY_HUD = "hud";
	private static final String KEY_PHONE_NUMBER = "phone_number";
	private static final String KEY_MESSAGE = "message";
	private static final String KEY_MESSAGE_ALL_ALLOW = "message_all_allow";
	private static final String KEY_DISCONNECT_ALARM = "disconnect_alarm";
	private static final String KEY_LED_OFF_TIMER = "led_off_timer";
	private static final String KEY_AUTO_SERVICE_LAUNCH = "auto_service_launch";
	private static final String KEY_SOUND_VISUALIZER = "sound_visualizer";
	private static final String KEY_SOUND_VISUALIZER_TYPE = "sound_visualizer_type";
	private static final String KEY_VISUALIZER_BRIGHT = "visualizer_bright";
	private static final String KEY_PRELOAD_DONE = "preload_done";

	/** Brightness 1..7; the same maximum as a frame's brightness. */
	private static final int DEFAULT_VISUALIZER_BRIGHT = 7;

	/**
	 * Hold their defaults until Load* runs in this process.
	 */
	private static boolean sHudEnabled = false;
	private static int sVisualizerBright = DEFAULT_VISUALIZER_BRIGHT;

	private ContentResolver mResolver;

	public Setting(Context context) {
		mResolver = context.getContentResolver();
	}

	public static void LoadHudEnabled(Context context) {
		// Queries the provider synchronously on the calling thread.
		sHudEnabled = new Setting(context).isEnabledHud();
	}

	public static void LoadVisualizerBright(Context context) {
		sVisualizerBright = new Setting(context).getVisualizerBright();
	}

	public static boolean IsHudEnable() {
		return sHudEnabled;
	}

	public static int GetVisualizerBright() {
		return sVisualizerBright;
	}

	private int getInt(String key, int defaultValue) {
		// The key goes in as a selection argument, not into the SQL text.
		Cursor c = mResolver.query(Settings.CONTENT_URI, new String[] { Settings.INTEGER },
				Settings.KEY + "=?", new String[] { key }, null);
		try {
			// A null cursor, no row or a NULL value all give the default: with no
			// visualizer_bright row, getVisualizerBright returns 7.
			if (c != null && c.moveToFirst() && !c.isNull(0)) {
				return c.getInt(0);
			}
		} finally {
			// Closed in finally, so the early return still releases it.
			if (c != null) c.close();
		}
		return defaultValue;
	}

	private void putInt(String key, int value) {
		ContentValues cv = new ContentValues();
		cv.put(Settings.KEY, key);
		cv.put(Settings.INTEGER, value);
		mResolver.insert(Settings.CONTENT_URI, cv);
	}

	private boolean getBoolean(String key, boolean defaultValue) {
		// Any non-zero value reads as true, so a stored 2 counts as enabled.
		return getInt(key, defaultValue ? 1 : 0) != 0;
	}

	private void putBoolean(String key, boolean value) {
		putInt(key, value ? 1 : 0);
	}

	public boolean isEnabledHud() {
		return getBoolean(KEY_HUD, false);
	}

	public void setEnableHud(boolean enable) {
		putBoolean(KEY_HUD, enable);
		// The static is updated only after the insert call returns; if that throws, the static
		// keeps its old value.
		sHudEnabled = enable;
	}

	public boolean isEnabledPhoneNumber() {
		return getBoolean(KEY_PHONE_NUMBER, false);
	}

	public void setEnablePhoneNumber(boolean enable) {
		putBoolean(KEY_PHONE_NUMBER, enable);
	}

	public boolean isEnabledMessage() {
		return getBoolean(KEY_MESSAGE, false);
	}

	public void setEnableMessage(boolean enable) {
		putBoolean(KEY_MESSAGE, enable);
	}

	public boolean isEnabledMessageallallow() {
		return getBoolean(KEY_MESSAGE_ALL_ALLOW, false);
	}

	public void setEnablemessageallallow(boolean enable) {
		putBoolean(KEY_MESSAGE_ALL_ALLOW, enable);
	}

	public boolean isEnabledDisconnectAlarm() {
		return getBoolean(KEY_DISCONNECT_ALARM, false);
	}

	public void setEnableDisconnectAlarm(boolean enable) {
		putBoolean(KEY_DISCONNECT_ALARM, enable);
	}

	public boolean isEnabledLedofftimer() {
		return getBoolean(KEY_LED_OFF_TIMER, false);
	}

	public void setEnableLedofftimer(boolean enable) {
		putBoolean(KEY_LED_OFF_TIMER, enable);
	}

	/**
	 * No setter exists for this key, so only its default of true or a row written elsewhere
	 * applies.
	 */
	public boolean isEnabledAutoServiceLaunch() {
		return getBoolean(KEY_AUTO_SERVICE_LAUNCH, true);
	}

	public boolean isEnabledSoundVisualizer() {
		return getBoolean(KEY_SOUND_VISUALIZER, true);
	}

	public void setEnableSoundVisualizer(boolean enable) {
		putBoolean(KEY_SOUND_VISUALIZER, enable);
	}

	/**
	 * The display type defaults to 1 when unset.
	 */
	public int getSoundVisualizerDisplayType() {
		return getInt(KEY_SOUND_VISUALIZER_TYPE, 1);
	}

	public void setSoundVisualizerDisplayType(int type) {
		putInt(KEY_SOUND_VISUALIZER_TYPE, type);
	}

	public int getVisualizerBright() {
		return getInt(KEY_VISUALIZER_BRIGHT, DEFAULT_VISUALIZER_BRIGHT);
	}

	public void setVisualizerBright(int bright) {
		// No range check here; whatever value is passed is both stored and cached.
		putInt(KEY_VISUALIZER_BRIGHT, bright);
		sVisualizerBright = bright;
	}

	public boolean getPreloadDone() {
		return getBoolean(KEY_PRELOAD_DONE, false);
	}

	public void setPreloadDone(boolean done) {
		putBoolean(KEY_PRELOAD_DONE, done);
	}
}
