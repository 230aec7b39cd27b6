/*
 * Walks from the settings screen's last preference row to the credits list, then checks that
 * tapping a row opens its link only when the link is not blank and an installed activity can view
 * it. The settings screen must start DynamicListActivity; that intent then builds the credits
 * screen, whose rows show a title and subtitle. Before a browser is registered with the package
 * manager a tap starts nothing, after it a tap on a row with a link starts a view intent carrying
 * the link and an HTML type.
 */
package com.talvovo.microphone.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The credits entry of the settings screen and the credits list. */
@RunWith(RobolectricTestRunner.class)
public class CreditsTest {

	@Test
	public void creditsOpenFromSettingsAndRowsOpenTheirLinks() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView prefs = settings.getListView();
		// The credits entry is the last row of the settings list.
		int last = prefs.getCount() - 1;
		prefs.performItemClick(null, last, last);
		Intent intent = shadowOf(settings).getNextStartedActivity();
		assertEquals(DynamicListActivity.class.getName(), intent.getComponent().getClassName());

		DynamicListActivity credits = Robolectric.buildActivity(DynamicListActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = credits.getListView();
		// Three rows, the second titled "Robolectric" with "Test host" below.
		assertEquals(3, list.getCount());
		assertEquals("Robolectric", ((TextView) list.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());
		assertEquals("Test host", ((TextView) list.getChildAt(1).findViewById(android.R.id.text2)).getText().toString());

		// No browser installed yet: the tap opens nothing.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertNull(shadowOf(credits).getNextStartedActivity());

		// A fake browser that views http pages of type text/html, so the link intent can resolve.
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("http");
		filter.addDataType("text/html");
		shadowOf(credits.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(credits.getPackageManager()).addIntentFilterForActivity(browser, filter);

		// The first row's link is blank: still nothing.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertNull(shadowOf(credits).getNextStartedActivity());

		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent view = shadowOf(credits).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The second row's link is sent as an http URI with type text/html.
		assertEquals(Uri.parse("http://robolectric.org"), view.getData());
		assertEquals("text/html", view.getType());
	}
}
