/*
 * Runs one background thread that reads PCM samples from an AudioRecord, can amplify them with
 * clipping, and writes them straight to an AudioTrack, so the microphone is heard live. start()
 * sets running and active and launches run(). run() builds both devices through restartAudio,
 * reads one period at a time, and reports start, stop, errors and the track's session id through
 * Callback. Setters change shared fields under the object lock, and those that affect the devices
 * clear active, which makes the loop's thread rebuild them between reads. stop() clears both flags
 * and waits for run() to release the devices.
 */
package com.talvovo.microphone;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Process;

import app.work.livemicrophone.R;

import com.talvovo.microphone.helpers.EqualizerController;

public class MicrophoneLoop implements Runnable {
    /**
     * The loop calls this listener from its own thread: onStart once the devices run, onStop after
     * a clean end, onError and onEvent with the failure code, and onSessionReady each time a track
     * is created.
     */
    public interface Callback {

        void onStart();

        void onStop();

        void onError(int errorCode, String message);

        void onEvent(int eventCode, int resourceId);
        void onSessionReady(int sessionId);		
    }

    private final Logger logger = new Logger(MicrophoneLoop.class);
    private AudioRecord recorder;
    private AudioTrack player;

    /**
     * running keeps the thread alive. active only gates the read/write loop: a setter clears it, and
     * the loop's own thread then rebuilds the devices in restartAudio, between two reads.
     */
    private volatile boolean running = false;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private boolean autoBufferSize = true;
    private int bufferSize = 512;
    private int audioSource = MicrophoneLayouts.SdkFlags.defaultAudioSource;
    private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private int streamType = AudioManager.STREAM_MUSIC;
    private int playChannelConfig = AudioFormat.CHANNEL_OUT_MONO;
    /**
     * 0 means no failure, 1 a recorder that did not initialize, and 2 a track that did not
     * initialize. Each restartAudio resets it to 0.
     */
    int errorCode = 0;
    private boolean autoPeriod = true;
    /**
     * After each rebuild this mirrors periodSize for getBufferSizeInFrames. Its initial 256 also
     * seeds periodSize.
     */
    private int bufferSizeInFrames = 256;
    private volatile int periodSize = bufferSizeInFrames;
    /**
     * Multiplier applied to each sample, read once per period by the loop. A value of 0 or less
     * skips amplification.
     */
    private volatile int gain = 32;
    /**
     * True only for stereo output. Only then does the loop apply leftVolume and rightVolume after
     * each write.
     */
    private volatile boolean volumeEnabled = false;
    private volatile boolean active = false;
    private int sampleRate = 44100;
    private Callback listener = null;
    /**
     * Non-null from start() until stop(). start() does nothing while it is set.
     */
    private Thread thread;
    private volatile float leftVolume = 1.0f;
    private volatile float rightVolume = 1.0f;

    Thread.UncaughtExceptionHandler exceptionHandler;

    /**
     * The handler is installed on the loop thread when run() begins.
     */
    public MicrophoneLoop(Thread.UncaughtExceptionHandler handler) {
        exceptionHandler = handler;
    }

    private void notifyEvent(int eventCode, int resourceId) {
        if (listener != null) {
            listener.onEvent(eventCode, resourceId);
        }
    }

    private void notifyError(int errorCode, String message) {
        if (listener != null) {
            listener.onError(errorCode, message);
        }
    }

    /**
     * Both devices are released before new ones are created. active becomes true again only if
     * both are created, and the track is not built when the recorder fails. A recorder whose track
     * fails or throws is released, so the microphone is not held. errorCode tells this rebuild's
     * failure only.
     */
    private synchronized boolean restartAudio() {
        boolean ok = false;
        active = false;
        errorCode = 0;

        releaseRecorder();
        releaseTrack();

        // Sizes come from the current rate, channel layout and format, so changes made by setters
        // take effect here.
        computeBufferSizes();

        try {
            // The finally still releases the recorder if either create throws.
            ok = createRecorder() && createTrack();
        } finally {
            if (!ok) {
                releaseRecorder();
            }
        }
        if (ok) {
            active = true;
        }
        return ok;
    }

    private void computeBufferSizes() {
        int minBufferSize;

        // Auto mode doubles the platform minimum: a minimum of 4096 gives bufferSize 8192 and,
        // with autoPeriod, periodSize 2048. In manual mode the stored bufferSize, 512 by default,
        // stands in for the minimum, which gives a period of 256.
        if (autoBufferSize) {
            minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
            bufferSize = minBufferSize * 2;
        } else {
            minBufferSize = bufferSize;
        }

        // A zero period is replaced even when autoPeriod is off, so the loop never asks for zero
        // samples.
        if (autoPeriod || periodSize == 0) {
            periodSize = minBufferSize / 2;
        }
        bufferSizeInFrames = periodSize;
    }

    private boolean createRecorder() {
        boolean ok;
        try {
            recorder = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSize);
            // An uninitialized recorder sets errorCode 1 without throwing. An exception leaves
            // errorCode unchanged.
            ok = recorder.getState() == AudioRecord.STATE_INITIALIZED;
            if (ok) {
                recorder.startRecording();
            } else {
                errorCode = 1;
            }
        } catch (Exception ex) {
            ok = false;
            logger.logStackTrace(ex);
        }
        return ok;
    }

    private void releaseRecorder() {
        try {
            if (recorder != null) {
                try {
                    // stop() can throw on a recorder that never started. The exception is ignored
                    // so that release() still runs.
                    recorder.stop();
                } catch (Exception ex) {
                }
                recorder.release();
                recorder = null;
            }
        } catch (Exception ex) {
        }
    }

    private boolean createTrack() {
        boolean ok = true;
        // Playback reuses the recorder's rate, format and buffer size.
        player = new AudioTrack(streamType, sampleRate, playChannelConfig, audioFormat, bufferSize, AudioTrack.MODE_STREAM);

        if (player.getState() == AudioTrack.STATE_UNINITIALIZED) {
            errorCode = 2;
            ok = false;
        } else {
            // The track is stopped and flushed before play(), so playback begins from an empty
            // buffer. The listener then gets the new session id.
            player.setPlaybackRate(sampleRate);
            player.stop();
            player.flush();
            player.play();
			notifySession();
        }
        return ok;
    }

    private void releaseTrack() {
        try {
            if (player != null) {
                try {
                    player.stop();
                } catch (Exception ex) {
                }
                player.flush();
                player.release();
            }
        } catch (Exception ex) {
        }
    }

    private void notifyStart() {
        if (listener != null) {
            listener.onStart();
        }
    }
	
    private void notifySession() {
        // This runs only from Gingerbread on, and passes the id that
        // EqualizerController.getSessionId gives for the new player.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            if(listener != null) {
                listener.onSessionReady(EqualizerController.getSessionId(player));
            }
        }
    }

    private void notifyStop() {
        if (listener != null) {
            listener.onStop();
        }
    }

    public synchronized int getBufferSizeInFrames() {
        return bufferSizeInFrames;
    }

    /**
     * swap exchanges the two gains: (1.0, 0.5, true) gives leftVolume 0.5 and rightVolume 1.0.
     */
    public synchronized void setVolume(float left, float right, boolean swap) {
        if (swap) {
            this.leftVolume = right;
            this.rightVolume = left;
        } else {
            this.leftVolume = left;
            this.rightVolume = right;
        }
    }

    public void setChannelMode(int channelMode) {
        synchronized (this) {
            // Mode 1 selects stereo input and output. Any other value selects mono.
            if (channelMode == 1) {
                channelConfig = AudioFormat.CHANNEL_IN_STEREO;
                playChannelConfig = AudioFormat.CHANNEL_OUT_STEREO;
            } else {
                channelConfig = AudioFormat.CHANNEL_IN_MONO;
                playChannelConfig = AudioFormat.CHANNEL_OUT_MONO;
            }
            volumeEnabled = playChannelConfig == AudioFormat.CHANNEL_OUT_STEREO;
            // Before start() only the fields change. While running, clearing active makes the loop
            // rebuild the devices with the new layout.
            if (running) {
                active = false;
            }
        }
    }

    public void setListener(Callback listener) {
        this.listener = listener;
    }

    /**
     * This takes effect at the next rebuild, because it only changes how computeBufferSizes picks
     * the sizes.
     */
    public synchronized void setAutoBufferSize(boolean value) {
        if (autoBufferSize != value) {
            autoBufferSize = value;
        }
    }

    // Multiplies the samples in place, clipping results to the 16-bit range.
    void clipAndAmplify(short[] samples, int size, int gain) {
        short value;
        for (int i = 0; i < size; i++) {
            value = samples[i];
            // The bounds are checked before multiplying, so the product stays within a short. With
            // gain 32 the upper bound is 32767/32 = 1023: 1023 becomes 32736, while 1024 clips to
            // 32767.
            if (value > (Short.MAX_VALUE / gain)) {
                samples[i] = Short.MAX_VALUE;
            } else if (value < -(32768 / gain)) {
                samples[i] = -Short.MAX_VALUE;
            } else {
                samples[i] = (short) (value * gain);
            }
        }
    }

    public void start() {
        // A second start() while a thread exists does nothing. The flags are set before the thread
        // starts, so run() sees them set.
        if (thread == null) {
            active = true;
            running = true;
            thread = new Thread(this, "Speak2Mic");
            thread.start();
        }
    }

    public synchronized void setInputSource(int inputSource) {
        if (audioSource != inputSource) {
            audioSource = inputSource;
            if (running) {
                active = false;
            }
        }
    }

    /**
     * Like setAutoBufferSize, this only changes how the next rebuild picks sizes.
     */
    public synchronized void setAutoPeriod(boolean value) {
        if (autoPeriod != value) {
            autoPeriod = value;
        }
    }

    /**
     * Clearing both flags ends the loops, and run() then releases the devices itself. Unless called
     * from the loop's own thread, this waits until run() has ended, so a later start() cannot set
     * the flags again under the old loop. Nulling the thread lets a later start() create a new one.
     */
    public void stop() {
        Thread loopThread = thread;
        if (loopThread != null) {
            active = false;
            running = false;
            loopThread.interrupt();
            if (loopThread != Thread.currentThread()) {
                try {
                    loopThread.join();
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }
            thread = null;
        }
    }

    public synchronized void setStreamType(int value) {
        if (streamType != value) {
            streamType = value;
            if (running) {
                active = false;
            }
        }
    }

    public synchronized void setSampleRate(int value) {
        if (sampleRate != value) {
            sampleRate = value;
            if (running) {
                active = false;
            }
        }
    }

    /**
     * The new size is used at the next rebuild. Auto mode overwrites it there.
     */
    public synchronized void setBufferSize(int value) {
        if (bufferSize != value) {
            bufferSize = value;
        }
    }

    /**
     * This does not trigger a rebuild: the loop reads periodSize before each read. A rebuild with
     * autoPeriod on replaces the value.
     */
    public synchronized void setPeriodSize(int value) {
        periodSize = value;
    }

    /**
     * The loop reads gain before each period, so a new value applies from the next read.
     */
    public synchronized void setGain(int value) {
        gain = value;
    }

    @Override
    public void run() {
        int samplesRead;
        short[] stereoBuffer;

        // Uncaught exceptions on the loop thread go to the handler passed to the constructor.
        Thread.currentThread().setUncaughtExceptionHandler(exceptionHandler);
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

        // start() has set running and active; a stop() that came before this thread ran has
        // cleared them, and the loop below then ends at once.
        if (restartAudio()) {
            // The buffer is sized from bufferSize, which in auto mode is four times the period.
            stereoBuffer = new short[bufferSize];

            if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {

                notifyStart();

                // Clearing active only leaves the inner loop. The outer loop ends only when
                // running is false.
                while (running) {
                    while (active) {
                        try {
                            // A rebuild may raise the period past the buffer made at the start.
                            int period = periodSize;
                            if (stereoBuffer.length < period) {
                                stereoBuffer = new short[period];
                            }
                            samplesRead = recorder.read(stereoBuffer, 0, period);
                            // gain is read once, so the check and the call see the same value.
                            int currentGain = gain;
                            if (currentGain > 0) {
                                clipAndAmplify(stereoBuffer, samplesRead, currentGain);
                            }
                            // Only the samples actually read are written.
                            player.write(stereoBuffer, 0, samplesRead);
                            if (volumeEnabled) {
                                player.setStereoVolume(leftVolume, rightVolume);
                            }
                        } catch (Exception ex) {
                            logger.logStackTrace(ex);
                            // A device that failed is made again; when that fails, the loop ends.
                            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                                releaseRecorder();
                                if (!createRecorder()) {
                                    notifyError(errorCode, ex.getMessage());
                                    running = false;
                                    break;
                                }
                            }
                            // The track is checked even when the recorder was fine. An exception
                            // while rebuilding it ends the loop with code 9 and releases both
                            // devices.
                            try {
                                if (player.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                                    releaseTrack();
                                    if (!createTrack()) {
                                        notifyError(errorCode, ex.getMessage());
                                        running = false;
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                logger.logStackTrace(e);
                                notifyError(9, e.getMessage());
                                releaseRecorder();
                                releaseTrack();
                                running = false;
                                break;
                            }
                        }
                    }
                    // A setter cleared active: the devices are rebuilt here, where no read or
                    // write is using them. A failed rebuild ends the loop as a failed start does.
                    if (running && !restartAudio()) {
                        running = false;
                        notifyEvent(errorCode, R.string.msg_res_alreay_in_use);
                    }
                }
            }

            // Whether running was cleared by stop() or by a failure, the devices are released
            // here, on the loop's own thread.
            releaseRecorder();
            releaseTrack();

            active = false;
            running = false;

            // onStop is skipped when the last rebuild left a nonzero errorCode, since that failure
            // was already reported.
            if (errorCode == 0) {
                notifyStop();
            }
        } else {
            // The first build failed, so errorCode (still 0 when a create threw) goes out with the
            // in-use message, and no onStart or onStop is sent.
            notifyEvent(errorCode, R.string.msg_res_alreay_in_use);
        }
    }
}
