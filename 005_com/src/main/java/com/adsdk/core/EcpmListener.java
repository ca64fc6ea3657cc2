/*
 * Callback receiving an eCPM value with its ad unit, type and price data.
 */
package com.adsdk.core;

public interface EcpmListener {

    void onEvent(float ecpm, String adUnitId, boolean econdLower, int adTypeInt, float maxPriceDifference);

}
