/*
 * Per-unit ad buffer backed by a PriorityQueue that compares ads by the revenue in getAdInfo,
 * highest first. addAd skips null and ads already present by equals, and drainAds drops ads that
 * report invalid, hands back the rest and empties the queue.
 */
package com.adsdk.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;

public class AdQueue {
    public static final String TAG = "d0";
    public final Queue adQueue;
    public final String adUnitName;

    public AdQueue(String adUnitName) {
        this.adQueue = new PriorityQueue<AdCommonBase>(15, new RevenueComparator());
        this.adUnitName = adUnitName;
    }

    public synchronized void addAd(AdCommonBase ad) {
        if (ad == null) return;
        if (adQueue.contains(ad)) return;
        AdLog.debugTagged(TAG, adUnitName + " put " + 1);
        adQueue.add(ad);
    }

    public synchronized List drainAds() {
        Iterator it = adQueue.iterator();
        while (it.hasNext()) {
            AdCommonBase ad = (AdCommonBase) it.next();
            if (!ad.isValid()) {
                it.remove();
            }
        }
        // PriorityQueue iteration does not promise comparator order, so this copy is not
        // guaranteed to be sorted by revenue.
        List<AdCommonBase> result = new ArrayList<>(adQueue);
        adQueue.clear();
        AdLog.debugTagged(TAG, adUnitName + " get " + result.size() + ", " + adQueue.size() + " left");
        return result;
    }

    // Orders ads by descending revenue.
    public static class RevenueComparator implements Comparator<AdCommonBase> {
        @Override
        public int compare(AdCommonBase x, AdCommonBase y) {
            // y before x gives descending order: compare(1.0, 2.0) returns positive, so the 2.0 ad
            // comes first.
            return Double.compare(y.getAdInfo().getRevenue(), x.getAdInfo().getRevenue());
        }
    }
}
