package com.talvovo.microphone;

import android.media.AudioTrack;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The device's part in tests: Robolectric's AudioTrack drops 16-bit writes, this one keeps the
 * latest few blocks of samples so a test can hear what the app plays.
 */
@Implements(AudioTrack.class)
public class PlayingAudioTrack extends ShadowAudioTrack {
    private static final BlockingQueue<short[]> played = new LinkedBlockingQueue<>(4);
    /** The left and right volumes last set on a track. */
    public static volatile float[] volume;
    /** The track that played last. */
    public static volatile AudioTrack track;
    /** Set by a test to have the device refuse new tracks, which then stay uninitialized. */
    public static volatile boolean refuse;

    @RealObject
    private AudioTrack realTrack;

    @Implementation(minSdk = 34)
    protected int native_setup(Object audioTrack, Object attributes, int[] sampleRate, int channelMask, int channelIndexMask, int audioFormat,
            int bufferSize, int mode, int[] sessionId, Parcel attributionSource, long nativeTrack, boolean offload, int encapsulationMode,
            Object tunerConfiguration, String opPackageName) {
        return refuse ? AudioTrack.ERROR : super.native_setup(audioTrack, attributes, sampleRate, channelMask, channelIndexMask, audioFormat,
                bufferSize, mode, sessionId, attributionSource, nativeTrack, offload, encapsulationMode, tunerConfiguration, opPackageName);
    }

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
        track = realTrack;
        played.offer(Arrays.copyOfRange(audioData, offsetInShorts, offsetInShorts + sizeInShorts));
        return sizeInShorts;
    }

    @Implementation
    protected void native_setVolume(float leftVolume, float rightVolume) {
        volume = new float[] {leftVolume, rightVolume};
    }

    /** Waits for a block that was wholly read and played after this call. */
    public static short[] nextBlock() throws InterruptedException {
        short[] block = null;
        for (int i = 0; i < 2; i++) {
            played.clear();
            block = played.poll(5, TimeUnit.SECONDS);
            if (block == null) {
                throw new AssertionError("nothing was played");
            }
        }
        return block;
    }
}
