/*
 * Keeps one process-wide partial wake lock in a static field. The lock is created lazily on the
 * first acquire and shared by every caller, and release drops it only while it is held.
 */
package com.talvovo.microphone.helpers;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds one partial wake lock between acquire and release.
 */
public final class WakeLockHelper
{
    private static PowerManager.WakeLock wakeLock;

    public static synchronized void acquire(Context context)
    {
        if (wakeLock == null)
        {
            PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "microphone:plugin");
            // A non-reference-counted lock means any number of acquire calls are undone by a
            // single release.
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire();
    }

    public static synchronized void release()
    {
        if (wakeLock != null && wakeLock.isHeld())
        {
            wakeLock.release();
        }
    }
}
