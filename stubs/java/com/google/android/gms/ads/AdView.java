/* Stand-in for Google Mobile Ads (the ad network can't be reached here): a banner view that loads and shows nothing. */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public final class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize size) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /** The stand-in has no ad to load. */
    public void loadAd(AdRequest request) {
    }
}
