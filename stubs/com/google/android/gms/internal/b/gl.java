/*
 * The constructor copies its five arguments into package-visible final fields without any null
 * checks.
 */
package com.google.android.gms.internal.b;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.a_2;
import com.google.android.gms.common.api.f;
import com.google.android.gms.common.internal.g;

/**
 * Stand-in for a Play services API client under its obfuscated name: it keeps what it is built
 * from and connects to nothing.
 */
public class gl implements a_2.f
{
    final Context context;
    final Looper looper;
    final g clientSettings;
    final f.a_2 connectionCallbacks;
    final f.b connectionFailedListener;

    public gl(Context context, Looper looper, g clientSettings, f.a_2 connectionCallbacks, f.b connectionFailedListener)
    {
        this.context = context;
        this.looper = looper;
        this.clientSettings = clientSettings;
        this.connectionCallbacks = connectionCallbacks;
        this.connectionFailedListener = connectionFailedListener;
    }
}
