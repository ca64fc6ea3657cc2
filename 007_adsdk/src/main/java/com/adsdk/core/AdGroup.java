/*
 * Holds one AdQueue per unit name for a single cache group; addAd accepts only ads whose cache key
 * equals the group name and files them under that key, while getAds drains the queue for the given
 * name.
 */
package com.adsdk.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdGroup {
    public final String groupName;
    public final Map queues;

    public AdGroup(String groupName) {
        this.queues = new HashMap();
        this.groupName = groupName;
    }

    public synchronized void addAd(AdCommonBase ad) {
        if (ad == null) return;
        if (this.groupName.equals(ad.getCacheKey())){
            getOrCreateQueue(ad.getCacheKey()).addAd(ad);
        }
    }

    public synchronized List getAds(String adUnitName) {
        List<AdCommonBase> result = new ArrayList<>();
        // A null name gets a fresh empty list rather than a queue created under a null key.
        if (adUnitName == null) return result;
        return (List<AdCommonBase>) getOrCreateQueue(adUnitName).drainAds();
    }

    public final AdQueue getOrCreateQueue(String adUnitName) {
        AdQueue queue = (AdQueue) queues.get(adUnitName);
        if (queue == null) {
            queue = new AdQueue(adUnitName);
            queues.put(adUnitName, queue);
        }
        return queue;
    }
}
