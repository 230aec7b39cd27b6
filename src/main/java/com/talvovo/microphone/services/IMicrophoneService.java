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

    void setPriority(int i) throws RemoteException;

    void setMode(int i) throws RemoteException;

    void setGain(int i) throws RemoteException;

    void setProfile(EqualizerPreset equalizerPreset) throws RemoteException;

    void setRange(int i, int j) throws RemoteException;

    EqualizerPreset getEffect(int i) throws RemoteException;

    void setBalance(float f, float f1, boolean flag) throws RemoteException;

    void setSource(int i) throws RemoteException;

    void setChannel(int i) throws RemoteException;

    void setFormat(int i) throws RemoteException;

    void setAutoGain(boolean flag) throws RemoteException;

    void setBufferSize(int i) throws RemoteException;

    void setSampleRate(int i) throws RemoteException;

    void setLowLatency(boolean flag) throws RemoteException;

    void setMuted(boolean flag) throws RemoteException;

    void setMonitoring(boolean flag) throws RemoteException;

    void setEchoCancel(boolean flag) throws RemoteException;

    void setNoiseSuppression(boolean flag) throws RemoteException;

    void start() throws RemoteException;

    void stop() throws RemoteException;

    int getVolume() throws RemoteException;

    boolean isRecording() throws RemoteException;

    abstract class MicrophoneServiceStub extends Binder implements IMicrophoneService {
        private static final String DESCRIPTOR = IMicrophoneService.class.getName();

        public MicrophoneServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null for a null binder or one that is not this process's stub.
         */
        public static IMicrophoneService asInterface(IBinder binder) {
            return binder == null ? null : (IMicrophoneService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
