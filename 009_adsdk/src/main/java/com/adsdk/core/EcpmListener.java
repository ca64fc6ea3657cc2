/*
 * Callback for a recorded eCPM sample with its running count and sum.
 */
package com.adsdk.core;

public interface EcpmListener {
    void onEcpmRecorded(float ecpm, String recordKey, boolean flushing, int newCount, float newSumEcpm);
}
