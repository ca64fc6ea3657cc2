// Stand-in for the Google Mobile Ads SDK class of this name, written for this project from how its code calls it; not the real SDK.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.StandInAds;
import com.google.android.gms.ads.StandInFullScreenAd;

/** Interstitial ad; loads fill when the ad unit id is not empty. */
public class InterstitialAd extends StandInFullScreenAd {

    public InterstitialAd(String adUnitId) {
        super(adUnitId);
    }

    /**
     * Context and request are ignored, and the ad comes from a public constructor, while the real
     * InterstitialAd is abstract and obtained only through load.
     */
    public static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback callback) {
        StandInAds.post(() -> {
            LoadAdError error = StandInAds.loadErrorFor(adUnitId);
            if (error != null) {
                callback.onAdFailedToLoad(error);
            } else {
                callback.onAdLoaded(new InterstitialAd(adUnitId));
            }
        });
    }

    public void show(Activity activity) {
        showFullScreen(activity, null);
    }
}
