/*
 * Both results arrive as Object, so the receiver must cast to the concrete APS type to use them.
 */
package com.adsdk.android.ads.util;

/**
 * Result of one APS bid request made through OxApsAdManager: the APS response on success, the APS
 * error on failure. The MAX adapters put the object into the ad's local extras.
 */
public interface ApsAdCallback {
    void onSuccess(Object response);

    void onFailure(Object error);
}
