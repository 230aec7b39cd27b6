/*
 * Wraps the system audio manager to request and give up focus on the music stream, and turns
 * focus-change callbacks into AudioFocusListener calls. The handler itself is the registered
 * callback, so abandonFocus unregisters the same object that requestFocus registered.
 */
package com.talvovo.microphone.helpers;

import android.content.Context;
import android.media.AudioManager;

public class AudioFocusHandler implements AudioManager.OnAudioFocusChangeListener
{
    AudioManager audioManager;
    AudioFocusListener listener;

    public AudioFocusHandler(Context context, AudioFocusListener listener)
    {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    /**
     * Asks for lasting focus on the music stream; returns true only when the request is granted at
     * once.
     */
    public boolean requestFocus()
    {
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result;
    }
    
    public boolean abandonFocus()
    {
        int result = audioManager.abandonAudioFocus(this);
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result;
    }

    @Override
    public void onAudioFocusChange(int focusChange)
    {
        if (listener == null)
        {
            return;
        }

        // Full and transient loss both report no ducking; focus codes not listed here, including
        // gains other than AUDIOFOCUS_GAIN, are ignored.
        switch (focusChange)
        {
            case AudioManager.AUDIOFOCUS_GAIN:
                listener.onFocusGained();
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                listener.onFocusLost(false);
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                listener.onFocusLost(true);
                break;
        }
    }
}
