/*
 * Runs one placement's ad load. It keeps the configured unit ids, a map from id to a reusable task
 * and a scheduled timeout, and hands the tasks to a strategy object that runs them. Each loadAd
 * call first applies any pending config update and a one-second frequency check, then reports an
 * ad that is already ready. It then drops ids whose task is ready or whose user-value segment
 * misses, builds or reuses tasks for the rest, and runs them with a Dynamic or Normal strategy.
 * Task results come back through a listener and are posted to the main thread. stateLock guards
 * the finished flag and the timeout handle; configLock guards the id list and the changed flag
 * that updateConfig sets and the next load consumes.
 */
package com.adsdk.core;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.adsdk.android.ads.config.adconfig.OxAdConfigManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class AdLoadManager {
    /**
     * Receives every load result and supplies placement params, readiness, the strategy choice and
     * new tasks; only the timeout path checks it for null.
     */
    public final AdHelper callback;

    /**
     * Replaced by updateConfig under configLock; read for the timeout length, the parallel count
     * and the user-value check.
     */
    public volatile AdUnitBaseConfig settings;
    /**
     * Non-empty ids from adUnitConfigs in config order, duplicates kept; rebuilt by updateConfig
     * under configLock and copied under that lock before each load filters it.
     */
    public final List<String> adUnitIds = new ArrayList<>();
    /**
     * Keyed by ad unit id. Tasks outlive a single load so later loads reuse them; only a config
     * reset or destroy empties the map.
     */
    public final Map<String, AdTaskBase> tasks = new ConcurrentHashMap<>();
    public volatile List<IdConfig> adUnitConfigs;

    /**
     * Strategy of the latest run; a new run, a timeout, a config reset or destroy each destroy the
     * one held here.
     */
    public BaseTaskController currentStrategy;
    public ScheduledExecutorService scheduler;
    /**
     * Time in ms of the last load that passed the id check; 0 lets the next manual load through
     * the one-second check.
     */
    public long lastLoadTime = 0;

    public final Object configLock = new Object();
    /**
     * Set by updateConfig and cleared by applyPendingConfig once the reset has run.
     */
    public boolean configChanged = false;
    public final Object stateLock = new Object();
    /**
     * True once the current load has an outcome; onTimeout and finishLoad test and set it under
     * stateLock, so only the first of them goes on.
     */
    public volatile boolean finished = false;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public ScheduledFuture timeoutTask;

    /**
     * A null config list becomes an empty one, so loadAdUnitIds can iterate it; the single-thread
     * scheduler is used only for the load timeout.
     */
    public AdLoadManager(AdHelper iOAd, AdUnitBaseConfig settings, List adUnitConfigs) {
        this.callback = iOAd;
        this.settings = settings;
        this.adUnitConfigs = adUnitConfigs != null ? adUnitConfigs : Collections.emptyList();
        loadAdUnitIds();
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * Rearms the timeout for a new load: it cancels an earlier one and clears finished so this
     * load can report. After destroy has dropped the scheduler, the load goes on with no timeout.
     */
    public final void scheduleTimeout() {
        synchronized (stateLock) {
            cancelTimeout();
            finished = false;
            if (scheduler == null || scheduler.isShutdown()) {
                AdLog.warn("AdLoadManager", "Timeout scheduler not available, skip timeout");
                return;
            }
            // onTimeout runs on the scheduler thread after getTimeoutSeconds seconds.
            timeoutTask = scheduler.schedule(this::onTimeout, getTimeoutSeconds(), TimeUnit.SECONDS);
            AdLog.debug("AdLoadManager", "Started 70s load timeout");
        }
    }

    public final int getTimeoutSeconds() {
        // The result is in seconds and never below 70: a configured 30 gives 70, 90 gives 90, and
        // no settings gives 70.
        return settings == null ? 70 : Math.max(settings.getTimeout(), 70);
    }

    public final void cancelTimeout() {
        synchronized (stateLock) {
            if (timeoutTask == null || timeoutTask.isDone()) {
                return;
            }
            // cancel(false) lets an onTimeout that is already running finish; clearing the handle
            // makes later calls return early.
            timeoutTask.cancel(false);
            timeoutTask = null;
        }
    }

    /**
     * Runs on the scheduler thread. It goes on only if the load is not yet finished, so a timeout
     * after finishLoad does nothing. The failure report and the strategy teardown are posted to
     * the main thread, where the other results are delivered too.
     */
    public final void onTimeout() {
        synchronized (stateLock) {
            if (finished) {
                return;
            }
            finished = true;
        }
        AdLog.debug("AdLoadManager", "Load timeout after 70s, forcing failure");
        mainHandler.post(() -> {
            if (callback != null) {
                callback.setAllFailed(true);
                callback.callAdLoadFail("Load timeout 70S");
            }
            if (currentStrategy != null) {
                currentStrategy.destroy();
                currentStrategy = null;
            }
        });
    }

    /**
     * Marks the load finished and stops the timer; a second call, or one after the timeout fired,
     * returns before cancelling.
     */
    public final void finishLoad() {
        synchronized (stateLock) {
            if (finished) {
                return;
            }
            finished = true;
        }
        cancelTimeout();
    }

    /**
     * Called at the start of loadAd, so an update from updateConfig takes effect only between
     * loads; the reset runs while configLock is held.
     */
    public final void applyPendingConfig() {
        synchronized (configLock) {
            if (configChanged) {
                AdLog.debug("AdLoadManager", "Applying config update before loading");
                resetForConfigChange();
                configChanged = false;
            }
        }
    }

    /**
     * Clears the task map so the next load builds tasks from the new config, stops the timer and
     * strategy, and zeroes lastLoadTime so the frequency check does not block that load.
     */
    public final void resetForConfigChange() {
        AdLog.debug("AdLoadManager", "Cleaning up for configuration change");
        tasks.clear();
        cancelTimeout();
        synchronized (stateLock) {
            finished = false;
        }

        if (currentStrategy != null) {
            currentStrategy.destroy();
            currentStrategy = null;
        }

        lastLoadTime = 0;

        AdLog.debug("AdLoadManager", "Cleanup completed for configuration change");
    }

    /**
     * Appends rather than replaces, so updateConfig clears the list first. Blank ids are skipped:
     * three configs with one empty id give two ids.
     */
    public final void loadAdUnitIds() {
        List<IdConfig> configs = adUnitConfigs;
        if (configs.isEmpty()) {
            return;
        }
        for (IdConfig adUnitConfig : configs) {
            String id = adUnitConfig.getId();
            if (!TextUtils.isEmpty(id)) {
                adUnitIds.add(id);
            }
        }
        AdLog.debug("AdLoadManager", "Initialized " + adUnitIds.size() + " ad unit IDs");
    }

    /**
     * Starts an ad request. A request made within one second of the previous load is skipped
     * unless {@code isAutoReload} is set.
     *
     * @param isAutoReload Passed on to the placement params; when set, the frequency check and the
     *                     immediate success callback for an already ready ad are skipped.
     */
    public synchronized void loadAd(boolean isAutoReload) {
        // Runs before the frequency check, so a pending reset that zeroes lastLoadTime also lets
        // this call through.
        applyPendingConfig();

        long now = System.currentTimeMillis();
        final long MIN_LOAD_INTERVAL_MS = 1000;

        // Example: with lastLoadTime at 10,000 ms, a manual call at 10,600 is skipped because 600
        // < 1000 and only a skip event is logged; an auto reload at the same moment goes ahead.
        if (now - lastLoadTime < MIN_LOAD_INTERVAL_MS && !isAutoReload) {
            AdLog.debug("AdLoadManager", "Skipping load due to frequency control");
            AdEventLogger.logSkipAdRequest(callback.getOxPlacementParams());
            return;
        }

        AdLog.debug("AdLoadManager", "Loading ad for " + callback.getAdUnitName());

        PlacementParams placementParams = callback.getOxPlacementParams();
        placementParams.markLoading(isAutoReload);
        placementParams.setStatusMessage("Ad is loading");
        AdEventLogger.logAdRequest(placementParams);

        // For a manual load, an ad that is already ready is reported as a success at once, and the
        // load still goes on to refill the other ids.
        handleLoadResult(isAutoReload);

        // Checked after the request event and the ready check, so an empty id list still logs a
        // request and then fails.
        if (failIfNoIds()) {
            return;
        }

        // Set only after the id check passes, so a load that fails fast does not start the
        // one-second window.
        lastLoadTime = now;
        // The timer is armed before the tasks start, so a strategy that never reports still ends
        // in a failure callback.
        scheduleTimeout();
        startLoad();
    }

    /**
     * Auto reloads skip both steps; a manual load resets the return flag before checking
     * readiness.
     */
    public final void handleLoadResult(boolean isAutoReload) {
        if (isAutoReload) {
            return;
        }
        callback.setReturnFlag(false);

        if (callback.isReady()) {
            callback.callAdLoadSuccess();
        }
    }

    /**
     * When the id list is empty it marks every load failed and reports it; the timer and the
     * finished flag are left unchanged.
     */
    public final boolean failIfNoIds() {
        synchronized (configLock) {
            if (adUnitIds.isEmpty()) {
                AdLog.warn("AdLoadManager", "No ad unit ids available, failing fast");
                callback.setAllFailed(true);
                callback.callAdLoadFail("loadAdInternal ids size is 0");
                return true;
            }
            return false;
        }
    }

    /**
     * Works on a copy taken under configLock, so updateConfig can rebuild the list meanwhile. If
     * filtering leaves nothing, the load ends at once: success when some cached task is ready,
     * otherwise failure.
     */
    public final void startLoad() {
        callback.setAllFailed(false);

        List filteredIds;
        synchronized (configLock) {
            filteredIds = new ArrayList<>(adUnitIds);
        }

        removeUnavailableIds(filteredIds);

        if (!filteredIds.isEmpty()) {
            loadTasks(filteredIds);
            return;
        }

        AdLog.warn("AdLoadManager", "No filtered ids to load");
        if (!hasReadyTask()) {
            finishLoad();
            callback.setAllFailed(true);
            callback.callAdLoadFail("No filtered ids");
            return;
        }
        finishLoad();
        callback.callAdLoadSuccess();
    }

    /**
     * Removes ids whose cached task is ready and ids outside this user-value segment; an id with
     * no task stays if its segment hits. Example: A (ready), B (no task, hit) and C (no task,
     * miss) leave only B. The list must be mutable and hold Strings, and settings must be
     * non-null.
     */
    public final void removeUnavailableIds(List ids) {
        Iterator iterator = ids.iterator();
        while (iterator.hasNext()) {
            String id = (String) iterator.next();
            AdTaskBase task = tasks.get(id);
            boolean isReady = task != null && task.isReady();
            boolean userValueHit = UserValueManager.getInstance().isHitUserValueSegment(settings.destroy(), id);
            if (isReady || !userValueHit) {
                iterator.remove();
                String reason = isReady ? "ready" : "user value missed";
                AdLog.debug("AdLoadManager", "Remove ad from load list: " + id + " (" + reason + ")");
            }
        }
    }

    /**
     * Scans every cached task, including ones from earlier loads, and returns true at the first
     * ready one; null entries are skipped.
     */
    public final boolean hasReadyTask() {
        for (AdTaskBase task : tasks.values()) {
            if (task != null && task.isReady()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Empty input, or ids for which no task can be built, finish the load and report failure
     * without setting the all-failed flag.
     */
    public void loadTasks(List ids) {
        if (ids == null || ids.isEmpty()) {
            AdLog.warn("AdLoadManager", "loadAdTask: Empty id list provided");
            finishLoad();
            callback.callAdLoadFail("No filtered ids");
            return;
        }

        AdLog.debug("AdLoadManager", "Starting load task with " + ids.size() + " ids");

        int parallelCount;
        synchronized (configLock) {
            // The count is derived from settings and the number of remaining ids, and becomes the
            // strategy's thread count.
            parallelCount = settings.getParallelCount(ids.size());
        }

        AdLog.debug("AdLoadManager", String.format(Locale.ENGLISH,
                "Concurrent tasks: %d/%d", parallelCount, ids.size()));


        // There may be fewer tasks than ids, since ids without a config, a format or a created
        // task are skipped, but parallelCount still comes from ids.size().
        List taskItems = createTasks(ids);

        if (taskItems.isEmpty()) {
            AdLog.warn("AdLoadManager", "No valid tasks to execute");
            finishLoad();
            callback.callAdLoadFail("No valid tasks");
            return;
        }

        runTasks(taskItems, parallelCount);
    }

    /**
     * Creates and initializes a list of TaskItem objects for the given list of ad IDs.
     * Existing tasks are reused; ids with a missing configuration are skipped.
     *
     * @param idList The list of ad unit IDs for which to create tasks.
     * @return A List of {@link BaseTaskController.TaskItem}
     * containing initialized ad tasks.
     */
    public final List createTasks(List idList) {
        // The index i only feeds the logs, so a skipped id still advances the [i/n] position.
        List taskList = new ArrayList<>(idList.size());
        OxAdConfigManager adConfigManager = OxAdConfigManager.getInstance();

        for (int i = 0; i < idList.size(); i++) {
            String adId = (String) idList.get(i);

            if (TextUtils.isEmpty(adId)) {
                AdLog.warn("AdLoadManager", "Empty ad id at position " + i);
                continue;
            }

            AdTaskBase adTask = tasks.get(adId); // Reuse an existing task if present.

            if (adTask == null) {
                IdConfig adConfig = adConfigManager.getIdConfigById(adId);

                if (adConfig == null) {
                    AdLog.warn("AdLoadManager", "No config found for ad id: " + adId);
                    continue;
                }

                String adFormat = adConfig.getAdType();

                if (TextUtils.isEmpty(adFormat)) {
                    AdLog.warn("AdLoadManager", "Empty ad format for id: " + adId);
                    continue;
                }

                AdLog.debug("AdLoadManager", String.format(Locale.ENGLISH,
                        "Creating new OxAd [%d/%d] id=%s format=%s",
                        i + 1, idList.size(), adId, adFormat));

                // The callback builds the task from format and config. It is stored only when
                // non-null, so a failed creation is retried on the next load.
                adTask = callback.createOxAd(adFormat, adConfig);
                if (adTask == null) {
                    AdLog.error("AdLoadManager", "Failed to create OxAd for id: " + adId);
                    continue;
                }
                tasks.put(adId, adTask);
            } else {
                // Reused task: refresh its placement params.
                adTask.setPlacementParams(callback.getOxPlacementParams());
            }

            // Each task handed to the strategy, new or reused, is first passed back to the
            // callback.
            callback.onBackOxAd(adTask);
            taskList.add(new BaseTaskController.TaskItem(adTask));
        }

        return taskList;
    }

    /**
     * Executes the List of ad tasks using the provided strategy.
     *
     * @param tasks   The List of TaskItems to execute.
     * @param threads The number of concurrent threads to use, if applicable to the strategy.
     */
    public final void runTasks(List tasks, int threads) {
        // The strategy is picked on each run: Dynamic gives WaterfallAdLoader and anything else
        // SequentialAdLoader, with threads passed to its constructor.
        String taskModel = callback.isOpenDynamic() ? "Dynamic" : "Normal";

        BaseTaskController.TaskListener listener = createTaskListener();

        // The old strategy is destroyed just before currentStrategy is replaced, so one manager
        // drives one strategy at a time.
        if (currentStrategy != null) {
            currentStrategy.destroy();
        }

        AdLog.debug("Task Model : " + taskModel);

        switch (taskModel) {
            case "Dynamic":
                currentStrategy = new WaterfallAdLoader(threads);
                break;
            case "Normal":
            default:
                currentStrategy = new SequentialAdLoader(threads);
                break;
        }
        currentStrategy.loadAll(tasks, listener);
    }

    /**
     * Creates a {@link BaseTaskController.TaskListener} to handle the results of the ad tasks.
     *
     * @return A TaskListener instance to receive callbacks from the TaskController.
     */
    public final BaseTaskController.TaskListener createTaskListener() {
        // Strategy callbacks may come from any thread; results are posted to mainHandler so
        // callback methods run on the main thread.
        return new BaseTaskController.TaskListener() {
            @Override
            public void onSuccess(AdTaskBase task) {
                mainHandler.post(() -> onTaskSuccess(task));
            }

            @Override
            public void onFailure(AdTaskBase task, String error) {
                mainHandler.post(() -> logTaskFailure(task, error));
            }

            @Override
            public void onFinish(AdTaskBase task, String error) {
                // Stops the timer and marks finished on the calling thread, so a timeout that
                // fires after this returns early; the summary itself runs on the main thread.
                cancelTimeout();
                synchronized (stateLock) {
                    finished = true;
                }
                mainHandler.post(() -> onAllTasksDone(task, error));
            }
        };
    }

    /**
     * Handles the successful completion of a single ad task.
     *
     * @param task The task that was successful.
     */
    public final void onTaskSuccess(AdTaskBase task) {
        // finishLoad returns early once finished is set, but callAdLoadSuccess still runs, so each
        // posted task success reaches the callback.
        try {
            AdLog.debug("AdLoadManager", "Task succeeded for ad id: " + task.getAdUnitId());
            finishLoad();
            callback.callAdLoadSuccess();
        } catch (Exception e) {
            AdLog.error("AdLoadManager", "Error handling task success" + e);
            // An exception thrown from the callback is only logged as a task failure and is not
            // rethrown.
            logTaskFailure(task, "Exception in success handler");
        }
    }

    /**
     * Logs the failure of a single ad task.
     *
     * @param task  The task that failed.
     * @param error A description of the failure.
     */
    public final void logTaskFailure(AdTaskBase task, String error) {
        AdLog.debug("AdLoadManager", String.format("Task failed for ad id: %s, error: %s",
                task != null ? task.getAdUnitId() : "null", error));
    }

    /**
     * Handles the completion of all ad tasks.
     * This callback is invoked after every task has finished, either successfully or with an error.
     *
     * @param lastTask The last task that was processed.
     * @param error    A description of the error, if the last task failed.
     */
    public final void onAllTasksDone(AdTaskBase lastTask, String error) {
        AdLog.debug("AdLoadManager", "All tasks completed");

        // The outcome depends on whether any cached task is ready, not on the last task's error,
        // so a task left ready by an earlier load makes this run count as a success.
        boolean allFailed = !hasReadyTask();

        callback.setAllFailed(allFailed);

        if (allFailed) {
            // An empty error falls back to the generic reason; the last task's metrics go with the
            // failure, or null when there is no task.
            String reason = TextUtils.isEmpty(error) ? "All tasks failed" : error;
            callback.callAdLoadFail(reason, (lastTask == null) ? null : lastTask.getMetrics());
        }

        AdLog.debug("AdLoadManager", "Final allFailed state: " + callback.isAllFailed());
    }

    /**
     * Records the change now but defers the cleanup: ids are rebuilt at once under configLock,
     * while tasks, timer and strategy are reset by the next loadAd. Null settings keep the old
     * ones; null configs give no ids, so the next load fails fast.
     */
    public void updateConfig(AdUnitBaseConfig settings, List adUnitConfigs) {
        synchronized (configLock) {
            AdLog.debug("AdLoadManager", "Updating AdLoadManager configuration");

            configChanged = true;
            this.settings = (settings != null) ? settings : this.settings;

            List newIdConfigs = (adUnitConfigs != null) ? adUnitConfigs : Collections.emptyList();
            this.adUnitConfigs = newIdConfigs;

            adUnitIds.clear();
            loadAdUnitIds();

            AdLog.debug("AdLoadManager", String.format(Locale.ENGLISH,
                    "Config updated - AdUnitConfig: %s, ID count: %d",
                    this.settings != null ? "not null" : "null", adUnitIds.size()));
        }
    }


    /**
     * Snapshot of the ready tasks ordered by score, highest first: scores 0.4, 1.2 and 0.9 come
     * out as 1.2, 0.9, 0.4. The copy-on-write list lets callers iterate while others change it.
     */
    public CopyOnWriteArrayList getSortedReadyTasks() {
        List<AdTaskBase> readyTasks = new ArrayList<>();

        for (AdTaskBase task : tasks.values()) {
            if (task != null && task.isReady()) {
                readyTasks.add(task);
            }
        }

        Collections.sort(readyTasks, (o1, o2) -> Double.compare(o2.getScore(), o1.getScore()));

        return new CopyOnWriteArrayList(readyTasks);
    }

    public boolean isAdReady() {
        return hasReadyTask();
    }

    /**
     * Tears down in order: timer, scheduler (shutdownNow interrupts a running timeout), strategy,
     * then it releases and drops each task. The scheduler is nulled, so a later scheduleTimeout
     * skips the timeout; the ids and configs are kept.
     */
    public void destroy() {
        cancelTimeout();
        synchronized (stateLock) {
            finished = false;
        }
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdownNow();
            scheduler = null;
        }

        if (currentStrategy != null) {
            currentStrategy.destroy();
            currentStrategy = null;
        }

        for (AdTaskBase task : tasks.values()) {
            if (task != null) {
                task.release();
            }
        }
        tasks.clear();

        configChanged = false;

        AdLog.debug("AdLoadManager", "AdLoadManager destroyed");
    }

}
