/*
 * Tests the action plug-in: the edit screen that shows a stored state and returns the picked one,
 * the FIRE_SETTING broadcast that turns a state bundle into a MicrophoneService start under a wake
 * lock, and the rejection of malformed bundles. state() builds the one-key bundle a host stores,
 * and fire() sends the broadcast, lets the main looper deliver it and returns the service intent
 * that was started, or null. The @Before hook clears the static wake lock so counts of times held
 * begin fresh in each test. PluginConditionTest reuses the constants and state().
 */
package com.talvovo.microphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.ListView;

import com.talvovo.microphone.activities.LocalePluginActivity;
import com.talvovo.microphone.activities.PluginEditConditionActivity;
import com.talvovo.microphone.activities.PluginEditSettingActivity;
import com.talvovo.microphone.helpers.WakeLockHelper;
import com.talvovo.microphone.services.MicrophoneService;
import com.talvovo.microphone.util.StateBundle;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;

/** The Locale/Tasker action plug-in (EDIT_SETTING, FIRE_SETTING). */
@RunWith(RobolectricTestRunner.class)
public class PluginActionTest {
    /**
     * Extra keys the host uses for the stored bundle and for the summary text shown with it.
     */
    static final String BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
    static final String BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Holds EXTRA_STATE and nothing else; adding any other key makes it malformed, as
     * malformedFireStartsNothing shows.
     */
    static Bundle state(int state) {
        Bundle bundle = new Bundle();
        bundle.putInt(StateBundle.EXTRA_STATE, state);
        return bundle;
    }

    @Before
    public void dropWakeLockOfEarlierTests() throws Exception {
        // WakeLockHelper keeps its lock in a static field, which outlives each test's application.
        Field wakeLock = WakeLockHelper.class.getDeclaredField("wakeLock");
        wakeLock.setAccessible(true);
        // Passing null as the target sets the static field.
        wakeLock.set(null, null);
    }

    private Intent fire(Bundle bundle) {
        app.sendBroadcast(new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING").putExtra(BUNDLE, bundle));
        // The receiver runs on the main looper, so it must be idled before the started service can
        // be read.
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the broadcast started no service.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void editSettingChecksStoredStateAndReturnsPickedOne() {
        // Stored state 2 must come up checked as the third row.
        Intent edit = new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING").putExtra(BUNDLE, state(2));
        Activity activity = Robolectric.buildActivity(PluginEditSettingActivity.class, edit).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(2, list.getCheckedItemPosition());

        // Picking row 1 makes the result state 1, whose summary is "Start".
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        // Back ends in finish(); Robolectric's onBackPressed shadow marks the activity finished
        // without calling the override, so the test calls finish() as Back does.
        activity.finish();

        ShadowActivity result = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        Bundle bundle = result.getResultIntent().getBundleExtra(BUNDLE);
        // The returned bundle holds only the state key, so it passes the same one-key check as a
        // fire.
        assertEquals(Collections.singleton(StateBundle.EXTRA_STATE), bundle.keySet());
        assertEquals(1, bundle.getInt(StateBundle.EXTRA_STATE));
        assertEquals("Start", result.getResultIntent().getStringExtra(BLURB));
    }

    @Test
    public void fireDrivesMicrophoneServiceUnderWakeLock() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(MicrophoneLayouts.IntentKeys.paramFocusAudioHeadset, false).commit();
        // State 1 must start the service with source 2 and action 1 in its intent.
        Intent started = fire(state(1));
        assertEquals(2, started.getIntExtra(MicrophoneLayouts.IntentKeys.sourceExtra, 0));
        assertEquals(1, started.getIntExtra(MicrophoneLayouts.IntentKeys.actionBase, -1));
        ShadowPowerManager.ShadowWakeLock wakeLock = shadowOf(ShadowPowerManager.getLatestWakeLock());
        // The lock was taken once for this fire and already released when the broadcast finished.
        assertEquals(1, wakeLock.getTimesHeld());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // The intent from the fire is fed to a real service instance, so each later fire is
        // checked by its effect on isRunning.
        ServiceController<MicrophoneService> service = Robolectric.buildService(MicrophoneService.class, started).create().startCommand(0, 1);
        try {
            assertTrue(MicrophoneService.isRunning());
            // State 2 toggles: it stops a running service and, sent again, starts it; state 0
            // stops it.
            service.withIntent(fire(state(2))).startCommand(0, 2);
            assertFalse(MicrophoneService.isRunning());
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
            service.withIntent(fire(state(2))).startCommand(0, 3);
            assertTrue(MicrophoneService.isRunning());
            service.withIntent(fire(state(0))).startCommand(0, 4);
            assertFalse(MicrophoneService.isRunning());
            // Four fires took the lock four times and none left it held.
            assertEquals(4, wakeLock.getTimesHeld());
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        } finally {
            // Destroyed in finally so a failed assertion leaves no running service behind.
            service.destroy();
        }
    }

    @Test
    public void malformedFireStartsNothing() {
        Bundle extraKey = state(1);
        extraKey.putString("other", "x");
        // An extra key, states 3 and -1, an empty bundle and no bundle must each start nothing;
        // the message names the bundle that failed.
        for (Bundle bundle : new Bundle[] {extraKey, state(3), state(-1), new Bundle(), null}) {
            assertNull(String.valueOf(bundle), fire(bundle));
        }
        // No wake lock is ever made for a rejected fire.
        assertNull(ShadowPowerManager.getLatestWakeLock());
    }

    @Test
    public void editScreensReturnNoResultWhenNothingCheckedOrNotSaved() {
        // Both edit screens share these rules.
        for (Class<? extends LocalePluginActivity> screen : Arrays.asList(PluginEditSettingActivity.class, PluginEditConditionActivity.class)) {
            // a malformed stored bundle checks nothing, so back returns no result
            Activity activity = Robolectric.buildActivity(screen, new Intent().putExtra(BUNDLE, state(3))).setup().get();
            // -1 means no row is checked.
            assertEquals(-1, ((ListView) activity.findViewById(android.R.id.list)).getCheckedItemPosition());
            activity.finish();
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
            assertNull(shadowOf(activity).getResultIntent());

            // "Don't save" with an item checked returns no result either
            activity = Robolectric.buildActivity(screen, new Intent().putExtra(BUNDLE, state(1))).setup().get();
            assertEquals(1, ((ListView) activity.findViewById(android.R.id.list)).getCheckedItemPosition());
            // The first menu entry must be "Don't save"; clicking it finishes the screen with no
            // result even though row 1 is checked.
            MenuItem dontSave = shadowOf(activity).getOptionsMenu().getItem(0);
            assertEquals("Don't save", dontSave.getTitle().toString());
            shadowOf(activity).clickMenuItem(dontSave.getItemId());
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
            assertNull(shadowOf(activity).getResultIntent());
        }
    }
}
