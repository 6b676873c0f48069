/* Stand-in for Google Mobile Ads (no registry here serves Play services): the interstitial. It loads at once and,
 * shown, opens and then closes, calling the listener on the main thread. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class i {
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private a_2 listener;
    private boolean loaded;

    public i(Context context) {
    }

    public void a(String adUnitId) {
    }

    public void a(a_2 listener) {
        this.listener = listener;
    }

    /** Loads the ad. */
    public void a(d_2 request) {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                listener.a();
            }
        });
    }

    /** Shows the loaded ad. */
    public void a() {
        if (!loaded) return;
        loaded = false;
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                listener.c();
                listener.b();
            }
        });
    }
}
