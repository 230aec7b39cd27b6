package com.talvovo.microphone.util;

import android.content.Context;
import android.os.Bundle;

import com.talvovo.microphone.Logger;
import com.talvovo.microphone.MicrophoneLayouts;

public final class StateBundle
{
    public static final String EXTRA_STATE = MicrophoneLayouts.PackageNames.lowerPackage + ".extra.STATE";

    private static final Logger LOGGER = new Logger(PluginIntents.class);

    /**
     * create a bundle according to specified state
     */
    public static Bundle createBundle(Context context, int state)
    {
        final Bundle result = new Bundle();
        // The context argument plays no part in the bundle's contents.
        result.putInt(EXTRA_STATE, state);
        return result;
    }

    /*
     * return whether bundle is valid. return false if bundle is null, it has less/more than one key, key is not EXTRA_STATE,
     * value of EXTRA_STATE is not within [0,2]
     */
    public static boolean isValidBundle(Bundle bundle)
    {

        if (null == bundle)
        {
            LOGGER.warn("bundle is null");
            return false;
        }

        if (!bundle.containsKey(StateBundle.EXTRA_STATE))
        {
            LOGGER.warn("bundle deoes not contain BUNDLE_EXTRA_STATE");
            return false;
        }

        if (1 != bundle.keySet().size())
        {
            LOGGER.warn("bundle key count mismatch");
            return false;
        }

        final int bundleActionId = bundle.getInt(StateBundle.EXTRA_STATE);

        // Only 0, 1 and 2 are accepted.
        if (bundleActionId < 0 || bundleActionId > 2)
        {
            LOGGER.warn("bundle actionId out of range...");
            return false;
        }

        return true;
    }
}
