package com.facebook.ads;

/**
 * Stand-in for a Facebook ad as its listener receives it.
 */
public interface Ad {
}
