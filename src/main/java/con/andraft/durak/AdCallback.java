package con.andraft.durak;

/**
 * InterstitialAdListener calls onAdOpened from c() and onAdClosed from a().
 */
public interface AdCallback {

    void onAdOpened();

    void onAdClosed();
}
