package com.adsdk.core;

import android.content.Context;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * @name AdNetworkSelector
 * @description Picks the first ConfigSegment that matches on the application
 *   context, and gathers the variable rule types of a list of segments.
 */
public final class AdNetworkSelector {

    public final Context appContext;

    public AdNetworkSelector(Context context) {
        // Keeping the application context avoids holding an Activity. A null context throws here.
        this.appContext = context.getApplicationContext();
    }

    /** iterate segments in order, returns the first that matches on the application context */
    public ConfigSegment findFirstAvailable(List<ConfigSegment> segments) {
        // List order sets priority. Returns null when the list is empty or nothing matches.
        if (segments == null || segments.isEmpty()) return null;

        for (ConfigSegment segment : segments) {
            if (segment != null && segment.isMatched(appContext)) {
                return segment;
            }
        }
        return null;
    }

    /** collect the variable rule types of all segments */
    public Set<String> collectAll(List<ConfigSegment> segments) {
        Set<String> types = new HashSet<>();
        if (segments == null || segments.isEmpty()) return types;

        for (ConfigSegment segment : segments) {
            // Null segments are skipped, and the set collapses duplicate types.
            if (segment != null) types.addAll(segment.getVariableRuleTypes());
        }
        return types;
    }
}
