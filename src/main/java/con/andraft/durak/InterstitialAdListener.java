/*
 * Reacts to ad events for one InterstitialAdManager. A loaded ad is shown at once and the callback
 * is told; an opened ad is forwarded to the callback. Closing the ad or leaving the app through it
 * adds adCounter to the singleton player score. Load failures are ignored.
 */
package con.andraft.durak;

import com.google.android.gms.ads.AdListener;

import con.andraft.durak.dialog.PlayerInfo;

class InterstitialAdListener extends AdListener {

    final InterstitialAdManager owner;

    InterstitialAdListener(InterstitialAdManager interstitialAdManager)
    {
        this.owner = interstitialAdManager;
    }

    @Override
    public void onAdLoaded() {
        owner.interstitialAd.show();
        owner.callback.onAdShown();
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
    }

    /**
     * With adCounter 5, closing the ad adds 5 and leaving the app through it adds 45.
     */
    @Override
    public void onAdClosed() {
        PlayerInfo.getInstance().setScore(PlayerInfo.getInstance().getScore() + owner.adCounter);
    }

    @Override
    public void onAdOpened() {
        owner.callback.onAdOpened();
    }

    @Override
    public void onAdLeftApplication() {
        PlayerInfo.getInstance().setScore(PlayerInfo.getInstance().getScore() + owner.adCounter + 40);
    }
}
