/*
 * Holds ads in a priority queue ordered by their MaxAd revenue and hands them all out at once.
 * drainValid first discards ads that report invalid, then empties the queue into a list for the
 * caller, all under the object's lock.
 */
package com.adsdk.admob;

import com.adsdk.core.Logger;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;

/**
 * <p>
 * Ad Priority Queue
 */

public class ConfigBucket {
    public static final String TAG = "u0";
    public final String tag;
    public final Queue<BaseAd> queue;

    public ConfigBucket(String tag) {
        this.tag = tag;
        queue = new PriorityQueue<>(15, new RevenueComparator());
    }

    /**
     * The returned list copies the queue's internal heap order, so only its first element is
     * guaranteed to be the highest-revenue ad. The queue is empty afterward.
     */
    public synchronized List<BaseAd> drainValid() {
        Iterator<BaseAd> it = queue.iterator();
        while (it.hasNext()) {
            BaseAd ad = it.next();
            if (!ad.isValid()) {
                it.remove();
            }
        }
        List<BaseAd> items = new ArrayList<>(queue);
        queue.clear();
        Logger.log(TAG, tag + " get " + items.size() + ", " + queue.size() + " left");
        return items;
    }

    public static class RevenueComparator implements Comparator<BaseAd> {

        @Override
        public int compare(BaseAd o1, BaseAd o2) {
            // Higher revenue first. Requires a non-null MaxAd.
            return Double.compare(o2.getMaxAd().getRevenue(), o1.getMaxAd().getRevenue());
        }
    }
}
