/*
 * Keeps an audio loop running in the foreground. The service builds a MicrophoneLoop engine from
 * stored settings, starts and stops it, and reports each change with a status broadcast, a toast
 * and a notification. Settings come from PreferenceStore in onCreate and are later changed through
 * the binder stub. Its calls reach setters that store the value for the next start and pass it to
 * the engine if one exists. Starts come from start intents, binder calls, a delayed restart after
 * a headset is plugged, the end of a call and regained audio focus, and startMicrophone always
 * stops any engine before building a new one.
 */
package com.talvovo.microphone.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import app.work.livemicrophone.R;

import com.talvovo.microphone.Logger;
import com.talvovo.microphone.MicrophoneLayouts;
import com.talvovo.microphone.MicrophoneLoop;
import com.talvovo.microphone.PreferenceStore;
import com.talvovo.microphone.activities.PluginEditConditionActivity;
import com.talvovo.microphone.helpers.AudioFocusHandler;
import com.talvovo.microphone.helpers.AudioFocusListener;
import com.talvovo.microphone.helpers.EqualizerController;
import com.talvovo.microphone.helpers.ToastHandler;
import com.talvovo.microphone.telephony.PhoneStateMonitor;
import com.talvovo.microphone.recievers.HeadsetStateReceiver;
import com.talvovo.microphone.util.EqualizerPreset;

/**
 * Implements AudioFocusListener so the AudioFocusHandler created in onCreate can report focus
 * changes to onFocusGained and onFocusLost.
 */
public class MicrophoneService extends Service implements AudioFocusListener {

    /**
     * One static intent is shared by every broadcast, so each sender overwrites its status extra
     * just before sending; a receiver sees the last value put.
     */
    protected static final Intent statusIntent = new Intent(MicrophoneLayouts.IntentKeys.updateAction);
    // asks the Locale host to query the plugin condition again
    protected static final Intent queryIntent = new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY")
            .putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY", PluginEditConditionActivity.class.getName());
    /**
     * Used as the notification id by showNotification and cancelNotification.
     */
    public static int appNameResId = R.string.app_name;
    public static final Logger logger = new Logger(MicrophoneService.class);
    /**
     * Set true only after an engine has been started and false on every stop; read by isRunning,
     * which the binder's isOnAir reports.
     */
    private static volatile boolean running;

    private NotificationManager notificationManager;
    private Notification notification;
    private ToastHandler handler;
    private HeadsetStateReceiver headsetReceiver;
    private PhoneStateMonitor callMonitor;
    private AudioManager audioManager;
    private int currentVolume;
    /**
     * Each stub method forwards to the service method of the same meaning under the service's own
     * names; stopMicrophone asks for the stopped toast but, unlike the stop intent, does not end
     * the service.
     */
    private IBinder binder = new IMicrophoneService.MicrophoneServiceStub() {

        @Override
        public void setStreamVolume(int volume) {
            MicrophoneService.this.setCurrentVolume(volume);
        }

        @Override
        public void setGain(int gain) {
            MicrophoneService.this.setGain(gain);
        }

        @Override
        public void setChannelOut(int streamType) {
            MicrophoneService.this.setStreamType(streamType);
        }

        @Override
        public void setEqualizerBands(EqualizerPreset preset) {
            MicrophoneService.this.setEqualizerBands(preset);
        }

        @Override
        public void setEqualizerBand(int band, int level) {
            // The ints are narrowed to short, which keeps only their low 16 bits.
            MicrophoneService.this.setEqualizerBand((short) band, (short) level);
        }

        @Override
        public EqualizerPreset getPreset(int index) {
            return MicrophoneService.this.selectPreset((short) index);
        }

        @Override
        public void setStereoVolume(float left, float right, boolean swap) {
            MicrophoneService.this.setStereoVolume(left, right, swap);
        }

        @Override
        public void setSampleRate(int sampleRate) {
            MicrophoneService.this.setSampleRate(sampleRate);
        }

        @Override
        public void setChannelConfig(int channelMode) {
            MicrophoneService.this.setChannelMode(channelMode);
        }

        @Override
        public void setFragmentSize(int size) {
            MicrophoneService.this.setPeriodSize(size);
        }

        @Override
        public void setBufferAuto(boolean auto) {
            MicrophoneService.this.setAutoBufferSize(auto);
        }

        @Override
        public void setChannelIn(int source) {
            MicrophoneService.this.setInputSource(source);
        }

        @Override
        public void setBufferSize(int size) {
            MicrophoneService.this.setBufferSize(size);
        }

        @Override
        public void setFragAuto(boolean auto) {
            MicrophoneService.this.setAutoPeriod(auto);
        }

        @Override
        public void setFocusCallAudio(boolean enable) {
            MicrophoneService.this.setPhoneMonitorEnabled(enable);
        }

        @Override
        public void setFocusAudioSpeakerphone(boolean enable) {
            MicrophoneService.this.setSpeakerphoneFocus(enable);
        }

        @Override
        public void setFocusMediaAudio(boolean enable) {
            MicrophoneService.this.setFocusControl(enable);
        }

        @Override
        public void setFocusAudioHeadset(boolean enable) {
            MicrophoneService.this.setRequireHeadset(enable);
        }

        @Override
        public void startMicrophone() {
            MicrophoneService.this.startMicrophone();
        }

        @Override
        public void stopMicrophone() {
            MicrophoneService.this.stopMicrophone(true);
        }

        @Override
        public int getFragmentInitialSize() {
            return MicrophoneService.this.getFragmentInitialSize();
        }

        @Override
        public boolean isOnAir() {
            return MicrophoneService.isRunning();
        }
    };

    /**
     * Intents without a nonzero source extra are ignored. Action 1 starts, restarting a running
     * engine. Action 2 toggles. Any other action, including a missing one read as 0, stops the
     * engine and ends the service. For example, action 2 while running stops and calls stopSelf;
     * action 2 while stopped starts the engine and leaves the service alive.
     */
    private void handleCommand(Intent intent) {

        int actionSource = intent.getIntExtra(MicrophoneLayouts.IntentKeys.sourceExtra, 0);
        if (actionSource != 0)
            switch (intent.getIntExtra(MicrophoneLayouts.IntentKeys.actionBase, 0)) {
                case 1:
                    startMicrophone();
                    break;
                case 2:
                    if (running) {
                        stopMicrophone(true);
                        stopSelf();
                        break;
                    } else {
                        startMicrophone();
                    }
                    break;
                default:
                    stopMicrophone(true);
                    stopSelf();
                    break;
            }
    }

    /**
     * streamType must be assigned before currentVolume, because the stream's present volume is the
     * fallback for the saved value. audioManager must already be set. No engine exists yet in
     * onCreate, so getFragmentInitialSize() passes 0 here.
     */
    private void applySettings(PreferenceStore pref) {
        channelMode = pref.getChannelConfig();
        swapChannels = pref.isSwap();
        leftVolume = pref.getBalanceLeft();
        rightVolume = pref.getBalanceRight();
        sampleRate = pref.getSampleRate();
        inputSource = pref.getChannelIn();
        streamType = pref.getChannelOut();
        // getVolume receives the stream's present volume as the value to fall back on.
        currentVolume = pref.getVolume(audioManager.getStreamVolume(streamType));
        gain = pref.getGain();
        autoBufferSize = pref.isAutoBufferSize();
        bufferSize = pref.getRecordBufferSize();
        autoPeriod = pref.isFragAuto();
        periodSize = pref.applyTunerValue(getFragmentInitialSize());
        phoneMonitorEnabled = pref.isFocusAudioCall();
        focusControlEnabled = pref.isFocusAudioMedia();
        requireHeadset = pref.isFocusAudioHeadset();
        speakerphoneFocus = pref.isFocusAudioSpeaker();
        // The bands from initEqualizer are passed in as the default, so on older platforms
        // equalizerBands stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
            equalizerBands = pref.loadPreset(this, equalizerBands);
    }

    /**
     * Opens the controller's default effect only long enough to read the bands for the saved
     * preset name and unit, then releases it. The controller object is kept and later bound to a
     * real audio session in onSessionReady.
     */
    private void initEqualizer(PreferenceStore pref) {
        equalizerController = new EqualizerController();
        equalizerController.initDefault();
        String equalizerUnit = pref.getEqualizerUnit();
        equalizerBands = equalizerController.getEqualizerBands(pref.getPresetName(this), equalizerUnit);
        equalizerController.release();
    }

    public static synchronized boolean isRunning() {
        return running;
    }

    /**
     * Registered once in onCreate and unregistered in onDestroy; the receiver reports through
     * headsetListener.
     */
    private void registerHeadsetReceiver() {
        headsetReceiver = new HeadsetStateReceiver();
        headsetReceiver.setListener(headsetListener);
        registerReceiver(headsetReceiver, new IntentFilter("android.intent.action.HEADSET_PLUG"));
    }

    private void unregisterHeadsetReceiver() {
        unregisterReceiver(headsetReceiver);
    }

    /**
     * Registered only while routing is set up with phone monitoring on. It stops the engine when a
     * call starts and restarts it when the call ends, if the stop came from a call or a focus
     * loss.
     */
    PhoneStateMonitor.CallEventListener callListener = new PhoneStateMonitor.CallEventListener() {

        @Override
        public void onCallStarted() {
            if (running) {
                // Shared with the focus callbacks: whichever of onCallEnded or onFocusGained sees
                // it first clears it and restarts the engine.
                pausedByFocus = true;
                stopMicrophone(true);
                // stopMicrophone unregisters this listener; it stays to hear the call end.
                registerCallListener();
            }
        }

        @Override
        public void onCallEnded() {
            // Cleared first: the restart registers the listener again, which may report idle
            // at once.
            if (pausedByFocus) {
                pausedByFocus = false;
                startMicrophone();
            }
        }
    };

    /**
     * Does nothing while phoneMonitorEnabled is false, and unregisterCallListener has the same
     * check. The flag must still be true when the listener is removed, and setPhoneMonitorEnabled
     * keeps that order.
     */
    private void registerCallListener() {
        if (phoneMonitorEnabled) {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            callMonitor.setCallListener(callListener);
            telephonyManager.listen(callMonitor, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    private void unregisterCallListener() {
        if (phoneMonitorEnabled) {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            callMonitor.setCallListener(null);
            telephonyManager.listen(callMonitor, PhoneStateListener.LISTEN_NONE);
        }
    }

    HeadsetStateReceiver.HeadsetStateListener headsetListener = new HeadsetStateReceiver.HeadsetStateListener() {

        @Override
        public void onHeadsetChanged(boolean pluggedIn, boolean hasMicrophone) {
            // The engine always stops on a headset change. It restarts only when the new state
            // reports a headset plugged in, so an unplug leaves it stopped.
            headsetPlugged = pluggedIn;
            // Both values are read by hasHeadset and updateAudioRouting at the next start.
            micPresent = hasMicrophone;
            if (running) {
                stopMicrophone(true);
                if (pluggedIn)
                    restartAfterDelay();
            }
        }
    };

    /**
     * Returns null when no bands were loaded. When the controller is bound to a live session, the
     * preset is applied to it directly. Otherwise the default effect is opened, the preset read
     * and the effect released. Either way the result replaces equalizerBands, so the next
     * onSessionReady applies it.
     */
    public EqualizerPreset selectPreset(short index) {
        EqualizerPreset result = null;
        if (equalizerBands != null) {
            if (equalizerController.isInitialized()) {
                equalizerBands = equalizerController.usePreset(equalizerBands.unit, index);
            } else {
                equalizerController.initDefault();
                equalizerBands = equalizerController.usePreset(equalizerBands.unit, index);
                equalizerController.release();
            }
            result = equalizerBands;
        }
        return result;
    }

    /**
     * Starts without focus; onCreate sets it to Focused on platforms without audio focus, where
     * the helper stays null.
     */
    FocusState focusState = FocusState.NoFocusNoDuck;


    /**
     * Restarts only an engine that a focus loss or call stopped. startMicrophone runs before the
     * flag is cleared; the stop it begins with does not touch the flag.
     */
    @Override
    public void onFocusGained() {
        focusState = FocusState.Focused;
        if (pausedByFocus) {
            startMicrophone();
            pausedByFocus = false;
        }
    }

    /**
     * The engine stops whether or not ducking is allowed. focusState is set first, so the
     * abandonFocus inside the stop finds focus already gone and does not call the helper.
     */
    @Override
    public void onFocusLost(boolean canDuck) {
        focusState = canDuck ? FocusState.NoFocusCanDuck : FocusState.NoFocusNoDuck;
        if (running) {
            pausedByFocus = true;
            stopMicrophone(true);
        }
    }

    /**
     * Most of these defaults are replaced by applySettings in onCreate. headsetPlugged and
     * micPresent change only through headsetListener, and pausedByFocus only through the call and
     * focus callbacks.
     */
    AudioFocusHandler audioFocusHelper = null;
    private boolean autoBufferSize = true;
    private int bufferSize = 512;
    private int channelMode = MicrophoneLayouts.SdkFlags.defaultAudioSource;
    private int inputSource = MicrophoneLayouts.SdkFlags.defaultAudioSource;
    private int streamType = AudioManager.STREAM_MUSIC;
    EqualizerPreset equalizerBands = null;
    EqualizerController equalizerController = null;
    boolean phoneMonitorEnabled = true;
    boolean requireHeadset = true;
    boolean focusControlEnabled = false;
    boolean speakerphoneFocus = false;
    private boolean autoPeriod = true;
    private int periodSize = 512;
    private int gain = 32;
    boolean headsetPlugged = false;
    boolean micPresent = false;
    private int sampleRate = 44100;
    private MicrophoneLoop audioEngine = null;
    private boolean swapChannels = false;
    private float leftVolume = 1.0F;
    private float rightVolume = 1.0F;
    private boolean pausedByFocus = false;

    /**
     * Given to each new engine. Java calls it on the thread that died, so the stop then runs on
     * that thread, without the stopped toast.
     */
    Thread.UncaughtExceptionHandler uncaughtHandler = new Thread.UncaughtExceptionHandler() {

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            stopMicrophone(false);
        }
    };

    /**
     * Attached to each new engine in startMicrophone and detached in stopMicrophone before that
     * engine is stopped.
     */
    MicrophoneLoop.Callback engineListener = new MicrophoneLoop.Callback() {

        @Override
        public void onStart() {
        }

        // Releases the equalizer and stops with the stopped toast.
        @Override
        public void onStop() {
            logger.verbose("Speak2Mic_OnComplete()");
            equalizerController.release();
            stopMicrophone(true);
        }

        // Binds the controller to the engine's audio session and applies the stored bands if that
        // succeeded; a failed init leaves the bands stored for later.
        @Override
        public void onSessionReady(int sessionId) {
            logger.verbose(String.format("Speak2Mic_OnSessionChange(%d)", sessionId));
            equalizerController.init(sessionId);
            if (equalizerController.isInitialized())
                equalizerController.applySettings(equalizerBands);
        }

        // Ends like onError, but the toast text comes from a resource id instead of a string.
        @Override
        public void onEvent(int type, int resourceId) {
            logger.error("Speak2Mic_OnError(): error_msg_res_alreay_in_use");
            // resourceId is a string resource, as postIntMessage takes.
            postIntMessage(resourceId, Toast.LENGTH_LONG);
            equalizerController.release();
            stopMicrophone(false);
        }

        // The error text is shown as a long toast, and the engine stops without the stopped toast.
        @Override
        public void onError(int type, String errorStr) {
            logger.error(String.format("Speak2Mic_OnError(): %s", errorStr));
            postTextMessage(errorStr, Toast.LENGTH_LONG);
            equalizerController.release();
            stopMicrophone(false);
        }
    };

    /**
     * Focused means focus is held; the other two states record whether the last loss allowed
     * ducking.
     */
    static enum FocusState {NoFocusNoDuck, NoFocusCanDuck, Focused}

    /**
     * Focus control takes precedence over call monitoring, and the two are not active together.
     * In-call mode with the speaker is used only when a headset, its microphone and
     * speakerphoneFocus are all true.
     */
    void updateAudioRouting(boolean headset, boolean microphone) {
        // With neither flag set, focus and the call listener are left as they are.
        if (focusControlEnabled) {
            unregisterCallListener();
            requestFocus();
        } else if (phoneMonitorEnabled) {
            abandonFocus();
            registerCallListener();
        }
        logger.verbose(String.format("hasHeadSet(%b), hasMic(%b), focusAudioSpeakerphone(%b)", headset, microphone, speakerphoneFocus));
        if (headset && microphone && speakerphoneFocus) {
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            audioManager.setSpeakerphoneOn(true);
        } else {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(false);
        }
    }

    /**
     * Calls the helper only while focus is held; if the helper reports failure, focusState stays
     * Focused.
     */
    void abandonFocus() {
        if (focusControlEnabled && focusState == FocusState.Focused && audioFocusHelper != null)
            if (audioFocusHelper.abandonFocus())
                focusState = FocusState.NoFocusNoDuck;
    }

    /**
     * Like the other setters below, it passes the value to a running engine and always stores it,
     * so the next startMicrophone uses it.
     */
    public void setInputSource(int source) {
        if (audioEngine != null)
            audioEngine.setInputSource(source);
        inputSource = source;
    }

    public void stopMicrophone(boolean notifyUser) {
        // Cancels a pending delayed restart first, so a headset restart cannot revive the engine
        // after this stop.
        handler.removeCallbacks(restartTask);
        cancelNotification();
        if (audioEngine != null) {
            // An engine stopped here reports no onStop, which would stop the engine started
            // next; its equalizer is let go here instead.
            audioEngine.setListener(null);
            equalizerController.release();
            audioEngine.stop();
            audioEngine = null;
            // The stopped broadcasts go out only when an engine existed; running and routing are
            // reset in every case.
            statusIntent.putExtra(MicrophoneLayouts.IntentKeys.paramUpdateStatus, false);
            sendBroadcast(statusIntent);
            sendBroadcast(queryIntent);
        }
        running = false;
        // This also removes the call listener, which is why onCallStarted registers it again.
        resetAudioRouting();
        if (notifyUser)
            postIntMessage(R.string.microphone_stopped, Toast.LENGTH_SHORT);
        // stopForeground(true) also removes the notification posted by startForeground.
        stopForeground(true);
    }

    /**
     * Calls the helper only while focus is not held; a refused request leaves the state unchanged.
     */
    void requestFocus() {
        if (focusControlEnabled && focusState != FocusState.Focused && audioFocusHelper != null)
            if (audioFocusHelper.requestFocus())
                focusState = FocusState.Focused;
    }

    public void setStreamType(int type) {
        if (audioEngine != null)
            audioEngine.setStreamType(type);
        streamType = type;
    }

    /**
     * Undoes updateAudioRouting: focus is given up, the call listener removed, and normal mode
     * without the speaker set.
     */
    void resetAudioRouting() {
        abandonFocus();
        unregisterCallListener();
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(false);
    }

    public void setAutoBufferSize(boolean auto) {
        if (audioEngine != null)
            audioEngine.setAutoBufferSize(auto);
        autoBufferSize = auto;
    }

    public void setChannelMode(int mode) {
        if (audioEngine != null)
            audioEngine.setChannelMode(mode);
        channelMode = mode;
    }

    public void setAutoPeriod(boolean auto) {
        if (audioEngine != null)
            audioEngine.setAutoPeriod(auto);
        autoPeriod = auto;
    }

    /**
     * Only stored; startMicrophone applies it to the output stream at the next start.
     */
    public void setCurrentVolume(int volume) {
        currentVolume = volume;
    }

    /**
     * A non-null audioEngine stands for running. Enabling sets the flag before updateAudioRouting
     * so the listener can register, unless focus control is on and takes its branch instead.
     * Disabling resets routing while the flag is still true so unregisterCallListener acts. That
     * reset also gives up focus and sets normal mode with the engine still running.
     */
    public void setPhoneMonitorEnabled(boolean enable) {
        if (enable != phoneMonitorEnabled && audioEngine != null) // running and the setting changes
            if (enable) { // want to enable
                phoneMonitorEnabled = enable;
                updateAudioRouting(hasHeadset(), micPresent);
            } else {
                resetAudioRouting();
                phoneMonitorEnabled = enable;
            }
        else phoneMonitorEnabled = enable;
    }

    /**
     * Posted, not slept, so the receiver's main thread is not blocked; a stop before it runs
     * cancels it.
     */
    public void restartAfterDelay() {
        handler.postDelayed(restartTask, 1000L);
    }

    /**
     * Kept as one final instance so removeCallbacks in stopMicrophone matches the runnable posted
     * by restartAfterDelay.
     */
    private final Runnable restartTask = new Runnable() {

        @Override
        public void run() {
            startMicrophone();
        }
    };

    public void setGain(int value) {
        if (audioEngine != null)
            audioEngine.setGain(value);
        gain = value;
    }

    /**
     * Disabling gives up focus while the flag is still true, since abandonFocus checks it. The
     * following updateAudioRouting then registers the call listener when phone monitoring is on.
     */
    public void setFocusControl(boolean enable) {
        if (enable != focusControlEnabled && audioEngine != null) { // running and the setting changes
            if (enable) { // want to enable
                focusControlEnabled = enable;
                updateAudioRouting(hasHeadset(), micPresent);
            } else {
                abandonFocus();
                focusControlEnabled = enable;
                updateAudioRouting(hasHeadset(), micPresent);
            }
        } else focusControlEnabled = enable;
    }

    public void setBufferSize(int size) {
        if (audioEngine != null)
            audioEngine.setBufferSize(size);
        bufferSize = size;
    }

    /**
     * Read only by startMicrophone, so it affects the next start, not a running engine.
     */
    public void setRequireHeadset(boolean require) {
        requireHeadset = require;
    }

    /**
     * A plugged state from the receiver wins. Otherwise the AudioManager's wired, SCO and A2DP
     * states are asked, and the three are logged only when one of them is on.
     */
    public boolean hasHeadset() {
        boolean result = false;
        if (headsetPlugged)
            result = true;
        else if (audioManager.isWiredHeadsetOn() || audioManager.isBluetoothScoOn() || audioManager.isBluetoothA2dpOn()) {
            result = true;
            logger.debug(String.format("isWiredHeadsetOn(%b)", audioManager.isWiredHeadsetOn()));
            logger.debug(String.format("isBluetoothScoOn(%b)", audioManager.isBluetoothScoOn()));
            logger.debug(String.format("isBluetoothA2dpOn(%b)", audioManager.isBluetoothA2dpOn()));
        }
        return result;
    }

    public void setPeriodSize(int size) {
        if (audioEngine != null)
            audioEngine.setPeriodSize(size);
        periodSize = size;
    }

    /**
     * Read only by updateAudioRouting, so it takes effect at the next routing update.
     */
    public void setSpeakerphoneFocus(boolean enable) {
        speakerphoneFocus = enable;
    }

    /**
     * Returns true when an engine was started. For example, with requireHeadset true and no
     * headset found, it shows the no-headset toast, broadcasts a stopped status and returns false;
     * running stays false from the opening stop.
     */
    public boolean startMicrophone() {
        boolean result = false;
        // The opening stop is silent, so a start on a running engine rebuilds it without a stopped
        // toast.
        stopMicrophone(false);
        System.gc();
        boolean hasHeadset = hasHeadset();
        if (hasHeadset || !requireHeadset) {
            updateAudioRouting(hasHeadset, micPresent);
            // The saved volume is applied to the output stream before the engine is built.
            audioManager.setStreamVolume(streamType, currentVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            audioEngine = new MicrophoneLoop(uncaughtHandler);
            audioEngine.setChannelMode(channelMode);
            // The levels are passed with no swap, as in setStereoVolume; swapChannels is stored
            // but not given to the engine.
            audioEngine.setVolume(leftVolume, rightVolume, false);
            audioEngine.setSampleRate(sampleRate);
            audioEngine.setInputSource(inputSource);
            audioEngine.setStreamType(streamType);
            audioEngine.setGain(gain);
            audioEngine.setAutoBufferSize(autoBufferSize);
            audioEngine.setBufferSize(bufferSize);
            audioEngine.setAutoPeriod(autoPeriod);
            audioEngine.setPeriodSize(periodSize);
            audioEngine.setListener(engineListener);
            audioEngine.start();
            running = true;
            postIntMessage(R.string.microphone_started, Toast.LENGTH_SHORT);
            showNotification();
            statusIntent.putExtra(MicrophoneLayouts.IntentKeys.paramUpdateStatus, true);
            sendBroadcast(statusIntent);
            sendBroadcast(queryIntent);
            // Uses the same notification under the app_name id, which matches appNameResId unless
            // that static field is changed.
            startForeground(R.string.app_name, notification);
            result = true;
        } else {
            postIntMessage(R.string.msg_no_headset, Toast.LENGTH_SHORT);
            statusIntent.putExtra(MicrophoneLayouts.IntentKeys.paramUpdateStatus, false);
            sendBroadcast(statusIntent);
        }
        return result;
    }

    /**
     * Returns the engine's period as its last rebuild worked it out, or 0 when nothing is running.
     */
    public int getFragmentInitialSize() {
        return audioEngine != null ? audioEngine.getBufferSizeInFrames() : 0;
    }

    /**
     * Cancels any shown notification with this id and builds the notification only once; later
     * starts reuse it.
     */
    public void createNotification() {

        cancelNotification();
        if (notification == null) {
            notification = new Notification();
            notification.icon = R.mipmap.ic_launcher;
            notification.when = System.currentTimeMillis();
            notification.flags |= Notification.FLAG_NO_CLEAR;
        }
    }

    public void showNotification() {
        notificationManager.notify(appNameResId, notification);
    }

    public void cancelNotification() {
        notificationManager.cancel(appNameResId);
    }

    /**
     * Every client gets the same stub.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Order matters. audioManager is needed by applySettings, and initEqualizer must run first so
     * loadPreset gets its default bands. The toast handler and notification manager are created
     * after applySettings, so loading settings must not post messages.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        PreferenceStore storage = new PreferenceStore(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
            initEqualizer(storage);
        applySettings(storage);
        handler = new ToastHandler(this, Looper.myLooper());
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        createNotification();
        // create the headset listeners
        registerHeadsetReceiver();
        // phone state monitor used to stop during calls and resume afterwards
        callMonitor = new PhoneStateMonitor();
        // Where audio focus is unavailable the helper stays null, so requestFocus and abandonFocus
        // do nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            audioFocusHelper = new AudioFocusHandler(getApplicationContext(), this);
        } else
            focusState = FocusState.Focused; // assume focus is granted where audio focus is unavailable

    }

    /**
     * Unregisters the headset receiver, then stops the engine without a toast; the stop also
     * resets routing.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterHeadsetReceiver();
        stopMicrophone(false);
    }

    /**
     * Redelivered intents and the null intent of a sticky restart are skipped, so a restart after
     * the process is killed does not replay a command.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((flags & START_FLAG_REDELIVERY) == 0 && intent != null) {
            handleCommand(intent);
        }
        return START_STICKY;
    }

    /**
     * Returning true makes the system call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent i) {
        return true;
    }

    /**
     * Message what 1 carries a string resource id in arg1 and a Toast duration in arg2. It is
     * handled on the looper of the thread that ran onCreate, so callers on other threads are
     * queued there.
     */
    public final void postIntMessage(int msg, int duration) {
        Message localMessage = handler.obtainMessage(1);
        localMessage.arg1 = msg;
        localMessage.arg2 = duration;
        handler.sendMessage(localMessage);
    }

    /**
     * Message what 0 carries the text itself in obj, with the duration again in arg2.
     */
    public final void postTextMessage(String str, int duration) {
        Message localMessage = handler.obtainMessage(0);
        localMessage.obj = str;
        localMessage.arg2 = duration;
        handler.sendMessage(localMessage);
    }

    /**
     * While the controller is bound to a session, the preset goes to the live effect. Otherwise it
     * replaces the stored bands, but only if bands were loaded before.
     */
    public void setEqualizerBands(EqualizerPreset preset) {
        logger.verbose("setEqualizerBands()");
        if (equalizerController.isInitialized()) {
            logger.verbose("Calling setEqualizerBand..");
            equalizerController.applySettings(preset);
        } else if (equalizerBands != null) {
            logger.verbose("Saving mEqBands.bands..");
            equalizerBands = preset;
        }
    }

    /**
     * band indexes the stored band list; while the controller is live, the level goes only to the
     * effect.
     */
    public void setEqualizerBand(short band, short level) {
        logger.verbose(String.format("setEqualizerBand(band(%d), level(%d))", band, level));
        if (equalizerController.isInitialized()) {
            logger.verbose("Calling setEqualizerBand..");
            equalizerController.setBandLevel(band, level);
        } else if (equalizerBands != null) {
            logger.verbose("Saving mEqBands.bands..");
            equalizerBands.bands.get(band).level = level;
        }
    }

    public void setSampleRate(int rate) {
        if (audioEngine != null)
            audioEngine.setSampleRate(rate);
        sampleRate = rate;
    }

    /**
     * The running engine is updated only when left or right volume changes. The levels come
     * already swapped by the screen, so the engine does not exchange them again.
     */
    public void setStereoVolume(float left, float right, boolean swap) {
        // For example, moving from 1.0/1.0 to 0.5/1.0 updates a running engine, while sending the
        // same pair again only stores the values.
        if ((audioEngine != null)
                && ((leftVolume != left) || (rightVolume != right)))
            audioEngine.setVolume(left, right, false);
        swapChannels = swap;
        leftVolume = left;
        rightVolume = right;
        logger.verbose(String.format("setStereoVolume(): left(%f) right(%f) swap(%b)",
                left, right, swap));
    }

}
