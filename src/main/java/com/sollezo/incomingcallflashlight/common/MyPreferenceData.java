/*
 * Keeps the app's settings in the default SharedPreferences for the given Context, with one key
 * constant per setting. Each getter reads the stored value straight from the preferences and falls
 * back to a fixed default when the key is absent. Each setter only stages its value on one Editor
 * created in the constructor. Nothing staged reaches storage, or becomes visible to the getters,
 * until commit() runs, so callers must set values and then commit. The getters and setters lock on
 * the instance; commit() does not.
 */
package com.sollezo.incomingcallflashlight.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sollezo.incomingcallflashlight.utils.L;

import java.util.Map;

/*
 * シェアードプリファレンスのデータを一元管理するためのクラス。
 */
public class MyPreferenceData {

    /**
     * Read side: getters query this directly, so they see only committed values, never values
     * still staged on the editor.
     */
    private SharedPreferences preferences;
    /**
     * Created once per instance and shared by every setter, so staged changes build up across
     * calls until commit() writes them together; another instance's commit does not write this
     * editor's changes.
     */
    private SharedPreferences.Editor editor;

    /**
     * These key strings are what is stored; renaming a value here leaves earlier saved settings
     * unread, and the getter then returns its default.
     */
    private static final String IS_TURN_ON_WHOLE_ALARM = "isTurnOnWholeAlarm";

    private static final String IS_TURN_ON_INCOMING_CALL_ALARM = "isTurnOnIncomingCallAlarm";
    private static final String INCOMING_CALL_FLASH_LIGHT_ON_DURATION = "incomingCallFlashLightOnDuration";
    private static final String INCOMING_CALL_FLASH_LIGHT_OFF_DURATION = "incomingCallFlashLightOffDuration";

    private static final String IS_TURN_ON_SMS_RECEIVED_ALARM = "isTurnOnSmsReceivedAlarm";
    private static final String RECEIVED_SMS_FLASH_LIGHT_ON_DURATION = "receivedSmsFlashLightOnDuration";
    private static final String RECEIVED_SMS_FLASH_LIGHT_OFF_DURATION = "receivedSmsFlashLightOffDuration";
    private static final String RECEIVED_SMS_FLASH_LIGHT_BLINKING_COUNT = "receivedSmsFlashLightBlinkingCount";

    private static final String IS_TURN_ON_ALARM_PROHIBITION = "isTurnOnAlarmProhibition";
    private static final String ALARM_PROHIBITION_START_TIME = "alarmProhibitionStartTime";
    private static final String ALARM_PROHIBITION_END_TIME = "alarmProhibitionEndTime";

    private static final String IS_TURN_ON_ALARM_DEPENDS_ON_BATTERY_POWER_LEVEL = "isTurnOnAlarmDependsOnBatteryPowerLevel";
    private static final String DISABLE_ALARM_BATTERY_POWER_LEVEL = "disableAlarmBatteryPowerLevel";

    /**
     * The stored key says RingerMode although the constant and accessors say normal mode; the key
     * string, not the constant name, decides which saved value is found.
     */
    private static final String IS_FLASH_LIGHT_ENABLED_ON_NORMAL_MODE = "isFlashLightEnabledOnRingerMode";
    private static final String IS_FLASH_LIGHT_ENABLED_ON_VIBRATE_MODE = "isFlashLightEnabledOnVibrateMode";
    private static final String IS_FLASH_LIGHT_ENABLED_ON_SILENT_MODE = "isFlashLightEnabledOnSilentMode";
    private static final String IS_FLASH_LIGHT_ENABLED_ON_SCREEN_ON = "isFlashLightEnabledOnScreenOn";


    public MyPreferenceData(Context context){
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
    }

    /**
     * Iterates over every stored entry and passes only the key, prefixed with " entries= ", to L.p
     * under the "Preference" tag; values are not included, and the method returns null in every
     * case.
     */
    public String getAllPreferenceData(){
        Map<String, ?> entries = preferences.getAll();
                for (Map.Entry<String, ?> entry : entries.entrySet()) {
                    L.p("Preference", " entries= " + entry.getKey().toString());
                }
        return null;
    }

    /**
     * Writes all changes staged by the setters in one synchronous step; without this call, none of
     * the setter values are ever stored.
     */
    public void commit(){
        editor.commit();
    }

    /**
     * Master switch; defaults to true, so when nothing has been saved yet, all alarms read as on.
     */
    synchronized public boolean getIsTurnOnWholeAlarm(){
        return preferences.getBoolean(IS_TURN_ON_WHOLE_ALARM, true);
    }

    /**
     * Like every setter here, this only stages the value; getIsTurnOnWholeAlarm keeps returning
     * the old value until commit().
     */
    synchronized public void setIsTurnOnWholeAlarm(boolean isTurnOnWholeAlarm) { editor.putBoolean(IS_TURN_ON_WHOLE_ALARM, isTurnOnWholeAlarm); }

    synchronized public boolean getIsTurnOnIncomingCallAlarm(){
        return preferences.getBoolean(IS_TURN_ON_INCOMING_CALL_ALARM, true);
    }

    synchronized public void setIsTurnOnIncomingCallAlarm(boolean isTurnOnIncomingCallAlarm){
        editor.putBoolean(IS_TURN_ON_INCOMING_CALL_ALARM, isTurnOnIncomingCallAlarm);
    }

    /**
     * The call on and off durations both default to 1000; the setters store any int without a
     * check, including zero or negative values.
     */
    synchronized public int getIncomingCallFlashLightOnDuration(){
        return preferences.getInt(INCOMING_CALL_FLASH_LIGHT_ON_DURATION, 1000);
    }

    synchronized public void setIncomingCallFlashLightOnDuration(int incomingCallFlashLightOnDuration){
        editor.putInt(INCOMING_CALL_FLASH_LIGHT_ON_DURATION, incomingCallFlashLightOnDuration);
    }

    synchronized public int getIncomingCallFlashLightOffDuration(){
        return preferences.getInt(INCOMING_CALL_FLASH_LIGHT_OFF_DURATION, 1000);
    }

    synchronized public void setIncomingCallFlashLightOffDuration(int incomingCallFlashLightOffDuration){
        editor.putInt(INCOMING_CALL_FLASH_LIGHT_OFF_DURATION, incomingCallFlashLightOffDuration);
    }

    synchronized public boolean getIsTurnOnSmsReceivedAlarm(){
        return preferences.getBoolean(IS_TURN_ON_SMS_RECEIVED_ALARM, true);
    }

    synchronized public void setIsTurnOnSmsReceivedAlarm(boolean isTurnOnSmsReceivedAlarm){
        editor.putBoolean(IS_TURN_ON_SMS_RECEIVED_ALARM, isTurnOnSmsReceivedAlarm);
    }

    /**
     * The SMS timing defaults differ from the call ones: on is 2000 and off is 1000, and
     * getReceivedSmsFlashLightBlinkingCount defaults to 5.
     */
    synchronized public int getReceivedSmsFlashLightOnDuration(){
        return preferences.getInt(RECEIVED_SMS_FLASH_LIGHT_ON_DURATION, 2000);
    }

    synchronized public void setReceivedSmsFlashLightOnDuration(int receivedSmsFlashLightOnDuration){
        editor.putInt(RECEIVED_SMS_FLASH_LIGHT_ON_DURATION, receivedSmsFlashLightOnDuration);
    }

    synchronized public int getReceivedSmsFlashLightOffDuration(){
        return preferences.getInt(RECEIVED_SMS_FLASH_LIGHT_OFF_DURATION, 1000);
    }

    synchronized public void setReceivedSmsFlashLightOffDuration(int receivedSmsFlashLightOffDuration){
        editor.putInt(RECEIVED_SMS_FLASH_LIGHT_OFF_DURATION, receivedSmsFlashLightOffDuration);
    }

    synchronized public int getReceivedSmsFlashLightBlinkingCount(){
        return preferences.getInt(RECEIVED_SMS_FLASH_LIGHT_BLINKING_COUNT, 5);
    }

    synchronized public void setReceivedSmsFlashLightBlinkingCount(int receivedSmsFlashLightBlinkingCount){
        editor.putInt(RECEIVED_SMS_FLASH_LIGHT_BLINKING_COUNT, receivedSmsFlashLightBlinkingCount);
    }

    /**
     * Defaults to false, unlike the alarm switches above, which default to true; the battery-level
     * mode below also starts off.
     */
    synchronized public boolean getIsTurnOnAlarmProhibition(){
        return preferences.getBoolean(IS_TURN_ON_ALARM_PROHIBITION, false);
    }

    synchronized public void setIsTurnOnAlarmProhibition(boolean isTurnOnAlarmProhibition){
        editor.putBoolean(IS_TURN_ON_ALARM_PROHIBITION, isTurnOnAlarmProhibition);
    }

    /**
     * Start and end are kept as strings and both default to "0000", so an unset window has equal
     * start and end; the text is stored as given, with no format check.
     */
    synchronized public String getAlarmProhibitionStartTime(){
        return preferences.getString(ALARM_PROHIBITION_START_TIME, "0000");
    }

    synchronized public void setAlarmProhibitionStartTime(String alarmProhibitionStartTime){
        editor.putString(ALARM_PROHIBITION_START_TIME, alarmProhibitionStartTime);
    }

    synchronized public String getAlarmProhibitionEndTime(){
        return preferences.getString(ALARM_PROHIBITION_END_TIME, "0000");
    }

    synchronized public void setAlarmProhibitionEndTime(String alarmProhibitionEndTime){
        editor.putString(ALARM_PROHIBITION_END_TIME, alarmProhibitionEndTime);
    }

    /**
     * Reads the key IS_TURN_ON_ALARM_DEPENDS_ON_BATTERY_POWER_LEVEL through a differently worded
     * accessor name; it defaults to false, while the threshold from
     * getDisableAlarmBatteryPowerLevel defaults to 30.
     */
    synchronized public boolean getIsDisableAlarmDependsOnBatteryPowerLevelModeOn(){
        return preferences.getBoolean(IS_TURN_ON_ALARM_DEPENDS_ON_BATTERY_POWER_LEVEL, false);
    }

    synchronized public void setIsDisableAlarmDependsOnBatteryPowerLevelModeOn(boolean isDisableAlarmDependsOnBatteryPowerLevelModeOn){
        editor.putBoolean(IS_TURN_ON_ALARM_DEPENDS_ON_BATTERY_POWER_LEVEL, isDisableAlarmDependsOnBatteryPowerLevelModeOn);
    }

    synchronized public int getDisableAlarmBatteryPowerLevel(){
        return preferences.getInt(DISABLE_ALARM_BATTERY_POWER_LEVEL, 30);
    }

    synchronized public void setDisableAlarmBatteryPowerLevel(int disableAlarmBatteryPowerLevel){
        editor.putInt(DISABLE_ALARM_BATTERY_POWER_LEVEL, disableAlarmBatteryPowerLevel);
    }

    /**
     * The four flash-enable flags, for the modes named normal, vibrate and silent and for
     * screen-on, all default to true when never set.
     */
    synchronized public boolean getIsFlashLightEnabledOnNormalMode(){
        return preferences.getBoolean(IS_FLASH_LIGHT_ENABLED_ON_NORMAL_MODE, true);
    }

    synchronized public void setFlashLightEnabledOnNormalMode(boolean isEnabledOnRingerMode){
        editor.putBoolean(IS_FLASH_LIGHT_ENABLED_ON_NORMAL_MODE, isEnabledOnRingerMode);
    }

    synchronized public boolean getIsFlashLightEnabledOnVibrateMode(){
        return preferences.getBoolean(IS_FLASH_LIGHT_ENABLED_ON_VIBRATE_MODE, true);
    }

    synchronized public void setFlashLightEnabledOnVibrateMode(boolean isEnabledOnVibrateMode){
        editor.putBoolean(IS_FLASH_LIGHT_ENABLED_ON_VIBRATE_MODE, isEnabledOnVibrateMode);
    }

    synchronized public boolean getIsFlashLightEnabledOnSilentMode(){
        return preferences.getBoolean(IS_FLASH_LIGHT_ENABLED_ON_SILENT_MODE, true);
    }

    synchronized public void setFlashLightEnabledOnSilentMode(boolean isEnabledOnSilentMode){
        editor.putBoolean(IS_FLASH_LIGHT_ENABLED_ON_SILENT_MODE, isEnabledOnSilentMode);
    }

    synchronized public boolean getIsFlashLightEnabledOnScreenOn(){
        return preferences.getBoolean(IS_FLASH_LIGHT_ENABLED_ON_SCREEN_ON, true);
    }

    /**
     * As with the other setters, the staged value reaches the getters only after commit().
     */
    synchronized public void setFlashLightEnabledOnScreenOn(boolean isEnabledOnScreenOn){
        editor.putBoolean(IS_FLASH_LIGHT_ENABLED_ON_SCREEN_ON, isEnabledOnScreenOn);
    }
}
