package com.talvovo.microphone.helpers;

import android.app.Activity;
import android.os.Build;

import com.talvovo.microphone.MicrophoneLayouts;

import java.lang.reflect.Method;

public class ActivityTransition
{
    public static void overrideTransition(Activity activity, int enterAnim, int exitAnim)
    {
        // Below Eclair the call is skipped and the system transition plays.
        if (MicrophoneLayouts.SdkInfo.sdkLevel >= Build.VERSION_CODES.ECLAIR)
        {
            try
            {
                // overridePendingTransition exists only from Eclair, so it is looked up by
                // reflection. Any failure just leaves the default animation.
                Method overrideTransition = Activity.class.getMethod("overridePendingTransition", Integer.TYPE, Integer.TYPE);
                overrideTransition.invoke(activity, enterAnim, exitAnim);
            }
            catch (Exception e)
            {

            }
        }
    }
}
