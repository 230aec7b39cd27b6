/*
 * Handles the host app's FIRE_SETTING broadcast. Once the intent and its bundle pass the
 * PluginIntents and StateBundle checks, the stored state value is sent as an action to
 * MicrophoneService, tagged with a source value of 2. A wake lock from WakeLockHelper is held
 * around the startService call. An invalid intent or bundle is dropped without a log entry, and a
 * wrong action is logged as an error.
 */
package com.talvovo.microphone.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talvovo.microphone.Logger;
import com.talvovo.microphone.MicrophoneLayouts;
import com.talvovo.microphone.helpers.WakeLockHelper;
import com.talvovo.microphone.services.MicrophoneService;
import com.talvovo.microphone.util.PluginIntents;
import com.talvovo.microphone.util.StateBundle;

public final class PluginFireReceiver extends BroadcastReceiver
{
    /**
     * Static and created on the first receive, then shared by every instance of this receiver.
     */
    private static Logger log;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (log == null)
        {
            log = new Logger(getClass());
        }

        log.verbose("Fire Recieving...");
        if ("com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent.getAction()))
        {
            log.verbose("Intent...");
            if (PluginIntents.isValidIntent(intent, true))
            {
                log.verbose("Intent...ok");
                Bundle extra = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");

                log.verbose("bundle...");
                // Both validators must accept the bundle; otherwise no service is started.
                if (PluginIntents.isValidBundle(extra) && StateBundle.isValidBundle(extra))
                {
                    log.verbose("bundle...ok");
                    int action = extra.getInt(StateBundle.EXTRA_STATE);
                    log.verbose(String.format("Action: %s", String.valueOf(action)));
                    Intent serviceIntent = new Intent(context, MicrophoneService.class);
                    serviceIntent.putExtra(MicrophoneLayouts.IntentKeys.sourceExtra, 2);
                    serviceIntent.putExtra(MicrophoneLayouts.IntentKeys.actionBase, action);
                    log.verbose("wakelock aquire...");
                    // The lock is held only while startService is called and is released straight
                    // after it returns.
                    WakeLockHelper.acquire(context);
                    log.verbose("wakelock aquire...ok");
                    log.verbose("starting service...");
                    context.startService(serviceIntent);
                    log.verbose("starting service...ok");
                    log.verbose("wakelock release...");
                    WakeLockHelper.release();
                    log.verbose("wakelock release...ok");
                }
            }
        }
        else
        {
            log.error("invalid intent action!");
            log.info(intent.getAction());
        }
    }
}
