/*
 * Adapts the APS DTBAdCallback for interstitial requests from ApsAdManager.loadInterstitialAd,
 * handing the DTBAdResponse or AdError unchanged to the caller's AdLoadListener.
 */
package com.adsdk.core;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdResponse;

public class ApsInterstitialCallback implements DTBAdCallback {

    /**
     * May be null; both callbacks then drop the result without reporting it.
     */
    public final ApsAdManager.AdLoadListener listener;

    public ApsInterstitialCallback(ApsAdManager.AdLoadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(DTBAdResponse dtbAdResponse) {
        if (listener != null) {
            listener.onSuccess(dtbAdResponse);
        }
    }

    @Override
    public void onFailure(AdError adError) {
        if (listener != null) {
            listener.onFailure(adError);
        }
    }
}
