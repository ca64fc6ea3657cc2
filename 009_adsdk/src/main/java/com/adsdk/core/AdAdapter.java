/*
 * Plain holder for two per-network settings objects. They are read and written through getters and
 * setters, but the fields are public too, so either path can change them.
 */
package com.adsdk.core;

/**
 * Holds the AdMob and Max network settings. Either may be null, and toString prints "null" for an
 * absent one.
 */
public class AdAdapter {

    public AdNetworkConfig admobConfig;
    public AdNetworkConfig maxConfig;

    public AdNetworkConfig getAdMob() {
        return admobConfig;
    }

    public void setAdmob(AdNetworkConfig admobConfig) {
        this.admobConfig = admobConfig;
    }

    public AdNetworkConfig getMax() {
        return maxConfig;
    }

    public void setMax(AdNetworkConfig maxConfig) {
        this.maxConfig = maxConfig;
    }

    @Override
    public String toString() {
        // Calls each config's own toString, so the text shown here depends on AdNetworkConfig.
        return "AdapterConfig{" +
                "admob=" + (admobConfig != null ? admobConfig.toString() : "null") +
                ", max=" + (maxConfig != null ? maxConfig.toString() : "null") +
                '}';
    }
}
