package app.work.livemicrophone;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.talvovo.microphone.MicrophoneLoop;

/**
 * Plays the microphone live through MicrophoneLoop while started; stopping the service stops the
 * loop, which releases both devices.
 */
public class Live_Microphone_Main2 extends Service
{
	private MicrophoneLoop loop;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (loop == null)
		{
			loop = new MicrophoneLoop(null);
			loop.start();
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (loop != null)
		{
			loop.stop();
			loop = null;
		}
	}
}
