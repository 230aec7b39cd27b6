package com.facebook.ads;

import android.content.Context;

/**
 * Stand-in for the Facebook interstitial: no network and no screen. A load makes one ad ready
 * and tells the listener; show uses it up and reports the dismissal, so the app's own reload runs.
 */
public class InterstitialAd implements Ad {
    private final String placementId;
    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        if (placementId == null || placementId.length() == 0) {
            if (listener != null) {
                listener.onError(this, new AdError(1002, "no placement id"));
            }
            return;
        }
        loaded = true;
        if (listener != null) {
            listener.onAdLoaded(this);
        }
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    /** Shows the loaded ad, which is dismissed at once. */
    public void show() {
        if (loaded) {
            loaded = false;
            if (listener != null) {
                listener.onInterstitialDismissed(this);
            }
        }
    }
}
