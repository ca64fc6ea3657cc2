/*
 * Abstract base for ad event listeners that adds a reward callback, which receives the reward
 * together with the ad event params.
 */
package com.adsdk.core;

import com.adsdk.android.ads.rewarded.AdReward;

public abstract class AbstractRewardListener implements AdEventListener {
    public abstract void onReward(AdReward reward, AdEventParams adInfo2);
}
