/*
 * Runs a list of AdTask loads with at most maxConcurrent in flight and stops at the first success.
 * start resets the counters, queues the LoadTask wrappers and launches one per free permit. Launch
 * number n waits n × 200 ms before running on the cached pool. Each task reports through its own
 * GuardedCallback, which forwards the result, returns the permit and counts the task done. After a
 * failure it launches more queued tasks; the first success clears the queue instead.
 * onAllCompleted fires once, when completed tasks equal active tasks and the queue is empty.
 */
package com.adsdk.core;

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

public class ParallelAdLoader {

    // 任务回调接口
    public interface TaskCallback {
        void onAdLoaded(AdTask adTask);

        void onAdLoadFailed(AdTask adTask, String errorMessage);

        void onAllCompleted(AdTask adTask, String errorMessage);
    }

    /**
     * Wraps one AdTask so its success and finish callbacks become onAdLoaded and onAdLoadFailed of
     * the given TaskCallback.
     */
    public static class LoadTask {
        public final AdTask adUnit;

        public LoadTask(AdTask adUnit) {
            this.adUnit = adUnit;
        }

        /**
         * Exceptions thrown by load are logged and reported to callback as a failure.
         */
        public void loadAd(TaskCallback callback) {
            AdLog.debug("Task run " + adUnit);
            try {
                adUnit.load(new AdTask.AdTaskCallback() {
                    @Override
                    public void onTaskSuccess(AdTask adTask) {
                        AdLog.debug("Task onAdLoaded " + adTask.getAdUnitId() + " run Layers " + adTask.getFrequency());
                        callback.onAdLoaded(adTask);
                    }

                    @Override
                    public void onTaskFinished(AdTask adTask, String errorMessage) {
                        AdLog.debug("Task onAdLoadFailed " + adTask.getAdUnitId() + " Layers " + adTask.getFrequency());
                        callback.onAdLoadFailed(adTask, errorMessage);
                    }
                });
            } catch (Throwable e) {
                // A synchronous throw from load is reported as a failure with a fixed message, so
                // the permit and done-count are still settled by the guard.
                AdLog.debug(e.getMessage());
                callback.onAdLoadFailed(adUnit, "Task execution error");
            }
        }
    }

    public final Queue<LoadTask> pendingTasks = new ConcurrentLinkedQueue<>();

    /**
     * Fair semaphore of maxConcurrent permits. One is taken per launch and returned when that task
     * reports or its runnable throws.
     */
    public final Semaphore permits;

    /**
     * Set by the first success; after that no task is launched and addTasks is ignored until
     * reset.
     */
    public final AtomicBoolean cancelled = new AtomicBoolean(false);

    public TaskCallback callback;

    public final ExecutorService executor = Executors.newCachedThreadPool();
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * Counts launches since reset and drives the start delay; it is not decremented when tasks
     * finish.
     */
    public final AtomicInteger launchCounter = new AtomicInteger(0);
    public final long delayStepMs = 200L;

    public final AtomicBoolean completed = new AtomicBoolean(false);
    /**
     * activeCount holds tasks added minus tasks cancelled from the queue, and completedCount holds
     * tasks that reported; the run ends when the two are equal and the queue is empty.
     */
    public final AtomicInteger activeCount = new AtomicInteger(0);
    public final AtomicInteger completedCount = new AtomicInteger(0);

    /**
     * The finished flag lets only a task's first report through, so a task that calls back twice
     * cannot release two permits or be counted twice.
     */
    public class GuardedCallback implements TaskCallback {
        public final TaskCallback callback;
        public final AtomicBoolean finished = new AtomicBoolean();
        public final Runnable onFinished;

        public GuardedCallback(TaskCallback callback, Runnable onFinished) {
            this.callback = callback;
            this.onFinished = onFinished;
        }

        @Override
        public void onAdLoaded(AdTask adTask) {
            if (finished.compareAndSet(false, true)) {
                callback.onAdLoaded(adTask);
                // Only the success that flips cancelled clears the queue. It skips onFinished,
                // because no further launches would happen anyway.
                boolean firstSuccess = cancelled.compareAndSet(false, true);
                if (firstSuccess)
                    cancelPendingTasks(adTask);
                permits.release();
                markTaskDone(adTask, null);
                // A task already in flight may succeed after the first success; it is still
                // forwarded to the outer callback, and onFinished then returns at once because
                // cancelled is set.
                if (!firstSuccess){
                    onFinished.run();
                }
            }
        }

        @Override
        public void onAdLoadFailed(AdTask adTask, String errorMessage) {
            if (finished.compareAndSet(false, true)) {
                callback.onAdLoadFailed(adTask, errorMessage);
                permits.release();
                markTaskDone(adTask, errorMessage);
                // After a failure the freed permit is used at once to launch more queued tasks.
                onFinished.run();
            }
        }

        @Override
        public void onAllCompleted(AdTask adTask, String errorMessage) {

        }
    }

    public ParallelAdLoader(int maxConcurrent) {
        permits = new Semaphore(maxConcurrent, true);
    }

    public void start(List<LoadTask> tasks, TaskCallback callback) {
        this.callback = callback;
        // reset runs after the callback is stored, so a fresh run begins with zeroed counters and
        // an empty queue.
        reset();
        if (tasks == null || tasks.isEmpty()) {
            // 空任务列表直接触发回调
            tryComplete(null, "Task is empty");
            return;
        }
        addTasks(tasks);
    }

    public void addTasks(List<LoadTask> tasks) {
        if (tasks == null || tasks.isEmpty() || cancelled.get()) {
            return;
        }
        pendingTasks.addAll(tasks);
        // Counting added tasks as active before any launch keeps the run from being judged
        // finished while tasks are still queued.
        activeCount.addAndGet(tasks.size());
        launchUpToPermits();
    }

    public final void reset() {
        completed.set(false);
        cancelled.set(false);
        launchCounter.set(0);
        pendingTasks.clear();
        activeCount.set(0);
        completedCount.set(0);
    }

    public final void launchUpToPermits() {
        // The permit count is read once, so this loop tries at most that many launches; it stops
        // early when the queue empties or the run is cancelled.
        int initialPermits = permits.availablePermits();
        for (int i = 0; i < initialPermits; i++) {
            if (!launchNextTask()) {
                break;
            }
        }
    }

    public final boolean launchNextTask() {
        if (cancelled.get())
            return false;
        if (pendingTasks.isEmpty())
            return false;

        try {
            // acquire blocks the calling thread until a permit is free. The launch loops are
            // bounded by the permit counts they read beforehand.
            permits.acquire();
            LoadTask task = pendingTasks.poll();
            // The queue can be emptied between the isEmpty check and poll, for example by
            // cancelPendingTasks; the permit is then handed back.
            if (task == null) {
                permits.release();
                return false;
            }

            int index = launchCounter.getAndIncrement();
            // Launch index 0 starts at once, index 1 after 200 ms and index 3 after 600 ms. The
            // counter keeps rising across refills, so later launches keep waiting longer.
            long delay = index < 1 ? 0L : index * delayStepMs;

            Runnable runnable = () -> {
                try {
                    // Each launch builds its own GuardedCallback, whose onFinished refills free
                    // slots from the queue.
                    task.loadAd(new GuardedCallback(callback, this::launchUpToQueueSize));
                } catch (Throwable e) {
                    AdLog.debug("Task execution error: " + e.getMessage());
                    permits.release();
                    markTaskDone(task.adUnit, "Task execution error");
                    launchUpToQueueSize();
                }
            };

            if (delay > 0) {
                scheduler.schedule(() -> executor.execute(runnable), delay, TimeUnit.MILLISECONDS);
            } else {
                executor.execute(runnable);
            }
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * synchronized together with getAndSet makes onAllCompleted fire at most once per reset. The
     * task and message passed are those of the call that completed the run. Nothing is launched
     * after that, so the run's executor and scheduler are shut down then.
     */
    public final synchronized void tryComplete(AdTask adTask, String errorMessage) {
        AdLog.debug("Checking completion - Active: " + activeCount.get() +
                ", Completed: " + completedCount.get() + ", Queue: " + pendingTasks.size());

        // 完成条件：全部任务已完成且队列为空且未触发过
        if (activeCount.get() == completedCount.get() && pendingTasks.isEmpty() && !completed.getAndSet(true)) {
            AdLog.debug("All tasks completed, triggering callback");
            callback.onAllCompleted(adTask, errorMessage);
            executor.shutdown();
            scheduler.shutdown();
        }
    }

    public final void launchUpToQueueSize() {
        if (cancelled.get())
            return;
        int available = permits.availablePermits();
        int queueSize = pendingTasks.size();
        // Launches no more than the smaller of free permits and queued tasks; with 2 permits free
        // and 1 task queued, one launch is made.
        int numToLaunch = Math.min(available, queueSize);

        for (int i = 0; i < numToLaunch; i++) {
            if (!launchNextTask()) {
                break;
            }
        }
    }

    public final void markTaskDone(AdTask adTask, String errorMessage) {
        completedCount.incrementAndGet();
        // tryComplete is entered only when the counts match; it also checks that the queue is
        // empty, and its completed flag prevents a second onAllCompleted.
        if (activeCount.get() == completedCount.get()) {
            tryComplete(adTask, errorMessage);
        }
    }

    public final void cancelPendingTasks(AdTask adTask) {
        // With 5 tasks and 2 permits, a first success clears the 3 queued tasks and activeCount
        // drops from 5 to 2. Completion then waits only for the 2 launched tasks to report.
        int canceledCount = pendingTasks.size();
        pendingTasks.clear();
        activeCount.addAndGet(-canceledCount);
        if (activeCount.get() == completedCount.get()) {
            tryComplete(adTask, "cancel Pending Tasks");
        }
    }
}
