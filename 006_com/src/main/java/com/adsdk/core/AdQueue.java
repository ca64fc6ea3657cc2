/*
 * Holds loaded ad tasks ordered by revenue and hands them out in one batch. drainAds discards
 * tasks that are no longer ready, returns the rest and empties the queue, synchronized on the
 * queue.
 */
package com.adsdk.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;

public class AdQueue {
    public static final String TAG = "Y";
    /**
     * The capacity of 15 is only a sizing hint; the queue grows past it.
     */
    public final Queue ads = new PriorityQueue(15, new RevenueComparator());
    public final String queueName;

    public AdQueue(String queueName) {
        this.queueName = queueName;
    }



    public synchronized List drainAds() {
        Iterator iterator = this.ads.iterator();

        while(iterator.hasNext()) {
            AdTask task = (AdTask)iterator.next();
            if (!task.isReady()) {
                iterator.remove();
            }
        }
        // The copy follows the heap's iteration order, so only its first element is sure to have
        // the highest revenue.
        ArrayList list = new ArrayList(this.ads);
        this.ads.clear();
        AdLog.debug(TAG, this.queueName +" get "+list.size()+ ", "+ads.size()+ " left");
        return list;
    }


    public static class RevenueComparator implements Comparator {
        public RevenueComparator() {
        }

        /**
         * The reversed arguments give descending order: for revenues 0.02 and 0.05,
         * Double.compare(0.05, 0.02) is 1, so the 0.05 task comes first.
         */
        public int compareRevenue(AdTask first, AdTask second) {
            // Higher revenue first. Every task must have a non-null MaxAd.
            return Double.compare(second.getMaxAd().getRevenue(), first.getMaxAd().getRevenue());
        }

        @Override
        public int compare(Object first, Object second) {
            return this.compareRevenue((AdTask)first, (AdTask)second);
        }
    }
}
