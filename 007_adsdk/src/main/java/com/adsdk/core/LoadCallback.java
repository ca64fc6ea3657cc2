/*
 * Receives Google load results for one NextGenRewardedAd and writes them back into that ad's
 * fields. A failure clears rewardedAd and reports the adapter failure. It then either asks the ad
 * to request its next unit or, on the last unit, sends the final failure through runCallback. A
 * success stores the RewardedAd, reports it, and passes the response's adapter class name to
 * onAdLoaded.
 */
package com.adsdk.core;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAd;

public class LoadCallback implements AdLoadCallback<RewardedAd> {

    private final NextGenRewardedAd nextGenAd;

    public LoadCallback(NextGenRewardedAd nextGenAd) {
        this.nextGenAd = nextGenAd;
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        AdLoadCallback.super.onAdFailedToLoad(loadAdError);

        AdLog.logAdmobLoadFail(loadAdError);

        // Clearing rewardedAd makes isReady() return false, so an ad from an earlier unit cannot
        // be shown after this failure.
        nextGenAd.rewardedAd = null;
        AdEventReporter.reportAdAdapterFailed(
                nextGenAd.adConfig,
                nextGenAd.currentAdUnitId,
                nextGenAd.adUnitId,
                loadAdError.getMessage(),
                nextGenAd.getElapsedTime(nextGenAd.requestTime),
                nextGenAd.startTime
        );
        // This is the waterfall step. With units A, B and C, a failure on A or B requests the next
        // index. Only a failure on C reaches the final failure callback below.
        if (!nextGenAd.isLastAdUnit) {
            nextGenAd.loadNextAdUnit();
            return;
        }
        nextGenAd.runCallback(() -> {
            nextGenAd.onAdLoadFailed(
                    nextGenAd.currentAdUnitId,
                    "" + loadAdError.getCode(),
                    loadAdError.getMessage(),
                    nextGenAd.adUnitId,
                    nextGenAd.getElapsedTime(nextGenAd.requestTime)
            );
        });
    }

    @Override
    public void onAdLoaded(RewardedAd ad) {
        onLoadSuccess(ad);
    }

    public void onLoadSuccess(RewardedAd ad) {
        AdLoadCallback.super.onAdLoaded(ad);

        nextGenAd.rewardedAd = ad;

        // The name is read here, outside the lambda, so the callback gets this response's adapter
        // name even if rewardedAd changes before the callback runs.
        final String adapterName = ad.getResponseInfo().getAdapterClassName();

        AdEventReporter.reportAdAdapterLoadedNoFloor(
                nextGenAd.adConfig,
                nextGenAd.currentAdUnitId,
                nextGenAd.adUnitId,
                nextGenAd.getElapsedTime(nextGenAd.requestTime),
                null,
                nextGenAd.adapterName,
                null,
                0,
                0,
                null,
                0,
                nextGenAd.startTime
        );

        nextGenAd.runCallback(() -> {
            nextGenAd.onAdLoaded(
                    nextGenAd.currentAdUnitId,
                    nextGenAd.adUnitId,
                    nextGenAd.getElapsedTime(nextGenAd.requestTime),
                    null,
                    adapterName,
                    null,
                    0,
                    0,
                    null,
                    0
            );
        });
    }

}
