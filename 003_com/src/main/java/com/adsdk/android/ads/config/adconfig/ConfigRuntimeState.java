/*
 * Keeps the current ad configuration in one mutable holder that other threads read through
 * getters. applyConfig replaces the whole set in one call, setSettings, setPrimaryProvider and
 * setUnits change single parts, and reset returns everything to its starting state. When written
 * through these methods, the four strings are never null and the unit list is never null and
 * read-only, so readers need no checks for them. The providers, settings and listener may be null.
 */
package com.adsdk.android.ads.config.adconfig;

import com.adsdk.core.AdConfig;
import com.adsdk.core.ConfigSegment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the loaded config, its versions and segments for OxAdConfigManager. Each field is
 * volatile so other threads see every single write, but a group of fields is never updated
 * atomically.
 */
public final class ConfigRuntimeState {
    public volatile OxAdConfigManager.ConfigParseListener listener;
    public volatile boolean enabled;

    public volatile AdConfig primaryProvider;
    public volatile AdConfig backupProvider;

    public volatile String placementId = "";
    public volatile String adUnitName = "";
    public volatile String adType = "";
    public volatile String extraInfo = "";
    /**
     * Starts as the immutable empty list, so getUnits returns a usable list even before any config
     * is applied.
     */
    public volatile List units = Collections.emptyList();
    public volatile ConfigSegment settings;

    public void setListener(OxAdConfigManager.ConfigParseListener listener) {
        this.listener = listener;
    }

    public OxAdConfigManager.ConfigParseListener getListener() {
        return listener;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Null strings become "" so their getters never return null. primaryProvider is written last:
     * a thread that reads the new primary provider also sees every field written before it, by the
     * volatile ordering rules.
     */
    public void applyConfig(AdConfig primaryProvider, AdConfig backupProvider,
                            String placementId, String adUnitName, String adType, String extraInfo,
                            List units, ConfigSegment settings) {
        // A reader that goes straight to these fields, without first reading primaryProvider, can
        // see a mix of old and new values while these writes are in progress.
        this.backupProvider = backupProvider;
        this.placementId = placementId != null ? placementId : "";
        this.adUnitName = adUnitName != null ? adUnitName : "";
        this.adType = adType != null ? adType : "";
        this.extraInfo = extraInfo != null ? extraInfo : "";
        // Goes through setUnits rather than a plain assignment, so this path gets the same copying
        // and null handling.
        setUnits(units);
        this.settings = settings;
        this.primaryProvider = primaryProvider;
    }

    public void setSettings(ConfigSegment settings) {
        this.settings = settings;
    }

    /**
     * Only this field changes; the backup provider and the other fields keep what the last
     * applyConfig wrote.
     */
    public void setPrimaryProvider(AdConfig primaryProvider) {
        this.primaryProvider = primaryProvider;
    }

    public AdConfig getPrimaryProvider() {
        return primaryProvider;
    }

    public AdConfig getBackupProvider() {
        return backupProvider;
    }

    public String getPlacementId() {
        return placementId;
    }

    public String getAdUnitName() {
        return adUnitName;
    }

    public String getAdType() {
        return adType;
    }

    public String getExtraInfo() {
        return extraInfo;
    }


    public List getUnits() {
        return units;
    }

    public ConfigSegment getSettings() {
        return settings;
    }

    /**
     * Returns every field to its starting value, the listener included.
     */
    public void reset() {
        // A caller that resets and still wants the listener must call setListener again
        // afterwards.
        listener = null;
        enabled = false;
        primaryProvider = null;
        backupProvider = null;
        placementId = "";
        adUnitName = "";
        adType = "";
        extraInfo = "";
        settings = null;
        // Assigned directly rather than through setUnits, with the same result: the shared empty
        // list.
        units =  Collections.emptyList();
    }

    /**
     * Copies the list so the caller's later changes don't show here, and wraps the copy as
     * unmodifiable. Null or empty input shares the immutable empty list.
     */
    public final void setUnits(List items) {
        if (items == null || items.isEmpty()) {
            units = Collections.emptyList();
        } else {
            // getUnits hands out this wrapper, so an add or remove through it throws
            // UnsupportedOperationException.
            units = Collections.unmodifiableList(new ArrayList<>(items));
        }
    }
}
