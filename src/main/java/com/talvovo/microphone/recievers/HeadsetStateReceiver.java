/*
 * Forwards headset plug broadcasts to an optional listener as plugged and microphone flags and
 * logs both; other actions are ignored.
 */
package com.talvovo.microphone.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class HeadsetStateReceiver extends BroadcastReceiver
{
    public interface HeadsetStateListener
    {
        void onHeadsetChanged(boolean pluggedIn, boolean hasMicrophone);
    }

    /**
     * May be null, in which case broadcasts are only logged.
     */
    private HeadsetStateListener listener;

    private void notifyHeadset(boolean plugged, boolean microphone)
    {
        if (listener != null)
        {
            listener.onHeadsetChanged(plugged, microphone);
        }
    }

    /**
     * Replaces any earlier listener; passing null stops notifications.
     */
    public void setListener(HeadsetStateListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (action.compareTo(Intent.ACTION_HEADSET_PLUG) == 0)
        {
            // Missing extras default to 0, so a broadcast without them reads as unplugged and
            // without a microphone.
            boolean plugged = intent.getIntExtra("state", 0) > 0;
            Log.i("Broadcast Receiver", String.format("Headset plugged %s !!!", (plugged ? "IN" : "OUT")));
            boolean microphone = intent.getIntExtra("microphone", 0) > 0;
            Log.i("Broadcast Receiver", String.format("Microphone: %s", (microphone ? "YES" : "NO")));
            notifyHeadset(plugged, microphone);
        }
    }
}
