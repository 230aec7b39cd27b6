/*
 * Drives a MicrophoneLoop under Robolectric with a scripted microphone source and the
 * PlayingAudioTrack shadow, and checks what it does when a read throws, when a track cannot be
 * made, when the sample rate changes mid-read, and when a start follows a stop at once. The source
 * runs on the engine's reading thread and hands each read's thread and recorder to the test thread
 * through the fields and the two blocking queues. engine() builds the loop with a listener that
 * turns every callback into a string in reports. start() waits for "start" and for fresh played
 * blocks before a test goes on. tearDown stops the loop and resets the static refuse flag and the
 * audio source, so a test's settings do not reach the next one.
 */
package com.talvovo.microphone;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.media.AudioRecord;

import com.google.common.util.concurrent.Uninterruptibles;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

/** The engine's own rules: errors, rebuilds and restarts while it reads and plays. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayingAudioTrack.class)
public class MicrophoneLoopTest {
    /** What the engine reported, in order: "start", "stop", "error N", "event N", "crash". */
    private final BlockingQueue<String> reports = new LinkedBlockingQueue<>();
    /** The recorder of a read that has just begun; a full queue drops the newer ones. */
    private final BlockingQueue<AudioRecord> reads = new LinkedBlockingQueue<>(1);
    /**
     * The thread that ran the latest read; tests join it to see that a loop has really ended.
     */
    private volatile Thread lastReader;
    /** How long a read takes, like a device's blocking read that an interrupt does not end. */
    private volatile int readMillis;
    /**
     * Makes the next read throw once; the read clears it first, so a false value shows that the
     * failing read took place.
     */
    private volatile boolean failNextRead;
    /**
     * Latches true once any read ends and finds its recorder uninitialized, which means it was
     * released while the read was still running.
     */
    private volatile boolean releasedWhileReading;
    /**
     * Kept in a field so tearDown can stop the engine even after a failed assertion.
     */
    private MicrophoneLoop loop;

    @Before
    public void feedMicrophone() {
        // Every AudioRecord the engine builds reads from this source; each read reports itself
        // before it can throw or stall, so a waiting test wakes even for a read that fails.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                lastReader = Thread.currentThread();
                reads.offer(record);
                if (failNextRead) {
                    failNextRead = false;
                    throw new IllegalStateException("read failed");
                }
                // An interrupt cannot cut this sleep short, so the engine must wait for the read
                // to end rather than abort it.
                Uninterruptibles.sleepUninterruptibly(readMillis, MILLISECONDS);
                // Checked after the sleep, when a release made during the read would show; the
                // or-assignment keeps an earlier true.
                releasedWhileReading |= record.getState() == AudioRecord.STATE_UNINITIALIZED;
                // Every sample is 100, so played blocks carry a known value.
                Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, (short) 100);
                return sizeInShorts;
            }
        });
    }

    @After
    public void tearDown() {
        // Null only when a test failed before engine() ran.
        if (loop != null) {
            loop.stop();
        }
        // refuse is static on the shadow and would otherwise make every track in the next test
        // fail.
        PlayingAudioTrack.refuse = false;
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void aReadErrorThatTheDevicesSurviveIsPlayedThrough() throws Exception {
        start();
        failNextRead = true;
        // nextBlock returns only after two blocks played after this call, so the loop kept reading
        // and playing after the exception.
        PlayingAudioTrack.nextBlock();
        assertFalse(failNextRead);
    }

    @Test
    public void aTrackThatCannotBeMadeAgainAfterAnErrorEndsTheLoop() throws Exception {
        start();
        PlayingAudioTrack.track.pause();
        // From here on every new track stays uninitialized, so the rebuild that follows the read
        // error cannot succeed.
        PlayingAudioTrack.refuse = true;
        failNextRead = true;
        assertEquals("error 2", reports.poll(5, SECONDS));
        // The reader thread must end by itself instead of looping on with no track.
        Thread reader = lastReader;
        reader.join(5000);
        assertFalse(reader.isAlive());
        // No "stop" or other report follows the error.
        assertNull(reports.poll());
    }

    @Test
    public void aTrackRefusedAtTheStartLetsTheMicrophoneGoAndALaterStartReportsItsStop() throws Exception {
        PlayingAudioTrack.refuse = true;
        engine().start();
        // With no track, the start ends in "event 2" instead of "start".
        assertEquals("event 2", reports.poll(5, SECONDS));
        // The private recorder field is read by reflection; null shows the microphone was let go
        // after the refused start.
        Field recorder = MicrophoneLoop.class.getDeclaredField("recorder");
        recorder.setAccessible(true);
        assertNull(recorder.get(loop));

        // Stopping the failed loop and starting again must give the normal "start" and, on the
        // next stop, "stop".
        loop.stop();
        PlayingAudioTrack.refuse = false;
        loop.start();
        assertEquals("start", reports.poll(5, SECONDS));
        loop.stop();
        assertEquals("stop", reports.poll(5, SECONDS));
    }

    @Test
    public void aNewRateWaitsForTheReadInProgressThenRebuildsTheDevices() throws Exception {
        start();
        // The rate change arrives while a 300 ms read is under way on the old recorder.
        slowReads(300);
        loop.setSampleRate(8000);
        // Later reads return at once, so the rebuilt recorder is reached quickly.
        readMillis = 0;
        AudioRecord record;
        // Skips reads still on the old recorder until one runs at 8000 Hz; a 5-second timeout
        // yields null, ends the loop and fails the next assertion.
        do {
            record = reads.poll(5, SECONDS);
        } while (record != null && record.getSampleRate() != 8000);
        assertNotNull(record);
        // The old recorder was never released in the middle of its 300 ms read.
        assertFalse(releasedWhileReading);
    }

    @Test
    public void aStartRightAfterAStopLeavesNoOldLoopRunning() throws Exception {
        start();
        // The old reader is inside a 100 ms read when stop and start follow each other.
        slowReads(100);
        Thread old = lastReader;
        loop.stop();
        loop.start();
        old.join(2000);
        // Within 2 seconds the old thread must have ended, so only the new loop reads.
        assertFalse(old.isAlive());
    }

    private MicrophoneLoop engine() {
        // An uncaught exception on the engine's thread is reported as "crash".
        loop = new MicrophoneLoop((thread, crash) -> reports.offer("crash"));
        loop.setListener(new MicrophoneLoop.Callback() {
            @Override
            public void onStart() {
                reports.offer("start");
            }

            @Override
            public void onStop() {
                reports.offer("stop");
            }

            @Override
            public void onError(int errorCode, String message) {
                reports.offer("error " + errorCode);
            }

            @Override
            public void onEvent(int eventCode, int resourceId) {
                reports.offer("event " + eventCode);
            }

            @Override
            public void onSessionReady(int sessionId) {
            }
        });
        return loop;
    }

    /** Makes each read take millis and waits until such a read has begun. */
    private void slowReads(int millis) throws InterruptedException {
        readMillis = millis;
        // readMillis is set before clearing, so the read this waits for sleeps the new time; reads
        // that began earlier are dropped, and the one-slot queue keeps the oldest read that begins
        // after this.
        reads.clear();
        assertNotNull(reads.poll(5, SECONDS));
    }

    private void start() throws InterruptedException {
        engine().start();
        // Waits for the start report, then for two blocks played after it, so the loop is already
        // reading when the test begins.
        assertEquals("start", reports.poll(5, SECONDS));
        PlayingAudioTrack.nextBlock();
    }
}
