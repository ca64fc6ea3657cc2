/*
 * Abstract AdCallback whose subclasses must implement reportReward, which receives a reward with
 * its ad, source, creative and revenue details.
 */
package com.adsdk.core;

import com.adsdk.android.ads.rewarded.AdReward;

public abstract class RewardReporter implements AdCallback {
    public abstract void reportReward(AdReward reward
            ,String adUnitId
            ,String adSourceId
            ,String adapter
            ,String creativeId
            ,int currentFrequency
            ,String reason
            ,double revenue);

}
