/*
 * Holds the ad-unit configuration and the list of ID configs for one placement, and derives the
 * floor ID and the dynamic ID list from them. The constructor registers a change listener with
 * OxAdConfigManager. initialize fills the state once, reloadConfig clears it and refills it from a
 * freshly fetched config, and release unregisters the listener. When the manager reports a change,
 * the listener reloads and then passes the new config and ID list to the WaterfallCallback, if one
 * is set.
 */
package com.adsdk.core;

import android.app.Activity;

import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.config.adconfig.OxAdConfigManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * 广告配置管理器
 * 负责配置初始化、刷新和 ID 选择逻辑
 */
public class AdConfigHelper {
    private static final String TAG = "AdHelperConfigManager";
    
    public final Activity activity;
    public final ReloadStrategy loader;
    /**
     * The list is stored as passed, not copied, so the clear and add calls here also change the
     * caller's list; a null argument becomes a new empty list.
     */
    public final List<IdConfig> idConfigs;
    public final PlacementParams adUnitInfo;
    public final boolean queryById;

    public AdUnitBaseConfig adUnitConfig;
    /**
     * These fields are volatile because the getters read them without taking the lock that
     * initialize and reloadConfig hold.
     */
    public volatile String floorId;
    public volatile List<String> dynamicIds;
    public boolean initialized = false;
    public WaterfallCallback listener;
    
    public AdConfigHelper(
            Activity activity,
            ReloadStrategy loader,
            List<IdConfig> idConfigs,
            AdUnitBaseConfig adUnitConfig,
            PlacementParams adUnitInfo
            , boolean queryById
    ) {
        this.activity = activity;
        this.loader = loader;
        this.idConfigs = idConfigs != null ? idConfigs : new ArrayList<>();
        this.adUnitConfig = adUnitConfig;
        this.adUnitInfo = adUnitInfo;
        this.queryById =queryById;
        // configChangeListener is a field initializer, and field initializers run before this
        // constructor body, so the reference registered here is not null.
        registerConfigListener();
    }
    
    /**
     * 初始化配置
     */
    public synchronized void initialize() {
        // Repeated calls do nothing until reloadConfig resets the flag.
        if (initialized) {
            AdLog.debug(TAG, "Config already initialized");
            return;
        }
        
        unloadAdUnitConfig();
        loadIdConfigs();
        
        initialized = true;
    }
    
    /**
     * 重新加载配置
     */
    public synchronized void reloadConfig() {
        // Each reset must come before initialize. Without resetting the flag, initialize returns
        // at once. Without clearing the list, loadIdConfigs would append to the old entries and
        // duplicate them.
        initialized = false;
        idConfigs.clear();
        floorId = null;
        dynamicIds = null;
        
        // 重新获取 AdUnitBaseConfig
        adUnitConfig = OxAdConfigManager.getInstance()
            .getAdUnitBaseConfig(adUnitInfo.getAdUnit(),adUnitInfo.getAdFormat());
        
        initialize();
    }
    
    /**
     * 释放资源
     */
    public void release() {
        OxAdConfigManager.getInstance().removeConfigChangeListener(configChangeListener);
        listener = null;
        AdLog.debug(TAG, "Config manager released");
    }
    
    // ========== Getters ==========
    
    public List<IdConfig> getIdConfigs() {
        // This is a read-only view of the live list, so it reflects later reloads rather than
        // being a snapshot.
        return Collections.unmodifiableList(idConfigs);
    }
    
    public AdUnitBaseConfig getAdUnitConfig() {
        return adUnitConfig;
    }
    
    public PlacementParams getAdUnitInfo() {
        return adUnitInfo;
    }
    
    public String getFloorId() {
        return floorId;
    }
    
    public List<String> getDynamicIds2() {
        // Returns a copy, or an empty list when no dynamic IDs were loaded, so callers never
        // receive null.
        return dynamicIds != null ? new ArrayList<>(dynamicIds) : new ArrayList<>();
    }
    
    public String getAdUnitName() {
        return adUnitInfo.getAdFormat();
    }
    
    public String getAdFormat() {
        return adUnitInfo.getAdUnit();
    }
    
    /**
     * 存在动态 ID 且底价 ID 不在其中时返回 true
     */
    public boolean needsFloorUpdate() {
        // Example: dynamicIds [a, b] with floorId c gives true; floorId a, or dynamicIds that are
        // null or empty, gives false.
        return dynamicIds != null && !dynamicIds.isEmpty() 
                && !dynamicIds.contains(floorId);
    }
    
    // ========== Setters ==========
    
    public void setListener(WaterfallCallback listener) {
        this.listener = listener;
    }
    
    // ========== Initialization ==========
    
    public final void unloadAdUnitConfig() {
        if (adUnitConfig != null) {
            loader.setConfig(adUnitConfig);
        }
    }
    
    public final void loadIdConfigs() {
        if(queryById){
            queryIdConfigs2();
        }else {
            loadIdConfigByAdType();
        }
        
        // Dynamic IDs and the floor ID are derived only when at least one ID config was found.
        // Otherwise floorId keeps its previous value, which is null right after reloadConfig.
        if (!idConfigs.isEmpty()) {
            loadDynamicIds();
            updateFloorId();
            
            logInitialized();
        }
    }

    public final void queryIdConfigs2() {
        AdInfo adInfo =buildQuery();
        List<IdConfig> idConfigs1 = OxAdConfigManager.getInstance().queryIdConfigs(adInfo);
        if(idConfigs1!=null && !idConfigs1.isEmpty()){
            // For banner and mrec only the last returned config is kept; other units keep all of
            // them in order.
            if(adUnitInfo.getAdUnit().equals("banner") || adUnitInfo.getAdUnit().equals("mrec")){
                idConfigs.add(idConfigs1.get(idConfigs1.size()-1));
            }else {
                idConfigs.addAll(idConfigs1);
            }
        }else {
            AdLog.warn(TAG,"No ID configs found for adUnitName: "+getAdUnitDisplayName());
        }
    }

    public final AdInfo buildQuery() {
        return new AdInfo.AdInfoBuilder()
                .setFormat(adUnitInfo.getAdUnit())
                .setAdapterName(adUnitInfo.getAdUnit())
                .setAdUnitId(getAdUnitDisplayName())
                .setPlacement(OxAdSdkManager.getInstance().getMediationPlatform(activity))
                .build();
    }
    
    public final void loadIdConfigByAdType() {
        if (adUnitConfig == null) {
            return;
        }
        
        IdConfig idConfig = OxAdConfigManager.getInstance()
            .getIdConfigByAdType(adUnitConfig.getIds(), adUnitInfo.getAdUnit());
        
        if (idConfig != null) {
            idConfigs.add(idConfig);
        } else {
            AdLog.warn(TAG, "No ID config found in adUnitConfig");
        }
    }
    
    public final void loadDynamicIds() {
        if (idConfigs.isEmpty()) {
            return;
        }
        
        List<String> ids = OxAdConfigManager.getInstance().getDynamicIds(idConfigs);
        // A null or empty result leaves dynamicIds unchanged instead of overwriting it.
        if (ids != null && !ids.isEmpty()) {
            this.dynamicIds = ids;
        }
    }
    
    public final void updateFloorId() {
        // Example: configs [A, B, C] give A's ID as the floor when dynamic IDs exist, and C's ID
        // otherwise.
        if (!idConfigs.isEmpty()) {
            // 有动态 ID 时使用第一个配置的 ID 作为基准 ID
            if (dynamicIds != null && !dynamicIds.isEmpty()) {
                floorId = idConfigs.get(0).getId();
            } else {
                // 否则使用最后一层级配置的基准 ID
                floorId = idConfigs.get(idConfigs.size() - 1).getId();
            }
        }
    }
    
    public final void logInitialized() {
        AdLog.debug(TAG, String.format(Locale.ENGLISH,
            "Config initialized - AdUnit: %s, Format: %s, FloorID: %s, DynamicIDs: %s, Total IDs: %d",
            getAdUnitDisplayName(),
            adUnitInfo.getAdUnit(),
            floorId,
            dynamicIds != null ? dynamicIds.toString() : "null",
            idConfigs.size()
        ));
    }
    
    // ========== Config Change Listener ==========
    
    public final OxAdConfigManager.ConfigChangeListener configChangeListener = ((manager, config) -> {
        AdLog.debug(TAG, "Configuration changed, reinitializing...");
        AdLog.debug(TAG,"Configuration changed, new config : "+config.toString());
        // reloadConfig is synchronized, but the callback below runs outside that lock and receives
        // a read-only view of the refreshed list.
        reloadConfig();
        if (listener != null) {
            listener.onLoaded(adUnitConfig, getIdConfigs());
        }
    });
    
    public final void registerConfigListener() {
        OxAdConfigManager.getInstance().addConfigChangeListener(configChangeListener);
    }
    
    public final String getAdUnitDisplayName() {
        return adUnitInfo.getAdFormat();
    }
}
