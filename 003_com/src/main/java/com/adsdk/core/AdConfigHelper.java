/*
 * Keeps the ID configs that one ad unit will use, along with the dynamic IDs and the floor ID
 * derived from them, and rebuilds them when the shared config manager reports a change. The
 * constructor registers a listener with the manager. loadConfig then pushes the unit config to the
 * injected store, fills the ID list either from a manager query or from the unit config's own
 * entries, then looks up dynamic IDs and picks a floor. A config change clears this state,
 * refetches the unit config, loads again and hands the result to the optional callback. The
 * listener stays registered until release is called.
 */
package com.adsdk.core;

import android.content.Context;

import com.adsdk.android.ads.config.adconfig.OxAdConfigManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class AdConfigHelper {

    // Injected from outer layer
    public final AdShowStrategy configStore;
    /**
     * Decides where loadIds takes IDs from: true queries the config manager, and false filters the
     * entries of adUnitConfig.
     */
    public final boolean useDefaultIds;

    // Initialization state
    public boolean initialized = false;

    // Results
    public final List<IdConfig> idConfigs;
    /**
     * Replaced by a fresh lookup from the config manager on every reload, so the object passed to
     * the constructor is used only until the first config change.
     */
    public AdUnitConfig adUnitConfig;
    public final AdInstance adUnitInfo;
    /**
     * floorId and dynamicIds are volatile, so readers outside the synchronized load methods see
     * the latest values. Both reset to null on reload and stay null when no IDs load.
     */
    public volatile String floorId;
    public volatile List<String> dynamicIds;

    // Callback
    public DataCallback changeCallback;

    // Config change listener
    public final OxAdConfigManager.ConfigChangeListener configChangeListener = (version, config) -> {
        Logger.debug("AdHelperConfigManager", "Configuration changed, reinitializing...");
        Logger.debug("AdHelperConfigManager", "Configuration changed, new config : " + config.toString());

        // reloadConfig is synchronized, but the callback below runs outside that lock. It receives
        // a read-only view of the live ID list, and later reloads change that list under it.
        reloadConfig();

        if (changeCallback != null) {
            changeCallback.onResult(adUnitConfig, getIdConfigs());
        }
    };

    public AdConfigHelper(Context appContext,
                          AdShowStrategy configStore,
                          List<IdConfig> idConfigs,
                          AdUnitConfig adUnitConfig,
                          AdInstance adUnitInfo,
                          boolean useDefaultIds) {
        this.configStore = configStore;
        // The given list is kept as the working list and cleared and refilled in place on reload,
        // so the caller's list changes with it; a null argument becomes a new empty list.
        this.idConfigs = idConfigs != null ? idConfigs : new ArrayList<>();
        this.adUnitConfig = adUnitConfig;
        this.adUnitInfo = adUnitInfo;
        this.useDefaultIds = useDefaultIds;
        // The listener field is already set at this point, because field initializers run before
        // the constructor body.
        registerConfigListener();
    }

    /**
     * Loads and initializes the configuration.
     * Ensures idempotent behavior - will skip if already initialized.
     * Thread-safe.
     */
    public synchronized void loadConfig() {
        // Returns early until reloadConfig clears the flag, so the load paths, which append, do
        // not add the same IDs to the list twice.
        if (initialized) {
            Logger.debug("AdHelperConfigManager", "Config already initialized");
            return;
        }

        // The unit config goes to the store before IDs load; with a null unit config the store is
        // left unchanged.
        releaseConfigStore();
        loadIds();
        initialized = true;
    }

    /**
     * Reloads configuration by clearing existing data and reloading.
     * Useful when configuration has been updated and needs to be refreshed.
     * Thread-safe.
     */
    public synchronized void reloadConfig() {
        initialized = false;
        // Clearing must come before loadConfig because every load path appends to idConfigs.
        idConfigs.clear();
        floorId = null;
        dynamicIds = null;
        // The unit config is refetched by placement ID and ad type, and its name is overwritten
        // with the ad type so it matches getAdUnitName.
        adUnitConfig = OxAdConfigManager.getInstance().getAdUnitBaseConfig(adUnitInfo.getPlacementId(), adUnitInfo.getAdType());
        if (adUnitConfig != null) {
            adUnitConfig.setAdUnitName(adUnitInfo.getAdType());
        }
        loadConfig();
    }

    /**
     * Get the mediations of all enabled id configs in the ad unit config
     */
    public Set<String> getEnabledAdUnitIds() {
        // Reads adUnitConfig's own list, not the loaded idConfigs, so the ad-type filter of
        // loadIdsFromAdUnitConfig does not apply. The LinkedHashSet drops repeats and keeps
        // first-seen order: mediations a, b, a give [a, b].
        Set<String> networks = new LinkedHashSet<>();

        if (adUnitConfig == null || adUnitConfig.getIdConfigs() == null) {
            return networks;
        }
        for (IdConfig idConfig : adUnitConfig.getIdConfigs()) {
            if (idConfig == null) {
                continue;
            }
            if (!idConfig.isFullScreen()) {
                continue;
            }

            String mediation = idConfig.getMediation();
            if (mediation == null || mediation.isEmpty()) {
                continue;
            }

            networks.add(mediation);
        }
        return networks;
    }

    /**
     * Releases resources and clears registered listeners.
     */
    public void release() {
        // Removing the listener first means no later config change triggers a reload through this
        // helper; already loaded IDs are left as they are.
        OxAdConfigManager.getInstance().removeConfigChangeListener(configChangeListener);
        changeCallback = null;
        Logger.debug("AdHelperConfigManager", "Config manager released");
    }

    // Getters
    public List<IdConfig> getIdConfigs() {
        // A read-only view over the live list, not a snapshot, so it reflects later reloads.
        return Collections.unmodifiableList(idConfigs);
    }

    public AdUnitConfig getAdUnitConfig() {
        return adUnitConfig;
    }

    public AdInstance getAdUnitInfo() {
        return adUnitInfo;
    }

    public String getFloorId() {
        return floorId;
    }

    /**
     * Get a defensive copy of dynamicIds
     *
     * @return List of dynamic IDs, return empty list if not available
     */
    public List<String> getDynamicIdConfigs() {
        return dynamicIds != null ? new ArrayList<>(dynamicIds) : new ArrayList<>();
    }

    public String getAdUnitName() {
        // Returns the ad type, the same value getAdUnitLabel returns.
        return adUnitInfo.getAdType();
    }

    public String getAdUnitFormat() {
        // Returns the placement ID, which the load methods also treat as the format.
        return adUnitInfo.getPlacementId();
    }

    /**
     * Check if the current floorId is invalid
     * A floorId is invalid if dynamicIds is not empty but doesn't contain the current floorId
     *
     * @return true if floorId is invalid, false otherwise
     */
    public boolean isFloorIdInvalid() {
        // Example: dynamicIds [a, b] with floorId c gives true; null or empty dynamicIds give
        // false whatever floorId holds.
        return dynamicIds != null && !dynamicIds.isEmpty() && !dynamicIds.contains(floorId);
    }

    public void setChangeCallback(DataCallback callback) {
        this.changeCallback = callback;
    }

    // Helper methods
    public final void releaseConfigStore() {
        if (adUnitConfig != null) {
            // Only a non-null config is handed to the store.
            configStore.setConfig(adUnitConfig);
        }
    }

    public final void loadIds() {
        if (useDefaultIds) {
            loadDefaultIds();
        } else {
            loadIdsFromAdUnitConfig();
        }

        // When no ID config loaded, dynamic IDs and floor ID keep their previous values, which are
        // null after reloadConfig, and nothing is logged as initialized.
        if (!idConfigs.isEmpty()) {
            loadDynamicIds();
            selectFloorId();
            logInitialized();
        }
    }

    public final void loadDefaultIds() {
        AdRequest2 request = buildIdQuery();
        // The query result is filtered only by isFullScreen; unlike loadIdsFromAdUnitConfig, this
        // path checks no ad type.
        List<IdConfig> list = OxAdConfigManager.getInstance().queryIdConfigs(request);

        if (list == null || list.isEmpty()) {
            Logger.warn("AdHelperConfigManager", "No ID configs found for adUnitName: " + getAdUnitLabel());
            return;
        }

        // The placement ID serves as the format that is compared with the banner and MREC strings
        // below.
        String format = adUnitInfo.getPlacementId();

        // Only a single config for BANNER and MREC formats
        if (AdFormat.BANNER.getPrilaRenCase().equals(format) || AdFormat.MREC.getPrilaRenCase().equals(format)) {
            // The scan runs from the end, so with A enabled, B disabled and C enabled, C is kept.
            // If none is enabled, the list is not changed and a warning is logged.
            IdConfig target = null;

            // Find the last enabled config (prefer later in list)
            for (int i = list.size() - 1; i >= 0; i--) {
                if (list.get(i).isFullScreen()) {
                    target = list.get(i);
                    break;
                }
            }

            if (target != null) {
                idConfigs.add(target);
            } else {
                Logger.warn("AdHelperConfigManager", "No enabled ID config for BANNER/MREC: " + getAdUnitLabel());
            }
        } else {
            // Standard behavior: Add all enabled configs
            for (IdConfig config : list) {
                if (config.isFullScreen()) {
                    idConfigs.add(config);
                }
            }
        }
    }

    public final AdRequest2 buildIdQuery() {
        // The placement ID is used both as placement and as format, and the ad type as the unit
        // name.
        return new AdRequest2.Builder().setPlacementId(adUnitInfo.getPlacementId()).setFormat(adUnitInfo.getPlacementId()).setAdUnitName(getAdUnitLabel()).build();
    }

    public final void loadIdsFromAdUnitConfig() {
        if (adUnitConfig == null || adUnitConfig.getIdConfigs() == null) {
            return;
        }

        String format = adUnitInfo.getPlacementId();

        for (IdConfig config : adUnitConfig.getIdConfigs()) {
            // An entry is kept only when it is non-null, isFullScreen is true and its ad type
            // equals the placement ID, and kept entries stay in source order.
            if (config != null && config.isFullScreen() && format.equals(config.getAdType())) {
                idConfigs.add(config);
            }
        }

        // The check covers the whole list, so entries already present before this call suppress
        // the warning.
        if (idConfigs.isEmpty()) {
            Logger.warn("AdHelperConfigManager", "No enabled ID config found in adUnitConfig");
        }
    }

    public final void loadDynamicIds() {
        if (idConfigs.isEmpty()) {
            return;
        }

        List<String> tmp = OxAdConfigManager.getInstance().getDynamicIds(idConfigs);
        // A null or empty result leaves dynamicIds as it was instead of replacing it.
        if (tmp != null && !tmp.isEmpty()) {
            dynamicIds = tmp;
        }
    }

    public final void selectFloorId() {
        // Example with IDs X, Y, Z: when dynamic IDs exist the floor is X's ad ID, otherwise it is
        // Z's; an empty list leaves floorId unchanged.
        if (idConfigs.isEmpty()) {
            return;
        }

        // Set floorId based on whether dynamic IDs are available
        if (dynamicIds != null && !dynamicIds.isEmpty()) {
            // With dynamic IDs: use the first config as floor
            floorId = idConfigs.get(0).getAdId();

        } else {
            // Without dynamic IDs: use the last config as floor
            floorId = idConfigs.get(idConfigs.size() - 1).getAdId();
        }
    }

    public final void logInitialized() {
        // Locale.ENGLISH keeps the %d count in ASCII digits whatever the device locale.
        Logger.debug("AdHelperConfigManager", String.format(Locale.ENGLISH, "Config initialized - AdUnit: %s, Format: %s, FloorID: %s, DynamicIDs: %s, Total IDs: %d", getAdUnitLabel(), adUnitInfo.getPlacementId(), floorId, dynamicIds != null ? dynamicIds.toString() : "null", idConfigs.size()));
    }

    public final void registerConfigListener() {
        OxAdConfigManager.getInstance().addConfigChangeListener(configChangeListener);
    }

    public final String getAdUnitLabel() {
        return adUnitInfo.getAdType();
    }
}
