/*
 * Turns telephony call-state callbacks into two events for an optional CallEventListener. Idle
 * means a call ended, and off-hook, ringing or any other state means a call started. With no
 * listener set, the event is only logged.
 */
package com.talvovo.microphone.telephony;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.talvovo.microphone.Logger;

public class PhoneStateMonitor extends PhoneStateListener
{
    public interface CallEventListener
    {
        void onCallStarted();

        void onCallEnded();
    }

    /**
     * Static and created at the start of onCallStateChanged, before either notify method can use
     * it.
     */
    private static Logger log;
    private CallEventListener callListener;

    private void notifyIdle()
    {
        if (callListener != null)
        {
            callListener.onCallEnded();
        }
        else
        {
            log.verbose("No event listner available");
        }
    }

    private void notifyActive()
    {
        if (callListener != null)
        {
            callListener.onCallStarted();
        }
        else
        {
            log.verbose("No event listner available");
        }
    }

    public void setCallListener(CallEventListener listener)
    {
        callListener = listener;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber)
    {
        if (log == null)
        {
            log = new Logger(getClass());
        }

        log.verbose("CallState Recieving...");
        switch (state)
        {
            case TelephonyManager.CALL_STATE_IDLE:
                notifyIdle();
                break;

            case TelephonyManager.CALL_STATE_OFFHOOK:
            case TelephonyManager.CALL_STATE_RINGING:
            // Unknown states fall through with the active cases and are reported as a call start.
            default:
                notifyActive();
                break;
        }
    }
}
