/* Stand-in for Google Mobile Ads (the ad network can't be reached here): an ad request and its builder. */
package com.google.android.gms.ads;

public final class AdRequest {
    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
