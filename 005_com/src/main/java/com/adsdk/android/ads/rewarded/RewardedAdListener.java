/*
 * Listener for OxRewardedAd that adds video start, completion and reward callbacks; each one does
 * nothing unless overridden.
 */
package com.adsdk.android.ads.rewarded;

import com.adsdk.core.AdListener2;

public abstract class RewardedAdListener extends AdListener2 {

    public void onRewardedVideoStarted() {
    }

    public void onRewardedVideoCompleted() {
    }

    public void onUserRewarded(AdReward reward) {
    }
}
