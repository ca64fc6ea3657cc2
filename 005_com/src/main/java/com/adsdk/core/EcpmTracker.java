/*
 * Contract for reading, reporting and resetting per-ad-unit eCPM values.
 */
package com.adsdk.core;

public interface EcpmTracker {
    float getEcpmByQuantity(String adUnitId);
    void handleEcpmByQuantity(float ecpm, String adUnitId);
    void reset();
}
