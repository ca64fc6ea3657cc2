/*
 * Loads ad tasks one group after another. ReverseGroupUtils.groupByKey splits the tasks into
 * groups, and each group goes to the base controller's loadAll. A per-group counter drops on each
 * success or failure, which is also forwarded to the caller, and when it reaches zero the next
 * group starts. After the last group the caller gets onFinish(null, "done").
 */
package com.adsdk.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class SequentialAdLoader extends BaseTaskController {

    public SequentialAdLoader(int maxConcurrency) {
        super(maxConcurrency);
    }

    @Override
    public void loadAll(List<AdTaskBase> tasks, TaskListener listener) {
        List<List<AdTaskBase>> groups =
                new ArrayList<>(ReverseGroupUtils.groupByKey(tasks).values());
        loadGroupAt(0, groups, listener);
    }

    public final void loadGroupAt(
            int index,
            List<List<AdTaskBase>> groups,
            TaskListener listener
    ) {
        // An empty group list finishes at once.
        if (index >= groups.size()) {
            listener.onFinish(null, "done");
            return;
        }

        List<AdTaskBase> currentGroup = groups.get(index);
        AtomicInteger remaining = new AtomicInteger(currentGroup.size());

        super.loadAll(currentGroup, new TaskListener() {

            @Override
            public void onSuccess(AdTaskBase task) {
                listener.onSuccess(task);
                onTaskDone(task);
            }

            @Override
            public void onFailure(AdTaskBase task, String reason) {
                listener.onFailure(task, reason);
                onTaskDone(task);
            }

            @Override
            public void onFinish(AdTaskBase task, String reason) {
                // 不对外暴露单个 finish
            }

            // Each callback counts once whether it succeeded or failed, so a task that reported
            // twice would move on before the group was done.
            public final void onTaskDone(AdTaskBase task) {
                if (remaining.decrementAndGet() == 0) {
                    loadGroupAt(index + 1, groups, listener);
                }
            }
        });
    }
}
