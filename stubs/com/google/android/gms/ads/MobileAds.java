/*
 * Only logs; no SDK starts.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Mobile Ads SDK start: no ad service is reached.
 */
public final class MobileAds
{
    public static void initialize(Context context, String appId)
    {
        Log.i("MobileAds", "initialize " + appId);
    }
}
