/* Stand-in for Google Mobile Ads (no registry here serves Play services): an ad request. */
package com.google.android.gms.ads;

public final class d_2 {
}
