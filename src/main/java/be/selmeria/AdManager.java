/*
 * Drives the activity's banner ad view: it loads an ad and passes pause, resume and destroy on
 * from the activity lifecycle. When the layout has no ad view, every method does nothing.
 */
package be.selmeria;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

class AdManager
{
    private final MainActivity activity;
    private final AdView adView;

    AdManager(MainActivity activity)
    {
        this.activity = activity;
        this.adView = activity.findViewById(R.id.main_adView);
    }

    void loadAds()
    {
        if(adView == null) return;
        // The SDK is initialized and the ad is requested 100 ms later on the view's message queue,
        // not during this call.
        adView.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                MobileAds.initialize(activity, activity.getString(R.string.admob_app_id));

                AdRequest adRequest = new AdRequest.Builder()
                        .addTestDevice("YOUR_TEST_DEVICE_ID")
                        .build();
                adView.loadAd(adRequest);
            }
        }, 100);
    }

    void pauseAds()
    {
        if(adView != null) adView.pause();
    }

    void resumeAds()
    {
        if(adView != null) adView.resume();
    }

    void destroyAds()
    {
        if(adView != null) adView.destroy();
    }
}
