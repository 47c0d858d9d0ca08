/*
 * Builds the settings screen for a flash alert on calls and SMS. Each toggle button reads one flag
 * in MyPreferenceData, flips it, commits it and then recolours the labels through setTextureColor.
 * The preference object is the single source of truth: click handlers re-read it rather than
 * trusting the booleans cached in onCreate. Two time pickers write the quiet-period start and end
 * as four-character HHmm strings, and clicks on three rows open sub-settings activities. onCreate
 * also asks for runtime permissions on Android 6.0 and later, registers two broadcast receivers
 * that onDestroy must unregister, and loads a banner ad whose lifecycle follows the activity's.
 */
package com.sollezo.incomingcallflashlight;

import android.Manifest;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.sollezo.incomingcallflashlight.activities.BatteryPowerLevelSetActivity;
import com.sollezo.incomingcallflashlight.activities.PhoneCallAlarmSetActivity;
import com.sollezo.incomingcallflashlight.activities.SMSAlarmSetActivity;
import com.sollezo.incomingcallflashlight.common.MyPreferenceData;
import com.sollezo.incomingcallflashlight.utils.CallReceiver;
import com.sollezo.incomingcallflashlight.utils.CommonUtil;
import com.sollezo.incomingcallflashlight.utils.L;

public class MainActivity extends AppCompatActivity {
	/**
	 * Log tag used by every L call in this activity; it takes the simple name of CallReceiver, so
	 * these log lines appear under that receiver's tag.
	 */
	private static final String TAG = CallReceiver.class.getSimpleName();

	/**
	 * Keys passed to showDialog and switched on in onCreateDialog; they only need to differ from
	 * each other.
	 */
	private static final int START_TIME_DIALOG_ID = 777;
	private static final int END_TIME_DIALOG_ID = 888;

	/**
	 * Request codes handed to requestPermissions, one per permission, so
	 * onRequestPermissionsResult can tell which single-permission prompt has just returned.
	 */
	private static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 101;
	private static final int MY_PERMISSIONS_REQUEST_PROCESS_OUTGOING_CALLS = 102;
	private static final int MY_PERMISSIONS_REQUEST_PROCESS_RECEIVE_SMS = 103;
	private static final int MY_PERMISSIONS_REQUEST_PROCESS_CAMERA = 104;

	/**
	 * Preference wrapper created in onCreate; every toggle state, label colour and time text is
	 * read from it, and each change is followed by commit.
	 */
	private MyPreferenceData mpd; // for sharedPreference

	private Button btnTurnAlarmOn; // if it is on, the whole alarm is operated
	private Button btnTurnAlarmOnForIncomingCall; // if it is on, the alarm is
												  // operated when the incoming
												  // call is incoming
	private Button btnTurnAlarmOnForSmsReceived; // if it is on, the alarm is
												 // operated when the incoming
												 // sms is received
	private Button btnTurnProhibitAlarmTimeOn; // if it is on, the alarm is not
											   // operated for user defined
											   // time
	private Button btnTurnAlarmSetDependsOnBatteryPowerLevel; // if it is on,
															  // the alarm is
															  // not operated
															  // with battery
															  // power under
															  // user defined
															  // value
	private Button btnNormalModeAlarmSetOn;
	private Button btnVibrateModeAlarmSetOn;
	private Button btnSilentModeAlarmSetOn;
	private Button btnScreenOnAlarmSetOn;

	private LinearLayout llIncomingCallAlarmSet; // activity navigate to set user
												 // defined on/off values
	private LinearLayout llSmsReceivedAlarmSet; // activity navigate to set user
												// defined on/off values
	private LinearLayout llBatteryPowerLevelAlarmSet; // activity navigate to
													  // set user defined on/off
													  // values
	private LinearLayout llAlarmProhibitionStartTime; // set the start time
	private LinearLayout llAlarmProhibitionEndTime; // set the end time

	private TextView tvStartTime;
	private TextView tvEndTime;

	private TextView tvIncomingCallAlarmOnTitle;
	private TextView tvIncomingSmsAlarmOnTitle;
	private TextView tvProhibitAlarmOnTitle;
	private TextView tvProhibitAlarmOnStartTimeTitle;
	private TextView tvProhibitAlarmOnEndTimeTitle;
	private TextView tvDisableAlarmDependsOnBatteryPowerLevel;
	private TextView tvBatteryAlarmOnPercentage;
	private TextView tvNormalModeAlarm;
	private TextView tvVibrateModeAlarm;
	private TextView tvSilentModeAlarm;
	private TextView tvScreenOnAlarm;
	private TextView tvAppVersion;

	/**
	 * Read once in onCreate only to pick each button's first background; click handlers query mpd
	 * instead, so these values no longer match after the first click.
	 */
	private boolean isTbTurnAlarmOn;
	private boolean isTbTurnAlarmOnForIncomingCall;
	private boolean isTbTurnAlarmOnForSmsReceived;
	private boolean isTbTurnProhibitAlarmTimeOn;
	private boolean isTbBatteryAlarmSet;
	/**
	 * Nothing in this class sets it to true; while it is false, onCreate hides the screen-on row,
	 * although its button and label are still wired up and coloured.
	 */
	private boolean isUseScreenOnCheck = false;

	/**
	 * CallReceiver instance registered in onCreate for the custom action and unregistered in
	 * onDestroy.
	 */
	private BroadcastReceiver br;

	// timepicker action variables
	private int hour;
	/**
	 * Shared by both time pickers: onCreateDialog seeds a new picker from hour and minute, and
	 * each OnTimeSetListener overwrites them. After a start time of 22:30 is chosen, an end picker
	 * that has not been created yet opens at 22:30; before any choice both are 0 and the picker
	 * opens at 00:00.
	 */
	private int minute;

	private CallFlashApplication cfa;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// set toolbar
		View view = findViewById(R.id.ic_navigation_bar);
		// Hides the left button of the included navigation bar and puts the app name in its title.
		View rightButton = view.findViewById(R.id.tv_navigation_bar_left);
		rightButton.setVisibility(View.GONE);
		TextView title = (TextView) view.findViewById(R.id.tv_navigation_title);
		title.setText(getString(R.string.app_name));

		// Runtime permission prompts exist only from API 23; on older versions the permissions are
		// granted at install time, so the call is skipped.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			requestPermissions();

		}

		cfa = (CallFlashApplication) getApplication();

		mpd = new MyPreferenceData(this); // call shared preference
		// call Intent Filter in dynamic way
		br = new CallReceiver();
		// The receiver only gets broadcasts whose action matches this string exactly, character
		// for character, so any sender must use the identical spelling.
		IntentFilter filter = new IntentFilter("com.sollezo.incomingcallfalshlight.sendbroadcast");
		registerReceiver(br, filter);

		// initialize buttons, textviews
		isTbTurnAlarmOn = mpd.getIsTurnOnWholeAlarm();
		// Every toggle follows one pattern: draw the background from the stored flag, then on
		// click read the flag again from mpd, flip the flag and the drawable together, commit, and
		// refresh the label colours.
		btnTurnAlarmOn = (Button) findViewById(R.id.tb_led_flash_alarm_on_off);
		if (isTbTurnAlarmOn)
			btnTurnAlarmOn.setBackgroundResource(R.drawable.toggle_on);
		else
			btnTurnAlarmOn.setBackgroundResource(R.drawable.toggle_off);

		btnTurnAlarmOn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reads the stored flag rather than isTbTurnAlarmOn so that repeated clicks keep
				// alternating; this master flag decides the colour of every other label in
				// setTextureColor.
				if (mpd.getIsTurnOnWholeAlarm()) {
					L.p(TAG, "now button is off................");
					btnTurnAlarmOn.setBackgroundResource(R.drawable.toggle_off);
					mpd.setIsTurnOnWholeAlarm(false);
				} else {
					L.p(TAG, "now button is on................");
					btnTurnAlarmOn.setBackgroundResource(R.drawable.toggle_on);
					mpd.setIsTurnOnWholeAlarm(true);
				}
				mpd.commit(); // apply changed value
				// Runs after the new value is set because setTextureColor reads the flags back
				// from mpd; calling it earlier would paint the old state.
				setTextureColor();
			}

		});

		isTbTurnAlarmOnForIncomingCall = mpd.getIsTurnOnIncomingCallAlarm();
		btnTurnAlarmOnForIncomingCall = (Button) findViewById(R.id.tb_led_flash_alarm_incoming_call);
		if (isTbTurnAlarmOnForIncomingCall)
			btnTurnAlarmOnForIncomingCall.setBackgroundResource(R.drawable.toggle_on);
		else
			btnTurnAlarmOnForIncomingCall.setBackgroundResource(R.drawable.toggle_off);

		btnTurnAlarmOnForIncomingCall.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Turning this off greys the incoming-call title even while the master switch is
				// on.
				if (mpd.getIsTurnOnIncomingCallAlarm()) {
					L.p(TAG, "now button is off................");
					btnTurnAlarmOnForIncomingCall.setBackgroundResource(R.drawable.toggle_off);
					mpd.setIsTurnOnIncomingCallAlarm(false);
				} else {
					L.p(TAG, "now button is on................");
					btnTurnAlarmOnForIncomingCall.setBackgroundResource(R.drawable.toggle_on);
					mpd.setIsTurnOnIncomingCallAlarm(true);
				}
				mpd.commit(); // apply changed value
				setTextureColor();
			}

		});

		isTbTurnAlarmOnForSmsReceived = mpd.getIsTurnOnSmsReceivedAlarm();
		btnTurnAlarmOnForSmsReceived = (Button) findViewById(R.id.tb_led_flash_alarm_sms_received);
		if (isTbTurnAlarmOnForSmsReceived)
			btnTurnAlarmOnForSmsReceived.setBackgroundResource(R.drawable.toggle_on);
		else
			btnTurnAlarmOnForSmsReceived.setBackgroundResource(R.drawable.toggle_off);

		btnTurnAlarmOnForSmsReceived.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same flip as above for the SMS flag; only the SMS title colour depends on it.
				if (mpd.getIsTurnOnSmsReceivedAlarm()) {
					L.p(TAG, "now button is off................");
					btnTurnAlarmOnForSmsReceived.setBackgroundResource(R.drawable.toggle_off);
					mpd.setIsTurnOnSmsReceivedAlarm(false);
				} else {
					L.p(TAG, "now button is on................");
					btnTurnAlarmOnForSmsReceived.setBackgroundResource(R.drawable.toggle_on);
					mpd.setIsTurnOnSmsReceivedAlarm(true);
				}
				mpd.commit(); // apply changed value
				setTextureColor();
			}

		});

		isTbTurnProhibitAlarmTimeOn = mpd.getIsTurnOnAlarmProhibition();
		btnTurnProhibitAlarmTimeOn = (Button) findViewById(R.id.tb_prohibit_alarm_time_set_on);
		if (isTbTurnProhibitAlarmTimeOn)
			btnTurnProhibitAlarmTimeOn.setBackgroundResource(R.drawable.toggle_on);
		else
			btnTurnProhibitAlarmTimeOn.setBackgroundResource(R.drawable.toggle_off);

		btnTurnProhibitAlarmTimeOn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Decides whether the start and end time rows are drawn in title colour; the
				// stored times are not cleared when it is turned off.
				if (mpd.getIsTurnOnAlarmProhibition()) {
					L.p(TAG, "now button is off................");
					btnTurnProhibitAlarmTimeOn.setBackgroundResource(R.drawable.toggle_off);
					mpd.setIsTurnOnAlarmProhibition(false);
				} else {
					L.p(TAG, "now button is on................");
					btnTurnProhibitAlarmTimeOn.setBackgroundResource(R.drawable.toggle_on);
					mpd.setIsTurnOnAlarmProhibition(true);
				}
				mpd.commit(); // apply changed value
				setTextureColor();
			}

		});

		isTbBatteryAlarmSet = mpd.getIsDisableAlarmDependsOnBatteryPowerLevelModeOn();
		btnTurnAlarmSetDependsOnBatteryPowerLevel = (Button) findViewById(R.id.tb_battery_alarm_set_on);
		if (isTbBatteryAlarmSet)
			btnTurnAlarmSetDependsOnBatteryPowerLevel.setBackgroundResource(R.drawable.toggle_on);
		else
			btnTurnAlarmSetDependsOnBatteryPowerLevel.setBackgroundResource(R.drawable.toggle_off);

		btnTurnAlarmSetDependsOnBatteryPowerLevel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the on/off flag changes here; the percentage threshold is shown in
				// tvBatteryAlarmOnPercentage, and its row opens BatteryPowerLevelSetActivity.
				if (mpd.getIsDisableAlarmDependsOnBatteryPowerLevelModeOn()) {
					L.p(TAG, "now button is off................");
					btnTurnAlarmSetDependsOnBatteryPowerLevel.setBackgroundResource(R.drawable.toggle_off);
					mpd.setIsDisableAlarmDependsOnBatteryPowerLevelModeOn(false);
				} else {
					L.p(TAG, "now button is on................");
					btnTurnAlarmSetDependsOnBatteryPowerLevel.setBackgroundResource(R.drawable.toggle_on);
					mpd.setIsDisableAlarmDependsOnBatteryPowerLevelModeOn(true);
				}
				mpd.commit(); // apply changed value
				setTextureColor();
			}

		});

		// set alarm prohibition time info
		tvStartTime = (TextView) findViewById(R.id.tv_prohibit_alarm_start_time);
		tvEndTime = (TextView) findViewById(R.id.tv_prohibit_alarm_end_time);

		// Stored times are HHmm strings; the first two characters become the hour, so "0705"
		// displays as "07:05". A stored value shorter than two characters would make substring
		// throw here.
		tvStartTime.setText(mpd.getAlarmProhibitionStartTime().substring(0, 2) + ":"
				+ mpd.getAlarmProhibitionStartTime().substring(2));
		tvEndTime.setText(
				mpd.getAlarmProhibitionEndTime().substring(0, 2) + ":" + mpd.getAlarmProhibitionEndTime().substring(2));

		llIncomingCallAlarmSet = (LinearLayout) findViewById(R.id.ll_incoming_call_alarm_set);
		// Opens a sub-settings screen; this activity stays on the back stack, so returning to it
		// runs onResume.
		llIncomingCallAlarmSet.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, PhoneCallAlarmSetActivity.class);
				startActivity(intent);
			}

		});

		llSmsReceivedAlarmSet = (LinearLayout) findViewById(R.id.ll_sms_received_alarm_set);
		llSmsReceivedAlarmSet.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, SMSAlarmSetActivity.class);
				startActivity(intent);
			}

		});

		llBatteryPowerLevelAlarmSet = (LinearLayout) findViewById(R.id.ll_battery_power_level_alarm_set);
		llBatteryPowerLevelAlarmSet.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, BatteryPowerLevelSetActivity.class);
				startActivity(intent);
			}

		});

		llAlarmProhibitionStartTime = (LinearLayout) findViewById(R.id.ll_alarm_prohibition_start_time);
		// With showDialog, onCreateDialog runs only the first time each id is shown, and later
		// calls reuse that dialog, so a picker reopens at its own last time rather than rereading
		// hour and minute.
		llAlarmProhibitionStartTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(START_TIME_DIALOG_ID);
			}

		});

		llAlarmProhibitionEndTime = (LinearLayout) findViewById(R.id.ll_alarm_prohibition_end_time);
		llAlarmProhibitionEndTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(END_TIME_DIALOG_ID);
			}

		});

		tvIncomingCallAlarmOnTitle = (TextView) findViewById(R.id.tv_incoming_call_alarm_on_title);
		tvIncomingSmsAlarmOnTitle = (TextView) findViewById(R.id.tv_incoming_sms_alarm_on_title);
		tvProhibitAlarmOnTitle = (TextView) findViewById(R.id.tv_prohibit_alarm_on_title);
		tvProhibitAlarmOnStartTimeTitle = (TextView) findViewById(R.id.tv_prohibit_alarm_on_start_time_title);
		tvProhibitAlarmOnEndTimeTitle = (TextView) findViewById(R.id.tv_prohibit_alarm_on_end_time_title);
		tvDisableAlarmDependsOnBatteryPowerLevel = (TextView) findViewById(R.id.tv_battery_alarm_on_title);
		tvBatteryAlarmOnPercentage = (TextView) findViewById(R.id.tv_battery_alarm_on_percentage);
		// Threshold shown with a leading space and a percent sign, for example 15 becomes " 15%";
		// onResume writes it again.
		tvBatteryAlarmOnPercentage.setText(" " + mpd.getDisableAlarmBatteryPowerLevel() + "%");
		tvNormalModeAlarm = (TextView) findViewById(R.id.tv_normal_mode_alarm_on_title);
		tvVibrateModeAlarm = (TextView) findViewById(R.id.tv_vibrate_mode_alarm_on_title);
		tvSilentModeAlarm = (TextView) findViewById(R.id.tv_silent_mode_alarm_on_title);
		tvScreenOnAlarm = (TextView) findViewById(R.id.tv_screen_condition_title);

		// These four switches store flags for normal, vibrate, silent and screen-on modes and use
		// the same read-flip-commit pattern as the switches above.
		btnNormalModeAlarmSetOn = (Button) findViewById(R.id.tb_normal_mode_alarm_set_on);
		if (mpd.getIsFlashLightEnabledOnNormalMode()) {
			btnNormalModeAlarmSetOn.setBackgroundResource(R.drawable.toggle_on);
		} else {
			btnNormalModeAlarmSetOn.setBackgroundResource(R.drawable.toggle_off);
		}
		btnNormalModeAlarmSetOn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logs the flag as it was before the flip.
				L.p(TAG, mpd.getIsFlashLightEnabledOnNormalMode());
				if (mpd.getIsFlashLightEnabledOnNormalMode()) {
					btnNormalModeAlarmSetOn.setBackgroundResource(R.drawable.toggle_off);
					mpd.setFlashLightEnabledOnNormalMode(false);
				} else {
					btnNormalModeAlarmSetOn.setBackgroundResource(R.drawable.toggle_on);
					mpd.setFlashLightEnabledOnNormalMode(true);
				}
				mpd.commit();
				setTextureColor();
			}
		});

		btnVibrateModeAlarmSetOn = (Button) findViewById(R.id.tb_vibrate_mode_alarm_set_on);
		if (mpd.getIsFlashLightEnabledOnVibrateMode()) {
			btnVibrateModeAlarmSetOn.setBackgroundResource(R.drawable.toggle_on);
		} else {
			btnVibrateModeAlarmSetOn.setBackgroundResource(R.drawable.toggle_off);
		}
		btnVibrateModeAlarmSetOn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				L.p(TAG, mpd.getIsFlashLightEnabledOnVibrateMode());

				if (mpd.getIsFlashLightEnabledOnVibrateMode()) {
					btnVibrateModeAlarmSetOn.setBackgroundResource(R.drawable.toggle_off);
					mpd.setFlashLightEnabledOnVibrateMode(false);
				} else {
					btnVibrateModeAlarmSetOn.setBackgroundResource(R.drawable.toggle_on);
					mpd.setFlashLightEnabledOnVibrateMode(true);
				}
				mpd.commit();
				setTextureColor();
			}
		});

		btnSilentModeAlarmSetOn = (Button) findViewById(R.id.tb_silent_mode_alarm_set_on);
		if (mpd.getIsFlashLightEnabledOnSilentMode()) {
			btnSilentModeAlarmSetOn.setBackgroundResource(R.drawable.toggle_on);
		} else {
			btnSilentModeAlarmSetOn.setBackgroundResource(R.drawable.toggle_off);
		}
		btnSilentModeAlarmSetOn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				L.p(TAG, mpd.getIsFlashLightEnabledOnSilentMode());

				if (mpd.getIsFlashLightEnabledOnSilentMode()) {
					btnSilentModeAlarmSetOn.setBackgroundResource(R.drawable.toggle_off);
					mpd.setFlashLightEnabledOnSilentMode(false);
				} else {
					btnSilentModeAlarmSetOn.setBackgroundResource(R.drawable.toggle_on);
					mpd.setFlashLightEnabledOnSilentMode(true);
				}
				mpd.commit();
				setTextureColor();
			}
		});

		btnScreenOnAlarmSetOn = (Button) findViewById(R.id.tb_screen_on_alarm_set_on);
		if (mpd.getIsFlashLightEnabledOnScreenOn()) {
			btnScreenOnAlarmSetOn.setBackgroundResource(R.drawable.toggle_on);
		} else {
			btnScreenOnAlarmSetOn.setBackgroundResource(R.drawable.toggle_off);
		}
		btnScreenOnAlarmSetOn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Logged before and after commit, so the two lines show whether the stored value
				// changed.
				L.p(TAG, "before : " + mpd.getIsFlashLightEnabledOnScreenOn());

				if (mpd.getIsFlashLightEnabledOnScreenOn()) {
					btnScreenOnAlarmSetOn.setBackgroundResource(R.drawable.toggle_off);
					mpd.setFlashLightEnabledOnScreenOn(false);
				} else {
					btnScreenOnAlarmSetOn.setBackgroundResource(R.drawable.toggle_on);
					mpd.setFlashLightEnabledOnScreenOn(true);
				}
				mpd.commit();

				L.p(TAG, "after : " + mpd.getIsFlashLightEnabledOnScreenOn());

				setTextureColor();
			}
		});

		// set version label
		tvAppVersion = (TextView) findViewById(R.id.tv_app_version);
		// If the package lookup fails, the exception is swallowed and the label keeps whatever
		// text the layout gives it.
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String version = pInfo.versionName;
			tvAppVersion.setText("Ver. " + version);
		} catch (Exception e) {

		}

		// Initialize the Mobile Ads SDK.
		MobileAds.initialize(this, getString(R.string.banner_ad_unit_id));
		mAdView = (AdView) findViewById(R.id.ad_view);

		// The Android ID is passed through CommonUtil.getMD5 and upper-cased only to be logged;
		// the result does not enter the ad request.
		String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

		String deviceId = CommonUtil.getMD5(android_id).toUpperCase();
		L.p(TAG, "------------------ deviceId = " + deviceId);

		// Marks the emulator and one fixed device id as test devices, which the Mobile Ads SDK
		// serves test ads instead of live ones.
		AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
				.addTestDevice("0B0A11974C3D3855BE7A855429C77F39").build();

		// Load the banner.
		mAdView.loadAd(adRequest);

		// Called only after every TextView field above is assigned, because setTextureColor
		// dereferences all of them; moving it earlier would throw NullPointerException.
		setTextureColor();

		// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current level
		// right away and CURR_BATTERY_LEVEL is filled before the first change event.
		registerReceiver(this.mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		if (!isUseScreenOnCheck) {
			// Hides the whole row, button included, so the screen-on flag keeps whatever value is
			// already stored.
			findViewById(R.id.ll_screen_on_or_off).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onPause() {
		// The ad view is paused before the superclass call here and resumed after it in onResume;
		// the null check guards each call.
		if (mAdView != null) {
			mAdView.pause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		L.e(TAG, "onResume called...");
		if (mAdView != null) {
			mAdView.resume();
		}

		// Re-reads the threshold on every return to the foreground, so a value stored while
		// another activity was in front shows up here.
		tvBatteryAlarmOnPercentage.setText(" " + mpd.getDisableAlarmBatteryPowerLevel() + "%");
	}

	@Override
	protected void onDestroy() {
		// Each receiver registered in onCreate is unregistered once here; unregistering a receiver
		// that was never registered throws IllegalArgumentException, so these calls must stay
		// paired with the registrations.
		unregisterReceiver(br);
		unregisterReceiver(this.mBatInfoReceiver);
		if (mAdView != null) {
			mAdView.destroy();
		}
		super.onDestroy();
	}

	/**
	 * Recolours the labels from the stored flags. With the master switch off, every label gets
	 * colorDisabled whatever its own flag. With it on, each label, or group of labels, gets
	 * colorTitle when its flag is true and colorDisabled otherwise. For example, master on and SMS
	 * off leaves only the SMS title grey.
	 */
	private void setTextureColor() {
		if (!mpd.getIsTurnOnWholeAlarm()) {
			tvIncomingCallAlarmOnTitle.setTextColor(getResources().getColor(R.color.colorDisabled));
			tvIncomingSmsAlarmOnTitle.setTextColor(getResources().getColor(R.color.colorDisabled));
			tvProhibitAlarmOnTitle.setTextColor(getResources().getColor(R.color.colorDisabled));
			tvProhibitAlarmOnStartTimeTitle.setTextColor(getResources().getColor(R.color.colorDisabled));
			tvProhibitAlarmOnEndTimeTitle.setTextColor(getResources().getColor(R.color.colorDisabled));
			tvStartTime.setTextColor(getResources().getColor(R.color.colorDisabled));
			tvEndTime.setTextColor(getResources().getColor(R.color.colorDisabled));
			tvDisableAlarmDependsOnBatteryPowerLevel.setTextColor(getResources().getColor(R.color.colorDisabled));
			tvBatteryAlarmOnPercentage.setTextColor(getResources().getColor(R.color.colorDisabled));
			tvNormalModeAlarm.setTextColor(getResources().getColor(R.color.colorDisabled));
			tvVibrateModeAlarm.setTextColor(getResources().getColor(R.color.colorDisabled));
			tvSilentModeAlarm.setTextColor(getResources().getColor(R.color.colorDisabled));
			tvScreenOnAlarm.setTextColor(getResources().getColor(R.color.colorDisabled));
		} else {

			if (mpd.getIsTurnOnIncomingCallAlarm()) {
				tvIncomingCallAlarmOnTitle.setTextColor(getResources().getColor(R.color.colorTitle));
			} else {
				tvIncomingCallAlarmOnTitle.setTextColor(getResources().getColor(R.color.colorDisabled));
			}

			if (mpd.getIsTurnOnSmsReceivedAlarm()) {
				tvIncomingSmsAlarmOnTitle.setTextColor(getResources().getColor(R.color.colorTitle));
			} else {
				tvIncomingSmsAlarmOnTitle.setTextColor(getResources().getColor(R.color.colorDisabled));
			}

			// One flag drives five views: the section title, the two time titles and both time
			// values.
			if (mpd.getIsTurnOnAlarmProhibition()) {
				tvProhibitAlarmOnTitle.setTextColor(getResources().getColor(R.color.colorTitle));
				tvProhibitAlarmOnStartTimeTitle.setTextColor(getResources().getColor(R.color.colorTitle));
				tvProhibitAlarmOnEndTimeTitle.setTextColor(getResources().getColor(R.color.colorTitle));
				tvStartTime.setTextColor(getResources().getColor(R.color.colorTitle));
				tvEndTime.setTextColor(getResources().getColor(R.color.colorTitle));
			} else {
				tvProhibitAlarmOnTitle.setTextColor(getResources().getColor(R.color.colorDisabled));
				tvProhibitAlarmOnStartTimeTitle.setTextColor(getResources().getColor(R.color.colorDisabled));
				tvProhibitAlarmOnEndTimeTitle.setTextColor(getResources().getColor(R.color.colorDisabled));
				tvStartTime.setTextColor(getResources().getColor(R.color.colorDisabled));
				tvEndTime.setTextColor(getResources().getColor(R.color.colorDisabled));
			}

			// The battery flag colours both its title and the percentage text.
			if (mpd.getIsDisableAlarmDependsOnBatteryPowerLevelModeOn()) {
				tvDisableAlarmDependsOnBatteryPowerLevel.setTextColor(getResources().getColor(R.color.colorTitle));
				tvBatteryAlarmOnPercentage.setTextColor(getResources().getColor(R.color.colorTitle));
			} else {
				tvDisableAlarmDependsOnBatteryPowerLevel.setTextColor(getResources().getColor(R.color.colorDisabled));
				tvBatteryAlarmOnPercentage.setTextColor(getResources().getColor(R.color.colorDisabled));
			}

			if (mpd.getIsFlashLightEnabledOnNormalMode()) {
				tvNormalModeAlarm.setTextColor(getResources().getColor(R.color.colorTitle));
			} else {
				tvNormalModeAlarm.setTextColor(getResources().getColor(R.color.colorDisabled));
			}

			if (mpd.getIsFlashLightEnabledOnVibrateMode()) {
				tvVibrateModeAlarm.setTextColor(getResources().getColor(R.color.colorTitle));
			} else {
				tvVibrateModeAlarm.setTextColor(getResources().getColor(R.color.colorDisabled));
			}

			if (mpd.getIsFlashLightEnabledOnSilentMode()) {
				tvSilentModeAlarm.setTextColor(getResources().getColor(R.color.colorTitle));
			} else {
				tvSilentModeAlarm.setTextColor(getResources().getColor(R.color.colorDisabled));
			}

			if (mpd.getIsFlashLightEnabledOnScreenOn()) {
				tvScreenOnAlarm.setTextColor(getResources().getColor(R.color.colorTitle));
			} else {
				tvScreenOnAlarm.setTextColor(getResources().getColor(R.color.colorDisabled));
			}

		}
	}

	/**
	 * Invoked through showDialog with the ids above; both cases build 24-hour pickers seeded from
	 * the shared hour and minute fields, and an unknown id returns null, so no dialog is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case START_TIME_DIALOG_ID:
			dialog = new TimePickerDialog(this, startTimePickerListener, hour, minute, true);
			break;

		case END_TIME_DIALOG_ID:
			dialog = new TimePickerDialog(this, endTimePickerListener, hour, minute, true);
			break;

		default:
			dialog = null;
			break;

		}
		return dialog;
	}

	/**
	 * Banner view assigned in onCreate and driven through pause, resume and destroy by the
	 * lifecycle methods.
	 */
	private AdView mAdView;

	/**
	 * Checks four permissions in a fixed order and sends a request for each one not yet granted,
	 * but only when shouldShowRequestPermissionRationale is false. That holds before the first
	 * prompt and after the user has asked not to be asked again, so a permission denied once is
	 * not requested again from here. After a grant, onRequestPermissionsResult calls this method
	 * again so that any permission still missing gets its turn.
	 */
	private void requestPermissions() {

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_PHONE_STATE },
						MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
			}
		}

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.PROCESS_OUTGOING_CALLS) != PackageManager.PERMISSION_GRANTED) {
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.PROCESS_OUTGOING_CALLS)) {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.PROCESS_OUTGOING_CALLS },
						MY_PERMISSIONS_REQUEST_PROCESS_OUTGOING_CALLS);
			}
		}

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECEIVE_SMS)) {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.RECEIVE_SMS },
						MY_PERMISSIONS_REQUEST_PROCESS_RECEIVE_SMS);
			}
		}

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

			if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA },
						MY_PERMISSIONS_REQUEST_PROCESS_CAMERA);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case MY_PERMISSIONS_REQUEST_READ_PHONE_STATE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				L.p(TAG, "MY_PERMISSIONS_REQUEST_READ_PHONE_STATE granted!!!");
				// Permission Granted, ask for the next one
				requestPermissions();
			}
			break;
		case MY_PERMISSIONS_REQUEST_PROCESS_OUTGOING_CALLS:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				L.p(TAG, "MY_PERMISSIONS_REQUEST_PROCESS_OUTGOING_CALLS granted!!!");
				// Permission Granted, ask for the next one
				requestPermissions();
			}
			break;

		case MY_PERMISSIONS_REQUEST_PROCESS_RECEIVE_SMS:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				L.p(TAG, "MY_PERMISSIONS_REQUEST_PROCESS_RECEIVE_SMS granted!!!");
				// Permission Granted, ask for the next one
				requestPermissions();
			}
			break;

		case MY_PERMISSIONS_REQUEST_PROCESS_CAMERA:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				L.p(TAG, "MY_PERMISSIONS_REQUEST_PROCESS_CAMERA granted!!!");
				// Permission Granted, ask for the next one
				requestPermissions();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Stores the chosen start time as a zero-padded HHmm string: 7 and 5 become "0705", 22 and 30
	 * become "2230". It also writes hour and minute back into the shared fields.
	 */
	private TimePickerDialog.OnTimeSetListener startTimePickerListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
			hour = selectedHour;
			minute = selectedMinute;
			L.p(TAG, "hour : minute >>> " + hour + ":" + minute);
			// Each ternary yields either an int or a String, so its type is Object. The empty
			// string in the middle turns the + into string concatenation; without it, two Object
			// operands could not be joined with +. For example, 12 and 45 give "1245".
			mpd.setAlarmProhibitionStartTime((hour > 9 ? hour : "0" + hour) + "" + (minute > 9 ? minute : "0" + minute));
			mpd.commit(); // apply changed value

			// Reads the value back from mpd after commit, so the label shows exactly what was
			// stored.
			tvStartTime.setText(mpd.getAlarmProhibitionStartTime().substring(0, 2) + ":"
					+ mpd.getAlarmProhibitionStartTime().substring(2));
		}
	};

	/**
	 * Mirrors the start listener for the end time; it also overwrites hour and minute, so
	 * whichever picker was used last seeds the other picker if that one has not been created yet.
	 */
	private TimePickerDialog.OnTimeSetListener endTimePickerListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
			hour = selectedHour;
			minute = selectedMinute;
			L.p(TAG, "hour : minute >>> " + hour + ":" + minute);
			// Same padding as the start time: 6 and 0 become "0600", which the label shows as
			// "06:00".
			mpd.setAlarmProhibitionEndTime((hour > 9 ? hour : "0" + hour) + "" + (minute > 9 ? minute : "0" + minute));
			mpd.commit(); // apply changed value

			tvEndTime.setText(mpd.getAlarmProhibitionEndTime().substring(0, 2) + ":"
					+ mpd.getAlarmProhibitionEndTime().substring(2));
		}
	};

	/**
	 * Stores the raw EXTRA_LEVEL in the static CallFlashApplication.CURR_BATTERY_LEVEL, or 0 when
	 * the extra is missing; this receiver updates it only between the registration in onCreate and
	 * the unregistration in onDestroy.
	 */
	private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			CallFlashApplication.CURR_BATTERY_LEVEL = level;
		}
	};
}
