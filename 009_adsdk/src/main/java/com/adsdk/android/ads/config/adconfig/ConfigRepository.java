/*
 * Wraps ConfigManager to load the stored ad config, its default config and its segments as one
 * ConfigSnapshot, and to merge a base config with a single segment. OxAdConfigManager loads the
 * snapshot once at start-up and calls mergeWithSegment whenever the matched segment changes; close
 * releases the store.
 */
package com.adsdk.android.ads.config.adconfig;

import android.content.Context;

import com.adsdk.core.AdConfig;
import com.adsdk.core.ConfigCopier;
import com.adsdk.core.ConfigManager;
import com.adsdk.core.ConfigSegment;

import java.util.ArrayList;
import java.util.List;

public final class ConfigRepository {

    public final ConfigManager store;

    public ConfigRepository(Context context) {
        // The store always receives the application context.
        this.store = new ConfigManager(context.getApplicationContext());
    }

    public ConfigSnapshot loadSnapshot() {
        AdConfig primary = store.loadConfig();
        // A missing primary config makes the whole snapshot null; the default config and segments
        // are not loaded in that case.
        if (primary == null) {
            return null;
        }

        return new ConfigSnapshot(
                primary,
                store.getDefaultConfig(),
                store.getAllSegments()
        );
    }

    public boolean hasRemoteSegments() {
        List<?> remoteSegments = store.getRemoteSegments();
        return remoteSegments != null && !remoteSegments.isEmpty();
    }

    public AdConfig mergeWithSegment(AdConfig baseConfig,
                              ConfigSegment overlay) {
        if (baseConfig == null) {
            return null;
        }
        
        // 如果没有overlay或overlay的owner为null，返回base配置的拷贝
        if (overlay == null || overlay.getOwner() == null) {
            // Even with nothing to merge, a copy is returned, so the caller never shares the base
            // object.
            return ConfigCopier.copyAdConfig(baseConfig);
        }
        
        // 如果有有效的overlay，执行合并
        List<ConfigSegment> overlaySegments = new ArrayList<>();
        overlaySegments.add(overlay);
        // The single segment is passed as a one-element list, with null in the middle argument.
        return store.getConfigMerger().mergeConfigs(baseConfig, null, overlaySegments);
    }

    public void close() {
        store.release();
    }

    public static final class ConfigSnapshot {
        public final AdConfig config;
        public final AdConfig fallbackConfig;
        public final List<ConfigSegment> segments;

        public ConfigSnapshot(AdConfig fullConfig,
                       AdConfig defaultConfig,
                       List<ConfigSegment> overlays) {
            this.config = fullConfig;
            this.fallbackConfig = defaultConfig;
            // The segment list is copied on the way in, and a null list becomes empty.
            this.segments = overlays != null ? new ArrayList<>(overlays) : new ArrayList<>();
        }

        public AdConfig getConfig() {
            return config;
        }

        public AdConfig getFallbackConfig() {
            return fallbackConfig;
        }

        public List<ConfigSegment> getSegments() {
            // Returns a fresh copy on every call, so callers cannot change the stored list.
            return new ArrayList<>(segments);
        }
    }
}
