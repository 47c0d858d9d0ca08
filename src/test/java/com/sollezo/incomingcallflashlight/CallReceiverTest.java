/*
 * Sends phone-state and SMS broadcasts through the application and checks the torch timeline that
 * results, in 50 ms steps from the Harness trace. setUp fixes the blink durations and battery
 * level. Each gate test then changes a preference (call or SMS switch, master switch, quiet
 * window, ringer mode, battery threshold, screen state) and checks whether a ring still lights the
 * torch. The last test drives an anonymous PhonecallReceiver directly and checks the order of its
 * callbacks. tearDown ends any call left ringing and restores the default time zone that localTime
 * replaces.
 */
package com.sollezo.incomingcallflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.view.Display;

import com.sollezo.incomingcallflashlight.common.MyPreferenceData;
import com.sollezo.incomingcallflashlight.utils.PhonecallReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** Broadcasts sent to the app, as the manifest registers CallReceiver for them, read on the torch. */
@RunWith(RobolectricTestRunner.class)
public class CallReceiverTest {
    /** An SMS-DELIVER PDU from 5551234 saying "Hi", as a radio hands it to the phone. */
    private static final String PDU = "00040781551532F400006221712100000002C834";

    /**
     * Preferences are written through mpd and committed before each broadcast, so the receiver
     * reads the values each test sets.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final MyPreferenceData mpd = new MyPreferenceData(app);
    /**
     * Kept so tearDown can undo the zone that localTime installs.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private CameraManager cm;

    @Before
    public void setUp() throws Exception {
        // A fresh camera "0" with a torch each test; cm is what trace and torch read.
        cm = Harness.addTorch();
        // Static, so it is reset here after the battery test lowers it.
        CallFlashApplication.CURR_BATTERY_LEVEL = 50;
        // Call blinks are 300 ms on and 200 ms off; SMS blinks are 400 ms on, 100 ms off, twice.
        mpd.setIncomingCallFlashLightOnDuration(300);
        mpd.setIncomingCallFlashLightOffDuration(200);
        mpd.setReceivedSmsFlashLightOnDuration(400);
        mpd.setReceivedSmsFlashLightOffDuration(100);
        mpd.setReceivedSmsFlashLightBlinkingCount(2);
        mpd.commit();
    }

    @After
    public void tearDown() throws Exception {
        // Leaves the phone idle, so blinking from a ring the test left open stops before the next
        // test.
        callState(TelephonyManager.EXTRA_STATE_IDLE, null);
        TimeZone.setDefault(zone);
    }

    private static Intent phoneState(String state, String number) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
    }

    private void callState(String state, String number) throws Exception {
        // Harness.run idles the main looper and waits for threads the receiver starts, so the
        // broadcast's effects are due before the trace begins.
        Harness.run(() -> app.sendBroadcast(phoneState(state, number)));
    }

    private static Intent smsIntent() {
        // Two hex digits per byte: byte i is parsed from characters 2i and 2i+1.
        byte[] pdu = new byte[PDU.length() / 2];
        for (int i = 0; i < pdu.length; i++) {
            pdu[i] = (byte) Integer.parseInt(PDU.substring(2 * i, 2 * i + 2), 16);
        }
        // getMessagesFromIntent reads the PDUs from the "pdus" extra and their encoding from
        // "format".
        return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", new Object[] {pdu})
                .putExtra("format", "3gpp");
    }

    private void sms() throws Exception {
        Harness.run(() -> app.sendBroadcast(smsIntent()));
    }

    /** Rings, reports whether the torch came on, and lets the call go unanswered. */
    private boolean ringFlashes() throws Exception {
        callState(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
        // 400 ms is long enough to catch the first torch-on, which comes at 300 ms in these
        // traces.
        boolean flashed = !Harness.trace(cm, 400).isEmpty();
        // The IDLE right after RINGING is a missed call, which stops the blinking before the next
        // ring.
        callState(TelephonyManager.EXTRA_STATE_IDLE, null);
        return flashed;
    }

    private ShadowDisplay screen() {
        // The shadow display lets tests switch the screen on and off for the screen-on gate.
        return shadowOf(((DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(Display.DEFAULT_DISPLAY));
    }

    /** Sets the local time of day to hh:mm:30 through the default zone, as Calendar reads it. */
    private static void localTime(int hour, int minute) {
        // Epoch milliseconds modulo one day give the UTC time of day, e.g. 36,000,000 at 10:00:00
        // UTC.
        long msOfDay = System.currentTimeMillis() % 86400000L;
        // Offset = target − UTC time of day, so UTC plus offset lands on the target. For 12:05:30
        // (43,530,000) at 10:00 UTC the offset is 7,530,000 ms; it may be negative. The 30 s puts
        // the time mid-minute, so a few seconds of running do not move it into the next minute.
        TimeZone.setDefault(new SimpleTimeZone((int) ((hour * 60 + minute) * 60000L + 30000 - msOfDay), "test"));
    }

    @Test
    public void ringingBlinksWithTheIncomingCallDurations() throws Exception {
        callState(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
        // The first on comes at 300; then 300 on (off@600), 200 off (on@800), 300 on (off@1100),
        // 200 off (on@1300).
        assertEquals("on@300 off@600 on@800 off@1100 on@1300", Harness.trace(cm, 1400));
    }

    @Test
    public void answeredOrMissedCallStopsTheBlinking() throws Exception {
        callState(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
        assertEquals("on@300", Harness.trace(cm, 400));
        // Answering stops the blinking at once, and the IDLE that ends the call restarts nothing
        // within 2 s.
        callState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        assertFalse(Harness.torch(cm));
        callState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertEquals("", Harness.trace(cm, 2000));

        callState(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
        assertEquals("on@300", Harness.trace(cm, 400));
        // Hanging up while ringing (a missed call) also stops it.
        callState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertFalse(Harness.torch(cm));
        assertEquals("", Harness.trace(cm, 2000));

        // Flashing barred while the screen is on: it rings in the dark and is answered on a lit screen.
        mpd.setFlashLightEnabledOnScreenOn(false);
        mpd.commit();
        screen().setState(Display.STATE_OFF);
        callState(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
        assertEquals("on@300", Harness.trace(cm, 400));
        screen().setState(Display.STATE_ON);
        // Lighting the screen in mid-ring does not matter here; the answer still stops the
        // blinking and nothing restarts.
        callState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        assertFalse(Harness.torch(cm));
        assertEquals("", Harness.trace(cm, 2000));
    }

    @Test
    public void smsBlinksTheStoredCountEachTime() throws Exception {
        sms();
        // Two blinks of 400 on and 100 off, then nothing up to 3 s; the repeat shows the count is
        // not used up by the first message.
        assertEquals("on@300 off@700 on@800 off@1200", Harness.trace(cm, 3000));
        sms();
        assertEquals("on@300 off@700 on@800 off@1200", Harness.trace(cm, 3000));
    }

    @Test
    public void smsFollowsTheSmsSwitchNotTheCallSwitch() throws Exception {
        // With the call switch off an SMS still blinks, and with the SMS switch off it does not.
        mpd.setIsTurnOnIncomingCallAlarm(false);
        mpd.commit();
        sms();
        assertEquals("on@300 off@700 on@800 off@1200", Harness.trace(cm, 3000));

        mpd.setIsTurnOnIncomingCallAlarm(true);
        mpd.setIsTurnOnSmsReceivedAlarm(false);
        mpd.commit();
        sms();
        assertEquals("", Harness.trace(cm, 3000));
    }

    @Test
    public void switchesGateTheCallFlash() throws Exception {
        // Both the call switch and the master switch must be on for a ring to flash.
        mpd.setIsTurnOnIncomingCallAlarm(false);
        mpd.commit();
        assertFalse(ringFlashes());
        mpd.setIsTurnOnIncomingCallAlarm(true);
        mpd.setIsTurnOnWholeAlarm(false);
        mpd.commit();
        assertFalse(ringFlashes());
    }

    @Test
    public void quietWindowGatesTheFlash() throws Exception {
        mpd.setIsTurnOnAlarmProhibition(true);
        // Each row is hour, minute, window start, window end and whether a ring flashes. 23:05 and
        // 00:30 fall in the window 2300–0100, which wraps past midnight, so they stay dark. 13:00
        // flashes in 1200–1300, so the window stops by its end minute.
        Object[][] cases = {
                {12, 5, "1200", "1300", false},
                {12, 5, "1300", "1400", true},
                {23, 5, "2300", "0100", false},
                {0, 30, "2300", "0100", false},
                {1, 30, "2300", "0100", true},
                {13, 0, "1200", "1300", true},
        };
        for (Object[] c : cases) {
            localTime((Integer) c[0], (Integer) c[1]);
            mpd.setAlarmProhibitionStartTime((String) c[2]);
            mpd.setAlarmProhibitionEndTime((String) c[3]);
            mpd.commit();
            // The message names the failing case, e.g. "23:5 in 2300-0100".
            assertEquals(c[0] + ":" + c[1] + " in " + c[2] + "-" + c[3], c[4], ringFlashes());
        }
    }

    @Test
    public void ringerModeGatesTheFlash() throws Exception {
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        mpd.setFlashLightEnabledOnVibrateMode(false);
        mpd.commit();
        // With vibrate barred and silent still allowed by default, only vibrate suppresses the
        // flash, until silent is barred too.
        am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        assertFalse(ringFlashes());
        am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertEquals(true, ringFlashes());
        mpd.setFlashLightEnabledOnSilentMode(false);
        mpd.commit();
        assertFalse(ringFlashes());
    }

    @Test
    public void batteryStrictlyBelowTheThresholdGatesTheFlash() throws Exception {
        mpd.setDisableAlarmBatteryPowerLevel(30);
        mpd.commit();
        CallFlashApplication.CURR_BATTERY_LEVEL = 29;
        // 29 is below the threshold of 30 but flashes while the battery mode is off; with the mode
        // on, 29 is dark and 30 flashes.
        assertEquals(true, ringFlashes());
        mpd.setIsDisableAlarmDependsOnBatteryPowerLevelModeOn(true);
        mpd.commit();
        assertFalse(ringFlashes());
        CallFlashApplication.CURR_BATTERY_LEVEL = 30;
        assertEquals(true, ringFlashes());
    }

    @Test
    public void screenOnGatesTheFlashUnlessAllowed() throws Exception {
        // The screen is on by default and allowed by default, so it flashes; barring it darkens
        // the ring until the screen is switched off.
        assertEquals(true, ringFlashes());
        mpd.setFlashLightEnabledOnScreenOn(false);
        mpd.commit();
        assertFalse(ringFlashes());
        screen().setState(Display.STATE_OFF);
        assertEquals(true, ringFlashes());
    }

    @Test
    public void phoneStatesBecomeCallCallbacks() {
        List<String> calls = new ArrayList<>();
        PhonecallReceiver receiver = new PhonecallReceiver() {
            protected void onIncomingCallReceived(Context ctx, String number, Date start) {
                calls.add("received " + number);
            }

            protected void onIncomingCallAnswered(Context ctx, String number, Date start) {
                calls.add("answered " + number);
            }

            protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end) {
                calls.add("ended " + number);
            }

            protected void onOutgoingCallStarted(Context ctx, String number, Date start) {
                calls.add("outgoing " + number);
            }

            protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end) {
                calls.add("outgoing ended " + number);
            }

            protected void onMissedCall(Context ctx, String number, Date start) {
                calls.add("missed " + number);
            }

            protected void onMessageReceived(Context ctx, String msgFrom, String msgBody, Date start) {
                calls.add("sms " + msgFrom + " " + msgBody);
            }
        };
        // Rows are state and number; a null state stands for an outgoing-call broadcast carrying
        // the number. The doubled RINGING for 111 gives one "received", and OFFHOOK reports 111
        // from the saved number though its own number is null. RINGING then IDLE for 222 is
        // missed; OFFHOOK from idle after 333 is outgoing.
        String[][] broadcasts = {
                {TelephonyManager.EXTRA_STATE_RINGING, "111"}, {TelephonyManager.EXTRA_STATE_RINGING, "111"},
                {TelephonyManager.EXTRA_STATE_OFFHOOK, null}, {TelephonyManager.EXTRA_STATE_IDLE, null},
                {TelephonyManager.EXTRA_STATE_RINGING, "222"}, {TelephonyManager.EXTRA_STATE_IDLE, null},
                {null, "333"}, {TelephonyManager.EXTRA_STATE_OFFHOOK, null}, {TelephonyManager.EXTRA_STATE_IDLE, null},
        };
        for (String[] b : broadcasts) {
            // onReceive is called directly, so the callbacks run at once with no looper or
            // Harness.
            receiver.onReceive(app, b[0] == null
                    ? new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, b[1])
                    : phoneState(b[0], b[1]));
        }
        receiver.onReceive(app, smsIntent());
        assertEquals("[received 111, answered 111, ended 111, received 222, missed 222, "
                + "outgoing 333, outgoing ended 333, sms 5551234 Hi]", calls.toString());
    }
}
