/*
 * Only logs; nothing is reported.
 */
package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the Crashlytics crash reporter: no report is sent, each call writes to the log.
 */
public final class Crashlytics
{
    private static final String TAG = "Crashlytics";

    public static void log(String message)
    {
        Log.i(TAG, message);
    }

    public static void logException(Throwable throwable)
    {
        Log.w(TAG, throwable);
    }
}
