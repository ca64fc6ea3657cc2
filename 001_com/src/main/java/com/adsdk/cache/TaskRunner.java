/*
 * Runs a batch of ad load requests with a cap on how many load at once, staggers their start times
 * and stops queuing once one succeeds. Tasks wait in pendingTasks; dispatchNext takes a semaphore
 * permit per task and hands it to a cached pool, directly or after a delay from the scheduler.
 * Each run reports through a OnceCallback, which frees the permit, counts the task finished and
 * dispatches more, while the first success sets cancelled and drops the queue. When counted tasks
 * all finish with an empty queue, onAllDone fires once per start.
 */
package com.adsdk.cache;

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

public class TaskRunner {

    /* ================= 回调接口 ================= */
    public interface Callback {
        void onLoaded(AdLoader adRequest);

        void onFailed(AdLoader adRequest, String error);

        /**
         * Gets the task and error of the call that completed the batch, or null and a reason when
         * the list was empty.
         */
        void onAllDone(AdLoader result, String reason);
    }

    public static class Task {

        public final AdLoader adRequest;

        public Task(AdLoader adRequest) {
            this.adRequest = adRequest;
        }

        /**
         * An exception while starting the load becomes onFailed, so the task is still counted
         * finished and its permit freed.
         */
        public void run(Callback callback) {
            Logger.log("Task run " + adRequest);
            try {
                adRequest.loadAd(new AdLoader.AdLoadListener() {
                    @Override
                    public void onAdLoaded(AdLoader task) {
                        Logger.log("Task onAdLoaded " + task.getAdUnitId() + " run Layers " + task.getLayers());
                        callback.onLoaded(task);
                    }

                    @Override
                    public void onAdLoadFailed(AdLoader task, String error) {
                        Logger.log("Task onAdLoadFailed " + task.getAdUnitId() + " Layers " + task.getLayers());
                        callback.onFailed(task, error);
                    }
                });
            } catch (Throwable e) {
                Logger.log(e.getMessage());
                callback.onFailed(adRequest, "Task execution error: " + e.getMessage());
            }
        }
    }

    /**
     * Loads run on this pool; the single scheduler thread only waits out start delays before
     * handing tasks over.
     */
    public final ExecutorService executor = Executors.newCachedThreadPool();
    public final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor();
    public final Queue<Task> pendingTasks = new ConcurrentLinkedQueue<>();

    /**
     * A permit is held from dispatch, including the start delay, until the task reports through
     * its OnceCallback.
     */
    public final Semaphore concurrency;
    public final AtomicBoolean cancelled = new AtomicBoolean(false);  // 用于控制是否中断任务
    /**
     * Counts tasks dispatched since the last reset and sets each one's start delay.
     */
    public final AtomicInteger startedCount = new AtomicInteger(0);
    public final long delayMillis = 200L;  // 延迟毫秒数

    public final AtomicBoolean completed = new AtomicBoolean(false);  // 用于控制是否完成所有任务
    /**
     * activeCount is tasks added minus tasks dropped by cancelPendingTasks; finishedCount is tasks
     * that reported.
     */
    public final AtomicInteger activeCount = new AtomicInteger(0);
    public final AtomicInteger finishedCount = new AtomicInteger(0);

    /**
     * Replaced by each start and read by every OnceCallback and checkCompletion.
     */
    public Callback callback;

    public TaskRunner(int concurrency) {
        // true 保证 FIFO
        this.concurrency = new Semaphore(concurrency, true);
    }

    /* ================= 外部 API ================= */
    public void start(List<Task> tasks, Callback callback) {
        this.callback = callback;

        reset();

        // A null or empty list completes at once: both counters are 0 and the queue is empty, so
        // onAllDone gets a null task and "Task is empty".
        if (tasks == null || tasks.isEmpty()) {
            checkCompletion(null, "Task is empty");
            return;
        }

        addTasks(tasks);

    }

    /**
     * 动态加载任务
     */
    public void addTasks(List<Task> tasks) {
        // Tasks added after a success has cancelled the batch are ignored and not counted.
        if (tasks == null || tasks.isEmpty() || cancelled.get()) return;

        pendingTasks.addAll(tasks);
        // Counted as active before any of them can run, so finishedCount cannot catch up early.
        activeCount.addAndGet(tasks.size());

        dispatchTasks();
    }

    /* ================= 内部基础函数 ================= */
    public final void reset() {
        completed.set(false);
        cancelled.set(false);
        startedCount.set(0);
        pendingTasks.clear();
        activeCount.set(0);
        finishedCount.set(0);
    }

    public final void dispatchTasks() {
        // With 3 free permits and 5 queued tasks, 3 start now and the others wait until a
        // finishing task calls dispatchAvailable.
        int capacity = concurrency.availablePermits();

        for (int i = 0; i < capacity; i++) {
            boolean dispatched = dispatchNext();
            if (!dispatched) break;
        }
    }

    public final boolean dispatchNext() {

        if (cancelled.get() || pendingTasks.isEmpty()) {
            return false;
        }

        // acquire blocks the calling thread if another thread took the last free permit after the
        // capacity check.
        try {
            // 限流
            concurrency.acquire();

            final Task task = pendingTasks.poll();
            // Another thread may have emptied the queue in the meantime, so the permit is handed
            // back.
            if (task == null) {
                concurrency.release();
                return false;
            }

            // 延迟策略：第 1 个立即执行，第 N 个延迟 delayMillis*(N-1)
            final int startIndex = startedCount.getAndIncrement();  // 当前任务序号（从 0 开始）
            // With delayMillis 200, indexes 0, 1 and 2 start after 0, 200 and 400 ms; the index
            // keeps growing across addTasks calls until reset.
            final long delay = startIndex >= 1 ? startIndex * delayMillis : 0;

            Runnable runnable = () -> {
                try {
                    // A fresh OnceCallback per run makes each task free its permit and count as
                    // finished once, whichever report comes first.
                    task.run(new OnceCallback(this.callback, () -> this.dispatchAvailable()));
                } catch (Throwable ex) {
                    Logger.log("Task execution error: " + ex.getMessage());
                    concurrency.release();
                    onTaskFinished(task.adRequest, "Task execution error");
                    dispatchAvailable();
                }
            };

            // Cancellation does not stop tasks already scheduled here; they still run and report.
            if (delay > 0) {
                scheduler.schedule(
                        () -> executor.execute(runnable),
                        delay, TimeUnit.MILLISECONDS
                );
            } else {
                executor.execute(runnable);
            }

            return true;

        } catch (InterruptedException e) {
            // Restores the interrupt flag and ends the dispatch loop; the task stays queued
            // because it was not yet polled.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * synchronized with the completed flag, so onAllDone fires at most once per start even when
     * several tasks finish together.
     */
    public final synchronized void checkCompletion(AdLoader task, String error) {
        // Check completion
        Logger.log("Checking completion - Active: " + activeCount.get() +
                ", Completed: " + finishedCount.get() +
                ", Queue: " + pendingTasks.size());

        if (activeCount.get() == finishedCount.get() && pendingTasks.isEmpty()) {
            if (!completed.getAndSet(true)) {
                Logger.log("All tasks completed, triggering callback");
                callback.onAllDone(task, error);
            }
        }
    }

    public final void dispatchAvailable() {

        if (cancelled.get()) return;

        // Bounded by both free permits and queued tasks; does nothing once a success has set
        // cancelled.
        int capacity = Math.min(concurrency.availablePermits(), pendingTasks.size());
        for (int i = 0; i < capacity; i++) {
            boolean dispatched = dispatchNext();
            if (!dispatched) break;
        }
    }

    public final void onTaskFinished(AdLoader task, String error) {

        finishedCount.incrementAndGet();
        if (activeCount.get() == finishedCount.get()) {
            checkCompletion(task, error);
        }
    }

    /**
     * Removing queued tasks from activeCount lets completion be reached when the already
     * dispatched tasks finish.
     */
    public final void cancelPendingTasks(AdLoader task) {

        int remaining = pendingTasks.size();
        pendingTasks.clear();
        activeCount.addAndGet(-remaining);

        if (activeCount.get() == finishedCount.get()) {
            checkCompletion(task, "cancel Pending Tasks");
        }

    }

    /* ================= 一次性 Callback 包装 ================= */
    public class OnceCallback implements Callback {

        public final Callback delegate;
        public final Runnable onDone;
        public final AtomicBoolean finished = new AtomicBoolean();

        public OnceCallback(Callback delegate,
                            Runnable onDone) {
            this.delegate = delegate;
            this.onDone = onDone;
        }

        @Override
        public void onLoaded(AdLoader task) {

            // Later reports on the same wrapper are ignored.
            if (finished.compareAndSet(false, true)) {

                delegate.onLoaded(task);

                // Only the first success of the batch cancels; successes from tasks already
                // running still reach the delegate.
                boolean firstCancel = cancelled.compareAndSet(false, true);

                if (firstCancel) {
                    cancelPendingTasks(task);
                }

                // Freed after cancelPendingTasks, so the completion check sees the reduced
                // activeCount.
                concurrency.release();
                onTaskFinished(task, null);

                // 只有非首次成功时才继续调度
                if (!firstCancel) {
                    onDone.run();
                }
            }
        }

        @Override
        public void onFailed(AdLoader task, String error) {

            // A failure frees a slot and starts the next queued task unless a success has already
            // set cancelled.
            if (finished.compareAndSet(false, true)) {
                delegate.onFailed(task, error);
                concurrency.release();
                onTaskFinished(task, error);
                onDone.run();
            }
        }

        @Override
        public void onAllDone(AdLoader task, String error) {
            // 不做处理
        }
    }
}
