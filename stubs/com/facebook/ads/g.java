package com.facebook.ads;

import android.content.Context;

/**
 * Stand-in for the Facebook interstitial: no network and no screen. A load makes one ad ready
 * and tells the listener; show uses it up and reports the dismissal, so the app's own reload runs.
 */
public class g implements a_2 {
    private final String placementId;
    private i listener;
    private boolean loaded;

    public g(Context context, String placementId) {
        this.placementId = placementId;
    }

    /** Sets the listener. */
    public void a(i listener) {
        this.listener = listener;
    }

    /** Loads an ad. */
    public void a() {
        if (placementId == null || placementId.length() == 0) {
            if (listener != null) {
                listener.a(this, new c(1002, "no placement id"));
            }
            return;
        }
        loaded = true;
        if (listener != null) {
            listener.a(this);
        }
    }

    /** Whether an ad is loaded. */
    public boolean b() {
        return loaded;
    }

    /** Shows the loaded ad, which is dismissed at once. */
    public void c() {
        if (loaded) {
            loaded = false;
            if (listener != null) {
                listener.e(this);
            }
        }
    }
}
