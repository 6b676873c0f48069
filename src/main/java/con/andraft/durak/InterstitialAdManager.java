/*
 * Owns one interstitial ad whose unit id comes from the reclama_page string resource. showAd
 * records the reward amount and starts a load. Its listener shows the ad when it arrives and reads
 * interstitialAd, callback and adCounter back from this object.
 */
package con.andraft.durak;

import android.annotation.SuppressLint;
import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import con.andraft.durakrus.R;

public class InterstitialAdManager {
    final InterstitialAd interstitialAd;
    /**
     * The listener is built from this before interstitialAd is assigned. That works because it
     * reads the fields only when ad events arrive.
     */
    private AdListener adListener = new InterstitialAdListener(this);
    AdCallback callback;
    int adCounter;

    @SuppressLint("DefaultLocale")
    public InterstitialAdManager(Context context, AdCallback callback) {
        this.callback = callback;
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(context.getResources().getString(R.string.reclama_page));
        interstitialAd.setAdListener(adListener);
    }

    //показывает рекламное уведомление
    public void showAd(int adCounter) {
        // Stored before the request so that InterstitialAdListener credits this
        // amount. A later call overwrites it.
        this.adCounter = adCounter;
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }
}
