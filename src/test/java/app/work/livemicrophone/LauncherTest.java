/*
 * Drives the launcher screen SplashActivity2 under Robolectric. Both interstitial fields are read
 * by reflection and must start loaded. Each button must start its screen for a result with request
 * code 111, and the Facebook ad must be loaded again after being shown. A result returned from the
 * advanced screen must leave the AdMob ad loaded.
 */
package app.work.livemicrophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.talvovo.microphone.activities.MicActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void buttonsOpenBothScreensAndAReturnShowsTheInterstitial() throws Exception {
        SplashActivity2 splash = Robolectric.buildActivity(SplashActivity2.class).setup().get();
        ShadowActivity shadow = shadowOf(splash);
        com.google.android.gms.ads.InterstitialAd admob = (com.google.android.gms.ads.InterstitialAd) field(splash, "interstitialAd");
        com.facebook.ads.InterstitialAd facebook = (com.facebook.ads.InterstitialAd) field(splash, "fbInterstitialAd");
        assertTrue(admob.isLoaded());
        assertTrue(facebook.isAdLoaded());

        splash.findViewById(R.id.first).performClick();
        ShadowActivity.IntentForResult simple = shadow.getNextStartedActivityForResult();
        assertEquals(Live_Microphone_Main.class.getName(), simple.intent.getComponent().getClassName());
        assertEquals(111, simple.requestCode);
        // The Facebook ad was shown and, dismissed, loaded again by the code's own listener.
        assertTrue(facebook.isAdLoaded());

        splash.findViewById(R.id.third).performClick();
        ShadowActivity.IntentForResult advanced = shadow.getNextStartedActivityForResult();
        assertEquals(MicActivity.class.getName(), advanced.intent.getComponent().getClassName());
        assertEquals(111, advanced.requestCode);

        // receiveResult hands the result to the activity's onActivityResult, so the following
        // assertion checks the ad state after that callback has run.
        shadow.receiveResult(advanced.intent, Activity.RESULT_OK, null);
        assertTrue(admob.isLoaded());
    }

    /**
     * getDeclaredField searches only the owner's own class, so renaming the activity's private
     * field, or moving it into a superclass, makes this throw NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
