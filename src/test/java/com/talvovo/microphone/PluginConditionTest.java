/*
 * Tests the condition plug-in: the edit screen that picks a state, and the QUERY_CONDITION
 * receiver whose ordered-broadcast result code tells whether the microphone is in the asked state.
 * query() sends the broadcast as a host would and reads the final code from its last receiver
 * after the main looper is idled. requestQueries() counts the REQUEST_QUERY broadcasts the app has
 * sent so far and checks that each names the condition edit screen. The service test expects one
 * such request when the microphone starts and one more when the service is destroyed, and expects
 * the answers to swap with the service state.
 */
package com.talvovo.microphone;

import static com.talvovo.microphone.PluginActionTest.BLURB;
import static com.talvovo.microphone.PluginActionTest.BUNDLE;
import static com.talvovo.microphone.PluginActionTest.state;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.talvovo.microphone.activities.PluginEditConditionActivity;
import com.talvovo.microphone.recievers.PluginQueryReceiver;
import com.talvovo.microphone.services.MicrophoneService;
import com.talvovo.microphone.util.StateBundle;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The Locale/Tasker condition plug-in (EDIT_CONDITION, QUERY_CONDITION). */
@RunWith(RobolectricTestRunner.class)
public class PluginConditionTest {
    private static final String QUERY = "com.twofortyfouram.locale.intent.action.QUERY_CONDITION";
    private static final String REQUEST_QUERY = "com.twofortyfouram.locale.intent.action.REQUEST_QUERY";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Sends the ordered broadcast as the host does and returns the final result code. */
    private int query(Intent intent) {
        // An array so the anonymous receiver can write it; it stays 0 if the final receiver never
        // runs.
        final int[] code = {0};
        app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent result) {
                // The code the query receiver set as the broadcast passed it; the initial code
                // sent is 0.
                code[0] = getResultCode();
            }
        }, null, 0, null, null);
        // Nothing is delivered until the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        return code[0];
    }

    private int query(int state) {
        return query(new Intent(QUERY).putExtra(BUNDLE, state(state)));
    }

    private int requestQueries() {
        int count = 0;
        // The recorded broadcasts add up over the test, so the count is cumulative.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (REQUEST_QUERY.equals(sent.getAction())) {
                assertEquals(PluginEditConditionActivity.class.getName(), sent.getStringExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY"));
                count++;
            }
        }
        return count;
    }

    @Test
    public void editConditionChecksStoredStateAndReturnsPickedOne() {
        Intent edit = new Intent("com.twofortyfouram.locale.intent.action.EDIT_CONDITION").putExtra(BUNDLE, state(1));
        Activity activity = Robolectric.buildActivity(PluginEditConditionActivity.class, edit).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(1, list.getCheckedItemPosition());

        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        activity.finish(); // as Back does (see PluginActionTest)

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        Bundle bundle = result.getBundleExtra(BUNDLE);
        assertEquals(Collections.singleton(StateBundle.EXTRA_STATE), bundle.keySet());
        assertEquals(0, bundle.getInt(StateBundle.EXTRA_STATE));
        assertEquals("Microphone is off", result.getStringExtra(BLURB));
    }

    @Test
    public void queryAnswersByMicrophoneStateAndStartStopRequestQuery() {
        // With no service running, asking for state 0 matches and gives 16, asking for state 1
        // does not and gives 17.
        assertEquals(16, query(0));
        assertEquals(17, query(1));

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(MicrophoneLayouts.IntentKeys.paramFocusAudioHeadset, false).commit();
        ServiceController<MicrophoneService> service = Robolectric.buildService(MicrophoneService.class).create();
        try {
            // Starting the microphone must ask the host to query again, and the answers then swap.
            service.get().startMicrophone();
            assertEquals(1, requestQueries());
            assertEquals(17, query(0));
            assertEquals(16, query(1));
        } finally {
            service.destroy();
        }
        // Destroying the service sends a second request, and state 0 matches again.
        assertEquals(2, requestQueries());
        assertEquals(16, query(0));
    }

    @Test
    public void malformedQueryOrWrongActionGives18() {
        Bundle extraKey = state(0);
        extraKey.putString("other", "x");
        // The malformed bundles of the action test, apart from null, plus a query with no bundle,
        // all give 18.
        for (Bundle bundle : new Bundle[] {extraKey, state(3), state(-1), new Bundle()}) {
            assertEquals(String.valueOf(bundle), 18, query(new Intent(QUERY).putExtra(BUNDLE, bundle)));
        }
        assertEquals(18, query(new Intent(QUERY)));

        // the host reaches the receiver with another action
        String other = "com.twofortyfouram.locale.intent.action.OTHER";
        // Registered for another action and not exported, so only this app's broadcast reaches it;
        // a well-formed bundle under that action still gives 18.
        app.registerReceiver(new PluginQueryReceiver(), new IntentFilter(other), Context.RECEIVER_NOT_EXPORTED);
        assertEquals(18, query(new Intent(other).putExtra(BUNDLE, state(0))));
    }
}
