/*
 * Stand-in for the Google Mobile Ads SDK's interstitial (ad services are not rebuilt here): load
 * answers on the main looper, with an ad for a non-blank ad unit id and an error otherwise; show
 * shows nothing of an ad's and only counts how often it was called.
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public class InterstitialAd {
    private static int showCount;

    /**
     * The context and request are ignored, while the real load sends the request to the ad server.
     */
    public static void load(Context context, final String adUnitId, AdRequest request,
                            final InterstitialAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId != null && !adUnitId.trim().isEmpty()) {
                callback.onAdLoaded(new InterstitialAd());
            } else {
                callback.onAdFailedToLoad(new LoadAdError("No ad unit id"));
            }
        });
    }

    public void show(Activity activity) {
        showCount++;
    }

    public static int getShowCount() {
        return showCount;
    }
}
