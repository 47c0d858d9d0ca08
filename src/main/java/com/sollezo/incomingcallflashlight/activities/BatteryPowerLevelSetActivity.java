/*
 * Lets the user pick the battery percentage stored as the disable-alarm level, showing it live as
 * it changes. onCreate wires the navigation back arrow and the OK button to go back. It then loads
 * the stored level into both labels and the seek bar, and attaches a listener that rewrites the
 * labels and commits the new level to preferences on every progress change. A banner ad request is
 * built and loaded at the end of onCreate. onDestroy clears the shared IS_HANDLER_ON flag on
 * CallFlashApplication.
 */
package com.sollezo.incomingcallflashlight.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.sollezo.incomingcallflashlight.CallFlashApplication;
import com.sollezo.incomingcallflashlight.R;
import com.sollezo.incomingcallflashlight.common.MyPreferenceData;
import com.sollezo.incomingcallflashlight.utils.L;

public class BatteryPowerLevelSetActivity extends Activity {
    /**
     * Scale between seek bar progress and stored percentage; at 1, a progress of 30 is stored and
     * shown as 30%.
     */
    private final static int MULTIPLY_VALUE = 1;

    private static final String TAG = BatteryPowerLevelSetActivity.class.getSimpleName();
    private static final String TAG_ON = "[ Turn On ]";
    private static final String TAG_OFF = "[ Turn Off ]";

    private MyPreferenceData mpd;

    private CallFlashApplication cfa;

    private AdView mAdView;

    private TextView tvPreferredBatteryPowerLevel;
    private LinearLayout llOk;
    private SeekBar seekbarBatteryPowerLevel;
    private TextView tvBatteryAlarmInfoPowerLevel;

    private Thread thread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.battery_power_level_set);

        View view = findViewById(R.id.ic_navigation_bar);
        // The back arrow is made visible and calls onBackPressed, so it acts like the system back
        // key.
        view.findViewById(R.id.tv_navigation_bar_left).setVisibility(View.VISIBLE);
        view.findViewById(R.id.tv_navigation_bar_left).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView) view.findViewById(R.id.tv_navigation_title)).setText(getString(R.string.battery_power_level));

        mpd = new MyPreferenceData(this);

        tvPreferredBatteryPowerLevel = (TextView) findViewById(R.id.tv_preferred_battery_power_level);
        // Before the first move the label uses a literal "%"; onProgressChanged then switches to
        // the unit_percentage string.
        tvPreferredBatteryPowerLevel.setText(mpd.getDisableAlarmBatteryPowerLevel() + " " + "%");
        llOk = (LinearLayout) findViewById(R.id.ll_ok);
        llOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        tvBatteryAlarmInfoPowerLevel = (TextView) findViewById(R.id.tv_battery_alarm_info_power_level);
        // Same level and scaling as the label above, wrapped in the two info strings.
        tvBatteryAlarmInfoPowerLevel.setText( getString(R.string.battery_power_level_info1)
                + " " + (mpd.getDisableAlarmBatteryPowerLevel() * MULTIPLY_VALUE) + getString(R.string.unit_percentage)
                + " " + getString(R.string.battery_power_level_info2));

        seekbarBatteryPowerLevel = (SeekBar) findViewById(R.id.seekbar_battery_power_level);
        // Progress is set before the listener is attached, so this initial value is not written
        // back to preferences.
        seekbarBatteryPowerLevel.setProgress(mpd.getDisableAlarmBatteryPowerLevel() / MULTIPLY_VALUE);
        seekbarBatteryPowerLevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progress = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                progress = progressValue;

                tvPreferredBatteryPowerLevel.setText( (progressValue * MULTIPLY_VALUE) + getString(R.string.unit_percentage));
                tvBatteryAlarmInfoPowerLevel.setText(  getString(R.string.battery_power_level_info1)
                        + " " + (progressValue * MULTIPLY_VALUE) + getString(R.string.unit_percentage)
                        + " " + getString(R.string.battery_power_level_info2));

                // Every progress step, including each step of a drag, is committed at once, so the
                // level is saved even if the user leaves without pressing OK.
                mpd.setDisableAlarmBatteryPowerLevel(progressValue * MULTIPLY_VALUE);
                mpd.commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                L.e(TAG, "onStartTrackingTouch....");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                L.e(TAG, "onStopTrackingTouch.... called...");
            }
        });

        // 애드몹
        MobileAds.initialize(this, getString(R.string.banner_ad_unit_id));

        // Gets the ad view defined in the layout.
        mAdView = (AdView) findViewById(R.id.ad_view);

        // Create an ad request. Check logcat output for the hashed device ID to
        // get test ads on a physical device. e.g.
        // "Use AdRequest.Builder.addTestDevice("ABCDEF012345") to get test ads on this device."
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("0B0A11974C3D3855BE7A855429C77F39")
                .build();

        // Start loading the ad in the background.
        mAdView.loadAd(adRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // IS_HANDLER_ON is static, so this assignment reaches the field shared through
        // CallFlashApplication and the cfa reference itself is not read.
        cfa.IS_HANDLER_ON = false;
    }
}
