// Stand-in for Google Mobile Ads (an ad service, not rebuilt here): an interstitial loads at once,
// and showing it reports that it opened and closed.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener listener = new AdListener() {
    };
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
        listener.onAdLoaded();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        listener.onAdOpened();
        // Closes at once, even if nothing was loaded; the real ad closes when the user dismisses
        // it.
        listener.onAdClosed();
    }
}
