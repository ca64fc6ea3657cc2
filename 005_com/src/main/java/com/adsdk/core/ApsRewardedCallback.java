/*
 * Adapts the APS DTBAdCallback for rewarded video requests from ApsAdManager.loadRewardedAd,
 * passing the DTBAdResponse or AdError unchanged to the caller's AdLoadListener.
 */
package com.adsdk.core;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdResponse;

public class ApsRewardedCallback implements DTBAdCallback {
    /**
     * May be null; both callbacks then drop the result without reporting it.
     */
    public final ApsAdManager.AdLoadListener listener;

    public ApsRewardedCallback(ApsAdManager.AdLoadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(DTBAdResponse response) {
        if (listener != null) {
            listener.onSuccess(response);
        }
    }

    @Override
    public void onFailure(AdError error) {
        if (listener != null) {
            listener.onFailure(error);
        }
    }
}
