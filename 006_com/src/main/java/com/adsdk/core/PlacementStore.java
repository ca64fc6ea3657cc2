/*
 * Keeps one AdQueue per unit id for a single placement, creating each queue the first time its id
 * is asked for.
 */
package com.adsdk.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlacementStore {

    public final Map entries = new HashMap<String, AdQueue>();
    public final String placement;

    public PlacementStore(String placement) {
        this.placement = placement;
    }

    public synchronized List getAds(String unitId) {
        List list = new ArrayList<>();
        // A null unit id returns a new empty list and creates no queue.
        if (unitId == null) {
            return list;
        }
        AdQueue entry = getOrCreate(unitId);
        return entry.drainAds();
    }



    public final AdQueue getOrCreate(String unitId) {
        AdQueue entry = (AdQueue) entries.get(unitId);
        if (entry == null) {
            entry = new AdQueue(unitId);
            entries.put(unitId, entry);
        }
        return entry;
    }
}
