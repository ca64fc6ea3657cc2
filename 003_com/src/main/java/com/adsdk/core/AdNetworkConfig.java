/*
 * Holds two id strings in public fields, so callers can use either the fields or the getters and
 * setters; toString prints both for logging.
 */
package com.adsdk.core;

public class AdNetworkConfig {
    public String appId;
    public String apsAppId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getApsAppId() {
        return apsAppId;
    }

    public void setApsAppId(String apsAppId) {
        this.apsAppId = apsAppId;
    }

    @Override
    public String toString() {
        return "AdNetworkConfig{" +
                "appId='" + appId + '\'' +
                "apsAppId='" + apsAppId + '\'' +
                '}';
    }
}
