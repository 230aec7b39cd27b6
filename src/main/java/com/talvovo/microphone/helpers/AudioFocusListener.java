/*
 * Audio focus callbacks; mayDuck is true only for a transient loss that allows ducking.
 */
package com.talvovo.microphone.helpers;

public interface AudioFocusListener
{
    void onFocusGained();

    void onFocusLost(boolean mayDuck);
}
