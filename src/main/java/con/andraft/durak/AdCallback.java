package con.andraft.durak;

/**
 * InterstitialAdListener calls onAdShown once the ad has loaded and is shown, and onAdOpened when it opens.
 */
public interface AdCallback {

    void onAdOpened();

    void onAdShown();
}
