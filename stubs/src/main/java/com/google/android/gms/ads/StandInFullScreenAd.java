// Helper of the Google Mobile Ads stand-in, written for this project; not part of the real SDK.
package com.google.android.gms.ads;

import android.app.Activity;

/**
 * Common part of the stand-in interstitial, rewarded and app-open ads. A show reports, on the main
 * looper: shown, impression, the paid event, the reward step (rewarded only) and then dismissal.
 * A second show, a show without an Activity, or MobileAds.showErrorToReport reports a show failure.
 */
public abstract class StandInFullScreenAd {
    private final String adUnitId;
    private final ResponseInfo responseInfo;
    private FullScreenContentCallback fullScreenContentCallback;
    private OnPaidEventListener onPaidEventListener;
    private boolean shown;

    /** Revenue of this ad, set at fill from the MobileAds fill fields. */
    public long valueMicros = MobileAds.fillValueMicros;
    public String currencyCode = MobileAds.fillCurrencyCode;
    public int precisionType = MobileAds.fillPrecisionType;

    protected StandInFullScreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
        this.responseInfo = StandInAds.newResponseInfo(adUnitId);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    public OnPaidEventListener getOnPaidEventListener() {
        return onPaidEventListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        this.onPaidEventListener = listener;
    }

    protected void showFullScreen(Activity activity, Runnable rewardStep) {
        StandInAds.post(() -> {
            AdError error;
            if (shown) {
                error = new AdError(StandInAds.ERROR_CODE_AD_REUSED, "The ad has already been shown.", StandInAds.DOMAIN);
            } else if (activity == null) {
                error = new AdError(StandInAds.ERROR_CODE_NO_ACTIVITY, "No Activity to show the ad in.", StandInAds.DOMAIN);
            } else {
                error = MobileAds.showErrorToReport;
            }
            if (error != null) {
                if (fullScreenContentCallback != null) {
                    fullScreenContentCallback.onAdFailedToShowFullScreenContent(error);
                }
                return;
            }
            shown = true;
            if (fullScreenContentCallback != null) {
                fullScreenContentCallback.onAdShowedFullScreenContent();
            }
            if (fullScreenContentCallback != null) {
                fullScreenContentCallback.onAdImpression();
            }
            if (onPaidEventListener != null) {
                onPaidEventListener.onPaidEvent(new AdValue(precisionType, currencyCode, valueMicros));
            }
            if (rewardStep != null) {
                rewardStep.run();
            }
            // Dismissal follows on the next main-looper turn without anything ever being
            // displayed, while a real full-screen ad reports it only when the user closes it.
            StandInAds.post(() -> {
                if (fullScreenContentCallback != null) {
                    fullScreenContentCallback.onAdDismissedFullScreenContent();
                }
            });
        });
    }
}
