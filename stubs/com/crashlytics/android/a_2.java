package com.crashlytics.android;

/**
 * Stand-in for the Crashlytics entry points under their obfuscated name: they write to the log.
 */
public final class a_2
{
    public static void a(String message)
    {
        Crashlytics.log(message);
    }

    public static void a(Throwable throwable)
    {
        Crashlytics.logException(throwable);
    }
}
