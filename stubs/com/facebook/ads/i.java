package com.facebook.ads;

/**
 * Stand-in for the Facebook interstitial listener: a(ad) loaded, a(ad, error) failed, e(ad)
 * dismissed; b..d are the other events.
 */
public interface i {
    void a(a_2 ad);

    void a(a_2 ad, c error);

    void b(a_2 ad);

    void c(a_2 ad);

    void d(a_2 ad);

    void e(a_2 ad);
}
