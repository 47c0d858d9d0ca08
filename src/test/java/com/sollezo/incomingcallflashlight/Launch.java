package com.sollezo.incomingcallflashlight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as Android does, from AndroidManifest.xml: Robolectric creates the application
 * that the manifest names, then the launcher activity is built from the launch intent and brought
 * to the front. Run it with `mvn test -Dtest=Launch`; it prints what the main screen shows, row by
 * row, with each toggle's drawable in brackets.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /** Starts the launcher activity. A device always has an ANDROID_ID, so one is put first. */
    public static ActivityController<? extends Activity> start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup();
    }

    @Test
    public void mainScreen() throws Exception {
        print(start().get().getWindow().getDecorView());
    }

    private static void print(View view) {
        boolean row = view instanceof LinearLayout && ((LinearLayout) view).getOrientation() == LinearLayout.HORIZONTAL;
        if (view instanceof ViewGroup && !row) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else if (!describe(view).trim().isEmpty()) {
            System.out.println(describe(view).trim());
        }
    }

    private static String describe(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        String text = view instanceof TextView ? ((TextView) view).getText() + " " : "";
        int drawable = view.getBackground() == null ? 0 : shadowOf(view.getBackground()).getCreatedFromResId();
        if (drawable > 0) {
            text += "[" + view.getResources().getResourceEntryName(drawable) + "] ";
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text += describe(((ViewGroup) view).getChildAt(i));
            }
        }
        return text;
    }
}
