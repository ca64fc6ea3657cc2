// Stand-in for the Google Mobile Ads SDK class of this name, written for this project from how its code calls it; not the real SDK.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.StandInAds;
import com.google.android.gms.ads.StandInFullScreenAd;

/** Rewarded ad; a show grants this ad's reward after the impression and before dismissal. */
public class RewardedAd extends StandInFullScreenAd {
    /** Reward given to each newly filled ad. */
    public static volatile int fillRewardAmount = 1;
    public static volatile String fillRewardType = "reward";

    /** This ad's reward. */
    public int rewardAmount = fillRewardAmount;
    public String rewardType = fillRewardType;

    public RewardedAd(String adUnitId) {
        super(adUnitId);
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest, RewardedAdLoadCallback callback) {
        StandInAds.post(() -> {
            LoadAdError error = StandInAds.loadErrorFor(adUnitId);
            if (error != null) {
                callback.onAdFailedToLoad(error);
            } else {
                callback.onAdLoaded(new RewardedAd(adUnitId));
            }
        });
    }

    /**
     * The reward always comes from this ad's public fields, which are copied from the static fill
     * values when the ad is created; in the real SDK it comes from the ad network's response.
     */
    public RewardItem getRewardItem() {
        final int amount = rewardAmount;
        final String type = rewardType;
        return new RewardItem() {
            @Override
            public int getAmount() {
                return amount;
            }

            @Override
            public String getType() {
                return type;
            }
        };
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        showFullScreen(activity, () -> {
            if (listener != null) {
                listener.onUserEarnedReward(getRewardItem());
            }
        });
    }
}
