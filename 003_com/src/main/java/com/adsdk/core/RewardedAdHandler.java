/*
 * Ad event listener base that adds a callback delivering an earned reward along with its event
 * parameters.
 */
package com.adsdk.core;

import com.adsdk.android.ads.rewarded.AdReward;

/**
 * 激励广告激励回调
 */
public abstract class RewardedAdHandler implements AdEventListener {
    public abstract void onRewarded(AdReward reward, AdEventParams adEventParams);
}
