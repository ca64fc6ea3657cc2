/*
 * Each load registers a Task under its id, optionally schedules a timeout and posts the real load
 * to the main thread. Whichever comes first wins through the Task's done flag: the loaded result,
 * the failure or the timeout. finish then removes the timeout and the map entry and calls the
 * listener once. cancel claims the same flag, so a cancelled task never reaches its listener and a
 * late ad result for it is dropped.
 */
package com.adsdk.core;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs single ad loads for BaseTaskController: each load starts on the main thread, reports once
 * (loaded, failed or timed out) and can be cancelled with its request group.
 */
public class AdLoader2 {

    /**
     * All timeouts and load starts are posted on this main-looper handler, which is also where
     * removeCallbacks cancels them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Pending tasks by task id; each remembers its request group.
    private final Map<String, Task> tasks = new ConcurrentHashMap<>();

    public static AdLoader2 create() {
        return new AdLoader2();
    }

    /**
     * Loads the ad. A timeout of 0 or less never times out. The counter is counted down by the
     * listener, not here.
     */
    public void load(String taskId, String requestGroupId, String adUnitId, AbstractAd ad,
                     long timeoutMillis, AdLoadListener listener,
                     BaseTaskController.CompletionCounter counter) {
        // The task is registered before anything is posted, so cancel can find it even before the
        // load starts.
        Task task = new Task(requestGroupId, ad, listener);
        tasks.put(taskId, task);
        // The timeout Runnable is kept on the task so finish and cancel can remove exactly this
        // callback from the handler.
        task.timeout = () -> {
            Logger.debug("AdLoader2", "load timeout adUnitId : " + adUnitId);
            finish(taskId, task, false, "timeout");
        };
        if (timeoutMillis > 0) {
            mainHandler.postDelayed(task.timeout, timeoutMillis);
        }
        // The load is posted rather than run inline, so loadAdInternal always starts on the main
        // thread.
        mainHandler.post(() -> {
            // A task that was cancelled or timed out before this post ran is skipped, so its ad is
            // never asked to load.
            if (task.done.get()) {
                return;
            }
            ad.loadAdInternal(new AbstractAd.AdLoadListener() {
                @Override
                public void onAdLoaded(AbstractAd loaded) {
                    finish(taskId, task, true, null);
                }

                @Override
                public void onAdLoadFailed(AbstractAd failed, String errorMessage) {
                    finish(taskId, task, false, errorMessage);
                }
            });
        });
    }

    /**
     * Drops every pending task of the request group: none of them reports afterwards.
     */
    public void cancel(String requestGroupId) {
        for (Map.Entry<String, Task> entry : tasks.entrySet()) {
            Task task = entry.getValue();
            // compareAndSet claims the task. If finish already claimed it, finish has removed the
            // entry and this one is skipped.
            if (task.requestGroupId.equals(requestGroupId) && task.done.compareAndSet(false, true)) {
                mainHandler.removeCallbacks(task.timeout);
                tasks.remove(entry.getKey());
            }
        }
    }

    private void finish(String taskId, Task task, boolean loaded, String reason) {
        // Only the first outcome gets past this check. For example, an onAdLoaded arriving after a
        // 5000 ms timeout has fired is dropped.
        if (!task.done.compareAndSet(false, true)) {
            return;
        }
        // This stops a pending timeout from firing after a real result. It is harmless when no
        // timeout was posted.
        mainHandler.removeCallbacks(task.timeout);
        tasks.remove(taskId);
        if (loaded) {
            task.listener.onLoaded(task.ad);
        } else {
            task.listener.onFailed(task.ad, reason);
        }
    }

    private static final class Task {
        final String requestGroupId;
        final AbstractAd ad;
        final AdLoadListener listener;
        final AtomicBoolean done = new AtomicBoolean(false);
        /**
         * Assigned after construction because the Runnable refers back to this task.
         */
        Runnable timeout;

        Task(String requestGroupId, AbstractAd ad, AdLoadListener listener) {
            this.requestGroupId = requestGroupId;
            this.ad = ad;
            this.listener = listener;
        }
    }

    /**
     * Outcome listener. onFailed receives "timeout" for a timeout, or the ad's own error message
     * otherwise.
     */
    public interface AdLoadListener {
        void onLoaded(AbstractAd ad);

        void onFailed(AbstractAd ad, String reason);
    }
}
