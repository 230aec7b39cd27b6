/*
 * Lets the user pick one microphone state to apply and returns it to the calling host as a result.
 * onCreate checks the launching intent, fills a single-choice list from the mic_states_fire array
 * and pre-checks the state held in an incoming bundle. finish converts the checked position into a
 * state bundle plus a blurb from that same array. The row position doubles as the state number, so
 * the array order fixes what each state means.
 */
package com.talvovo.microphone.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.work.livemicrophone.R;

import com.talvovo.microphone.util.PluginIntents;
import com.talvovo.microphone.util.StateBundle;

public final class PluginEditSettingActivity extends LocalePluginActivity
{
    private ListView listView = null;

    /*
     * return the short description (blurb) of the given state
     */
    static String getBlurb(final Context context, final int actionId)
    {
    	return getStringFromArray(context, R.array.mic_states_fire, actionId);
    }
    
	/**
	 * Looks up index actionId in the given array resource; recycling sits in the finally block so
	 * the TypedArray is released whether getString returns or throws.
	 */
	static String getStringFromArray(final Context context, final int normalListId, final int actionId)
	{
		if (context == null)
		{
			throw new IllegalArgumentException("context cannot be null");
		}

		TypedArray array = null;

		try
		{
			array = context.getResources().obtainTypedArray(normalListId);
			return array.getString(actionId);
		}
		finally
		{
			if (array != null)
			{
				array.recycle();
			}
		}
	}

    /*
     * when activity finishes, return result unless canceled
     */
    @Override
    public void finish()
    {
        // If canceled or nothing is checked, no result is set and the caller receives the
        // activity's default result.
        if (!isCanceled())
        {
            if(ListView.INVALID_POSITION != listView.getCheckedItemPosition())
            {
                final int actionId = listView.getCheckedItemPosition();
                /*
                 * the chosen state and its blurb are returned to the host
                 */
                final Intent resultIntent = new Intent();

                final Bundle resultBundle  = StateBundle.createBundle(getApplicationContext(), actionId);
                resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", resultBundle);

                // The blurb comes from the same position as the bundle; checking row 2 gives
                // EXTRA_STATE 2 and the third entry of mic_states_fire.
                final String blurb = getBlurb(getApplicationContext(), listView.getCheckedItemPosition());
                resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", blurb);

                setResult(RESULT_OK, resultIntent);
            }
        }
        super.finish();
    }

    /*
     * create listview so that we can choose mic state
     */
    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        PluginIntents.isValidIntent(getIntent(), true);

        /*
         * get bundle from starting intent
         */
        final Bundle receivedBundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        // A bundle whose containsKey call throws is cleared here, so it then fails the StateBundle
        // check below and leaves every row unchecked.
        PluginIntents.isValidBundle(receivedBundle);


        setContentView(R.layout.plugin_locale);

        // This field is read again in finish, so onCreate must have run first.
        listView = (ListView) findViewById(android.R.id.list);        	 
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, android.R.id.text1, getResources().getStringArray(R.array.mic_states_fire)));

        /*
         * show the item checked by default according to bundle data
         */
        if (bundle == null && StateBundle.isValidBundle(receivedBundle))
        {
            final int actionId = receivedBundle.getInt(StateBundle.EXTRA_STATE);
            listView.setItemChecked(actionId, true);
        }
    }
}
