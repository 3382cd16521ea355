/*
 * Keeps only the last test device id, unlike Mobile Ads.
 */
package com.google.android.gms.ads;

/**
 * Stand-in for the Mobile Ads request: it only carries the test device id.
 */
public final class AdRequest
{
    private final String testDevice;

    private AdRequest(String testDevice)
    {
        this.testDevice = testDevice;
    }

    String getTestDevice()
    {
        return testDevice;
    }

    public static final class Builder
    {
        private String testDevice;

        public Builder addTestDevice(String deviceId)
        {
            testDevice = deviceId;
            return this;
        }

        public AdRequest build()
        {
            return new AdRequest(testDevice);
        }
    }
}
