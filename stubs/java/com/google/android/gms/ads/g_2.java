/* Stand-in for Google Mobile Ads (no registry here serves Play services): the ad size. */
package com.google.android.gms.ads;

public final class g_2 {
    public static final g_2 a = new g_2();
}
