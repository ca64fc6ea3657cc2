/*
 * Runs a batch of ad loads in parallel through one AdLoader2 and funnels the results into a
 * LoadCallback. While the controller is not destroyed, each success or failure is forwarded as it
 * arrives, and once every task of the batch has reported, one onDiscarded with reason "done"
 * follows. Each batch gets a random group id kept in requestIds, so destroy() can cancel every
 * batch through the loader after raising the destroyed flag that mutes late callbacks. TaskEntry
 * fixes each ad's timeout when it is built, and one CompletionCounter per batch counts the tasks
 * down.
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
 * TaskController 的基类
 *
 * 并行批量调用 AdLoader2 进行加载，收敛成功/失败/完成回调，并提供销毁与取消。
 */
public abstract class BaseTaskController {

    /**
     * Fallback of 60,000 ms (60 s), used when the ad or its IdConfig is null, the configured
     * timeout is zero or negative, or reading it throws.
     */
    private static final long DEFAULT_TIMEOUT_MILLIS = 60000L;              // 默认/其他广告类型超时（60s）
    /**
     * Set by destroy() and checked at the start of loadAds and in every load listener, so results
     * arriving after destroy reach no callback.
     */
    public final AtomicBoolean destroyed = new AtomicBoolean(false);        // 是否已销毁
    public final ScheduledExecutorService scheduler;
    public final Map<String, String> adCache = new ConcurrentHashMap<>();
    public final AdLoader2 loader = AdLoader2.create(); // 创建独立的 AdLoader
    /**
     * Concurrent set holding one group id per loadAds call; destroy() passes each of them to
     * loader.cancel.
     */
    public final Set<String> requestIds = Collections.newSetFromMap(new ConcurrentHashMap<>()); // 记录所有请求ID

    /**
     * 任务实体：封装广告 + 其已解析的超时时间
     */
    public static class TaskEntry {
        public final AbstractAd ad;
        public final long timeoutMillis;
        public TaskEntry(AbstractAd ad) {
            this.ad = ad;
            // The timeout is resolved once here, so later changes to the ad's IdConfig do not
            // change this entry.
            this.timeoutMillis = computeTimeout(ad);
        }
        public AbstractAd getAd() { return ad; }
        public long getTimeoutMillis() { return timeoutMillis; }
        public int getIdConfigLimit() { return ad.getIdConfig().getWeight(); }
        public final long computeTimeout(AbstractAd ad) {
            try {
                if (ad == null || ad.getIdConfig() == null) return DEFAULT_TIMEOUT_MILLIS;
                // 通用超时判断
                if (ad.getIdConfig().getTimeoutMillis() > 0) {
                    return ad.getIdConfig().getTimeoutMillis();
                }
                // 默认/其他广告类型超时
                return DEFAULT_TIMEOUT_MILLIS;
            } catch (Exception e) {
                Logger.logError("BaseTaskController", "Failed to extract timeout from ad, error: " + e);
                return DEFAULT_TIMEOUT_MILLIS;
            }
        }
    }

    public BaseTaskController(int poolSize) {
        // 初始化线程池
        this.scheduler = new ScheduledThreadPoolExecutor(/* corePoolSize */ 1);
    }

    /**
     * 批量加载任务组：
     * 1. 并行触发底层 loader
     * 2. CompletionCounter 收敛全部结束回调
     */
    public void loadAds(List<TaskEntry> tasks, LoadCallback callback) {
        // A destroyed controller starts no loads and reports onDiscarded with a null trigger and
        // reason "destroyed" instead of "done".
        if (destroyed.get()) {
            callback.onDiscarded(null, "destroyed");
            return;
        }

        // 创建唯一的请求ID
        String requestGroupId = UUID.randomUUID().toString();
        requestIds.add(requestGroupId);

        // 创建完成计数器
        CompletionCounter counter = new CompletionCounter(tasks.size());

        // 使用 AdLoader 加载广告
        for (TaskEntry entry : tasks) {
            // Each task gets its own random id while sharing the batch group id that destroy()
            // cancels by.
            String taskId = UUID.randomUUID().toString();
            loader.load(
                taskId,
                requestGroupId,
                entry.getAd().getAdUnitId(),
                entry.getAd(),
                entry.getTimeoutMillis(),
                new AdLoader2.AdLoadListener() {
                    @Override
                    public void onLoaded(AbstractAd ad) {
                        if (destroyed.get()) {
                            return;
                        }
                        // The per-ad callback runs before the counter, so for the last task the
                        // caller sees onLoaded and then onDiscarded(ad, "done").
                        callback.onLoaded(ad);
                        counter.onTaskFinished(ad, callback);
                    }

                    @Override
                    public void onFailed(AbstractAd ad, String reason) {
                        if (destroyed.get()) {
                            return;
                        }
                        callback.onFailed(ad, reason);
                        counter.onTaskFinished(ad, callback);
                    }
                },
                counter
            );
        }
    }

    /**
     * 销毁：置位并关闭线程池，取消所有请求，清空缓存。
     */
    public void destroy() {
        // The flag is set before shutdown and cancellation, so a listener firing during
        // cancellation already sees it and returns without notifying.
        destroyed.set(true);
        scheduler.shutdownNow();

        // 取消所有请求
        for (String requestId : requestIds) {
            loader.cancel(requestId);
        }

        adCache.clear();
    }

    /**
     * 对外回调接口：
     * - onLoaded：成功加载
     * - onFailed：加载失败
     * - onDiscarded：已销毁或全部任务结束
     */
    public interface LoadCallback {
        void onLoaded(AbstractAd ad);
        void onFailed(AbstractAd ad, String reason);
        void onDiscarded(AbstractAd trigger, String reason);
    }

    /**
     * 完成计数器：在并行场景下全部任务结束时只触发一次 done。
     */
    public class CompletionCounter {
        public final AtomicInteger remaining;
        public final AtomicBoolean finished = new AtomicBoolean(false);
        public CompletionCounter(int total) { this.remaining = new AtomicInteger(total); }

        /**
         * Decrements once per reported task; only the call that brings remaining to 0 and wins the
         * compareAndSet fires "done", so two threads finishing together still give one callback.
         * Example: total 3, successive calls leave 2, 1, 0, and the third call passes its ad as
         * the trigger.
         */
        public void onTaskFinished(AbstractAd ad, LoadCallback callback) {
            if (finished.get()) return;
            int left = remaining.decrementAndGet();
            if (left == 0 && finished.compareAndSet(false, true)) { // 全部结束
                callback.onDiscarded(ad, "done");
            }
        }
    }
}
