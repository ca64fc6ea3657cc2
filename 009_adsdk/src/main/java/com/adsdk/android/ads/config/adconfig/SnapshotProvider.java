/*
 * Holds the live config state shared by OxAdConfigManager and AdConfigCache: the active and
 * default configs, the segment list, the matched segment, the ready flag and the parse listener.
 * Each field is volatile, so a value written on the loading or re-evaluation thread is visible to
 * readers on other threads. The fields are not updated together as one unit.
 */
package com.adsdk.android.ads.config.adconfig;

import com.adsdk.core.AdConfig;
import com.adsdk.core.ConfigSegment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SnapshotProvider {
    public volatile OxAdConfigManager.ConfigParseListener parseListener;
    public volatile boolean ready;

    public volatile AdConfig adConfig;
    public volatile AdConfig defaultConfig;
    public volatile ConfigSegment matchedSegment;
    /**
     * Starts as an empty list rather than null, so getSegments never returns null.
     */
    public volatile List<ConfigSegment> segments = Collections.emptyList();

    public void setParseListener(OxAdConfigManager.ConfigParseListener listener) {
        this.parseListener = listener;
    }

    public OxAdConfigManager.ConfigParseListener getParseListener() {
        return parseListener;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void storeSnapshot(AdConfig config,
                       AdConfig fallback,
                       List<ConfigSegment> overlaySegments,
                       ConfigSegment primaryOverlay) {
        // adConfig is written last. Because the writes are volatile, a reader that sees the new
        // adConfig also sees the default config, segments and matched segment stored before it.
        this.defaultConfig = fallback;
        setSegments(overlaySegments);
        this.matchedSegment = primaryOverlay;
        this.adConfig = config;
    }

    public void setMatchedSegment(ConfigSegment segment) {
        this.matchedSegment = segment;
    }

    public void setAdConfig(AdConfig config) {
        this.adConfig = config;
    }

    public AdConfig getAdConfig() {
        return adConfig;
    }

    public AdConfig getDefaultConfig() {
        return defaultConfig;
    }

    public List<ConfigSegment> getSegments() {
        return segments;
    }

    public ConfigSegment getMatchedSegment() {
        return matchedSegment;
    }

    /**
     * Puts every field back to its start-up value, including the empty segment list, so
     * getSegments stays non-null after release.
     */
    public void reset() {
        parseListener = null;
        ready = false;
        adConfig = null;
        defaultConfig = null;
        matchedSegment = null;
        segments = Collections.emptyList();
    }

    public final void setSegments(List<ConfigSegment> overlays) {
        // Null and empty input both become the shared empty list.
        if (overlays == null || overlays.isEmpty()) {
            segments = Collections.emptyList();
            return;
        }
        // Stored as an unmodifiable copy, so neither the caller's list nor readers of getSegments
        // can change the stored segments.
        segments = Collections.unmodifiableList(new ArrayList<>(overlays));
    }
}
