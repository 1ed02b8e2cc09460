package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the AdMob (Google Mobile Ads) SDK entry point, which is not served. There is no ad
 * server to reach, so there is nothing to set up.
 */
public class MobileAds {

    public static void initialize(Context context) {
    }
}
