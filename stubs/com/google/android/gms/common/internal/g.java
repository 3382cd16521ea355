package com.google.android.gms.common.internal;

/**
 * Stand-in for the Play services client settings under their obfuscated name: no settings are
 * held.
 */
public final class g
{
}
