/*
 * Entry screen with two buttons that each open a microphone screen and try to show interstitial
 * ads from two networks. onCreate builds and requests the AdMob interstitial, then builds and
 * requests the Facebook one. Each ad is requested again after it is dismissed, so a later show
 * call can find a loaded ad. A show call does nothing when its ad is missing or not yet loaded.
 */
package app.work.livemicrophone;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdRequest;
import com.talvovo.microphone.activities.MicActivity;

/**
 * Both buttons launch with request code 111. A RESULT_OK return shows the AdMob interstitial, while
 * the Facebook one is shown right after launching.
 */
public class SplashActivity2 extends AppCompatActivity implements View.OnClickListener {
    private com.google.android.gms.ads.InterstitialAd interstitialAd;
    private InterstitialAd fbInterstitialAd;


    /**
     * Builds the AdMob interstitial for the interstitial_full_screen unit. No request is sent
     * until loadInterstitialAd runs.
     */
    private com.google.android.gms.ads.InterstitialAd createInterstitialAd() {
        com.google.android.gms.ads.InterstitialAd interstitialAd2 = new com.google.android.gms.ads.InterstitialAd(this);
        interstitialAd2.setAdUnitId(getString(R.string.interstitial_full_screen));
        // onAdClosed calls loadInterstitialAd again, so another request follows a close. The
        // other callbacks do nothing.
        interstitialAd2.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdClosed() {
                loadInterstitialAd();
            }

            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdOpened() {
            }
        });
        return interstitialAd2;
    }

    private void loadInterstitialAd() {
        // Needs interstitialAd to be set by createInterstitialAd first, as onCreate does just
        // before calling this.
        this.interstitialAd.loadAd(new AdRequest.Builder().build());
    }


    private void showInterstitialAd() {
        // isLoaded stays false while a request is pending or after it fails. A screen that returns
        // before the ad arrives shows nothing.
        if (this.interstitialAd != null && this.interstitialAd.isLoaded()) {
            this.interstitialAd.show();
        }
    }

    //------------------FB-------------------------------------------------
    private void loadFbInterstitialAd() {
        // Creates a new Facebook instance each call. onCreate calls this once, and later requests
        // reuse the instance through the dismissal callback.
        fbInterstitialAd = new InterstitialAd(this, getResources().getString(R.string.fb_interstitial));
        fbInterstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onAdLoaded(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError error) {
                // Only logs the code and message. No new request is made here, so this instance
                // stays unloaded until something else calls loadAd.
                Log.e("abc", "bu" + error.getErrorCode() + error.getErrorMessage());
            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Repeats the same loadAd() call that starts the first request below.
                fbInterstitialAd.loadAd();
            }
        });
        fbInterstitialAd.loadAd();
    }

    private void showFbInterstitialAd() {
        // Same guard as the AdMob path: a click before the Facebook ad finishes loading launches
        // the screen without an ad.
        if (fbInterstitialAd != null && fbInterstitialAd.isAdLoaded()) {
            fbInterstitialAd.show();
        }
    }
    //-----------------------------------------------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Live_Microphone_Main and MicActivity set RESULT_OK on back press.
        if (resultCode == RESULT_OK && requestCode == 111) {
            // The request code check limits this to screens launched from onClick. Any other
            // result is passed to the superclass only.
            showInterstitialAd();
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.first:
                startActivityForResult(new Intent(this, Live_Microphone_Main.class), 111);
                // Tried right after the launch request, so each click of either button may show
                // the Facebook ad alongside opening the screen.
                showFbInterstitialAd();
                return;
            case R.id.third:
                startActivityForResult(new Intent(this, MicActivity.class), 111);
                showFbInterstitialAd();
                return;
            // Any other view that routes its clicks here is ignored.
            default:
                return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        this.interstitialAd = createInterstitialAd();
        loadInterstitialAd();
        loadFbInterstitialAd();
    }
}
