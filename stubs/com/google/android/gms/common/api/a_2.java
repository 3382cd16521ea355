/*
 * Declares only a marker client interface and its abstract builder.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Looper;

/**
 * Stand-in for the Play services API description under its obfuscated name: only the client
 * builder type and the client type that com.google.android.gms.b.b names.
 */
public final class a_2
{
    /** A connected API client. */
    public interface f
    {
    }

    /** Builds the client of an API. */
    public static abstract class a_3
    {
        public abstract f a(Context context, Looper looper, com.google.android.gms.common.internal.g clientSettings, Object apiOptions, com.google.android.gms.common.api.f.a_2 connectionCallbacks, com.google.android.gms.common.api.f.b connectionFailedListener);
    }
}
