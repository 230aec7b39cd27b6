package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the AdMob interstitial: no network and no screen. A load makes one ad ready and
 * show uses it up and reports the close, so the app's own reload runs.
 */
public class h {
    private String unitId;
    private a_2 listener;
    private boolean loaded;

    public h(Context context) {
    }

    /** Sets the ad unit id. */
    public void a(String unitId) {
        this.unitId = unitId;
    }

    /** Sets the listener. */
    public void a(a_2 listener) {
        this.listener = listener;
    }

    /** Loads an ad for the request. */
    public void a(c_2 request) {
        loaded = unitId != null;
    }

    /** Whether an ad is loaded. */
    public boolean a() {
        return loaded;
    }

    /** Shows the loaded ad, which is closed at once. */
    public void b() {
        if (loaded) {
            loaded = false;
            if (listener != null) {
                listener.a();
            }
        }
    }
}
