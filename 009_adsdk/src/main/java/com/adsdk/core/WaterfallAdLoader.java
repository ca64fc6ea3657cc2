/*
 * Loads each group through the parent's loadAll, wrapped in a listener that forwards every
 * onSuccess and onFailure to the caller but ignores the parent's onFinish. A per-group counter of
 * outstanding items moves on to the next group only after each item has reported success or
 * failure. The caller's onFinish is called with "done" and a null ad after the last group, or with
 * "floor failed" when no ad in the floor group succeeds.
 */
package com.adsdk.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Waterfall ad loader: loads the ad groups one after another. If a group contains a floor ad,
 * that group is loaded first and its best score becomes the floor for the other groups.
 */
public class WaterfallAdLoader extends BaseTaskController {

    public WaterfallAdLoader(int parallelCount) {
        super(parallelCount);
    }

    @Override
    public void loadAll(List<TaskItem> adConfigs, TaskListener listener) {
        // Group order follows the iteration order of the map returned by groupByKey.
        List<List<TaskItem>> groups = new ArrayList<>(ReverseGroupUtils.groupByKey(adConfigs).values());

        // Returns -1 when no item in any group is a floor ad.
        int firstFloorIndex = findFirstReadyIndex(groups);
        if (firstFloorIndex == -1) {
            loadSequentially(groups, listener);
        } else {
            loadPriorityGroup(groups,firstFloorIndex, listener);
        }
    }

    /**
     * Find first group where any ad.isFloor() returns true
     */
    public final int findFirstReadyIndex(List<List<TaskItem>> groups) {
        for (int i = 0; i < groups.size(); i++) {
            List<TaskItem> group = groups.get(i);
            for (TaskItem item : group) {
                if (item.getAd().isFloor()) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Load the group containing the floor ad first.
     * If any of its ads succeeds, load all other groups with the best score as floor.
     */
    public final void loadPriorityGroup(List<List<TaskItem>> groups, int priorityIndex, TaskListener listener) {
        List<TaskItem> priorityGroup = groups.get(priorityIndex);
        AtomicInteger remaining = new AtomicInteger(priorityGroup.size());
        AtomicBoolean anySuccess = new AtomicBoolean(false);
        // Starts at 0.0, so if every successful score is at or below zero, the floor passed on is
        // 0.0.
        AtomicReference<Double> maxEcpm = new AtomicReference<>(0.0);

        super.loadAll(priorityGroup, new TaskListener() {
            @Override
            public void onSuccess(AdTaskBase ad) {
                // Every success is forwarded to the caller before its score is recorded.
                listener.onSuccess(ad);
                anySuccess.set(true);
                double score = ad.getScore();
                // Compare-and-set retries until the larger value is stored without losing a
                // concurrent update. Example: with 1.5 stored, a score of 2.0 stores 2.0, while a
                // score of 1.0 keeps 1.5. compareAndSet compares references, which works because
                // currentMax is the exact object just read.
                while (true) {
                    Double currentMax = maxEcpm.get();
                    double newMax = Math.max(currentMax, score);
                    if (maxEcpm.compareAndSet(currentMax, newMax)) {
                        break;
                    }
                }
                checkDone(ad);
            }

            @Override
            public void onFailure(AdTaskBase ad, String reason) {
                listener.onFailure(ad, reason);
                checkDone(ad);
            }

            @Override
            public void onFinish(AdTaskBase ad, String message) {
                // do nothing
            }

            public final void checkDone(AdTaskBase lastAd) {
                if (remaining.decrementAndGet() == 0) {
                    // When every ad in the floor group failed, the remaining groups are never
                    // loaded.
                    if (!anySuccess.get()) {
                        listener.onFinish(lastAd, "floor failed");
                        return;
                    }
                    // Restarts from index 0; loadGroupWithFloor skips the floor group because it
                    // was already loaded.
                    loadGroupWithFloor(0, groups, priorityIndex, listener, maxEcpm.get());
                }
            }
        });
    }

    /**
     * Sequentially load groups starting from 'index', skipping 'skipIndex'.
     * Ads that are not floor ads get 'floor' as their revenue.
     */

    public final void loadGroupWithFloor(int index,
                                    List<List<TaskItem>> groups,
                                    int skipIndex,
                                    TaskListener listener,
                                    double floor) {

        if (index >= groups.size()) {
            // Reached once, after the last group, with no ad to report.
            listener.onFinish(null, "done");
            return;
        }
        if (index == skipIndex) {
            loadGroupWithFloor(index + 1, groups, skipIndex, listener, floor);
            return;
        }

        List<TaskItem> group = groups.get(index);

        // 给非 floor 广告设置底价
        for (TaskItem item : group) {
            // Floor ads keep their own revenue. The value is written into each item's
            // PlacementParams before loading and stays there afterwards. Example: with a floor of
            // 2.5, each non-floor placement in this group gets revenue 2.5.
            if (!item.getAd().isFloor()) {
                item.getAd().getPlacementParams().setRevenue(floor);
            }
        }

        AtomicInteger remaining = new AtomicInteger(group.size());

        super.loadAll(group, new TaskListener() {
            @Override
            public void onSuccess(AdTaskBase ad) {
                listener.onSuccess(ad);
                checkDone(ad);
            }

            @Override
            public void onFailure(AdTaskBase ad, String reason) {
                listener.onFailure(ad, reason);
                checkDone(ad);
            }

            @Override
            public void onFinish(AdTaskBase ad, String message) {
                // 不自动结束，由 checkDone 控制
            }

            public final void checkDone(AdTaskBase lastAd) {
                if (remaining.decrementAndGet() == 0) {
                    // The same floor goes on to every later group; successes in these groups do
                    // not raise it.
                    loadGroupWithFloor(index + 1, groups, skipIndex, listener, floor);
                }
            }
        });
    }

    public final void loadSequentially(List<List<TaskItem>> groups, TaskListener listener) {
        // Used when no group holds a floor ad: groups load in list order with no revenue changes.
        loadFrom(0, groups, listener);
    }

    public final void loadFrom(int index, List<List<TaskItem>> groups, TaskListener listener) {
        if (index >= groups.size()) {
            listener.onFinish(null, "done");
            return;
        }

        List<TaskItem> group = groups.get(index);
        AtomicInteger remaining = new AtomicInteger(group.size());

        // 调用父类的 loadAll，但拦截结果
        super.loadAll(group, new TaskListener() {
            @Override
            public void onSuccess(AdTaskBase ad) {
                listener.onSuccess(ad);
                checkDone(ad);
            }

            @Override
            public void onFailure(AdTaskBase ad, String reason) {
                listener.onFailure(ad, reason);
                checkDone(ad);
            }

            @Override
            public void onFinish(AdTaskBase ad, String message) {
                // 不立即调用 listener.onFinish！
                // 让分组控制流程决定何时结束
            }

            public final void checkDone(AdTaskBase lastAd) {
                if (remaining.decrementAndGet() == 0) {
                    // Recurses from inside the callback, so each group starts only after the
                    // previous group's last result arrives.
                    loadFrom(index + 1, groups, listener);
                }
            }
        });
    }
}
