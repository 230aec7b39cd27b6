/*
 * Declares the control surface of the microphone service: volume, gain, output stream and input
 * source, equalizer bands and presets, buffer and fragment sizing, audio-focus switches, start and
 * stop, and status queries. The nested stub is a Binder that attaches itself under the interface's
 * class name. A client handed that binder in the same process can then recover the implementing
 * object through asInterface and call it directly.
 */
package com.talvovo.microphone.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.talvovo.microphone.util.EqualizerPreset;

/**
 * The binder interface between MicrophoneServiceClient and MicrophoneService. The service runs in
 * the app's own process, so the client gets the service's own stub back.
 */
public interface IMicrophoneService extends IInterface {

    void setStreamVolume(int volume) throws RemoteException;

    void setGain(int gain) throws RemoteException;

    void setChannelOut(int streamType) throws RemoteException;

    void setEqualizerBands(EqualizerPreset preset) throws RemoteException;

    void setEqualizerBand(int band, int level) throws RemoteException;

    EqualizerPreset getPreset(int index) throws RemoteException;

    void setStereoVolume(float left, float right, boolean swap) throws RemoteException;

    void setSampleRate(int sampleRate) throws RemoteException;

    void setChannelConfig(int channelMode) throws RemoteException;

    void setFragmentSize(int size) throws RemoteException;

    void setBufferAuto(boolean auto) throws RemoteException;

    void setChannelIn(int source) throws RemoteException;

    void setBufferSize(int size) throws RemoteException;

    void setFragAuto(boolean auto) throws RemoteException;

    void setFocusCallAudio(boolean enable) throws RemoteException;

    void setFocusAudioSpeakerphone(boolean enable) throws RemoteException;

    void setFocusMediaAudio(boolean enable) throws RemoteException;

    void setFocusAudioHeadset(boolean enable) throws RemoteException;

    void startMicrophone() throws RemoteException;

    void stopMicrophone() throws RemoteException;

    int getFragmentInitialSize() throws RemoteException;

    boolean isOnAir() throws RemoteException;

    abstract class MicrophoneServiceStub extends Binder implements IMicrophoneService {
        private static final String DESCRIPTOR = IMicrophoneService.class.getName();

        public MicrophoneServiceStub() {
            // This pairing of the object with DESCRIPTOR is what queryLocalInterface looks up in
            // asInterface, so a stub built without this call could not be recovered from its
            // binder.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null for a null binder or one that is not this process's stub.
         */
        public static IMicrophoneService asInterface(IBinder binder) {
            // queryLocalInterface answers only for an interface attached in this process under the
            // same descriptor. The cast relies on the attached object being this stub, which
            // implements IMicrophoneService.
            return binder == null ? null : (IMicrophoneService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            // The stub is its own binder, so asBinder and asInterface round-trip to the same
            // object.
            return this;
        }
    }
}
