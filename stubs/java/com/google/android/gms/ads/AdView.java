/* Stand-in for Google Mobile Ads (no registry here serves Play services): a banner view that loads and shows nothing. */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public final class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(g_2 size) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /** Loads the request: the stand-in has no ad to load. */
    public void a(d_2 request) {
    }
}
