/*
 * Tests that drive the microphone service the way a user and the system do: from the screen's
 * buttons, through start commands, headset plug broadcasts, call state and audio focus. Before
 * each test a fake microphone source answers every read with samples of 100, and the
 * PlayingAudioTrack shadow captures what the service plays, so output samples can be checked
 * against the gain. Most steps are followed by idle() so the main looper runs its posted work
 * before the asserts. The service controller is kept in a field so tearDown can destroy it
 * whichever test created it.
 */
package com.talvovo.microphone.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.time.Duration;

import app.work.livemicrophone.R;

import com.talvovo.microphone.MicrophoneLayouts.IntentKeys;
import com.talvovo.microphone.PlayingAudioTrack;
import com.talvovo.microphone.activities.MicActivity;
import com.talvovo.microphone.views.CheckableImageButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayingAudioTrack.class)
public class MicrophoneServiceTest {
    /**
     * The Robolectric application, used for preferences, broadcasts, strings and the shadow bind
     * registry.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each test assigns this, either directly or through startScreen, and tearDown destroys it.
     */
    private ServiceController<MicrophoneService> service;

    @Before
    public void feedMicrophone() {
        // Every read fills exactly the requested span with 100, so a played sample equals 100
        // times the gain in use.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                java.util.Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, (short) 100);
                // Reporting the full size as read means the service never sees a short or failed
                // read.
                return sizeInShorts;
            }
        });
    }

    @After
    public void tearDown() {
        if (service != null) {
            // Destroying the service ends its lifecycle before the next test builds a new one, and
            // clearing the source removes the fake input.
            service.destroy();
        }
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void speakButtonRunsTheMicrophoneThroughTheService() throws Exception {
        MicActivity activity = startScreen();
        CheckableImageButton speak = activity.findViewById(R.id.button_speak);
        CheckableImageButton micOnOff = activity.findViewById(R.id.mic_on_off);

        // No headset is plugged yet and the headset requirement is left at its default, so the
        // click only shows the no-headset toast and the button stays unchecked.
        speak.performClick();
        idle();
        assertFalse(MicrophoneService.isRunning());
        assertEquals(app.getString(R.string.msg_no_headset), ShadowToast.getTextOfLatestToast());
        assertFalse(speak.isChecked());

        // Extras as in ACTION_HEADSET_PLUG: state 1 means plugged in, and microphone 0 means the
        // headset has no microphone, which is still enough to start.
        plugHeadset(1, 0);
        speak.performClick();
        idle();
        assertTrue(MicrophoneService.isRunning());
        assertTrue(speak.isChecked());
        assertTrue(micOnOff.isChecked());
        assertEquals(app.getString(R.string.microphone_started), ShadowToast.getTextOfLatestToast());
        // A running service is expected to be in the foreground with a notification.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // The screen sent its stored gain of 10: 100 in gives 1000 out.
        assertEquals(1000, PlayingAudioTrack.nextBlock()[0]);

        // The on/off toggle stops the service and unchecks both buttons, not only itself.
        micOnOff.performClick();
        idle();
        assertFalse(MicrophoneService.isRunning());
        assertFalse(speak.isChecked());
        assertFalse(micOnOff.isChecked());
        assertEquals(app.getString(R.string.microphone_stopped), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storedBalanceReachesTheTrackAsShownWithSwapWithoutRequiredHeadset() throws Exception {
        // Stored before the screen starts: the headset is not required, left balance is 0.5 and
        // right is 1.0, and swap is on. The assert below expects the track volume as left 0.5,
        // right 1.0 even with swap set.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(IntentKeys.paramFocusAudioHeadset, false)
                .putInt(IntentKeys.paramChannelConfig, 1)
                .putFloat(IntentKeys.paramBalanceLeft, 0.5f)
                .putFloat(IntentKeys.paramBalanceRight, 1.0f)
                .putBoolean(IntentKeys.paramSwap, true)
                .commit();
        MicActivity activity = startScreen();
        activity.findViewById(R.id.button_speak).performClick();
        idle();
        assertTrue(MicrophoneService.isRunning());
        PlayingAudioTrack.nextBlock();
        assertArrayEquals(new float[] {0.5f, 1.0f}, PlayingAudioTrack.volume, 0f);
    }

    @Test
    public void unbindBeforeTheConnectionArrivesLetsTheBindingGo() {
        startScreen();
        // The client is bound and then unbound with no idle in between, so the unbind comes before
        // the connection is delivered.
        MicrophoneServiceClient client = new MicrophoneServiceClient(app, null);
        // Counted after startScreen, since the screen holds a binding of its own.
        int bindings = shadowOf(app).getBoundServiceConnections().size();
        client.bind(app);
        client.unbind(app);
        assertEquals(bindings, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void commandsStartStopAndToggle() {
        noHeadsetRequired();
        // No screen is bound here, so commands go straight to the service's start handling.
        service = Robolectric.buildService(MicrophoneService.class).create();
        // Traced by the asserts: source 0 with action 1 leaves the service stopped, source 1 with
        // action 1 starts it, action 2 flips the running state (with source 1 it stops, with
        // source 2 it starts), and action 0 stops it.
        command(0, 1);
        assertFalse(MicrophoneService.isRunning());
        command(1, 1);
        assertTrue(MicrophoneService.isRunning());
        command(1, 2);
        assertFalse(MicrophoneService.isRunning());
        command(2, 2);
        assertTrue(MicrophoneService.isRunning());
        command(1, 0);
        assertFalse(MicrophoneService.isRunning());
    }

    @Test
    public void headsetChangeStopsAndAHeadsetWithMicrophoneRestarts() {
        service = Robolectric.buildService(MicrophoneService.class).create();
        // The headset is still required here, so one with a microphone is plugged before the
        // start.
        plugHeadset(1, 1);
        command(1, 1);
        assertTrue(MicrophoneService.isRunning());
        // A second plug broadcast while running stops the service at once.
        plugHeadset(1, 1);
        assertFalse(MicrophoneService.isRunning());
        // The restart is delayed, so the clock is moved on by one second; plain idle() would not
        // run it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(MicrophoneService.isRunning());
        // Unplugging leaves the service stopped.
        plugHeadset(0, 0);
        assertFalse(MicrophoneService.isRunning());
    }

    @Test
    public void aCallPausesTheMicrophoneAndItsEndResumesIt() {
        noHeadsetRequired();
        service = Robolectric.buildService(MicrophoneService.class).create();
        command(1, 1);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The shadow notifies call-state listeners as the state is set, so the assert follows
        // without idling.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(MicrophoneService.isRunning());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(MicrophoneService.isRunning());
    }

    @Test
    public void lostFocusPausesTheMicrophoneAndRegainedFocusResumesIt() {
        noHeadsetRequired();
        // With media focus on, the service requests audio focus when it starts; the test takes the
        // listener from that last request.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(IntentKeys.paramFocusAudioMedia, true).commit();
        service = Robolectric.buildService(MicrophoneService.class).create();
        command(1, 1);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        // A transient loss pauses the microphone, and the later gain resumes it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(MicrophoneService.isRunning());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(MicrophoneService.isRunning());
    }

    /** The host binds the screen to a service created before the screen stores its gain of 10. */
    private MicActivity startScreen() {
        // The service is created and its binder registered for its component first, so the
        // screen's bind reaches this instance.
        service = Robolectric.buildService(MicrophoneService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MicrophoneService.class), service.get().onBind(null));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(IntentKeys.paramGain, 10).commit();
        // setup() runs the activity through create, start and resume; the idle that follows
        // delivers the service connection.
        MicActivity activity = Robolectric.buildActivity(MicActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * The headset is required by default; turning that off lets commands start with nothing
     * plugged.
     */
    private void noHeadsetRequired() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(IntentKeys.paramFocusAudioHeadset, false).commit();
    }

    /**
     * Delivered as startCommand with flags 0 and start id 1, carrying the source and the action as
     * int extras.
     */
    private void command(int source, int action) {
        service.withIntent(new Intent(app, MicrophoneService.class)
                .putExtra(IntentKeys.sourceExtra, source)
                .putExtra(IntentKeys.actionBase, action)).startCommand(0, 1);
        idle();
    }

    private void plugHeadset(int state, int microphone) {
        // A real broadcast, so every registered headset receiver gets it; idle runs them.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state).putExtra("microphone", microphone));
        idle();
    }

    /**
     * Runs only the tasks that are due now, not delayed ones.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
