/*
 * Shows the microphone preferences screen inflated from the settings_mic XML and adapts it to the
 * running Android version. Before Froyo the audio-focus media option, the whole equalizer category
 * and the toolbox equalizer entry are removed. From Froyo on, the equalizer unit list shows its
 * selected entry as its summary and keeps that current through a change listener.
 */
package com.talvovo.microphone.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

import app.work.livemicrophone.R;

public class SettingsActivity extends PreferenceActivity {

	public static void start(final Context context) {
		context.startActivity(new Intent(context, SettingsActivity.class));
	}

	private void setupPreferences() {
		final Resources res = getResources();

		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO) {
			// hide AudioFocus settings
			final PreferenceCategory catFocus = (PreferenceCategory) findPreference(res
					.getString(R.string.key_prefFocusAudio));
			catFocus.removePreference((CheckBoxPreference) findPreference(res
					.getString(R.string.key_prefFocusAudioMedia)));

			// hide equalizer category
			final PreferenceCategory catEQ = (PreferenceCategory) findPreference(res
					.getString(R.string.key_prefEqualizer));
			getPreferenceScreen().removePreference(catEQ);

			// hide equalizer entry of the toolbox
			final PreferenceCategory catTools = (PreferenceCategory) findPreference(res
					.getString(R.string.key_prefToolBox));
			catTools.removePreference((CheckBoxPreference) findPreference(res
					.getString(R.string.key_prefToolBoxEqualizer)));
		} else {
			final ListPreference listPreference = (ListPreference) findPreference(res
					.getString(R.string.key_prefEqualizerUnit));

			// set the summary as the entry whose value corresponds to the
			// stored value.
			listPreference.setSummary(listPreference.getEntry());

			// listen for changes so we can update the summary
			listPreference
					.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(final Preference pref,
								final Object value) {
							final ListPreference lp = (ListPreference) pref;
							// findIndexOfValue returns -1 for a value outside the entry values, so
							// the new value must be one of them or this lookup throws; returning
							// true lets the preference store it.
							lp.setSummary(lp.getEntries()[lp
									.findIndexOfValue(value.toString())]);
							return true;
						}
					});
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setupPreferences, because findPreference only finds preferences already
		// added; otherwise the casts yield null and calls on them fail.
		super.addPreferencesFromResource(R.xml.settings_mic);
		setupPreferences();
	}



	@Override
	protected void onPause() {
		super.onPause();
	}
}
