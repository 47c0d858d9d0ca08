/*
 * Lets the user tune how a flashlight blinks for a received SMS, and test the pattern. Each of the
 * three seek bars writes its value into MyPreferenceData and commits it on every change. The two
 * duration bars store progress times MULTIPLY_VALUE, and the count bar stores progress unchanged.
 * Tapping the start layout resets the test and starts MyMsgThread, which sends one message to
 * smsHandler. The handler posts smsRunnable, and from then on turnOnLEDLightForSMS and
 * turnOffLEDLightForSMS hand off to each other through two CountDownTimers until the count runs
 * out or cfa.IS_HANDLER_ON becomes false. Below Android M the light is driven through the shared
 * Camera from cfa; from M on it uses CameraManager torch mode.
 */
package com.sollezo.incomingcallflashlight.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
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

public class SMSAlarmSetActivity extends Activity {
    private static final String TAG = SMSAlarmSetActivity.class.getSimpleName();

    private static final String TAG_ON = "[ Turn On ]";
    private static final String TAG_OFF = "[ Turn Off ]";

    /**
     * Converts between seek bar progress and the stored duration in milliseconds: progress 15 is
     * stored as 1500, and 1500 / 100 gives back 15.
     */
    private static final int MULTIPLY_VALUE = 100;

    private TextView tvSmsLightOnAndOffCount;
    private TextView tvReceivedSmsAlarmLightOnDurationTitle;
    private TextView tvReceivedSmsAlarmLightOffDurationTitle;
    private SeekBar seekbarLightOnDuration;
    private SeekBar seekbarLightOffDuration;
    private SeekBar seekbarLightOnAndOffCount;
    private LinearLayout llStartTest;
    private LinearLayout llEndTest;
    private CallFlashApplication cfa;

    /**
     * Refreshed from cfa.cam on every turnOn and turnOff below M, so it always reflects the
     * application's current Camera.
     */
    private Camera cam;
    /**
     * Set only in turnOn, so the M-and-later branch of turnOff relies on an earlier turnOn having
     * stored it.
     */
    private CameraManager cm;
    private String[] cameraIds = null;
    private MyPreferenceData mpd;

    /**
     * Value of msg.what that smsHandler switches on.
     */
    private final int MESSAGE_LED_LIGHT_BLINK = 1;
    private final int MESSAGE_LED_LIGHT_STOP = 2;

    private Thread thread;

    /**
     * Kept in fields so that a new test can cancel timers left running by an earlier one.
     */
    private CountDownTimer cdtOn;
    private CountDownTimer cdtOff;

    private AdView mAdView;

    /**
     * Counts the on phases started in the current test; turnOnLEDLightForSMS post-increments it
     * and resets it to 0 when the count is reached.
     */
    private int cnt = 0;

    /**
     * This handler is created in a field initializer on the main thread, so it posts to the main
     * looper. smsRunnable and the CountDownTimers it creates therefore run there, even though the
     * start message comes from MyMsgThread.
     */
    Handler smsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_LED_LIGHT_BLINK:
                    // The first on phase is delayed by getIncomingCallFlashLightOnDuration, not by
                    // the SMS on duration that later phases use.
                    smsHandler.postDelayed(smsRunnable, mpd.getIncomingCallFlashLightOnDuration());
                    break;

                case MESSAGE_LED_LIGHT_STOP:
                    // This removes only an smsRunnable that is still waiting. A timer chain that has
                    // already started continues.
                    smsHandler.removeCallbacks(smsRunnable);
                    break;
            }
        }
    };

    private Runnable smsRunnable = new Runnable() {
        @Override
        public void run() {
            turnOnLEDLightForSMS();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sms_receivced_set);

        View titleView = findViewById(R.id.ic_navigation_bar);

        titleView.findViewById(R.id.tv_navigation_bar_left).setVisibility(View.VISIBLE);
        titleView.findViewById(R.id.tv_navigation_bar_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        ((TextView) titleView.findViewById(R.id.tv_navigation_title)).setText(getString(R.string.message_received_set_title));

        // SharedPreference 데이터를 다루는 클래스
        mpd = new MyPreferenceData(this);

        /***************************************
         * 문자 수신 설정값 표시
         ***************************************/
        tvReceivedSmsAlarmLightOnDurationTitle = (TextView) findViewById(R.id.tv_received_sms_alarm_light_on_duration);
        // Shows the stored milliseconds followed by the time_unit string.
        tvReceivedSmsAlarmLightOnDurationTitle.setText(mpd.getReceivedSmsFlashLightOnDuration()+getString(R.string.time_unit));
        tvReceivedSmsAlarmLightOffDurationTitle = (TextView) findViewById(R.id.tv_received_sms_alarm_light_off_duration);
        tvReceivedSmsAlarmLightOffDurationTitle.setText(mpd.getReceivedSmsFlashLightOffDuration()+getString(R.string.time_unit));
        tvSmsLightOnAndOffCount = (TextView) findViewById(R.id.tv_sms_light_on_and_off_count);
        // The first display appends the literal "회", while later updates from the listener use
        // sms_led_light_repeat_count_unit.
        tvSmsLightOnAndOffCount.setText(mpd.getReceivedSmsFlashLightBlinkingCount()+"회");

        // Start test LinearLayout
        llStartTest = (LinearLayout) findViewById(R.id.ll_start_test);
        llStartTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                blinkingLEDLightForSMS();
            }
        });

        // End test LinearLayout
        llEndTest = (LinearLayout) findViewById(R.id.ll_end_test);
        llEndTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is cleared before turnOff, so a timer that finishes later turns nothing
                // on and starts no further timer.
                cfa.IS_HANDLER_ON = false;
                turnOff();
            }
        });

        /***************************************
         * 문자 수신 플래쉬 점등 시간
         ***************************************/
        seekbarLightOnDuration = (SeekBar) findViewById(R.id.seekbar_light_on_duration);
        // setProgress runs before the listener is attached, so the restored value is not written
        // back. Integer division drops any remainder: a stored 1550 shows as progress 15.
        seekbarLightOnDuration.setProgress(mpd.getReceivedSmsFlashLightOnDuration() / MULTIPLY_VALUE);
        seekbarLightOnDuration.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progress = 0;
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Fires for drags and for programmatic changes alike, because the fromUser flag is
                // ignored. Every step is committed immediately; for example, progress 7 stores
                // 700.
                progress = i;
                tvReceivedSmsAlarmLightOnDurationTitle.setText((progress * MULTIPLY_VALUE) + getString(R.string.time_unit));
                mpd.setReceivedSmsFlashLightOnDuration(progress * MULTIPLY_VALUE);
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

        /***************************************
         * 문자 수신 플래쉬 꺼짐 시간
         ***************************************/
        seekbarLightOffDuration = (SeekBar) findViewById(R.id.seekbar_light_off_duration);
        seekbarLightOffDuration.setProgress(mpd.getReceivedSmsFlashLightOffDuration() / MULTIPLY_VALUE);
        seekbarLightOffDuration.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progress = 0;
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                progress = i;
                tvReceivedSmsAlarmLightOffDurationTitle.setText((progress * MULTIPLY_VALUE) + getString(R.string.time_unit));
                mpd.setReceivedSmsFlashLightOffDuration(progress * MULTIPLY_VALUE);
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

        /***************************************
         * 문자 수신 플래쉬 점등+꺼짐 회수
         ***************************************/
        seekbarLightOnAndOffCount = (SeekBar) findViewById(R.id.seekbar_light_on_and_off_count);
        // The count is not scaled, so progress and the stored value are equal.
        seekbarLightOnAndOffCount.setProgress(mpd.getReceivedSmsFlashLightBlinkingCount());
        seekbarLightOnAndOffCount.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progress = 0;
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                progress = i;
                tvSmsLightOnAndOffCount.setText(progress + getString(R.string.sms_led_light_repeat_count_unit));
                // A count of 0 makes the first turnOnLEDLightForSMS call find 0 > 0 false, so the
                // test ends without lighting the LED.
                mpd.setReceivedSmsFlashLightBlinkingCount(progress);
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

        /***************************************
         * AdMob Initialization
         ***************************************/
        MobileAds.initialize(this, getString(R.string.banner_ad_unit_id));
        mAdView = (AdView) findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .build();

        mAdView.loadAd(adRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the flag so that pending timers stop chaining, then turns the light off.
        cfa.IS_HANDLER_ON = false;
        turnOff();
    }

    /**
     * turn led lights on
     */
    private void turnOn() {
        // Turning on does nothing unless a test is active, so a timer that fires after the test
        // has ended cannot relight the LED.
        if(cfa.IS_HANDLER_ON) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                L.p(TAG_ON, "######################### 마시멜로 이하 버전 #########################");
                cam = cfa.cam;
                if (cam == null) {
                    return;
                }
                // Torch mode is set on the parameters first, and the preview is started
                // afterwards.
                Camera.Parameters params = cam.getParameters();
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                cam.setParameters(params);
                cam.startPreview();
            } else {
                L.p(TAG_ON, "######################### 마시멜로 #########################");
                cm = (CameraManager) getSystemService(CAMERA_SERVICE);
                setLedLightCondition(true);
            }
        }
    }

    /**
     * turn led lights off
     */
    private void turnOff() {
        // Unlike turnOn, this is not gated by the flag, so it always tries to switch the light
        // off.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            L.p(TAG_OFF, "######################### 마시멜로 이하 버전 #########################");
            cam = cfa.cam;
            if (cam == null) {
                return;
            }
            Camera.Parameters params = cam.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            cam.setParameters(params);
            cam.stopPreview();
        } else {
            L.p(TAG_OFF, "######################### 마시멜로 #########################");
            setLedLightCondition(false);
        }
    }

    /**
     * 테스트용으로 led를 깜빡거리게 만듬
     */
    private void blinkingLEDLightForSMS() {
        // A new test counts from zero and replaces whatever an earlier test left pending.
        cnt = 0;
        // Only a runnable that is still queued is removed here; the timers are cancelled
        // separately below.
        smsHandler.removeCallbacks(smsRunnable);
        if (cdtOn != null) {
            cdtOn.cancel();
        }
        if (cdtOff != null) {
            cdtOff.cancel();
        }
        // Set before the thread starts, so the first turnOn call passes its flag check.
        cfa.IS_HANDLER_ON = true;
        thread = new Thread(new MyMsgThread());
        thread.start();
    }

    /**
     * 수신 메시지에 의한 led 점등 표시 - 1
     * 설정 횟수가 남아 있으면 led를 켜고, 점등 시간 후 꺼지도록 타이머를 건다
     */
    private void turnOnLEDLightForSMS() {
        boolean isGoOn =false;
        L.p(TAG, "##### --------- ON --------- #####");
        /**
         * 0부터 시작, 횟수 설정값보다 작을때
         */
        if(mpd.getReceivedSmsFlashLightBlinkingCount() > cnt++) {
            isGoOn = true;
        }

        L.p(TAG, "is go on = " + isGoOn + ", blinking count = " + mpd.getReceivedSmsFlashLightBlinkingCount() + ", current count = " + (cnt-1));

        if(isGoOn) {
            turnOn();
        } else {
            // Clearing the flag here makes the check below fail, so no timer is started and the
            // chain stops.
            cfa.IS_HANDLER_ON = false;
            cnt = 0;
        }

        L.e("--------------------", "mpd.getReceivedSmsFlashLightOnDuration() = " + mpd.getReceivedSmsFlashLightOnDuration());

        // With an on duration of 0, no timer schedules the off phase, so the LED turned on above
        // stays on.
        if(cfa.IS_HANDLER_ON && mpd.getReceivedSmsFlashLightOnDuration() != 0 && isGoOn) {
            // The 1000 ms tick interval has no effect, because onTick is empty; only onFinish
            // matters. An on duration of 500 calls onFinish after about 500 ms.
            cdtOn = new CountDownTimer(mpd.getReceivedSmsFlashLightOnDuration(), 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
					cdtOn.cancel();
                    // Hands control to the off phase, which schedules the next on phase in turn.
                    turnOffLEDLightForSMS();
                }

            }.start();
        }
    }

    /**
     * 수신 메시지에 의한 led 점등 표시 - 2
     * led를 끄고, 꺼짐 시간 후 다시 켜도록 타이머를 건다
     */
    private void turnOffLEDLightForSMS() {
        L.p(TAG, "##### --------- OFF --------- #####");

        // The light is turned off before the flag check, so the last off phase of a test still
        // darkens the LED.
        turnOff();

        L.e("--------------------", "mpd.getReceivedSmsFlashLightOffDuration() = " + mpd.getReceivedSmsFlashLightOffDuration());

        // An off duration of 0, or a cleared flag, ends the chain here with the light off.
        if(cfa.IS_HANDLER_ON && mpd.getReceivedSmsFlashLightOffDuration() != 0) {
            cdtOff = new CountDownTimer(mpd.getReceivedSmsFlashLightOffDuration(), 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    cdtOff.cancel();
                    // Re-enters the on phase, which counts this cycle and decides whether another
                    // one runs.
                    turnOnLEDLightForSMS();
                }

            }.start();
        }
    }

    /**
     * 마시멜로 버전 이상의 camera2 API 사용하는 경우
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void setLedLightCondition(boolean goingToTurnOn) {
        try {
            // Every camera reporting a flash is switched, not only the first one found.
            for (String id : cm.getCameraIdList()) {
                CameraCharacteristics characteristics = cm.getCameraCharacteristics(id);
                Boolean flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if(flashAvailable) {
                    cm.setTorchMode(id, goingToTurnOn);
                }
            }
        } catch (Exception e) {
            Log.e("Error", e.getMessage());
        }
    }

    /**
     * Sends one start message, then ends: its looper is quit before it runs, as nothing is posted
     * to it.
     */
    class MyMsgThread extends Thread {
        @Override
        public void run() {
            // obtainMessage binds the message to smsHandler, so it is handled on that handler's
            // main-thread looper rather than on this thread.
            Message msg = smsHandler.obtainMessage(MESSAGE_LED_LIGHT_BLINK);
            smsHandler.sendMessage(msg);

            try {
                Thread.sleep(0);
            } catch (InterruptedException e) {
                L.p(TAG, "InterruptedException occurred...");
                e.printStackTrace();
            } catch(Exception e) {
                L.p(TAG, "Exception occurred...");
                e.printStackTrace();
            }
            Looper.prepare();
            Looper.myLooper().quit();
            Looper.loop();
        }
    }
}
