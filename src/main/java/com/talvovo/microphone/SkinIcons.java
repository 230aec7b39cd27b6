/*
 * Stores a skin's icon drawable ids in a private SharedPreferences file of its own, separate from
 * the default preferences that PreferenceStore uses. Every key shares a prefix built from the
 * package name. Most getters fall back to a built-in drawable, and the per-widget getter falls
 * back to 0. Setters only stage values on one shared editor, and nothing reaches storage until
 * commit() is called.
 */
package com.talvovo.microphone;

import android.content.Context;
import android.content.SharedPreferences;

import app.work.livemicrophone.R;

public class SkinIcons {

    SharedPreferences preferences;
    /**
     * Every setter shares this editor, so one commit() writes all the icons staged since the
     * previous commit.
     */
    SharedPreferences.Editor editor;

    /**
     * Built once from the package name. Every key below appends its own suffix to it.
     */
    private static final String skinPrefix = MicrophoneLayouts.PackageNames.lowerPackage + ".SKIN_";
    /**
     * keyWidgetId is public and also serves as the base for the per-widget keys.
     */
    public static final String keyId = skinPrefix + "ID";
    public static final String keyWidgetId = skinPrefix + "WIDGET_ID";
    private static final String keyHorizontalSeek = skinPrefix + "SEEK_HORIZONTAL";
    private static final String keyVerticalSeek = skinPrefix + "SEEK_VERTICAL";
    private static final String keySystem = skinPrefix + "SYSTEM";
    private static final String keyMic = skinPrefix + "MIC";
    private static final String keyVoiceIn = skinPrefix + "VOICE_IN";
    private static final String keyCall = skinPrefix + "CALL";
    private static final String keyFrag = skinPrefix + "FRAG";
    private static final String keyRate = skinPrefix + "RATE";
    private static final String keyAcoustics = skinPrefix + "ACOUSTICS";
    private static final String keyDefault = skinPrefix + "DEFAULT";
    private static final String keyVoiceOut = skinPrefix + "VOICE_OUT";
    private static final String keyMusic = skinPrefix + "MUSIC";
    private static final String keyRing = skinPrefix + "RING";
    private static final String keyAlarm = skinPrefix + "ALARM";
    private static final String keyNotify = skinPrefix + "NOTIFY";
    private static final String keyCam = skinPrefix + "CAM";
    private static final String keyEqualizer = skinPrefix + "EQUALIZER";
    private static final String keyGain = skinPrefix + "GAIN";

    public SkinIcons(Context context) {
        initialize(context);
    }

    public void initialize(Context context) {
        // The file name is the package name plus ".THEME", opened in private mode. The editor is
        // created here, so calling initialize again replaces it.
        preferences = context.getSharedPreferences(MicrophoneLayouts.PackageNames.lowerPackage + ".THEME", Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    /**
     * Above FROYO the edits are applied and then also committed. The method returns the commit's
     * result.
     */
    public boolean commit() {
        if(MicrophoneLayouts.SdkInfo.sdkLevel > android.os.Build.VERSION_CODES.FROYO) {
            editor.apply();
        }
        return editor.commit();
    }

    /**
     * For example, widget 7 maps to keyWidgetId + "_7", which gives each widget its own entry.
     */
    private static final String indexedKey(int widgetId) {
        return keyWidgetId + "_" + widgetId;
    }

    public int getIdIcon() {
        // mic_white is the only default in this class that is not a gray drawable.
        return preferences.getInt(keyId, R.drawable.mic_white);
    }

    public void setIdIcon(int value) {
        editor.putInt(keyId, value);
    }

    public int getWidgetIcon(int widgetId) {
        // Returns 0, which is no resource id, when nothing is stored for that widget.
        return preferences.getInt(indexedKey(widgetId), 0);
    }

    public void setWidgetIcon(int widgetId, int value) {
        // The value is only staged. Call commit() to keep it.
        editor.putInt(indexedKey(widgetId), value);
    }

    public int getHorizontalSeekIcon() {
        return preferences.getInt(keyHorizontalSeek, R.drawable.progress_bar_horizontal_background_gray);
    }

    public void setHorizontalSeekIcon(int value) {
        editor.putInt(keyHorizontalSeek, value);
    }

    public void setVerticalSeekIcon(int value) {
        editor.putInt(keyVerticalSeek, value);
    }

    public int getSystemIcon() {
        // Uses the same phone_gray default as getDefaultIcon, so both show that icon until one is
        // set.
        return preferences.getInt(keySystem, R.drawable.phone_gray);
    }

    public void setSystemIcon(int value) {
        editor.putInt(keySystem, value);
    }

    public int getMicIcon() {
        return preferences.getInt(keyMic, R.drawable.mic_wire_stand_gray);
    }

    public void setMicIcon(int value) {
        editor.putInt(keyMic, value);
    }

    public int getVoiceInIcon() {
        return preferences.getInt(keyVoiceIn, R.drawable.mic_wire_gray);
    }

    public void setVoiceInIcon(int value) {
        editor.putInt(keyVoiceIn, value);
    }

    public int getCallIcon() {
        return preferences.getInt(keyCall, R.drawable.phone_wire_gray);
    }

    public void setCallIcon(int value) {
        editor.putInt(keyCall, value);
    }

    public int getFragIcon() {
        return preferences.getInt(keyFrag, R.drawable.bg_tuner_gray);
    }

    public void setFragIcon(int value) {
        editor.putInt(keyFrag, value);
    }

    public int getRateIcon() {
        return preferences.getInt(keyRate, R.drawable.wave_gray);
    }

    public void setRateIcon(int value) {
        editor.putInt(keyRate, value);
    }

    public int getAcousticsIcon() {
        return preferences.getInt(keyAcoustics, R.drawable.bg_acoustics_gray);
    }

    public void setAcousticsIcon(int value) {
        editor.putInt(keyAcoustics, value);
    }

    public int getDefaultIcon() {
        return preferences.getInt(keyDefault, R.drawable.phone_gray);
    }

    public void setDefaultIcon(int value) {
        editor.putInt(keyDefault, value);
    }

    public int getVoiceOutIcon() {
        return preferences.getInt(keyVoiceOut, R.drawable.phone_speaker_gray);
    }

    public void setVoiceOutIcon(int value) {
        editor.putInt(keyVoiceOut, value);
    }

    public int getMusicIcon() {
        return preferences.getInt(keyMusic, R.drawable.audio_gray);
    }

    public void setMusicIcon(int value) {
        editor.putInt(keyMusic, value);
    }

    public int getRingIcon() {
        return preferences.getInt(keyRing, R.drawable.mobile_speaker_gray);
    }

    public void setRingIcon(int value) {
        editor.putInt(keyRing, value);
    }

    public int getAlarmIcon() {
        return preferences.getInt(keyAlarm, R.drawable.time_gray);
    }

    public void setAlarmIcon(int value) {
        editor.putInt(keyAlarm, value);
    }

    public int getNotifyIcon() {
        return preferences.getInt(keyNotify, R.drawable.mobile_msg_gray);
    }

    public void setNotifyIcon(int value) {
        editor.putInt(keyNotify, value);
    }

    public int getCamIcon() {
        return preferences.getInt(keyCam, R.drawable.video_gray);
    }

    public void setCamIcon(int value) {
        editor.putInt(keyCam, value);
    }

    public int getEqualizerIcon() {
        return preferences.getInt(keyEqualizer, R.drawable.equalizer_gray);
    }

    public void setEqualizerIcon(int value) {
        editor.putInt(keyEqualizer, value);
    }

    public int getGainIcon() {
        return preferences.getInt(keyGain, R.drawable.volume_gray);
    }

    public void setGainIcon(int value) {
        // Like every setter, this writes only to the editor until commit() is called.
        editor.putInt(keyGain, value);
    }
}
