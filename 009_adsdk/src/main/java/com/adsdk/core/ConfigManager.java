/*
 * Builds the ad configuration from three layers: a one-entry in-memory cache, SharedPreferences
 * caches and the bundled asset "ad_sdk_config", plus a remote config string from
 * OxRemoteConfigHelper. loadConfig is the main path. A memory hit returns at once; otherwise it
 * loads the local config, overlays the stored remote default through mergeConfigs, swaps in a
 * newer remote version when one appears, then lets SegmentConfigMerger apply local and remote
 * segments and caches the result. Stored JSON always sits beside a version number, and a stored
 * pair whose versions disagree is wiped on read. Each JSON write to SharedPreferences runs on the
 * single-thread executor, which release shuts down.
 */
package com.adsdk.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.LruCache;

import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.config.OxRemoteConfigHelper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 配置管理器
 */
public class ConfigManager {

    /**
     * Keys into the "ox_ad_config_cache" preferences file. Each JSON entry has a matching version
     * entry: one pair for the default config and one for the remote config.
     */
    public enum CacheKey {
        DEFAULT_CONFIG_JSON("ad_config_json"),
        DEFAULT_CONFIG_VERSION("config_version"),
        DYNAMIC_SEGMENTS_JSON("dynamic_config_json"),
        DYNAMIC_SEGMENTS_VERSION("dynamic_config_version");

        public final String value;

        CacheKey(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Returns all four keys in declaration order, so clearSpCache(allKeys()) would remove
         * every cached entry.
         */
        public static CacheKey[] allKeys() {
            return new CacheKey[]{DEFAULT_CONFIG_JSON, DEFAULT_CONFIG_VERSION, DYNAMIC_SEGMENTS_JSON, DYNAMIC_SEGMENTS_VERSION};
        }
    }

    public final Context appContext;
    public final SharedPreferences prefs;
    /**
     * One worker thread, so queued saves run one at a time in submission order and never block the
     * caller.
     */
    public final ExecutorService executor; // 异步处理
    public final SegmentConfigMerger configMerger;

    // 内存缓存
    public final LruCache<String, AdConfig> memoryCache;
    /**
     * Parsed local config, filled from the asset file or from the SP default cache. Once it is
     * set, loadAssetsConfig returns it without reading the asset again.
     */
    public AdConfigParser.ParsedConfig assetsConfig;
    /**
     * Memoized parsed remote config. loadRemoteConfig returns it before touching SP, so whatever
     * stores new remote JSON also replaces or clears it.
     */
    public AdConfigParser.ParsedConfig remoteConfig;
    /**
     * Cached segment lists behind getLocalSegments and getRemoteSegments; null means not loaded
     * yet.
     */
    public List localSegments;
    public List remoteSegments;

    public ConfigManager(Context context) {
        // Keeping the application context means the manager does not retain an Activity passed in
        // as context.
        this.appContext = context.getApplicationContext();
        this.prefs = appContext.getSharedPreferences("ox_ad_config_cache", Context.MODE_PRIVATE);
        // LruCache counts entries by default, so capacity 1 holds exactly the single "ad_config"
        // entry this class stores.
        this.memoryCache = new LruCache<>(1);
        this.executor = Executors.newSingleThreadExecutor();
        this.configMerger = new SegmentConfigMerger(appContext);
    }

    /**
     * 获取配置合并器
     */
    public SegmentConfigMerger getConfigMerger() {
        return configMerger;
    }

    /**
     * Prefers the remote default as is, without merging it with the local one or applying
     * segments. Otherwise it returns the local default from assetsConfig or from a fresh asset
     * read. Any exception yields null.
     */
    public AdConfig getDefaultConfig() {
        try {
            AdConfigParser.ParsedConfig remote = loadRemoteConfig();
            if (remote != null && remote.getDefaultConfig() != null) {
                return remote.getDefaultConfig();
            }
            AdConfigParser.ParsedConfig local = assetsConfig != null ? assetsConfig : loadAssetsConfig();
            return local != null ? local.getDefaultConfig() : null;
        } catch (Exception e) {
            AdLog.error("Get default config failed: " + e.getMessage());
            return null;
        }
    }

    public AdConfig loadConfig() {
        AdLog.debug("Start loading config with three-level cache and segments merge");

        // A cached config counts only if it has both adapter and app (see getMemoryConfig);
        // anything else falls through to a full rebuild.
        AdConfig config = getMemoryConfig();
        if (config != null) {
            AdLog.debug("Config loaded from memory cache");
            return config;
        }

        // The local default is required: without it the method returns null even when a remote
        // config exists.
        AdConfigParser.ParsedConfig localconfig = loadLocalConfig();
        if (localconfig == null || localconfig.getDefaultConfig() == null) {
            AdLog.error("Failed to load local config");
            return null;
        }

        AdConfigParser.ParsedConfig remoteconfig = loadRemoteConfig();

        AdConfig defaultConfig = localconfig.getDefaultConfig();
        List remoteSegments = null;
        if (remoteconfig != null) {
            // Example: if the stored remote default has no adapter, the merged default takes the
            // remote fields plus the local adapter. The remote segments replace the null
            // placeholder.
            defaultConfig = mergeConfigs(localconfig.getDefaultConfig(), remoteconfig.getDefaultConfig());
            remoteSegments = remoteconfig.getSegments();
        }

        FreshRemoteConfig freshRemoteConfig = parseFreshRemoteConfig();
        // Only a version newer than the stored one gets here. It replaces the memoized
        // remoteConfig right away, while the SP write happens later on the executor.
        if (freshRemoteConfig != null && !TextUtils.isEmpty(freshRemoteConfig.json)) {
            try {
                AdConfigParser.ParsedConfig freshRemoteConfigParsed = parseRemoteConfig(freshRemoteConfig.json);
                if (freshRemoteConfigParsed != null) {
                    this.remoteConfig = freshRemoteConfigParsed;
                    saveRemoteConfigIfValid(freshRemoteConfig.json, freshRemoteConfig. version);
                    // Merged with the local default again, not with the result above, so the fresh
                    // remote fully replaces the stored remote's contribution.
                    defaultConfig = mergeConfigs(localconfig.getDefaultConfig(), freshRemoteConfigParsed.getDefaultConfig());
                    remoteSegments = freshRemoteConfigParsed.getSegments();
                    AdLog.debug("Fresh remote config applied");
                }
            } catch (Exception e) {
                AdLog.error("Failed to apply fresh remote config: " + e.getMessage());
            }
        }
        AdLog.debug("default Config " + defaultConfig);

        AdLog.debug("local Segment " + localconfig.getSegments());
        AdLog.debug("remote Segments " + (remoteSegments != null ? remoteSegments.toString() : ""));

        // Local segments always come from the local config, and remoteSegments is null when no
        // remote config was found. SegmentConfigMerger decides how the two lists combine.
        AdConfig mergedconfig = configMerger.applySegments(
                defaultConfig,
                localconfig.getSegments(),
                remoteSegments
        );

        if (mergedconfig != null) {
            // Overwrites the local default that loadLocalConfig may have put under the same
            // "ad_config" key. A save queued from the fresh-remote branch evicts this cache when
            // it runs, so the next call may rebuild once from the newly stored remote.
            cacheConfig(mergedconfig);

            if (OxAdSdkManager.getInstance().isDebugEnabled()) {
                int localcount = localconfig.getSegments() != null ? localconfig.getSegments().size() : 0;
                int remotecount = remoteSegments != null ? remoteSegments.size() : 0;
                AdLog.debug(String.format(Locale.ENGLISH, "Config merged: %d local segments, %d remote segments", localcount, remotecount));
            }
        }
        AdLog.debug(String.format(Locale.ENGLISH, "Merged Config \uff1a%s", mergedconfig));

        return mergedconfig;
    }


    /**
     * Only an empty string is filtered here. The JSON is parsed and checked again on the executor
     * before anything is stored.
     */
    public void saveRemoteConfigIfValid(String configJson, int myVersion) {
        if (TextUtils.isEmpty(configJson)) return;
        saveRemoteConfigAsync(configJson, myVersion);
    }

    /**
     * After shutdown the executor rejects further async saves, so queue none after release. SP
     * entries are kept, so a new instance starts from them.
     */
    public void release() {
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
        memoryCache.evictAll();
        clearSegmentsCache();
        assetsConfig = null;
        remoteConfig = null;
    }

    public List getLocalSegments() {
        // Returns a copy so callers cannot change the cached list. On a miss, the freshly loaded
        // list itself is returned.
        if (localSegments != null) return new ArrayList(localSegments);
        return loadLocalSegments();
    }

    public List getRemoteSegments() {
        if (remoteSegments != null) return new ArrayList(remoteSegments);
        return loadRemoteSegments();
    }

    /**
     * Remote segments come before local ones. The result is a new list, empty but never null.
     */
    public List getAllSegments() {
        List segments = new ArrayList();
        List remote = getRemoteSegments();
        if (remote != null && !remote.isEmpty()) segments.addAll(remote);
        List local = getLocalSegments();
        if (local != null && !local.isEmpty()) segments.addAll(local);
        return segments;
    }

    /**
     * Clearing remoteConfig too forces the next remote read back to SP. assetsConfig is kept, so
     * local segments reload without opening the asset file.
     */
    public void clearSegmentsCache() {
        localSegments = null;
        remoteSegments = null;
        remoteConfig = null;
        AdLog.debug("Segments cache cleared");
    }

    /**
     * Example: with stored version 3, incoming v4 is returned, v3 is ignored as unchanged and v2
     * as a rollback. With no stored version, the default 0 accepts any version of 1 or more.
     */
    public final FreshRemoteConfig parseFreshRemoteConfig() {
        try {
            String newremoteconfig = OxRemoteConfigHelper.getPrilaRenConfig();
            if (TextUtils.isEmpty(newremoteconfig))  return null;

            int version =  AdConfigParser.parseVersion(newremoteconfig);
            int cachedVersion = prefs.getInt(CacheKey.DYNAMIC_SEGMENTS_VERSION.getValue(), 0);
            if (version <= cachedVersion) {
                if (version == cachedVersion) {
                    AdLog.debug("Remote config version unchanged: v" + version);
                } else {
                    AdLog.warn(String.format(Locale.ENGLISH, "Remote config version rollback ignored: current v%d, new v%d", cachedVersion, version));
                }
                return null;
            }

            AdLog.debug(String.format(Locale.ENGLISH, "Fresh remote config found: v%d -> v%d", cachedVersion, version));
            return new FreshRemoteConfig(newremoteconfig, version);
        } catch (Exception e) {
            AdLog.error("Fetch fresh remote config failed: " + e.getMessage());
            return null;
        }
    }

    public final AdConfigParser.ParsedConfig loadRemoteConfig() {
        try {
            if (remoteConfig != null) return remoteConfig;

            String cachedConfigJson = loadRemoteConfigJson();
            if (TextUtils.isEmpty(cachedConfigJson)) return null;

            AdConfigParser.ParsedConfig parsed = parseRemoteConfig(cachedConfigJson);
            if (parsed == null) return null;

            remoteConfig = parsed;
            AdLog.debug("Remote config loaded from SP cache");
            return remoteConfig;
        } catch (Exception e) {
            AdLog.error("Load remote config failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Checks the stored JSON against its stored version before returning it. Every rejection
     * removes both keys, so a bad pair is not read again.
     */
    public final String loadRemoteConfigJson() {
        try {
            String remoteJson = prefs.getString(CacheKey.DYNAMIC_SEGMENTS_JSON.getValue(), "");
            if (TextUtils.isEmpty(remoteJson)) return "";

            int version = prefs.getInt(CacheKey.DYNAMIC_SEGMENTS_VERSION.getValue(), 0);
            int parsedVersion = AdConfigParser.parseVersion(remoteJson);
            // JSON whose own version is 0 or less is never accepted, whatever the stored version
            // says.
            if (parsedVersion <= 0) {
                AdLog.warn("Invalid remote config version in cached json, clearing remote cache");
                clearSpCache(CacheKey.DYNAMIC_SEGMENTS_JSON, CacheKey.DYNAMIC_SEGMENTS_VERSION);
                return "";
            }

            // Example of a missing stored version with valid JSON: JSON v5 and no stored int, so 5
            // is written back and the JSON is accepted.
            if (version <= 0) {
                prefs.edit().putInt(CacheKey.DYNAMIC_SEGMENTS_VERSION.getValue(), parsedVersion).apply();
                AdLog.debug("Backfilled missing remote config version from json: v" + parsedVersion);
                return remoteJson;
            }

            // Example: stored 4 with JSON v5 clears both keys and returns "".
            if (version != parsedVersion) {
                AdLog.warn(String.format(Locale.ENGLISH, "Remote cache version mismatch (sp=%d, json=%d), clearing remote cache", version, parsedVersion));
                clearSpCache(CacheKey.DYNAMIC_SEGMENTS_JSON, CacheKey.DYNAMIC_SEGMENTS_VERSION);
                return "";
            }
            return remoteJson;
        } catch (Exception e) {
            AdLog.error("Load remote config json from SP failed: " + e.getMessage());
            clearSpCache(CacheKey.DYNAMIC_SEGMENTS_JSON, CacheKey.DYNAMIC_SEGMENTS_VERSION);
            return "";
        }
    }

    public final AdConfigParser.ParsedConfig parseRemoteConfig(String configJson) {
        try {
            AdConfigParser.ParsedConfig parsed = AdConfigParser.parseConfig(configJson, true);
            if (parsed == null) return null;

            // Accepts a config with a default, or one with at least one segment. A config with
            // neither, or with only an empty segment list, gives null.
            if (parsed.getDefaultConfig() != null) return parsed;
            if (parsed.getSegments() != null && !parsed.getSegments().isEmpty()) return parsed;
            return null;
        } catch (Exception e) {
            AdLog.error("Parse remote config failed: " + e.getMessage());
            return null;
        }
    }

    public final AdConfig mergeConfigs(AdConfig localConfig, AdConfig remoteConfig) {
        // With no remote default, the local one is returned unchanged, possibly null.
        if (remoteConfig == null) return localConfig;
        // The remote config is the base. Only adapter and app fall back to the local values; every
        // other field comes from remote alone.
        AdConfig mergedConfig = ConfigCopier.copyAdConfig(remoteConfig);

        // If local is null as well, adapter or app stays null, and getMemoryConfig will reject
        // this config once cached.
        if (mergedConfig.getAdapter() == null && localConfig != null) {
            mergedConfig.setAdapter(ConfigCopier.copyAdapter(localConfig.getAdapter()));
        }
        if (mergedConfig.getApp() == null && localConfig != null) {
            mergedConfig.setApp(ConfigCopier.copyApp(localConfig.getApp()));
        }
        return mergedConfig;
    }

    public final void saveRemoteConfigAsync(String configJson, int version) {
        executor.execute(() -> {
            try {
                // Parsing is repeated on the worker thread so that invalid JSON never reaches SP.
                AdConfigParser.ParsedConfig parsed = parseRemoteConfig(configJson);
                if (parsed == null) {
                    AdLog.warn("No valid remote default/segments found, not saved to cache");
                    return;
                }

                int remoteSegmentCount = parsed.getSegments() != null ? parsed.getSegments().size() : 0;
                remoteConfig = parsed;

                // JSON and version go in one edit, so the pair stays consistent for
                // loadRemoteConfigJson.
                prefs.edit()
                        .putString(CacheKey.DYNAMIC_SEGMENTS_JSON.getValue(), configJson)
                        .putInt(CacheKey.DYNAMIC_SEGMENTS_VERSION.getValue(), version)
                        .apply();
                AdLog.debug("Remote config saved to SP cache: version=" + version + ", segments=" + remoteSegmentCount);

                // Evicting the merged config and the remote segment list makes the next loadConfig
                // or getRemoteSegments rebuild with the new remote data.
                memoryCache.evictAll();
                remoteSegments = null;
            } catch (Exception e) {
                AdLog.error("Save remote config to SP cache failed: " + e.getMessage());
            }
        });
    }

    public final AdConfig getMemoryConfig() {
        AdConfig config = memoryCache.get("ad_config");
        // A config missing adapter or app behaves as a cache miss.
        return (config != null && config.getAdapter() != null && config.getApp() != null) ? config : null;
    }

    public final void cacheConfig(AdConfig config) {
        memoryCache.put("ad_config", config);
    }

    /**
     * Order: memory cache, then SP default cache, then the asset file. The memory path wraps only
     * a default config, so its result carries no segments.
     */
    public final AdConfigParser.ParsedConfig loadLocalConfig() {
        AdLog.debug("Loading local config...");

        AdConfig memoryConfig = getMemoryConfig();
        if (memoryConfig != null) {
            AdLog.debug("Local config loaded from memory cache");
            AdConfigParser.ParsedConfig result = new AdConfigParser.ParsedConfig();
            result.setDefaultConfig(ConfigCopier.copyAdConfig(memoryConfig));
            return result;
        }

        String cachedJson = loadDefaultConfigJson();
        if (!TextUtils.isEmpty(cachedJson)) {
            AdLog.debug("Local config loaded from SP cache");
            AdConfigParser.ParsedConfig config = AdConfigParser.parseConfig(cachedJson, false);
            if (config != null && config.getDefaultConfig() != null) {
                // An SP hit also becomes assetsConfig, so later asset loads and local segments
                // reuse this parse without opening the file.
                cacheConfig(config.getDefaultConfig());
                assetsConfig = config;
                return config;
            }
        }

        AdLog.debug("Local config loaded from assets file");
        return loadAssetsConfig();
    }

    public final AdConfigParser.ParsedConfig loadAssetsConfig() {
        if (assetsConfig != null) {
            AdLog.debug("Assets config loaded from cache");
            return assetsConfig;
        }
        return parseAssetConfig("ad_sdk_config");
    }

    public final String loadDefaultConfigJson() {
        // Expected version 1 matches what saveDefaultConfigAsync writes; a stored pair with any
        // other version is cleared.
        return loadFromSpCache(CacheKey.DEFAULT_CONFIG_JSON, CacheKey.DEFAULT_CONFIG_VERSION, 1);
    }

    public final String loadFromSpCache(CacheKey cacheKey, CacheKey versionKey, int expectedVersion) {
        try {
            String cachedJson = prefs.getString(cacheKey.getValue(), "");
            if (TextUtils.isEmpty(cachedJson)) return "";

            int cachedVersion = prefs.getInt(versionKey.getValue(), 0);
            // A version mismatch, including a missing version read as 0, removes both keys and
            // reports a miss.
            if (cachedVersion != expectedVersion) {
                clearSpCache(cacheKey, versionKey);
                return "";
            }
            return cachedJson;
        } catch (Exception e) {
            AdLog.error("Load from SP cache failed: " + e.getMessage());
            clearSpCache(cacheKey, versionKey);
            return "";
        }
    }

    public final AdConfigParser.ParsedConfig parseAssetConfig(String fileName) {
        try (InputStream is = appContext.getAssets().open(fileName)) {
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            String json = new String(buffer, StandardCharsets.UTF_8);

            AdConfigParser.ParsedConfig parsed = AdConfigParser.parseConfig(json, false);
            // On a valid default: queue the JSON to SP so the next start reads it from there,
            // cache the default in memory and keep the parse. A parse without a default is still
            // returned, uncached.
            if (parsed != null && parsed.getDefaultConfig() != null) {
                saveDefaultConfigAsync(json);
                cacheConfig(parsed.getDefaultConfig());
                assetsConfig = parsed;
            }
            return parsed;
        } catch (Exception e) {
            AdLog.error("Loading config from assets failed: " + e.getMessage());
            // A missing asset, a read failure or a parse failure all give null.
            return null;
        }
    }

    public final void saveDefaultConfigAsync(String configJson) {
        executor.execute(() -> {
            try {
                prefs.edit()
                        .putString(CacheKey.DEFAULT_CONFIG_JSON.getValue(), configJson)
                        .putInt(CacheKey.DEFAULT_CONFIG_VERSION.getValue(), 1)
                        .apply();
                AdLog.debug("Default config saved to SP cache");
            } catch (Exception e) {
                AdLog.error("Save to SP cache failed: " + e.getMessage());
            }
        });
    }

    public final List loadLocalSegments() {
        // Starts empty, so failures return an empty list rather than null. localSegments is set
        // only when segments were found.
        List segments = new ArrayList();
        try {
            AdConfigParser.ParsedConfig localConfig = loadAssetsConfig();
            if (localConfig != null && localConfig.getSegments() != null) {
                segments = localConfig.getSegments();
                localSegments = new ArrayList(segments);
                AdLog.debug("Local segments loaded: " + segments.size() + " segments");
            } else {
                AdLog.debug("No local segments found");
            }
        } catch (Exception e) {
            AdLog.error("Load local segments failed: " + e.getMessage());
        }
        return segments;
    }

    public final List loadRemoteSegments() {
        List segments = new ArrayList();
        try {
            String configJson = loadRemoteConfigJson();
            if (!TextUtils.isEmpty(configJson)) {
                AdConfigParser.ParsedConfig parsed = parseRemoteConfig(configJson);
                if (parsed != null && parsed.getSegments() != null) {
                    segments = parsed.getSegments();
                    // Also memoizes the parse as remoteConfig, keeping it in step with the cached
                    // segments.
                    remoteConfig = parsed;
                    remoteSegments = new ArrayList(segments);

                    int version = prefs.getInt(CacheKey.DYNAMIC_SEGMENTS_VERSION.getValue(), 0);
                    AdLog.debug(String.format(Locale.ENGLISH, "Remote segments loaded: version=%d, segments=%d", version, segments.size()));
                } else {
                    AdLog.debug("No remote segments found in cache");
                }
            } else {
                AdLog.debug("Remote segments cache is empty");
            }
        } catch (Exception e) {
            AdLog.error("Load remote segments from cache failed: " + e.getMessage());
        }
        return segments;
    }

    /**
     * All removals share one editor and a single apply.
     */
    public final void clearSpCache(CacheKey... cacheKeys) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            for (CacheKey key : cacheKeys) {
                editor.remove(key.getValue());
            }
            editor.apply();
            AdLog.debug("SP cache cleared");
        } catch (Exception e) {
            AdLog.error("Clear SP cache failed: " + e.getMessage());
        }
    }

    /**
     * Remote JSON paired with the version parsed from it. parseFreshRemoteConfig builds one only
     * when that version is newer than the stored one.
     */
    public static final class FreshRemoteConfig {
        public final String json;
        public final int version;
        public FreshRemoteConfig(String json, int version) {
            this.json = json;
            this.version = version;
        }
    }
}
