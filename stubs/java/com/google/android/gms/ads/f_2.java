/* Stand-in for Google Mobile Ads (no registry here serves Play services): the ad request builder. */
package com.google.android.gms.ads;

public final class f_2 {
    public d_2 a() {
        return new d_2();
    }
}
