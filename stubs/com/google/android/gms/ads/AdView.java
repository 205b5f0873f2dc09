// Stand-in for the Google Mobile Ads SDK's AdView: an empty view, no ad is served.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * No ad ever loads, so the listener is never called.
     */
    public void setAdListener(AdListener adListener) {
    }

    /**
     * No ad is requested; the view stays empty.
     */
    public void loadAd(AdRequest adRequest) {
    }
}
