/*
 * Checks simple mode in two tests. The first checks that the toggle on Live_Microphone_Main flips
 * the "active" preference, starts or stops Live_Microphone_Main2, and swaps the icon and animation
 * visibility; reopening with the flag stored starts the service at once. The second feeds a fixed
 * sample pattern through Robolectric's AudioRecord source and checks gain and clipping in the
 * first played block. It then destroys the service and waits for the "Speak2Mic" thread to end.
 */
package app.work.livemicrophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.talvovo.microphone.PlayingAudioTrack;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.annotation.Config;


@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayingAudioTrack.class)
public class SimpleModeTest {

    @After
    public void tearDown() {
        // The record source lives in static shadow state, so clearing it keeps this pattern out of
        // later tests in the same run.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void toggleStartsAndStopsTheLiveService() {
        ActivityController<Live_Microphone_Main> controller = Robolectric.buildActivity(Live_Microphone_Main.class).setup();
        Live_Microphone_Main activity = controller.get();
        ImageView toggle = activity.findViewById(R.id.toggleButton);
        View anim = activity.findViewById(R.id.anim);
        SharedPreferences prefs = activity.getSharedPreferences("Microphone", 0);
        assertEquals(View.GONE, anim.getVisibility());

        toggle.performClick();
        assertTrue(prefs.getBoolean("active", false));
        assertEquals(Live_Microphone_Main2.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertEquals(View.VISIBLE, anim.getVisibility());
        assertEquals(R.drawable.mic_on, iconResource(toggle));

        toggle.performClick();
        assertFalse(prefs.getBoolean("active", false));
        assertEquals(Live_Microphone_Main2.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertEquals(View.GONE, anim.getVisibility());
        assertEquals(R.drawable.mic_off, iconResource(toggle));

        // Opening the screen with "active" already stored starts the service at once.
        prefs.edit().putBoolean("active", true).commit();
        // The flag is committed before the new activity is built, so that activity's own setup
        // reads it and starts the service.
        controller.pause().stop().destroy();
        Live_Microphone_Main reopened = Robolectric.buildActivity(Live_Microphone_Main.class).setup().get();
        assertEquals(Live_Microphone_Main2.class.getName(), shadowOf(reopened).getNextStartedService().getComponent().getClassName());
        assertEquals(R.drawable.mic_on, iconResource((ImageView) reopened.findViewById(R.id.toggleButton)));
    }

    @Test
    public void liveServicePlaysTheMicrophoneAmplifiedAndClipped() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                // Even indices get 100 and odd ones 2000, so samples alternate. With gain 32, 2000
                // gives 64000, beyond the 32767 a short can hold.
                for (int i = 0; i < sizeInShorts; i++) {
                    audioData[offsetInShorts + i] = (short) (i % 2 == 0 ? 100 : 2000);
                }
                return sizeInShorts;
            }
        });
        ServiceController<Live_Microphone_Main2> service = Robolectric.buildService(Live_Microphone_Main2.class, new Intent()).create().startCommand(0, 1);
        short[] played = PlayingAudioTrack.nextBlock();
        // Default gain 32: 100 becomes 3200, 2000 clips to the 16-bit maximum.
        assertEquals(3200, played[0]);
        assertEquals(32767, played[1]);

        // The thread is found before destroy, since a thread that has ended no longer appears in
        // Thread.getAllStackTraces.
        Thread loop = loopThread();
        service.destroy();
        // The wait is bounded at five seconds, so a loop that ignores stop fails the isAlive check
        // instead of hanging the build.
        loop.join(5000);
        assertFalse(loop.isAlive());
    }

    private static int iconResource(ImageView view) {
        // The icon is compared by the resource id Robolectric records for its bitmap, which needs
        // the drawable to be a BitmapDrawable for the cast to hold.
        return shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromResId();
    }

    /**
     * The search throws rather than returning null, so a missing loop thread fails with a clear
     * message instead of a NullPointerException at join.
     */
    private static Thread loopThread() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("Speak2Mic")) {
                return thread;
            }
        }
        throw new AssertionError("no microphone loop thread");
    }
}
