/*
 * Lets the user switch live microphone mode on and off, keeping the switch as the "active" flag in
 * the private "Microphone" preferences. A click only writes the inverted flag. The change listener
 * then starts or stops the Live_Microphone_Main2 service, updates micActive, shows or hides the
 * animation and swaps the button image, so the stored preference decides the state. onCreate
 * registers the listener before reading the flag, starts the service if the flag is already set,
 * and records the app's version code.
 */
package app.work.livemicrophone;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

public class Live_Microphone_Main extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener
{
	private ImageView animView;
	private AnimationDrawable animDrawable;
	/**
	 * Copy of the stored "active" flag. Only onCreate and the change listener assign it, so it
	 * lags the preference until the listener runs.
	 */
	boolean micActive = false;
	
	SharedPreferences prefs;

	/**
	 * Reads micActive when run() executes, not when the updater is created, so the image matches
	 * the state just set by the listener.
	 */
	class MicIconUpdater implements Runnable
	{

		final Live_Microphone_Main activity;

		MicIconUpdater(Live_Microphone_Main activity)
		{
			this.activity = activity;
		}

		@Override
		public void run()
		{
			((ImageView) activity.findViewById(R.id.toggleButton)).setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), activity.micActive ? R.drawable.mic_on : R.drawable.mic_off));
		}
	}

	@Override
	public void onBackPressed()
	{
		// RESULT_OK lets SplashActivity2 show its AdMob interstitial once this screen closes.
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.toggleButton)
		{
			// Toggle the microphone mode
			SharedPreferences.Editor e = prefs.edit();
			// micActive is not flipped here; onSharedPreferenceChanged does that once the commit
			// reports the new value.
			e.putBoolean("active", !micActive);
			e.commit();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d("Microphone", "Opening off activity");
		prefs = getSharedPreferences("Microphone", MODE_PRIVATE);
		prefs.registerOnSharedPreferenceChangeListener(this);
		micActive = prefs.getBoolean("active", false);
		// The service is started again here because the flag can stay true from an earlier session
		// while the listener only reacts to later changes.
		if (micActive)
			startService(new Intent(this, Live_Microphone_Main2.class));
		setContentView(R.layout.one_a2);

		animView = (ImageView) findViewById(R.id.anim);
		animView.setImageDrawable(getResources().getDrawable(R.drawable.anim));
		animDrawable = (AnimationDrawable) animView.getDrawable();
		animDrawable.setVisible(true, true);
		animDrawable.start();

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ImageView v = (ImageView) findViewById(R.id.toggleButton);
		v.setOnClickListener(this);
		animView.setVisibility(micActive ? View.VISIBLE : View.GONE);
		v.setImageBitmap(BitmapFactory.decodeResource(getResources(), micActive ? R.drawable.mic_on : R.drawable.mic_off));

		// lastVersion defaults to 0 when never stored. A failed package lookup gives -1. The value
		// is written only when it differs, e.g. stored 0 and current 5 writes 5, while a second
		// launch at 5 writes nothing.
		int lastVersion = prefs.getInt("lastVersion", 0);
		int version = 0;
		try
		{
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e1)
		{
			e1.printStackTrace();
			version = -1;
		}
		if (lastVersion != version)
		{
			SharedPreferences.Editor e = prefs.edit();
			e.putInt("lastVersion", version);
			e.commit();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.d("Microphone", "Closing off activity");
		prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		if (key.equals("active"))
		{
			boolean newMicActive = sharedPreferences.getBoolean("active", false);
			// Committing the same value again makes no change, so the service is not started or
			// stopped twice.
			if (newMicActive != micActive)
			{
				if (newMicActive)
					startService(new Intent(this, Live_Microphone_Main2.class));
				else
					stopService(new Intent(this, Live_Microphone_Main2.class));
				micActive = newMicActive;
				animView.setVisibility(micActive ? View.VISIBLE : View.GONE);
				runOnUiThread(new MicIconUpdater(this));
			}
		}
	}
}
