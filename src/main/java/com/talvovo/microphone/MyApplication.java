/*
 * Records once, at startup, whether the app's flags mark it debuggable, and Logger reads this to
 * decide whether to log.
 */
package com.talvovo.microphone;

import android.app.Application;
import android.content.pm.ApplicationInfo;

public class MyApplication extends Application {

    private static boolean debuggable = false;

    @Override
    public void onCreate() {
        super.onCreate();
        debuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }

    public static boolean isDebuggable() {
        return debuggable;
    }

}
