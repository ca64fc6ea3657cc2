/*
 * Singleton that loads the ad config on a background thread, keeps the live state in
 * SnapshotProvider and answers config queries through AdConfigCache. init builds the instance, and
 * the constructor starts loading at once: load the snapshot, pick the first available segment,
 * store everything, start cache preloading, mark ready, start rule monitoring and tell the parse
 * listener on the main thread. Later, when RuleMonitor calls onNeedReevaluate, the segment is
 * picked again. If it changed, the default config is re-merged with the new segment, the caches
 * are rebuilt and change listeners are told. release tears all of this down.
 */
package com.adsdk.android.ads.config.adconfig;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.adsdk.core.AdConfig;
import com.adsdk.core.AdConfigCache;
import com.adsdk.core.AdEventLogger;
import com.adsdk.core.AdInfo;
import com.adsdk.core.AdLog;
import com.adsdk.core.AdNetworkConfig;
import com.adsdk.core.AdPlatformSelector;
import com.adsdk.core.AdUnitBaseConfig;
import com.adsdk.core.AdapterConfig;
import com.adsdk.core.AppUserValueConfig;
import com.adsdk.core.ConfigEntry;
import com.adsdk.core.ConfigSegment;
import com.adsdk.core.IdConfig;
import com.adsdk.core.RuleListener;
import com.adsdk.core.RuleMonitor;
import com.adsdk.core.ThresholdConfig;
import com.adsdk.android.ads.OxAdSdkManager;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class OxAdConfigManager implements RuleListener {

    public interface ConfigParseListener {
        void onConfigReady2();

        void onConfigFailed2(String error);
    }

    public interface ConfigChangeListener {
        void onConfigChanged(ConfigSegment segment, AdConfig config);
    }

    private static volatile OxAdConfigManager instance;

    private final ExecutorService mExecutorService;
    private final Handler mMainHandler;

    private final ConfigRepository mConfigRepository;
    private final SnapshotProvider mSnapshotProvider;
    private final ConfigChangeBus mChangeBus;
    private final AdPlatformSelector mSegmentEvaluator;
    private final AdConfigCache mQueryService;

    private final RuleMonitor mVariableRuleManager;

    /**
     * Throws until init has run and again after release; OxRemoteConfigHelper catches this to fall
     * back to defaults.
     */
    public static OxAdConfigManager getInstance() {
        if (instance != null) {
            return instance;
        }
        throw new IllegalStateException("OxAdConfig must be initialized first by calling init(context)");
    }

    /**
     * Repeated calls keep the existing instance and only replace the parse listener.
     */
    public static synchronized void init(Context context, ConfigParseListener listener) {
        if (instance == null) {
            instance = new OxAdConfigManager(context);
        }

        // Setting the listener after construction is enough even if loading has already finished:
        // setConfigParseListener sets the listener before reading ready, and onConfigReady sets
        // ready before reading the listener, so at least one of them posts onConfigReady2.
        instance.setConfigParseListener(listener);
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    public static synchronized void release() {
        if (instance != null) {
            // cleanup runs before the field is cleared, so getInstance keeps returning the
            // instance while it is being torn down.
            instance.cleanup();
            instance = null;
        }
    }

    /**
     * 私有构造函数
     */
    private OxAdConfigManager(Context context) {
        Context ctx = context.getApplicationContext();
        // These two threads are shared by the initial load, cache preloading and segment
        // re-evaluation.
        mExecutorService = Executors.newFixedThreadPool(2);
        mMainHandler = new Handler(Looper.getMainLooper());

        mConfigRepository = new ConfigRepository(ctx);
        mSnapshotProvider = new SnapshotProvider();
        mChangeBus = new ConfigChangeBus(mMainHandler);
        mSegmentEvaluator = new AdPlatformSelector(ctx);
        // The query cache reads from the same SnapshotProvider, so a config swapped in by a
        // re-merge is what later queries see once the caches are rebuilt.
        mQueryService = new AdConfigCache(mSnapshotProvider);

        // 初始化变量规则管理器
        mVariableRuleManager = RuleMonitor.getInstance(ctx);
        // Called last, because the background task uses every field assigned above.
        initConfig();
    }

    /**
     * 通知配置变更
     */
    private void notifyConfigChanged(ConfigSegment newSegment, AdConfig newConfig) {
        mChangeBus.notifyListeners(newSegment, newConfig);
    }

    private void initConfig() {
        mExecutorService.execute(() -> {
            try {
                ConfigRepository.ConfigSnapshot snapshot = mConfigRepository.loadSnapshot();
                // A null snapshot means the store had no primary config.
                if (snapshot == null || snapshot.getConfig() == null) {
                    onConfigFailed("Failed to load config from all cache levels");
                    return;
                }

                List<ConfigSegment> overlays = snapshot.getSegments();
                ConfigSegment bestOverlay = mSegmentEvaluator.pickFirstAvailable(overlays);
                // The stored primary config becomes the active config, and the default config is
                // kept as the base for later re-merges.
                mSnapshotProvider.storeSnapshot(snapshot.getConfig(), snapshot.getFallbackConfig(),
                        overlays, bestOverlay);

                // 初始配置就绪，先预加载缓存，再启动变量监听并通知
                preloadCaches();

                // Cache preloading is requested before ready is set, so ready is never flagged
                // ahead of that request.
                onConfigReady();

            } catch (Exception e) {
                onConfigFailed(e.getMessage());
            }
        });
    }

    /**
     * 配置加载完成
     */
    private void onConfigReady() {
        // ready is written before the listener is read (see the note at init).
        mSnapshotProvider.setReady(true);

        // 开始监听配置的变量规则
        startVariableRuleMonitoring();

        ConfigParseListener listener = mSnapshotProvider.getParseListener();
        if (listener != null) {
            // The callback always runs on the main thread, whichever thread finished loading.
            mMainHandler.post(() -> listener.onConfigReady2());
        }
    }

    /**
     * 配置加载失败
     */
    private void onConfigFailed(String error) {
        AdLog.error("Config loading failed: " + error);
        AdEventLogger.logEventIfAllowed("OxConfigParseFailed", new Bundle());

        // In debug mode the failure is thrown instead of reported, so the parse listener is never
        // called. When this is thrown inside initConfig's try block, the catch there calls this
        // method again, which logs and throws a second time out of the executor task.
        if (OxAdSdkManager.getInstance().isDebugEnabled()) {
            throw new RuntimeException("Config loading failed: " + error);
        } else {
            ConfigParseListener listener = mSnapshotProvider.getParseListener();
            if (listener != null) {
                mMainHandler.post(() -> listener.onConfigFailed2(error));
            }
        }
    }

    // 变量规则监听机制

    private void startVariableRuleMonitoring() {
        // 注册监听器
        mVariableRuleManager.addListener(this);

        // 从配置中收集所有变量规则类型
        Set<String> variableRuleTypes = collectVariableRuleTypesFromConfig();

        // 开始监听
        mVariableRuleManager.startMonitoring(variableRuleTypes);

        AdLog.debug("Variable rule monitoring started for rules: " + variableRuleTypes);
    }

    /**
     * Builds the set of rule types for RuleMonitor to watch. Only the mergeSourceSets result goes
     * into the set; the checks after it just log.
     */
    private Set<String> collectVariableRuleTypesFromConfig() {
        Set<String> ruleTypes = new HashSet<>();

        List<ConfigSegment> segments = mSnapshotProvider.getSegments();
        // With no segments the set stays empty and monitoring is started with nothing to watch.
        if (segments == null || segments.isEmpty()) {
            AdLog.debug("No segments found, skipping variable rule monitoring");
            return ruleTypes;
        }

        ruleTypes.addAll(mSegmentEvaluator.mergeSourceSets(segments));

        for (ConfigSegment segment : segments) {
            Set<String> segmentRules = segment.getVariableRuleTypes();
            if (!segmentRules.isEmpty()) {
                AdLog.debug("Segment " + segment.getId() + " has variable rules: " + segmentRules);
            }
        }

        if (ruleTypes.isEmpty() && hasRemoteSegments()) {
            AdLog.debug("No variable rules found in segments, but remote segments exist");
        }

        ConfigSegment matchedSegment = mSnapshotProvider.getMatchedSegment();
        if (matchedSegment != null) {
            Set<String> matchedRules = matchedSegment.getVariableRuleTypes();
            if (!matchedRules.isEmpty()) {
                AdLog.debug("Current matched segment has variable rules: " + matchedRules);
            }
        }

        if (ruleTypes.isEmpty()) {
            AdLog.debug("No variable rules found in any segment, monitoring disabled");
        }

        return ruleTypes;
    }

    private boolean hasRemoteSegments() {
        return mConfigRepository.hasRemoteSegments();
    }

    private void reevaluateSegments(String triggeredRule) {
        ConfigSegment oldSegment = mSnapshotProvider.getMatchedSegment();
        // The segment is picked from the same segment list that was stored at load time; only the
        // inputs the rules read have changed.
        ConfigSegment newSegment = mSegmentEvaluator.pickFirstAvailable(mSnapshotProvider.getSegments());

        // Compares by identity, so a different object with the same contents still counts as a
        // change and triggers a re-merge.
        boolean segmentChanged = oldSegment != newSegment;
        if (segmentChanged) {
            mSnapshotProvider.setMatchedSegment(newSegment);

            AdLog.debug(String.format("Segment match changed: oldSegment=%s, newSegment=%s",
                    oldSegment != null ? oldSegment.getId() : "null",
                    newSegment != null ? newSegment.getId() : "null"));

        }

        if (segmentChanged) {
            remergeConfigWithCurrentSegment();
        }
    }

    /**
     * Rebuilds the active config from the default config plus the current matched segment, then
     * swaps it in.
     */
    private void remergeConfigWithCurrentSegment() {
        AdLog.debug("Re-merging config with current segment");

        try {
            ConfigSegment matchedSegment = mSnapshotProvider.getMatchedSegment();
            AdConfig mergedConfig;

            if (matchedSegment != null) {
                // The merge always starts from the default config, not from the primary config
                // loaded at start-up.
                mergedConfig = mConfigRepository.mergeWithSegment(mSnapshotProvider.getDefaultConfig(), matchedSegment);
                AdLog.debug(String.format("Merged with segment: version=%s", matchedSegment.getId()));
            } else {
                // With no matched segment, the active config becomes a copy of the default config.
                mergedConfig = mConfigRepository.mergeWithSegment(mSnapshotProvider.getDefaultConfig(), null);
                AdLog.debug("No matched segment, using default config");
            }

            // A null result (no default config stored) leaves the previous active config in place
            // and notifies nobody.
            if (mergedConfig != null) {
                mSnapshotProvider.setAdConfig(mergedConfig);
                // The order matters: install the new config, drop the old caches, preload again,
                // then notify. Listeners therefore see the new config through getAdConfig, and
                // queries do not keep using caches built from the old one.
                clearCaches();
                preloadCaches();
                notifyConfigChanged(matchedSegment, mergedConfig);

                AdLog.debug("Config re-merged successfully with current segment");
            }

        } catch (Exception e) {
            // Failures are only logged, so the previous config stays active.
            AdLog.error("Re-merge config with segment failed: " + e.getMessage());
        }
    }

    /**
     * 预加载缓存
     */
    private void preloadCaches() {
        mQueryService.preloadCaches(mExecutorService);
    }

    /**
     * 清理缓存
     */
    private void clearCaches() {
        mQueryService.clearCaches();
    }

    /**
     * 清理资源
     */
    private void cleanup() {
        // Clearing the snapshot first makes isValid false and drops the parse listener before the
        // threads stop.
        mSnapshotProvider.reset();
        mChangeBus.clearListeners();

        if (mExecutorService != null) {
            try {
                mExecutorService.shutdown();
                // Waits up to 5 seconds for running tasks, then interrupts whatever is still
                // running.
                if (!mExecutorService.awaitTermination(5, TimeUnit.SECONDS)) {
                    mExecutorService.shutdownNow();
                }
            } catch (InterruptedException e) {
                mExecutorService.shutdownNow();
                // Restores the interrupt flag that the wait cleared.
                Thread.currentThread().interrupt();
            }
        }

        // Drops parse and change callbacks that were already posted but not yet run, so none fire
        // after release.
        mMainHandler.removeCallbacksAndMessages(null);

        mQueryService.reset();
        mConfigRepository.close();

        if (mVariableRuleManager != null) {
            // Unregisters before stopping, so a late rule change cannot reach a shut-down
            // executor.
            mVariableRuleManager.removeListener(this);
            mVariableRuleManager.stopMonitoring();
        }
    }

    // Public API methods

    /**
     * 设置配置解析监听器
     */
    public void setConfigParseListener(ConfigParseListener listener) {
        mSnapshotProvider.setParseListener(listener);
        // A listener set after loading finished still gets onConfigReady2, posted to the main
        // thread.
        if (mSnapshotProvider.isReady() && listener != null) {
            mMainHandler.post(() -> listener.onConfigReady2());
        }
    }

    /**
     * 添加配置变更监听器
     */
    public void addConfigChangeListener(ConfigChangeListener listener) {
        mChangeBus.addListener(listener);
    }

    /**
     * 移除配置变更监听器
     */
    public void removeConfigChangeListener(ConfigChangeListener listener) {
        mChangeBus.removeListener(listener);
    }

    /**
     * 移除所有配置变更监听器
     */
    public void removeAllConfigChangeListeners() {
        mChangeBus.clearListeners();
    }

    // Public API methods
    public AdConfig getAdConfig() {
        return mSnapshotProvider.getAdConfig();
    }

    public boolean isValid() {
        return mSnapshotProvider.getAdConfig() != null;
    }

    public ConfigSegment getCurrentMatchedSegment() {
        return mSnapshotProvider.getMatchedSegment();
    }

    public List<ConfigEntry> getAdUnits(String adDepth) {
        return mQueryService.getEntries(adDepth);
    }

    public AdUnitBaseConfig getAdUnitBaseConfig(String adType, String adUnit) {
        return mQueryService.getUnitGroup(adType, adUnit);
    }

    public List<IdConfig> getAdUnitIds(String adType, String adUnitId) {
        return mQueryService.getUnitsForAdUnit(adType, adUnitId);
    }

    public List<IdConfig> getIdsByPlatform(String adUnitId, String filter, String sourceName) {
        return mQueryService.getUnitsByType(adUnitId, filter, sourceName);
    }

    public List<IdConfig> queryIdConfigs(AdInfo adInfo) {
        return mQueryService.getUnitsForQuery(adInfo);
    }

    public IdConfig getIdConfigByAdType(List<IdConfig> adIdConfigs, String format) {
        return mQueryService.findUnitById(adIdConfigs, format);
    }

    public Map<String, ThresholdConfig> getUserValues() {
        Map<String, ThresholdConfig> tempMap = mQueryService.getActiveUnitMap();

        // On an empty map it requests a preload and then reads once more.
        if (!tempMap.isEmpty()) {
            return tempMap;
        }
        preloadCaches();
        return mQueryService.getActiveUnitMap();
    }

    public IdConfig getIdConfigById(String adUnitId) {
        return mQueryService.findUnit(adUnitId);
    }

    public boolean isFloorID(int applicationId, String adType, String adUnitId) {
        return mQueryService.isFloorId(applicationId, adType, adUnitId);
    }

    public List<String> getDynamicIds(List<IdConfig> idConfig) {
        return mQueryService.getPositiveIds(idConfig);
    }

    public String getDisabledCacheIdsString() {
        return mQueryService.getEnabledIdsCsv();
    }

    public List<IdConfig> getIdsByAdConfigQuery(String adType, String format, String adUnitId, String qws) {
        return mQueryService.getUnitsByTypeAndFilter(adType, format, adUnitId, qws);
    }

    // App config access methods
    /**
     * 获取地理同意状态
     */
    public int getGeoConsent() {
        AdConfig config = mSnapshotProvider.getAdConfig();
        // 0 is returned when no config or app section is loaded.
        return (config != null && config.getApp() != null) ? config.getApp().getGeoConsent() : 0;
    }

    /**
     * 获取包名
     */
    public String getPackageName() {
        AdConfig config = mSnapshotProvider.getAdConfig();
        return (config != null && config.getApp() != null) ? config.getApp().getPackageName() : "";
    }

    /**
     * 获取配置版本
     */
    public String getConfigVersion() {
        AdConfig config = mSnapshotProvider.getAdConfig();
        return (config != null && config.getApp() != null) ? config.getApp().getConfigVersion() : "";
    }

    /**
     * 获取媒体平台
     */
    public String getMediation() {
        AdConfig config = mSnapshotProvider.getAdConfig();
        if (config != null && config.getApp() != null && !TextUtils.isEmpty(config.getApp().getMediation())) {
            return config.getApp().getMediation();
        }
        // Both a missing and an empty mediation value fall back to the SDK's default platform.
        return OxAdSdkManager.getInstance().getDefaultMediationPlatform();
    }

    /**
     * 设置媒体平台
     */
    public void setMediation(String mediation) {
        AdConfig config = mSnapshotProvider.getAdConfig();
        if (config != null && config.getApp() != null) {
            // An existing value is never overwritten. An empty string counts as set here, even
            // though getMediation treats it as missing.
            if (config.getApp().getMediation() == null) {
                config.getApp().setMediation(mediation);
            }
        }
    }

    /**
     * 获取新用户天数
     */
    public int getDaysOfNewUser() {
        AdConfig config = mSnapshotProvider.getAdConfig();
        return (config != null && config.getApp() != null) ? config.getApp().getDaysOfNewUser() : 0;
    }

    /**
     * 获取深度用户等级
     */
    public int getDepthUserLevel() {
        AdConfig config = mSnapshotProvider.getAdConfig();
        // 400 when nothing is loaded, the same default as OxRemoteConfigHelper.getDepthUserLevel.
        return (config != null && config.getApp() != null) ? config.getApp().getDepthUserLevel() : 400;
    }

    /**
     * 获取事件级别
     */
    public int getEventLevel() {
        AdConfig config = mSnapshotProvider.getAdConfig();
        return (config != null && config.getApp() != null) ? config.getApp().getEventLevel() : 0;
    }

    public AppUserValueConfig getUserValueConfig() {
        AdConfig config = mSnapshotProvider.getAdConfig();
        return (config != null && config.getApp() != null) ? config.getApp().getUserValueConfig() : new AppUserValueConfig();
    }

    public AdapterConfig getAdapterConfig() {
        AdConfig config = mSnapshotProvider.getAdConfig();
        // A new AdapterConfig is returned only when no config is loaded. A loaded config with no
        // adapter section returns null, which getAdMobConfig and getMaxConfig check for.
        if (config == null) return new AdapterConfig();

        AdapterConfig adapterConfig;
        adapterConfig = config.getAdapter();
        return adapterConfig;
    }

    public AdNetworkConfig getAdMobConfig() {
        AdapterConfig adapterConfig = getAdapterConfig();
        // Never null: a new AdNetworkConfig stands in when the adapter or AdMob section is
        // missing, so getAdMobAppId can call it directly. getMaxConfig does the same.
        return (adapterConfig != null && adapterConfig.getAdmobConfig() != null) ? adapterConfig.getAdmobConfig() : new AdNetworkConfig();
    }

    public AdNetworkConfig getMaxConfig() {
        AdapterConfig adapterConfig = getAdapterConfig();
        return (adapterConfig != null && adapterConfig.getMaxConfig() != null) ? adapterConfig.getMaxConfig() : new AdNetworkConfig();
    }

    public String getAdMobAppId() {
        return getAdMobConfig().getAppId();
    }

    public String getMaxAppId() {
        return getMaxConfig().getAppId();
    }

    // RuleListener implementation
    @Override
    public void onRuleChanged(String ruleType, Object oldValue, Object newValue) {
        // Only logs; segment selection is driven by onNeedReevaluate.
        AdLog.debug(String.format("Rule %s changed: %s -> %s", ruleType, oldValue, newValue));
    }

    @Override
    public void onNeedReevaluate(String triggeredRule) {
        // Re-evaluation is moved onto the executor, so the RuleMonitor thread only queues it, and
        // failures are logged rather than thrown back.
        mExecutorService.execute(() -> {
            try {
                reevaluateSegments(triggeredRule);
            } catch (Exception e) {
                AdLog.error("Reevaluate segments failed: " + e.getMessage());
            }
        });
    }

    public List<String> getSupportedAdTypes() {
        return mQueryService.getAvailableAdTypes();
    }
}
