/*
 * Writes to android.util.Log under a tag taken from each class's simple name, and drops every
 * message unless a shared static flag is set. Each construction re-reads
 * MyApplication.isDebuggable() into that flag, so all Logger instances follow the value seen by
 * the newest one.
 */
package com.talvovo.microphone;

import android.util.Log;

public class Logger {
    private final String tag;
    private static boolean enabled = false;

    public Logger(Class<?> clazz) {
        tag = clazz.getSimpleName();
        enabled = com.talvovo.microphone.MyApplication.isDebuggable();
    }

    public void debug(String message) {
        if (enabled) {
            Log.d(tag, message);
        }
    }

    public void verbose(String message) {
        if (enabled) {
            Log.v(tag, message);
        }
    }

    public void error(String message) {
        if (enabled) {
            Log.e(tag, message);
        }
    }

    public void info(String message) {
        if (enabled) {
            Log.i(tag, message);
        }
    }

    public void warn(String message) {
        if (enabled) {
            Log.w(tag, message);
        }
    }

    public void error(String message, Throwable throwable) {
        if (enabled) {
            Log.e(tag, message, throwable);
        }
    }

    public void logStackTrace(Throwable throwable) {
        if (enabled) {
            // This prints to standard error, not through Log, so the output carries no tag.
            throwable.printStackTrace();
        }
    }

}
