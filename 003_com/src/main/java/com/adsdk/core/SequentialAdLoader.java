/*
 * Loads ad entries group by group, in sequence. loadAds groups the entries with RecordGrouper, and
 * loadChainFrom hands one group at a time to the base controller, counting its entries down on
 * each load or failure and starting the next group only when the count reaches zero. Loads and
 * failures are forwarded to the caller's callback as they arrive, and the end of the chain is
 * signalled by onDiscarded with a null ad and the reason "done".
 */
package com.adsdk.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class SequentialAdLoader extends BaseTaskController{
    public SequentialAdLoader(int maxConcurrentTasks) {
        super(maxConcurrentTasks);
    }

    private void loadChainFrom(int index, List<List<TaskEntry>> chain, LoadCallback originalCallback) {
        // Past the last group, and at once when there are no groups, the caller gets the "done"
        // signal.
        if(index >= chain.size()){
            originalCallback.onDiscarded(null, "done");
            return;
        }
        List<TaskEntry> mAdList = chain.get(index);
        // Counts the group's outstanding entries; each group gets its own counter.
        AtomicInteger atomicInteger = new AtomicInteger(mAdList.size());
        super.loadAds(mAdList, new LoadCallback() {
            private void advance(AbstractAd ad){
                if(atomicInteger.decrementAndGet() == 0){
                    loadChainFrom(index+1, chain, originalCallback);
                }
            }

            @Override
            public void onLoaded(AbstractAd ad) {
                originalCallback.onLoaded(ad);
                advance(ad);
            }

            @Override
            public void onDiscarded(AbstractAd ad, String reason) {

            }

            @Override
            public void onFailed(AbstractAd ad, String reason) {
                originalCallback.onFailed(ad, reason);
                advance(ad);
            }
        });
    }

    @Override
    public void loadAds(List<TaskEntry> adInstances, LoadCallback callback) {
        Map<Object, List<TaskEntry>> groupedAds = RecordGrouper.groupByKey(adInstances);
        List<List<TaskEntry>> adGroups = new ArrayList<>(groupedAds.values());
        loadChainFrom(0, adGroups, callback);
    }
}
