package com.talvovo.microphone.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ListView;

import app.work.livemicrophone.R;

import com.talvovo.microphone.EqualizerTest;
import com.talvovo.microphone.MicrophoneLayouts.IntentKeys;
import com.talvovo.microphone.activities.MicActivity;
import com.talvovo.microphone.activities.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen opened from MicActivity's menu, as a user changes it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EqualizerTest.DeviceTrack.class, EqualizerTest.DeviceEqualizer.class})
public class SettingsTest {

	/** Taps the settings list row that shows the preference with this key. */
	static void tap(PreferenceActivity settings, String key) {
		// Rows are matched by identity against the Preference object for the key, and each
		// matching row is clicked with its position also used as the id.
		ListView list = settings.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) == settings.findPreference(key)) {
				list.performItemClick(null, i, i);
			}
		}
		// Idling after the loop lets the click's effects, such as a dialog or a stored value,
		// happen before the caller checks them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void settingsReachToolButtonsServiceAndUnitSummary() {
		Application app = RuntimeEnvironment.getApplication();
		// Created and registered with its binder before the screen starts, so MicActivity binds to
		// this very instance.
		ServiceController<MicrophoneService> svc = Robolectric.buildService(MicrophoneService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MicrophoneService.class), svc.get().onBind(null));
		ActivityController<MicActivity> mic = Robolectric.buildActivity(MicActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// Defaults: the gain button is shown and the tuner button is hidden.
		assertEquals(View.VISIBLE, mic.get().findViewById(R.id.button_gain).getVisibility());
		assertEquals(View.GONE, mic.get().findViewById(R.id.button_tuner).getVisibility());

		// True means the menu item was handled; the screen is expected to have started
		// SettingsActivity, and that same intent is used to build it.
		assertTrue(shadowOf(mic.get()).clickMenuItem(R.id.menu_settings));
		Intent intent = shadowOf(mic.get()).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		// Pausing MicActivity stands for leaving it while settings are open.
		mic.pause();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Going by the later asserts, these taps end with gain hidden, tuner shown, the phone
		// monitor off and speakerphone focus on.
		tap(settings, IntentKeys.paramToolboxGain);
		tap(settings, IntentKeys.paramToolboxTuner);
		tap(settings, IntentKeys.paramFocusAudioCall);
		tap(settings, IntentKeys.paramFocusAudioSpeaker);
		tap(settings, IntentKeys.paramToolboxEqualizer);

		ListPreference unit = (ListPreference) settings.findPreference(IntentKeys.paramEqualizerUnit);
		assertEquals("Decibel (dB)", unit.getSummary());
		tap(settings, IntentKeys.paramEqualizerUnit);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Centibel (cB)", unit.getSummary());
		assertEquals("cb", unit.getValue());

		// Still the old service values here: the changes reach the service only once MicActivity
		// resumes.
		assertTrue(svc.get().phoneMonitorEnabled);
		assertFalse(svc.get().speakerphoneFocus);
		// Resuming applies the stored settings to both the tool buttons and the service.
		mic.resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, mic.get().findViewById(R.id.button_gain).getVisibility());
		assertEquals(View.VISIBLE, mic.get().findViewById(R.id.button_tuner).getVisibility());
		// the equalizer panel was never opened
		assertEquals(View.GONE, mic.get().findViewById(R.id.button_equalizer).getVisibility());
		assertFalse(svc.get().phoneMonitorEnabled);
		assertTrue(svc.get().speakerphoneFocus);
		// The service is destroyed by hand, since this test has no teardown.
		svc.destroy();
	}
}
