/* Stand-in for Google Mobile Ads (the ad network can't be reached here): the ad listener. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    /** Closed after viewing. */
    public void onAdClosed() {
    }

    public void onAdOpened() {
    }

    /** The user left the app through the ad. */
    public void onAdLeftApplication() {
    }
}
