/*
 * Drives MicActivity's tool panels against a real MicrophoneService bound through Robolectric,
 * with a fake microphone that fills every read with 100 and keeps the last AudioRecord built, and
 * with PlayingAudioTrack to observe played blocks, volumes and the track. setUp turns on the rate,
 * input, output and tuner toolbox entries and turns off the headset preference, creates the
 * service and registers its binder so the activity's bind reaches it; tearDown destroys the
 * service and clears the source. Tests follow one order: startScreen builds and idles the
 * activity, speak presses the speak button, openPanel clicks a tool button and returns the popup
 * it opened, then assertions check the button label, the PreferenceStore value and what the engine
 * recorded or played.
 */
package com.talvovo.microphone.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.work.livemicrophone.R;

import com.talvovo.microphone.MicrophoneLayouts.IntentKeys;
import com.talvovo.microphone.PlayingAudioTrack;
import com.talvovo.microphone.PreferenceStore;
import com.talvovo.microphone.services.MicrophoneService;
import com.talvovo.microphone.views.ActionItem;
import com.talvovo.microphone.views.QuickAction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import java.time.Duration;
import java.util.Arrays;

/** The tool panels of the advanced screen, each opened from its tool button. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayingAudioTrack.class)
public class ToolPanelsTest {
    /**
     * The store reads and writes the same preferences the screen and service use, so tests check
     * and preset values through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferenceStore store = new PreferenceStore(app);
    private ServiceController<MicrophoneService> service;
    private ActivityController<MicActivity> screen;
    /**
     * Written on the engine's thread when a recorder is built and read by the test thread.
     */
    private volatile AudioRecord record;

    @Before
    public void setUp() {
        // Called for each AudioRecord built, so record always holds the newest one.
        ShadowAudioRecord.setSourceProvider(audioRecord -> {
            record = audioRecord;
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                    Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, (short) 100);
                    return sizeInShorts;
                }
            };
        });
        // commit writes at once, so the service and screen created next see these values.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(IntentKeys.paramFocusAudioHeadset, false)
                .putBoolean(IntentKeys.paramToolboxRate, true)
                .putBoolean(IntentKeys.paramToolboxChannelIn, true)
                .putBoolean(IntentKeys.paramToolboxChannelOut, true)
                .putBoolean(IntentKeys.paramToolboxTuner, true)
                .commit();
        service = Robolectric.buildService(MicrophoneService.class).create();
        // Any bindService for MicrophoneService now gets this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MicrophoneService.class), service.get().onBind(null));
    }

    @After
    public void tearDown() {
        service.destroy();
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void gainSliderAmplifiesTheEngineAndIsStored() throws Exception {
        startScreen();
        speak();
        SeekBar gain = openPanel(R.id.button_gain).findViewById(R.id.mic_gain);
        assertEquals(100, gain.getMax());
        // The gain bar runs 0 to 100 and starts at 32.
        assertEquals(32, gain.getProgress());
        gain.setProgress(48);
        assertEquals("48dB", content(R.id.button_gain));
        assertEquals(48, store.getGain());
        // At 48 dB each input sample of 100 is played as 4800.
        assertEquals(4800, PlayingAudioTrack.nextBlock()[0]);
    }

    @Test
    public void phonicSwitchesToStereoWithBalanceAndSwapRestoredOnNextStart() throws Exception {
        startScreen();
        View panel = openPanel(R.id.button_acostics);
        // The stereo box is the first child of the control layout.
        CheckBox stereo = (CheckBox) ((ViewGroup) panel.findViewById(R.id.acostics_control_layout)).getChildAt(0);
        stereo.performClick();
        assertEquals(1, store.getChannelConfig());
        assertEquals(app.getString(R.string.acostics_on), ((TextView) screen.get().findViewById(R.id.button_acostics).findViewById(R.id.tool_chk_content)).getText());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.acostics_balance_layout).getVisibility());
        speak();
        // The recorder built on speaking has two channels.
        assertEquals(2, record.getChannelCount());

        SeekBar left = panel.findViewById(R.id.acostics_balance_left_seek);
        SeekBar right = panel.findViewById(R.id.acostics_balance_right_seek);
        // Five steps left move the left bar from 10 to 5, so the left volume becomes 5 of 10, 0.5,
        // and the right stays 1.0.
        for (int i = 0; i < 5; i++) {
            left.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        }
        // Waits for blocks played after the change, so the new volumes have been set.
        PlayingAudioTrack.nextBlock();
        assertArrayEquals(new float[] {0.5f, 1.0f}, PlayingAudioTrack.volume, 0f);
        assertEquals(0.5f, store.getBalanceLeft(), 0f);

        // Swap exchanges the two bars, left 10 and right 5, and the track's left and right
        // volumes.
        panel.findViewById(R.id.acostics_control_swap).performClick();
        assertEquals(10, left.getProgress());
        assertEquals(5, right.getProgress());
        assertTrue(store.isSwap());
        PlayingAudioTrack.nextBlock();
        assertArrayEquals(new float[] {1.0f, 0.5f}, PlayingAudioTrack.volume, 0f);

        // A new screen must restore swap and both bars from the store.
        screen.pause().stop().destroy();
        startScreen();
        View restored = openPanel(R.id.button_acostics);
        assertTrue(((CheckBox) restored.findViewById(R.id.acostics_control_swap)).isChecked());
        assertEquals(10, ((SeekBar) restored.findViewById(R.id.acostics_balance_left_seek)).getProgress());
        assertEquals(5, ((SeekBar) restored.findViewById(R.id.acostics_balance_right_seek)).getProgress());
        ((ViewGroup) restored.findViewById(R.id.acostics_control_layout)).getChildAt(0).performClick();
        // Turning stereo off again puts the stored right balance back to 1.0.
        assertEquals(1.0f, store.getBalanceRight(), 0f);
    }

    @Test
    public void ratePanelOffersOnlyTheProbedRatesAndSendsThePickLive() throws Exception {
        // Only 8000 and 44100 Hz are stored as supported, and 8000 is the current rate.
        store.saveSupportedRates(Arrays.asList(8000, 44100), 0);
        store.setSampleRate(8000);
        startScreen();
        speak();
        View panel = openPanel(R.id.button_rate);
        assertEquals(2, ((ViewGroup) panel.findViewById(R.id.tracks)).getChildCount());
        // Each rate button's view id is its rate in Hz.
        panel.findViewById(44100).performClick();
        assertEquals("44KHz", content(R.id.button_rate));
        assertEquals(44100, store.getSampleRate());
        // After the pick a played block is 11025 samples, a quarter of 44100, and the rebuilt
        // recorder runs at 44100 Hz.
        assertEquals(11025, PlayingAudioTrack.nextBlock().length);
        assertEquals(44100, record.getSampleRate());
    }

    @Test
    public void inputPickReachesTheEngineAsItsSource() throws Exception {
        startScreen();
        openPanel(R.id.button_mics).findViewById(R.id.line_in_camcorder).performClick();
        assertEquals(app.getString(R.string.line_in_camcorder), content(R.id.button_mics));
        // The button shows the camcorder icon for this input.
        assertEquals(R.drawable.video_gray, shadowOf(((ImageView) screen.get().findViewById(R.id.button_mics).findViewById(R.id.tool_btn_icon)).getDrawable()).getCreatedFromResId());
        assertEquals(MediaRecorder.AudioSource.CAMCORDER, store.getChannelIn());
        speak();
        PlayingAudioTrack.nextBlock();
        // The recorder built after speaking uses the picked source.
        assertEquals(MediaRecorder.AudioSource.CAMCORDER, record.getAudioSource());
    }

    @Test
    public void outputPickMovesTheVolumeBarAndTheEngineToTheStream() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The alarm stream is set to 3 first, so the volume bar must show 3 and the alarm stream's
        // maximum after the switch.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 3, 0);
        startScreen();
        openPanel(R.id.button_speakers).findViewById(R.id.line_out_alarm).performClick();
        SeekBar volume = screen.get().findViewById(R.id.seek_volume);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), volume.getMax());
        assertEquals(3, volume.getProgress());
        assertEquals(app.getString(R.string.line_out_alarm), content(R.id.button_speakers));
        assertEquals(AudioManager.STREAM_ALARM, store.getChannelOut());
        speak();
        PlayingAudioTrack.nextBlock();
        // The playing track's attributes map to the alarm stream.
        assertEquals(AudioManager.STREAM_ALARM, PlayingAudioTrack.track.getAudioAttributes().getVolumeControlStream());
    }

    @Test
    public void tunerScalesThePeriodByTheNewPercentUnlessAuto() throws Exception {
        startScreen();
        speak();
        // The block length in auto mode is the base period the tuner scales.
        int period = PlayingAudioTrack.nextBlock().length;
        View panel = openPanel(R.id.button_tuner);
        CheckBox auto = panel.findViewById(R.id.mic_frag_auto);
        View picker = panel.findViewById(R.id.mic_frag);
        assertTrue(auto.isChecked());
        assertEquals(View.GONE, picker.getVisibility());

        auto.performClick();
        assertFalse(store.isFragAuto());
        assertEquals(View.VISIBLE, picker.getVisibility());
        // The picker's own increment button, found by its platform id, raises the tuner value from
        // 0 to 1.
        picker.findViewById(Resources.getSystem().getIdentifier("increment", "id", "android")).performClick();
        assertEquals(1, store.getTunerValue());
        // Played blocks now have the scaled length, which is shorter than the base period.
        assertEquals(store.applyTunerValue(period), PlayingAudioTrack.nextBlock().length);
        assertTrue(store.applyTunerValue(period) < period);
        // Changing the input rebuilds the engine, and the scaled period is kept.
        openPanel(R.id.button_mics).findViewById(R.id.line_in_camcorder).performClick();
        assertEquals(store.applyTunerValue(period), PlayingAudioTrack.nextBlock().length);

        // Back to auto, blocks return to the base period.
        auto.performClick();
        assertEquals(period, PlayingAudioTrack.nextBlock().length);
    }

    @Test
    public void volumeKeysAndBarSetTheStreamWhichARestartKeepsAndTheBarHides() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        startScreen();
        MicActivity activity = screen.get();
        SeekBar volume = activity.findViewById(R.id.seek_volume);
        // With no change the bar hides once 7 seconds pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(View.INVISIBLE, volume.getVisibility());

        // Volume down at 0 stays at 0 but the key is still consumed.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Volume up raises the stream by one and shows the bar at that level.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(1, volume.getProgress());
        assertEquals(View.VISIBLE, volume.getVisibility());
        // Dragging the bar sets the stream and stores the level.
        volume.setProgress(5);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(5, store.getVolume(-1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(View.INVISIBLE, volume.getVisibility());

        speak();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // A headset with a microphone is plugged in while the microphone runs; a second later the
        // service still runs and the volume set by the key, 6, is kept.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(MicrophoneService.isRunning());
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // the screen left and taken up again while the bar counts down: it still hides
        screen.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(View.INVISIBLE, volume.getVisibility());
    }

    @Test
    public void aPanelEntryClickReportsItselfAndClosesThePanel() {
        startScreen();
        View anchor = screen.get().findViewById(R.id.button_gain);
        QuickAction panel = new QuickAction(screen.get(), 0, false);
        // Index 0 holds the reported position, index 1 the reported id.
        int[] clicked = new int[2]; // position, id
        panel.setOnActionItemClickListener((source, position, actionId) -> {
            clicked[0] = position;
            clicked[1] = actionId;
        });
        View view = new View(app);
        // A custom view added with id 7 reports that id when clicked and closes the popup.
        panel.addActionView(7, view, true);
        panel.show(anchor);
        view.performClick();
        assertEquals(7, clicked[1]);
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());

        // For an item the reported position must lead back to that item through getItem.
        panel.addActionItem(new ActionItem(8, "8", null));
        panel.show(anchor);
        panel.findItemView(8).performClick();
        assertEquals(8, panel.getItem(clicked[0]).getItemId());
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
    }

    private void startScreen() {
        screen = Robolectric.buildActivity(MicActivity.class).setup();
        // Idling runs the work the screen posted during setup, such as binding to the service.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View openPanel(int toolButton) {
        screen.get().findViewById(toolButton).performClick();
        // The popup opened last is the panel of the button just clicked.
        return shadowOf(app).getLatestPopupWindow().getContentView();
    }

    private void speak() {
        screen.get().findViewById(R.id.button_speak).performClick();
        // Idled so the start the button requests has run before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private CharSequence content(int toolButton) {
        return ((TextView) screen.get().findViewById(toolButton).findViewById(R.id.tool_btn_content)).getText().toString();
    }
}
