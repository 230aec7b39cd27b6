/*
 * Answers the host app's QUERY_CONDITION broadcast through the result code. It sets 18 when the
 * action, intent or bundle fails validation. Otherwise it compares the stored state with
 * MicrophoneService.isRunning and answers 16 when the condition holds and 17 when it does not.
 */
package com.talvovo.microphone.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talvovo.microphone.Logger;
import com.talvovo.microphone.services.MicrophoneService;
import com.talvovo.microphone.util.PluginIntents;
import com.talvovo.microphone.util.StateBundle;

public final class PluginQueryReceiver extends BroadcastReceiver
{
    /**
     * Created at the start of onReceive, which setResult relies on because it logs without a null
     * check.
     */
    private static Logger log;

    private void setResult(boolean running)
    {
        log.verbose(String.format("Setting result code...%s", String.valueOf(running)));
        if (running)
        {
            setResultCode(16);
        }
        else
        {
            setResultCode(17);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        boolean running = false;

        if (log == null)
        {
            log = new Logger(getClass());
        }

        log.verbose("Query Recieving...");
        if ("com.twofortyfouram.locale.intent.action.QUERY_CONDITION".equals(intent.getAction()))
        {
            log.verbose("Intent...");
            if (!PluginIntents.isValidIntent(intent, true))
            {
                // An invalid intent or bundle gets 18 without the service state being checked.
                setResultCode(18);
            }
            else
            {
                log.verbose("Intent...ok");
                Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");

                log.verbose("bundle...");
                if (!PluginIntents.isValidBundle(bundle) || !StateBundle.isValidBundle(bundle))
                {
                    setResultCode(18);
                }
                else
                {
                    log.verbose("bundle...ok");
                    int state = bundle.getInt(StateBundle.EXTRA_STATE);

                    log.verbose(String.format("Action: %s", String.valueOf(state)));
                    running = MicrophoneService.isRunning();
                    log.verbose(String.format("Running: %s", String.valueOf(running)));
                    // State 0 holds when the service is not running, and any other state holds
                    // when it is; for example, state 0 with the service running calls
                    // setResult(false) and gives 17.
                    if (state == 0)
                    {
                        setResult(!running);
                    }
                    else
                    {
                        setResult(running);
                    }
                }
            }
        }
        else
        {
            log.verbose("Setting result code...");
            setResultCode(18);
            log.error("invalid intent action!");
            log.info(intent.getAction());
        }
    }
}
