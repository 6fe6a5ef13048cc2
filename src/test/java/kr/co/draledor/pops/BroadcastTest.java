/*
 * Sends the app's receivers, which the main screen registers, screen on/off, ringing-call and
 * SMS_RECEIVED broadcasts. Each test then checks one of two things: the POPSService requests the
 * app started, read off the shadow application's queue, or the messages that reached a connected
 * LEDDeviceStandIn through a PopsServiceRun. receiveSms builds 3GPP SMS-DELIVER PDUs with
 * deliverPdu and sends them as an ordered broadcast. The run field holds the service run of the
 * tests that connect a device, and finishRun ends it after each test.
 */
package kr.co.draledor.pops;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import kr.co.draledor.pops.service.POPSService;
import kr.co.draledor.pops.service.POPSServiceEvent;
import kr.co.draledor.pops.service.PopsServiceRun;
import kr.co.draledor.pops.setting.Setting;
import kr.co.draledor.pops.standin.LEDDeviceStandIn;
import kr.co.draledor.pops.util.KSSMCodeEncoding;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LEDDeviceStandIn.ShadowDevice.class)
public class BroadcastTest extends PopsTestCase {
    /**
     * Set only by connectDevice, so it stays null in tests that only read the started-service
     * queue.
     */
    private PopsServiceRun run;

    @After
    public void finishRun() {
        if (run != null) {
            run.finish();
        }
    }

    /**
     * A ringing call sends the caller's number to the display once, however often the screen went
     * off and on while the main screen was open (each broadcast added one more listener), and
     * after the main screen was made again, as when it is turned (the old screen's listener stayed).
     */
    @Test
    public void ringingCallIsShownOnce() throws Exception {
        // The settings flags below are changed only after the default settings are in place.
        awaitDefaultSettings();
        Application app = RuntimeEnvironment.getApplication();
        Setting setting = new Setting(app);
        setting.setPreloadDone(true);
        setting.setEnablePhoneNumber(true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent("kr.co.draledor.pops.action.MAIN")).setup();
        // One off/on cycle before the recreate and one screen-on after it give the receiver
        // several chances to add a phone listener. The asserts below still require a single
        // request.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Idling runs the receivers for the broadcasts queued above.
        shadowOf(Looper.getMainLooper()).idle();
        main.recreate();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // Drains every service start made so far, so the next one read comes from the ringing call
        // alone.
        while (shadowOf(app).getNextStartedService() != null) {
            // requests made before the call
        }

        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The TelephonyManager shadow tells registered listeners about the new call state and
        // number.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "01012345678");
        Intent show = shadowOf(app).getNextStartedService();
        // If the extra were missing, the default 0 would be read and this assert would fail.
        assertEquals(3, show.getIntExtra("kr.co.draledor.pops.service.extra.REQUEST", 0));
        // A second start here would mean a duplicate listener sent the number again.
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** While ringing, the device shows the caller's number (scrolled: it is wider than 26 dots). */
    @Test
    public void ringingCallShowsTheNumberOnTheDevice() throws Exception {
        Application app = openMainScreen();
        new Setting(app).setEnablePhoneNumber(true);
        // Waits until the service reports it is on, so the call below meets a connected service.
        LEDDeviceStandIn device = connectDevice(app);
        // The screen turns on for the call; the receiver listens to calls from its first broadcast on.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING, "01012345678");
        // shownPattern also asserts that the TEXT bytes are the KSSM form of the number. The
        // expected pattern 3 is the scrolled one, because 11 digits are wider than 26 dots.
        run.until("the number on the device", () -> shownPattern(device, "01012345678") == 3);
    }

    /** An SMS from a number allowed in the phonebook shows its text on the device. */
    @Test
    public void smsFromAnAllowedNumberShowsOnTheDevice() throws Exception {
        Application app = openMainScreen();
        new Setting(app).setEnableMessage(true);
        // The phonebook entry is written with dashes, while the sender below is the bare number.
        // The test expects the two to match.
        allowBob();
        LEDDeviceStandIn device = connectDevice(app);

        receiveSms("01022222222", "안녕");
        // Pattern 0 for this short text, against 3 for the scrolled phone number.
        run.until("the text on the device", () -> shownPattern(device, "안녕") == 0);
    }

    /** The allowed numbers hold only while "allow all" is off. */
    @Test
    public void smsFromAnotherNumberShowsOnlyWhenAllAreAllowed() throws Exception {
        Application app = openMainScreen();
        Setting setting = new Setting(app);
        setting.setEnableMessage(true);
        allowBob();
        while (shadowOf(app).getNextStartedService() != null) {
            // requests made before the message
        }

        // 01099999999 is not ticked and allow-all is off, so no service start follows.
        receiveSms("01099999999", "hello");
        assertNull(shadowOf(app).getNextStartedService());

        // With allow-all on, the same sender now leads to a start with request 3.
        setting.setEnablemessageallallow(true);
        receiveSms("01099999999", "hello");
        assertEquals(3, shadowOf(app).getNextStartedService()
                .getIntExtra("kr.co.draledor.pops.service.extra.REQUEST", 0));
    }

    /**
     * An SMS that the display does not show, with message display off or from a number not allowed,
     * goes on to the other receivers, such as the messaging app.
     */
    @Test
    public void smsNotShownReachesTheOtherReceivers() throws Exception {
        Application app = openMainScreen();
        int[] received = new int[1];
        IntentFilter sms = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        // -1 is below the default priority of 0, so this receiver runs after receivers at the
        // default priority. A receiver placed earlier in the ordered broadcast could abort it, so
        // counting here shows that the broadcast went on.
        sms.setPriority(-1);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received[0]++;
            }
        }, sms);

        // Message display is still off, so the broadcast passes through and the count is 1.
        receiveSms("01099999999", "hello");
        assertEquals(1, received[0]);
        new Setting(app).setEnableMessage(true);
        // Display is on, but the sender is not allowed and allow-all is off, so the broadcast
        // still goes on and the count is 2.
        receiveSms("01099999999", "hello");
        assertEquals(2, received[0]);
    }

    /** A long SMS, delivered as one PDU a part, shows its whole text. */
    @Test
    public void longSmsShowsAllItsParts() throws Exception {
        Application app = openMainScreen();
        Setting setting = new Setting(app);
        setting.setEnableMessage(true);
        setting.setEnablemessageallallow(true);
        while (shadowOf(app).getNextStartedService() != null) {
            // requests made before the message
        }

        // Two parts, each in its own PDU with the concatenation header. The expected text shows
        // the app joins them in part order.
        receiveSms("01099999999", "hello ", "world");
        POPSServiceEvent show = shadowOf(app).getNextStartedService()
                .getParcelableExtra("kr.co.draledor.pops.service.extra.DATA");
        // Item 1 of the event data holds the text. The test skips its first 8 bytes and reads the
        // rest as ASCII.
        byte[] text = show.getEventDataList().get(1);
        assertEquals("hello world", new String(text, 8, text.length - 8, StandardCharsets.US_ASCII));
    }

    /** The main screen, which registers the receiver, opened after the first launch. */
    private static Application openMainScreen() throws Exception {
        awaitDefaultSettings();
        Application app = RuntimeEnvironment.getApplication();
        new Setting(app).setPreloadDone(true);
        // setup takes the activity through create, start and resume before returning.
        Robolectric.buildActivity(MainActivity.class, new Intent("kr.co.draledor.pops.action.MAIN")).setup();
        return app;
    }

    /** Bob (010-2222-2222) ticked in the phonebook. */
    private static void allowBob() {
        // PhonebookActivity reads contacts from this provider: the three fixed rows of
        // PhonebookActivityTest.Contacts.
        Robolectric.setupContentProvider(PhonebookActivityTest.Contacts.class, ContactsContract.AUTHORITY);
        ListView contacts = Robolectric.buildActivity(PhonebookActivity.class,
                new Intent(PhonebookActivity.ACTION_PHONEBOOK)).setup().get().findViewById(R.id.phonebooklistView);
        // Position 1 is the second row, the one with 010-2222-2222.
        shadowOf(contacts).performItemClick(1);
    }

    private LEDDeviceStandIn connectDevice(Application app) throws Exception {
        LEDDeviceStandIn device = new LEDDeviceStandIn(app);
        run = new PopsServiceRun(app);
        // The connection is made after the PopsServiceRun exists. until then polls until the
        // service reports STATE_ON.
        device.connectA2dp();
        run.until("service on", () -> run.service() != null && run.service().getServiceState() == POPSService.STATE_ON);
        return device;
    }

    /**
     * The playback pattern of the text play (cmd 1: META, then TEXT in KSSM) that showed the text
     * on the device, or -1 if none did.
     */
    private static int shownPattern(LEDDeviceStandIn device, String text) {
        List<LEDDeviceStandIn.Message> messages = device.messages();
        // Starting at 1 pairs each message with the one before it. The first META and TEXT pair of
        // command 1 decides the result.
        for (int i = 1; i < messages.size(); i++) {
            LEDDeviceStandIn.Message meta = messages.get(i - 1);
            LEDDeviceStandIn.Message shown = messages.get(i);
            if (meta.command == 1 && meta.type == 0 && shown.command == 1 && shown.type == 2) {
                // A wrong text fails here instead of returning a pattern for it.
                assertArrayEquals(KSSMCodeEncoding.UnicodeToKSSM(text), shown.payload);
                // Byte 1 of the META payload is read as the playback pattern.
                return meta.payload[1];
            }
        }
        return -1;
    }

    /**
     * The SMS_RECEIVED broadcast as Android sends it: ordered, with the PDUs, one a part, and their
     * format.
     */
    private static void receiveSms(String from, String... parts) throws Exception {
        byte[][] pdus = new byte[parts.length][];
        for (int i = 0; i < parts.length; i++) {
            // Parts are numbered from 1, as the concatenation header counts them.
            pdus[i] = deliverPdu(from, parts[i], i + 1, parts.length);
        }
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", pdus);
        // "format" tells SmsMessage.createFromPdu which PDU layout to parse.
        sms.putExtra("format", "3gpp");
        // Ordered and guarded by RECEIVE_SMS, as the platform sends it. A receiver can abort it,
        // and lower-priority receivers see it only after the higher ones.
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(sms, Manifest.permission.RECEIVE_SMS);
        // Idling delivers the ordered broadcast to each receiver in turn before the test checks
        // any results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * An SMS-DELIVER PDU (3GPP TS 23.040) with no service centre address and UCS-2 text; part of
     * a message of several, it has the concatenation header.
     */
    private static byte[] deliverPdu(String from, String body, int part, int parts) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // service centre address: none
        pdu.write(parts > 1 ? 0x44 : 0x04); // SMS-DELIVER, no more messages waiting, a header if a part
        // The address length counts digits, not bytes: 11 for 01099999999.
        pdu.write(from.length()); // originating address: its digits,
        pdu.write(0x81); // of unknown type, ISDN numbering plan,
        // Example: "01012345678" becomes 0x10, 0x10, 0x32, 0x54, 0x76, 0xF8. The odd last digit 8
        // takes F as its high nibble.
        for (int i = 0; i < from.length(); i += 2) { // two a byte, low nibble first, F-filled
            int next = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
            pdu.write(next << 4 | (from.charAt(i) - '0'));
        }
        pdu.write(0x00); // protocol identifier
        pdu.write(0x08); // data coding scheme: UCS-2
        pdu.write(new byte[] { 0x42, 0x50, 0x10, 0x21, 0x00, 0x00, 0x63 }); // 24-05-01 12:00:00 +09:00
        // A single-part message gets no header, and its flag byte above leaves the header bit
        // clear.
        byte[] header = parts > 1 ? new byte[] { 5, 0, 3, 1, (byte) parts, (byte) part } : new byte[0];
        // UTF-16BE gives two bytes a character, so "hello " is 12 bytes.
        byte[] text = body.getBytes("UTF-16BE");
        // For UCS-2, the user data length counts octets, header included. For the first part of
        // the long message that is 6 + 12 = 18.
        pdu.write(header.length + text.length);
        pdu.write(header); // concatenation: reference 1, parts, this part
        pdu.write(text);
        return pdu.toByteArray();
    }
}
