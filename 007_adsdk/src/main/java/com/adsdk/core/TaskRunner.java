/*
 * Runs ad-loading tasks with at most maxConcurrent in flight, using a fair semaphore for slots, a
 * queue of pending tasks, and start delays of 200 ms per start index. Each task reports through a
 * TaskCallbackWrapper that acts on only its first outcome. A load failure releases its slot and
 * dispatches more tasks, while the first successful load stops the runner and clears the queue.
 * Counters of accepted and finished tasks decide when onAllTasksComplete fires, which happens at
 * most once between resets.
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

public class TaskRunner {

  public final ExecutorService executor;
  public final ScheduledExecutorService scheduler;
  public final Semaphore permits;
  /**
   * Stagger step: the task with start index n (counting from 0) waits n × 200 ms, so the fourth
   * task to start waits 600 ms.
   */
  public final long delayMillis = 200;
  public final AtomicInteger startedCount = new AtomicInteger(0);
  public final Queue pendingTasks;
  /**
   * Makes onAllTasksComplete fire only once until reset clears the flag.
   */
  public final AtomicBoolean callbackFired = new AtomicBoolean(false);
  /**
   * Set by the first successful load; after that no new task starts and addTasks ignores new work.
   */
  public final AtomicBoolean stopped;
  /**
   * Tasks accepted minus cancelled ones; completion needs this to equal finishedCount with the
   * queue empty.
   */
  public final AtomicInteger pendingCount = new AtomicInteger(0);
  public final AtomicInteger finishedCount = new AtomicInteger(0);
  public TaskCallback taskCallback;

  public TaskRunner(int maxConcurrent) {
    this.stopped = new AtomicBoolean(false);
    this.pendingTasks = new ConcurrentLinkedQueue<>();
    this.executor = Executors.newCachedThreadPool();
    this.scheduler = Executors.newSingleThreadScheduledExecutor();
    // The fair semaphore hands permits to waiting threads in the order they asked.
    this.permits = new Semaphore(maxConcurrent, true);
  }

  public void execute(List tasks, TaskCallback callback) {
    this.taskCallback = callback;
    // reset runs after the callback is stored, so an empty or null list reaches checkCompletion
    // with every counter at zero and reports "Task is empty" at once.
    reset();
    if (tasks != null && !tasks.isEmpty()) {
      addTasks(tasks);
      return;
    }
    checkCompletion(null, "Task is empty");
  }


  public void addTasks(List tasks) {
    if (tasks == null || tasks.isEmpty() || stopped.get()) {
      return;
    }
    pendingTasks.addAll(tasks);
    pendingCount.addAndGet(tasks.size());
    dispatch();
  }

  public final void reset() {
    callbackFired.set(false);
    stopped.set(false);
    startedCount.set(0);
    pendingTasks.clear();
    pendingCount.set(0);
    finishedCount.set(0);
  }

  public final void dispatch() {
    //申请尽可能触发多的任务
    int available = permits.availablePermits();
    // The loop stops as soon as runNext can't start a task; for example, with 3 free permits and 2
    // queued tasks it starts both and ends on the third check.
    for (int i = 0; i < available && runNext(); i++) {

    }
  }

  public final boolean runNext() {
    if (stopped.get() || pendingTasks.isEmpty()) {
      return false;
    }
    try {
      // acquire blocks while no permit is free; the poll can still come back empty if another
      // thread took the last task, in which case the permit is given back.
      permits.acquire();
      final Task finalTask = (Task) pendingTasks.poll();
      if (finalTask == null) {
        permits.release();
        return false;
      }
      int index = startedCount.getAndIncrement();
      // The delay grows with start order across the whole run, not per batch: index 0 starts now
      // and index 2 waits 400 ms.
      long delay = index >= 1 ? index * delayMillis : 0;

      final Runnable job = () -> {
        final Task task = finalTask;
        try {
          // The wrapper's next step is dispatchAvailable, so each finished task refills free slots
          // from the queue.
          task.run(new TaskCallbackWrapper(taskCallback, this::dispatchAvailable));
        } catch (Throwable e) {
          AdLog.debug("Task execution error: " + e.getMessage());
          permits.release();
          onTaskFinished(task.ad, "Task execution error");
          dispatchAvailable();
        }
      };
      if (delay > 0) {
        scheduler.schedule(() -> executor.execute(job), delay, TimeUnit.MILLISECONDS);
      } else {
        executor.execute(job);
      }
      return true;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return false;
    }
  }

  /**
   * Being synchronized, together with getAndSet on callbackFired, stops two finishing tasks from
   * both reporting completion.
   */
  public final synchronized void checkCompletion(AdCommonBase adCommonBase, String msg) {
    AdLog.debug(
        "Checking completion - Active: " + pendingCount.get() + ", Completed: " + finishedCount
            .get() + ", Queue: " + pendingTasks.size());

    if (pendingCount.get() == finishedCount.get() && pendingTasks.isEmpty()
        && !callbackFired.getAndSet(true)) {
      AdLog.debug("All tasks completed, triggering callback");
      taskCallback.onAllTasksComplete(adCommonBase, msg);
    }
  }

  public final void dispatchAvailable() {
    if (stopped.get()) {
      return;
    }
    int availablePermits = permits.availablePermits();
    // Attempts are capped at the queue size; for example, 2 free permits and 5 queued tasks start
    // 2 tasks.
    int active = Math.min(availablePermits, pendingTasks.size());
    for (int i = 0; i < active &&
        runNext(); i++) {

    }
  }

  public final void onTaskFinished(AdCommonBase adCommonBase, String msg) {
    finishedCount.incrementAndGet();
    if (pendingCount.get() == finishedCount.get()) {
      checkCompletion(adCommonBase, msg);
    }
  }

  /**
   * Subtracting the dropped tasks makes pendingCount match the tasks actually started, so
   * completion can fire once those have finished.
   */
  public final void cancelPending(AdCommonBase adCommonBase) {
    int pending = pendingTasks.size();
    pendingTasks.clear();
    pendingCount.addAndGet(-pending);
    if (pendingCount.get() == finishedCount.get()) {
      checkCompletion(adCommonBase, "cancel Pending Tasks");
    }
  }

  public class TaskCallbackWrapper implements TaskCallback {

    public final TaskCallback callback;
    public final Runnable next;
    public final AtomicBoolean completed = new AtomicBoolean();

    public TaskCallbackWrapper(TaskCallback callback, Runnable next) {
      this.callback = callback;
      this.next = next;
    }

    @Override
    public void onAdLoaded(AdCommonBase adCommonBase) {
      // Only the first outcome reported to this wrapper counts; later callbacks to the same
      // wrapper are ignored.
      if (this.completed.compareAndSet(false, true)) {
        this.callback.onAdLoaded(adCommonBase);
        // Only the first success across the whole runner sets stopped; that call cancels the queue
        // and skips further dispatch.
        boolean preStopped = stopped.compareAndSet(false, true);
        if (preStopped) {
          cancelPending(adCommonBase);
        }
        permits.release();
        // The permit is released before the finish is counted, so a completion callback sees the
        // slot already free.
        onTaskFinished(adCommonBase, null);

        if (!preStopped) {
          this.next.run();
        }
      }
    }

    @Override
    public void onAllTasksComplete(AdCommonBase adCommonBase, String msg) {

    }

    @Override
    public void onAdLoadFailed(AdCommonBase adCommonBase, String msg) {
      if (this.completed.compareAndSet(false, true)) {
        this.callback.onAdLoadFailed(adCommonBase, msg);
        permits.release();
        onTaskFinished(adCommonBase, msg);
        // A failure keeps the runner going by dispatching the next queued task into the freed
        // slot.
        this.next.run();
      }
    }
  }


  public interface TaskCallback {

    void onAdLoaded(AdCommonBase adCommonBase);

    void onAllTasksComplete(AdCommonBase adCommonBase, String msg);

    void onAdLoadFailed(AdCommonBase adCommonBase, String msg);

  }


  public static class Task {

    public final AdCommonBase ad;

    public Task(AdCommonBase ad) {
      this.ad = ad;
    }

    public void run(final TaskCallback callback) {
      AdLog.debug("Task run " + ad);
      try {
        // Either AdLoadCallback2 outcome is passed to the wrapper, and a throw from loadAd itself
        // is reported as a load failure of this task's ad.
        this.ad.loadAd(new AdCommonBase.AdLoadCallback2() {
          @Override
          public void onLoaded(AdCommonBase adCommonBase) {
            AdLog.debug(
                "Task onAdLoaded " + adCommonBase.getName() + " run Layers "
                    + adCommonBase.getLayers());
            callback.onAdLoaded(adCommonBase);
          }

          @Override
          public void onLoadFailed(AdCommonBase adCommonBase, String msg) {
            AdLog.debug(
                "Task onAdLoadFailed " + adCommonBase.getName() + " Layers "
                    + adCommonBase.getLayers());
            callback.onAdLoadFailed(adCommonBase, msg);
          }

        });
      } catch (Throwable e) {
        AdLog.debug(e.getMessage());
        callback.onAdLoadFailed(this.ad, "Task execution error");
      }

    }
  }

}
