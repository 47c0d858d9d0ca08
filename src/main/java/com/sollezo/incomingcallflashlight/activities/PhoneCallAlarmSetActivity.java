/*
 * Configures and tries out the incoming-call flash pattern. Two seek bars set the torch-on and
 * torch-off durations in steps of 100 ms, and start and end buttons run a blink test. The test
 * alternates two CountDownTimers: turnOnLEDLight lights the torch and starts cdtOn, whose finish
 * calls turnOffLEDLight. That method darkens the torch and starts cdtOff, whose finish calls
 * turnOnLEDLight again. The loop continues only while CallFlashApplication.IS_HANDLER_ON is set;
 * the end button and onPause clear it and switch the torch off. Below API 23 the torch is driven
 * through the legacy camera opened by CallFlashApplication, and from API 23 through CameraManager
 * torch mode.
 */
package com.sollezo.incomingcallflashlight.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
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

public class PhoneCallAlarmSetActivity extends Activity {
    private static final String TAG = PhoneCallAlarmSetActivity.class.getSimpleName();
    /**
     * Seek bar progress counts steps of 100 ms: progress 5 is stored and shown as 500, and a
     * stored 750 opens the bar at 750 / 100 = 7.
     */
    private final static int MULTIPLY_VALUE = 100;
    private static final String TAG_ON = "[ Turn On ]";
    private static final String TAG_OFF = "[ Turn Off ]";

    private MyPreferenceData mpd;
    private CameraManager cm;
    /**
     * Below API 23 this is copied from CallFlashApplication.cam on each switch and is never opened
     * here.
     */
    private Camera cam;

    /**
     * Pending timers of the blink loop, kept in fields so a new start press can cancel them.
     */
    private CountDownTimer cdtOn;
    private CountDownTimer cdtOff;
    private final int MESSAGE_LED_LIGHT_BLINK = 1;
    private final int MESSAGE_LED_LIGHT_STOP = 2;
    private String[] cameraIds = null;

    private CallFlashApplication cfa;

    private AdView mAdView;

    private TextView tvIncomingCallAlarmLightOnDurationTitle;
    private LinearLayout llStartTest;
    private LinearLayout llEndTest;
    private TextView tvIncomingCallAlarmLightOffDurationTitle;
    private SeekBar seekbarLightOnDuration;
    private SeekBar seekbarLightOffDuration;

    private Thread thread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_call_set);

        View view = findViewById(R.id.ic_navigation_bar);
        view.findViewById(R.id.tv_navigation_bar_left).setVisibility(View.VISIBLE);
        view.findViewById(R.id.tv_navigation_bar_left).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView) view.findViewById(R.id.tv_navigation_title)).setText(getString(R.string.incoming_call_set_title));

        mpd = new MyPreferenceData(this);

        tvIncomingCallAlarmLightOnDurationTitle = (TextView) findViewById(R.id.tv_incoming_call_alarm_light_on_duration);
        // Labels start from the stored durations with the time_unit string appended.
        tvIncomingCallAlarmLightOnDurationTitle.setText(mpd.getIncomingCallFlashLightOnDuration() + getString(R.string.time_unit));
        tvIncomingCallAlarmLightOffDurationTitle = (TextView) findViewById(R.id.tv_incoming_call_alarm_light_off_duration);
        tvIncomingCallAlarmLightOffDurationTitle.setText(mpd.getIncomingCallFlashLightOffDuration() + getString(R.string.time_unit));

        llStartTest = (LinearLayout) findViewById(R.id.ll_start_test);
        llStartTest.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A cycle that an earlier press left pending is cancelled, so only one runs.
                if (cdtOn != null) {
                    cdtOn.cancel();
                }
                if (cdtOff != null) {
                    cdtOff.cancel();
                }
                // The flag must be set before turnOnLEDLight, because both turnOn and the timer
                // start check it and do nothing while it is false.
                cfa.IS_HANDLER_ON = true;
                turnOnLEDLight();
            }
        });
        llEndTest = (LinearLayout) findViewById(R.id.ll_end_test);
        llEndTest.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing the flag stops the loop: a timer already running still fires once, but
                // turnOn then leaves the torch dark and no new timer is started.
                cfa.IS_HANDLER_ON = false;
                turnOff();
            }
        });

        seekbarLightOnDuration = (SeekBar) findViewById(R.id.seekbar_light_on_duration);
        // Set before the listener is attached, so opening the screen does not rewrite the stored
        // value.
        seekbarLightOnDuration.setProgress(mpd.getIncomingCallFlashLightOnDuration() / MULTIPLY_VALUE);
        seekbarLightOnDuration.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progress = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                progress = progressValue;

                tvIncomingCallAlarmLightOnDurationTitle.setText( (progressValue * MULTIPLY_VALUE) + getString(R.string.time_unit));
                // Committed on every progress step, so a drag saves each intermediate value.
                mpd.setIncomingCallFlashLightOnDuration(progressValue * MULTIPLY_VALUE);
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
        seekbarLightOffDuration = (SeekBar) findViewById(R.id.seekbar_light_off_duration);
        seekbarLightOffDuration.setProgress(mpd.getIncomingCallFlashLightOffDuration() / MULTIPLY_VALUE);
        seekbarLightOffDuration.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progress = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                progress = progressValue;

                tvIncomingCallAlarmLightOffDurationTitle.setText( (progressValue * MULTIPLY_VALUE) + getString(R.string.time_unit));
                // Same scaling by 100 and immediate commit as the on-duration bar.
                mpd.setIncomingCallFlashLightOffDuration(progressValue * MULTIPLY_VALUE);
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
    protected void onPause() {
        super.onPause();

        // Leaving the screen ends any running test and switches the torch off, so it is not left
        // lit while the activity is hidden.
        cfa.IS_HANDLER_ON = false;
        turnOff();
    }

    private void turnOn() {
        L.e(TAG, "----------------- cfa.IS_HANDLER_ON = " + cfa.IS_HANDLER_ON);

        if (cfa.IS_HANDLER_ON) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                L.p(TAG_ON, "######################### 마시멜로 이하 버전 #########################");

                // The shared legacy camera is used; if CallFlashApplication could not open it, the
                // request is skipped.
                cam = cfa.cam;
                if (cam == null) {
                    return;
                }
                Camera.Parameters parameters = cam.getParameters();

                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                cam.setParameters(parameters);
                // Torch mode is applied and then the preview started; turnOff reverses both with
                // FLASH_MODE_OFF and stopPreview.
                cam.startPreview();
            } else {
                L.p(TAG_ON, "######################### 마시멜로 #########################");

                // setLedLightCondition, which turnOff also reaches, uses the cm stored here.
                cm = (CameraManager) getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
                L.p("===========", "111");

                setLedLightCondition(true);
            }
        }
    }

    private void turnOnLEDLight() {
        L.p(TAG, "##### ON #####");
        // turnOn does nothing when the flag is clear, so a timer that fires after the end button
        // leaves the torch dark.
        turnOn();

        L.e("--------------------", "mpd.getIncomingCallFlashLightOnDuration() = " + mpd.getIncomingCallFlashLightOnDuration());

        if (cfa.IS_HANDLER_ON) {
            // An on-duration of 0 starts no timer and the torch stays lit until end or pause; a
            // duration of 500 lights it for 500 ms before turnOffLEDLight runs.
            if (mpd.getIncomingCallFlashLightOnDuration() != 0) {
                // Only onFinish matters here; the 1000 ms tick interval drives an empty onTick.
                cdtOn = new CountDownTimer(mpd.getIncomingCallFlashLightOnDuration(), 1000) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        cdtOn.cancel();
                        turnOffLEDLight();
                    }
                }.start();
            }
        }
    }

    private void turnOff() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // lower than marshmallow
            L.p(TAG_OFF, "######################### 마시멜로 이하 버전 #########################");

            cam = cfa.cam;
            // There is nothing to switch off when the shared legacy camera was never opened.
            if (cam == null) {
                return;
            }
            Camera.Parameters parameters = cam.getParameters();

            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            cam.setParameters(parameters);
            cam.stopPreview();
        } else {
            // marshmallow
            L.p(TAG_OFF, "######################### 마시멜로 #########################");

            setLedLightCondition(false);
        }
    }

    private void turnOffLEDLight() {
        L.p(TAG, "##### OFF #####");
        // turnOff has no flag check, so this phase switches the torch off whatever the flag says.
        turnOff();

        L.e("--------------------", "mpd.getIncomingCallFlashLightOffDuration() = " + mpd.getIncomingCallFlashLightOffDuration());

        if (cfa.IS_HANDLER_ON) {
            // An off-duration of 0 ends the loop with the torch dark; otherwise cdtOff starts the
            // next on phase after that many ms.
            if (mpd.getIncomingCallFlashLightOffDuration() != 0) {
                cdtOff = new CountDownTimer(mpd.getIncomingCallFlashLightOffDuration(), 1000) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        cdtOff.cancel();
                        turnOnLEDLight();
                    }
                }.start();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void setLedLightCondition(boolean isLedLightOn) {
        try {
            // Every camera that reports a flash unit is switched, so on a device with several
            // flash units all of them change.
            for (String cameraId : cm.getCameraIdList()) {
                CameraCharacteristics characteristics = cm.getCameraCharacteristics(cameraId);
                // The characteristic comes back as a Boolean and is unboxed here.
                boolean ledLightAvailability = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (ledLightAvailability) {
                    cm.setTorchMode(cameraId, isLedLightOn);
                }
            }
        } catch (Exception e) {
            // Any exception ends the loop, so ids after the failing one are not switched; the
            // error is only logged.
            Log.e("Error", e.getMessage());
        }
    }
}
