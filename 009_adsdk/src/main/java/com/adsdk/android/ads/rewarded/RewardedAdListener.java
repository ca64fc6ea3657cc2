/*
 * Listener for rewarded ads; onUserRewarded does nothing unless overridden.
 */
package com.adsdk.android.ads.rewarded;

import com.adsdk.core.OxAdListener;

public abstract class RewardedAdListener extends OxAdListener {

    /* 用户获得奖励时调用
     */
    public void onUserRewarded(AdReward reward) {

    }

}
