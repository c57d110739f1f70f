package com.solritix.lucky.block.ads;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AdmobAdsHelper {
    /** The app's activities started now: each onStart adds one, each onStop takes it back. */
    public static int countActivity = 0;
    /** Told when the interstitial is ready; the launcher waits for it. */
    public static InterstitialListener interListener;
    public static InterstitialAd interstitialAd;

    public interface InterstitialListener {
        void onInterstitialReady();
    }

    public static void loadInterstitial(Context context) {
        interstitialAd = new InterstitialAd(context.getApplicationContext());
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (interListener != null) {
                    interListener.onInterstitialReady();
                }
            }

            @Override
            public void onAdClosed() {
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /** Shows the prepared interstitial, but only while an activity of the app is started. */
    public static void showInterstitial(Activity activity) {
        if (countActivity > 0 && interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }
}
