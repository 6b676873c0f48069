/* Stand-in for Google Mobile Ads (the ad network can't be reached here): the ad size. */
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize();
}
