package con.andraft.durak;

import com.google.android.gms.ads.a_2;

import con.andraft.durak.dialog.PlayerInfo;

/**
 * Forwards open and close events to the owner's callback and adds to the PlayerInfo score.
 */
class InterstitialAdListener extends a_2 {

    final InterstitialAdManager owner;

    InterstitialAdListener(InterstitialAdManager interstitialAdManager)
    {
        this.owner = interstitialAdManager;
    }

    @Override
    public void a() {
        owner.interstitialAd.a();
        owner.callback.onAdClosed();
    }

    /**
     * The error code is ignored, and neither callback method is called on this path.
     */
    @Override
    public void a(int errorCode) {
    }

    /**
     * With adCounter 5, b() adds 5 and d() adds 45.
     */
    @Override
    public void b() {
        PlayerInfo.getInstance().setScore(PlayerInfo.getInstance().getScore() + owner.adCounter);
    }

    @Override
    public void c() {
        owner.callback.onAdOpened();
    }

    @Override
    public void d() {
        PlayerInfo.getInstance().setScore(PlayerInfo.getInstance().getScore() + owner.adCounter + 40);
    }
}
