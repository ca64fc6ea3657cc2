/*
 * Forwards the full-screen events of an AppOpenAd to the AppOpenAdAdapter that showed it. Each
 * handler reads the mediation adapter class name from the adapter's current appOpenAd, with null
 * checks. It then passes that name to the matching adapter report method, with the other details
 * set to null or 0. Dismissal also clears the adapter's ad, so isReady returns false once the ad
 * closes.
 */
package com.adsdk.core;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.ResponseInfo;

public class FullScreenCallback extends FullScreenContentCallback {

    /**
     * The value given at show time; onAdClicked reports this one, while the other handlers report
     * the adapter's own adInfo field.
     */
    public final String adInfo;
    public final AppOpenAdAdapter adapter;

    public FullScreenCallback(AppOpenAdAdapter adapter, String adInfo) {
        this.adapter = adapter;
        this.adInfo = adInfo;
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        super.onAdDismissedFullScreenContent();
        ResponseInfo responseInfo =
                adapter.appOpenAd != null ? adapter.appOpenAd.getResponseInfo() : null;
        String mediationAdapterClassName =
                responseInfo != null ? responseInfo.getMediationAdapterClassName() : null;
        // The ad is cleared only after its class name is read, since reading it afterwards would
        // give null; clearing it also makes isReady return false.
        adapter.appOpenAd = null;
        adapter.onAdClosed(adapter.adUnitId,
                adapter.adInfo, null, mediationAdapterClassName,
                null, 0, 0, null, 0,
                adapter.elapsedSince(adapter.showTime));
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError) {
        super.onAdFailedToShowFullScreenContent(adError);
        ResponseInfo responseInfo =
                adapter.appOpenAd != null ? adapter.appOpenAd.getResponseInfo() : null;
        String mediationAdapterClassName =
                responseInfo != null ? responseInfo.getMediationAdapterClassName() : null;
        // Failure time is measured from startTime, the start of the load, not from showTime as on
        // dismissal; the error text joins code and message.
        adapter.onAdDisplayFailed2(
                adapter.adUnitId, adError.getCode() + adError.getMessage(),
                adapter.adInfo,
                null, mediationAdapterClassName, null,
                0, null,
                adapter.elapsedSince(adapter.startTime));
    }

    @Override
    public void onAdClicked() {
        super.onAdClicked();
        ResponseInfo responseInfo =
                adapter.appOpenAd != null ? adapter.appOpenAd.getResponseInfo() : null;
        String mediationAdapterClassName =
                responseInfo != null ? responseInfo.getMediationAdapterClassName() : null;
        adapter.onAdClicked3(adapter.adUnitId, this.adInfo,
                null, mediationAdapterClassName, null, 0, null,
                0);
    }

    @Override
    public void onAdShowedFullScreenContent() {
        super.onAdShowedFullScreenContent();
        ResponseInfo responseInfo =
                adapter.appOpenAd != null ? adapter.appOpenAd.getResponseInfo() : null;
        String mediationAdapterClassName =
                responseInfo != null ? responseInfo.getMediationAdapterClassName() : null;
        adapter.onAdDisplayed3(adapter.adUnitId,
                adapter.adInfo, null, mediationAdapterClassName, null, 0, 0,
                null, 0);
    }
}
