// Stand-in for the ad consent library's AdsConsent: asks nothing and hands a plain AdRequest on
// to the listener at start().
package com.oblavan.adsconsent;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;

public class AdsConsent {
    private AdRequestListener adRequestListener;

    public AdsConsent(Activity activity, String[] publisherIds, String privacyUrl) {
    }

    public AdsConsent withPersonalizedAdsOption() {
        return this;
    }

    public AdsConsent withNonPersonalizedAdsOption() {
        return this;
    }

    public AdsConsent setAdRequestListener(AdRequestListener adRequestListener) {
        this.adRequestListener = adRequestListener;
        return this;
    }

    public void start() {
        if (adRequestListener != null)
            adRequestListener.onGetAdRequest(new AdRequest.Builder().build());
    }

    public interface AdRequestListener {
        void onGetAdRequest(AdRequest adRequest);
    }
}
