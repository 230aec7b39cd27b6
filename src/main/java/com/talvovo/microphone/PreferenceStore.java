/*
 * Reads and writes the app's settings in the default SharedPreferences through one editor created
 * in initialize(). Most setters put a value and write it at once, with apply() above FROYO and
 * commit() otherwise, while savePreset and commitChanges commit synchronously. Equalizer bands are
 * stored under per-band keys, and lists of sample rates as a comma-joined string next to a count
 * key.
 */
package com.talvovo.microphone;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.work.livemicrophone.R;

import com.talvovo.microphone.util.EqualizerBand;
import com.talvovo.microphone.util.EqualizerPreset;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Typed accessors over the default shared preferences, on the keys of
 * MicrophoneLayouts.IntentKeys. A getter's default applies while its key is absent.
 */
public class PreferenceStore {
    SharedPreferences preferences;
    /**
     * One editor serves every write, so any apply or commit also writes whatever was staged before
     * it.
     */
    SharedPreferences.Editor editor;

    public PreferenceStore(Context context) {
        initialize(context);
    }

    /**
     * Calling this again rebinds to another context's preferences and replaces the editor, so
     * changes staged on the old editor and not yet written are not carried over.
     */
    public void initialize(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
    }

    public boolean commitChanges() {
        // Above FROYO the edits are applied and then committed as well. The result is the
        // commit's, which is true when the write succeeded.
        if(MicrophoneLayouts.SdkInfo.sdkLevel > android.os.Build.VERSION_CODES.FROYO) {
            editor.apply();
        }
        return editor.commit();
    }

    public void setFragAuto(boolean value) {
        editor.putBoolean(MicrophoneLayouts.IntentKeys.paramFragAuto, value);
        if(MicrophoneLayouts.SdkInfo.sdkLevel > android.os.Build.VERSION_CODES.FROYO) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    public boolean isFragAuto() {
        return preferences.getBoolean(MicrophoneLayouts.IntentKeys.paramFragAuto, true);
    }

    public boolean isFocusAudioMedia() {
        return preferences.getBoolean(MicrophoneLayouts.IntentKeys.paramFocusAudioMedia, false);
    }

    public boolean isFocusAudioHeadset() {
        return preferences.getBoolean(MicrophoneLayouts.IntentKeys.paramFocusAudioHeadset, true);
    }

    public boolean isFocusAudioSpeaker() {
        return preferences.getBoolean(MicrophoneLayouts.IntentKeys.paramFocusAudioSpeaker, false);
    }

    public boolean isFocusAudioCall() {
        return preferences.getBoolean(MicrophoneLayouts.IntentKeys.paramFocusAudioCall, true);
    }

    public boolean isAutoHide() {
        return preferences.getBoolean(MicrophoneLayouts.IntentKeys.paramAutoHide, true);
    }

    public boolean isToolboxGain() {
        return preferences.getBoolean(MicrophoneLayouts.IntentKeys.paramToolboxGain, true);
    }

    public boolean isToolboxAcostics() {
        return preferences.getBoolean(MicrophoneLayouts.IntentKeys.paramToolboxAcostics, true);
    }

    public boolean isToolboxEqualizer() {
        return preferences.getBoolean(MicrophoneLayouts.IntentKeys.paramToolboxEqualizer, true);
    }

    public boolean isToolboxTuner() {
        return preferences.getBoolean(MicrophoneLayouts.IntentKeys.paramToolboxTuner, false);
    }

    public boolean isToolboxRate() {
        return preferences.getBoolean(MicrophoneLayouts.IntentKeys.paramToolboxRate, false);
    }

    public boolean isToolboxChannelIn() {
        return preferences.getBoolean(MicrophoneLayouts.IntentKeys.paramToolboxChannelIn, false);
    }

    public boolean isToolboxChannelOut() {
        return preferences.getBoolean(MicrophoneLayouts.IntentKeys.paramToolboxChannelOut, false);
    }

    public boolean isSwap() {
        return preferences.getBoolean(MicrophoneLayouts.IntentKeys.paramSwap, false);
    }

    /**
     * 44100 is used when no rate has been saved.
     */
    public int getSampleRate() {
        return preferences.getInt(MicrophoneLayouts.IntentKeys.paramSampleRate, 44100);
    }

    public void setSampleRate(int value) {
        editor.putInt(MicrophoneLayouts.IntentKeys.paramSampleRate, value);
        if(MicrophoneLayouts.SdkInfo.sdkLevel > android.os.Build.VERSION_CODES.FROYO) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    public int getChannelConfig() {
        return preferences.getInt(MicrophoneLayouts.IntentKeys.paramChannelConfig, 0);
    }

    public void setChannelConfig(int value) {
        editor.putInt(MicrophoneLayouts.IntentKeys.paramChannelConfig, value);
        if(MicrophoneLayouts.SdkInfo.sdkLevel > android.os.Build.VERSION_CODES.FROYO) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    public int getTunerValue() {
        return preferences.getInt(MicrophoneLayouts.IntentKeys.paramTunerValue, 0);
    }

    public void setTunerValue(int value) {
        editor.putInt(MicrophoneLayouts.IntentKeys.paramTunerValue, value);
        if(MicrophoneLayouts.SdkInfo.sdkLevel > android.os.Build.VERSION_CODES.FROYO) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    /**
     * The value is scaled by the negated tuner percent: a tuner of 10 gives 44100 + (int)(-0.10 ×
     * 44100) = 39690, and a tuner of -5 gives 46305. A tuner of 0 returns the value unchanged.
     */
    public int applyTunerValue(int value) {
        int percent = getTunerValue() * -1;
        if(percent != 0) {
            value += (int)((percent / 100.0f) * value);
        }
        return value;
    }

    public int getChannelOut() {
        return preferences.getInt(MicrophoneLayouts.IntentKeys.paramChannelOut, 3);
    }

    public void setChannelOut(int value) {
        editor.putInt(MicrophoneLayouts.IntentKeys.paramChannelOut, value);
        if(MicrophoneLayouts.SdkInfo.sdkLevel > android.os.Build.VERSION_CODES.FROYO) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    public int getChannelIn() {
        // The default is the same audio source that MicrophoneLoop starts with.
        return preferences.getInt(MicrophoneLayouts.IntentKeys.paramChannelIn, MicrophoneLayouts.SdkFlags.defaultAudioSource);
    }

    public void setChannelIn(int value) {
        editor.putInt(MicrophoneLayouts.IntentKeys.paramChannelIn, value);
        if(MicrophoneLayouts.SdkInfo.sdkLevel > android.os.Build.VERSION_CODES.FROYO) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    public boolean isAutoBufferSize() {
        return preferences.getBoolean(MicrophoneLayouts.IntentKeys.paramBufferAuto, true);
    }

    public int getRecordBufferSize() {
        // 512 matches MicrophoneLoop's initial bufferSize.
        return preferences.getInt(MicrophoneLayouts.IntentKeys.paramBufferSize, 512);
    }

    public float getBalanceRight() {
        return preferences.getFloat(MicrophoneLayouts.IntentKeys.paramBalanceRight, 1.0f);
    }

    public void setBalanceRight(float value) {
        editor.putFloat(MicrophoneLayouts.IntentKeys.paramBalanceRight, value);
        if(MicrophoneLayouts.SdkInfo.sdkLevel > android.os.Build.VERSION_CODES.FROYO) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    public float getBalanceLeft() {
        return preferences.getFloat(MicrophoneLayouts.IntentKeys.paramBalanceLeft, 1.0f);
    }

    public void setBalanceLeft(float value) {
        editor.putFloat(MicrophoneLayouts.IntentKeys.paramBalanceLeft, value);
        if(MicrophoneLayouts.SdkInfo.sdkLevel > android.os.Build.VERSION_CODES.FROYO) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    /**
     * The caller supplies the default used when no volume has been stored.
     */
    public int getVolume(int value) {
        return preferences.getInt(MicrophoneLayouts.IntentKeys.paramVolume, value);
    }

    public void setVolume(int value) {
        editor.putInt(MicrophoneLayouts.IntentKeys.paramVolume, value);
        if(MicrophoneLayouts.SdkInfo.sdkLevel > android.os.Build.VERSION_CODES.FROYO) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    /**
     * For each band the preset name is written again, along with the band's own index under the
     * band key and its level under the level key, so getBandGain can tell a stored band from a
     * missing one. A null preset writes nothing, and an empty band list still commits.
     */
    public void savePreset(EqualizerPreset preset) {
        if (preset != null) {
            for (EqualizerBand band : preset.bands) {
                editor.putString(MicrophoneLayouts.IntentKeys.paramEqualizerTitle, preset.name);
                editor.putInt(MicrophoneLayouts.IntentKeys.paramEqualizerBand + band.bandIndex, band.bandIndex);
                editor.putInt(MicrophoneLayouts.IntentKeys.paramEqualizerLevel + band.bandIndex, band.level);
            }
            // This commits synchronously, unlike the single-value setters.
            editor.commit();
        }
    }

    /**
     * Fills the given preset in place and returns it. Bands with no stored entry keep their
     * current level.
     */
    public EqualizerPreset loadPreset(Context context, EqualizerPreset preset) {
        if (preset != null) {
            preset.name = getPresetName(context);
            preset.unit = getEqualizerUnit();
            for (EqualizerBand band : preset.bands) {
                int gain = getBandGain(band.bandIndex);
                if(gain > Integer.MIN_VALUE) {
                    // saveBand stores an int level, which this cast narrows to a short.
                    band.level = (short) gain;
                }
            }
        }
        return preset;
    }

    public int getBandGain(short index) {
        // The band key holds its own index as a marker. When the key is absent, the default -1
        // differs from any index of 0 or more. Integer.MIN_VALUE is the not-stored result that
        // loadPreset skips.
        if (preferences.getInt(MicrophoneLayouts.IntentKeys.paramEqualizerBand + index, -1) == index) {
            return preferences.getInt(MicrophoneLayouts.IntentKeys.paramEqualizerLevel + index, 0);
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Uses the same keys as savePreset, so loadPreset reads the band back.
     */
    public void saveBand(String title, int band, int level) {
        editor.putString(MicrophoneLayouts.IntentKeys.paramEqualizerTitle, title);
        editor.putInt(MicrophoneLayouts.IntentKeys.paramEqualizerBand + band, band);
        editor.putInt(MicrophoneLayouts.IntentKeys.paramEqualizerLevel + band, level);
        if(MicrophoneLayouts.SdkInfo.sdkLevel > android.os.Build.VERSION_CODES.FROYO) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    public void setSwap(boolean value) {
        editor.putBoolean(MicrophoneLayouts.IntentKeys.paramSwap, value);
        if(MicrophoneLayouts.SdkInfo.sdkLevel > android.os.Build.VERSION_CODES.FROYO) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    public void setEqualizerUnit(String value) {
        editor.putString(MicrophoneLayouts.IntentKeys.paramEqualizerUnit, value);
        if(MicrophoneLayouts.SdkInfo.sdkLevel > android.os.Build.VERSION_CODES.FROYO) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    public String getEqualizerUnit() {
        // "db" is the unit when none was saved, and loadPreset copies it into the preset.
        return preferences.getString(MicrophoneLayouts.IntentKeys.paramEqualizerUnit, "db");
    }

    public String getPresetName(Context context) {
        // An empty or absent title falls back to the localized custom-preset name.
        String title = preferences.getString(MicrophoneLayouts.IntentKeys.paramEqualizerTitle, "");
        if(title.length() == 0) {
            title = context.getString(R.string.equalizer_custom);
        }
        return title;
    }

    /**
     * Channel mode 1 maps to paramSupportedRatesStereo, and any other mode maps to
     * paramSupportedRatesMono. loadSupportedRates must keep the same mapping.
     */
    public void saveSupportedRates(List<Integer> values, int channelMode) {
        if(channelMode == 1) {
            writeIntList(MicrophoneLayouts.IntentKeys.paramSupportedRatesStereo, values);
        } else {
            writeIntList(MicrophoneLayouts.IntentKeys.paramSupportedRatesMono, values);
        }
        if(MicrophoneLayouts.SdkInfo.sdkLevel > android.os.Build.VERSION_CODES.FROYO) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    public List<Integer> loadSupportedRates(int channelMode) {
        List<Integer> values;
        if (channelMode == 1) {
            values = readIntList(MicrophoneLayouts.IntentKeys.paramSupportedRatesStereo);
        } else {
            values = readIntList(MicrophoneLayouts.IntentKeys.paramSupportedRatesMono);
        }
        return values;
    }

    /**
     * For example, [8000, 44100] stores count 2 and the string "8000,44100,". A null or empty list
     * writes nothing, so any list stored earlier stays.
     */
    private void writeIntList(String key, List<Integer> list) {
        if (list != null && list.size() > 0) {
            editor.putInt(key + "Count", list.size());
            StringBuilder builder = new StringBuilder();
            for (Integer value : list) {
                builder.append(value).append(",");
            }
            editor.putString(key, builder.toString());
            if(MicrophoneLayouts.SdkInfo.sdkLevel > android.os.Build.VERSION_CODES.FROYO) {
                editor.apply();
            } else {
                editor.commit();
            }
        }
    }

    private List<Integer> readIntList(String key) {
        List<Integer> list = null;
        // The count only decides whether any values are read. The method returns null when the
        // count is zero or absent.
        int count = preferences.getInt(key + "Count", 0);
        if (count > 0) {
            String text = preferences.getString(key, "");
            int value;
            StringTokenizer tokenizer = new StringTokenizer(text, ",");
            list = new ArrayList<Integer>();
            // At most ten tokens are parsed. A missing or non-numeric token throws and is skipped,
            // so "8000,44100," yields [8000, 44100].
            for (int i = 0; i < 10; i++) {
                try {
                    value = Integer.parseInt(tokenizer.nextToken());
                    list.add(value);
                } catch (Exception ex) {
                }
            }
        }
        return list;
    }

    public void setGain(int value) {
        editor.putInt(MicrophoneLayouts.IntentKeys.paramGain, value);
        if(MicrophoneLayouts.SdkInfo.sdkLevel > android.os.Build.VERSION_CODES.FROYO) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    /**
     * The default of 32 matches MicrophoneLoop's starting gain.
     */
    public int getGain() {
        return preferences.getInt(MicrophoneLayouts.IntentKeys.paramGain, 32);
    }
}
