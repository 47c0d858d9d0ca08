/*
 * Sets up process-wide state once at startup and keeps it in static fields that activities read
 * directly. onCreate derives the debug flag from the debuggable bit of the application info and
 * hands it to the logger. It records the package version and captures the app context, the
 * preference helper and the display language. It then acquires camera access: below API 23 it
 * opens the legacy camera once so activities can reuse cam, and from API 23 it keeps the
 * CameraManager and its camera id list. Finally it creates a Handler whose callback logs each
 * message it receives.
 */
package com.sollezo.incomingcallflashlight;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.sollezo.incomingcallflashlight.common.MyPreferenceData;
import com.sollezo.incomingcallflashlight.utils.L;

import java.util.Locale;

public class CallFlashApplication extends Application {
    private static final String TAG = CallFlashApplication.class.getSimpleName();
    /**
     * Set in onCreate from the debuggable flag, so it reads false until the application has been
     * created.
     */
    public static boolean DEBUG = false;

    private static MyPreferenceData mpd;

    private static PackageInfo verInfo;
    private static PackageManager packageManager;
    /**
     * These keep the placeholder values "unspecified" and -1 when the package lookup in onCreate
     * fails.
     */
    public static String mVersionName = "unspecified";
    public static int mVersionCode = -1;

    /**
     * cm and cameraIds are filled only on API 23 and later, and cam only below it; the other side
     * stays null.
     */
    public static CameraManager cm;
    public static Camera cam;
    public static String[] cameraIds = null;
    private static Context context;

    public static int BLINK_TIME_DELAY = 1;
    /**
     * Shared flag for the torch blink test: PhoneCallAlarmSetActivity sets it on start and clears
     * it on end and on pause, and BatteryPowerLevelSetActivity clears it in onDestroy.
     */
    public static boolean IS_HANDLER_ON = false;

    public static int CURR_BATTERY_LEVEL = 50;

    public static String language = "en";

    /**
     * Instance constant, compared against msg.what in the handler callback below.
     */
    public final int MESSAGE_LED_LIGHT_BLINK = 1;
    public static Handler handler;
    private int cnt = 0;

    @Override
    public void onCreate() {
        super.onCreate();

        // flags & FLAG_DEBUGGABLE is non-zero only for a debuggable build, so release builds get
        // DEBUG false and logging switched off.
        DEBUG = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        L.LOG_ON = DEBUG;

        L.p(TAG, "========================= Application onCreate() =========================");

        // set App Version
        try {
            packageManager = getPackageManager();
            // Flag 0 asks only for the basic package fields; a NameNotFoundException leaves the
            // version placeholders in place.
            verInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            mVersionName = verInfo.versionName;
            mVersionCode = verInfo.versionCode;

            L.p(TAG, "VERSION_NAME: " + mVersionName);
            L.p(TAG, "VERSION_CODE: " + mVersionCode);
        } catch (PackageManager.NameNotFoundException e) {
            L.p(TAG, "NameNotFoundException: ", e);
        } catch (Exception e) {
            L.p(TAG, "Exception : ", e);
        }

        context = getApplicationContext();

        mpd = new MyPreferenceData(getApplicationContext());

        // Lowercase language code of the default locale, such as "en", read once here, so a later
        // locale change is not picked up until the process restarts.
        language = Locale.getDefault().getLanguage();
        L.p(TAG, "Display Language = [" + language + "]");

        // Below API 23 the legacy camera is opened here once and shared; activities reuse cam
        // instead of opening their own. It stays null where there is no back camera or another
        // app holds it, and the torch is then left alone.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // lower than marshmallow

            try {
                cam = Camera.open();
            } catch (RuntimeException e) {
                L.p(TAG, "Camera.open failed: ", e);
            }
        } else {
            // marshmallow

            try {
                cm = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
                // Any failure is swallowed and leaves cameraIds null, so readers must null-check
                // it.
                cameraIds = cm.getCameraIdList();
            } catch (Exception e) {
            }
        }

        // handler
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // The Handler is built without a Looper argument, so it binds to the thread
                // running onCreate, the main thread.
                L.p(TAG, "msg = " + msg);

                if (msg.what == MESSAGE_LED_LIGHT_BLINK) {
                    L.p(TAG, "what == MESSAGE_LED_LIGHT_BLINK");

                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            cnt++;
                            L.e(TAG, "runnable... cnt = " + cnt);

                            if (cnt % 2 == 1) {
                                // odd
                                L.e(TAG, "cnt is odd");
                            } else {
                                // even
                                L.e(TAG, "cnt is even");
                            }

                            // BLINK_TIME_DELAY is in seconds: the default 1 gives a delay of 1 *
                            // 1000 = 1000 ms.
                            handler.postDelayed(this, BLINK_TIME_DELAY * 1000);
                        }
                    };
                } else {
                    // Any what value other than MESSAGE_LED_LIGHT_BLINK is only logged.
                    L.p(TAG, "what != MESSAGE_LED_LIGHT_BLINK");
                }

                // Returning false lets the Handler also run its own handleMessage after this
                // callback.
                return false;
            }
        });
    }
}
