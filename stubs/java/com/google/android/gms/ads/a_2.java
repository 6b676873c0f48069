/* Stand-in for Google Mobile Ads (no registry here serves Play services): the ad listener. */
package com.google.android.gms.ads;

public abstract class a_2 {
    /** Loaded. */
    public void a() {
    }

    /** Failed to load. */
    public void a(int errorCode) {
    }

    /** Closed after viewing. */
    public void b() {
    }

    /** Opened. */
    public void c() {
    }

    /** Left the application. */
    public void d() {
    }
}
