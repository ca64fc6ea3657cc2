/*
 * App-facing rewarded listener; the reward callback does nothing unless overridden.
 */
package com.adsdk.android.ads.rewarded;

import com.adsdk.core.AdListener;

public abstract class RewardedAdListener extends AdListener {
    public void onUserRewarded(AdReward reward) {}
}
