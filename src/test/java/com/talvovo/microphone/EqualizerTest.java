/*
 * Tests the equalizer path from MicActivity's panel through MicrophoneService to a live Equalizer.
 * Two Robolectric shadows provide the device's side: an AudioTrack reporting session 42, and an
 * Equalizer that answers parameter reads for five bands, a ±1500 mB range and two presets. setUp
 * binds a real MicrophoneService in-process. The tests drive sliders by touch, pick presets and
 * reset, then check slider progress, labels, stored preferences and the running effect's levels.
 * They also check that a unit picked in settings rescales the sliders.
 */
package com.talvovo.microphone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.media.AudioTrack;
import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talvovo.microphone.MicrophoneLayouts.IntentKeys;
import com.talvovo.microphone.activities.MicActivity;
import com.talvovo.microphone.services.MicrophoneService;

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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import app.work.livemicrophone.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EqualizerTest.DeviceTrack.class, EqualizerTest.DeviceEqualizer.class})
public class EqualizerTest {

    /** The device's part: a real audio session id. */
    @Implements(AudioTrack.class)
    public static class DeviceTrack extends ShadowAudioTrack {
        @Implementation
        protected int getAudioSessionId() {
            return 42;
        }
    }

    /** The device's part: five bands, a -1500..1500 mB range and two presets with levels. */
    @Implements(Equalizer.class)
    public static class DeviceEqualizer extends ShadowEqualizer {
        /**
         * Center frequencies are in milliHertz, as the Equalizer API reports them, so 60000
         * becomes the label "60 Hz" after dividing by 1000.
         */
        static final int[] FREQS = {60000, 230000, 910000, 3600000, 14000000};
        static final String[] NAMES = {"Flat", "Rock"};
        /**
         * Rows of LEVELS match NAMES by index and hold millibels; row 1 is what usePreset applies
         * for "Rock".
         */
        static final short[][] LEVELS = {{0, 0, 0, 0, 0}, {500, 300, -100, 300, 500}};

        /** The equalizers made and not yet released (SDK 35's effect setup is not shadowed). */
        static final List<DeviceEqualizer> made = new CopyOnWriteArrayList<>();

        /**
         * The real Equalizer lets usePreset go through the public setBandLevel, and lets
         * liveEqualizer hand back the very object the engine holds.
         */
        @RealObject
        Equalizer real;

        /**
         * Robolectric creates one shadow per Equalizer, so made lists each equalizer constructed
         * and not yet released.
         */
        public DeviceEqualizer() {
            made.add(this);
        }

        @Override
        protected void native_release() {
            made.remove(this);
        }

        /**
         * Answers the Equalizer's parameter reads. The key's first int selects the parameter, and
         * for per-band or per-preset ones the second int is the index.
         */
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer key) {
            // duplicate gives a separate position and byte order, so reading the key in native
            // order leaves the caller's buffer as it was.
            ByteBuffer k = key.duplicate().order(ByteOrder.nativeOrder());
            ByteBuffer value = ByteBuffer.allocate(32).order(ByteOrder.nativeOrder());
            switch (k.getInt(0)) {
                case 1: value.putShort((short) -1500).putShort((short) 1500); break; // level range
                case 2: value.putShort((short) 0); break; // a band level never set
                case 3: value.putInt(FREQS[k.getInt(4)]); break; // center frequency
                case 7: value.putShort((short) NAMES.length); break; // number of presets
                case 8: value.put((NAMES[k.getInt(4)] + "\0").getBytes()); break; // preset name
                default: return super.getDefaultParameter(key);
            }
            // flip sets the limit at the bytes written, so the reader sees only the answer. 32
            // bytes covers the longest answer, a preset name with its NUL.
            value.flip();
            return Optional.of(value);
        }

        @Implementation
        protected void usePreset(short preset) {
            for (short b = 0; b < FREQS.length; b++) {
                real.setBandLevel(b, LEVELS[preset][b]);
            }
        }
    }

    Application app;
    SharedPreferences prefs;
    ServiceController<MicrophoneService> svc;

    @Before
    public void setUp() {
        // made is static and shared by all tests, so it is emptied before each one for
        // liveEqualizer to count only this test's equalizers.
        DeviceEqualizer.made.clear();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // no headset here, so the engine may start without one
        prefs.edit().putBoolean(IntentKeys.paramFocusAudioHeadset, false).commit();
        svc = Robolectric.buildService(MicrophoneService.class).create();
        // The service's own binder is registered for bindService, so MicActivity talks to this
        // same instance, which tearDown destroys.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MicrophoneService.class), svc.get().onBind(null));
    }

    @After
    public void tearDown() {
        svc.destroy();
    }

    @Test
    public void equalizerPanelDrivesServiceAndSettings() throws Exception {
        ActivityController<MicActivity> screen = Robolectric.buildActivity(MicActivity.class).setup();
        View panel = openPanel(screen.get());
        for (int b = 0; b < 5; b++) {
            // The panel gives band b the view id b + 1. Labels use the center frequency as id for
            // the frequency text and that frequency plus one for the level.
            SeekBar bar = (SeekBar) panel.findViewById(b + 1);
            // In the default decibel unit one step is 100 mB, so the 3000 mB span gives max 30 and
            // level 0 sits at (0 + 1500) / 100 = 15.
            assertEquals(30, bar.getMax());
            assertEquals(15, bar.getProgress());
            assertEquals(DeviceEqualizer.FREQS[b] / 1000 + " Hz", text(panel, DeviceEqualizer.FREQS[b]));
        }

        // presets: the toggle shows the device's names, a tap moves the sliders and stores them
        panel.findViewById(R.id.eq_toggle_preset).performClick();
        TextView rock = (TextView) panel.findViewWithTag(1);
        assertEquals("Rock", rock.getText().toString());
        assertEquals(View.VISIBLE, ((View) rock.getParent().getParent()).getVisibility());
        rock.performClick();
        for (int b = 0; b < 5; b++) {
            // Rock's 500 mB gives progress 20, and −100 mB gives 14.
            assertEquals(15 + DeviceEqualizer.LEVELS[1][b] / 100, ((SeekBar) panel.findViewById(b + 1)).getProgress());
            assertEquals(DeviceEqualizer.LEVELS[1][b], prefs.getInt(IntentKeys.paramEqualizerLevel + b, 99));
        }
        assertEquals("Rock", prefs.getString(IntentKeys.paramEqualizerTitle, null));
        assertEquals("Rock", text(screen.get().findViewById(R.id.button_equalizer), R.id.tool_btn_content));

        // reset: every band 0, named "Off"
        panel.findViewById(R.id.eq_btn_reset).performClick();
        for (int b = 0; b < 5; b++) {
            assertEquals(15, ((SeekBar) panel.findViewById(b + 1)).getProgress());
            assertEquals(0, prefs.getInt(IntentKeys.paramEqualizerLevel + b, 99));
        }
        assertEquals("Off", prefs.getString(IntentKeys.paramEqualizerTitle, null));

        // a band the user moves: custom label, stored, kept for the next start
        drag((SeekBar) panel.findViewById(3), 20);
        assertEquals("5 db", text(panel, DeviceEqualizer.FREQS[2] + 1));
        assertEquals(500, prefs.getInt(IntentKeys.paramEqualizerLevel + 2, 99));
        assertEquals("Custom", prefs.getString(IntentKeys.paramEqualizerTitle, null));
        assertEquals("Custom", text(screen.get().findViewById(R.id.button_equalizer), R.id.tool_btn_content));

        // the engine's session gets the levels, and a band moved while running reaches it at once
        screen.get().findViewById(R.id.button_speak).performClick();
        Equalizer live = liveEqualizer();
        assertEquals(500, live.getBandLevel((short) 2));
        assertEquals(0, live.getBandLevel((short) 4));
        // Progress 10 is −500 mB, and it must reach the running effect's band 0 with no restart.
        drag((SeekBar) panel.findViewById(1), 10);
        assertEquals(-500, live.getBandLevel((short) 0));

        // the stored bands come back on the next start of the screen
        screen.pause().stop().destroy();
        panel = openPanel(Robolectric.buildActivity(MicActivity.class).setup().get());
        assertEquals(10, ((SeekBar) panel.findViewById(1)).getProgress());
        assertEquals(20, ((SeekBar) panel.findViewById(3)).getProgress());
    }

    @Test
    public void slidersSpanTheDeviceRangeInTheChosenUnit() {
        // band 0 stored at 500 mB, the unit set to centibel
        prefs.edit().putInt(IntentKeys.paramEqualizerBand + 0, 0).putInt(IntentKeys.paramEqualizerLevel + 0, 500)
                .putString(IntentKeys.paramEqualizerUnit, "cb").commit();
        ActivityController<MicActivity> screen = Robolectric.buildActivity(MicActivity.class).setup();
        View panel = openPanel(screen.get());
        SeekBar bar = (SeekBar) panel.findViewById(1);
        // In centibels one step is 10 mB, so max is 3000 / 10 = 300, and 500 mB sits at (500 +
        // 1500) / 10 = 200, labelled "50 cb".
        assertEquals(300, bar.getMax());
        assertEquals(200, bar.getProgress());
        assertEquals("50 cb", text(panel, DeviceEqualizer.FREQS[0] + 1));

        // the unit changes in settings: the panel re-labels on its next open, raw millibel
        shadowOf(app).getLatestPopupWindow().dismiss();
        screen.pause();
        prefs.edit().putString(IntentKeys.paramEqualizerUnit, "mb").commit();
        screen.resume();
        panel = openPanel(screen.get());
        // In millibels one step is 1 mB, giving max 3000 and progress 2000. The bar from the first
        // open is asserted, so the panel is reused, not rebuilt.
        assertEquals(3000, bar.getMax());
        assertEquals(2000, bar.getProgress());
        assertEquals("500 mb", text(panel, DeviceEqualizer.FREQS[0] + 1));
    }

    @Test
    public void presetPickedAfterAUnitChangeShowsInThatUnit() {
        ActivityController<MicActivity> screen = Robolectric.buildActivity(MicActivity.class).setup();
        setUnit(screen, "mb");
        View panel = openPanel(screen.get());
        panel.findViewById(R.id.eq_toggle_preset).performClick();
        panel.findViewWithTag(1).performClick();
        // Rock's band 1 is 300 mB, and in millibels its progress is 300 + 1500 = 1800.
        assertEquals(1800, ((SeekBar) panel.findViewById(2)).getProgress());
        assertEquals("300 mb", text(panel, DeviceEqualizer.FREQS[1] + 1));
    }

    @Test
    public void bandsAtTheRangeEndsRelabelOnAUnitChange() {
        // Levels of −1500 and 1500 put bands 1 and 2 at progress 0 and at the maximum, in decibels
        // reading −15 and 15.
        prefs.edit().putString(IntentKeys.paramEqualizerUnit, "cb")
                .putInt(IntentKeys.paramEqualizerBand + 1, 1).putInt(IntentKeys.paramEqualizerLevel + 1, -1500)
                .putInt(IntentKeys.paramEqualizerBand + 2, 2).putInt(IntentKeys.paramEqualizerLevel + 2, 1500).commit();
        ActivityController<MicActivity> screen = Robolectric.buildActivity(MicActivity.class).setup();
        openPanel(screen.get());
        shadowOf(app).getLatestPopupWindow().dismiss();
        setUnit(screen, "db");
        View panel = openPanel(screen.get());
        assertEquals("-15 db", text(panel, DeviceEqualizer.FREQS[1] + 1));
        assertEquals("15 db", text(panel, DeviceEqualizer.FREQS[2] + 1));
    }

    /** The unit picked in settings, as the screen goes there and back. */
    void setUnit(ActivityController<MicActivity> screen, String unit) {
        screen.pause();
        prefs.edit().putString(IntentKeys.paramEqualizerUnit, unit).commit();
        screen.resume();
    }

    View openPanel(MicActivity screen) {
        // The first idle runs pending work such as the service connection before the click. The
        // second runs what the click posted, so the popup exists when it is read.
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.button_equalizer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The panel is the application's most recent popup window, so any popup opened after it
        // would be returned instead.
        return shadowOf(app).getLatestPopupWindow().getContentView();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** A touch on the bar where the given progress lies, as a user's finger does. */
    static void drag(SeekBar bar, int progress) {
        // x is the progress's share of the width between the paddings; for example, 20 of 30 lands
        // two thirds across. The bar must be laid out with a width for the final assertion to
        // hold.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * progress / (float) bar.getMax();
        long t = SystemClock.uptimeMillis();
        // A down and an up at one point move the thumb as a tap does, so the listener sees a
        // change made by the user.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 1, 0));
        assertEquals(progress, bar.getProgress());
    }

    /** The one equalizer left, once the engine's thread has made it and switched it on. */
    static Equalizer liveEqualizer() throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds, idling the main looper each round.
        // It needs exactly one unreleased equalizer that is switched on.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (DeviceEqualizer.made.size() == 1 && DeviceEqualizer.made.get(0).real != null
                    && DeviceEqualizer.made.get(0).real.getEnabled()) {
                return DeviceEqualizer.made.get(0).real;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no equalizer switched on for the engine's session");
    }
}
