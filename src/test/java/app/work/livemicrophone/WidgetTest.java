/*
 * Covers MicrophoneWidgetProvider with Robolectric's AppWidgetManager shadow acting as the host.
 * The main test binds one widget and creates a second that is never configured, then configures
 * the first through SkinActivity by clicking grid cell 3. It taps that widget, runs
 * MicrophoneService with the intent the tap started, and checks that both widgets redraw on and
 * then off, each with its own mic. The other tests check that a configure intent with no widget id
 * only finishes the picker, and that the off icon's outline differs from every skin mic.
 */
package app.work.livemicrophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.talvovo.microphone.activities.SkinActivity;
import com.talvovo.microphone.services.MicrophoneService;
import com.talvovo.microphone.widgets.MicrophoneWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The widget host configures a widget through SkinActivity; the widget shows and toggles the microphone. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * JUnit makes a new instance for each test, so these fields are read from the Robolectric
     * environment that test set up.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));

    /**
     * Finds the speak image inside the host's view of the widget and returns the resource id its
     * bitmap was decoded from, so images are compared by id, not pixels.
     */
    private int shownImage(int widgetId) {
        ImageView image = (ImageView) host.getViewFor(widgetId).findViewById(R.id.img_speak);
        return shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromResId();
    }

    /** The host's tap: clicks the widget and returns the intent it sends MicrophoneService. */
    private Intent tap(int widgetId) {
        // The intent the click started is read from the application's started-service queue; the
        // service itself is not run by this helper.
        host.getViewFor(widgetId).findViewById(R.id.layout_widget).performClick();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void configuredWidgetShowsChosenMicAndTogglesService() {
        // The headset-focus setting is stored as off before any component reads it, so the service
        // can start with no headset present.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("com.talvovo.microphone.action.PARAM_FOCUS_AUDIO_HEADSET", false).commit();
        int widgetId = 7;
        host.bindAppWidgetId(widgetId, new ComponentName(app, MicrophoneWidgetProvider.class));
        // A widget of the same provider that no configuration gave a mic.
        int plainId = host.createWidget(MicrophoneWidgetProvider.class, R.layout.widget_layout);

        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(app, SkinActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        SkinActivity skins = Robolectric.buildActivity(SkinActivity.class, configure).setup().get();
        // RESULT_CANCELED before any pick means a host sent back at this point would not add the
        // widget.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(skins).getResultCode());
        GridView grid = (GridView) skins.findViewById(android.R.id.list);
        shadowOf(grid).populateItems();
        grid.performItemClick(grid.getChildAt(3), 3, grid.getItemIdAtPosition(3));
        // Idling runs the work the item click posted, such as drawing the widget, before the
        // result and image are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(skins.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(skins).getResultCode());
        assertEquals(widgetId, shadowOf(skins).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        // Drawn at once, off.
        assertEquals(R.drawable.mic_off, shownImage(widgetId));
        Intent toggle = tap(widgetId);
        assertEquals(new ComponentName(app, MicrophoneService.class), toggle.getComponent());
        // Building the service from the tapped intent makes its start command handle exactly what
        // the host delivered.
        ServiceController<MicrophoneService> svc = Robolectric.buildService(MicrophoneService.class, toggle).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // isRunning is read after idling, so any state change the service posts to the main thread
        // has taken effect.
        assertTrue(MicrophoneService.isRunning());
        // The service's status broadcast redraws every widget, each with the mic picked for it.
        assertEquals(R.drawable.skin_mic_dalmatian, shownImage(widgetId));
        assertEquals(R.drawable.mic_on, shownImage(plainId));

        // withIntent sends the second tap to the same running service instance, so the toggle acts
        // on the live engine and turns it off.
        svc.withIntent(tap(widgetId)).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MicrophoneService.isRunning());
        assertEquals(R.drawable.mic_off, shownImage(widgetId));
        assertEquals(R.drawable.mic_off, shownImage(plainId));
        svc.destroy();
    }

    @Test
    public void configureWithoutExtrasOnlyFinishes() {
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, SkinActivity.class);
        assertTrue(Robolectric.buildActivity(SkinActivity.class, configure).setup().get().isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void offIconHasAShapeNoSkinsOnIconHas() {
        // extractAlpha keeps only the alpha channel, so the comparison looks at shape and ignores
        // colour.
        Bitmap off = BitmapFactory.decodeResource(app.getResources(), R.drawable.mic_off).extractAlpha();
        TypedArray mics = app.getResources().obtainTypedArray(R.array.skin_mics);
        // Each skin_mics entry is decoded and checked against the off outline, so adding a skin
        // whose shape matches the off icon fails this test.
        for (int i = 0; i < mics.length(); i++) {
            assertFalse(off.sameAs(BitmapFactory.decodeResource(app.getResources(), mics.getResourceId(i, 0)).extractAlpha()));
        }
    }
}
