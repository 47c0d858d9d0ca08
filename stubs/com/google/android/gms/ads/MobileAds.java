/*
 * Stand-in for the mobile ads SDK's MobileAds, which is not rebuilt here: initialize does nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }
}
