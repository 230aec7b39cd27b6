/*
 * Runs the skin picker end to end. MicActivity binds a real MicrophoneService through
 * Robolectric's bind-service hook, and the gain panel is checked in its default palette. The skin
 * image starts SkinActivity, where a click on grid cell 6 must finish the picker and record the
 * hues background and light-blue gain icon in SkinIcons. After the screen resumes, the speak
 * button, the gain icon and the panel built earlier must all show the new palette. Drawables are
 * compared by the resource id Robolectric records when it creates them.
 */
package app.work.livemicrophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.talvovo.microphone.SkinIcons;
import com.talvovo.microphone.activities.MicActivity;
import com.talvovo.microphone.activities.SkinActivity;
import com.talvovo.microphone.services.MicrophoneService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** The skin image opens SkinActivity; a picked skin's palette shows on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SkinsTest {

    /**
     * The view must be an ImageView whose drawable was created from a resource for the recorded id
     * to name it.
     */
    private static int resIdOf(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /**
     * The click opens the gain panel as a popup, and the application's latest popup window is
     * taken to be that panel. Its seek bar's progress drawable id shows which palette styled it.
     */
    private static int gainPanelSeekOf(View gainButton) {
        gainButton.performClick();
        View panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        return shadowOf(((SeekBar) panel.findViewById(R.id.mic_gain)).getProgressDrawable()).getCreatedFromResId();
    }

    @Test
    public void pickedSkinIsStoredAndShownOnMainScreen() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<MicrophoneService> svc = Robolectric.buildService(MicrophoneService.class).create();
        // Handing the service's own binder to bindService for this component lets MicActivity
        // connect in-process. The idle that follows runs main-thread work queued during setup
        // before the screen is touched.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MicrophoneService.class), svc.get().onBind(null));
        ActivityController<MicActivity> mic = Robolectric.buildActivity(MicActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        MicActivity activity = mic.get();
        View gain = activity.findViewById(R.id.button_gain);
        // The gain panel is built with the default (gray) palette before any pick.
        assertEquals(R.drawable.progress_bar_horizontal_background_gray, gainPanelSeekOf(gain));

        activity.findViewById(R.id.skin).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SkinActivity.class.getName(), started.getComponent().getClassName());
        SkinActivity skins = Robolectric.buildActivity(SkinActivity.class, started).setup().get();
        GridView grid = (GridView) skins.findViewById(android.R.id.list);
        // populateItems creates the grid's cells from its adapter, so getChildAt has views to
        // check and click.
        shadowOf(grid).populateItems();
        // Cell 6 shows skin_mic_hues; hues shares the light-blue palette with denim and jean.
        assertEquals(R.drawable.skin_mic_hues, resIdOf(grid.getChildAt(6)));
        grid.performItemClick(grid.getChildAt(6), 6, grid.getItemIdAtPosition(6));
        assertTrue(skins.isFinishing());
        // A fresh SkinIcons built from the application context shows what any later reader of the
        // skin gets, not what the picker's own objects hold.
        SkinIcons stored = new SkinIcons(app);
        assertEquals(R.drawable.bg_mic_hues, stored.getIdIcon());
        assertEquals(R.drawable.volume_blue_light, stored.getGainIcon());

        mic.pause().resume();
        // A second resume before the panel opens again, as after a visit to the settings.
        mic.pause().resume();
        // Idling runs work posted during the two resumes, so the icons are read after any redraw
        // has happened.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.bg_mic_hues, resIdOf(activity.findViewById(R.id.button_speak)));
        assertEquals(R.drawable.volume_blue_light, resIdOf(gain.findViewById(R.id.tool_btn_icon)));
        // The panel built before the pick restyles itself on its next open.
        assertEquals(R.drawable.progress_bar_horizontal_background_blue_light, gainPanelSeekOf(gain));
        // Destroying the service keeps it from running into the next test.
        svc.destroy();
    }
}
