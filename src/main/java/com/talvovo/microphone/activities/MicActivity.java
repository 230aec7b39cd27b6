/*
 * Lets the user set up and switch on a live microphone-to-output monitor that a
 * MicrophoneServiceClient runs. onCreate reads the stored settings into fields through
 * loadSettings, then binds the toolbar views; the update*Button methods read those fields and the
 * SkinIcons theme. Most toolbar buttons open a quick-action popup that is built on first click;
 * its listener updates a field, sends the value to the service and stores it in the
 * PreferenceStore. onResume registers the status receiver and binds the service, and onPause
 * commits preferences and unbinds. A Handler countdown hides the volume bar after a few idle
 * seconds when auto-hide is on.
 */
package com.talvovo.microphone.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;

import app.work.livemicrophone.R;

import com.google.android.gms.ads.InterstitialAd;
import com.talvovo.microphone.Logger;
import com.talvovo.microphone.MicrophoneLayouts.IntentKeys;
import com.talvovo.microphone.MicrophoneLayouts.SdkFlags;
import com.talvovo.microphone.MicrophoneLayouts.ViewBuilder;
import com.talvovo.microphone.PreferenceStore;
import com.talvovo.microphone.SkinIcons;
import com.talvovo.microphone.util.EqualizerBand;
import com.talvovo.microphone.util.EqualizerPreset;
import com.talvovo.microphone.util.PluginIntents;
import com.talvovo.microphone.helpers.EqualizerController;
import com.talvovo.microphone.services.MicrophoneServiceClient;
import com.talvovo.microphone.views.CheckableImageButton;
import com.talvovo.microphone.views.QuickAction;
import com.talvovo.microphone.views.QuickAction.OnActionItemClickListener;
import com.talvovo.microphone.views.ToolButton;
import com.talvovo.microphone.views.ToolCheckBox;

import ui.widget.picker.ValuePicker;
import ui.widget.picker.ValuePicker.OnValueChangedListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MicActivity extends AppCompatActivity
{
    public static final Logger log = new Logger(MicActivity.class);
    /**
     * System AudioManager fetched in onCreate; the volume keys, the volume bar and updateVolume
     * all read and set the level of the stream held in outputStream through it.
     */
    private AudioManager audioManager;
    /**
     * Supplies the icon resource id for every toolbar button and popup; refreshViews compares its
     * getIdIcon value with themeId to detect a skin change.
     */
    private SkinIcons theme;

    /**
     * Sends each of the four audio-focus flags to the service only when the stored preference
     * differs from the cached field, then updates the cache, so unchanged flags cause no service
     * call. It runs from onResume when bind returns true and from syncStateTask. Unlike
     * applyToEngine, it sends nothing else and does not start the microphone.
     */
    private void syncFlags()
    {
        boolean callAudio = prefs.isFocusAudioCall();
        if (callAudio != focusCallAudio)
        {
            focusCallAudio = callAudio;
            audioService.setFocusCallAudio(callAudio);
        }
        boolean mediaAudio = prefs.isFocusAudioMedia();
        if (mediaAudio != focusMediaAudio)
        {
            focusMediaAudio = mediaAudio;
            audioService.setFocusMediaAudio(mediaAudio);
        }
        boolean headset = prefs.isFocusAudioHeadset();
        if (headset != focusAudioHeadset)
        {
            focusAudioHeadset = headset;
            audioService.setFocusAudioHeadset(headset);
        }
        boolean speakerphone = prefs.isFocusAudioSpeaker();
        if (speakerphone != focusAudioSpeakerphone)
        {
            focusAudioSpeakerphone = speakerphone;
            audioService.setFocusAudioSpeakerphone(speakerphone);
        }
    }

    /**
     * Copies every stored setting into fields; bindViews must run after this because the
     * update*Button methods read these fields. phonicMode is read first because detectSampleRates
     * reads it through isPhonic, and the rate list is cached under that mode. loadEqualizer runs
     * after sampleRate and outputStream are loaded, because it opens a test AudioTrack with those
     * two values.
     */
    private void loadSettings()
    {
        customLabel = getString(R.string.equalizer_custom);
        phonicMode = prefs.getChannelConfig();
        sampleRates = prefs.loadSupportedRates(phonicMode);
        // A null or empty cached list makes the device probe run, and its result is saved under
        // the current channel config.
        if (sampleRates == null || sampleRates.size() == 0)
        {
            sampleRates = detectSampleRates();
            prefs.saveSupportedRates(sampleRates, phonicMode);
        }
        // The constructor sets both levels to 1.0; they are then replaced by the stored balance.
        range = new MicActivity.Range();
        range.left = prefs.getBalanceLeft();
        range.right = prefs.getBalanceRight();
        swapChannels = prefs.isSwap();
        gainDb = prefs.getGain();
        sampleRate = prefs.getSampleRate();
        inputSource = prefs.getChannelIn();
        outputStream = prefs.getChannelOut();
        bufferAuto = prefs.isAutoBufferSize();
        bufferSize = prefs.getRecordBufferSize();
        fragAuto = prefs.isFragAuto();
        tunerValue = prefs.getTunerValue();
        loadEqualizer();
        focusCallAudio = prefs.isFocusAudioCall();
        focusMediaAudio = prefs.isFocusAudioMedia();
        focusAudioHeadset = prefs.isFocusAudioHeadset();
        focusAudioSpeakerphone = prefs.isFocusAudioSpeaker();
        autoHide = prefs.isAutoHide();
    }

    /**
     * Looks up each toolbar view, attaches its click listener, keeps it in a field and calls its
     * update method so visibility, icon and label match the loaded settings. It needs prefs, theme
     * and the loaded fields, so onCreate calls it last.
     */
    private void bindViews()
    {
        skinImage = (ImageView) findViewById(R.id.skin);
        skinImage.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                SkinActivity.start(MicActivity.this);
                showAd();
            }

        });
        ToolButton gain = (ToolButton) findViewById(R.id.button_gain);
        gain.setTitle("Gain");
        gain.setOnClickListener(gainListener);
        // The field is set before updateGainButton, which writes through gainButton. The same
        // order holds for each button below.
        gainButton = gain;
        updateGainButton();
        ToolCheckBox acostics = (ToolCheckBox) findViewById(R.id.button_acostics);
        acostics.setTitle("Phonic");
        acostics.setOnClickListener(phonicListener);
        phonicButton = acostics;
        updatePhonicButton();
        // Equalizer effects need Gingerbread. The button stays in its layout state unless a preset
        // was loaded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && currentPreset != null)
        {
            ToolButton equalizer = (ToolButton) findViewById(R.id.button_equalizer);
            equalizer.setTitle("Equalizer");
            equalizer.setOnClickListener(equalizerListener);
            equalizer.setContentEllipsize(TextUtils.TruncateAt.END);
            equalizer.setVisibility(View.VISIBLE);
            equalizerButton = equalizer;
            updateEqualizerButton();
        }
        ToolButton rate = (ToolButton) findViewById(R.id.button_rate);
        rate.setOnClickListener(rateListener);
        rateButton = rate;
        updateRateButton();
        ToolButton mics = (ToolButton) findViewById(R.id.button_mics);
        mics.setOnClickListener(micsListener);
        micsButton = mics;
        updateMicButton();
        ToolButton speakers = (ToolButton) findViewById(R.id.button_speakers);
        speakers.setOnClickListener(speakersListener);
        speakersButton = speakers;
        updateSpeakerButton();
        ToolCheckBox tuner = (ToolCheckBox) findViewById(R.id.button_tuner);
        tuner.setOnClickListener(tunerPopupListener);
        tunerButton = tuner;
        updateTunerButton();
        CheckableImageButton speak = (CheckableImageButton) findViewById(R.id.button_speak);
        speak.setOnClickListener(speakClickListener);
        CheckableImageButton micOnOff = (CheckableImageButton) findViewById(R.id.mic_on_off);
        // The on/off button only forwards its click to speakButton, so both buttons drive
        // speakClickListener. speakButton is assigned further down, and that works because the
        // field is read only when the click fires.
        micOnOff.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                speakButton.performClick();
            }
        });
        micOnOffButton = micOnOff;
        speakButton = speak;
        // The two buttons are checked here only when running is already true; otherwise they keep
        // their layout state.
        if (running)
        {
            speak.setChecked(running);
            micOnOff.setChecked(running);
        }
        // The bar's max and progress are not set here; onResume sets them through updateVolume for
        // the current output stream.
        SeekBar bar = (SeekBar) findViewById(R.id.seek_volume);
        bar.setOnSeekBarChangeListener(volumeListener);
        volumeBar = bar;

    }

    /**
     * Runs from onResume to reapply toolbar state after the user returns from other screens. It
     * re-reads autoHide, updates each button, and for each popup already created it keeps or sets
     * the stale mark. The click listeners read that mark and refresh the popup's icons or layout
     * before showing it.
     */
    private void refreshViews()
    {
        autoHide = prefs.isAutoHide();
        int iThemeId = theme.getIdIcon();
        boolean skinChanged = false;
        // A changed theme icon marks every created popup to rebuild its icons the next time it is
        // shown. A mark not used yet stays until that open.
        if (iThemeId != themeId)
        {
            skinChanged = true;
        }
        themeId = iThemeId;
        updateGainButton();
        if (gainPopup != null)
        {
            gainPopup.setStale(skinChanged || gainPopup.isStale());
        }
        updatePhonicButton();
        if (phonicPopup != null)
        {
            phonicPopup.setStale(skinChanged || phonicPopup.isStale());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && currentPreset != null)
        {
            // A different equalizer unit is copied into the preset, and the equalizer popup is
            // marked stale even when the skin did not change.
            String unit = prefs.getEqualizerUnit();
            if (!unit.equals(currentPreset.unit))
            {
                currentPreset.unit = unit;
                prefs.setEqualizerUnit(unit);
                if (equalizerPopup != null)
                {
                    equalizerPopup.setStale(true);
                }
            }
            updateEqualizerButton();
            if (equalizerPopup != null)
            {
                equalizerPopup.setStale(skinChanged || equalizerPopup.isStale());
            }
        }
        updateRateButton();
        if (ratePopup != null)
        {
            ratePopup.setStale(skinChanged || ratePopup.isStale());
        }
        updateMicButton();
        if (micsPopup != null)
        {
            micsPopup.setStale(skinChanged || micsPopup.isStale());
        }
        updateSpeakerButton();
        if (speakersPopup != null)
        {
            speakersPopup.setStale(skinChanged || speakersPopup.isStale());
        }
        updateTunerButton();
        if (tunerPopup != null)
        {
            tunerPopup.setStale(skinChanged || tunerPopup.isStale());
        }
        // The speak button image follows the theme's icon id.
        speakButton.setImageResource(iThemeId);

    }

    /**
     * Sends the full configuration to the service and then starts the microphone;
     * speakClickListener calls it when the button becomes checked. The stream volume is taken from
     * the volume bar's current progress rather than from prefs. Band levels go out one call per
     * band, and only on Gingerbread or later with a loaded preset.
     */
    private void applyToEngine()
    {
        // Clearing the cache makes getFragmentSize fetch a fresh value from the service for this
        // start. The whole configuration is sent before startMicrophone.
        fragmentInitialSize = 0;
        audioService.setChannelConfig(phonicMode);
        audioService.setStereoVolume(range.left, range.right, swapChannels);
        audioService.setStreamVolume(volumeBar.getProgress());
        audioService.setSampleRate(sampleRate);
        audioService.setChannelIn(inputSource);
        audioService.setChannelOut(outputStream);
        audioService.setGain(gainDb);
        audioService.setBufferAuto(bufferAuto);
        audioService.setBufferSize(bufferSize);
        audioService.setFragAuto(fragAuto);
        // getFragmentSize asks the service for the initial fragment size again, because the cache
        // was just cleared, and passes it through prefs.applyTunerValue.
        audioService.setFragmentSize(getFragmentSize());
        audioService.setFocusCallAudio(focusCallAudio);
        audioService.setFocusMediaAudio(focusMediaAudio);
        audioService.setFocusAudioHeadset(focusAudioHeadset);
        audioService.setFocusAudioSpeakerphone(focusAudioSpeakerphone);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && currentPreset != null)
        {
            for (EqualizerBand band : currentPreset.bands)
            {
                audioService.setEqualizerBand(band.bandIndex, band.level);
            }
        }
        audioService.startMicrophone();
    }

    /**
     * Stops the service's microphone and clears the cached fragment size, so the next start or
     * tuner change queries the service again.
     */
    private void stopMonitoring()
    {
        audioService.stopMicrophone();
        fragmentInitialSize = 0;
    }

    /**
     * The tuner adjustment itself is done by prefs.applyTunerValue; this method only supplies the
     * cached initial size from getFragmentInitialSize.
     */
    private int getFragmentSize()
    {
        return prefs.applyTunerValue(getFragmentInitialSize());
    }

    /**
     * Probes seven common rates with 16-bit PCM, using a stereo input layout when phonicMode is 1
     * and mono otherwise. The result keeps the ascending order of the tested array and may be
     * empty when no recorder reaches the initialized state.
     */
    private List<Integer> detectSampleRates()
    {
        List<Integer> results;
        int iChannels = isPhonic() ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        results = new ArrayList<Integer>();
        int[] testedRates =
                {
                        8000, 11025, 16000, 22050, 32000, 44100, 48000
                };
        AudioRecord tempRec = null;
        for (int rate : testedRates)
        {
            int iMinSz = AudioRecord.getMinBufferSize(rate, iChannels, audioFormat);
            // AudioRecord.getMinBufferSize returns a negative error code for an unsupported
            // combination, so such a rate is skipped without opening a recorder.
            if (iMinSz > 0)
            {
                try
                {
                    // The buffer is twice the minimum. A rate counts as supported only when the
                    // recorder reaches STATE_INITIALIZED. The recorder is released on every path
                    // before the next rate is tried.
                    tempRec = new AudioRecord(SdkFlags.defaultAudioSource, rate, iChannels, audioFormat, iMinSz * 2);
                    if (tempRec.getState() == AudioRecord.STATE_INITIALIZED)
                    {
                        results.add(rate);
                    }
                    if (tempRec != null)
                    {
                        tempRec.release();
                        tempRec = null;
                    }
                }
                catch (Exception e)
                {
                    try
                    {
                        log.logStackTrace(e);
                        if (tempRec != null)
                        {
                            tempRec.release();
                            tempRec = null;
                        }
                    }
                    finally
                    {
                        if (tempRec != null)
                        {
                            tempRec.release();
                            tempRec = null;
                        }
                    }
                }
                finally
                {
                    if (tempRec != null)
                    {
                        tempRec.release();
                        tempRec = null;
                    }
                }
            }
        }
        if (tempRec != null)
        {
            tempRec.release();
            tempRec = null;
        }
        return results;
    }

    /**
     * Created and first loaded in onCreate, then loaded again each time one is closed, so showAd
     * normally finds a new ad after the first one is shown.
     */
    private InterstitialAd interstitialAd;

    /**
     * Builds the interstitial with the unit id from resources. Only the close callback does
     * anything: it requests the next ad.
     */
    private InterstitialAd createAd()
    {
        InterstitialAd ad = new InterstitialAd(this);
        ad.setAdUnitId(getString(R.string.interstitial_full_screen));
        ad.setAdListener(new com.google.android.gms.ads.AdListener()
        {
            @Override
            public void onAdClosed()
            {
                loadAd();
            }

            @Override
            public void onAdLoaded()
            {

            }

            @Override
            public void onAdOpened()
            {

            }
        });
        return ad;
    }

    private void loadAd()
    {
        interstitialAd.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());
    }

    /**
     * When no ad has finished loading, the call does nothing; the skin and settings screens open
     * either way.
     */
    private void showAd()
    {
        if (interstitialAd != null && interstitialAd.isLoaded())
        {
            interstitialAd.show();
        }
    }

    private void prepareMenu()
    {

    }

    /**
     * Static label for a preset the user has edited by hand. loadSettings replaces the default
     * with the localized string, and bandListener also uses it as the key when it saves a band.
     */
    public static String customLabel = "Custom";
    /**
     * 1 means stereo and 0 means mono, as phonicToggleListener sets it; it also keys the cached
     * sample-rate list in prefs.
     */
    private int phonicMode;
    /**
     * Rate in Hz. The default is replaced by the stored value, and the rate button shows it in
     * whole kHz.
     */
    private int sampleRate = 44100;
    private List<Integer> sampleRates;

    /**
     * onResume calls this with restoreVolume true so the stored level comes back. outputListener
     * calls it with false after a stream switch, so the bar takes the new stream's own system
     * level.
     */
    public void updateVolume(int stream, boolean restoreVolume)
    {
        AudioManager am = audioManager;
        SeekBar bar = volumeBar;
        // A value of -1 means "no saved level". When there is none, or when restoring is not
        // wanted, the stream's current system volume is used and saved instead. It is read before
        // setMax, whose callback writes the bar's old level to the new stream. The max is set
        // before the progress so the new level is not clamped to the previous stream's range.
        int iVolume = restoreVolume ? prefs.getVolume(-1) : -1;
        if (iVolume < 0)
        {
            iVolume = am.getStreamVolume(stream);
            prefs.setVolume(iVolume);
        }
        bar.setMax(am.getStreamMaxVolume(stream));
        bar.setProgress(iVolume);
    }

    /**
     * Handles the hardware volume keys for the stream in outputStream instead of the system
     * default stream; every other key goes to the normal dispatch. Example: with the stream at 7
     * of 7, volume up only restarts the hide timer; with the stream at 0, volume down does the
     * same.
     */
    public boolean dispatchKeyEvent(KeyEvent evt)
    {
        boolean flag = true;
        int iAction = evt.getAction();
        switch (evt.getKeyCode())
        {
        default:
            flag = super.dispatchKeyEvent(evt);
            break;

        // Both volume keys are consumed (flag stays true) on press and on release, so the system
        // volume panel never sees them. Only ACTION_DOWN changes the level, and the level stays
        // within 0..max.
        case KeyEvent.KEYCODE_VOLUME_UP:
            // Any volume key press, down or up, brings back a hidden volume bar and restarts its
            // countdown.
            resetHideTimer();
            if (iAction == KeyEvent.ACTION_DOWN)
            {
                AudioManager am = audioManager;
                int iVol = am.getStreamVolume(outputStream);
                if (iVol < am.getStreamMaxVolume(outputStream))
                {
                    iVol++;
                    am.setStreamVolume(outputStream, iVol, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    // setProgress also fires volumeListener, which sets the same stream level
                    // again and sends it to the service, so a key press reaches the running
                    // monitor.
                    volumeBar.setProgress(iVol);
                    prefs.setVolume(iVol);
                }
            }
            break;

        case KeyEvent.KEYCODE_VOLUME_DOWN:
            resetHideTimer();
            if (iAction == KeyEvent.ACTION_DOWN)
            {
                AudioManager am = audioManager;
                int iVol = am.getStreamVolume(outputStream);
                if (iVol > 0)
                {
                    iVol--;
                    am.setStreamVolume(outputStream, iVol, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    volumeBar.setProgress(iVol);
                    prefs.setVolume(iVol);
                }
            }
            break;
        }
        return flag;
    }

    /**
     * True only for mode 1; any other value counts as mono.
     */
    public boolean isPhonic()
    {
        return phonicMode == 1;
    }

    /**
     * Created in onCreate before loadSettings. The listeners write each change here, and onPause
     * calls commitChanges.
     */
    private PreferenceStore prefs;
    private SeekBar volumeBar;
    private ToolCheckBox phonicButton;
    private ToolButton equalizerButton;
    private ToolButton gainButton;
    private ToolButton rateButton;
    private ToolButton micsButton;
    private ToolButton speakersButton;
    private ToolCheckBox tunerButton;
    private CheckableImageButton speakButton;
    private CheckableImageButton micOnOffButton;
    private ImageView skinImage;

    /**
     * Each popup stays null until its button is first clicked. After that it is reused, and a
     * stale mark set in refreshViews or onConfigurationChanged makes the next open refresh it.
     */
    private QuickAction gainPopup;
    private QuickAction phonicPopup;
    private QuickAction equalizerPopup;
    private QuickAction ratePopup;
    private QuickAction micsPopup;
    private QuickAction speakersPopup;

    /**
     * Hidden when the gain tool is turned off in prefs; otherwise it shows the gain as an integer
     * with a dB suffix, for example 32 becomes "32dB".
     */
    public void updateGainButton()
    {

        if (prefs.isToolboxGain())
        {
            gainButton.setVisibility(View.VISIBLE);
            gainButton.setIcon(theme.getGainIcon());
            gainButton.setContent(String.format("%ddB", gainDb));
        }
        else
        {
            gainButton.setVisibility(View.GONE);
        }
    }

    /**
     * The checked state and label follow isPhonic, so the button shows stereo as on and mono as
     * off.
     */
    public void updatePhonicButton()
    {
        if (prefs.isToolboxAcostics())
        {
            phonicButton.setVisibility(View.VISIBLE);
            boolean isStereo = isPhonic();
            phonicButton.setIcon(theme.getAcousticsIcon());
            phonicButton.setChecked(isStereo);
            phonicButton.setContent(isStereo ? R.string.acostics_on : R.string.acostics_off);
        }
        else
        {
            phonicButton.setVisibility(View.GONE);
        }
    }

    /**
     * When currentPreset is null the button keeps whatever label it had. Preset changes from the
     * popup listeners call this to show the new name.
     */
    public void updateEqualizerButton()
    {

        if (prefs.isToolboxEqualizer())
        {
            equalizerButton.setVisibility(View.VISIBLE);
            equalizerButton.setIcon(theme.getEqualizerIcon());
            if (currentPreset != null)
            {
                equalizerButton.setContent(currentPreset.name);
            }
        }
        else
        {
            equalizerButton.setVisibility(View.GONE);
        }
    }

    /**
     * Integer division drops the fraction: 44100 shows "44KHz", 22050 shows "22KHz", and 11025
     * shows "11KHz".
     */
    public void updateRateButton()
    {
        if (prefs.isToolboxRate())
        {
            rateButton.setVisibility(View.VISIBLE);
            rateButton.setIcon(theme.getRateIcon());
            rateButton.setContent(sampleRate / 1000 + "KHz");
        }
        else
        {
            rateButton.setVisibility(View.GONE);
        }
    }

    /**
     * Finishing here makes onPause see isFinishing, so the service is stopped when the microphone
     * is not on air.
     */
    @Override
    public void onBackPressed()
    {
        setResult(RESULT_OK);
        this.finish();
    }

    /**
     * Android calls this only for changes the activity handles itself instead of being recreated.
     * Every popup already created is dismissed; only the tuner popup is also marked stale, so it
     * is the only one relaid out through applyTunerLayout when next opened.
     */
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (gainPopup != null)
        {
            gainPopup.dismiss();
        }
        if (phonicPopup != null)
        {
            phonicPopup.dismiss();
        }
        if (equalizerPopup != null)
        {
            equalizerPopup.dismiss();
        }
        if (ratePopup != null)
        {
            ratePopup.dismiss();
        }
        if (micsPopup != null)
        {
            micsPopup.dismiss();
        }
        if (speakersPopup != null)
        {
            speakersPopup.dismiss();
        }
        if (tunerPopup != null)
        {
            tunerPopup.dismiss();
            tunerPopup.setStale(true);
        }
    }

    /**
     * The order matters. The service client and prefs must exist before loadSettings, which reads
     * prefs and may probe the device, and theme must exist before bindViews sets icons.
     * syncStateTask is handed to the service client here as well as being posted from onResume.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_mic);
        interstitialAd = createAd();
        loadAd();
        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        audioService = new MicrophoneServiceClient(this, syncStateTask);
        prefs = new PreferenceStore(this);
        theme = new SkinIcons(this);
        loadSettings();
        bindViews();

    }

    /**
     * Dialog id 1 builds a plain alert with the app name as its title; any other id goes to the
     * default handling.
     */
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            default:
                dialog = super.onCreateDialog(id);
                break;

            case 1:
                dialog = new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage("Boom!").create();
                break;
        }
        return dialog;
    }

    private Menu optionsMenu;

    public boolean onCreateOptionsMenu(Menu menu)
    {
        this.getMenuInflater().inflate(R.menu.activity_mic, menu);
        optionsMenu = menu;
        prepareMenu();
        return true;
    }

    /**
     * The settings item opens SettingsActivity and then tries to show a loaded interstitial; other
     * items go to the default handling.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean flag;
        switch (item.getItemId())
        {
            default:
                flag = super.onOptionsItemSelected(item);
                break;

            case R.id.menu_settings:
                SettingsActivity.start(this);
                flag = true;
                showAd();
                break;
        }
        return flag;
    }

    /**
     * Saves pending preference and theme changes, stops the hide countdown, removes the receiver
     * that onResume registered, and unbinds from the service. The on-air state is read before
     * unbinding. The service is stopped only when the activity is finishing and the microphone is
     * off, so a running monitor continues after the screen closes.
     */
    protected void onPause()
    {
        super.onPause();
        prefs.commitChanges();
        theme.commit();
        handler.removeCallbacks(hideVolumeTask);
        // The countdown is stopped, so the bar counts as hidden and onResume's reset posts it again.
        volumeHidden = true;
        this.unregisterReceiver(receiver);
        boolean onAir = audioService.isOnAir();
        audioService.unbind(this);
        if (this.isFinishing() && !onAir)
        {
            audioService.stopService(this);
        }
    }

    /**
     * The receiver is registered for the update action in the DEFAULT category, paired with the
     * unregister in onPause. When bind returns true, both buttons are unchecked and the focus
     * flags synced; otherwise syncStateTask reads the on-air state 500 ms later through the speak
     * button's handler. refreshViews then picks up changes made while other screens were open, and
     * resetHideTimer starts the bar's countdown.
     */
    protected void onResume()
    {
        super.onResume();
        IntentFilter ifil = new IntentFilter(IntentKeys.updateAction);
        ifil.addCategory("android.intent.category.DEFAULT");
        this.registerReceiver(receiver, ifil);
        if (audioService.bind(this))
        {
            speakButton.setChecked(false);
            micOnOffButton.setChecked(false);
            syncFlags();
        }
        else
        {
            speakButton.postDelayed(syncStateTask, 500L);
        }
        updateVolume(outputStream, true);
        prepareMenu();
        refreshViews();
        resetHideTimer();
    }

    /**
     * Activity.onTouchEvent gets only touches that no child view consumed; each of them brings
     * back the volume bar and restarts its countdown.
     */
    public boolean onTouchEvent(MotionEvent event)
    {
        resetHideTimer();
        return super.onTouchEvent(event);
    }

    private boolean active = true;
    /**
     * Record buffer size sent to the service; the default is replaced by the stored value, and
     * bufferAuto is sent with it.
     */
    private int bufferSize = 512;
    /**
     * Sample encoding used both for the rate probe and for the equalizer's test AudioTrack.
     */
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private boolean bufferAuto = true;
    /**
     * Last theme icon id seen; refreshViews compares it with the current one to decide whether
     * popups need new icons.
     */
    private int themeId = R.drawable.mic_white;

    /**
     * Created while the activity object is built on the main thread, so hideVolumeTask runs on the
     * UI thread and may change the volume bar.
     */
    private Handler handler = new Handler();

    public void updateMicButton()
    {

        if (prefs.isToolboxChannelIn())
        {
            micsButton.setVisibility(View.VISIBLE);
            int iIconId;
            int iStringId;
            // These cases must match what inputListener assigns. Any other value shows the default
            // entry.
            switch (inputSource)
            {
                case MediaRecorder.AudioSource.CAMCORDER:
                    iIconId = theme.getCamIcon();
                    iStringId = R.string.line_in_camcorder;
                    break;

                case MediaRecorder.AudioSource.MIC:
                    iIconId = theme.getMicIcon();
                    iStringId = R.string.line_in_mic;
                    break;

                case MediaRecorder.AudioSource.VOICE_CALL:
                    iIconId = theme.getCallIcon();
                    iStringId = R.string.line_in_call;
                    break;

                case MediaRecorder.AudioSource.VOICE_RECOGNITION:
                    iIconId = theme.getVoiceInIcon();
                    iStringId = R.string.line_in_voice;
                    break;

                default:
                    iIconId = theme.getDefaultIcon();
                    iStringId = R.string.line_in_default;
                    break;
            }
            micsButton.setIcon(iIconId);
            micsButton.setContent(iStringId);
        }
        else
        {
            micsButton.setVisibility(View.GONE);
        }
    }

    /**
     * Maps the stored stream type to its icon and label. A stream not listed, including
     * STREAM_MUSIC, shows the music entry.
     */
    public void updateSpeakerButton()
    {

        if (prefs.isToolboxChannelOut())
        {
            speakersButton.setVisibility(View.VISIBLE);
            int iIconId;
            int iStringId;
            switch (outputStream)
            {
                case AudioManager.STREAM_ALARM:
                    iIconId = theme.getAlarmIcon();
                    iStringId = R.string.line_out_alarm;
                    break;

                case AudioManager.STREAM_VOICE_CALL:
                    iIconId = theme.getVoiceOutIcon();
                    iStringId = R.string.line_out_voice;
                    break;

                case AudioManager.STREAM_NOTIFICATION:
                    iIconId = theme.getNotifyIcon();
                    iStringId = R.string.line_out_notification;
                    break;

                case AudioManager.STREAM_RING:
                    iIconId = theme.getRingIcon();
                    iStringId = R.string.line_out_ring;
                    break;

                case AudioManager.STREAM_SYSTEM:
                    iIconId = theme.getSystemIcon();
                    iStringId = R.string.line_out_system;
                    break;

                default:
                    iIconId = theme.getMusicIcon();
                    iStringId = R.string.line_out_music;
                    break;
            }
            speakersButton.setIcon(iIconId);
            speakersButton.setContent(iStringId);
        }
        else
        {
            speakersButton.setVisibility(View.GONE);
        }
    }

    /**
     * Checked state and label follow fragAuto; the button is hidden when the tuner tool is turned
     * off in prefs.
     */
    public void updateTunerButton()
    {

        if (prefs.isToolboxTuner())
        {
            tunerButton.setVisibility(View.VISIBLE);
            tunerButton.setIcon(theme.getFragIcon());
            tunerButton.setChecked(fragAuto);
            tunerButton.setContent(fragAuto ? R.string.tuner_on : R.string.tuner_off);
        }
        else
        {
            tunerButton.setVisibility(View.GONE);
        }
    }

    /**
     * Cached initial fragment size from the service; 0 means not fetched yet. applyToEngine and
     * stopMonitoring clear it.
     */
    private int fragmentInitialSize;

    /**
     * Queries the service only while the cache holds 0, so a service answer of 0 is asked for
     * again on every call.
     */
    public int getFragmentInitialSize()
    {
        if (fragmentInitialSize == 0)
        {
            fragmentInitialSize = audioService.getFragmentInitialSize();
        }
        return fragmentInitialSize;
    }

    /**
     * Opens a short-lived stereo AudioTrack on the selected stream and rate, starts it, and
     * attaches an EqualizerController to read the device's preset names and band layout. The
     * stored preset is then laid over that layout through prefs.loadPreset. The track and
     * controller are released in the finally block on every path. An exception clears both the
     * preset and the names, so bindViews leaves the equalizer button unbound. Below Gingerbread,
     * or when the minimum buffer size is not positive, currentPreset keeps its previous value,
     * which starts as null.
     */
    public void loadEqualizer()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
        {
            EqualizerController ctrl = null;
            AudioTrack track = null;
            try
            {
                try
                {

                    int iSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_STEREO, audioFormat);
                    if (iSize > 0)
                    {
                        // The buffer is twice the reported minimum, the same rule the sample-rate
                        // probe uses.
                        track = new AudioTrack(outputStream, sampleRate, AudioFormat.CHANNEL_OUT_STEREO, audioFormat, iSize * 2, AudioTrack.MODE_STREAM);
                        track.play();
                        ctrl = new EqualizerController();
                        ctrl.initFromTrack(track);
                        presetNames = ctrl.getPresetNames();
                        currentPreset = ctrl.getEqualizerBands(null, null);
                        if (currentPreset != null)
                        {
                            currentPreset = prefs.loadPreset(this, currentPreset);
                        }
                    }
                }
                catch (Exception e)
                {
                    currentPreset = null;
                    presetNames = null;
                    log.logStackTrace(e);
                }
                finally
                {
                    if (ctrl != null)
                    {
                        ctrl.release();
                    }
                    if (track != null)
                    {
                        // AudioTrack.stop throws on a track that is not initialized, so stop is
                        // called only in that state; release is called in either case.
                        if (track.getState() == AudioTrack.STATE_INITIALIZED)
                        {
                            track.stop();
                        }
                        track.release();
                    }
                }
            }
            catch (Throwable t)
            {
                // errors that are not exceptions are only printed
                t.printStackTrace();
            }
        }
    }

    /**
     * Refills the countdown to 5 seconds. The bar is shown and the task posted only when the bar
     * is hidden, so repeated calls while it is visible only refill the count and never post a
     * second task. Trace: posted at 0 s, the task counts 5 down to 0 over the next five runs and
     * hides the bar on the run about 6 s after the last reset.
     */
    public void resetHideTimer()
    {
        hideCountdown = 5;
        if (volumeHidden)
        {
            volumeHidden = false;
            volumeBar.setVisibility(View.VISIBLE);
            handler.postDelayed(hideVolumeTask, 1000L);
        }
    }

    /**
     * With autoHide off the bar stays visible and volumeHidden stays false. The task then stops
     * reposting, and later resets post nothing until onPause marks the bar hidden again.
     */
    public void hideVolume()
    {
        if (autoHide)
        {
            volumeHidden = true;
            volumeBar.setVisibility(View.INVISIBLE);
            hideCountdown = 0;
        }
    }

    /**
     * Null while the equalizer is unavailable. Its bands, name and unit are edited in place by the
     * equalizer listeners and stored with prefs.savePreset.
     */
    private EqualizerPreset currentPreset = null;
    private String presetNames[] = null;
    private boolean focusCallAudio = true;
    private boolean focusAudioHeadset = true;
    private boolean focusMediaAudio;
    private boolean focusAudioSpeakerphone;
    private boolean fragAuto = true;

    /**
     * Per-channel level factors sent with setStereoVolume, where 1.0 is the starting level that
     * reset restores. setLeft and setRight take a seek bar progress in tenths, so a progress of 7
     * becomes 0.7.
     */
    class Range
    {
        public float left;
        public float right;

        public Range()
        {
            left = 1f;
            right = 1.0f;
        }

        /**
         * Exchanges the two levels, for example left 0.3 and right 1.0 become left 1.0 and right
         * 0.3.
         */
        public void swap()
        {
            float l = left;
            left = right;
            right = l;
        }

        public void setLeft(int i)
        {
            left = i / 10f;
        }

        public void reset()
        {
            left = 1f;
            right = 1.0f;
        }

        public void setRight(int i)
        {
            right = i / 10f;
        }
    }

    /**
     * Tuner position from the slider; the tuner popup starts from it, and prefs.applyTunerValue
     * adjusts the fragment size with the stored copy.
     */
    private int tunerValue;

    /**
     * Acts only on intents that pass PluginIntents validation and carry updateAction, and only
     * once the views are bound. Both buttons take the status extra, with the running field as the
     * fallback when the extra is missing. The running field itself is not updated here.
     */
    BroadcastReceiver receiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            if (PluginIntents.isValidIntent(intent, true) && intent.getAction().equals(IntentKeys.updateAction) && speakButton != null)
            {
                speakButton.setChecked(intent.getBooleanExtra(IntentKeys.paramUpdateStatus, running));
                micOnOffButton.setChecked(intent.getBooleanExtra(IntentKeys.paramUpdateStatus, running));
            }
        }
    };

    private MicActivity.Range range = null;
    /**
     * Last on-air state read by syncStateTask. bindViews uses it for the buttons' first checked
     * state, and the receiver uses it as the fallback status.
     */
    private boolean running;

    private MicrophoneServiceClient audioService;
    boolean swapChannels;
    private boolean autoHide = true;
    public boolean volumeHidden = true;
    public int hideCountdown;

    /**
     * Reads the service's on-air state into running, checks both buttons only when it is on air,
     * and then syncs the focus flags. It never unchecks the buttons; onResume does that on a
     * successful bind.
     */
    private Runnable syncStateTask = new Runnable()
    {
        public void run()
        {
            running = audioService.isOnAir();
            if (running && speakButton != null)
            {
                speakButton.setChecked(running);
                micOnOffButton.setChecked(running);
            }
            syncFlags();
        }
    };

    // counts the seconds down and hides the volume bar when they run out
    private Runnable hideVolumeTask = new Runnable()
    {
        public void run()
        {
            // Each run either hides the bar at zero or decrements and reposts itself one second
            // later, so at most one chain runs while resetHideTimer guards the posting.
            if (hideCountdown <= 0)
            {
                hideVolume();
            }
            else
            {
                hideCountdown--;
                handler.postDelayed(MicActivity.this.hideVolumeTask, 1000L);
            }
        }
    };

    /**
     * Reacts only to user drags, because the balance popup may set progress itself. The progress
     * in tenths becomes the left level, which is stored and sent together with the right level and
     * the swap flag.
     */
    SeekBar.OnSeekBarChangeListener leftListener = new SeekBar.OnSeekBarChangeListener()
    {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            if (fromUser)
            {
                range.setLeft(progress);
                prefs.setBalanceLeft(range.left);
                log.debug(String.format("OnLeftChange(), left(%f))", range.left));
                audioService.setStereoVolume(range.left, range.right, swapChannels);
            }
        }

        public void onStartTrackingTouch(SeekBar seekbar)
        {
        }

        public void onStopTrackingTouch(SeekBar seekbar)
        {
        }
    };

    /**
     * Mirror of leftListener for the right channel: user drags only, the level is stored, and both
     * levels go to the service.
     */
    SeekBar.OnSeekBarChangeListener rightListener = new SeekBar.OnSeekBarChangeListener()
    {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            if (fromUser)
            {
                range.setRight(progress);
                prefs.setBalanceRight(range.right);
                log.debug(String.format("OnRightChange(), right(%f))", range.right));
                audioService.setStereoVolume(range.left, range.right, swapChannels);
            }
        }

        public void onStartTrackingTouch(SeekBar seekbar)
        {
        }

        public void onStopTrackingTouch(SeekBar seekbar)
        {
        }
    };

    /**
     * Sends a band level as the user drags it and marks the preset as hand-edited by giving it the
     * custom label.
     */
    SeekBar.OnSeekBarChangeListener bandListener = new SeekBar.OnSeekBarChangeListener()
    {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            if (fromUser)
            {
                // The seek bar's view id is the band index plus one, so a bar with id 3 controls
                // band 2. The equalizer panel has to number its bars that way.
                int iBand = seekBar.getId() - 1;
                audioService.setEqualizerBand(iBand, progress);
                if (currentPreset != null)
                {
                    currentPreset.bands.get(iBand).level = (short) progress;
                    currentPreset.name = customLabel;
                }
                updateEqualizerButton();
                // The band is saved under the custom label, which keeps hand-made levels apart
                // from the named presets.
                prefs.saveBand(customLabel, iBand, progress);
                log.verbose(String.format("band(%d), level(%d))", iBand, progress));
            }
        }

        public void onStartTrackingTouch(SeekBar seekbar)
        {
        }

        public void onStopTrackingTouch(SeekBar seekbar)
        {
        }
    };

    /**
     * Unlike the balance listeners, this one also reacts to changes made in code. Each change goes
     * to the service, the field and prefs, and the gain button label is refreshed.
     */
    SeekBar.OnSeekBarChangeListener gainSeekListener = new SeekBar.OnSeekBarChangeListener()
    {

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            audioService.setGain(progress);
            gainDb = progress;
            prefs.setGain(progress);
            MicActivity.this.updateGainButton();
        }

        public void onStartTrackingTouch(SeekBar seekBar)
        {
        }

        public void onStopTrackingTouch(SeekBar seekBar)
        {
        }
    };

    /**
     * Also fires for setProgress from updateVolume and from the volume keys, so those paths reach
     * the service too. Each change refills the hide countdown without showing a hidden bar.
     */
    SeekBar.OnSeekBarChangeListener volumeListener = new SeekBar.OnSeekBarChangeListener()
    {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            hideCountdown = 5;
            audioManager.setStreamVolume(outputStream, progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            audioService.setStreamVolume(progress);
            prefs.setVolume(progress);
        }

        public void onStartTrackingTouch(SeekBar seekbar)
        {
            hideCountdown = 5;
        }

        public void onStopTrackingTouch(SeekBar seekbar)
        {
            hideCountdown = 5;
        }
    };

    /**
     * Gain in dB shown on the gain button. The default is replaced by the stored value in
     * loadSettings.
     */
    private int gainDb = 32;

    /**
     * The clicked view's tag holds a preset index as text; negative indexes are ignored. The
     * preset returned by the service takes over the current unit before it replaces currentPreset.
     * The popup's bars, the button label and prefs are then updated from it.
     */
    View.OnClickListener presetSelectListener = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            if (currentPreset != null)
            {
                int iPreset = Integer.parseInt(view.getTag().toString());
                if (iPreset >= 0)
                {
                    EqualizerPreset preset = audioService.getPreset(iPreset);
                    if (preset != null)
                    {
                        preset.unit = currentPreset.unit;
                        currentPreset = preset;
                        ViewBuilder.updateEqualizerLevels(MicActivity.this, equalizerPopup, currentPreset);
                        MicActivity.this.updateEqualizerButton();
                        prefs.savePreset(currentPreset);
                    }

                }

            }
        }
    };

    /**
     * Sets every band to level 0, sends all bands in one call, and names the preset with the
     * localized "off" string before saving it.
     */
    View.OnClickListener presetResetListener = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            if (currentPreset != null)
            {
                EqualizerBand band;
                // The loop's update step sets the level of the band just fetched, so each band is
                // zeroed after next() returns it. An empty band list skips the body entirely.
                for (Iterator<EqualizerBand> iterator = currentPreset.bands.iterator(); iterator.hasNext(); band.level = 0)
                {
                    band = iterator.next();
                }

                audioService.setEqualizerBands(currentPreset);
                ViewBuilder.updateEqualizerLevels(MicActivity.this, equalizerPopup, currentPreset);
                currentPreset.name = MicActivity.this.getString(R.string.off);
                updateEqualizerButton();
                prefs.savePreset(currentPreset);
            }

        }
    };

    /**
     * The first click builds the panel from the current mode, swap flag and levels. A later stale
     * open refreshes only the balance part, through updateBalancePanel.
     */
    View.OnClickListener phonicListener = new View.OnClickListener()
    {

        public void onClick(View view)
        {
            if (phonicPopup == null)
            {
                phonicPopup = ViewBuilder.buildAcousticsPanel(MicActivity.this, isPhonic(), phonicToggleListener, swapChannels, channelSwapListener, range.left, range.right, leftListener, rightListener, theme);
            }
            else if (phonicPopup.isStale())
            {
                ViewBuilder.updateBalancePanel(MicActivity.this, phonicPopup, range.left, range.right, theme);
                phonicPopup.setStale(false);
            }
            phonicPopup.show(view);
        }
    };

    /**
     * No popup is built while currentPreset is null, and the show step is skipped in that case. A
     * stale popup gets its bands and preset names reapplied before it is shown.
     */
    View.OnClickListener equalizerListener = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            if (equalizerPopup == null)
            {
                if (currentPreset != null)
                {
                    equalizerPopup = ViewBuilder.buildEqualizerPanel(MicActivity.this, currentPreset, bandListener, presetNames, presetSelectListener, presetResetListener, theme);
                }
            }
            else if (equalizerPopup.isStale() && currentPreset != null)
            {
                ViewBuilder.applyEqualizerBands(MicActivity.this, equalizerPopup, currentPreset, bandListener, presetNames, theme);
                equalizerPopup.setStale(false);
            }
            if (equalizerPopup != null)
            {
                equalizerPopup.show(view);
            }
        }
    };

    /**
     * Built from the current tuner value and auto flag on first open. A stale popup gets only its
     * layout reapplied.
     */
    View.OnClickListener tunerPopupListener = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            if (tunerPopup == null)
            {
                tunerPopup = ViewBuilder.buildTunerPanel(MicActivity.this, tunerValue, fragAuto, tunerToggleListener, tunerSlideListener);
            }
            else if (tunerPopup.isStale())
            {
                ViewBuilder.applyTunerLayout(MicActivity.this, tunerPopup);
                tunerPopup.setStale(false);
            }
            tunerPopup.show(view);
        }
    };

    /**
     * The panel is built with 100 and the current gain; a stale popup gets only its layout and
     * icons reapplied.
     */
    View.OnClickListener gainListener = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            if (gainPopup == null)
            {
                gainPopup = ViewBuilder.buildGainPanel(MicActivity.this, 100, gainDb, gainSeekListener, theme);
            }
            else if (gainPopup.isStale())
            {
                ViewBuilder.applyGainLayout(MicActivity.this, gainPopup, theme);
                gainPopup.setStale(false);
            }
            gainPopup.show(view);
        }
    };

    View.OnClickListener micsListener = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            if (micsPopup == null)
            {
                micsPopup = ViewBuilder.buildLineInPanel(MicActivity.this, theme);
                micsPopup.setOnActionItemClickListener(inputListener);
            }
            else if (micsPopup.isStale())
            {
                ViewBuilder.updateLineInIcons(MicActivity.this, micsPopup, theme);
                micsPopup.setStale(false);
            }
            micsPopup.show(view);
        }
    };

    View.OnClickListener rateListener = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            if (ratePopup == null)
            {
                // The rate choices come from the sampleRates list as it is when the popup is first
                // built; a stale open refreshes only the icons.
                ratePopup = ViewBuilder.buildRatePanel(MicActivity.this, sampleRates, theme);
                ratePopup.setOnActionItemClickListener(rateItemListener);
            }
            else if (ratePopup.isStale())
            {
                ViewBuilder.applyRateIcons(MicActivity.this, ratePopup, theme);
                ratePopup.setStale(false);
            }
            ratePopup.show(view);
        }
    };

    View.OnClickListener speakersListener = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            if (speakersPopup == null)
            {
                speakersPopup = ViewBuilder.buildLineOutPanel(MicActivity.this, theme);
                speakersPopup.setOnActionItemClickListener(outputListener);
            }
            else if (speakersPopup.isStale())
            {
                ViewBuilder.updateLineOutIcons(MicActivity.this, speakersPopup, theme);
                speakersPopup.setStale(false);
            }
            speakersPopup.show(view);
        }
    };

    /**
     * The action id is used directly as the rate in Hz: picking 48000 sets the field, the service
     * and prefs to 48000, and the button reads "48KHz".
     */
    OnActionItemClickListener rateItemListener = new OnActionItemClickListener()
    {
        public void onItemClick(QuickAction source, int pos, int actionId)
        {
            sampleRate = actionId;
            audioService.setSampleRate(actionId);
            prefs.setSampleRate(actionId);
            updateRateButton();
        }
    };

    OnActionItemClickListener inputListener = new OnActionItemClickListener()
    {

        public void onItemClick(QuickAction source, int pos, int actionId)
        {
            // Menu item ids map to MediaRecorder sources; an id not listed falls back to
            // SdkFlags.defaultAudioSource.
            switch (actionId)
            {
                default:
                    inputSource = SdkFlags.defaultAudioSource;
                    break;
                case R.id.line_in_camcorder:
                    inputSource = MediaRecorder.AudioSource.CAMCORDER;
                    break;
                case R.id.line_in_mic:
                    inputSource = MediaRecorder.AudioSource.MIC;
                    break;
                case R.id.line_in_call:
                    inputSource = MediaRecorder.AudioSource.VOICE_CALL;
                    break;
                case R.id.line_in_voice:
                    inputSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;
                    break;
            }
            audioService.setChannelIn(inputSource);
            prefs.setChannelIn(inputSource);
            updateMicButton();
        }

    };

    OnActionItemClickListener outputListener = new OnActionItemClickListener()
    {
        public void onItemClick(QuickAction source, int pos, int actionId)
        {
            // An id not listed falls back to STREAM_SYSTEM, while the field's own starting default
            // is STREAM_MUSIC.
            switch (actionId)
            {
                default:
                    outputStream = AudioManager.STREAM_SYSTEM;
                    break;
                case R.id.line_out_alarm:
                    outputStream = AudioManager.STREAM_ALARM;
                    break;
                case R.id.line_out_music:
                    outputStream = AudioManager.STREAM_MUSIC;
                    break;
                case R.id.line_out_ring:
                    outputStream = AudioManager.STREAM_RING;
                    break;
                case R.id.line_out_notification:
                    outputStream = AudioManager.STREAM_NOTIFICATION;
                    break;
                case R.id.line_out_voice:
                    outputStream = AudioManager.STREAM_VOICE_CALL;
                    break;
            }
            audioService.setChannelOut(outputStream);
            // The bar is reset to the new stream's current system level and range, and that level
            // is stored as the saved volume.
            updateVolume(outputStream, false);
            prefs.setChannelOut(outputStream);
            updateSpeakerButton();
        }


    };

    View.OnClickListener phonicToggleListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // The mode comes from the checkbox's own checked state, and updatePhonicButton then
            // shows it through isPhonic.
            boolean bOn = ((android.widget.CheckBox) v).isChecked();
            // Switching mode resets both channel levels to 1.0, stored, before the new mode is sent.
            range.reset();
            prefs.setBalanceLeft(range.left);
            prefs.setBalanceRight(range.right);
            if (bOn)
            {
                phonicMode = 1;
            }
            else
            {
                phonicMode = 0;
            }
            audioService.setStereoVolume(range.left, range.right, swapChannels);
            audioService.setChannelConfig(phonicMode);
            updatePhonicButton();
            prefs.setChannelConfig(phonicMode);
        }
    };

    View.OnClickListener channelSwapListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            android.widget.CheckBox box = (android.widget.CheckBox) v;
            // The swap flag and the level exchange both follow the click, so the balance popup is
            // redrawn with the swapped levels and the flag state.
            swapChannels = box.isChecked();
            range.swap();
            audioService.setStereoVolume(range.left, range.right, swapChannels);
            ViewBuilder.updateBalanceValues(MicActivity.this, phonicPopup, box.isChecked(), range.left, range.right);
            // The swapped levels are stored too, so the next start shows what the bars show now.
            prefs.setBalanceLeft(range.left);
            prefs.setBalanceRight(range.right);
            prefs.setSwap(swapChannels);
        }
    };

    View.OnClickListener speakClickListener = new View.OnClickListener()
    {

        // A checked button sends the full configuration and starts the microphone; an unchecked
        // one stops it. The on/off image is then chosen from speakButton's state: mic_off while
        // checked and mic_on otherwise. micOnOffButton's checked state is not changed here.
        public void onClick(View v)
        {
            if (((CheckableImageButton) v).isChecked())
            {
                applyToEngine();
            }
            else
            {
                stopMonitoring();
            }
            if (speakButton.isChecked())
            {
                micOnOffButton.setImageResource(R.drawable.mic_off);
            }
            else
            {
                micOnOffButton.setImageResource(R.drawable.mic_on);
            }
        }
    };

    /**
     * Created on the tuner button's first click. It is the only popup that onConfigurationChanged
     * also marks stale.
     */
    private QuickAction tunerPopup;

    View.OnClickListener tunerToggleListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            boolean bOn = ((CheckBox) v).isChecked();
            if (bOn)
            {
                // With auto on, the raw value from the service is sent. With it off, the value
                // is adjusted by the stored tuner percent.
                audioService.setFragmentSize(MicActivity.this.getFragmentInitialSize());
            }
            else
            {
                audioService.setFragmentSize(MicActivity.this.getFragmentSize());
            }
            // The fragment size is sent before the auto flag, and both the field and prefs follow
            // so the tuner button label matches.
            audioService.setFragAuto(bOn);
            fragAuto = bOn;
            MicActivity.this.updateTunerButton();
            prefs.setFragAuto(bOn);
        }
    };

    /**
     * Each slider change is stored, and the tuner-adjusted fragment size is sent to the service
     * whether auto mode is on or off.
     */
    OnValueChangedListener tunerSlideListener = new OnValueChangedListener()
    {
        public void onValueChanged(ValuePicker picker, int oldVal, int newVal)
        {
            tunerValue = newVal;
            prefs.setTunerValue(newVal);
            audioService.setFragmentSize(getFragmentSize());
        }
    };

    /**
     * Starting values for the audio source and output stream, replaced by loadSettings.
     * outputStream is also the stream type for AudioManager volume calls and for the equalizer's
     * test track.
     */
    private int inputSource = SdkFlags.defaultAudioSource;
    private int outputStream = AudioManager.STREAM_MUSIC;

}
