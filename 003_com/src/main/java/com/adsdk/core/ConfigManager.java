/*
 * Produces the merged AdConfig the SDK uses by layering four sources: a process-wide LruCache, an
 * encrypted default JSON in SharedPreferences, a bundled asset file and a versioned remote
 * payload. The chosen default and both segment lists then go to SegmentConfigResolver. loadConfig
 * picks one of two branches. The review branch reads only the review asset and falls back to the
 * normal branch when that yields no default. The normal branch builds a local baseline, overlays
 * the cached remote default, and replaces it when fetchFreshRemoteConfig reports a strictly higher
 * version. Parsed layers, segment lists, configVersion and configSource are shared fields read by
 * the query methods and cleared by reset and release.
 */
package com.adsdk.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.LruCache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.config.adconfig.util.CipherUtil;
import com.adsdk.core.ConfigParser.RemoteConfig;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 广告配置管理器
 * <p>
 * 核心职责：加载、缓存、版本管理远程/本地广告配置，提供广告单元配置查询服务。
 * <p>
 * 三级缓存架构：
 * 1. 内存缓存（LruCache） -> 最快，进程内共享
 * 2. SharedPreferences 缓存 -> 持久化，进程重启后保留
 * 3. Assets 本地文件 -> 兜底方案
 * <p>
 * 版本管理策略：
 * - 远程配置有版本号，仅当新版本 > 本地版本时才覆盖
 * - 版本号存储在 SharedPreferences 中（key = DYNAMIC_SEGMENTS_VERSION）
 */
public class ConfigManager {
    /**
     * 配置键枚举，用于 SharedPreferences 读写
     * <p>
     * 注意：{@link #DEFAULT_CONFIG_VERSION} 和 {@link #DYNAMIC_SEGMENTS_VERSION}
     * 均为版本号字段，存储整型；而对应的 JSON 字段（{@link #DEFAULT_CONFIG_JSON} 和
     * {@link #DYNAMIC_SEGMENTS_JSON}）存储 JSON 字符串（加密失败时为明文）。
     */
    public enum ConfigKey {
        /**
         * Each constant maps to one SharedPreferences key; the JSON entries hold output of
         * encryptConfigPayload, and DEFAULT_CONFIG_VERSION is only ever written as 1 and read back
         * against an expected value of 1.
         */
        DEFAULT_CONFIG_JSON("ad_config_json"),
        DEFAULT_CONFIG_VERSION("config_version"),
        DYNAMIC_SEGMENTS_JSON("dynamic_config_json"),
        DYNAMIC_SEGMENTS_VERSION("dynamic_config_version");

        public final String key;

        ConfigKey(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        /**
         * Builds a new array on each call, so a caller may modify it without affecting the enum.
         */
        public static ConfigKey[] allKeys() {
            return new ConfigKey[]{DEFAULT_CONFIG_JSON, DEFAULT_CONFIG_VERSION, DYNAMIC_SEGMENTS_JSON, DYNAMIC_SEGMENTS_VERSION};
        }
    }

    /**
     * 内存缓存 key：默认配置
     */
    private static final String CACHE_KEY_AD_CONFIG = "ad_config";

    /**
     * 内存缓存 key：审核配置
     */
    private static final String CACHE_KEY_AD_CONFIG_REVIEW = "ad_config_review";

    /**
     * 本地 Assets 配置文件名（正式环境）
     */
    private static final String DEFAULT_CONFIG_FILE = "ad_sdk_config";

    /**
     * 本地 Assets 配置文件名（审核环境）
     */
    private static final String REVIEW_CONFIG_FILE = "ad_sdk_config_r";

    /**
     * The application context is kept instead of the caller's context, so holding this manager
     * does not keep an Activity alive.
     */
    public final Context appContext;
    /**
     * One private prefs file holds all four ConfigKey entries, shared by the default-JSON cache
     * and the remote-config cache.
     */
    public final SharedPreferences prefs;
    // 当前生效配置的版本号
    public volatile int configVersion;
    // 配置来源标记：memory / memory_review / sp / assets / assets_review / remote
    public volatile String configSource = "";
    // 内存缓存：{@code LruCache} 线程安全，支持并发读写
    public final LruCache<String, AdConfig> memoryCache = new LruCache<>(2);
    // 单线程池：用于 SP 写入等后台异步操作
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    // 各级配置层缓存：避免重复解析 JSON
    public ConfigParser.RemoteConfig assetsConfigCache;

    /**
     * Filled only by loadConfigFromAssets with isReview true; review data is never written to
     * prefs.
     */
    public ConfigParser.RemoteConfig reviewAssetsCache;

    /**
     * Set from prefs, from a fresh fetch or after a successful save; while non-null,
     * loadRemoteConfig returns it without rereading prefs.
     */
    public ConfigParser.RemoteConfig remoteConfigCache;

    // 广告单元合并器：处理本地/远程配置的合并逻辑
    public final SegmentConfigResolver merger;

    // 广告分段缓存
    public List localSegments;
    /**
     * Null means not yet loaded, which is distinct from an empty list; saveRemoteConfigToPrefs
     * nulls remoteSegments so the next getRemoteSegments reparses prefs.
     */
    public List remoteSegments;


    /**
     * Only context, prefs and merger are set up here; nothing is read until loadConfig or a query
     * method runs.
     */
    public ConfigManager(Context context) {
        this.appContext = context.getApplicationContext();
        this.prefs = appContext.getSharedPreferences("ox_ad_config_cache", Context.MODE_PRIVATE);
        this.merger = new SegmentConfigResolver(appContext);
    }

    /**
     * 加载配置的唯一入口方法
     * <p>
     * 决策逻辑：
     * 1. 判断是否处于审核模式 -> 分别走 {@link #loadReviewConfig()} / {@link #loadNormalConfig()}
     * 2. 每个分支内部独立实现三级缓存降级
     *
     * @return 合并后的完整 AdConfig，失败时返回 null
     */
    @Nullable
    public AdConfig loadConfig() {
        Logger.info("Start loading config with three-level cache and segments merge");
        // Review mode is checked on every call, so consecutive calls can switch branches; each
        // branch caches under its own memory key.
        return isReviewMode() ? loadReviewConfig() : loadNormalConfig();
    }

    /**
     * 加载正式环境配置
     * <p>
     * 加载流程分为四个阶段：
     * <ol>
     *   <li>内存缓存：最快路径</li>
     *   <li>本地配置加载：优先从 SP 缓存解析，未命中时降级到 Assets</li>
     *   <li>远程配置检查：若远程版本更新，立即合并生效</li>
     *   <li>合并与缓存更新：将远程与本地配置合并生成最终版本，缓存到内存</li>
     * </ol>
     * <p>
     * 合并策略：以远程 default 为主，缺失的 adapter/app 由本地 default 补齐
     */
    public final AdConfig loadNormalConfig() {
        // 第一级：内存缓存，最快路径
        AdConfig memoryConfig = getMemoryCachedConfig(false);
        // A memory hit skips the remote check entirely, so a newer remote version is only seen
        // after the normal entry is removed, for example by saveRemoteConfigToPrefs, reset or
        // release.
        if (memoryConfig != null) {
            Logger.info("Config loaded from memory cache");
            configSource = "memory";
            return memoryConfig;
        }

        // 第二级：本地配置（优先 SP，其次 Assets），作为远程的基线兜底
        RemoteConfig localConfig = loadLocalConfig();
        // Without a local default the method returns null even when a cached or fresh remote
        // default exists.
        if (localConfig == null || localConfig.getDefaultConfig() == null) {
            Logger.error("Failed to load local config");
            return null;
        }

        RemoteConfig currentRemoteConfig = loadRemoteConfig();
        ConfigResult localDefaultConfig = resolveDefaultConfigSource(false);
        // Version and source start from the local baseline: "sp" when a version-1 default JSON is
        // in prefs, otherwise "assets", and version 0 with "assets" when neither is readable.
        int resolvedVersion = localDefaultConfig != null ? localDefaultConfig.version : 0;
        String resolvedSource = localDefaultConfig != null ? localDefaultConfig.source : "assets";

        // With no cached remote, mergeConfigs hands back the local default object itself rather
        // than a copy.
        AdConfig resolvedDefault = mergeConfigs(
                localConfig.getDefaultConfig(),
                currentRemoteConfig != null ? currentRemoteConfig.getDefaultConfig() : null);

        // 已缓存的远程配置有有效版本时，以远程为来源
        if (currentRemoteConfig != null) {
            // getRemoteConfigVersion rereads and revalidates prefs, so a stored/JSON version
            // mismatch clears the remote keys here; a result of 0 keeps the local version and
            // source.
            int remoteVersion = getRemoteConfigVersion();
            if (remoteVersion > 0) {
                resolvedSource = "remote";
                resolvedVersion = remoteVersion;
            }
        }

        // 第三级：检查远程新版本
        // 正式环境默认在 config key 缺失或版本未变化时保留当前生效配置，
        // 仅当远程版本真实更新时才应用 fresh default/segments。
        RemoteConfigInfo freshRemoteConfig = fetchFreshRemoteConfig();
        // A non-null result means the remote version is strictly newer than the stored one, for
        // example stored 3 and remote 4; remote 3 or 2 yields null and the values chosen above
        // stand.
        if (freshRemoteConfig != null && !TextUtils.isEmpty(freshRemoteConfig.json)) {
            try {
                RemoteConfig freshConfig = parseRemoteConfig(freshRemoteConfig.json);
                if (freshConfig != null) {
                    // The fresh parse is cached before persisting, so it takes effect in memory
                    // even if the commit below fails.
                    remoteConfigCache = freshConfig;

                    // applyRemoteConfig commits payload and version synchronously and drops the
                    // normal memory entry; a false result only logs, and the merge below still
                    // uses the fresh config.
                    if (!applyRemoteConfig(freshRemoteConfig.json, freshRemoteConfig.version)) {
                        Logger.warn("Fresh remote config was applied in-memory but failed to persist");
                    }

                    // This replaces the earlier merge against the cached remote default with a
                    // merge against the fresh default.
                    resolvedDefault = mergeConfigs(localConfig.getDefaultConfig(), freshConfig.getDefaultConfig());
                    currentRemoteConfig = freshConfig;
                    resolvedVersion = freshRemoteConfig.version;
                    resolvedSource = "remote";
                    Logger.info("Fresh remote config applied");
                }
            } catch (Exception e) {
                // Any parse or save exception leaves the default, segments, version and source
                // chosen before the fetch in effect.
                Logger.error("Failed to apply fresh remote config: " + e.getMessage());
            }
        }

        Logger.info("default Config " + resolvedDefault);
        Logger.info("local Segment " + localConfig.getSegments());
        Logger.info("remote Segments " + (currentRemoteConfig != null && currentRemoteConfig.getSegments() != null ? currentRemoteConfig.getSegments().toString() : ""));

        // A null result from the resolver skips caching and state updates, so the next call runs
        // the whole path again.
        AdConfig mergedConfig = merger.resolve(resolvedDefault, localConfig.getSegments(), currentRemoteConfig != null ? currentRemoteConfig.getSegments() : null);
        if (mergedConfig != null) {
            // configVersion and configSource change only on a successful merge; a failed merge
            // keeps the values of the previous load.
            configVersion = resolvedVersion;
            configSource = resolvedSource;
            // The merged result overwrites any raw default that loadLocalConfig or
            // loadConfigFromAssets stored under the same key, and later calls return it at the
            // first step.
            putMemoryCachedConfig(mergedConfig, false);

            if (OxAdSdkManager.getInstance().isDebugEnabled()) {
                Logger.info(String.format(Locale.ENGLISH, "Config merged: %d local segments, %d remote segments",
                        localConfig.getSegments() != null ? localConfig.getSegments().size() : 0,
                        currentRemoteConfig != null && currentRemoteConfig.getSegments() != null ? currentRemoteConfig.getSegments().size() : 0));
            }
        }

        Logger.info(String.format(Locale.ENGLISH, "Merged Config ：%s", mergedConfig));
        return mergedConfig;
    }

    /**
     * 加载审核环境配置
     * <p>
     * 审核模式（ad_sdk_config_r）：
     * - 不从远程加载配置
     * - 仅使用本地审核配置资源
     * - 审核配置不可用时降级到正式环境配置
     * <p>
     * 缓存策略：与正式环境独立缓存（key 不同）
     */
    public final AdConfig loadReviewConfig() {
        // 第一级：审核专属内存缓存
        AdConfig memoryConfig = getMemoryCachedConfig(true);
        // The review entry is checked separately from the normal one; both fit at once in the
        // two-slot LruCache.
        if (memoryConfig != null) {
            Logger.info("Review config loaded from memory cache");
            configSource = "memory_review";
            return memoryConfig;
        }

        // 第二级：审核专属 Assets 配置兜底
        RemoteConfig reviewFallbackConfig = loadReviewAssetsConfig();
        // Remote data is ignored in review mode: the resolver receives null remote segments.
        if (reviewFallbackConfig != null && reviewFallbackConfig.getDefaultConfig() != null) {
            AdConfig resolvedConfig = merger.resolve(reviewFallbackConfig.getDefaultConfig(), reviewFallbackConfig.getSegments(), null);
            if (resolvedConfig != null) {
                // The version comes from rereading and parsing the review asset file, and is 0
                // when that file is empty.
                ConfigResult reviewDefaultConfig = resolveDefaultConfigSource(true);
                configVersion = reviewDefaultConfig != null ? reviewDefaultConfig.version : 0;
                configSource = "assets_review";
                putMemoryCachedConfig(resolvedConfig, true);
            }
            // A null from the resolver is returned as is, with no fallback; only a missing review
            // config or default leads to the normal branch.
            return resolvedConfig;
        }

        Logger.warn("Review mode enabled, but review config is unavailable. Fallback to normal config");
        // The normal branch caches under the normal key, so each later review call repeats the
        // review lookup before falling back again.
        return loadNormalConfig();
    }

    /**
     * 从远程配置源获取最新配置，并与本地版本比较判断是否有更新
     * <p>
     * 处理策略：
     * - 使用 {@link #decryptConfigPayload} 解密配置内容
     * - 仅当新版本号 > 本地已缓存版本时才视为有效更新
     * - 版本号不变视为重复拉取，直接跳过
     * - 版本号降级时拒绝更新
     *
     * @return 包含新版本号和原始 JSON 的 RemoteConfigInfo，无更新时返回 null
     */
    public final RemoteConfigInfo fetchFreshRemoteConfig() {
        try {
            // The raw payload may be an encrypted envelope; this raw form, not the decrypted text,
            // is returned and later persisted.
            String remoteJson = OxRemoteConfigHelper.getPrilaRenConfig();
            if (TextUtils.isEmpty(remoteJson)) {
                return null;
            }

            String mirrorShieldJson = decryptConfigPayload(remoteJson);
            int remoteVersion = ConfigParser.parseVersion(mirrorShieldJson);
            // sanitizeVersion turns a stored Integer.MAX_VALUE into 0, so in that case any
            // positive remote version counts as newer.
            int cachedVersion = sanitizeVersion(prefs.getInt(ConfigKey.DYNAMIC_SEGMENTS_VERSION.getKey(), 0));

            // Only a strictly newer version passes: with stored 5, remote 5 logs "unchanged" and
            // remote 4 logs a rollback, and both return null.
            if (remoteVersion <= cachedVersion) {
                if (remoteVersion != cachedVersion) {
                    Logger.warn(String.format(Locale.ENGLISH,
                            "Remote config version rollback ignored: current v%d, new v%d",
                            cachedVersion, remoteVersion));
                } else {
                    Logger.info("Remote config version unchanged: v" + remoteVersion);
                }
                return null;
            }

            Logger.info(String.format(Locale.ENGLISH, "Fresh remote config found: v%d -> v%d", cachedVersion, remoteVersion));
            return new RemoteConfigInfo(remoteJson, remoteVersion);
        } catch (Exception e) {
            // A failure is reported the same way as "no update", so loadNormalConfig keeps its
            // current values.
            Logger.error("Fetch fresh remote config failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * 加载 SP 缓存中的远程配置
     * <p>
     * 远程配置包含两部分：
     * - default：远程下发的默认广告单元配置
     * - segments：广告分段覆盖规则
     * <p>
     * 审核模式下不使用远程配置。
     *
     * @return 远程配置实例，无缓存或解析失败时返回 null
     */
    @Nullable
    public final RemoteConfig loadRemoteConfig() {
        // Review mode returns null even while remoteConfigCache is populated.
        if (isReviewMode()) {
            return null;
        }
        try {
            // Once set, the cache wins over prefs; prefs changes made outside
            // saveRemoteConfigToPrefs are not seen until clearSegmentCache or release nulls it.
            if (remoteConfigCache != null) {
                return remoteConfigCache;
            }

            String remoteJson = loadRemoteJsonFromPrefs();
            if (TextUtils.isEmpty(remoteJson)) {
                return null;
            }

            RemoteConfig remoteConfig = parseRemoteConfig(remoteJson);
            if (remoteConfig == null) {
                return null;
            }

            remoteConfigCache = remoteConfig;
            Logger.info("Remote config loaded from SP cache");
            return remoteConfig;
        } catch (Exception e) {
            Logger.error("Load remote config failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * 从 SP 读取远程配置 JSON
     * <p>
     * 校验 SP 中的版本号与 JSON 内版本号：JSON 版本无效或两者不一致时清除远程缓存；
     * SP 中缺少版本号时从 JSON 回填。
     */
    @Nullable
    public final String loadRemoteJsonFromPrefs() {
        try {
            String remoteJson = prefs.getString(ConfigKey.DYNAMIC_SEGMENTS_JSON.getKey(), "");
            if (TextUtils.isEmpty(remoteJson)) {
                return "";
            }

            // Read without sanitizeVersion, so the checks below use the raw stored int.
            int cachedVersion = prefs.getInt(ConfigKey.DYNAMIC_SEGMENTS_VERSION.getKey(), 0);
            String mirrorShieldJson = decryptConfigPayload(remoteJson);
            int parsedVersion = ConfigParser.parseVersion(mirrorShieldJson);

            // A cached payload whose decrypted version is 0 or less is dropped along with its
            // version key.
            if (parsedVersion <= 0) {
                Logger.warn("Invalid remote config version in cached json, clearing remote cache");
                clearPrefsKeys(ConfigKey.DYNAMIC_SEGMENTS_JSON, ConfigKey.DYNAMIC_SEGMENTS_VERSION);
                return "";
            }

            // A missing stored version is repaired from the JSON: JSON v7 with no stored int
            // writes 7 through the asynchronous apply() and returns the payload.
            if (cachedVersion <= 0) {
                prefs.edit()
                        .putInt(ConfigKey.DYNAMIC_SEGMENTS_VERSION.getKey(), parsedVersion)
                        .apply();
                Logger.info("Backfilled missing remote config version from json: v" + parsedVersion);
                return remoteJson;
            }

            // For example, sp=6 and json=7 clears both keys, so a later fetch of v7 counts as new
            // again.
            if (cachedVersion != parsedVersion) {
                Logger.warn(String.format(Locale.ENGLISH,
                        "Remote cache version mismatch (sp=%d, json=%d), clearing remote cache",
                        cachedVersion, parsedVersion));
                clearPrefsKeys(ConfigKey.DYNAMIC_SEGMENTS_JSON, ConfigKey.DYNAMIC_SEGMENTS_VERSION);
                return "";
            }

            // The stored string is returned still encrypted, so callers decrypt it again before
            // parsing.
            return remoteJson;
        } catch (Exception e) {
            // Any read or decrypt exception clears both remote keys, so the next load starts
            // without a remote layer.
            Logger.error("Load remote config json from SP failed: " + e.getMessage());
            clearPrefsKeys(ConfigKey.DYNAMIC_SEGMENTS_JSON, ConfigKey.DYNAMIC_SEGMENTS_VERSION);
            return "";
        }
    }

    /**
     * 解析远程配置 JSON 字符串
     * <p>
     * 校验规则：
     * - default 和 segments 不能同时为空（至少需要一个有效字段）
     * - default 为空时，segments 不能为空列表
     * <p>
     * 解密说明：解析前先解密
     */
    @Nullable
    public final RemoteConfig parseRemoteConfig(String json) {
        try {
            // The payload is decrypted before parsing; local sources call parseConfig with false
            // instead of true.
            RemoteConfig config = ConfigParser.parseConfig(decryptConfigPayload(json), true);
            if (config == null) {
                return null;
            }
            // A config with a default is accepted even without segments; one without a default
            // needs at least one segment.
            if (config.getDefaultConfig() != null) {
                return config;
            }
            if (config.getSegments() == null || config.getSegments().isEmpty()) {
                return null;
            }
            return config;
        } catch (Exception e) {
            Logger.error("Parse remote config failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * 合并远程配置与本地配置
     * <p>
     * 合并策略：
     * - 以远程 default 为主
     * - 远程缺失的字段（如 adapter）从本地 default 补齐
     * <p>
     * 注意：使用 {@link AdConfigCopier#deepCopy} 进行深拷贝，
     * 避免污染传入的原始配置对象
     *
     * @param localDefault  本地默认配置（兜底来源）
     * @param remoteDefault 远程默认配置（优先来源）
     */
    public final AdConfig mergeConfigs(AdConfig localDefault, AdConfig remoteDefault) {
        // No remote default returns localDefault itself, uncopied, which is null when localDefault
        // is null.
        if (remoteDefault == null) {
            return localDefault;
        }

        // Remote fields win wholesale: adapter and app are filled from local only when null, never
        // merged field by field.
        AdConfig merged = AdConfigCopier.deepCopy(remoteDefault);

        if (merged.getAdapter() == null && localDefault != null) {
            merged.setAdapter(AdConfigCopier.deepCopy(localDefault.getAdapter()));
        }

        if (merged.getApp() == null && localDefault != null) {
            merged.setApp(AdConfigCopier.deepCopy(localDefault.getApp()));
        }

        return merged;
    }

    /**
     * 将远程配置保存到 SP 缓存
     * <p>
     * JSON 与版本号在同一次 commit 中写入。
     * 写入完成后失效内存缓存和远程分段缓存，
     * 确保下次 loadConfig 能读取到最新远程配置
     */
    public final boolean saveRemoteConfigToPrefs(String json, int version) {
        try {
            // Validation comes first, so an unparseable payload never replaces the stored one.
            RemoteConfig config = parseRemoteConfig(json);
            if (config != null) {
                int segmentsCount = config.getSegments() != null ? config.getSegments().size() : 0;
                // An already-enveloped payload is stored unchanged; if encryption fails, the plain
                // text is stored.
                String encryptedPayload = encryptConfigPayload(json);
                // commit() is synchronous and writes JSON and version in one edit, which keeps the
                // pair consistent for loadRemoteJsonFromPrefs.
                boolean saved = prefs.edit()
                        .putString(ConfigKey.DYNAMIC_SEGMENTS_JSON.getKey(), encryptedPayload)
                        .putInt(ConfigKey.DYNAMIC_SEGMENTS_VERSION.getKey(), version)
                        .commit();
                if (!saved) {
                    Logger.error("Remote config commit returned false");
                    return false;
                }

                remoteConfigCache = config;
                Logger.info("Remote config saved to SP cache: version=" + version + ", segments=" + segmentsCount);

                // Only the normal memory entry is dropped; the review entry and localSegments
                // stay.
                memoryCache.remove(CACHE_KEY_AD_CONFIG);
                remoteSegments = null;
                return true;
            }

            Logger.warn("No valid remote default/segments found, not saved to cache");
        } catch (Exception e) {
            Logger.error("Save remote config to SP cache failed: " + e.getMessage());
        }
        return false;
    }

    /**
     * 从内存缓存读取配置
     * <p>
     * 审核配置与正式配置使用不同的 key；缺少 adapter 或 app 时视为未命中
     *
     * @param isReview 是否获取审核配置
     */
    @Nullable
    public final AdConfig getMemoryCachedConfig(boolean isReview) {
        String key = isReview ? CACHE_KEY_AD_CONFIG_REVIEW : CACHE_KEY_AD_CONFIG;
        AdConfig cached = memoryCache.get(key);
        // An entry lacking adapter or app counts as a miss, so the loaders go on to the next layer
        // instead of returning it.
        return (cached != null && cached.getAdapter() != null && cached.getApp() != null) ? cached : null;
    }

    /**
     * 将配置写入内存缓存
     */
    public final void putMemoryCachedConfig(AdConfig config, boolean isReview) {
        String key = isReview ? CACHE_KEY_AD_CONFIG_REVIEW : CACHE_KEY_AD_CONFIG;
        // With the default entry size of 1, capacity 2 holds the normal and review entries
        // together, so neither evicts the other.
        memoryCache.put(key, config);
    }

    /**
     * 加载本地基线配置
     * <p>
     * 优先级顺序：
     * 1. 内存缓存
     * 2. SharedPreferences 缓存的本地默认配置（{@link ConfigKey#DEFAULT_CONFIG_JSON}）
     * 3. Assets 本地文件兜底
     */
    @Nullable
    public final ConfigParser.RemoteConfig loadLocalConfig() {
        Logger.info("Loading local config...");

        // On a memory hit only a deep-copied default is wrapped; no segments are set on the
        // wrapper.
        AdConfig memoryCachedConfig = getMemoryCachedConfig(false);
        if (memoryCachedConfig != null) {
            Logger.info("Local config loaded from memory cache");
            ConfigParser.RemoteConfig memoryConfig = new RemoteConfig();
            memoryConfig.setDefaultConfig(AdConfigCopier.deepCopy(memoryCachedConfig));
            return memoryConfig;
        }

        // readDefaultConfigJson accepts the prefs JSON only with a stored version of 1; any other
        // value clears both default keys.
        String cachedJson = readDefaultConfigJson();
        if (!TextUtils.isEmpty(cachedJson)) {
            Logger.info("Local config loaded from SP cache");
            RemoteConfig cachedConfig = ConfigParser.parseConfig(decryptConfigPayload(cachedJson), false);
            // A prefs parse is also stored as assetsConfigCache, so loadAssetsConfig and
            // loadLocalSegments later return this prefs-derived config instead of reading the
            // asset file.
            if (cachedConfig != null && cachedConfig.getDefaultConfig() != null) {
                putMemoryCachedConfig(cachedConfig.getDefaultConfig(), false);
                assetsConfigCache = cachedConfig;
                return cachedConfig;
            }
        }

        // Reached when prefs are empty, when the version check fails, or when the prefs JSON
        // parses without a default.
        Logger.info("Local config loaded from assets file");
        return loadAssetsConfig();
    }

    @Nullable
    public final RemoteConfig loadAssetsConfig() {
        if (assetsConfigCache != null) {
            Logger.info("Assets config loaded from cache");
            return assetsConfigCache;
        }
        return loadConfigFromAssets(DEFAULT_CONFIG_FILE, false);
    }

    @Nullable
    public final RemoteConfig loadReviewAssetsConfig() {
        if (reviewAssetsCache != null) {
            Logger.info("Review assets config loaded from cache");
            return reviewAssetsCache;
        }
        return loadConfigFromAssets(REVIEW_CONFIG_FILE, true);
    }

    @Nullable
    public final String readDefaultConfigJson() {
        // Expected version 1 matches the constant written by saveDefaultConfigAsync.
        return readCachedJson(ConfigKey.DEFAULT_CONFIG_JSON, ConfigKey.DEFAULT_CONFIG_VERSION, 1);
    }

    /**
     * 从 SP 读取缓存的 JSON，若版本不匹配则清除相关缓存
     */
    @Nullable
    public final String readCachedJson(ConfigKey dataKey, ConfigKey versionKey, int expectedVersion) {
        try {
            String json = prefs.getString(dataKey.getKey(), "");
            if (TextUtils.isEmpty(json)) {
                return "";
            }
            int storedVersion = prefs.getInt(versionKey.getKey(), 0);
            // An exact match is required; a stored 0 with JSON present also clears both keys.
            if (storedVersion == expectedVersion) {
                return json;
            }
            clearPrefsKeys(dataKey, versionKey);
            return "";
        } catch (Exception e) {
            Logger.error("Load from SP cache failed: " + e.getMessage());
            clearPrefsKeys(dataKey, versionKey);
            return "";
        }
    }

    /**
     * 从 Assets 加载配置资源文件
     * <p>
     * 缓存策略：正式环境将解析后的默认配置写入 SP（异步），并存入内存缓存；审核环境仅内存缓存
     */
    @Nullable
    public final RemoteConfig loadConfigFromAssets(String fileName, boolean isReview) {
        ConfigParser.RemoteConfig config;
        try {
            String json = readAssetFile(fileName);
            if (TextUtils.isEmpty(json)) {
                return null;
            }

            String mirrorShieldJson = decryptConfigPayload(json);

            config = ConfigParser.parseConfig(mirrorShieldJson, false);

            // Only configs with a default are cached; a config without one is still returned,
            // uncached.
            if (config != null && config.getDefaultConfig() != null) {
                if (isReview) {
                    putMemoryCachedConfig(config.getDefaultConfig(), true);
                    reviewAssetsCache = config;
                } else {
                    // The decrypted text is queued for encrypted persistence, so the next process
                    // start can take the prefs path.
                    saveDefaultConfigAsync(mirrorShieldJson);
                    putMemoryCachedConfig(config.getDefaultConfig(), false);
                    assetsConfigCache = config;
                }
            }
        } catch (Exception e) {
            Logger.error("Loading config from assets failed: " + e.getMessage());
            return null;
        }

        return config;
    }

    /**
     * 从 Assets 目录读取文件内容（使用 try-with-resources 自动关闭流），按 UTF-8 解码
     */
    @NonNull
    public final String readAssetFile(String fileName) {
        try (InputStream is = appContext.getAssets().open(fileName)) {
            // available() gives the expected size; the loop keeps reading until that many bytes
            // arrive or the stream ends.
            int size = is.available();
            byte[] buffer = new byte[size];
            int position = 0;
            while (position < size) {
                int read = is.read(buffer, position, size - position);
                if (read < 0) {
                    break;
                }
                position += read;
            }
            if (position != size) {
                Logger.warn("Read assets file incomplete: " + fileName
                        + ", expected=" + size
                        + ", actual=" + position);
            }
            return new String(buffer, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // A missing file or I/O error yields an empty string, which every caller treats as
            // absent.
            Logger.error("Read assets file failed: " + e.getMessage());
            return "";
        }
    }

    /**
     * 解密配置 payload 为明文 JSON 字符串，失败时返回空字符串
     */
    @NonNull
    public final String decryptConfigPayload(String payload) {
        if (TextUtils.isEmpty(payload)) {
            return "";
        }
        // An empty result from the cipher helper is logged and turned into "", which parseVersion
        // and parseConfig then receive.
        String plainPayload = CipherUtil.decryptIfEnvelope(appContext, payload);
        if (TextUtils.isEmpty(plainPayload)) {
            Logger.error("Config decrypt failed or payload is empty");
            return "";
        }
        return plainPayload.trim();
    }

    @NonNull
    public final String encryptConfigPayload(String payload) {
        if (TextUtils.isEmpty(payload)) {
            return "";
        }
        // Already-enveloped payloads, such as a fetched remote payload, are returned unchanged, so
        // they are not encrypted twice.
        if (CipherUtil.isEnvelope(payload)) {
            return payload;
        }
        String encryptedPayload = CipherUtil.encrypt(appContext, payload);
        if (!TextUtils.isEmpty(encryptedPayload)) {
            return encryptedPayload;
        }

        Logger.warn("Config encryption failed, fallback to plain payload for cache compatibility");
        return payload;
    }

    /**
     * 异步将默认配置写入 SharedPreferences 缓存
     * <p>
     * 使用 {@link #executor} 执行
     */
    public final void saveDefaultConfigAsync(String json) {
        // The single-thread executor runs saves in submission order; once release has shut it
        // down, execute throws, and loadConfigFromAssets catches that as a load failure.
        executor.execute(() -> {
            try {
                String encryptedPayload = encryptConfigPayload(json);
                // apply() persists asynchronously; version 1 is the value readDefaultConfigJson
                // expects.
                prefs.edit()
                        .putString(ConfigKey.DEFAULT_CONFIG_JSON.getKey(), encryptedPayload)
                        .putInt(ConfigKey.DEFAULT_CONFIG_VERSION.getKey(), 1)
                        .apply();
                Logger.info("Default config saved to SP cache");
            } catch (Exception e) {
                Logger.error("Save to SP cache failed: " + e.getMessage());
            }
        });
    }

    @Nullable
    public final ConfigResult resolveDefaultConfigSource(boolean review) {
        if (review) {
            String assetJson = readAssetFile(REVIEW_CONFIG_FILE);
            if (!TextUtils.isEmpty(assetJson)) {
                return new ConfigResult(ConfigParser.parseVersion(decryptConfigPayload(assetJson)), "assets_review");
            }
            return null;
        }

        String cacheJson = readDefaultConfigJson();
        if (!TextUtils.isEmpty(cacheJson)) {
            return new ConfigResult(ConfigParser.parseVersion(decryptConfigPayload(cacheJson)), "sp");
        }

        String assetJson = readAssetFile(DEFAULT_CONFIG_FILE);
        if (TextUtils.isEmpty(assetJson)) {
            return null;
        }
        return new ConfigResult(ConfigParser.parseVersion(decryptConfigPayload(assetJson)), "assets");
    }

    public final int getRemoteConfigVersion() {
        // Returns 0 when prefs hold no valid remote pair; otherwise the JSON version, which the
        // call just checked against, or backfilled into, the stored int.
        String remoteJson = loadRemoteJsonFromPrefs();
        return TextUtils.isEmpty(remoteJson) ? 0 : ConfigParser.parseVersion(decryptConfigPayload(remoteJson));
    }

    public final int sanitizeVersion(int version) {
        // Integer.MAX_VALUE 视为无效版本，按 0 处理
        return version == Integer.MAX_VALUE ? 0 : version;
    }

    /**
     * 加载本地 Assets 配置中的广告分段并缓存到内存
     */
    public final List loadLocalSegments() {
        // Segments come through loadAssetsConfig, so they are prefs-derived when loadLocalConfig
        // filled assetsConfigCache from prefs.
        List localSegments = new ArrayList<>();
        try {
            RemoteConfig localConfig = loadAssetsConfig();
            if (localConfig != null && localConfig.getSegments() != null) {
                List segments = localConfig.getSegments();
                // The caller receives the config's own list, while the field keeps a separate
                // copy.
                localSegments = segments;
                this.localSegments = new ArrayList<>(segments);
                Logger.info("Local segments loaded: " + localSegments.size() + " segments");
            } else {
                Logger.info("No local segments found");
            }
        } catch (Exception e) {
            Logger.error("Load local segments failed: " + e.getMessage());
        }
        return localSegments;
    }

    /**
     * 加载远程广告单元配置
     * <p>
     * 从 SP 缓存读取远程配置并缓存到内存
     */
    public final List loadRemoteSegments() {
        List remoteSegments = new ArrayList<>();
        try {
            // Bypasses remoteConfigCache and reparses prefs on every call, then refreshes that
            // cache with the result.
            String remoteJson = loadRemoteJsonFromPrefs();
            if (!TextUtils.isEmpty(remoteJson)) {
                RemoteConfig remoteConfig = parseRemoteConfig(remoteJson);
                if (remoteConfig != null && remoteConfig.getSegments() != null) {
                    List segments = remoteConfig.getSegments();
                    remoteSegments = segments;
                    remoteConfigCache = remoteConfig;
                    this.remoteSegments = new ArrayList<>(segments);
                    int version = prefs.getInt(ConfigKey.DYNAMIC_SEGMENTS_VERSION.getKey(), 0);
                    Logger.info(String.format(Locale.ENGLISH, "Remote segments loaded: version=%d, segments=%d",
                            version, remoteSegments.size()));
                } else {
                    Logger.info("No remote segments found in cache");
                }
            } else {
                Logger.info("Remote segments cache is empty");
            }
        } catch (Exception e) {
            Logger.error("Load remote segments from cache failed: " + e.getMessage());
        }
        return remoteSegments;
    }

    /**
     * 批量清除指定 SP keys
     */
    public final void clearPrefsKeys(ConfigKey... keys) {
        try {
            // All removals go through one editor and one apply(), so the keys are removed
            // together.
            SharedPreferences.Editor editor = prefs.edit();
            for (ConfigKey key : keys) {
                editor.remove(key.getKey());
            }
            editor.apply();
            Logger.info("SP cache cleared");
        } catch (Exception e) {
            Logger.error("Clear SP cache failed: " + e.getMessage());
        }
    }

    /**
     * 判断当前是否处于审核模式
     */
    public final boolean isReviewMode() {
        try {
            // Any exception from the helper counts as normal mode.
            return OxRemoteConfigHelper.isAdSdkReviewing();
        } catch (Exception e) {
            Logger.error("Check review mode failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * 配置合并器
     */
    public SegmentConfigResolver getMerger() {
        return merger;
    }

    /**
     * 获取当前配置版本的展示文本
     * <p>
     * 动态文本：如 "3" 或 ""（SDK 未加载配置时）
     */
    @NonNull
    public String getConfigVersionText() {
        // For example, 3 gives "3", and 0 or a negative value gives "".
        return configVersion > 0 ? String.valueOf(configVersion) : "";
    }

    /**
     * 获取当前配置来源标记
     */
    @NonNull
    public String getConfigSource() {
        return configSource;
    }

    /**
     * 获取默认配置
     * <p>
     * 按审核/正式环境与远程状态分别返回默认配置。
     *
     * @return 默认配置；加载失败时返回 null
     */
    @Nullable
    public AdConfig getDefaultConfig() {
        // Unlike loadNormalConfig, this applies no segments and leaves configVersion and
        // configSource unchanged; loadAssetsConfig may read the asset file and store its default
        // under the normal memory key.
        try {
            if (isReviewMode()) {
                RemoteConfig reviewConfig = loadReviewAssetsConfig();
                return reviewConfig != null ? reviewConfig.getDefaultConfig() : null;
            }

            RemoteConfig remoteConfig = loadRemoteConfig();
            if (remoteConfig != null && remoteConfig.getDefaultConfig() != null) {
                RemoteConfig local = loadAssetsConfig();
                return mergeConfigs(local != null ? local.getDefaultConfig() : null, remoteConfig.getDefaultConfig());
            }

            RemoteConfig localConfig = assetsConfigCache != null
                    ? assetsConfigCache
                    : loadAssetsConfig();

            return localConfig != null ? localConfig.getDefaultConfig() : null;
        } catch (Exception e) {
            Logger.error("Get default config failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * 获取当前生效默认配置的版本号展示文本
     * <p>
     * - 审核环境：读取审核资源文件版本号
     * - 正式环境：优先读取远程动态配置缓存版本号，
     *   若远程无可用 default，则回退读取本地默认 JSON / assets 版本号
     *
     * @return 默认配置版本展示值，无有效版本时返回空字符串
     */
    @NonNull
    public String getResolvedDefaultVersion() {
        // Follows the same source order as getDefaultConfig; when a remote default exists but its
        // version is 0, the result is "" rather than the local version.
        try {
            if (isReviewMode()) {
                ConfigResult reviewDefaultConfig = resolveDefaultConfigSource(true);
                return reviewDefaultConfig != null && reviewDefaultConfig.version > 0
                        ? String.valueOf(reviewDefaultConfig.version)
                        : "";
            }

            RemoteConfig remoteConfig = loadRemoteConfig();
            if (remoteConfig != null && remoteConfig.getDefaultConfig() != null) {
                int remoteVersion = getRemoteConfigVersion();
                return remoteVersion > 0 ? String.valueOf(remoteVersion) : "";
            }

            ConfigResult localDefaultConfig = resolveDefaultConfigSource(false);
            return localDefaultConfig != null && localDefaultConfig.version > 0
                    ? String.valueOf(localDefaultConfig.version)
                    : "";
        } catch (Exception e) {
            Logger.error("Get resolved default config version failed: " + e.getMessage());
            return "";
        }
    }

    /**
     * 获取远程配置版本号的展示文本
     * <p>
     * 审核模式下返回空（远程配置不生效）
     */
    @NonNull
    public String getRemoteVersionText() {
        if (isReviewMode()) {
            return "";
        }

        // Goes through loadRemoteJsonFromPrefs, so a stored/JSON version mismatch clears the
        // remote keys as a side effect.
        int remoteVersion = getRemoteConfigVersion();
        return remoteVersion > 0 ? String.valueOf(remoteVersion) : "";
    }

    /**
     * Carries the raw payload and its already-parsed version from fetchFreshRemoteConfig to
     * loadNormalConfig.
     */
    public static final class RemoteConfigInfo {
        public final String json;
        public final int    version;

        public RemoteConfigInfo(String json, int version) {
            this.json = json;
            this.version = version;
        }
    }

    /**
     * 应用远程配置
     * <p>
     * 校验远程配置并保存到 SP 缓存
     *
     * @param json       远程配置 JSON
     * @param newVersion 新版本号
     */
    public boolean applyRemoteConfig(@NonNull String json, int newVersion) {
        // Empty JSON is rejected before parsing; otherwise the result is true only if the payload
        // parsed and the synchronous commit succeeded.
        if (TextUtils.isEmpty(json)) {
            return false;
        }

        return saveRemoteConfigToPrefs(json, newVersion);
    }

    /**
     * 关闭 Executor 并清空缓存
     */
    public void release() {
        if (executor != null && !executor.isShutdown()) {
            // shutdown() lets queued prefs writes finish but rejects new tasks, and the executor
            // is never recreated.
            executor.shutdown();
        }
        memoryCache.evictAll();
        clearSegmentCache();
        assetsConfigCache = null;
        reviewAssetsCache = null;
        remoteConfigCache = null;
        configVersion = 0;
        configSource = "";
    }

    /**
     * 获取本地配置中的广告分段列表
     * <p>
     * 审核环境返回审核配置中的分段；正式环境优先读内存缓存，未命中时从 Assets 配置加载
     */
    public List getLocalSegments() {
        if (isReviewMode()) {
            RemoteConfig reviewConfig = loadReviewAssetsConfig();
            return reviewConfig != null && reviewConfig.getSegments() != null
                    ? new ArrayList<>(reviewConfig.getSegments())
                    : new ArrayList<>();
        }

        if (localSegments != null) {
            return new ArrayList<>(localSegments);
        }

        return loadLocalSegments();
    }

    /**
     * 获取当前远程配置中的广告分段列表
     * <p>
     * 返回缓存中的远程配置，避免重复解析
     */
    public List getRemoteSegments() {
        if (isReviewMode()) {
            return new ArrayList<>();
        }

        if (remoteSegments != null) {
            return new ArrayList<>(remoteSegments);
        }
        return loadRemoteSegments();
    }

    /**
     * 获取完整的广告分段列表（远程 + 本地）
     */
    public List getAllSegments() {
        // Remote segments come first, then local; duplicates are kept, and in review mode only
        // review-asset segments appear.
        List allSegments = new ArrayList<>();

        List remoteSegments = getRemoteSegments();
        if (remoteSegments != null && !remoteSegments.isEmpty()) {
            allSegments.addAll(remoteSegments);
        }

        List localSegments = getLocalSegments();
        if (localSegments != null && !localSegments.isEmpty()) {
            allSegments.addAll(localSegments);
        }

        return allSegments;
    }

    /**
     * 清除广告分段缓存
     */
    @SuppressWarnings("unused")
    public void clearSegmentCache() {
        localSegments = null;
        remoteSegments = null;
        // Nulling remoteConfigCache forces the next loadRemoteConfig to reread and revalidate
        // prefs.
        remoteConfigCache = null;
        Logger.info("Segments cache cleared");
    }

    /**
     * 重置配置相关状态（不关闭 Executor）
     */
    @SuppressWarnings("unused")
    public void reset() {
        // Unlike release, this keeps the executor running; prefs are left untouched, so the next
        // load restarts from the prefs layer.
        memoryCache.evictAll();
        clearSegmentCache();
        assetsConfigCache = null;
        reviewAssetsCache = null;
        configVersion = 0;
        configSource = "";
    }

    /**
     * Pairs a parsed version with the source tag that loaders copy into configSource.
     */
    public static final class ConfigResult {
        public final int version;
        public final String source;

        public ConfigResult(int version, String source) {
            this.version = version;
            this.source = source;
        }
    }

}
