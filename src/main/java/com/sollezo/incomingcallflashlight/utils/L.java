package com.sollezo.incomingcallflashlight.utils;

import android.util.Log;

/**
 * Log wrapper: nothing is written unless LOG_ON is set. p logs at debug level, e at error level.
 */
public class L {
    public static boolean LOG_ON = false;

    public static void p(String tag, Object msg) {
        if (LOG_ON) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void p(String tag, String msg, Throwable tr) {
        if (LOG_ON) {
            Log.d(tag, msg, tr);
        }
    }

    public static void e(String tag, String msg) {
        if (LOG_ON) {
            Log.e(tag, msg);
        }
    }
}
