/*
 * Tests SettingActivity's persistence, its unregistration, its effect on device messages and the
 * LED-off timer. Every test first grants BLUETOOTH and binds POPSService to its real binder.
 * Opening the screen goes through a full setup(), and the time picker is reached by clicking the
 * timer button and taking the latest dialog. Reopen tests close the first instance completely, so
 * the stored state is what the second instance reads.
 */
package kr.co.draledor.pops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;

import java.util.Calendar;
import java.util.TimeZone;

import kr.co.draledor.pops.device.LEDDeviceMessage;
import kr.co.draledor.pops.device.LEDDeviceMetaMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest extends PopsTestCase {

    /**
     * These are the five boxes whose state must survive a reopen; each must start unchecked after
     * the defaults are seeded.
     */
    private static final int[] BOXES = { R.id.checkHud, R.id.checkPhoneNumber, R.id.checkmessage,
            R.id.checkDisconnectAlarm, R.id.checkLedofftimer };

    /** BLUETOOTH, a normal permission of the manifest, is granted at install. */
    @Before
    public void installApp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH);
        // The screen binds to the service on open, so the binder mapping must be in place before
        // any test opens it.
        bindPopsService();
    }

    private static ActivityController<SettingActivity> open() {
        return Robolectric.buildActivity(SettingActivity.class,
                new Intent(SettingActivity.ACTION_SETTING)).setup();
    }

    /** Opens the LED-off timer's time picker. */
    private static TimePickerDialog openTimePicker() {
        open().get().findViewById(R.id.ledofftimersetbtn).performClick();
        // The cast holds only if the click's last shown dialog is the time picker.
        return (TimePickerDialog) ShadowDialog.getLatestDialog();
    }

    /** Each check box keeps the state it was given when the screen is opened again. */
    @Test
    public void checkBoxesKeepTheirStateOnReopen() throws Exception {
        awaitDefaultSettings();
        ActivityController<SettingActivity> first = open();
        for (int id : BOXES) {
            CheckBox box = first.get().findViewById(id);
            // Each box must be unchecked after seeding; one click then sets it, so a box that
            // fails to persist shows as unchecked on reopen.
            assertFalse(box.isChecked());
            box.performClick();
        }
        // Destroying the first instance before opening the second rules out state carried in
        // memory by a live instance.
        first.pause().stop().destroy();

        SettingActivity again = open().get();
        for (int id : BOXES) {
            assertTrue(((CheckBox) again.findViewById(id)).isChecked());
        }
    }

    /** A closed screen leaves no receiver for the service's errors behind. */
    @Test
    public void closedScreenNoLongerHearsServiceErrors() {
        open().pause().stop().destroy();

        // An empty receiver list means destroy unregistered every receiver for this action.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(
                new Intent("kr.co.draledor.pops.service.action.SERVICE_ERROR")).isEmpty());
    }

    /** The HUD box sets or clears the HUD bit of the next message sent to the device. */
    @Test
    public void hudBoxReachesDeviceMessagesAtOnce() throws Exception {
        awaitDefaultSettings();
        CheckBox hud = open().get().findViewById(R.id.checkHud);
        // Each click must take effect on the very next message built. The first click sets bit
        // 0x80 of the data-type byte and the second clears it.
        hud.performClick();
        assertEquals(0x80, sentDataType() & 0x80);
        hud.performClick();
        assertEquals(0, sentDataType() & 0x80);
    }

    /** The data type byte of a stop message as the service builds it for the device. */
    private static int sentDataType() {
        // A fresh message is built each time, so its byte reflects the setting in force at that
        // moment.
        byte[] event = new LEDDeviceMetaMessage(2).getRawDeviceMessage();
        return LEDDeviceMessage.buildMessage(event).getRawDeviceMessage()[3];
    }

    /** The picker starts at the current hour of the day, an afternoon one too. */
    @Test
    public void timePickerStartsAtTheHourOfTheDay() {
        // A zone where it is now afternoon (Robolectric restores the zone after each test).
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The offset makes the local hour 15. For example, UTC hour 3 gives GMT+12 and local hour
        // 15, and UTC hour 20 gives GMT-5 and also 15. At UTC hour 0, 15 exceeds the limit of 14,
        // so GMT+14 gives local hour 14. "%+d" always writes the sign.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", Math.min(14, 15 - utcHour))));
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

        // The picker saves its hour under the "hour" key, which lets the test read the hour it
        // opened with.
        assertEquals(hour, openTimePicker().onSaveInstanceState().getInt("hour"));
    }

    /**
     * Setting the LED-off time schedules the daily alarm at that local time and leaves the phone's
     * time zone alone (changing it needs a permission that no app can hold).
     */
    @Test
    public void ledOffTimeSetsDailyAlarmWithoutTouchingTheTimeZone() {
        // The zone ID is saved before anything runs, so any change made by the confirm button
        // shows up below.
        String zone = TimeZone.getDefault().getID();
        TimePickerDialog picker = openTimePicker();
        // updateTime only moves the picker; the positive button is what applies the time.
        picker.updateTime(7, 45);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals(zone, TimeZone.getDefault().getID());
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The trigger time is read back in the default zone, so 7:45 must be local wall-clock
        // time.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, at.get(Calendar.MINUTE));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
    }
}
