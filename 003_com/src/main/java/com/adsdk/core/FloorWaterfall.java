/*
 * Loads ad tasks in stages. Tasks are grouped by key, and each group is loaded through the base
 * controller; the next group starts only after every task in the current group reports loaded or
 * failed. If a group holds a floor placement, that group loads first, and the highest revenue
 * among its loaded ads becomes the price set on the non-floor placements of every other stage.
 * Without a floor group, the groups simply run in list order. Each loaded or failed result is
 * forwarded to the caller, and the end of the run is signalled through onDiscarded.
 */
package com.adsdk.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class FloorWaterfall extends BaseTaskController {

    public FloorWaterfall(int timeoutMs) {
        super(timeoutMs);
    }

    @Override
    public void loadAds(List<BaseTaskController.TaskEntry> tasks, BaseTaskController.LoadCallback callback) {
        // Stage order is the iteration order of the values returned by groupByKey.
        List<List<BaseTaskController.TaskEntry>> groups = new ArrayList<>(RecordGrouper.groupByKey(tasks).values());

        int floorIndex = findFloorIndex(groups);

        if (floorIndex == -1) {
            start(groups, callback);
        } else {
            loadFloorGroup(groups, floorIndex, callback);
        }
    }

    /**
     * Returns the index of the first group containing any task whose ad is a floor ID, or -1 if
     * there is none. Only that first group gets floor handling.
     */
    public final int findFloorIndex(List<List<BaseTaskController.TaskEntry>> groups) {
        for (int i = 0; i < groups.size(); i++) {
            List<BaseTaskController.TaskEntry> group = groups.get(i);

            for (BaseTaskController.TaskEntry task : group) {
                if (task.getAd().isFloorID()) {
                    return i;
                }
            }
        }

        return -1;
    }

    public final void loadFloorGroup(
            List<List<BaseTaskController.TaskEntry>> groups,
            int floorIndex,
            BaseTaskController.LoadCallback callback
    ) {
        List<BaseTaskController.TaskEntry> floorGroup = groups.get(floorIndex);

        // The counter is lowered only by onLoaded and onFailed. The stages move on when it reaches
        // zero, so discarded reports never advance the run.
        AtomicInteger remaining = new AtomicInteger(floorGroup.size());
        AtomicBoolean hasSuccess = new AtomicBoolean(false);
        // The maximum starts at 0. For example, loaded revenues of 1.2 and 0.8 leave 1.2, and a
        // group where nothing loads never uses the value.
        AtomicReference<Double> maxRevenue = new AtomicReference<>(0D);

        super.loadAds(floorGroup, new BaseTaskController.LoadCallback() {
            @Override
            public void onLoaded(AbstractAd ad) {
                callback.onLoaded(ad);

                hasSuccess.set(true);

                double ecpm = ad.getRevenue();

                Double old;
                double result;

                // Atomically keep the highest revenue seen in the floor group
                do {
                    old = maxRevenue.get();
                    result = Math.max(old, ecpm);
                } while (!maxRevenue.compareAndSet(old, result));

                // The countdown comes after the maximum is updated, so the relay reads a value
                // that already includes this ad.
                onChildDone(ad);
            }

            @Override
            public void onFailed(AbstractAd ad, String reason) {
                callback.onFailed(ad, reason);

                onChildDone(ad);
            }

            @Override
            public void onDiscarded(AbstractAd ad, String reason) {
            }

            private void onChildDone(AbstractAd ad) {
                if (remaining.decrementAndGet() == 0) {
                    if (!hasSuccess.get()) {
                        // No floor task loaded, so the run ends here and no other stage is
                        // started. The ad reported is whichever task finished last.
                        callback.onDiscarded(ad, "floor failed");
                    } else {
                        // The relay starts at stage 0 rather than floorIndex + 1, so groups listed
                        // before the floor group also run. runStageAt skips the floor index
                        // itself.
                        relayStage(
                                FloorWaterfall.this,
                                0,
                                groups,
                                floorIndex,
                                callback,
                                maxRevenue.get()
                        );
                    }
                }
            }
        });
    }

    /**
     * Static hop used by the anonymous callbacks to enter the next stage on this controller.
     */
    public static void relayStage(FloorWaterfall controller,
                                  int stageIndex,
                                  List<List<BaseTaskController.TaskEntry>> groups,
                                  int floorIndex,
                                  BaseTaskController.LoadCallback callback,
                                  double floorECPM) {
        controller.runStageAt(stageIndex, groups, floorIndex, callback, floorECPM);
    }

    public final void runStageAt(int stageIndex,
                                 List<List<BaseTaskController.TaskEntry>> groups,
                                 int floorIndex,
                                 BaseTaskController.LoadCallback callback,
                                 double floorECPM) {
        // Passing the last group ends the run with a null ad and the reason "done".
        if (stageIndex >= groups.size()) {
            callback.onDiscarded(null, "done");
            return;
        }

        // The floor group has already been loaded in loadFloorGroup, so it is stepped over with
        // the same floor price.
        if (stageIndex == floorIndex) {
            runStageAt(stageIndex + 1, groups, floorIndex, callback, floorECPM);
            return;
        }

        List<BaseTaskController.TaskEntry> currentGroup = groups.get(stageIndex);

        // Apply the floor revenue to every non-floor placement of this stage
        for (BaseTaskController.TaskEntry task : currentGroup) {
            // Floor placements in this group keep their own price; only the others receive the
            // floor revenue.
            if (!task.getAd().isFloorID()) {
                task.getAd().getOxPlacementParams().setPrice(floorECPM);
            }
        }

        // Each stage waits for all of its tasks before relaying to stageIndex + 1, carrying the
        // same floorECPM forward unchanged.
        AtomicInteger remaining = new AtomicInteger(currentGroup.size());

        super.loadAds(currentGroup, new BaseTaskController.LoadCallback() {
            @Override
            public void onLoaded(AbstractAd ad) {
                callback.onLoaded(ad);
                next();
            }

            @Override
            public void onFailed(AbstractAd ad, String reason) {
                callback.onFailed(ad, reason);
                next();
            }

            @Override
            public void onDiscarded(AbstractAd ad, String reason) {
            }

            private void next() {
                if (remaining.decrementAndGet() == 0) {
                    relayStage(
                            FloorWaterfall.this,
                            stageIndex + 1,
                            groups,
                            floorIndex,
                            callback,
                            floorECPM
                    );
                }
            }
        });
    }

    /**
     * With no floor group, stages run from index 0 with no price changes.
     */
    public final void start(List<List<BaseTaskController.TaskEntry>> groups, BaseTaskController.LoadCallback callback) {
        runFrom(0, groups, callback);
    }

    public final void runFrom(int index,
                              List<List<BaseTaskController.TaskEntry>> groups,
                              BaseTaskController.LoadCallback callback) {
        // As in runStageAt, running past the last group reports "done" with a null ad.
        if (index >= groups.size()) {
            callback.onDiscarded(null, "done");
            return;
        }

        List<BaseTaskController.TaskEntry> current = groups.get(index);

        AtomicInteger remaining = new AtomicInteger(current.size());

        super.loadAds(current, new BaseTaskController.LoadCallback() {
            @Override
            public void onLoaded(AbstractAd ad) {
                callback.onLoaded(ad);
                next();
            }

            @Override
            public void onFailed(AbstractAd ad, String reason) {
                callback.onFailed(ad, reason);
                next();
            }

            @Override
            public void onDiscarded(AbstractAd ad, String reason) {
            }

            // The last task of this group to report loaded or failed starts the next index.
            private void next() {
                if (remaining.decrementAndGet() == 0) {
                    relayFrom(
                            FloorWaterfall.this,
                            index + 1,
                            groups,
                            callback
                    );
                }
            }
        });
    }

    /**
     * Static counterpart to relayStage for the path without a floor group.
     */
    public static void relayFrom(FloorWaterfall controller,
                                 int index,
                                 List<List<BaseTaskController.TaskEntry>> groups,
                                 BaseTaskController.LoadCallback callback) {
        controller.runFrom(index, groups, callback);
    }
}
