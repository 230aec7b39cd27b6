package com.google.android.gms.ads;

/**
 * Stand-in for the AdMob ad listener, with the events the app overrides.
 */
public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
