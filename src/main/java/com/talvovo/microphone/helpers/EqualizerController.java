/*
 * Holds at most one Equalizer effect, attached to a given session id, to an AudioTrack passed in,
 * or to a silent AudioTrack it creates and plays itself. Each init path calls release first, so
 * the old effect and any owned track are freed before a new one is made. After any band change the
 * effect is switched on only while at least one band is non-zero, and the enabled field mirrors
 * that choice. Query methods return null until an equalizer exists.
 */
package com.talvovo.microphone.helpers;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.os.Build;

import com.talvovo.microphone.Logger;
import com.talvovo.microphone.util.EqualizerBand;
import com.talvovo.microphone.util.EqualizerPreset;

public class EqualizerController
{
    public static final Logger log = new Logger(EqualizerController.class);

    private Equalizer equalizer;
    private boolean enabled = false;
    /**
     * Set only by initDefault; a track given to initFromTrack is not stored here, so release never
     * stops it.
     */
    private AudioTrack audioTrack;
    AudioEffect.OnControlStatusChangeListener controlStatusListener = new AudioEffect.OnControlStatusChangeListener()
    {

        @Override
        public void onControlStatusChange(AudioEffect effect, boolean controlGranted)
        {
            log.verbose(String.format("onControlStatusChange(controlGranted:%b)", controlGranted));
        }
    };
    AudioEffect.OnEnableStatusChangeListener enableStatusListener = new AudioEffect.OnEnableStatusChangeListener()
    {

        @Override
        public void onEnableStatusChange(AudioEffect effect, boolean enabled)
        {
            log.verbose(String.format("onEnableStatusChange(enabled:%b)", enabled));
        }
    };

    public static final int getSessionId(AudioTrack track)
    {
        return track.getAudioSessionId();
    }

    /**
     * Session ids 0, 1 and below are rejected and leave no equalizer; if the constructor or
     * listener setup throws, release clears any partly made state.
     */
    private void initEqualizer(int sessionId)
    {
        if (sessionId <= 1)
        {
            return;
        }
        log.verbose(String.format("initEqualizer(%d)", sessionId));
        try
        {
            equalizer = new Equalizer(0, sessionId);
            equalizer.setControlStatusListener(controlStatusListener);
            equalizer.setEnableStatusListener(enableStatusListener);
        }
        catch (Exception e)
        {
            release();
        }
    }

    /**
     * Returns true at the first non-zero level: for levels 0, 0, 300 it is true, and for all zeros
     * or no bands it is false.
     */
    private boolean anyBandActive(EqualizerPreset preset)
    {
        for (EqualizerBand b : preset.bands)
        {
            if (b.level != 0)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a snapshot of the live band levels and centre frequencies, one entry per band index
     * from 0 up to the band count minus one.
     */
    public EqualizerPreset getEqualizerBands(String name, String unit)
    {
        if (equalizer == null)
        {
            return null;
        }

        log.verbose(String.format("getEqualizerBands(%s)", unit));
        // Element 0 is the lowest allowed band level and element 1 the highest.
        short[] eqRange = equalizer.getBandLevelRange();
        EqualizerPreset preset = new EqualizerPreset(name, unit, eqRange[1], eqRange[0]);
        short b = equalizer.getNumberOfBands();
        for (short i = 0; i < b; i++)
        {
            int freq = equalizer.getCenterFreq(i);
            preset.addBand(new EqualizerBand(i, equalizer.getBandLevel(i), freq));
            log.verbose(String.format("band(%d), frequency(%d), level(%d)", i, freq, i));
        }
        return preset;
    }

    /**
     * Reads the preset name before applying it, then returns the bands read back from the effect,
     * so if usePreset throws the result shows the levels as they were. The effect is enabled only
     * when that read-back has a non-zero band.
     */
    public EqualizerPreset usePreset(String unit, short p)
    {
        if (equalizer == null)
        {
            return null;
        }

        String presetName = equalizer.getPresetName(p);
        log.verbose(String.format("Preset(%d), Name(%s)", p, presetName));
        try
        {
            equalizer.usePreset(p);
        }
        catch (Exception e)
        {
            log.logStackTrace(e);
        }
        EqualizerPreset preset = getEqualizerBands(presetName, unit);
        boolean enable = anyBandActive(preset);
        equalizer.setEnabled(enable);
        enabled = enable;
        return preset;
    }

    public void initDefault()
    {
        log.verbose("initDefault()");
        // Audio session ids and audio effects need Gingerbread. Older devices get no equalizer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
        {
            return;
        }

        release();

        try
        {
            // A non-positive size means the format is unsupported or the query failed, and then no
            // track or equalizer is created.
            int minSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);

            if (minSize > 0)
            {
                // The track gets twice the minimum buffer and is started, but this class writes
                // nothing to it; it only supplies a session id for the equalizer.
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, minSize * 2, AudioTrack.MODE_STREAM);
                audioTrack.play();

                initEqualizer(audioTrack.getAudioSessionId());
            }
        }
        catch (Exception e)
        {
            release();
            log.logStackTrace(e);
        }
    }

    /**
     * Replaces any current effect with one on the given session; an id of 1 or less leaves the
     * controller uninitialized.
     */
    public void init(int sessionId)
    {
        log.verbose(String.format("init(%d)", sessionId));
        release();
        initEqualizer(sessionId);
    }

    /**
     * Writes each band of the preset in order, then enables the effect only if some level was
     * non-zero; an exception midway leaves the earlier bands written and the enabled state
     * unchanged.
     */
    public void applySettings(EqualizerPreset preset)
    {
        if (equalizer == null || preset == null)
        {
            return;
        }

        try
        {
            boolean enable = false;
            for (EqualizerBand b : preset.bands)
            {
                log.verbose(String.format("setEqualizerBandLevel(band(%d), level(%d))", b.bandIndex, b.level));
                equalizer.setBandLevel(b.bandIndex, b.level);
                enable |= b.level != 0;
            }

            if (!enable)
            {
                equalizer.setEnabled(false);
                enabled = false;
            }
            else
            {
                equalizer.setEnabled(true);
                enabled = true;
            }
        }
        catch (Exception e)
        {
            log.logStackTrace(e);
        }
    }

    public void setBandLevel(short band, short level)
    {
        Equalizer eq = equalizer;
        if (eq == null)
        {
            return;
        }
        try
        {
            log.verbose(String.format("setEqualizerBandLevel(band(%d), level(%d))", band, level));
            equalizer.setBandLevel(band, level);
            // Setting one band to zero may leave others active, so all live levels are read back
            // to decide; a non-zero level turns the effect on directly.
            if (level == 0)
            {
                boolean enable = anyBandActive(getEqualizerBands(null, null));
                enabled = enable;
            }
            else
            {
                enabled = true;
            }
            equalizer.setEnabled(enabled);
        }
        catch (Exception e)
        {
            log.logStackTrace(e);
        }
    }

    public void initFromTrack(AudioTrack track)
    {
        log.verbose("init(AudioTrack)");
        // Like initDefault, this needs Gingerbread.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
        {
            return;
        }
        release();
        initEqualizer(getSessionId(track));
    }

    public boolean isInitialized()
    {
        return equalizer != null;
    }

    /**
     * Can be called repeatedly, since each part is skipped once its field is null. The effect is
     * disabled and its listeners removed before it is released; any exception from stop is ignored
     * so the track is still released.
     */
    public void release()
    {
        log.verbose("release()");
        if (equalizer != null)
        {
            log.verbose("release()...Equalizer");
            equalizer.setEnabled(false);
            equalizer.setEnableStatusListener(null);
            equalizer.setControlStatusListener(null);
            equalizer.release();
            equalizer = null;
        }

        if (audioTrack != null)
        {
            log.verbose("release()...AudioTrack");
            try
            {
                audioTrack.stop();
            }
            catch (Exception e)
            {

            }
            audioTrack.release();
            audioTrack = null;
        }
    }

    /**
     * Returns the preset names indexed by preset number, so an index into this array can be passed
     * to usePreset.
     */
    public String[] getPresetNames()
    {
        if (equalizer == null)
        {
            return null;
        }

        short p = equalizer.getNumberOfPresets();
        String[] presetNames = new String[p];
        for (short i = 0; i < p; i++)
        {
            presetNames[i] = equalizer.getPresetName(i);
        }
        return presetNames;
    }
}
