/*
 * Robolectric tests for the incoming-call, SMS and battery-level settings screens. They move seek
 * bars and check the stored preference values and the labels shown. For the two flash screens,
 * they press the test buttons against a torch set up by Harness and compare timed torch traces.
 * The stored durations are written through MyPreferenceData and committed before an activity is
 * set up, so the screen starts from those values.
 */
package com.sollezo.incomingcallflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.hardware.camera2.CameraManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sollezo.incomingcallflashlight.activities.BatteryPowerLevelSetActivity;
import com.sollezo.incomingcallflashlight.activities.PhoneCallAlarmSetActivity;
import com.sollezo.incomingcallflashlight.activities.SMSAlarmSetActivity;
import com.sollezo.incomingcallflashlight.common.MyPreferenceData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /**
     * Built on the application context, the same one the activities run in, so the getters read
     * back what the seek bars stored.
     */
    private final MyPreferenceData mpd = new MyPreferenceData(RuntimeEnvironment.getApplication());

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void slide(Activity a, int id, int progress) {
        ((SeekBar) a.findViewById(id)).setProgress(progress);
    }

    /**
     * Seek-bar progress counts hundreds of milliseconds: the default progress 10 shows 1000 ms,
     * and progress 7 stores and shows 700.
     */
    @Test
    public void incomingCallSlidersStoreProgressTimesHundred() {
        Activity a = Robolectric.setupActivity(PhoneCallAlarmSetActivity.class);
        assertEquals("Incoming call flash", text(a, R.id.tv_navigation_title));
        assertEquals("1000 ms", text(a, R.id.tv_incoming_call_alarm_light_on_duration));
        assertEquals(10, ((SeekBar) a.findViewById(R.id.seekbar_light_on_duration)).getProgress());

        slide(a, R.id.seekbar_light_on_duration, 7);
        slide(a, R.id.seekbar_light_off_duration, 3);
        assertEquals(700, mpd.getIncomingCallFlashLightOnDuration());
        assertEquals(300, mpd.getIncomingCallFlashLightOffDuration());
        assertEquals("700 ms", text(a, R.id.tv_incoming_call_alarm_light_on_duration));
        assertEquals("300 ms", text(a, R.id.tv_incoming_call_alarm_light_off_duration));
    }

    @Test
    public void incomingCallTestBlinksUntilEndBackOrLeaving() throws Exception {
        CameraManager cm = Harness.addTorch();
        mpd.setIncomingCallFlashLightOnDuration(300);
        mpd.setIncomingCallFlashLightOffDuration(200);
        mpd.commit();
        // The controller is kept, not just the activity, so the test can pause the screen after it
        // leaves.
        ActivityController<PhoneCallAlarmSetActivity> screen = Robolectric.buildActivity(PhoneCallAlarmSetActivity.class).setup();
        Activity a = screen.get();

        a.findViewById(R.id.ll_start_test).performClick();
        assertTrue(Harness.torch(cm));
        // With 300 ms on and 200 ms off, the torch goes on at the click and switches off@300,
        // on@500 (300+200), off@800, on@1000, repeating until stopped.
        assertEquals("off@300 on@500 off@800 on@1000", Harness.trace(cm, 1000));
        a.findViewById(R.id.ll_end_test).performClick();
        assertFalse(Harness.torch(cm));
        // An empty trace after end means no switch is still scheduled, not just that the torch is
        // off now.
        assertEquals("", Harness.trace(cm, 2000));

        a.findViewById(R.id.ll_start_test).performClick();
        assertTrue(Harness.torch(cm));
        // Leaving through the back control while blinking must finish the activity; the torch is
        // expected off only once the screen is paused.
        a.findViewById(R.id.tv_navigation_bar_left).performClick();
        assertTrue(a.isFinishing());
        screen.pause();
        assertFalse(Harness.torch(cm));
        assertEquals("", Harness.trace(cm, 2000));
    }

    @Test
    public void smsSlidersStoreDurationsAndCount() {
        Activity a = Robolectric.setupActivity(SMSAlarmSetActivity.class);
        assertEquals("SMS flash", text(a, R.id.tv_navigation_title));
        assertEquals("2000 ms", text(a, R.id.tv_received_sms_alarm_light_on_duration));
        // The count label has no space before its unit, unlike the millisecond labels.
        assertEquals("5회", text(a, R.id.tv_sms_light_on_and_off_count));

        slide(a, R.id.seekbar_light_on_duration, 4);
        slide(a, R.id.seekbar_light_off_duration, 2);
        slide(a, R.id.seekbar_light_on_and_off_count, 3);
        assertEquals(400, mpd.getReceivedSmsFlashLightOnDuration());
        assertEquals(200, mpd.getReceivedSmsFlashLightOffDuration());
        assertEquals(3, mpd.getReceivedSmsFlashLightBlinkingCount());
        assertEquals("400 ms", text(a, R.id.tv_received_sms_alarm_light_on_duration));
        assertEquals("200 ms", text(a, R.id.tv_received_sms_alarm_light_off_duration));
        assertEquals("3회", text(a, R.id.tv_sms_light_on_and_off_count));
    }

    @Test
    public void smsTestBlinksTheStoredCountEachStartAndEndStopsIt() throws Exception {
        CameraManager cm = Harness.addTorch();
        // The incoming-call duration is changed too, although this test only drives the SMS
        // screen.
        mpd.setIncomingCallFlashLightOnDuration(100);
        mpd.setReceivedSmsFlashLightOnDuration(400);
        mpd.setReceivedSmsFlashLightOffDuration(200);
        mpd.setReceivedSmsFlashLightBlinkingCount(3);
        mpd.commit();
        Activity a = Robolectric.setupActivity(SMSAlarmSetActivity.class);

        Harness.run(() -> a.findViewById(R.id.ll_start_test).performClick());
        // Count 3 with 400 ms on and 200 ms off gives three on periods starting 600 ms apart:
        // on@100 off@500, on@700 off@1100, on@1300 off@1700; nothing follows within 4000 ms.
        assertEquals("on@100 off@500 on@700 off@1100 on@1300 off@1700", Harness.trace(cm, 4000));

        Harness.run(() -> a.findViewById(R.id.ll_start_test).performClick());
        // A second start begins a fresh run whose first switch again comes at 100 ms.
        assertEquals("on@100", Harness.trace(cm, 200));
        a.findViewById(R.id.ll_end_test).performClick();
        assertFalse(Harness.torch(cm));
        Harness.run(() -> a.findViewById(R.id.ll_start_test).performClick());
        // Ending a run early does not use up or carry over the count; the next start gives all
        // three blinks again.
        assertEquals("on@100 off@500 on@700 off@1100 on@1300 off@1700", Harness.trace(cm, 4000));
        Harness.run(() -> a.findViewById(R.id.ll_start_test).performClick());
        a.findViewById(R.id.ll_end_test).performClick();
        // End right after start cancels the run before its first switch.
        assertEquals("", Harness.trace(cm, 4000));
    }

    @Test
    public void batteryThresholdSliderStoresAndShowsPercentage() {
        Activity a = Robolectric.setupActivity(BatteryPowerLevelSetActivity.class);
        assertEquals("Battery level", text(a, R.id.tv_navigation_title));
        // Before any slide, the label has a space before the percent sign; after a slide it has
        // none, and the test checks both forms.
        assertEquals("30 %", text(a, R.id.tv_preferred_battery_power_level));

        slide(a, R.id.seekbar_battery_power_level, 45);
        // Battery progress is stored as it stands, with no scaling, unlike the flash durations.
        assertEquals(45, mpd.getDisableAlarmBatteryPowerLevel());
        assertEquals("45%", text(a, R.id.tv_preferred_battery_power_level));
        assertEquals("The flash stays off while the battery is below 45% and battery mode is on.",
                text(a, R.id.tv_battery_alarm_info_power_level));
        a.findViewById(R.id.ll_ok).performClick();
        assertTrue(a.isFinishing());

        // A second activity is created to check the back control separately from the OK button.
        Activity again = Robolectric.setupActivity(BatteryPowerLevelSetActivity.class);
        again.findViewById(R.id.tv_navigation_bar_left).performClick();
        assertTrue(again.isFinishing());
    }
}
