package com.adsdk.core;

/**
 * Holds the AdMob and Max network settings. Either may be null, and toString prints "null" for an
 * absent one.
 */
public class AdapterConfig {

    public AdNetworkConfig admobConfig;
    public AdNetworkConfig maxConfig;

    public AdNetworkConfig getAdmobConfig() {
        return admobConfig;
    }

    public void setAdmobConfig(AdNetworkConfig admobConfig) {
        this.admobConfig = admobConfig;
    }

    public AdNetworkConfig getMaxConfig() {
        return maxConfig;
    }

    public void setMaxConfig(AdNetworkConfig maxConfig) {
        this.maxConfig = maxConfig;
    }

    @Override
    public String toString() {
        return "AdapterConfig{" +
                "admob=" + (admobConfig != null ? admobConfig.toString() : "null") +
                ", max=" + (maxConfig != null ? maxConfig.toString() : "null") +
                '}';
    }
}
