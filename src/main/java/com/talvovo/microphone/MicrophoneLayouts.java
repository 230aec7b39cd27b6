/*
 * Builds and restyles the QuickAction popup panels of a live microphone screen: gain, tuner,
 * sample rate, line in, line out, acoustics balance and equalizer. It also holds the intent action
 * and extra names, the package names and an SDK-based default audio source for the rest of the
 * program. Each build method creates its views in code and gives them resource or computed ids. It
 * wraps the caller's listeners in small adapters that keep labels, visibility and toggle state in
 * step. The matching apply and update methods later find those views in a built panel by the same
 * ids, so they only work on a panel made by the paired builder. Equalizer bars hold levels offset
 * by the minimum and divided by a unit divisor, and the adapters turn progress back into raw
 * levels before calling the caller's listener.
 */
package com.talvovo.microphone;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.ToggleButton;

import ui.widget.picker.ValuePicker;

import app.work.livemicrophone.R;

import com.talvovo.microphone.util.EqualizerBand;
import com.talvovo.microphone.util.EqualizerPreset;
import com.talvovo.microphone.views.ActionItem;
import com.talvovo.microphone.views.QuickAction;
import com.talvovo.microphone.widgets.MicrophoneWidgetProvider;

import java.util.List;

/**
 * Holds only static nested classes. The builders take every Context, listener and SkinIcons they
 * need as parameters and keep no state between calls.
 */
public final class MicrophoneLayouts {

	/**
	 * String constants for intent actions and extras. All of them are derived at class load from
	 * the lowercased package name, so moving this class to another package changes every key.
	 */
	public static final class IntentKeys {
		public static final String actionBase;
		public static final String updateAction;
		public static final String paramPrefix;
		public static final String sourceExtra;
		public static final String paramBalanceLeft;
		public static final String paramBalanceRight;
		public static final String paramSwap;
		public static final String paramAutoHide;
		public static final String paramBufferAuto;
		public static final String paramBufferSize;
		public static final String paramChannelConfig;
		public static final String paramChannelIn;
		public static final String paramChannelOut;
		public static final String paramEqualizerBand;
		public static final String paramEqualizerLevel;
		public static final String paramEqualizerTitle;
		public static final String paramEqualizerUnit;
		public static final String paramFocusAudio;
		public static final String paramFocusAudioCall;
		public static final String paramFocusAudioHeadset;
		public static final String paramFocusAudioMedia;
		public static final String paramFocusAudioSpeaker;
		public static final String paramFragAuto;
		public static final String paramFragSize;
		public static final String paramGain;
		public static final String paramOnAir;
		public static final String paramSampleRate;
		public static final String paramSawCredits;
		public static final String paramSawRateIt;
		public static final String paramSawResources;
		public static final String paramSupportedRatesMono;
		public static final String paramSupportedRatesStereo;
		public static final String paramToolboxAcostics;
		public static final String paramToolboxChannelIn;
		public static final String paramToolboxChannelOut;
		public static final String paramToolboxEqualizer;
		public static final String paramToolboxGain;
		public static final String paramToolboxRate;
		public static final String paramToolboxTuner;
		public static final String paramTunerValue;
		public static final String paramUpdateStatus;
		public static final String paramVolume;
		public static final String localeKey;

		static {
			// With package com.talvovo.microphone, updateAction is
			// "com.talvovo.microphone.action.MICROPHONE_UPDATE", and each param key starts with
			// "com.talvovo.microphone.action.PARAM_".
			actionBase = PackageNames.lowerPackage + ".action";
			updateAction = actionBase + ".MICROPHONE_UPDATE";
			paramPrefix = actionBase + ".PARAM_";

			// The source extra hangs directly off the package rather than off the action prefix,
			// so it does not share the PARAM_ prefix.
			sourceExtra = PackageNames.lowerPackage + ".source";

			paramBalanceLeft = paramPrefix + "ACOSTICS_BALANCE_LEFT";
			paramBalanceRight = paramPrefix + "ACOSTICS_BALANCE_RIGHT";
			paramSwap = paramPrefix + "ACOSTICS_SWAP";
			paramAutoHide = paramPrefix + "AUTO_HIDE_CONTROLS";
			paramBufferAuto = paramPrefix + "BUFFER_AUTO";
			paramBufferSize = paramPrefix + "BUFFER_SIZE";
			paramChannelConfig = paramPrefix + "CHANNEL_CONFIG";
			paramChannelIn = paramPrefix + "CHANNEL_IN";
			paramChannelOut = paramPrefix + "CHANNEL_OUT";
			// Unlike the other keys, the equalizer band and level keys end with an underscore.
			paramEqualizerBand = paramPrefix + "EQUALIZER_BAND_";
			paramEqualizerLevel = paramPrefix + "EQUALIZER_LEVEL_";
			paramEqualizerTitle = paramPrefix + "EQUALIZER_TITLE";
			paramEqualizerUnit = paramPrefix + "EQUALIZER_UNIT";
			paramFocusAudio = paramPrefix + "FOCUS_AUDIO";
			paramFocusAudioCall = paramPrefix + "FOCUS_AUDIO_CALL";
			paramFocusAudioHeadset = paramPrefix + "FOCUS_AUDIO_HEADSET";
			paramFocusAudioMedia = paramPrefix + "FOCUS_AUDIO_MEDIA";
			paramFocusAudioSpeaker = paramPrefix + "FOCUS_AUDIO_SPEAKER";
			paramFragAuto = paramPrefix + "FRAG_AUTO";
			paramFragSize = paramPrefix + "FRAG_SIZE";
			paramGain = paramPrefix + "GAIN";
			paramOnAir = paramPrefix + "ON_AIR";
			paramSampleRate = paramPrefix + "SAMPLE_RATE";
			paramSawCredits = paramPrefix + "SAW_CREDITS";
			paramSawRateIt = paramPrefix + "SAW_RATE_IT";
			paramSawResources = paramPrefix + "SAW_RESOURCES";
			paramSupportedRatesMono = paramPrefix + "SUPPORTED_RATES_MONO";
			paramSupportedRatesStereo = paramPrefix + "SUPPORTED_RATES_STEREO";
			paramToolboxAcostics = paramPrefix + "TOOLBOX_ACOSTICS";
			paramToolboxChannelIn = paramPrefix + "TOOLBOX_CHANNEL_IN";
			paramToolboxChannelOut = paramPrefix + "TOOLBOX_CHANNEL_OUT";
			paramToolboxEqualizer = paramPrefix + "TOOLBOX_EQUALIZER";
			paramToolboxGain = paramPrefix + "TOOLBOX_GAIN";
			paramToolboxRate = paramPrefix + "TOOLBOX_RATE";
			paramToolboxTuner = paramPrefix + "TOOLBOX_TUNER";
			paramTunerValue = paramPrefix + "TUNER_VALUE";
			paramUpdateStatus = paramPrefix + "UPDATE_STATUS";
			paramVolume = paramPrefix + "VOLUME";

			// Like sourceExtra, the locale key sits directly under the package, outside the PARAM_
			// group.
			localeKey = PackageNames.lowerPackage + ".locale";
		}
	}

	/**
	 * The static block of IntentKeys reads lowerPackage, which triggers this class's
	 * initialization first, so the keys are never built from a null prefix.
	 */
	public final static class PackageNames {
		public static final String lowerPackage;
		public static final String packageName;

		static {
			// The package is taken from MicrophoneLayouts and lowercased with the default locale.
			// The package shown is already lowercase, so the value stays "com.talvovo.microphone".
			lowerPackage = MicrophoneLayouts.class.getPackage().getName().toLowerCase();
			// packageName comes from the widget provider's class and is not lowercased. From the
			// import it is "com.talvovo.microphone.widgets", so it differs from lowerPackage.
			packageName = MicrophoneWidgetProvider.class.getPackage().getName();
		}
	}

	/**
	 * Chooses the recording source once, at class load, from the platform level of the running
	 * device.
	 */
	public final static class SdkFlags {
		public static final int defaultAudioSource;

		static {
			final int sdkLevel = Build.VERSION.SDK_INT;
			// Devices at Honeycomb or later get VOICE_COMMUNICATION, and earlier ones get DEFAULT.
			defaultAudioSource = sdkLevel >= Build.VERSION_CODES.HONEYCOMB ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.DEFAULT;
		}
	}

	/**
	 * Caches SDK_INT once at class load. The value cannot change while the process runs.
	 */
	public static final class SdkInfo {
		public static final int sdkLevel;
		static {
			sdkLevel = Build.VERSION.SDK_INT;
		}
	}

	/**
	 * Static class of builders
	 */
	public final static class ViewBuilder {

		/**
		 * Build the gain panel holding a single horizontal seek bar.
		 *
		 * @param maxVal    maximum of the seek bar
		 * @param initValue initial progress of the seek bar
		 */
		public static final QuickAction buildGainPanel(final Context context,
				final int maxVal,
				final int initValue,
				final OnSeekBarChangeListener listener,
				final SkinIcons icons) {

			// The gain panel holds a single action view, the seek bar under mic_gain, which
			// applyGainLayout looks up again. The second constructor argument is true here and for
			// every other panel except the tuner.
			final QuickAction panel = new QuickAction(context, true);
			final Resources res = context.getResources();
			// The same padding, size and margins are repeated in applyGainLayout, so a change here
			// must be made there too, or a restyled bar will differ from a freshly built one.
			final int seekHPadding = res.getDimensionPixelSize(R.dimen.seek_h_padd_left_right);

			final LinearLayout.LayoutParams seekParams = new LinearLayout.LayoutParams(
					res.getDimensionPixelSize(R.dimen.seek_h_width),
					res.getDimensionPixelSize(R.dimen.seek_h_height));
			// Margins of 5 are raw pixels rather than dimension resources, so they do not scale
			// with screen density.
			seekParams.setMargins(5, 5, 5, 5);

			final SeekBar seek = new SeekBar(context);
			seek.setPadding(seekHPadding, 0, seekHPadding, 0);
			seek.setProgressDrawable(res.getDrawable(icons.getHorizontalSeekIcon()));
			seek.setThumb(res.getDrawable(R.drawable.seek_bar_thumb));
			// setMax comes before setProgress, so an initValue above the default max of 100 is not
			// clamped by the old max. A value above maxVal or below zero is still clamped by
			// SeekBar.
			seek.setMax(maxVal);
			seek.setProgress(initValue);
			// The listener is attached after the initial progress is set, so building the panel
			// does not report initValue to it.
			seek.setOnSeekBarChangeListener(listener);
			seek.setLayoutParams(seekParams);
			// Every addActionView call in this class passes false as the third argument.
			panel.addActionView(R.id.mic_gain, seek, false);
			panel.setTitle(R.string.gain_title);

			return panel;
		}

		/**
		 * Build the tuner panel: an auto check box and a value picker hidden while auto is checked.
		 */
		public static final QuickAction buildTunerPanel(final Context context,
				final int initValue,
				final boolean autoChecked,
				final OnClickListener autoListener,
				final ValuePicker.OnValueChangedListener valueChangedListener) {

			// The tuner is the only panel here built with false as the second constructor
			// argument.
			final QuickAction panel = new QuickAction(context, false);
			final Resources res = context.getResources();

			// set value picker
			final LinearLayout.LayoutParams pickerParams = new LinearLayout.
					LayoutParams(res.getDimensionPixelSize(R.dimen.num_picker_width),
					res.getDimensionPixelSize(R.dimen.num_picker_height));
			pickerParams.gravity = Gravity.CENTER_HORIZONTAL;
			final ValuePicker picker = new ValuePicker(context);
			picker.setLayoutParams(pickerParams);
			picker.setOnValueChangedListener(valueChangedListener);
			picker.setFocusableInTouchMode(true);
			picker.setFocusable(true);
			// The picker's range is fixed at -99 to 99. Both bounds are set before setValue.
			picker.setMinValue(-99);
			picker.setMaxValue(99);
			picker.setValue(initValue);
			// The picker starts hidden while auto is checked. After that, only TunerToggleListener
			// changes its visibility.
			picker.setVisibility(autoChecked ? View.GONE : View.VISIBLE);

			// set check box
			final LinearLayout.LayoutParams paramsAuto0 = new LinearLayout.
					LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// A weight of 1 lets the check box take the free width of its parent row.
			paramsAuto0.weight = 1.0F;
			final CheckBox tunerAuto = new CheckBox(context);
			tunerAuto.setLayoutParams(paramsAuto0);
			tunerAuto.setChecked(autoChecked);
			// The label follows the checked state here, and TunerToggleListener keeps it in step
			// on every later click.
			tunerAuto.setText(autoChecked ? R.string.tuner_on : R.string.tuner_off);
			// The caller's autoListener is wrapped rather than set directly. That way the label
			// and the picker's visibility change before the caller hears of the click. A null
			// autoListener is allowed.
			tunerAuto.setOnClickListener(new TunerToggleListener(picker, autoListener));

			// The check box is added before the picker. applyTunerLayout finds the picker again by
			// mic_frag.
			panel.addActionView(R.id.mic_frag_auto, tunerAuto, false);
			panel.addActionView(R.id.mic_frag, picker, false);
			panel.setTitle(R.string.tuner);

			return panel;
		}

		/**
		 * Re-reads the picker size from dimension resources, gives the picker fresh layout params
		 * and asks the panel to wrap its content again. The panel must come from buildTunerPanel,
		 * because the view under mic_frag is cast to ValuePicker.
		 */
		public static final void applyTunerLayout(final Context context,
				final QuickAction panel) {

			final Resources res = context.getResources();

			final LinearLayout.LayoutParams pickerParams = new LinearLayout.LayoutParams(
					res.getDimensionPixelSize(R.dimen.num_picker_width),
					res.getDimensionPixelSize(R.dimen.num_picker_height));
			pickerParams.gravity = Gravity.CENTER_HORIZONTAL;
			final ValuePicker picker = (ValuePicker) panel.findItemView(R.id.mic_frag);
			picker.setLayoutParams(pickerParams);

			panel.wrapContent();
		}

		/**
		 * Re-apply size, padding and drawables of the gain seek bar
		 */
		public static final void applyGainLayout(final Context context,
				final QuickAction panel,
				final SkinIcons icons) {

			// Repeats the styling steps of buildGainPanel on the existing bar but leaves its max,
			// progress and listener untouched. The drawables are fetched again from icons, so a
			// new skin takes effect. The panel must come from buildGainPanel, because the view
			// under mic_gain is cast to SeekBar.
			final Resources res = context.getResources();
			final int seekHPadding = res.getDimensionPixelSize(R.dimen.seek_h_padd_left_right);

			final LinearLayout.LayoutParams seekParams = new LinearLayout.LayoutParams(
					res.getDimensionPixelSize(R.dimen.seek_h_width),
					res.getDimensionPixelSize(R.dimen.seek_h_height));
			seekParams.setMargins(5, 5, 5, 5);

			final SeekBar seek = (SeekBar) panel.findItemView(R.id.mic_gain);
			seek.setPadding(seekHPadding, 0, seekHPadding, 0);
			seek.setProgressDrawable(res.getDrawable(icons.getHorizontalSeekIcon()));
			seek.setThumb(res.getDrawable(R.drawable.seek_bar_thumb));
			seek.setLayoutParams(seekParams);
		}

		/**
		 * Builds the equalizer as one vertical layout: a toolbar with the presets/custom toggle
		 * and a reset button, then the band rows, then the preset buttons, which start hidden. At
		 * any time only one of the band rows and the preset buttons is meant to be visible, and
		 * three listener classes switch between them. Band moves reach equalizerListener as raw
		 * levels. Preset clicks reach presetsListener with the preset index in the clicked view's
		 * tag.
		 */
		public static final QuickAction buildEqualizerPanel(final Context context,
				final EqualizerPreset equalizer,
				final OnSeekBarChangeListener equalizerListener,
				final String[] presetNames,
				final OnClickListener presetsListener,
				final OnClickListener resetListener,
				final SkinIcons icons) {

			final QuickAction panel = new QuickAction(context, true);

			final LinearLayout.LayoutParams eqLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.FILL_PARENT);
			final LinearLayout eqLayout = new LinearLayout(context);
			eqLayout.setId(R.id.eq_layout);
			eqLayout.setOrientation(LinearLayout.VERTICAL);
			eqLayout.setLayoutParams(eqLayoutParams);

			final View eqTools = buildEqualizerToolbar(context);
			// The toggle and the reset button are fetched back by id from the new toolbar, so
			// their listeners can be set here, where both content layouts are known.
			ToggleButton eqTogglePreset = (ToggleButton) eqTools.findViewById(R.id.eq_toggle_preset);
			Button eqBtnReset = (Button) eqTools.findViewById(R.id.eq_btn_reset);
			eqBtnReset.setTextColor(Color.WHITE);

			// Band rows are built before the preset buttons because each preset button's listener
			// needs the band layout in order to show it again.
			final LinearLayout eqPresets = buildEqualizerPresets(context, equalizer, equalizerListener, icons);
			final LinearLayout eqCustom = buildPresetButtons(context, presetNames, presetsListener, eqPresets, eqTogglePreset, icons);

			// Toggling switches between band rows and preset buttons. Reset first calls
			// resetListener and then returns to the band rows.
			eqTogglePreset.setOnClickListener(new PresetToggleListener(eqPresets, eqCustom));
			eqBtnReset.setOnClickListener(new ResetClickListener(resetListener, eqPresets, eqCustom));

			// The order of addView fixes the vertical order: toolbar, band rows, preset buttons.
			eqLayout.addView(eqTools);
			eqLayout.addView(eqPresets);
			eqLayout.addView(eqCustom);
			// The whole layout is a single action view under eq_layout. The later equalizer
			// methods reach the bars and labels inside it through findItemView, by their own ids.
			panel.addActionView(R.id.eq_layout, eqLayout, false);
			panel.setTitle(R.string.equalizer_title);

			return panel;
		}

		/**
		 * Restyles every band bar of a panel made by buildEqualizerPanel and rescales it to the
		 * preset's range and unit. It does this with one applyEqualizerBand call per band, in list
		 * order.
		 */
		public static final void applyEqualizerBands(final Context context,
				final QuickAction panel,
				final EqualizerPreset equalizer,
				final OnSeekBarChangeListener equalizerListener,
				final String[] presetNames,
				final SkinIcons icons) {

			// edit the values
			final int maxLevel = equalizer.maxLevel;
			final String unit = equalizer.unit;
			final int minLevel = equalizer.minLevel;
			final List<EqualizerBand> bands = equalizer.bands;
			for (EqualizerBand band : bands) {
				// minLevel goes in as the lower bound and maxLevel as the upper bound of
				// every band bar.
				applyEqualizerBand(context,
						panel,
						band.bandIndex,
						band.frequency,
						band.level,
						minLevel,
						maxLevel,
						unit,
						equalizerListener,
						icons);
			}
		}

		/**
		 * Apply band seek panel
		 *
		 * @param frequency      center frequency, shown divided by 1000 as Hz; also the id of the band title
		 * @param level          current level (if mb, /100 => db, /10 => cb)
		 * @param minLevel lowest level of the band
		 * @param max            highest level of the band
		 * @param unit           unit of the level: "db", "cb" or other
		 */
		private static final void applyEqualizerBand(final Context context,
				final QuickAction panel,
				final short bandIndex,
				final int frequency,
				final int level,
				final int minLevel,
				final int maxLevel,
				final String unit,
				final OnSeekBarChangeListener listener,
				final SkinIcons icons) {

			// The divisor from stored levels to the shown unit is 100 for "db", 10 for "cb" and 1
			// otherwise. unit must not be null.
			final int divisor = unit.equals("db") ?
					100 : unit.equals("cb") ?
					10 : 1;
			// The format takes one integer, so with "db" a value of 5 renders as "5 db".
			final String seekValueText = "%d " + unit;

			final Resources res = context.getResources();
			final int seekHPadding = res.getDimensionPixelSize(R.dimen.seek_h_padd_left_right);

			// The view found by frequency + 1 is the value label that buildEqualizerBandRow placed
			// to the right of the bar. The frequency title has id frequency. The new listener
			// rewrites this value label.
			final TextView bandTitle = (TextView) panel.findItemView(frequency + 1);
			bandTitle.setTextColor(Color.WHITE);

			final RelativeLayout.LayoutParams seekParams = new
					RelativeLayout.LayoutParams(res.getDimensionPixelSize(R.dimen.seek_h_width),
					res.getDimensionPixelSize(R.dimen.seek_h_height));
			// A top margin of -5 pixels pulls the bar up toward its title. buildEqualizerBandRow
			// uses dimension resources for these margins instead, so the spacing changes after
			// this call.
			seekParams.setMargins(5, -5, 5, 5);
			// BELOW frequency keeps the bar under the band's title view, whose id is the
			// frequency.
			seekParams.addRule(RelativeLayout.BELOW, frequency);

			// The bar is found by bandIndex + 1, the id buildEqualizerBandRow gave it.
			final SeekBar bandSeek = (SeekBar) panel.findItemView(bandIndex + 1);
			bandSeek.setPadding(seekHPadding, 0, seekHPadding, 0);
			bandSeek.setProgressDrawable(res.getDrawable(icons.getHorizontalSeekIcon()));
			bandSeek.setThumb(res.getDrawable(R.drawable.seek_bar_thumb));
			// This replaces the listener set when the row was built. It is attached before setMax,
			// which reports the (clamped) progress whenever the max changes, and before
			// setProgress, so every label is rewritten in the new unit, with fromUser false.
			bandSeek.setOnSeekBarChangeListener(new OffsetLabelSeekListener(listener, minLevel / divisor, divisor, bandTitle, seekValueText));
			// Progress 0 stands for minLevel. Example with "db", minLevel -1500 and
			// max 1500: the bar's max is 30, a level of 0 gives progress 15, and the listener maps
			// progress 15 back to (-15 + 15) * 100 = 0. Integer division drops any remainder below
			// one unit.
			bandSeek.setMax((maxLevel - minLevel) / divisor);
			bandSeek.setLayoutParams(seekParams);
			// A level below minLevel gives a negative progress, and SeekBar clamps it to 0.
			bandSeek.setProgress((level - minLevel) / divisor);
		}

		/**
		 * Moves each band bar to the preset's current level without touching styling, max or
		 * listeners.
		 */
		public static final void updateEqualizerLevels(final Context context,
				final QuickAction panel,
				final EqualizerPreset equalizer) {

			// Example with "cb", minLevel -1500 and a band level of 300: the progress becomes (300
			// + 1500) / 10 = 180.
			final int minLevel = equalizer.minLevel;
			final String unit = equalizer.unit;
			// This must map unit to the same divisor as the builders, or progress and max
			// disagree. unit must not be null.
			final int divisor = unit.equals("db") ?
					100 : unit.equals("cb") ?
					10 : 1;
			// An empty band list leaves the panel unchanged.
			final List<EqualizerBand> bands = equalizer.bands;

			SeekBar bandSeek;
			for (EqualizerBand band : bands) {
				bandSeek = (SeekBar) panel.findItemView(band.bandIndex + 1);
				// The panel must come from buildEqualizerPanel with the same bands, since bars are
				// found by bandIndex + 1. Each setProgress goes through ScaledBandSeekListener, so
				// a moved band is also reported with fromUser false and its label refreshed. Only
				// the lower bound minLevel is used here; each bar keeps the max it was built
				// with.
				bandSeek.setProgress((band.level - minLevel) / divisor);
			}
		}

		/**
		 * Apply rates to panel
		 */
		public static final void applyRateIcons(final Context context,
				final QuickAction panel,
				final SkinIcons icons) {

			// Every item of the panel gets a fresh drawable of the same rate icon, and items are
			// not matched by id. The method therefore fits a panel whose items are all rates, as
			// from buildRatePanel.
			List<ActionItem> items = panel.getItems();
			for (ActionItem item : items) {
				item.setIcon(context.getResources().getDrawable(icons.getRateIcon()));
			}
			panel.updateIcons();
		}

		/**
		 * Build rates panel
		 */
		public static final QuickAction buildRatePanel(final Context context,
				final List<Integer> rates,
				final SkinIcons icons) {

			// Each rate becomes an action item whose id is the rate itself and whose label is the
			// rate followed by "Hz". For example, 44100 gives id 44100 and label "44100Hz", so the
			// item id alone carries the rate.
			final QuickAction panel = new QuickAction(context, true);
			int rateInt;

			for (Integer rate : rates) {
				// Unboxing throws NullPointerException for a null entry in rates. An empty list
				// gives a panel with only its title.
				rateInt = rate;
				panel.addActionItem(new ActionItem(rateInt, rateInt + "Hz", context.getResources().getDrawable(icons.getRateIcon())));
			}

			panel.setTitle(R.string.rate_title);
			return panel;
		}

		/**
		 * Build line in panel
		 */
		public static final QuickAction buildLineInPanel(final Context context,
				final SkinIcons icons) {

			// Five fixed items, each with an R.id that updateLineInIcons looks up again.
			final QuickAction panel = new QuickAction(context, true);
			final Resources res = context.getResources();


			final ActionItem audioDef = new ActionItem(R.id.line_in_default,
					res.getString(R.string.line_in_default),
					res.getDrawable(icons.getDefaultIcon()));

			final ActionItem audioCam = new ActionItem(R.id.line_in_camcorder,
					res.getString(R.string.line_in_camcorder),
					res.getDrawable(icons.getCamIcon()));

			final ActionItem audioVoiceIn = new ActionItem(R.id.line_in_voice,
					res.getString(R.string.line_in_voice),
					res.getDrawable(icons.getVoiceInIcon()));

			final ActionItem audioMic = new ActionItem(R.id.line_in_mic,
					res.getString(R.string.line_in_mic),
					res.getDrawable(icons.getMicIcon()));

			final ActionItem audioVoiceCall = new ActionItem(R.id.line_in_call,
					res.getString(R.string.line_in_call),
					res.getDrawable(icons.getCallIcon()));

			// The items are added in this order, which is the order the panel holds them.
			panel.addActionItem(audioDef);
			panel.addActionItem(audioCam);
			panel.addActionItem(audioVoiceIn);
			panel.addActionItem(audioMic);
			panel.addActionItem(audioVoiceCall);
			panel.setTitle(R.string.line_in_title);
			return panel;
		}

		/**
		 * Update line in icons
		 */
		public static final void updateLineInIcons(final Context context,
				final QuickAction panel,
				final SkinIcons icons) {

			// Icons are replaced by item id rather than by position, so the panel must come from
			// buildLineInPanel and hold all five ids.
			final Resources res = context.getResources();
			panel.getActionItemById(R.id.line_in_default).setIcon(res.getDrawable(icons.getDefaultIcon()));
			panel.getActionItemById(R.id.line_in_camcorder).setIcon(res.getDrawable(icons.getCamIcon()));
			panel.getActionItemById(R.id.line_in_voice).setIcon(res.getDrawable(icons.getVoiceInIcon()));
			panel.getActionItemById(R.id.line_in_mic).setIcon(res.getDrawable(icons.getMicIcon()));
			panel.getActionItemById(R.id.line_in_call).setIcon(res.getDrawable(icons.getCallIcon()));
			panel.updateIcons();
		}

		/**
		 * Build line out panel
		 */
		public static final QuickAction buildLineOutPanel(final Context context,
				final SkinIcons icons) {

			// Five fixed output items, each with an R.id that updateLineOutIcons looks up again.
			final QuickAction panel = new QuickAction(context, true);
			final Resources res = context.getResources();
			final ActionItem alarm = new ActionItem(R.id.line_out_alarm,
					res.getString(R.string.line_out_alarm),
					res.getDrawable(icons.getAlarmIcon()));

			final ActionItem music = new ActionItem(R.id.line_out_music,
					res.getString(R.string.line_out_music),
					res.getDrawable(icons.getMusicIcon()));

			final ActionItem notification = new ActionItem(R.id.line_out_notification,
					res.getString(R.string.line_out_notification),
					res.getDrawable(icons.getNotifyIcon()));

			final ActionItem ring = new ActionItem(R.id.line_out_ring,
					res.getString(R.string.line_out_ring),
					res.getDrawable(icons.getRingIcon()));

			final ActionItem voice = new ActionItem(R.id.line_out_voice,
					res.getString(R.string.line_out_voice),
					res.getDrawable(icons.getVoiceOutIcon()));

			// The items are added in this order, which is the order the panel holds them.
			panel.addActionItem(alarm);
			panel.addActionItem(music);
			panel.addActionItem(notification);
			panel.addActionItem(ring);
			panel.addActionItem(voice);
			panel.setTitle(R.string.line_out_title);
			return panel;
		}

		/**
		 * Update line out icons
		 */
		public static final void updateLineOutIcons(final Context context,
				final QuickAction panel,
				final SkinIcons icons) {

			// Icons are replaced by item id, so the panel must come from buildLineOutPanel and
			// hold all five ids.
			final Resources res = context.getResources();
			panel.getActionItemById(R.id.line_out_alarm).setIcon(res.getDrawable(icons.getAlarmIcon()));
			panel.getActionItemById(R.id.line_out_music).setIcon(res.getDrawable(icons.getMusicIcon()));
			panel.getActionItemById(R.id.line_out_notification).setIcon(res.getDrawable(icons.getNotifyIcon()));
			panel.getActionItemById(R.id.line_out_ring).setIcon(res.getDrawable(icons.getRingIcon()));
			panel.getActionItemById(R.id.line_out_voice).setIcon(res.getDrawable(icons.getVoiceOutIcon()));
			panel.updateIcons();
		}

		/**
		 * Build the acostics panel
		 *
		 * @param acousticsValue whether acostics is on; the balance rows are shown only then
		 * @param acousticsSwap  initial state of the swap check box
		 * @param balanceLeft    balance of the left channel, multiplied by 10 for its seek bar
		 * @param balanceRight   balance of the right channel, multiplied by 10 for its seek bar
		 */
		public static final QuickAction buildAcousticsPanel(final Context context,
				final boolean acousticsValue,
				final OnClickListener acousticsValueChangedListener,
				final boolean acousticsSwap,
				final OnClickListener swapChangedListener,
				final float balanceLeft,
				final float balanceRight,
				final OnSeekBarChangeListener balanceLeftListener,
				final OnSeekBarChangeListener balanceRightListener,
				final SkinIcons icons) {

			// The panel holds two action views: the row of check boxes, and below it the balance
			// layout with one row per channel.
			final QuickAction panel = new QuickAction(context, true);

			final LinearLayout.LayoutParams backgroundLayoutParam = new
					LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			final LinearLayout balanceLayout = new LinearLayout(context);
			balanceLayout.setId(R.id.acostics_balance_layout);
			balanceLayout.setOrientation(LinearLayout.VERTICAL);
			balanceLayout.setLayoutParams(backgroundLayoutParam);
			// The balance rows are hidden while acostics is off. Only AcousticsSwapListener
			// changes this later.
			balanceLayout.setVisibility(acousticsValue ? View.VISIBLE : View.GONE);
			// left seek bar
			RelativeLayout itemBalanceLeft = buildBalanceRow(context,
					R.id.acostics_balance_left_layout,
					R.id.acostics_balance_left_title,
					R.string.acostics_left,
					R.id.acostics_balance_left_seek,
					R.id.acostics_balance_left_value,
					(int) (balanceLeft * 10),
					balanceLeftListener,
					icons);
			// The float balance was scaled by 10 for the row above. 0.75 becomes 7 because the int
			// cast truncates toward zero, and anything above 1.0 gives more than 10, which the
			// bar's max of 10 clamps.
			balanceLayout.addView(itemBalanceLeft);

			// right seek bar
			RelativeLayout itemBalanceRight = buildBalanceRow(context,
					R.id.acostics_balance_right_layout,
					R.id.acostics_balance_right_title,
					R.string.acostics_right,
					R.id.acostics_balance_right_seek,
					R.id.acostics_balance_right_value,
					(int) (balanceRight * 10),
					balanceRightListener,
					icons);

			balanceLayout.addView(itemBalanceRight);
			// The controls are built last because their on/off listener needs the finished balance
			// layout and both seek bars, which are fetched back from the rows by id.
			panel.addActionView(R.id.acostics_control_layout,
					buildAcousticsControls(context,
							acousticsValue,
							acousticsValueChangedListener,
							acousticsSwap,
							swapChangedListener,
							balanceLayout,
							(SeekBar) itemBalanceLeft.findViewById(R.id.acostics_balance_left_seek),
							(SeekBar) itemBalanceRight.findViewById(R.id.acostics_balance_right_seek)),
					false);
			// The controls are added before the balance layout, so they come first in the panel.
			panel.addActionView(R.id.acostics_balance_layout, balanceLayout, false);
			panel.setTitle(R.string.acostics_title);
			return panel;
		}

		/**
		 * update acostics panel
		 */
		public static final void updateBalancePanel(final Context context,
				final QuickAction panel,
				final float balanceLeft,
				final float balanceRight,
				final SkinIcons icons) {

			// left seek bar
			applyBalanceSeek(context, panel, R.id.acostics_balance_left_title, R.id.acostics_balance_left_seek, (int) (balanceLeft * 10), icons);
			// right seek bar
			applyBalanceSeek(context, panel, R.id.acostics_balance_right_title, R.id.acostics_balance_right_seek, (int) (balanceRight * 10), icons);
		}

		/**
		 * Restyles one balance bar of a panel from buildAcousticsPanel and sets its progress. The
		 * LabelSeekListener set at build time stays in place, so a changed progress still updates
		 * the value label and reaches the caller's balance listener with fromUser false.
		 */
		private static final void applyBalanceSeek(final Context context,
				final QuickAction panel,
				final int titleId,
				final int seekId,
				final int value,
				final SkinIcons icons) {

			final Resources res = context.getResources();
			final int seekHPadding = res.getDimensionPixelSize(R.dimen.seek_h_padd_left_right);
			final int titleMarginTop = res.getDimensionPixelSize(R.dimen.preset_title_margin_neg);
			final int valueMarginBottom = res.getDimensionPixelSize(R.dimen.preset_title_margin_pos);

			final RelativeLayout.LayoutParams seekParams = new RelativeLayout.
					LayoutParams(res.getDimensionPixelSize(R.dimen.seek_h_width),
					res.getDimensionPixelSize(R.dimen.seek_h_height));
			seekParams.setMargins(valueMarginBottom, titleMarginTop, valueMarginBottom, valueMarginBottom); // adjustment of layout_marginTop
			// Placing the bar below the title id keeps it under its own channel title, as at build
			// time.
			seekParams.addRule(RelativeLayout.BELOW, titleId);
			// seek bar layout
			final SeekBar seek = (SeekBar) panel.findItemView(seekId);
			seek.setPadding(seekHPadding, 0, seekHPadding, 0);
			seek.setProgressDrawable(res.getDrawable(icons.getHorizontalSeekIcon()));
			seek.setThumb(res.getDrawable(R.drawable.seek_bar_thumb));
			// Max is reset to 10 before setProgress, so the value is clamped to 0..10 as it was at
			// build time.
			seek.setMax(10);
			seek.setProgress(value);
			seek.setLayoutParams(seekParams);
		}

		/**
		 * Set the progress of both balance seek bars
		 */
		public static final void updateBalanceValues(final Context context,
				final QuickAction panel,
				final boolean acousticsValue,
				final float balanceLeft,
				final float balanceRight) {

			((SeekBar) panel.findItemView(R.id.acostics_balance_left_seek)).setProgress((int) (balanceLeft * 10));
			((SeekBar) panel.findItemView(R.id.acostics_balance_right_seek)).setProgress((int) (balanceRight * 10));
		}

		/**
		 * Build the acostics on/off and swap check boxes
		 */
		private static final LinearLayout buildAcousticsControls(final Context context,
				final boolean acousticsValue,
				final OnClickListener acousticsValueChangedListener,
				final boolean acousticsSwap,
				final OnClickListener swapChangedListener,
				final LinearLayout balanceLayout,
				final SeekBar balanceLeft,
				final SeekBar balanceRight) {

			final LinearLayout.LayoutParams backgroundLayoutParam = new
					LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// This horizontal row holds the on/off check box first and then the swap check box.
			final LinearLayout acousticsControls = new LinearLayout(context);
			acousticsControls.setId(R.id.acostics_control_layout);
			acousticsControls.setOrientation(LinearLayout.HORIZONTAL);
			acousticsControls.setLayoutParams(backgroundLayoutParam);

			// cb acostics swap, shown only while acostics is on
			final CheckBox acousticsSwapContol = new CheckBox(context);
			acousticsSwapContol.setId(R.id.acostics_control_swap);
			acousticsSwapContol.setVisibility(acousticsValue ? View.VISIBLE : View.GONE);
			acousticsSwapContol.setChecked(acousticsSwap);
			acousticsSwapContol.setText(R.string.acostics_swap);
			acousticsSwapContol.setTextColor(Color.WHITE);
			// The swap listener is set directly, with no wrapper, so only the caller reacts to
			// swap clicks.
			acousticsSwapContol.setOnClickListener(swapChangedListener);

			// cb acostics on/off
			final CheckBox acousticsOnOff = new CheckBox(context);
			acousticsOnOff.setChecked(acousticsValue);
			acousticsOnOff.setTextColor(Color.WHITE);
			acousticsOnOff.setText(acousticsValue ? R.string.acostics_on : R.string.acostics_off);
			// The on/off box gets a wrapper. It shows or hides the balance layout and the swap
			// box, resets both balance bars, and only then calls the caller's listener, which may
			// be null.
			acousticsOnOff.setOnClickListener(new AcousticsSwapListener(balanceLayout,
					acousticsSwapContol,
					balanceLeft,
					balanceRight,
					acousticsValueChangedListener));

			acousticsControls.addView(acousticsOnOff);
			acousticsControls.addView(acousticsSwapContol);
			return acousticsControls;
		}

		// inner linear layout holding one row per band; toggled against the preset buttons
		private static final LinearLayout buildEqualizerPresets(final Context context,
				final EqualizerPreset equalizer,
				final OnSeekBarChangeListener seekListener,
				final SkinIcons icons) {

			// Both dimensions fill the parent.
			final LinearLayout.LayoutParams eqLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT);

			// This layout is visible at first and holds one row per band, in list order.
			final LinearLayout eqPresets = new LinearLayout(context);
			eqPresets.setId(R.id.eq_presets);
			eqPresets.setOrientation(LinearLayout.VERTICAL);
			eqPresets.setLayoutParams(eqLayoutParams);

			// All bands share one range and unit from the preset, so every band bar gets the same
			// max.
			final int minLevel = equalizer.minLevel;
			final int maxLevel = equalizer.maxLevel;
			final String unit = equalizer.unit;
			final List<EqualizerBand> bands = equalizer.bands;
			for (EqualizerBand band : bands) {
				RelativeLayout eqBand = buildEqualizerBandRow(context,
						band.bandIndex,
						band.frequency,
						band.level,
						minLevel,
						maxLevel,
						unit,
						seekListener,
						icons);
				// Rows stack vertically, one per band.
				eqPresets.addView(eqBand);
			}
			return eqPresets;
		}

		// inner linear layout of preset buttons, two per row
		private static final LinearLayout buildPresetButtons(final Context context,
				final String[] presetNames,
				final OnClickListener listener,
				final LinearLayout eqPresets,
				final ToggleButton eqPresetMode,
				final SkinIcons icons) {

			// The outer layout stacks the rows of buttons, each preceded by a separator line.
			final LinearLayout.LayoutParams presetLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			final LinearLayout eqCustom = new LinearLayout(context);
			eqCustom.setOrientation(LinearLayout.VERTICAL);
			eqCustom.setLayoutParams(presetLayoutParams);

			// i indexes presetNames across all rows. Example with three names: row one holds
			// buttons 0 and 1 with a separator between them, and row two holds button 2 alone.
			final int len = presetNames.length;
			int i = 0;

			final Resources res = context.getResources();
			final int separator = res.getDimensionPixelSize(R.dimen.dip_one);
			// The outer loop has no step of its own because the inner loop advances i, up to two
			// buttons per row.
			for (; i < len;) {

				final LinearLayout.LayoutParams presetHorizontalParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				presetHorizontalParams.setMargins(5, 5, 5, 5);

				final LinearLayout eqHorizontal = new LinearLayout(context);
				eqHorizontal.setLayoutParams(presetHorizontalParams);
				eqHorizontal.setOrientation(LinearLayout.HORIZONTAL);
				// set presets button
				for (int j = 0; j < 2 && i < len; j++) {
					final LinearLayout.LayoutParams presetParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
					final TextView eqPreset = new TextView(context);
					// Ids count down from Integer.MAX_VALUE: with 5 names, buttons 0 to 4 get
					// MAX_VALUE - 5 down to MAX_VALUE - 9. This keeps them far from small ids such
					// as the band bars' bandIndex + 1.
					eqPreset.setId(Integer.MAX_VALUE - presetNames.length - i);
					eqPreset.setGravity(Gravity.CENTER);
					eqPreset.setBackgroundResource(R.drawable.action_item_btn);
					eqPreset.setText(presetNames[i]);
					eqPreset.setTextColor(Color.WHITE);
					// The tag holds the boxed index i. presetsListener can read it from the
					// clicked view.
					eqPreset.setTag(i);
					// Each button gets its own wrapper, which calls the caller's listener and then
					// returns the panel to the band rows.
					eqPreset.setOnClickListener(new PresetClickListener(listener,
							eqPresets,
							eqCustom,
							eqPresetMode));
					// single line without marquee ellipsize
					eqPreset.setSingleLine();
					// A null ellipsize shows the text cut off at the edge, with no ellipsis or
					// marquee.
					eqPreset.setEllipsize(null);
					eqPreset.setPadding(5, 10, 5, 10);
					eqPreset.setLayoutParams(presetParams);
					eqHorizontal.addView(eqPreset);

					i++;
					// vertical separator between the two buttons of a row
					if (i % 2 == 1 && i < len) {
						final View separatorView = new View(context);
						final LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(separator, LinearLayout.LayoutParams.MATCH_PARENT);
						// When a row gets a second button, the row's own margins become 5, 0, 5,
						// 0. A row holding only a lone last button keeps 5 on all sides.
						presetHorizontalParams.setMargins(5, 0, 5, 0);
						separatorView.setLayoutParams(separatorParams);
						separatorView.setBackgroundColor(Color.WHITE);
						eqHorizontal.addView(separatorView);
					}
				}

				// apply separator before horizontal
				final View separatorV = new View(context);
				final LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, separator);
				separatorV.setLayoutParams(separatorParams);
				separatorV.setBackgroundColor(Color.WHITE);
				// Each row is preceded by a white line one dip_one high, so the first row also has
				// a line above it.
				eqCustom.addView(separatorV);
				eqCustom.addView(eqHorizontal);
			}
			// The layout starts hidden and the toggle shows it. An empty presetNames yields an
			// empty, hidden layout.
			eqCustom.setVisibility(View.GONE);
			return eqCustom;
		}

		/**
		 * Builds one band row in a RelativeLayout: the frequency title on the left, the current
		 * value on the right and the bar below, all tied together by ids. The title gets id
		 * frequency, the value label frequency + 1 and the bar bandIndex + 1. applyEqualizerBand
		 * and updateEqualizerLevels find views by these ids, so changing them breaks both methods.
		 */
		private final static RelativeLayout buildEqualizerBandRow(Context context,
				short bandIndex,
				int frequency,
				int level,
				int minLevel,
				int maxLevel,
				String unit,
				OnSeekBarChangeListener seekListener,
				SkinIcons icons) {

			// This is the same unit-to-divisor mapping as in applyEqualizerBand and
			// updateEqualizerLevels. A null unit throws here.
			final int divisor = unit.equals("db") ?
					100 :
					unit.equals("cb") ?
							10 : 1;
			final String seekValueText = "%d " + unit;
			final int bandKey = bandIndex + 1; // set band index key
			final int bandValueKey = frequency + 1; // set value key

			final Resources res = context.getResources();
			final int seekHPadding = res.getDimensionPixelSize(R.dimen.seek_h_padd_left_right);
			final int titleMarginTop = res.getDimensionPixelSize(R.dimen.preset_title_margin_neg);
			final int valueMarginBottom = res.getDimensionPixelSize(R.dimen.preset_title_margin_pos);

			// BEGIN: Position title of band relative to seek bar
			final RelativeLayout.LayoutParams eqTLParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			eqTLParams.setMargins(0, valueMarginBottom, 0, titleMarginTop); // adjustment of layout_marginTop
			// ALIGN_LEFT refers to the bar, which is added after the title. RelativeLayout
			// resolves such rules by id at layout time, so the order of addView does not matter.
			eqTLParams.addRule(RelativeLayout.ALIGN_LEFT, bandKey);
			final TextView bandTitle = new TextView(context);
			bandTitle.setId(frequency);
			bandTitle.setTextColor(Color.WHITE);
			// Example: a frequency of 60000 shows "60 Hz". Integer division drops any remainder
			// below 1000.
			bandTitle.setText(String.format("%d Hz", frequency / 1000));
			bandTitle.setPadding(seekHPadding, 0, 0, 0);
			bandTitle.setLayoutParams(eqTLParams);
			// END title

			// BEGIN: Position current value of band relative to seek bar
			final RelativeLayout.LayoutParams eqTRParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			eqTRParams.setMargins(0, valueMarginBottom, 0, titleMarginTop); // adjustment of layout_marginTop
			// The value label aligns with the right edge of the bar, across from the title.
			eqTRParams.addRule(RelativeLayout.ALIGN_RIGHT, bandKey);
			final TextView bandValue = new TextView(context);
			bandValue.setId(bandValueKey);
			bandValue.setTextColor(Color.WHITE);
			// The initial text is level / divisor with no offset. For example, -300 with "db"
			// gives "-3 db", the same value the listener shows once the progress below is set.
			bandValue.setText(String.format(seekValueText, (level / divisor)));
			bandValue.setPadding(0, 0, seekHPadding, 0);
			bandValue.setLayoutParams(eqTRParams);
			// END value

			// BEGIN: Position band seek bar
			final RelativeLayout.LayoutParams seekParams = new RelativeLayout.LayoutParams(res.getDimensionPixelSize(R.dimen.seek_h_width),
					res.getDimensionPixelSize(R.dimen.seek_h_height));
			seekParams.setMargins(valueMarginBottom, titleMarginTop, valueMarginBottom, valueMarginBottom); // adjustment of layout_marginTop
			// The bar sits below the title, whose id is the frequency.
			seekParams.addRule(RelativeLayout.BELOW, frequency);

			final SeekBar bandSeek = new SeekBar(context);
			bandSeek.setId(bandKey);
			bandSeek.setPadding(seekHPadding, 0, seekHPadding, 0);
			bandSeek.setProgressDrawable(res.getDrawable(icons.getHorizontalSeekIcon()));
			bandSeek.setThumb(res.getDrawable(R.drawable.seek_bar_thumb));
			// Max is set before the progress, so the initial progress is not clamped by the
			// default max of 100. This matters for an "mb" unit, where the range can reach
			// thousands.
			bandSeek.setMax((maxLevel - minLevel) / divisor);
			bandSeek.setOnSeekBarChangeListener(new ScaledBandSeekListener(seekListener, minLevel / divisor, divisor, bandValue, seekValueText));
			// This call runs through the listener attached above. Unless the level equals
			// minLevel, the caller's seekListener is called once while the row is still being
			// built, with fromUser false, and the label is rewritten with the offset value.
			bandSeek.setProgress((level - minLevel) / divisor);
			bandSeek.setLayoutParams(seekParams);
			// END band

			// id for searching
			final LinearLayout.LayoutParams eqBandParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 150);
			final RelativeLayout eqCustom = new RelativeLayout(context);
			// Every band row gets the same id, eq_custom.
			eqCustom.setId(R.id.eq_custom);
			// add in view
			eqCustom.addView(bandTitle);
			eqCustom.addView(bandValue);
			eqCustom.addView(bandSeek);
			eqCustom.setLayoutParams(eqBandParams);
			return eqCustom;
		}

		/**
		 * Build 'reset' and 'preset/custom' buttons linear layouts
		 */
		private final static LinearLayout buildEqualizerToolbar(Context context) {

			final Resources res = context.getResources();
			// first linear layout: preset/custom and reset button
			final LinearLayout.LayoutParams eqToolbarParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			// The toolbar is a horizontal row holding the toggle and the reset button.
			final LinearLayout eqTools = new LinearLayout(context);
			eqTools.setId(R.id.eq_tools);
			eqTools.setOrientation(LinearLayout.HORIZONTAL);
			eqTools.setLayoutParams(eqToolbarParams);
			// toggle button presets/custom
			final LinearLayout.LayoutParams eqPresetsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
			// While the toggle is unchecked the band rows are shown. PresetToggleListener shows
			// the preset buttons when it is checked.
			final ToggleButton eqTogglePreset = new ToggleButton(context);
			eqTogglePreset.setId(R.id.eq_toggle_preset);
			eqTogglePreset.setBackgroundResource(R.drawable.widget_background);
			eqTogglePreset.setText(R.string.equalizer_presets); // default text
			eqTogglePreset.setTextOn(res.getString(R.string.equalizer_custom)); // button text: click for switch to custom
			eqTogglePreset.setTextOff(res.getString(R.string.equalizer_presets)); // button text: click for switch to preset
			eqTogglePreset.setLayoutParams(eqPresetsParams);
			eqTogglePreset.setTextColor(Color.WHITE);

			// button reset
			final LinearLayout.LayoutParams eqResetParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
			// With the same weight of 1, the toggle and the reset button share the toolbar width
			// equally.
			final Button eqBtnReset = new Button(context);
			eqBtnReset.setTextColor(Color.WHITE);
			eqBtnReset.setId(R.id.eq_btn_reset);
			eqBtnReset.setBackgroundResource(R.drawable.widget_background);
			eqBtnReset.setText(R.string.equalizer_reset);
			eqBtnReset.setLayoutParams(eqResetParams);

			// The toggle is added before the reset button, so it sits on the left.
			eqTools.addView(eqTogglePreset);
			eqTools.addView(eqBtnReset);
			return eqTools;
		}

		/**
		 * Build a balance row: title, current value and a seek bar from 0 to 10
		 *
		 * @param valueChangedListener notified of every change of the seek bar
		 * @return RelativeLayout
		 */
		private static final RelativeLayout buildBalanceRow(Context context,
				int backgroundId,
				int titleId,
				int titleTextRes,
				int seekId,
				int titleValueId,
				int initialValue,
				OnSeekBarChangeListener valueChangedListener,
				SkinIcons icons) {

			final Resources res = context.getResources();

			final int seekHPadding = res.getDimensionPixelSize(R.dimen.seek_h_padd_left_right);
			final int titleMarginTop = res.getDimensionPixelSize(R.dimen.preset_title_margin_neg);
			final int valueMarginBottom = res.getDimensionPixelSize(R.dimen.preset_title_margin_pos);

			// title
			final RelativeLayout.LayoutParams balanceTitleParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			balanceTitleParams.setMargins(valueMarginBottom, valueMarginBottom, valueMarginBottom, titleMarginTop); // adjustment of layout_marginTop
			// The title aligns left with the bar, and the value sits to the right of the title.
			// Both refer to siblings by id, so the ids passed in must be distinct.
			balanceTitleParams.addRule(RelativeLayout.ALIGN_LEFT, seekId);
			final TextView balanceText = new TextView(context);
			balanceText.setId(titleId);
			balanceText.setText(titleTextRes);
			balanceText.setPadding(seekHPadding, 0, 0, 0);
			balanceText.setLayoutParams(balanceTitleParams);
			balanceText.setTextColor(Color.WHITE);
			// title value
			final RelativeLayout.LayoutParams balanceValueParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			balanceValueParams.setMargins(valueMarginBottom, valueMarginBottom, valueMarginBottom, titleMarginTop); // adjustment of layout_marginTop
			balanceValueParams.addRule(RelativeLayout.RIGHT_OF, titleId);
			final TextView balanceValue = new TextView(context);
			balanceValue.setId(titleValueId);
			// The initial label shows the raw progress, for example 7, in the same form
			// LabelSeekListener writes later.
			balanceValue.setText(String.format("%d", initialValue));
			balanceValue.setPadding(0, 0, seekHPadding, 0);
			balanceValue.setLayoutParams(balanceValueParams);
			balanceValue.setTextColor(Color.WHITE);
			// seek bar layout
			final RelativeLayout.LayoutParams seekParams = new RelativeLayout.
					LayoutParams(res.getDimensionPixelSize(R.dimen.seek_h_width),
					res.getDimensionPixelSize(R.dimen.seek_h_height));
			seekParams.setMargins(valueMarginBottom, titleMarginTop, valueMarginBottom, valueMarginBottom); // adjustment of layout_marginTop
			seekParams.addRule(RelativeLayout.BELOW, titleId);
			// seek bar
			final SeekBar seekBar = new SeekBar(context);
			seekBar.setId(seekId);
			seekBar.setPadding(seekHPadding, 0, seekHPadding, 0);
			seekBar.setProgressDrawable(res.getDrawable(icons.getHorizontalSeekIcon()));
			seekBar.setThumb(res.getDrawable(R.drawable.seek_bar_thumb));
			// The fixed max of 10 is set before setProgress, so an initialValue above 10 is
			// clamped to 10.
			seekBar.setMax(10);
			// The listener is attached before setProgress, so a nonzero initial value is reported
			// to valueChangedListener with fromUser false while the row is built.
			seekBar.setOnSeekBarChangeListener(new LabelSeekListener(valueChangedListener, balanceValue));
			seekBar.setProgress(initialValue);
			seekBar.setLayoutParams(seekParams);

			// id for searching
			final LinearLayout.LayoutParams eqBandParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			final RelativeLayout balanceRow = new RelativeLayout(context);
			// backgroundId lets buildAcousticsPanel and later lookups tell the left and right rows
			// apart.
			balanceRow.setId(backgroundId);
			// add in view
			balanceRow.addView(balanceText);
			balanceRow.addView(balanceValue);
			balanceRow.addView(seekBar);
			balanceRow.setLayoutParams(eqBandParams);
			return balanceRow;
		}

		/**
		 * Passes the offset progress multiplied by the unit on to the listener and shows the offset value in the label.
		 */
		static class OffsetLabelSeekListener implements OnSeekBarChangeListener {

			private final OnSeekBarChangeListener listener;
			/**
			 * rangeOfLabel is the label value at progress 0, which the builders pass as minLevel /
			 * divisor.
			 */
			private final int rangeOfLabel;
			/**
			 * The divisor is 100, 10 or 1, the same value that scaled the bar's max and progress.
			 */
			private final int divisor;
			/**
			 * This is the label rewritten on every change. applyEqualizerBand passes the view with
			 * id frequency + 1.
			 */
			private final TextView barTitle;
			private final String labelFormat;

			OffsetLabelSeekListener(final OnSeekBarChangeListener listener,
			                        final int rangeOfLabel,
			                        final int divisor,
			                        final TextView barTitle,
			                        final String labelFormat) {

				this.listener = listener;
				this.rangeOfLabel = rangeOfLabel;
				this.divisor = divisor;
				this.barTitle = barTitle;
				this.labelFormat = labelFormat;
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Example: rangeOfLabel -15, divisor 100 and progress 20 give current 5. The listener
				// receives 500 and the label shows "5 db". The listener is called before the label
				// changes.
				final int current = rangeOfLabel + progress;
				listener.onProgressChanged(seekBar, current * divisor, fromUser);
				barTitle.setText(String.format(labelFormat, current));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Touch start and stop pass through unchanged. The wrapped listener must not be
				// null.
				listener.onStartTrackingTouch(seekBar);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				listener.onStopTrackingTouch(seekBar);
			}
		}

		/**
		 * Passes the offset progress multiplied by the unit's divisor on to the listener and shows the offset value in the label.
		 */
		static class ScaledBandSeekListener implements OnSeekBarChangeListener {

			/**
			 * Its fields and mapping match OffsetLabelSeekListener. buildEqualizerBandRow attaches
			 * this class, and applyEqualizerBand later replaces it with the other one.
			 */
			private final OnSeekBarChangeListener listener;
			private final int rangeOfLabel;
			private final int divisor;
			private final TextView barTitle;
			private final String labelFormat;

			ScaledBandSeekListener(final OnSeekBarChangeListener listener,
			                       final int rangeOfLabel,
			                       final int divisor,
			                       final TextView barTitle,
			                       final String labelFormat) {

				this.listener = listener;
				this.rangeOfLabel = rangeOfLabel;
				this.divisor = divisor;
				this.barTitle = barTitle;
				this.labelFormat = labelFormat;
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Example with "cb", rangeOfLabel -150 and progress 200: current is 50, the
				// listener gets 500 and the label reads "50 cb".
				final int current = rangeOfLabel + progress;
				listener.onProgressChanged(seekBar, current * divisor, fromUser);
				barTitle.setText(String.format(labelFormat, current));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Touch events pass straight through. The wrapped listener must not be null.
				listener.onStartTrackingTouch(seekBar);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				listener.onStopTrackingTouch(seekBar);
			}
		}

		/**
		 * Passes progress through unchanged and mirrors it as a plain number in the label. The
		 * balance rows use it with a 0 to 10 range.
		 */
		static class LabelSeekListener implements OnSeekBarChangeListener {

			private final OnSeekBarChangeListener listener;
			private final TextView barTitle;

			LabelSeekListener(final OnSeekBarChangeListener listener,
			                  final TextView barTitle) {

				this.listener = listener;
				this.barTitle = barTitle;
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The caller is notified first and the label is updated second, as in the other
				// seek adapters.
				listener.onProgressChanged(seekBar, progress, fromUser);
				barTitle.setText(String.format("%d", progress));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				listener.onStartTrackingTouch(seekBar);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				listener.onStopTrackingTouch(seekBar);
			}
		}

		/**
		 * Shows the preset buttons and hides the band rows while the toggle is checked, and does
		 * the reverse when it is unchecked. The clicked view must be the ToggleButton.
		 */
		static class PresetToggleListener implements OnClickListener {

			private final LinearLayout eqPresets;
			private final LinearLayout eqCustom;

			PresetToggleListener(LinearLayout eqPresets,
			                     LinearLayout eqCustom) {

				this.eqPresets = eqPresets;
				this.eqCustom = eqCustom;
			}

			@Override
			public void onClick(View v) {
				// ToggleButton flips its state before calling click listeners, so isChecked
				// already reflects this click.
				if (((ToggleButton) v).isChecked()) {
					eqPresets.setVisibility(View.GONE);
					eqCustom.setVisibility(View.VISIBLE);
				} else {
					eqPresets.setVisibility(View.VISIBLE);
					eqCustom.setVisibility(View.GONE);
				}
			}
		}

		/**
		 * Calls the caller's reset listener and then always returns to the band rows. The toggle's
		 * checked state is not changed here.
		 */
		static class ResetClickListener implements OnClickListener {

			private final OnClickListener listener;
			private final LinearLayout eqPresets;
			private final LinearLayout eqCustom;

			ResetClickListener(OnClickListener listener,
			                   LinearLayout eqPresets,
			                   LinearLayout eqCustom) {

				this.listener = listener;
				this.eqPresets = eqPresets;
				this.eqCustom = eqCustom;
			}

			@Override
			public void onClick(View v) {
				// The caller's listener runs before the layouts switch. It must not be null.
				listener.onClick(v);
				eqPresets.setVisibility(View.VISIBLE);
				eqCustom.setVisibility(View.GONE);
			}
		}

		/**
		 * Handles a click on one preset button: it forwards the click, returns to the band rows
		 * and unchecks the toggle.
		 */
		static class PresetClickListener implements OnClickListener {

			private final OnClickListener listener;
			private final LinearLayout eqPresets;
			private final LinearLayout eqCustom;
			private final ToggleButton eqPresetMode;

			PresetClickListener(OnClickListener listener,
			                    LinearLayout eqPresets,
			                    LinearLayout eqCustom,
			                    ToggleButton eqPresetMode) {

				this.listener = listener;
				this.eqPresets = eqPresets;
				this.eqCustom = eqCustom;
				this.eqPresetMode = eqPresetMode;
			}

			@Override
			public void onClick(View v) {
				// The caller sees the click first. v is the preset button, whose tag holds its
				// index.
				listener.onClick(v);
				// setChecked below changes the toggle's state and text without firing its click
				// listener. PresetToggleListener does not run, so visibility is set here directly.
				eqPresets.setVisibility(View.VISIBLE);
				eqCustom.setVisibility(View.GONE);
				eqPresetMode.setChecked(false); // force change mode
			}
		}

		/**
		 * Handles the acostics on/off check box. It shows or hides the balance rows and the swap
		 * box, resets both balance bars, then forwards the click.
		 */
		static class AcousticsSwapListener implements OnClickListener {

			private final LinearLayout balanceLayout;
			private final CheckBox acousticsSwapContol;
			private final SeekBar balanceLeft;
			private final SeekBar balanceRight;
			private final OnClickListener listener;

			AcousticsSwapListener(LinearLayout balanceLayout,
			                      CheckBox acousticsSwapContol,
			                      SeekBar balanceLeft,
			                      SeekBar balanceRight,
			                      OnClickListener listener) {
				this.balanceLayout = balanceLayout;
				this.acousticsSwapContol = acousticsSwapContol;
				this.balanceLeft = balanceLeft;
				this.balanceRight = balanceRight;
				this.listener = listener;
			}

			@Override
			public void onClick(View v) {
				CheckBox acousticsOnOffCb = (CheckBox) v;
				// CheckBox toggles before calling click listeners, so isChecked already reflects
				// this click.
				if (acousticsOnOffCb.isChecked()) {
					acousticsOnOffCb.setText(R.string.acostics_on);
					balanceLayout.setVisibility(View.VISIBLE);
					acousticsSwapContol.setVisibility(View.VISIBLE);
				} else {
					acousticsOnOffCb.setText(R.string.acostics_off);
					acousticsOnOffCb.setTextColor(Color.WHITE);
					balanceLayout.setVisibility(View.GONE);
					acousticsSwapContol.setVisibility(View.GONE);
				}
				// reset both balances to their maximum
				balanceLeft.setProgress(10);
				balanceRight.setProgress(10);
				// The bars are reset before the caller is notified, so the balance listeners hear
				// the new value 10 first. A bar already at 10 triggers no change callback.
				if (listener != null) {
					listener.onClick(v);
				}

			}
		}

		/**
		 * Handles the tuner auto check box: it swaps the label, hides the picker while auto is on,
		 * then forwards the click.
		 */
		static class TunerToggleListener implements OnClickListener {

			private final ValuePicker picker;
			private final OnClickListener listener;

			TunerToggleListener(final ValuePicker picker,
			                    final OnClickListener listener) {

				this.picker = picker;
				this.listener = listener;
			}

			@Override
			public void onClick(View v) {
				CheckBox autoToggle = (CheckBox) v;
				// CheckBox toggles before calling click listeners, so this is the state after the
				// click.
				boolean autoChecked = autoToggle.isChecked();
				if (autoChecked) {
					autoToggle.setText(R.string.tuner_on);
					picker.setVisibility(View.GONE);
				} else {
					autoToggle.setText(R.string.tuner_off);
					picker.setVisibility(View.VISIBLE);
				}
				// autoListener may be null, in which case only the label and the picker change.
				if (listener != null) {
					listener.onClick(v);
				}
			}
		}


	}

}
