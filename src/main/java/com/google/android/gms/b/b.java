/*
 * Builds a client for the API framework by passing the context, looper, client settings and the
 * two connection callbacks straight to a new gl instance, so each call returns a fresh object.
 */
package com.google.android.gms.b;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.internal.b.gl;

final class b extends com.google.android.gms.common.api.a_2.a_3 {

    @Override
    public final com.google.android.gms.common.api.a_2.f a(Context context, Looper looper, com.google.android.gms.common.internal.g clientSettings, Object apiOptions, com.google.android.gms.common.api.f.a_2 connectionCallbacks, com.google.android.gms.common.api.f.b connectionFailedListener) {
        return new gl(context, looper, clientSettings, connectionCallbacks, connectionFailedListener);
    }
}
