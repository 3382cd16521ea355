/*
 * An empty frame; loadAd only logs, so no ad appears.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

/**
 * Stand-in for the Mobile Ads banner: an empty frame. No ad service is reached and no ad is shown;
 * the banner's lifecycle calls are logged.
 */
public class AdView extends FrameLayout
{
    private static final String TAG = "AdView";

    public AdView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void loadAd(AdRequest request)
    {
        Log.i(TAG, "loadAd, test device " + request.getTestDevice());
    }

    public void resume()
    {
        Log.i(TAG, "resume");
    }

    public void pause()
    {
        Log.i(TAG, "pause");
    }

    public void destroy()
    {
        Log.i(TAG, "destroy");
    }
}
