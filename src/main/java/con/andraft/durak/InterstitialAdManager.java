package con.andraft.durak;

import android.annotation.SuppressLint;
import android.content.Context;

import com.google.android.gms.ads.f_2;

import con.andraft.durakrus.R;

/**
 * Keeps one ad object per screen. InterstitialAdListener credits score using adCounter.
 */
public class InterstitialAdManager {
    final com.google.android.gms.ads.i interstitialAd;
    private com.google.android.gms.ads.a_2 adListener = new InterstitialAdListener(this);
    AdCallback callback;
    int adCounter;

    @SuppressLint("DefaultLocale")
    public InterstitialAdManager(Context context, AdCallback callback) {
        this.callback = callback;
        interstitialAd = new com.google.android.gms.ads.i(context);
        interstitialAd.a(context.getResources().getString(R.string.reclama_page));
        interstitialAd.a(adListener);
    }

    //показывает рекламное уведомление
    public void showAd(int adCounter) {
        // Stored before the request so that b() and d() in InterstitialAdListener credit this
        // amount. A later call overwrites it.
        this.adCounter = adCounter;
        com.google.android.gms.ads.d_2 adRequest = new f_2().a();
        interstitialAd.a(adRequest);
    }
}
