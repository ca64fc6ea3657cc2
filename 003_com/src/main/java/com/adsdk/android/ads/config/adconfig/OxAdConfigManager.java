/*
 * Runs the ad-config singleton: it loads config on a background pool, picks the first available
 * segment, stores everything in a shared runtime state and answers queries from that state through
 * a cache service. Startup goes load, segment match, applyConfig, cache preload, then ready, after
 * which it monitors the variable rules named by the segments. A rule change re-matches segments
 * and, when the match differs, re-merges the fallback config with the new segment, rebuilds caches
 * and notifies change listeners on the main thread. A completed remote fetch reloads the whole
 * config the same way. init must run before getInstance, and release stops the pool and drops the
 * instance.
 */
package com.adsdk.android.ads.config.adconfig;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.adsdk.core.AdAdapter;
import com.adsdk.core.AdConfig;
import com.adsdk.core.AdConfigCache;
import com.adsdk.core.AdEvents;
import com.adsdk.core.AdNetworkConfig;
import com.adsdk.core.AdNetworkSelector;
import com.adsdk.core.AdPair;
import com.adsdk.core.AdRequest2;
import com.adsdk.core.AdUnit;
import com.adsdk.core.AdUnitConfig;
import com.adsdk.core.AppUserValueConfig;
import com.adsdk.core.ConfigSegment;
import com.adsdk.core.IdConfig;
import com.adsdk.core.Logger;
import com.adsdk.core.RuleChangeListener;
import com.adsdk.core.RuleMonitor;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.config.OxRemoteConfigHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Ad config manager — Facade that delegates to internal components.
 * Logic lives in ConfigRepository, ConfigRuntimeState,
 * ConfigChangeBus, AdConfigCache, and AdNetworkSelector.
 */
public class OxAdConfigManager implements RuleChangeListener {

    /**
     * Change types passed to logConfigVersionState: "init" after the first load, "rule_changed"
     * after a rule-driven re-merge.
     */
    private static final String CONFIG_CHANGE_REASON_INIT = "init";
    private static final String CONFIG_CHANGE_REASON_RULE_CHANGED = "rule_changed";

    /**
     * Volatile so the unsynchronized read in getInstance sees the instance written inside the
     * synchronized init and release.
     */
    private static volatile OxAdConfigManager instance;

    // Internal components (delegation)
    private final ConfigRepository mConfigRepository;
    /**
     * The current config, fallback config, version strings, segment list, matched segment, parse
     * listener and ready flag are all read and written through this object, from pool threads and
     * callers alike.
     */
    private final ConfigRuntimeState mSnapshotProvider;
    private final ConfigChangeBus mChangeBus;
    /**
     * findFirstAvailable picks the matched segment from a list, and collectAll gathers the rule
     * types to monitor.
     */
    private final AdNetworkSelector mSegmentEvaluator;
    /**
     * Built over the runtime state, so its caches must be cleared and preloaded whenever the
     * primary config changes.
     */
    private final AdConfigCache mQueryService;

    // Infrastructure
    private final ExecutorService mExecutorService;
    private final Handler mMainHandler;

    // Variable rule manager
    private final RuleMonitor mVariableRuleManager;

    // ==================== Singleton ====================

    public static OxAdConfigManager getInstance() {
        // Before init, debug builds throw, while other builds log the fallback and return null, so
        // callers must cope with a null manager.
        if (instance == null) {
            if (OxAdSdkManager.getInstance().isDebugEnabled()) {
                throw new IllegalStateException("OxAdConfig must be initialized first by calling init(context)");
            } else {
                AdEvents.logSdkExceptionFallback("OxAdConfigManager.getInstance", "IllegalStateException",
                    "OxAdConfig must be initialized first by calling init(context)", "return null");
            }
        }
        return instance;
    }

    /**
     * A second call keeps the existing instance and its context but still replaces the parse
     * listener.
     */
    public static synchronized void init(Context context, ConfigParseListener listener) {
        if (instance == null) {
            instance = new OxAdConfigManager(context);
        }
        instance.setConfigParseListener(listener);
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * After release a later init builds a fresh instance, which loads config again.
     */
    public static synchronized void release() {
        if (instance != null) {
            instance.cleanup();
            instance = null;
        }
    }

    // ==================== Constructor ====================

    private OxAdConfigManager(Context context) {
        Context appContext = context.getApplicationContext();

        // Two threads are shared by the load, reload and re-evaluation tasks and by cache
        // preloading.
        mExecutorService = Executors.newFixedThreadPool(2);
        mMainHandler = new Handler(Looper.getMainLooper());

        mConfigRepository = new ConfigRepository(appContext);
        mSnapshotProvider = new ConfigRuntimeState();
        mChangeBus = new ConfigChangeBus(mMainHandler);
        mSegmentEvaluator = new AdNetworkSelector(appContext);
        mQueryService = new AdConfigCache(mSnapshotProvider);
        mVariableRuleManager = RuleMonitor.getInstance(appContext);

        // Only queues the load, so the constructor returns before any config exists and isValid
        // stays false until applyConfig runs.
        initConfig();
    }

    // ==================== Init flow ====================

    private void initConfig() {
        mExecutorService.execute(() -> {
            // Locks the same monitor as the synchronized reloadConfigFromRepository, so the first
            // load and a fetch-triggered reload never interleave.
            synchronized (this) {
            try {
                ConfigRepository.ConfigLoadResult result = mConfigRepository.load();
                // A null result means the repository loaded no primary config.
                if (result == null || result.getConfig() == null) {
                    onConfigFailed("Failed to load config from all cache levels");
                    return;
                }

                // Evaluate segments
                List<ConfigSegment> segments = result.getSegments();
                // May be null when no segment is available; applyConfig stores that null as the
                // matched segment.
                ConfigSegment matchedSegment = mSegmentEvaluator.findFirstAvailable(segments);

                mSnapshotProvider.applyConfig(
                    result.getConfig(),
                    result.getFallbackConfig(),
                    result.getVersion(),
                    result.getSource(),
                    result.getDefaultVersion(),
                    result.getRemoteVersion(),
                    segments,
                    matchedSegment
                );

                // Pre-parse caches
                preloadCaches();
                onConfigReady();
            } catch (Exception e) {
                onConfigFailed(e.getMessage());
            }
            }
        });
    }

    private void onConfigReady() {
        // Setting the flag is what lets setConfigParseListener fire onConfigReady2 at once for
        // listeners registered later.
        mSnapshotProvider.setEnabled(true);

        // Start variable rule monitoring
        startVariableRuleMonitoring();

        // The matched segment is reported with an empty rule type because no rule triggered this
        // change.
        reportConfigVersionState(CONFIG_CHANGE_REASON_INIT, mSnapshotProvider.getSettings(), "");

        ConfigParseListener listener = mSnapshotProvider.getListener();
        if (listener != null) {
            mMainHandler.post(() -> listener.onConfigReady2());
        }
    }

    private void onConfigFailed(String error) {
        Logger.error("Config loading failed: " + error);
        AdEvents.dispatchEvent("OxConfigParseFailed", new Bundle());
        // Outside debug mode a failure is only logged and passed to the listener; in debug mode it
        // throws on the pool thread.
        if (!OxAdSdkManager.getInstance().isDebugEnabled()) {
            AdEvents.logSdkExceptionFallback("OxAdConfigManager.onConfigFailed", "RuntimeException",
                "Config loading failed: " + error, "notify onConfigParseFailed");
            ConfigParseListener listener = mSnapshotProvider.getListener();
            if (listener != null) {
                mMainHandler.post(() -> listener.onConfigFailed2(error));
            }
            return;
        }
        throw new RuntimeException("Config loading failed: " + error);
    }

    // ==================== Variable Rule Monitoring ====================

    private void startVariableRuleMonitoring() {
        // Registers this manager before monitoring starts so the first rule callbacks are not
        // lost.
        mVariableRuleManager.addListener(this);

        Set<String> ruleTypes = collectVariableRuleTypesFromConfig();
        mVariableRuleManager.startMonitoring(ruleTypes);

        Logger.info("Variable rule monitoring started for rules: " + ruleTypes);
    }

    private void restartVariableRuleMonitoring() {
        // Stopping first replaces the monitored rule set with the one from the reloaded segments;
        // the listener added at start stays registered.
        mVariableRuleManager.stopMonitoring();

        Set<String> ruleTypes = collectVariableRuleTypesFromConfig();
        mVariableRuleManager.startMonitoring(ruleTypes);

        Logger.info("Variable rule monitoring restarted for rules: " + ruleTypes);
    }

    /**
     * The returned set comes only from collectAll; the later loops and checks only log, and an
     * empty segment list yields an empty set.
     */
    private Set<String> collectVariableRuleTypesFromConfig() {
        Set<String> allRuleTypes = new HashSet<>();
        List<ConfigSegment> units = mSnapshotProvider.getUnits();
        if (units == null || units.isEmpty()) {
            Logger.info("No segments found, skipping variable rule monitoring");
            return allRuleTypes;
        }

        allRuleTypes.addAll(mSegmentEvaluator.collectAll(units));

        for (ConfigSegment segment : units) {
            Set<String> segmentRules = segment.getVariableRuleTypes();
            if (!segmentRules.isEmpty()) {
                Logger.info("Segment " + segment.getSegmentId() + " has variable rules: " + segmentRules);
            }
        }

        // Asks the repository's store for remote segments, not the segment list held in the
        // runtime state.
        if (allRuleTypes.isEmpty() && hasRemoteSegments()) {
            Logger.info("No variable rules found in segments, but remote segments exist");
        }

        ConfigSegment settings = mSnapshotProvider.getSettings();
        if (settings != null) {
            Set<String> settingsRules = settings.getVariableRuleTypes();
            if (!settingsRules.isEmpty()) {
                Logger.info("Current matched segment has variable rules: " + settingsRules);
            }
        }

        if (allRuleTypes.isEmpty()) {
            Logger.info("No variable rules found in any segment, monitoring disabled");
        }

        return allRuleTypes;
    }

    private boolean hasRemoteSegments() {
        return mConfigRepository.hasSegments();
    }

    private void reevaluateSegments(String reason) {
        ConfigSegment oldSegment = mSnapshotProvider.getSettings();
        ConfigSegment newSegment = mSegmentEvaluator.findFirstAvailable(mSnapshotProvider.getUnits());

        // Compares by reference: a re-match that returns the same segment object changes nothing,
        // while a switch such as segment A to null stores null and re-merges with the fallback
        // config alone.
        if (oldSegment != newSegment) {
            mSnapshotProvider.setSettings(newSegment);
            Logger.info(String.format("Segment match changed: oldSegment=%s, newSegment=%s",
                oldSegment != null ? oldSegment.getSegmentId() : "null",
                newSegment != null ? newSegment.getSegmentId() : "null"));

            remergeConfigWithCurrentSegment(reason);
        }
    }

    private void remergeConfigWithCurrentSegment(String reason) {
        Logger.info("Re-merging config with current segment");

        try {
            ConfigSegment currentSegment = mSnapshotProvider.getSettings();
            AdConfig merged;

            if (currentSegment != null) {
                // Merges onto the fallback config rather than the current primary, so overrides
                // from a previously matched segment do not carry over.
                merged = mConfigRepository.mergeConfig(mSnapshotProvider.getBackupProvider(), currentSegment);
                Logger.info(String.format("Merged with segment: version=%s", currentSegment.getSegmentId()));
            } else {
                // No matched segment, use default config
                merged = mConfigRepository.mergeConfig(mSnapshotProvider.getBackupProvider(), null);
                Logger.info("No matched segment, using default config");
            }

            // merged is null only when there is no fallback config; the old primary config, caches
            // and listeners are then left as they were.
            if (merged != null) {
                mSnapshotProvider.setPrimaryProvider(merged);

                // Clear caches so they can be re-fetched with new config
                clearCaches();
                preloadCaches();

                // Notify segment-level listeners
                notifyConfigChanged(currentSegment, merged);

                // The reason is the rule type that triggered the re-evaluation.
                reportConfigVersionState(CONFIG_CHANGE_REASON_RULE_CHANGED, currentSegment, reason);
                Logger.info("Config re-merged successfully with current segment");
            }
        } catch (Exception e) {
            // The matched segment was already stored before the merge, so it stays updated even
            // when the merge throws.
            Logger.error("Re-merge config with segment failed: " + e.getMessage());
        }
    }

    private void notifyConfigChanged(ConfigSegment segment, AdConfig config) {
        mChangeBus.notifyListeners(segment, config);
    }

    // ==================== Cache management ====================

    private void preloadCaches() {
        mQueryService.preloadCaches(mExecutorService);
    }

    private void clearCaches() {
        mQueryService.clearCaches();
    }

    // ==================== Config reload ====================

    private synchronized void reloadConfigFromRepository() {
        mConfigRepository.clear();
        ConfigRepository.ConfigLoadResult result = mConfigRepository.load();
        // An empty reload keeps the previous state and caches, and no change listener is notified.
        if (result == null || result.getConfig() == null) {
            Logger.warn("Skip config reload because load result is empty");
            return;
        }

        List<ConfigSegment> segments = result.getSegments();
        ConfigSegment matchedSegment = mSegmentEvaluator.findFirstAvailable(segments);

        mSnapshotProvider.applyConfig(
            result.getConfig(),
            result.getFallbackConfig(),
            result.getVersion(),
            result.getSource(),
            result.getDefaultVersion(),
            result.getRemoteVersion(),
            segments,
            matchedSegment
        );

        clearCaches();
        preloadCaches();
        // Restarted after applyConfig so the monitored rules match the newly loaded segments.
        restartVariableRuleMonitoring();
        // Listeners receive the loaded primary config together with the newly matched segment.
        notifyConfigChanged(matchedSegment, result.getConfig());

        Logger.info("Config reloaded from repository");
    }

    private void reportConfigVersionState(String changeType, ConfigSegment segment, String ruleType) {
        // An absent segment is reported as an empty version string.
        String segmentVersion = segment != null ? segment.getSegmentId() : "";
        AdEvents.logConfigVersionState(
            mSnapshotProvider.getAdType(),
            segmentVersion,
            mSnapshotProvider.getExtraInfo(),
            mSnapshotProvider.getAdUnitName(),
            changeType,
            OxRemoteConfigHelper.isAdSdkReviewing(),
            ruleType
        );
    }

    // ==================== Lifecycle ====================

    private void cleanup() {
        mSnapshotProvider.reset();
        mChangeBus.clear();

        if (mExecutorService != null) {
            try {
                mExecutorService.shutdown();
                // Waits up to 5 seconds for queued load or re-evaluation tasks before interrupting
                // them.
                if (!mExecutorService.awaitTermination(5, TimeUnit.SECONDS)) {
                    mExecutorService.shutdownNow();
                }
            } catch (InterruptedException e) {
                mExecutorService.shutdownNow();
                // Restores the interrupt flag that awaitTermination cleared.
                Thread.currentThread().interrupt();
            }
        }
        // Drops ready, failed and change callbacks still queued for the main thread, so none
        // arrive after release.
        mMainHandler.removeCallbacksAndMessages(null);

        mQueryService.reset();
        mConfigRepository.release();

        if (mVariableRuleManager != null) {
            mVariableRuleManager.removeListener(this);
            mVariableRuleManager.stopMonitoring();
        }
    }

    // ==================== Public API ====================

    /**
     * Listener for config parsing status callbacks
     */
    public interface ConfigParseListener {
        void onConfigReady2();
        void onConfigFailed2(String error);
    }

    /** Set config parse status listener */
    public void setConfigParseListener(ConfigParseListener listener) {
        mSnapshotProvider.setListener(listener);
        // A listener set after loading finished gets onConfigReady2 posted right away instead of
        // waiting for another load.
        if (mSnapshotProvider.isEnabled() && listener != null) {
            mMainHandler.post(() -> listener.onConfigReady2());
        }
    }

    /** Config change listener */
    public interface ConfigChangeListener {
        void onConfigChanged(ConfigSegment segment, AdConfig config);
    }

    /** Add config change listener */
    public void addConfigChangeListener(ConfigChangeListener listener) {
        mChangeBus.addListener(listener);
    }

    public void removeConfigChangeListener(ConfigChangeListener listener) {
        mChangeBus.removeListener(listener);
    }

    public void removeAllConfigChangeListeners() {
        mChangeBus.clear();
    }

    /** Get AdConfig */
    public AdConfig getAdConfig() {
        // Null before the first load completes and after a failed load.
        return mSnapshotProvider.getPrimaryProvider();
    }

    /** Whether config is valid */
    public boolean isValid() {
        return mSnapshotProvider.getPrimaryProvider() != null;
    }

    /**
     * Notify that remote config fetch completed; reload and merge.
     */
    public void onRemoteConfigFetchCompleted() {
        // The reload takes the manager lock, so it waits for a running initial load to finish.
        mExecutorService.execute(() -> {
            try {
                reloadConfigFromRepository();
            } catch (Exception e) {
                Logger.error("Reload config after remote fetch failed: " + e.getMessage());
            }
        });
    }

    /** Get current matched segment */
    public ConfigSegment getCurrentMatchedSegment() {
        return mSnapshotProvider.getSettings();
    }

    /** Get ad units by ad type */
    public List<AdUnit> getAdUnits(String adType) {
        return mQueryService.getAdUnits(adType);
    }

    public AdUnitConfig getAdUnitBaseConfig(String adType, String adUnitName) {
        return mQueryService.getBaseConfig(adType, adUnitName);
    }

    public List<IdConfig> getAdUnitIds(String adType, String adUnitName) {
        return mQueryService.getAdList(adType, adUnitName);
    }

    public List<IdConfig> getIdsByPlatform(String adType, String adUnitName, String mediation) {
        return mQueryService.getAdListByNetwork(adType, adUnitName, mediation);
    }

    /** 查询广告配置 */
    public List<IdConfig> queryIdConfigs(AdRequest2 request) {
        return mQueryService.queryAds(request);
    }

    public List<AdUnitConfig> getAllAdUnitBaseConfigsWithInterval() {
        return mQueryService.getEnabledBaseConfigs();
    }

    /** Get ad item by ad type */
    public IdConfig getIdConfigByAdType(List<IdConfig> list, String adType) {
        return mQueryService.findAd(list, adType);
    }

    public Map<String, AdPair> getUserValues() {
        Map<String, AdPair> map = mQueryService.getActiveAdMap();
        // An empty map triggers a preload and a second read.
        if (!map.isEmpty()) {
            return map;
        }
        preloadCaches();
        return mQueryService.getActiveAdMap();
    }

    public IdConfig getIdConfigById(String id) {
        return mQueryService.getAd(id);
    }

    public boolean isFloorID(int eaValue, String adUnitName, String adType) {
        return mQueryService.isFloorId(eaValue, adUnitName, adType);
    }

    public List<String> getDynamicIds (List<IdConfig> adIds) {
        return mQueryService.getActiveIds(adIds);
    }

    public String getDisabledCacheIdsString() {
        return mQueryService.getEnabledIdsCsv();
    }

    public List<IdConfig> getIdsByAdConfigQuery(String adUnitName, String adType, String adSize, String adPos) {
        return mQueryService.getAdsByTypeAndNetwork(adUnitName, adType, adSize, adPos);
    }

    public int getGeoConsent() {
        AdConfig config = mSnapshotProvider.getPrimaryProvider();
        if (config != null && config.getApp() != null) {
            return config.getApp().getGeoConsent();
        }
        return 0;
    }

    public String getPackageName() {
        AdConfig config = mSnapshotProvider.getPrimaryProvider();
        if (config != null && config.getApp() != null) {
            return config.getApp().getPackageName();
        }
        return "";
    }

    /**
     * Version strings come through these accessors: getPlacementId gives the config version,
     * getAdUnitName the source, getAdType the default version and getExtraInfo the remote version,
     * the same pairing reportConfigVersionState uses.
     */
    public String getConfigVersion() {
        return mSnapshotProvider.getPlacementId();
    }

    public String getConfigSource() {
        return mSnapshotProvider.getAdUnitName();
    }

    public String getDefaultConfigVersion() {
        return mSnapshotProvider.getAdType();
    }

    public String getRemoteConfigVersion() {
        return mSnapshotProvider.getExtraInfo();
    }

    public String getAppVersion() {
        AdConfig config = mSnapshotProvider.getPrimaryProvider();
        if (config != null && config.getApp() != null) {
            return config.getApp().getAppVersion();
        }
        return "";
    }

    public String getMediation() {
        AdConfig config = mSnapshotProvider.getPrimaryProvider();
		if (config != null && config.getApp() != null && !TextUtils.isEmpty(config.getApp().getMediation())) {
			return config.getApp().getMediation();
		}
        // The SDK default mediation platform is used when there is no config, no app section, or a
        // null or empty mediation value.
        return OxAdSdkManager.getInstance().getDefaultMediationPlatform();
    }

    public void setMediation(String value) {
        AdConfig config = mSnapshotProvider.getPrimaryProvider();
		if (config != null && config.getApp() != null) {
            // Only a null mediation is filled in, written into the live primary config that other
            // readers share; an empty string is left as it is, so getMediation still returns the
            // default.
            if (config.getApp().getMediation() == null) {
                config.getApp().setMediation(value);
            }
        }
    }

    public int getDaysOfNewUser() {
        AdConfig config = mSnapshotProvider.getPrimaryProvider();
		if (config != null && config.getApp() != null) {
            return config.getApp().getDaysOfNewUser();
        }
        return 0;
    }

    public int getDepthUserLevel() {
        AdConfig config = mSnapshotProvider.getPrimaryProvider();
        if (config != null && config.getApp() != null) {
            return config.getApp().getDepthUserLevel();
        }
        return 400;
    }

    public int getEventLevel() {
        AdConfig config = mSnapshotProvider.getPrimaryProvider();
        if (config != null && config.getApp() != null) {
            // The raw value is returned here; OxRemoteConfigHelper.getEventLevel maps -1 to 0.
            return config.getApp().getEventLevel();
        }
        return 0;
    }

    public AppUserValueConfig getUserValueConfig() {
        AdConfig config = mSnapshotProvider.getPrimaryProvider();
        if (config != null && config.getApp() != null) {
            return config.getApp().getUserValueConfig();
        }
        // A new default object is returned rather than null, and changes to it do not reach the
        // config.
        return new AppUserValueConfig();
    }

    public AdAdapter getAdapterConfig() {
        AdConfig config = mSnapshotProvider.getPrimaryProvider();
        if (config == null) {
            return new AdAdapter();
        }
        // A loaded config can still return a null adapter, which getAdMobConfig and getMaxConfig
        // turn into empty network configs.
        return config.getAdapter();
    }

    public AdNetworkConfig getAdMobConfig() {
        AdAdapter adapter = getAdapterConfig();
        if (adapter != null && adapter.getAdMob() != null) {
            return adapter.getAdMob();
        }
        return new AdNetworkConfig();
    }

    public AdNetworkConfig getMaxConfig() {
        AdAdapter adapter = getAdapterConfig();
        if (adapter != null && adapter.getMax() != null) {
            return adapter.getMax();
        } else {
            return new AdNetworkConfig();
        }
    }

    public String getAdMobAppId() {
        return getAdMobConfig().getAppId();
    }

    public String getMaxAppId() {
        return getMaxConfig().getAppId();
    }

    /** Get supported ad types */
    public List<String> getSupportedAdTypes() {
        return mQueryService.getAdFormats();
    }

    // ==================== RuleChangeListener ====================

    @Override
    public void onRuleChanged(String ruleType, Object oldValue, Object newValue) {
        // Only logs the change; segment re-evaluation arrives separately through onNeedReevaluate.
        Logger.info(String.format("Rule %s changed: %s -> %s", ruleType, oldValue, newValue));
    }

    @Override
    public void onNeedReevaluate(String ruleType) {
        // Re-evaluation runs on the pool rather than on the monitor's calling thread, and its
        // failures are only logged.
        mExecutorService.execute(() -> {
            try {
                reevaluateSegments(ruleType);
            } catch (Exception e) {
                Logger.error("Reevaluate segments failed: " + e.getMessage());
            }
        });
    }
}
