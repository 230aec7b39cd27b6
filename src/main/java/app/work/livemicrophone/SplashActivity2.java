package app.work.livemicrophone;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.c;
import android.util.Log;
import android.view.View;

import com.facebook.ads.g;
import com.facebook.ads.i;
import com.google.android.gms.ads.c_2;
import com.talvovo.microphone.activities.MicActivity;

/**
 * Both buttons launch with request code 111. A RESULT_OK return shows the AdMob interstitial, while
 * the Facebook one is shown right after launching.
 */
public class SplashActivity2 extends c implements View.OnClickListener {
    private com.google.android.gms.ads.h interstitialAd;
    private g fbInterstitialAd;


    private com.google.android.gms.ads.h createInterstitialAd() {
        com.google.android.gms.ads.h interstitialAd2 = new com.google.android.gms.ads.h(this);
        interstitialAd2.a(getString(R.string.interstitial_full_screen));
        // The a() callback calls loadInterstitialAd again, so another request follows that event.
        // The b() and c() callbacks do nothing.
        interstitialAd2.a(new com.google.android.gms.ads.a_2() {
            @Override
            public void a() {
                loadInterstitialAd();
            }

            @Override
            public void b() {
            }

            @Override
            public void c() {
            }
        });
        return interstitialAd2;
    }

    private void loadInterstitialAd() {
        // Dereferences interstitialAd without a null check, so createInterstitialAd must have run
        // first.
        this.interstitialAd.a(new c_2.a_2().a());
    }


    private void showInterstitialAd() {
        if (this.interstitialAd != null && this.interstitialAd.a()) {
            this.interstitialAd.b();
        }
    }

    //------------------FB-------------------------------------------------
    private void loadFbInterstitialAd() {
        fbInterstitialAd = new g(this, getResources().getString(R.string.fb_interstitial));
        fbInterstitialAd.a(new i() {
            @Override
            public void a(com.facebook.ads.a_2 ad) {

            }

            @Override
            public void a(com.facebook.ads.a_2 ad, com.facebook.ads.c error) {
                Log.e("abc", "bu" + error.a() + error.b());
            }

            @Override
            public void b(com.facebook.ads.a_2 ad) {

            }

            @Override
            public void c(com.facebook.ads.a_2 ad) {

            }

            @Override
            public void d(com.facebook.ads.a_2 ad) {

            }

            @Override
            public void e(com.facebook.ads.a_2 ad) {
                // Repeats the same a() call that starts the first request below.
                fbInterstitialAd.a();
            }
        });
        fbInterstitialAd.a();
    }

    private void showFbInterstitialAd() {
        if (fbInterstitialAd != null && fbInterstitialAd.b()) {
            fbInterstitialAd.c();
        }
    }
    //-----------------------------------------------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Live_Microphone_Main and MicActivity set RESULT_OK on back press.
        if (resultCode == RESULT_OK && requestCode == 111) {
            showInterstitialAd();
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.first:
                startActivityForResult(new Intent(this, Live_Microphone_Main.class), 111);
                showFbInterstitialAd();
                return;
            case R.id.third:
                startActivityForResult(new Intent(this, MicActivity.class), 111);
                showFbInterstitialAd();
                return;
            default:
                return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Must be assigned before loadInterstitialAd runs.
        this.interstitialAd = createInterstitialAd();
        loadInterstitialAd();
        loadFbInterstitialAd();
    }
}
