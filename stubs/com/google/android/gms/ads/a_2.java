package com.google.android.gms.ads;

/**
 * Stand-in for the AdMob interstitial listener: a() is the close report, b() and c() the other
 * events the app overrides.
 */
public abstract class a_2 {
    public void a() {
    }

    public void b() {
    }

    public void c() {
    }
}
