/*
 * Turns Google's earned-reward event into an AdReward and hands it to the owning
 * NextGenRewardedAd's onUserRewarded.
 */
package com.adsdk.core;

import com.adsdk.android.ads.rewarded.AdReward;
import com.google.android.libraries.ads.mobile.sdk.rewarded.OnUserEarnedRewardListener;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardItem;

/**
 * Sets the rewarded data to AdReward when the user earned the AD reward
 */

public class RewardListener implements OnUserEarnedRewardListener {

    private final NextGenRewardedAd nextGenAd;

    public RewardListener(NextGenRewardedAd nextGenAd) {
        this.nextGenAd = nextGenAd;
    }

    @Override
    public void onUserEarnedReward(RewardItem rewardItem) {
        AdReward data = new AdReward();
        // The reward type becomes the label. The adapter name is captured before runCallback
        // defers the user callback.
        data.setAmount(rewardItem.getAmount());
        data.setLabel(rewardItem.getType());
        final String adapterName = nextGenAd.getAdapterClassName();
        nextGenAd.runCallback(() -> {
            nextGenAd.onUserRewarded(data, nextGenAd.currentAdUnitId, nextGenAd.requestId, adapterName, null, 0, null, 0);
        });
    }

}
