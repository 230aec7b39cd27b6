/*
 * Shows a list of credit entries built from three parallel string-array resources, one row per
 * title with its description beneath. CreditsAdapter stores each row's URL as the row view's tag
 * in getView, and onListItemClick reads that tag back to open it in a browser, so the two share
 * data only through the view tag. Pause and resume each override the window transition with fade
 * animations.
 */
package com.talvovo.microphone.activities;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.work.livemicrophone.R;

import com.talvovo.microphone.MicrophoneLayouts;
import com.talvovo.microphone.helpers.ActivityTransition;
import com.talvovo.microphone.helpers.UriLauncher;

public class DynamicListActivity extends ListActivity {

	public static final String EXTRA_ACTIVITY_ID = MicrophoneLayouts.PackageNames.lowerPackage
			+ ".activity.ID";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The int extra defaults to 0 when the launching intent does not carry it.
		setListAdapter(new CreditsAdapter(this, getIntent().getIntExtra(
				EXTRA_ACTIVITY_ID, 0)));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// The tag was set by CreditsAdapter.getView to this row's URL; a missing or blank URL
		// makes the click do nothing.
		final String url = (String) v.getTag();

		if (null != url && url.trim().length() > 0) {
			UriLauncher.openInBrowser(this, Uri.parse(url));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		ActivityTransition.overrideTransition(this, R.anim.fade_out,
				R.anim.fade_in);

	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityTransition.overrideTransition(this, R.anim.fade_in,
				R.anim.fade_out);

	}


	private static class CreditsAdapter extends BaseAdapter {
		final LayoutInflater inflater;
		final String[] titles;
		final String[] descriptions;
		final String[] urls;

		public CreditsAdapter(Context context, int creditsArrayId) {
			this.inflater = LayoutInflater.from(context);
			this.titles = context.getResources().getStringArray(
					R.array.credit_titles);
			this.descriptions = context.getResources().getStringArray(
					R.array.credit_description);
			this.urls = context.getResources().getStringArray(
					R.array.credit_urls);
		}

		@Override
		public int getCount() {
			// The row count follows titles only, so descriptions and urls must each hold at least
			// as many items or getView fails with an index error on later rows.
			return this.titles.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("ResourceType")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Reuses a recycled row when offered and inflates the platform two-line layout
			// otherwise; both texts and the tag are rewritten below, so no earlier row's data
			// survives recycling.
			if (null == view) {
				view = this.inflater.inflate(
						android.R.layout.simple_list_item_2, null);
			}

			final TextView text1 = (TextView) view
					.findViewById(android.R.id.text1);
			final TextView text2 = (TextView) view
					.findViewById(android.R.id.text2);
			text1.setText(titles[position]);
			text2.setText(descriptions[position]);
			view.setTag(urls[position]);

			return view;
		}
	}
}
