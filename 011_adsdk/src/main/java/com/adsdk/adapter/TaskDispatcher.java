/*
 * Runs ad load tasks in parallel, at most maxConcurrency at once, and stops handing out queued
 * tasks after the first success. start resets the state and enqueues the tasks. dispatchOne takes
 * a semaphore permit, polls a task and runs it on the cached pool, staggered through the
 * scheduler. Each task reports through a CompletionGuard, which releases the permit, counts the
 * finish and dispatches more. activeCount holds the tasks enqueued minus those dropped on
 * cancellation, and onAllDone fires once when completedCount reaches it with the queue empty.
 */
package com.adsdk.adapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskDispatcher {

    public static class LoadTask {

        public final AdTask task;

        public LoadTask(@NonNull AdTask task) {
            this.task = task;
        }

        /**
         * Forwards the load result to callback. A Throwable thrown by load itself is logged
         * here and reported to callback as a failure.
         */
        public void run(@NonNull TaskCallback callback) {
            AdLog.log("Task run " + task);
            try {
                task.load(new AdTask.LoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull AdTask task) {
                        AdLog.log("Task onAdLoaded " + task.getName() + " run Layers " + task.getLayerCount() + "");
                        callback.onSuccess(task);
                    }

                    @Override
                    public void onAdLoadFailed(@NonNull AdTask task, @NonNull String error) {
                        AdLog.log("Task onAdLoadFailed " + task.getName() + " Layers " + task.getLayerCount());
                        callback.onFailure(task, error);
                    }
                });
            } catch (Throwable e) {
                AdLog.log(e.getMessage());
                callback.onFailure(task, "Task load error: " + e.getMessage());
            }
        }
    }

    /**
     * Stagger step: the n-th dispatch since the last reset waits n times this long, so the first
     * three wait 0, 200 and 400 ms.
     */
    public final long delayStepMs = 200L;

    /**
     * Fair, so threads blocked in acquire receive permits in arrival order.
     */
    public final Semaphore semaphore;
    public final Queue<LoadTask> pendingTasks = new ConcurrentLinkedQueue<>();

    /**
     * Keeps onAllDone to at most one call per start; cancelled is set only by the first success.
     */
    public final AtomicBoolean completed = new AtomicBoolean(false);
    public final AtomicBoolean cancelled = new AtomicBoolean(false);
    public final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Only waits out the stagger delay and then hands the runner to executor, so loads never run
     * on this single thread.
     */
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    public final AtomicInteger activeCount = new AtomicInteger(0);
    public final AtomicInteger completedCount = new AtomicInteger(0);
    public final AtomicInteger dispatchCount = new AtomicInteger(0);

    public TaskCallback callback;

    public interface TaskCallback {
        void onSuccess(AdTask adTask);

        void onFailure(AdTask adTask, String error);

        void onAllDone(AdTask adTask, String error);
    }

    public TaskDispatcher(int maxConcurrency) {
        this.semaphore = new Semaphore(maxConcurrency, true);
    }

    public void start(List<LoadTask> tasks, @NonNull TaskCallback callback) {
        this.callback = callback;
        reset();
        if (tasks == null || tasks.isEmpty()) {
            // A null or empty list completes at once: both counters are zero and the queue is
            // empty, so onAllDone gets a null task and "Task is empty".
            checkCompletion(null, "Task is empty");
            return;
        }

        enqueue(tasks);
    }

    public void enqueue(List<LoadTask> tasks) {
        if (tasks == null || tasks.isEmpty() || cancelled.get()) return;
        pendingTasks.addAll(tasks);
        // Counted before dispatch, so completion cannot be detected while these tasks are still
        // pending.
        activeCount.addAndGet(tasks.size());

        dispatchAll();
    }

    public final void reset() {
        completed.set(false);
        cancelled.set(false);
        dispatchCount.set(0);
        pendingTasks.clear();
        activeCount.set(0);
        completedCount.set(0);
    }

    public final void dispatchAll() {
        int available = semaphore.availablePermits();
        // Tries at most as many tasks as there were free permits on entry and stops at the first
        // dispatchOne that returns false.
        for (int i = 0; i < available && dispatchOne(); i++);
    }

    public final boolean dispatchOne() {
        if (cancelled.get() || pendingTasks.isEmpty()) return false;

        try {
            semaphore.acquire();
            LoadTask task = pendingTasks.poll();
            // The queue may have been emptied by another thread after the isEmpty check, so the
            // permit is returned.
            if (task == null) {
                semaphore.release();
                return false;
            }

            // Every task after the first one starts a little later than the one before
            int currentCount = dispatchCount.getAndIncrement();
            long delay = (currentCount >= 1) ? currentCount * delayStepMs : 0;

            Runnable taskRunner = () -> {
                try {
                    task.run(new CompletionGuard(callback, this::dispatchAvailable));
                } catch (Throwable e) {
                    AdLog.log("Task execution error: " + e.getMessage());
                    semaphore.release();
                    onTaskFinished(task.task, "Task execution error");
                    dispatchAvailable();
                }
            };

            if (delay > 0) {
                scheduler.schedule(() -> executor.execute(taskRunner), delay, TimeUnit.MILLISECONDS);
            } else {
                executor.execute(taskRunner);
            }

            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public final synchronized void checkCompletion(@Nullable AdTask task, @Nullable String error) {
        AdLog.log("Checking completion - Active: " + activeCount.get() + ", Completed: " + completedCount.get() + ", Queue: " + pendingTasks.size());
        // Example: three tasks enqueued and three finished gives 3 == 3 with an empty queue;
        // getAndSet stops a second caller that reaches the same state from calling onAllDone
        // again.
        if (activeCount.get() == completedCount.get() && pendingTasks.isEmpty() && !completed.getAndSet(true)) {
            AdLog.log("All tasks completed, triggering callback");
            callback.onAllDone(task, error);
        }
    }

    public final void dispatchAvailable() {
        if (cancelled.get()) return;
        // Also capped by the queue size and skipped once cancelled, so after the first success a
        // finishing task starts nothing new.
        int available = Math.min(semaphore.availablePermits(), pendingTasks.size());
        for (int i = 0; i < available && dispatchOne(); i++);
    }

    public final void onTaskFinished(@Nullable AdTask task, @Nullable String error) {
        completedCount.incrementAndGet();
        if (activeCount.get() == completedCount.get()) checkCompletion(task, error);
    }

    public final void cancelPending(@Nullable AdTask task) {
        // Dropped tasks leave activeCount, so only tasks already started must finish. Example:
        // five tasks with two permits; the first success drops three, activeCount falls to 2, and
        // the other running task's finish triggers onAllDone.
        int size = pendingTasks.size();
        pendingTasks.clear();
        activeCount.addAndGet(-size);
        if (activeCount.get() == completedCount.get()) checkCompletion(task, "cancel Pending Tasks");
    }

    public class CompletionGuard implements TaskCallback {
        public final TaskCallback callback;
        public final Runnable onFinished;
        /**
         * Makes the first of onSuccess or onFailure the only call that counts for this task; later
         * calls are ignored.
         */
        public final AtomicBoolean finished = new AtomicBoolean();

        public CompletionGuard(@NonNull TaskCallback tracked, @NonNull Runnable onFinished) {
            this.callback = tracked;
            this.onFinished = onFinished;
        }

        @Override
        public void onSuccess(@NonNull AdTask task) {
            if (finished.compareAndSet(false, true)) {
                callback.onSuccess(task);
                // Only the first success across the dispatcher flips cancelled, so only it clears
                // the queue, and it does so before this task is counted.
                boolean isFirstSuccess = cancelled.compareAndSet(false, true);
                if (isFirstSuccess) cancelPending(task);
                semaphore.release();
                onTaskFinished(task, null);
                if (!isFirstSuccess) onFinished.run();
            }
        }

        @Override
        public void onFailure(@Nullable AdTask task, @Nullable String error) {
            if (finished.compareAndSet(false, true)) {
                callback.onFailure(task, error);
                semaphore.release();
                onTaskFinished(task, error);
                onFinished.run();
            }
        }

        /**
         * Left empty: onAllDone reaches the outer callback only from checkCompletion.
         */
        @Override
        public void onAllDone(@Nullable AdTask task, @Nullable String error) {
        }
    }
}
