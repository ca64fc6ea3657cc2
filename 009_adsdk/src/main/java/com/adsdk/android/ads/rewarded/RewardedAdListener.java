package com.adsdk.android.ads.rewarded;

import com.adsdk.core.AdListener2;

/**
 * Override onUserRewarded to receive rewards. The default implementation does nothing.
 */
public abstract class RewardedAdListener extends AdListener2 {

    /* 用户获得奖励时调用
     */
    public void onUserRewarded(AdReward reward) {

    }

}
