/*
 * Wraps a bound IMicrophoneService so UI code can drive the microphone service through plain
 * method calls. The constructor starts the service. bind registers the connection, and
 * onServiceConnected stores the proxy, sets bound and runs the optional callback, all under one
 * lock. Each forwarding method takes that lock and calls the proxy only while bound. A
 * RemoteException is logged, not thrown, and getters fall back to false, null or 0. The intended
 * order is construct, bind, wait for the callback, make calls, then unbind; stopService ends the
 * started service separately.
 */
package com.talvovo.microphone.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.talvovo.microphone.Logger;
import com.talvovo.microphone.util.EqualizerPreset;

/**
 * The client side of the inter-process communication with the remote MicrophoneService.
 */
public class MicrophoneServiceClient {

    public static final Logger LOG = new Logger(MicrophoneServiceClient.class);

    /** The callback to invoke when service connected. */
    private final Runnable onConnected;

    /** The remote service instance. */
    private IMicrophoneService service;

    /** The service binding status. */
    private boolean bound = false;

    /** Whether a bind request is registered, from bind until unbind, connected or not. */
    private boolean bindRequested = false;

    /** The internal locking object. */
    private final Object lock = new Object();

    /**
     * Callback object used to bind the activity with the remote service.
     */
    private ServiceConnection connection = new ServiceConnection() {

        /**
         * Called when a connection to the Service has been established, with
         * the android.os.IBinder of the communication channel to the Service.
         * @param className The component name of the service that has been connected
         * @param binder The IBinder of the Service's communication channel, which you can now make calls on.
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The proxy and bound are written together under the lock, so a forwarding method on
            // another thread sees either neither or both.
            synchronized (lock) {
                service = IMicrophoneService.MicrophoneServiceStub.asInterface(binder);
                bound = true;
                if (onConnected != null) {
                    // The callback runs while the lock is held. Java monitors are reentrant, so
                    // the callback may call this client's methods and will find bound true. Other
                    // threads calling the client wait until it returns.
                    onConnected.run();
                }
            }
        }

        /**
         * Called when a connection to the Service has been lost.
         * This may happen if the service has crashed or been killed.
         */
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            synchronized (lock) {
                // The service reference is kept and bindRequested stays true, so unbind still
                // releases the registration. Forwarding calls are skipped until a new
                // onServiceConnected sets bound again.
                bound = false;
            }
        }
    };

    /** The connection intent. */
    private final Intent serviceIntent;

    /**
     * Initialize the helper object.
     * @param context the application context (may be activity).
     * @param run if not null, it will be run when connection to service was established.
     */
    public MicrophoneServiceClient(Context context, Runnable run) {
        // Starting the service as well as binding it keeps the service running after unbind until
        // stopService is called. The Runnable is only stored here; it first runs when a connection
        // arrives.
        context = context.getApplicationContext();
        serviceIntent = new Intent(context, MicrophoneService.class);
        context.startService(serviceIntent);
        onConnected = run;
    }

    public void setStereoVolume(float balanceLeft, float balanceRight, boolean swap) {
        // Like every forwarding method below, the request is dropped without notice while not
        // bound. A RemoteException is only logged, so the caller gets no signal that the setting
        // did not reach the service.
        synchronized (lock) {
            if (bound) {
                try {
                    service.setStereoVolume(balanceLeft, balanceRight, swap);
                } catch (RemoteException e) {
                    LOG.error("Remote: Unable to setStereoVolume", e);
                }
            }
        }
    }

    public void setGain(int gain) {
        synchronized (lock) {
            if (bound) {
                try {
                    service.setGain(gain);
                } catch (RemoteException e) {
                    LOG.error("Remote: Unable to setGain", e);
                }
            }
        }
    }

    public void setEqualizerBand(int band, int level) {
        synchronized (lock) {
            if (bound) {
                try {
                    service.setEqualizerBand(band, level);
                } catch (RemoteException e) {
                    LOG.error("Remote: Unable to setEqualizerBand", e);
                }
            }
        }
    }

    public void setEqualizerBands(EqualizerPreset preset) {
        synchronized (lock) {
            if (bound) {
                try {
                    service.setEqualizerBands(preset);
                } catch (RemoteException e) {
                    LOG.error("Remote: Unable to setEqualizerBands", e);
                }
            }
        }
    }

    public void setBufferAuto(boolean buffAuto) {
        synchronized (lock) {
            if (bound) {
                try {
                    service.setBufferAuto(buffAuto);
                } catch (RemoteException e) {
                    LOG.error("Remote: Unable to setBufferAuto", e);
                }
            }
        }
    }

    public boolean isOnAir() {
        // The false default is returned both when unbound and when the remote call fails, so false
        // here can also mean the state is unknown.
        boolean onAir = false;
        synchronized (lock) {
            if (bound) {
                try {
                    onAir = service.isOnAir();
                } catch (RemoteException e) {
                    LOG.error("Remote: Unable to get onAir status", e);
                }
            }
        }
        return onAir;
    }

    /**
     * Does bind with the remote service.
     * @param context the bind context
     * @return true if already bind
     */
    public boolean bind(Context context) {
        // ret stays true only on the already-bound path. A newly issued request returns false,
        // because the connection arrives later.
        boolean ret = true;
        synchronized (lock) {
            // Only bound is checked, not bindRequested. A second bind made before
            // onServiceConnected arrives therefore issues another bindService with the same
            // connection.
            if (bound) {
                LOG.warn("Service already bound!");
            } else {
                context = context.getApplicationContext();
                // BIND_AUTO_CREATE creates the service if it is not running. The result of
                // bindService is not checked, and bound turns true only in onServiceConnected, so
                // calls made right after bind are skipped until then.
                context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
                bindRequested = true;
                ret = false;
            }
        }
        return ret;
    }

    public EqualizerPreset getPreset(int index) {
        // null is returned both when unbound and when the remote call fails; callers must handle
        // it.
        EqualizerPreset preset = null;
        synchronized (lock) {
            if (bound) {
                try {
                    preset = service.getPreset(index);
                } catch (RemoteException e) {
                    LOG.error("Remote: Unable to getPreset", e);
                }
            }
        }
        return preset;
    }

    public void startMicrophone() {
        synchronized (lock) {
            if (bound) {
                try {
                    service.startMicrophone();
                } catch (RemoteException e) {
                    LOG.error("Remote: Unable to startMicrophone", e);
                }
            }
        }
    }

    /**
     * Does UnBind with the remote service.
     * @param context the bind context
     */
    public void unbind(Context context) {
        // The fields are cleared only if unbindService returns normally; if it throws, the client
        // stays marked as bound. A request not yet connected, or one whose service dropped the
        // connection, is still registered and is unbound too.
        synchronized (lock) {
            // The check is on bindRequested rather than bound, so a request still waiting for its
            // connection, or one whose service disconnected, is released too.
            if (bindRequested) {
                try {
                    // Unbinding goes through the application context, the same context bind
                    // registered the connection with. Android expects the ServiceConnection to be
                    // released on the context that bound it.
                    context.getApplicationContext().unbindService(connection);
                    service = null;
                    bound = false;
                    bindRequested = false;
                } catch (Exception e) {
                    // just try...
                    LOG.warn("Un-Bind failed!");
                }
            } else {
                LOG.warn("Service not bound!");
            }
        }
    }

    public void setFragAuto(boolean auto) {
        synchronized (lock) {
            if (bound) {
                try {
                    service.setFragAuto(auto);
                } catch (RemoteException e) {
                    LOG.error("Remote: Unable to setFragAuto", e);
                }
            }
        }
    }

    public void stopMicrophone() {
        synchronized (lock) {
            if (bound) {
                try {
                    service.stopMicrophone();
                } catch (RemoteException e) {
                    LOG.error("Remote: Unable to stopMicrophone", e);
                }
            }
        }
    }

    public void setStreamVolume(int volume) {
        synchronized (lock) {
            if (bound) {
                try {
                    service.setStreamVolume(volume);
                } catch (RemoteException e) {
                    LOG.error("Remote: Unable to setStreamVolume", e);
                }
            }
        }
    }

    public void stopService(Context context) {
        // This runs without the lock and leaves bound and bindRequested untouched. While this
        // client is still bound, the service keeps running until it unbinds.
        context.stopService(serviceIntent);
    }

    public void setFocusCallAudio(boolean enable) {
        synchronized (lock) {
            if (bound) {
                try {
                    service.setFocusCallAudio(enable);
                } catch (RemoteException e) {
                    LOG.error("Remote: Unable to setFocusCallAudio", e);
                }
            }
        }
    }

    public int getFragmentInitialSize() {
        // 0 is returned when unbound or when the remote call fails, so callers cannot tell a real
        // size of 0 from a failure.
        int size = 0;
        synchronized (lock) {
            if (bound) {
                try {
                    size = service.getFragmentInitialSize();
                } catch (RemoteException e) {
                    LOG.error("Remote: Unable to getFragmentInitialSize", e);
                }
            }
        }
        return size;
    }

    public void setSampleRate(int sampleRate) {
        synchronized (lock) {
            if (bound) {
                try {
                    service.setSampleRate(sampleRate);
                } catch (RemoteException e) {
                    LOG.error("Remote: Unable to setSampleRate", e);
                }
            }
        }
    }

    public void setFocusMediaAudio(boolean enable) {
        synchronized (lock) {
            if (bound) {
                try {
                    service.setFocusMediaAudio(enable);
                } catch (RemoteException e) {
                    LOG.error("Remote: Unable to setFocusMediaAudio", e);
                }
            }
        }
    }

    public void setChannelConfig(int channelMode) {
        synchronized (lock) {
            if (bound) {
                try {
                    service.setChannelConfig(channelMode);
                } catch (RemoteException e) {
                    LOG.error("Remote: Unable to setChannelConfig", e);
                }
            }
        }
    }

    public void setFocusAudioHeadset(boolean enable) {
        synchronized (lock) {
            if (bound) {
                try {
                    service.setFocusAudioHeadset(enable);
                } catch (RemoteException e) {
                    LOG.error("Remote: Unable to setFocusAudioHeadset", e);
                }
            }
        }
    }

    public void setChannelIn(int source) {
        synchronized (lock) {
            if (bound) {
                try {
                    service.setChannelIn(source);
                } catch (RemoteException e) {
                    LOG.error("Remote: Unable to setChannelIn", e);
                }
            }
        }
    }

    public void setFocusAudioSpeakerphone(boolean enable) {
        synchronized (lock) {
            if (bound) {
                try {
                    service.setFocusAudioSpeakerphone(enable);
                } catch (RemoteException e) {
                    LOG.error("Remote: Unable to setFocusAudioSpeakerphone", e);
                }
            }
        }
    }

    public void setChannelOut(int streamType) {
        synchronized (lock) {
            if (bound) {
                try {
                    service.setChannelOut(streamType);
                } catch (RemoteException e) {
                    LOG.error("Remote: Unable to setChannelOut", e);
                }
            }
        }
    }

    public void setBufferSize(int bufferSize) {
        synchronized (lock) {
            if (bound) {
                try {
                    service.setBufferSize(bufferSize);
                } catch (RemoteException e) {
                    LOG.error("Remote: Unable to setBufferSize", e);
                }
            }
        }
    }

    public void setFragmentSize(int fragmentSize) {
        synchronized (lock) {
            if (bound) {
                try {
                    service.setFragmentSize(fragmentSize);
                } catch (RemoteException e) {
                    LOG.error("Remote: Unable to setFragmentSize", e);
                }
            }
        }
    }
}
