/*
 * Runs a batch of ad tasks through the shared RequestManager, passing each success or failure to a
 * TaskListener and calling its onFinish once every task in the batch has reported. loadAll gives
 * each batch a random request id and a CompletionTracker that counts results down. The id is kept
 * in requestIds so that destroy can cancel every batch started here. Once destroy sets the flag,
 * late results are dropped, and new loadAll calls report "destroyed" at once with a null ad.
 */
package com.adsdk.core;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 广告任务控制器抽象基类
 *
 * <p>
 * 功能：
 * - 统一管理广告加载流程
 * - 提供完成跟踪和结果分发
 * - 支持广告请求的生命周期管理
 * </p>
 */
public abstract class BaseTaskController {

    public final AtomicBoolean destroyed = new AtomicBoolean(false);
    public final Map<String, AdTaskBase> pendingTasks = new ConcurrentHashMap<>();
    public final ScheduledExecutorService executor;
    public final RequestManager requestManager;
    public final Set<String> requestIds;

    public BaseTaskController(int executorPoolSize) {
        this.requestManager = RequestManager.getInstance();
        this.requestIds = Collections.newSetFromMap(new ConcurrentHashMap<>());
        // The executor gets one core thread; destroy shuts it down with shutdownNow.
        this.executor = new ScheduledThreadPoolExecutor(1);
    }

    /**
     * 加载所有广告任务
     *
     * @param items    后台需要的加载任务
     * @param listener 结果监听器
     */
    public void loadAll(List<TaskItem> items, TaskListener listener) {
        if (destroyed.get()) {
            listener.onFinish(null, "destroyed");
            return;
        }

        String requestId = UUID.randomUUID().toString();
        requestIds.add(requestId);
        // The tracker starts at the item count. With an empty list nothing is submitted, so
        // onFinish is never called for that batch.
        CompletionTracker tracker = new CompletionTracker(items.size());

        for (TaskItem item : items) {
            String taskId = UUID.randomUUID().toString();

            requestManager.submit(
                    taskId,
                    requestId,
                    item.getAd().getAdUnitId(),
                    item.getAd(),
                    item.getTimeoutMs(),
                    new RequestManager.TaskCallback() {
                        @Override
                        public void onSuccess(AdTaskBase ad) {
                            // After destroy, a result reaches neither the listener nor the
                            // tracker, so an interrupted batch never gets onFinish.
                            if (!destroyed.get()) {
                                listener.onSuccess(ad);
                                tracker.onTaskComplete(ad, listener);
                            }
                        }

                        @Override
                        public void onFailure(AdTaskBase ad, String error) {
                            if (!destroyed.get()) {
                                listener.onFailure(ad, error);
                                tracker.onTaskComplete(ad, listener);
                            }
                        }
                    },
                    tracker);
        }
    }

    /**
     * 销毁控制器
     */
    public void destroy() {
        destroyed.set(true);
        executor.shutdownNow();

        // Every request id this controller has issued is cancelled, whether its batch has finished
        // or not.
        for (String requestId : requestIds) {
            requestManager.cancel(requestId);
        }

        pendingTasks.clear();
    }

    /**
     * 完成计数跟踪器
     */
    public class CompletionTracker {
        public final AtomicInteger remaining;
        public final AtomicBoolean finished = new AtomicBoolean(false);

        public CompletionTracker(int totalTasks) {
            this.remaining = new AtomicInteger(totalTasks);
        }

        public void onTaskComplete(AdTaskBase lastAd, TaskListener listener) {
            if (finished.get()) {
                return;
            }

            // With 3 tasks, remaining goes 2, 1, 0, and only the completion that reaches 0 fires
            // onFinish. The compareAndSet and the finished check above keep it to one call even if
            // extra completions arrive.
            if (remaining.decrementAndGet() == 0) {
                if (finished.compareAndSet(false, true)) {
                    listener.onFinish(lastAd, "done");
                }
            }
        }
    }

    /**
     * 任务项：包含广告实例和超时时间
     */
    public static class TaskItem {
        public final AdTaskBase ad;
        public final long timeoutMs;

        public TaskItem(AdTaskBase ad) {
            this.ad = ad;
            this.timeoutMs = extractTimeout(ad);
        }

        public AdTaskBase getAd() {
            return ad;
        }

        public long getTimeoutMs() {
            return timeoutMs;
        }

        /**
         * Unlike extractTimeout, this has no null guards, so it needs an ad whose unit config is
         * set.
         */
        public int getWeight() {
            return ad.getAdUnitConfig().getWeight();
        }

        /**
         * Uses 60000 ms when the ad or its unit config is null, when the configured millisecond
         * value is zero or negative, or when reading it throws; a positive value such as 15000 is
         * returned unchanged.
         */
        public final long extractTimeout(AdTaskBase ad) {
            try {
                if (ad == null || ad.getAdUnitConfig() == null) {
                    return 60000;
                }

                if (ad.getAdUnitConfig().getTimeoutMillis() > 0) {
                    return ad.getAdUnitConfig().getTimeoutMillis();
                }
                return 60000;

            } catch (Exception e) {
                AdLog.error("BaseTaskController", "Failed to extract timeout from ad, error: " + e);
                return 60000;
            }
        }
    }


    public interface TaskListener {
        void onSuccess(AdTaskBase ad);

        void onFailure(AdTaskBase ad, String error);

        void onFinish(AdTaskBase lastAd, String reason);
    }
}
