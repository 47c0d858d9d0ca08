/*
 * Launches the main activity through Launch.start and checks the screen against the settings held
 * by MyPreferenceData. The checks cover stored values shown on start, toggles that flip their
 * flag, drawable and title colour, and time pickers that store HHmm and show HH:mm. They also
 * cover rows that open the settings screens and a battery threshold refreshed on resume. Other
 * tests follow the permission-request chain through onRequestPermissionsResult, and the static
 * battery level that tracks ACTION_BATTERY_CHANGED only while the activity lives. The helpers read
 * a view's text, background resource and text colour by id.
 */
package com.sollezo.incomingcallflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sollezo.incomingcallflashlight.activities.BatteryPowerLevelSetActivity;
import com.sollezo.incomingcallflashlight.activities.PhoneCallAlarmSetActivity;
import com.sollezo.incomingcallflashlight.activities.SMSAlarmSetActivity;
import com.sollezo.incomingcallflashlight.common.MyPreferenceData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MyPreferenceData mpd = new MyPreferenceData(app);

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int drawable(Activity a, int id) {
        // The resource id the background was inflated from, compared with R.drawable.toggle_on and
        // toggle_off.
        return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private int colour(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getCurrentTextColor();
    }

    @Test
    public void startShowsStoredSettings() throws Exception {
        // Committed before launch so the activity reads these values when it is created; flags not
        // set here keep their defaults, e.g. the incoming-call toggle shows on.
        mpd.setIsTurnOnSmsReceivedAlarm(false);
        mpd.setAlarmProhibitionStartTime("2230");
        mpd.setAlarmProhibitionEndTime("0705");
        mpd.setDisableAlarmBatteryPowerLevel(25);
        mpd.commit();

        Activity a = Launch.start().get();

        assertTrue(a instanceof MainActivity);
        assertEquals("Incoming Call Flashlight", text(a, R.id.tv_navigation_title));
        assertEquals(View.GONE, a.findViewById(R.id.tv_navigation_bar_left).getVisibility());
        assertEquals("Ver. 1.0", text(a, R.id.tv_app_version));
        assertEquals(R.drawable.toggle_on, drawable(a, R.id.tb_led_flash_alarm_incoming_call));
        assertEquals(R.drawable.toggle_off, drawable(a, R.id.tb_led_flash_alarm_sms_received));
        assertEquals(R.drawable.toggle_off, drawable(a, R.id.tb_prohibit_alarm_time_set_on));
        assertEquals("22:30", text(a, R.id.tv_prohibit_alarm_start_time));
        assertEquals("07:05", text(a, R.id.tv_prohibit_alarm_end_time));
        // The percentage is shown with a leading space.
        assertEquals(" 25%", text(a, R.id.tv_battery_alarm_on_percentage));
        assertEquals(a.getColor(R.color.colorTitle), colour(a, R.id.tv_incoming_call_alarm_on_title));
        // A title takes colorDisabled when its own flag is off, here the SMS switch.
        assertEquals(a.getColor(R.color.colorDisabled), colour(a, R.id.tv_incoming_sms_alarm_on_title));
        assertEquals(View.GONE, a.findViewById(R.id.ll_screen_on_or_off).getVisibility());
    }

    @Test
    public void permissionChainGoesOnAfterGrantAndStopsOnDenial() throws Exception {
        Activity a = Launch.start().get();
        ShadowActivity.PermissionsRequest last = shadowOf(a).getLastRequestedPermission();
        // With nothing granted, the last permission asked for on start is CAMERA.
        assertEquals(Manifest.permission.CAMERA, last.requestedPermissions[0]);

        // A grant asks again for what is still missing.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA);
        // After a grant, the activity asks for the next missing permission, here RECEIVE_SMS,
        // whatever the code the result carries.
        a.onRequestPermissionsResult(104, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(Manifest.permission.RECEIVE_SMS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);

        // A denial or an empty result asks for nothing more.
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS);
        a.onRequestPermissionsResult(103, new String[] {Manifest.permission.RECEIVE_SMS},
                new int[] {PackageManager.PERMISSION_DENIED});
        // Neither a denial nor empty arrays start a new request, so the last one is still
        // RECEIVE_SMS even though the shadow now grants it.
        a.onRequestPermissionsResult(103, new String[0], new int[0]);
        assertEquals(Manifest.permission.RECEIVE_SMS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void deniedPhoneStateIsNotAskedAgainOnStart() throws Exception {
        // Everything but READ_PHONE_STATE is granted and its rationale flag is set, so start asks
        // for nothing.
        shadowOf(app).grantPermissions(Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);

        assertNull(shadowOf(Launch.start().get()).getLastRequestedPermission());
    }

    @Test
    public void switchesFlipTheirFlagDrawableAndTitleColours() throws Exception {
        Activity a = Launch.start().get();
        int title = a.getColor(R.color.colorTitle);
        int disabled = a.getColor(R.color.colorDisabled);
        // Rows pair a toggle with its title; the flags list below must keep the same order, row by
        // row.
        int[][] switches = {
                {R.id.tb_led_flash_alarm_incoming_call, R.id.tv_incoming_call_alarm_on_title},
                {R.id.tb_led_flash_alarm_sms_received, R.id.tv_incoming_sms_alarm_on_title},
                {R.id.tb_prohibit_alarm_time_set_on, R.id.tv_prohibit_alarm_on_title},
                {R.id.tb_battery_alarm_set_on, R.id.tv_battery_alarm_on_title},
                {R.id.tb_normal_mode_alarm_set_on, R.id.tv_normal_mode_alarm_on_title},
                {R.id.tb_vibrate_mode_alarm_set_on, R.id.tv_vibrate_mode_alarm_on_title},
                {R.id.tb_silent_mode_alarm_set_on, R.id.tv_silent_mode_alarm_on_title},
        };
        List<Predicate<MyPreferenceData>> flags = List.of(MyPreferenceData::getIsTurnOnIncomingCallAlarm,
                MyPreferenceData::getIsTurnOnSmsReceivedAlarm, MyPreferenceData::getIsTurnOnAlarmProhibition,
                MyPreferenceData::getIsDisableAlarmDependsOnBatteryPowerLevelModeOn,
                MyPreferenceData::getIsFlashLightEnabledOnNormalMode, MyPreferenceData::getIsFlashLightEnabledOnVibrateMode,
                MyPreferenceData::getIsFlashLightEnabledOnSilentMode);
        for (int i = 0; i < switches.length; i++) {
            // Each click inverts the flag; the drawable then shows toggle_on and the title
            // colorTitle exactly when the flag is now true.
            boolean before = flags.get(i).test(mpd);
            a.findViewById(switches[i][0]).performClick();
            assertEquals(!before, flags.get(i).test(mpd));
            assertEquals(before ? R.drawable.toggle_off : R.drawable.toggle_on, drawable(a, switches[i][0]));
            assertEquals(before ? disabled : title, colour(a, switches[i][1]));
        }

        // Master off greys every title, whatever its own flag; on again, each follows its flag.
        a.findViewById(R.id.tb_led_flash_alarm_on_off).performClick();
        assertFalse(mpd.getIsTurnOnWholeAlarm());
        assertEquals(R.drawable.toggle_off, drawable(a, R.id.tb_led_flash_alarm_on_off));
        for (int[] s : switches) {
            assertEquals(disabled, colour(a, s[1]));
        }
        a.findViewById(R.id.tb_led_flash_alarm_on_off).performClick();
        assertTrue(mpd.getIsTurnOnWholeAlarm());
        // The incoming-call flag was on by default and the loop turned it off, so its title stays
        // grey; prohibition went from off to on, so its title and start time take colorTitle.
        assertEquals(disabled, colour(a, R.id.tv_incoming_call_alarm_on_title));
        assertEquals(title, colour(a, R.id.tv_prohibit_alarm_on_title));
        assertEquals(title, colour(a, R.id.tv_prohibit_alarm_start_time));
    }

    @Test
    public void quietWindowTimesAreStoredAsHHmmAndShownAsHHColonMm() throws Exception {
        Activity a = Launch.start().get();

        a.findViewById(R.id.ll_alarm_prohibition_start_time).performClick();
        TimePickerDialog start = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime(7, 5) is stored as "0705" and shown as "07:05"; 23:30 gives "2330" and
        // "23:30".
        start.updateTime(7, 5);
        start.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("0705", mpd.getAlarmProhibitionStartTime());
        assertEquals("07:05", text(a, R.id.tv_prohibit_alarm_start_time));

        a.findViewById(R.id.ll_alarm_prohibition_end_time).performClick();
        TimePickerDialog end = (TimePickerDialog) ShadowDialog.getLatestDialog();
        end.updateTime(23, 30);
        end.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("2330", mpd.getAlarmProhibitionEndTime());
        assertEquals("23:30", text(a, R.id.tv_prohibit_alarm_end_time));
    }

    private void batteryLevel(int level) {
        // A sticky broadcast is also delivered to receivers registered later, so a level sent
        // before launch is seen when the activity registers.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void batteryLevelFollowsTheStickyBroadcastWhileTheScreenLives() throws Exception {
        batteryLevel(42);
        ActivityController<? extends Activity> main = Launch.start();
        shadowOf(Looper.getMainLooper()).idle();
        // 42 sent before launch is picked up; 17 sent while the activity lives follows at once; 80
        // sent after destroy is ignored and the level stays 17.
        assertEquals(42, CallFlashApplication.CURR_BATTERY_LEVEL);

        batteryLevel(17);
        assertEquals(17, CallFlashApplication.CURR_BATTERY_LEVEL);

        main.pause().stop().destroy();
        batteryLevel(80);
        assertEquals(17, CallFlashApplication.CURR_BATTERY_LEVEL);
    }

    @Test
    public void rowsOpenTheSettingsScreensAndReturnShowsTheThreshold() throws Exception {
        ActivityController<? extends Activity> main = Launch.start();
        Activity a = main.get();
        int[] rows = {R.id.ll_incoming_call_alarm_set, R.id.ll_sms_received_alarm_set, R.id.ll_battery_power_level_alarm_set};
        Class<?>[] screens = {PhoneCallAlarmSetActivity.class, SMSAlarmSetActivity.class, BatteryPowerLevelSetActivity.class};
        for (int i = 0; i < rows.length; i++) {
            // getNextStartedActivity takes the oldest started intent from the queue, so each pass
            // sees the screen its own row opened.
            a.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }

        // Changing the threshold between pause and resume shows that resume re-reads it: 55 is
        // shown as " 55%".
        main.pause();
        mpd.setDisableAlarmBatteryPowerLevel(55);
        mpd.commit();
        main.resume();
        assertEquals(" 55%", text(a, R.id.tv_battery_alarm_on_percentage));
    }
}
