package com.adsdk.android.ads.config.adconfig;

import android.content.Context;

import com.adsdk.core.AdConfig;
import com.adsdk.core.AdConfigCopier;
import com.adsdk.core.ConfigManager;
import com.adsdk.core.ConfigSegment;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads configs through ConfigManager and returns the parse results to OxAdConfigManager.
 */
public final class ConfigRepository {

    public final ConfigManager store;

    public ConfigRepository(Context context) {
        this.store = new ConfigManager(context.getApplicationContext());
    }

    /**
     * Load config through ConfigManager.
     * Returns null when no config could be loaded.
     */
    public ConfigLoadResult load() {
        // Null when the store yields no primary config. Every other field may still be null,
        // except segments.
        AdConfig primary = store.loadConfig();
        if (primary == null) {
            return null;
        }
        return new ConfigLoadResult(
                primary,
                store.getDefaultConfig(),
                store.getConfigVersionText(),
                store.getConfigSource(),
                store.getRemoteVersionText(),
                store.getResolvedDefaultVersion(),
                store.getAllSegments());
    }

    /** Returns whether remote segments are currently available. */
    public boolean hasSegments() {
        // Reads the remote segments only, while load takes all segments from the store.
        List<ConfigSegment> segments = store.getRemoteSegments();
        return segments != null && !segments.isEmpty();
    }

    /** Reset the underlying config store. */
    public void clear() {
        store.reset();
    }

    /** Merge default config with a matched segment. */
    public AdConfig mergeConfig(AdConfig defaultConfig, ConfigSegment segment) {
        // Without a base config there is nothing to merge, and the caller keeps its current
        // config.
        if (defaultConfig == null) {
            return null;
        }
        if (segment == null || segment.getMetadata() == null) {
            // With no segment or no segment metadata, a deep copy of the base is returned, so the
            // result never shares state with the base config.
            return AdConfigCopier.deepCopy(defaultConfig);
        }
        List<ConfigSegment> segments = new ArrayList<>();
        segments.add(segment);
        // The segment is merged as a list of one, with nothing passed as the second argument.
        return store.getMerger().resolve(defaultConfig, null, segments);
    }

    /** Release resources. */
    public void release() {
        store.release();
    }

    /** Carry parsed config, segments, and version metadata from ConfigManager. */
    public static final class ConfigLoadResult {
        public final AdConfig config;
        public final AdConfig fallbackConfig;
        public final String version;
        public final String source;
        public final String remoteVersion;
        public final String defaultVersion;
        public final List<ConfigSegment> segments;

        /**
         * The arguments are positional, and four of them are Strings. Callers must pass them in
         * exactly this order.
         */
        public ConfigLoadResult(
                AdConfig config,
                AdConfig fallbackConfig,
                String version,
                String source,
                String remoteVersion,
                String defaultVersion,
                List<ConfigSegment> segments) {
            this.config = config;
            this.fallbackConfig = fallbackConfig;
            this.version = version;
            this.source = source;
            this.remoteVersion = remoteVersion;
            this.defaultVersion = defaultVersion;
            // The list is copied on the way in, and null becomes an empty list. getSegments is
            // therefore never null, and the caller's list can change without affecting this
            // result.
            this.segments = segments != null ? new ArrayList<>(segments) : new ArrayList<>();
        }

        /** Return the loaded config. */
        public AdConfig getConfig() {
            return config;
        }

        /** Return the default config. */
        public AdConfig getFallbackConfig() {
            return fallbackConfig;
        }

        /** Return the config version string. */
        public String getVersion() {
            return version;
        }

        /** Return the config source. */
        public String getSource() {
            return source;
        }

        /** Return the remote config version. */
        public String getRemoteVersion() {
            return remoteVersion;
        }

        /** Return the default config version. */
        public String getDefaultVersion() {
            return defaultVersion;
        }

        /** Return a copy of the segments. */
        public List<ConfigSegment> getSegments() {
            // Returns a new list each call, so callers cannot change the stored segments.
            return new ArrayList<>(segments);
        }
    }
}
