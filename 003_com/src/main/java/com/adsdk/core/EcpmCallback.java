/*
 * Listener notified with an eCPM, ad unit id, two extra markers and revenue.
 */
package com.adsdk.core;

public interface EcpmCallback {
    public abstract void onEcpmUpdated(float ecpm, String adUnitId, boolean sky, int wz, float adRevenue);
}
