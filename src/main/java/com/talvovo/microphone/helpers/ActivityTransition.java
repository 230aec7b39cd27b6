package com.talvovo.microphone.helpers;

import android.app.Activity;

import com.talvovo.microphone.MicrophoneLayouts;

import java.lang.reflect.Method;

public class ActivityTransition
{
    public static void overrideTransition(Activity activity, int enterAnim, int exitAnim)
    {
        // Below level 5 the call is skipped and the system transition plays.
        if (MicrophoneLayouts.SdkInfo.sdkLevel >= 5)
        {
            try
            {
                // overridePendingTransition exists only from API level 5, so it is looked up by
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
