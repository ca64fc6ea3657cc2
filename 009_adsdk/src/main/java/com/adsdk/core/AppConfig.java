/*
 * Holds the app section of the ad config as plain public fields with getters and setters:
 * mediation, version, package and class names, the user-value thresholds and four integer
 * settings. Only setPackageName does more than store a value. It also logs a warning when the name
 * is empty. Unset numbers read as 0 and unset references as null.
 */
package com.adsdk.core;

import android.text.TextUtils;

/**
 * The "app" section of the ad config. The fields are public, so any assignment that bypasses the
 * setters also skips the packageName warning.
 */
public class AppConfig {
    public String mediation;
    public String version;
    public String packageName;
    public String className;
    public AppUserValueConfig userValue;
    /**
     * The four int fields default to 0 and take any value; nothing here checks their range.
     */
    public int daysOfNewUser;
    public int depthUserLevel;
    public int eventLevel;
    public int geoConsent;

    public String getPackageName() {
        return packageName;
    }

    /**
     * A null or empty name is still stored; the setter only logs a warning.
     */
    public void setPackageName(String packageName) {
        this.packageName = packageName;
        // TextUtils.isEmpty is true for both null and "", so either one triggers the warning.
        if (TextUtils.isEmpty(this.packageName)) {
            Logger.warn("Warning packageName is null");
        }
    }
    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    /**
     * The getter is named getUserValueConfig while the setter is setUserValue; both use the
     * userValue field.
     */
    public AppUserValueConfig getUserValueConfig() {
        return userValue;
    }

    public void setUserValue(AppUserValueConfig userValue) {
        this.userValue = userValue;
    }

    public int getDaysOfNewUser() {
        return daysOfNewUser;
    }

    public void setDaysOfNewUser(int daysOfNewUser) {
        this.daysOfNewUser = daysOfNewUser;
    }

    public int getDepthUserLevel() {
        return depthUserLevel;
    }

    public void setDepthUserLevel(int depthUserLevel) {
        this.depthUserLevel = depthUserLevel;
    }

    public int getEventLevel() {
        return eventLevel;
    }

    public void setEventLevel(int eventLevel) {
        this.eventLevel = eventLevel;
    }

    public int getGeoConsent() {
        return geoConsent;
    }

    public void setGeoConsent(int geoConsent) {
        this.geoConsent = geoConsent;
    }

    /**
     * Returns the version field even though the getter and setter names differ.
     */
    public String getAppVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getMediation() {
        return mediation;
    }

    public void setMediation(String mediation) {
        this.mediation = mediation;
    }

    /**
     * version is also left out of the string, and userValue is printed through its own toString.
     */
    @Override
    public String toString() {
        // The label reads "AdapterConfig" and className is not printed. Null strings print as
        // "null".
        return "AdapterConfig{" +
                "packageName=" + (packageName != null ? packageName : "null") +
                ", mediation=" + (mediation != null ? mediation : "null") +
                ", daysOfNewUser=" + daysOfNewUser +
                ", depthUserLevel=" + depthUserLevel +
                ", eventLevel=" + eventLevel +
                ", geoConsent=" + geoConsent +
                ", userValue=" + (userValue != null ? userValue : "null") +
                '}';
    }
}
