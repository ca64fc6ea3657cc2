package com.adsdk.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.adsdk.android.ads.config.adconfig.OxAdConfigManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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

/**
 * AdLoadManager - Ad loading manager
 * Responsible for managing ad loading, configuration management, and state management
 */
public class AdLoadManager {

    private BaseTaskController loadTask;

    /**
     * Keyed by ad unit id. A ConcurrentHashMap is used because load callbacks and queries touch it
     * from different threads.
     */
    private final Map<String, AbstractAd> adsById = new ConcurrentHashMap<>();

    private volatile AdUnitConfig adUnitConfig;
    private volatile List<IdConfig> adUnitConfigs;
    /**
     * Guarded by configLock wherever it is rebuilt or copied.
     */
    private final List<String> adUnitIds = new ArrayList<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final AdHelper placement;
    private final Object configLock = new Object();

    private long lastLoadTime = 0;

    // Configuration update management
    private boolean configUpdatePending = false;  // configuration update pending flag
    private boolean bannerRequested = false;      // caller has started entering the banner request flow
    private boolean loadInProgress = false;       // a load task has been started
    private boolean bannerTriggered = false;      // prevent repeated banner config refresh loads
    private ScheduledExecutorService timeoutScheduler;
    private ScheduledFuture timeoutFuture;
    private final Object generationLock = new Object();
    // generationClaimed: first terminal callback wins
    private volatile boolean generationClaimed = false;
    private int generation = 0;

    /**
     * Constructor
     */
    public AdLoadManager(AdHelper placement, AdUnitConfig config, List<IdConfig> idConfigs) {
        this.placement = placement;
        this.adUnitConfig = config;
        // A null list becomes empty so that loadAdUnitIds can call isEmpty.
        this.adUnitConfigs = idConfigs != null ? idConfigs : Collections.<IdConfig>emptyList();

        // Initialize ad unit IDs
        loadAdUnitIds();

        // Single-threaded scheduler for load timeouts
        timeoutScheduler = Executors.newSingleThreadScheduledExecutor();
    }

    public void setActivity(Activity activity) {
        if (activity==null) return;
        for (AbstractAd oxAd : adsById.values()) {
            if (oxAd != null) {
                oxAd.setActivity(activity);
            }
        }
    }

    /**
     * Update configuration
     * @param adUnitConfig ad unit configuration
     * @param adUnitConfigs ad unit ID configurations
     */
    public void updateConfig(AdUnitConfig adUnitConfig, List<IdConfig> adUnitConfigs) {
        boolean shouldTriggerBannerLoad = false;

        synchronized (configLock) {
            Logger.info("AdLoadManager", "Updating AdLoadManager configuration");

            // The update is applied at the start of the next load.
            configUpdatePending = true;

            // Save old ID list (for comparison)
            List<String> oldIds = new ArrayList<>(this.adUnitIds);

            // Update AdUnit configuration
            this.adUnitConfig = adUnitConfig != null ? adUnitConfig : this.adUnitConfig;
            // A null ad unit config keeps the old one, but a null id list clears all ids.
            this.adUnitConfigs = adUnitConfigs != null ? adUnitConfigs : Collections.<IdConfig>emptyList();

            // Rebuild the ID list from the new configuration
            adUnitIds.clear();
            loadAdUnitIds();

            // List.equals is order-sensitive, so a reordered list also counts as a change.
            if (!oldIds.equals(adUnitIds)) {
                Logger.info("AdLoadManager", "AdUnitIds changed - old: " + oldIds + ", new: " + adUnitIds);
                if (placement.isBannerOrMrec()) {
                    // Banner and MREC cancel the current show when the ids change.
                    placement.cancelShow();
                }
                // Log the change
                AdEvents.logConfigChangeTips(placement.getOxPlacementParams(), oldIds.toString(), adUnitIds.toString());
            }

            // Evaluated inside the lock so it sees the rebuilt id list.
            shouldTriggerBannerLoad = shouldTriggerBannerLoad();

            Logger.info("AdLoadManager", String.format(Locale.ENGLISH,
                    "Config updated - AdUnitConfig: %s, ID count: %d",
                    this.adUnitConfig != null ? "not null" : "null",
                    adUnitIds.size()));
        }

        // Trigger the banner load outside the config lock.
        if (shouldTriggerBannerLoad) {
            triggerBannerLoad();
        }
    }

    /**
     * Set whether the caller has entered banner-request mode on this manager.
     */
    public void setBannerMode(boolean isBannerMode) {
        // load() also sets this to true on every call.
        bannerRequested = isBannerMode;
    }

    private void startLoadTimeout(final int generationSnapshot) {
        synchronized (generationLock) {
            // A timeout belongs to exactly one generation. Any earlier timer is stale and
            // must not cause the current load to fail later in the lifecycle.
            cancelTimeout();
            if (timeoutScheduler == null || timeoutScheduler.isShutdown()) {
                Logger.warn("AdLoadManager", "Timeout scheduler not available, skip timeout");
                return;
            }

            timeoutFuture = timeoutScheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    onLoadTimeout(generationSnapshot);
                }
            }, getTimeoutSeconds(), TimeUnit.SECONDS);
            Logger.info("AdLoadManager", "Started 70s load timeout");
        }
    }

    /**
     * The configured timeout is used but is never less than 70 seconds. For example, 30 gives 70
     * and 90 gives 90.
     */
    private int getTimeoutSeconds() {
        return adUnitConfig == null
                ? 70
                : Math.max(adUnitConfig.getLoadTimeoutSeconds(), 70);
    }

    private void cancelTimeout() {
        synchronized (generationLock) {
            // Cancel the current timer as soon as success/failure/destroy wins so one
            // generation cannot be failed or recovered by an older timeout task.
            if (timeoutFuture != null && !timeoutFuture.isDone()) {
                // cancel(false) does not interrupt a timeout that is already running. Such a task
                // then fails tryAcquireLoad once the generation is claimed or moved on.
                timeoutFuture.cancel(false);
                timeoutFuture = null;
            }
        }
    }

    private void onLoadTimeout(int generationSnapshot) {
        // Runs on the scheduler thread. Claiming here means a late network success for the same
        // generation cannot also report.
        if (!tryAcquireLoad(generationSnapshot)) {
            return;
        }
        Logger.info("AdLoadManager", "Load timeout after 70s, forcing failure");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A new load may have started between the claim and this post, so the generation
                // is checked again.
                if (!isCurrentGeneration(generationSnapshot)) {
                    Logger.info("AdLoadManager", "Ignore stale timeout callback for generation " + generationSnapshot);
                    return;
                }
                if (placement != null) {
                    failLoad("Load timeout 70S");
                }
                if (loadTask != null) {
                    loadTask.destroy();
                    loadTask = null;
                }
            }
        });
    }

    private boolean acquireLoadSlot(int generationSnapshot) {
        return tryAcquireLoad(generationSnapshot);
    }

    private void applyPendingConfig() {
        // Apply a pending configuration update once before loading.
        synchronized (configLock) {
            if (configUpdatePending) {
                Logger.info("AdLoadManager", "Applying config update before loading");
                // This bumps the generation, and load() then bumps it again. Callbacks from the
                // old task are stale either way.
                resetForConfigChange();
                configUpdatePending = false;
            }
        }
    }

    /**
     * Clean up current state before loading new configuration
     * Avoids duplicate loading and destruction
     */
    private void resetForConfigChange() {
        Logger.info("AdLoadManager", "Cleaning up for configuration change");

        // Cancel the old generation before touching the old task. A callback already running
        // on another thread can finish, but it can no longer acquire this generation.
        cancelTimeout();
        synchronized (generationLock) {
            generationClaimed = false;
            generation++;
        }

        // Destroy old load task to stop obsolete background work early.
        if (loadTask != null) {
            loadTask.destroy();
            loadTask = null;
        }

        // Lets the same load() call that applied the config pass the 1-second frequency check.
        lastLoadTime = 0L;

        Logger.info("AdLoadManager", "Cleanup completed for configuration change");
    }

    /**
     * Load ad unit IDs from configuration
     * Updates adUnitIds list
     */
    private void loadAdUnitIds() {
        // Appends to adUnitIds without clearing it. updateConfig clears the list first, and the
        // constructor starts with an empty list.
        if (adUnitConfigs.isEmpty()) {
            return;
        }

        // Collect non-empty ad ids in configuration order.
        for (IdConfig config : adUnitConfigs) {
            String adUnitId = config.getAdId();
            if (!TextUtils.isEmpty(adUnitId)) {
                adUnitIds.add(adUnitId);
            }
        }

        Logger.info("AdLoadManager", "Initialized " + adUnitIds.size() + " ad unit IDs");
    }

    /**
     * For non-banner placements, report success right away when an ad is already ready.
     *
     * @param isBanner true for banner/MREC placements
     */
    private void notifyReturnResult(boolean isBanner, int generationSnapshot) {
        if (isBanner) {
            return;
        }
        placement.setReturnFlag(false);
        // When a ready ad claims the generation here, the load still runs to refill the cache. Its
        // later success, failure or timeout is not reported again.
        if (placement.isReady() && acquireLoadSlot(generationSnapshot)) {
            placement.callAdLoadSuccess();
        }
    }

    private boolean failIfNoAdUnitIds(final int generationSnapshot) {
        // Checked under configLock because updateConfig may be rebuilding the list.
        synchronized (configLock) {
            if (!adUnitIds.isEmpty()) {
                return false;
            }

            Logger.warn("AdLoadManager", "No ad unit ids available, failing fast");
            if (acquireLoadSlot(generationSnapshot)) {
                failLoad("loadAdInternal ids size is 0");
            }
            return true;
        }
    }

    private void loadAdsForGeneration(final int generationSnapshot) {
        placement.setAllFailed(false);

        removeStaleAds();

        // Build the load order from the current config snapshot only.
        List<String> adUnitIdsSnapshot;
        synchronized (configLock) {
            adUnitIdsSnapshot = new ArrayList<String>(adUnitIds);
        }
        // After filtering, only ids with no ready ad that pass the user value check remain.
        filterLoadList(adUnitIdsSnapshot);

        if (!adUnitIdsSnapshot.isEmpty()) {
            loadAdTask(adUnitIdsSnapshot, generationSnapshot);
            return;
        }

        Logger.warn("AdLoadManager", "No filtered ids to load");
        // With nothing to load, a cached ready and unexpired ad counts as success. Otherwise the
        // load fails.
        if (hasReadyUnexpiredAd()) {
            if (acquireLoadSlot(generationSnapshot)) {
                placement.callAdLoadSuccess();
            }
        } else {
            if (acquireLoadSlot(generationSnapshot)) {
                failLoad("No filtered ids");
            }
        }
    }

    private void removeStaleAds() {
        // Every new load recycles non-ready ads that fell out of the current ID list.
        Iterator<Map.Entry<String, AbstractAd>> iterator = adsById.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, AbstractAd> entry = iterator.next();
            String adId = entry.getKey();
            AbstractAd ad = entry.getValue();

            if (ad == null) {
                iterator.remove();
                continue;
            }

            boolean inConfig = adUnitIds.contains(adId);
            boolean notReady = !ad.isReady();
            // Ready ads outside the config are kept so they can still be shown.
            if (!inConfig && notReady) {
                ad.destroyAd();
                iterator.remove();
                Logger.info("AdLoadManager", "Removed non-ready ad not in config: " + adId);
            }
        }

    }

    private void filterLoadList(List<String> adUnitIdsSnapshot) {
        Iterator<String> iterator = adUnitIdsSnapshot.iterator();
        while (iterator.hasNext()) {
            String adId = iterator.next();
            boolean isReady = false;
            AbstractAd existingAd = adsById.get(adId);

            // Ready ads don't need to be loaded again, so their slots can be skipped.
            if (existingAd != null && existingAd.isReady()) {
                isReady = true;
            }

            // Requires adUnitConfig to be non-null.
            boolean meetsUserValue = UserValueTracker.getInstance().isHitUserValueSegment(adUnitConfig.getUserValueKey(), adId);
            if (!isReady && meetsUserValue) {
                continue;
            }
            iterator.remove();
            String reason = isReady ? "ready" : "user value missed";
            Logger.info("AdLoadManager", "Remove ad from load list: " + adId + " (" + reason + ")");
        }

    }

    private boolean hasReadyUnexpiredAd() {
        for (AbstractAd oxAd : adsById.values()) {
            if (oxAd != null && oxAd.isReady() && !isAdExpired(oxAd)) {
                return true;
            }
        }
        return false;
    }

    private boolean isAdExpired(AbstractAd oxAd) {
        if (adUnitConfig == null || oxAd == null) {
            return false;
        }

        // Converts seconds to milliseconds, so 3600 becomes 3,600,000. Zero or negative disables
        // expiry.
        long expiryMillis = adUnitConfig.getExpirySeconds() * 1000L;
        if (expiryMillis <= 0) {
            return false;
        }

        long loadTime = oxAd.getAdEventParams().getRequestTime();
        long currentTime = System.currentTimeMillis();
        boolean isExpired = currentTime - loadTime > expiryMillis;

        // Checking expiry has a side effect: an expired ad is destroyed but stays in adsById.
        if (isExpired) {
            oxAd.destroyAd();
            AdEvents.logDeleteExpiredAd(placement.getOxPlacementParams(), 1, 1);
        }
        return isExpired;
    }

    /**
     * Start task model
     * Selects the task model from the placement's dynamic setting
     * @param taskEntries task entries
     * @param concurrentNum number of concurrent tasks
     */
    private void startTaskModel(List<BaseTaskController.TaskEntry> taskEntries, int concurrentNum, int generationSnapshot) {
        // Determine task model:
        // 1. If dynamic loading is enabled, use Dynamic
        // 2. Otherwise use Normal
        String taskModel = placement.isOpenDynamic() ? "Dynamic" : "Normal";

        // Create load completion callback
        BaseTaskController.LoadCallback callback = createTaskCallback(generationSnapshot);

        // Destroy old task
        if (loadTask != null) {
            loadTask.destroy();
        }

        Logger.info("Task Model : "+ taskModel);

        // Create new task based on model
        switch (taskModel) {
            case "Dynamic":
                loadTask = new FloorWaterfall(concurrentNum);
                break;
            case "Normal":
            default:
                loadTask = new SequentialAdLoader(concurrentNum);
                break;
        }

        // Execute loading
        loadTask.loadAds(taskEntries, callback);
    }

    /**
     * Build task list
     * @param adUnitIdsSnapshot unit ids waiting to load
     * @return task list
     */
    private List<BaseTaskController.TaskEntry> buildAdList(List<String> adUnitIdsSnapshot) {
        // Build tasks from the current filtered ID list; request order follows this list.
        List<BaseTaskController.TaskEntry> taskEntries = new ArrayList<>(adUnitIdsSnapshot.size());

        OxAdConfigManager configManager = OxAdConfigManager.getInstance();

        for (int i = 0; i < adUnitIdsSnapshot.size(); i++) {
            String adId = adUnitIdsSnapshot.get(i);

            if (TextUtils.isEmpty(adId)) {
                Logger.warn("AdLoadManager", "Empty ad id at position " + i);
                continue;
            }

            AbstractAd oxAd = adsById.get(adId);

            if (oxAd == null) {
                // Get ad configuration
                IdConfig idConfig = configManager.getIdConfigById(adId);
                if (idConfig == null) {
                    Logger.warn("AdLoadManager", "No config found for ad id: " + adId);
                    continue;
                }

                // The helper's format, so a native id in an interstitial unit gets the
                // native-interstitial adapter.
                String adFormat = placement.getOxPlacementParams().getPlacementId();
                if (TextUtils.isEmpty(adFormat)) {
                    Logger.warn("AdLoadManager", "Empty ad format for id: " + adId);
                    continue;
                }

                Logger.info("AdLoadManager", String.format(Locale.ENGLISH,
                        "Creating new OxAd [%d/%d] id=%s format=%s",
                        i + 1, adUnitIdsSnapshot.size(), adId, adFormat));

                // Create and cache ad instance
                oxAd = placement.createOxAd(adFormat, idConfig);
                if (oxAd == null) {
                    Logger.error("AdLoadManager", "Failed to create OxAd for id: " + adId);
                    continue;
                }

                // Cached by id so later loads reuse the instance and only refresh its placement
                // params.
                adsById.put(adId, oxAd);
            } else {
                oxAd.setOxPlacementParams(placement.getOxPlacementParams());
            }

            placement.onBackOxAd(oxAd);
            // Add task entry
            taskEntries.add(new BaseTaskController.TaskEntry(oxAd));

        }

        return taskEntries;
    }

    /**
     * Create load completion callback
     * @return load callback
     */
    private BaseTaskController.LoadCallback createTaskCallback(final int generationSnapshot) {
        return new BaseTaskController.LoadCallback() {
            @Override
            public void onLoaded(AbstractAd ad) {
                // Task callbacks may arrive on any thread. Posting to the main thread orders them
                // with load() state changes.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onTaskSuccess(ad, generationSnapshot);
                    }
                });
            }

            @Override
            public void onFailed(AbstractAd ad, String error) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onTaskFailure(ad, error, generationSnapshot);
                    }
                });
            }

            @Override
            public void onDiscarded(AbstractAd ad, String error) {
                // The generation check and timeout cancel run on the caller's thread before
                // posting, so the timer cannot fire for a finished generation.
                if (!isCurrentGeneration(generationSnapshot)) {
                    Logger.info("AdLoadManager", "Ignore stale onAllTasksFinished for generation " + generationSnapshot);
                    return;
                }
                cancelTimeout();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onAllTasksFinished(ad, error, generationSnapshot);
                    }
                });
            }
        };
    }

    /**
     * Handle task success
     * @param ad loaded ad
     */
    private void onTaskSuccess(final AbstractAd ad, int generationSnapshot) {
        try {
            if (!isCurrentGeneration(generationSnapshot)) {
                Logger.info("AdLoadManager", "Ignore stale success callback for generation " + generationSnapshot);
                return;
            }
            Logger.info("AdLoadManager", "Task succeeded for ad id: " + ad.getAdUnitId());

            // Only the first success of a generation reports. Later successes just leave their ads
            // cached.
            if (!acquireLoadSlot(generationSnapshot)) {
                Logger.info("AdLoadManager", "Ignore duplicate success callback for generation " + generationSnapshot);
                return;
            }

            placement.callAdLoadSuccess();

        } catch (Exception e) {
            Logger.error("AdLoadManager", "Error handling task success" + e);
            // onTaskFailure only logs, so a failure here produces no callback.
            onTaskFailure(ad, "Exception in success handler", generationSnapshot);
        }
    }

    /**
     * Handle task failure
     * @param ad failed ad
     * @param error error message
     */
    private void onTaskFailure(final AbstractAd ad, String error, int generationSnapshot) {
        // A single failure is only logged. The final result is decided in onAllTasksFinished.
        if (!isCurrentGeneration(generationSnapshot)) {
            Logger.info("AdLoadManager", "Ignore stale failure callback for generation " + generationSnapshot);
            return;
        }
        Logger.info("AdLoadManager", String.format("Task failed for ad id: %s, error: %s",
                ad != null ? ad.getAdUnitId() : "null", error));
    }

    /**
     * Handle all tasks finished
     * @param error error message
     */
    private void onAllTasksFinished(final AbstractAd ad, String error, int generationSnapshot) {
        if (!isCurrentGeneration(generationSnapshot)) {
            Logger.info("AdLoadManager", "Ignore stale finish callback for generation " + generationSnapshot);
            return;
        }
        Logger.info("AdLoadManager", "All tasks completed");

        // Final success judgment: only report failure when there is no unexpired ready ad.
        boolean hasAnyAd = hasReadyUnexpiredAd();
        if (!hasAnyAd){
            // Only report failure after the whole load has finished and no usable ad remains.
            boolean acquired = acquireLoadSlot(generationSnapshot);
            if (acquired) {
                placement.setAllFailed(true);
                String finalError = TextUtils.isEmpty(error) ? "All tasks failed" : error;
                placement.callAdLoadFail(finalError, ad == null ? null : ad.getAdEventParams());
            }
        }else {
            placement.setAllFailed(false);
            if (acquireLoadSlot(generationSnapshot)) {
                placement.callAdLoadSuccess();
            }
        }
        Logger.info("AdLoadManager", "Final allFailed state: " + placement.isAllFailed());
    }

    /**
     * Does not claim the generation. Callers must win tryAcquireLoad first.
     */
    private void failLoad(String error) {
        placement.setAllFailed(true);
        placement.callAdLoadFail(error);
    }

    private boolean shouldTriggerBannerLoad() {
        return placement.isBannerOrMrec()
                && bannerRequested
                && !loadInProgress
                && !bannerTriggered
                && !adUnitIds.isEmpty();
    }

    private void triggerBannerLoad() {
        // Only one banner load is triggered by a configuration update.
        bannerTriggered = true;
        // Clearing lastLoadTime lets the posted load pass the frequency check.
        lastLoadTime = 0;
        Logger.info("AdLoadManager", "Trigger banner load after config update because no real request was started before");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    load(false);
                } catch (Throwable e) {
                    Logger.error("AdLoadManager", "Trigger banner load after config update failed: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Resets the claim so the new generation can report exactly once.
     */
    private int nextGeneration() {
        synchronized (generationLock) {
            generationClaimed = false;
            generation += 1;
            return generation;
        }
    }

    private boolean isCurrentGeneration(int generationSnapshot) {
        synchronized (generationLock) {
            return generationSnapshot == generation;
        }
    }

    private boolean tryAcquireLoad(int generationSnapshot) {
        synchronized (generationLock) {
            // This closes the race where timer and network callback both believe
            // they still own the same load; only one can publish the final result.
            if (generationSnapshot != generation || generationClaimed) {
                // Returns false for a stale snapshot or one already claimed by another callback.
                return false;
            }
            generationClaimed = true;
        }
        // generationLock is reentrant, so this nested lock acquisition cannot deadlock.
        cancelTimeout();
        return true;
    }

    /**
     * Load ad for specified parameters
     * @param isBanner whether it's a banner ad
     */
    public synchronized void load(boolean isBanner) {
        // Marks banner mode so later config updates may trigger a banner load.
        bannerRequested = true;

        // The whole trigger is serialized by the synchronized entry. Keeping fail-fast checks,
        // generation claim, and task dispatch in one call prevents a second synchronous caller
        // from slipping through while config/state is mid-transition.
        // Apply deferred configuration updates at the start of each load
        applyPendingConfig();

        // Frequency control
        long currentTime = System.currentTimeMillis();
        // A call within 1000 ms of the last accepted load is dropped. It gets no load callback,
        // only a skipped-request event.
        if (currentTime - lastLoadTime < 1000) {
            Logger.info("AdLoadManager", "Skipping load due to frequency control");
            AdEvents.logSkipAdRequest(placement.getOxPlacementParams());
            return;
        }
        lastLoadTime = currentTime;

        // The generation is bumped after the frequency check so a dropped call does not invalidate
        // the running load.
        int generationSnapshot = nextGeneration();

        Logger.info("AdLoadManager", "Loading ad for " + placement.getAdUnitName());

        AdInstance instance = placement.getOxPlacementParams();
        instance.startLoading(isBanner);
        instance.setStatus("Ad is loading");
        AdEvents.logAdRequest(instance);
        notifyReturnResult(isBanner, generationSnapshot);

        if (failIfNoAdUnitIds(generationSnapshot)) {
            return;
        }

        // The timer starts after the fail-fast check, so an empty id list schedules no timeout.
        startLoadTimeout(generationSnapshot);
        loadAdsForGeneration(generationSnapshot);
    }

    /**
     * Load ad task
     * @param adUnitIdsSnapshot unit ids waiting to load
     */
    public void loadAdTask(List<String> adUnitIdsSnapshot, int generationSnapshot) {
        if (adUnitIdsSnapshot == null || adUnitIdsSnapshot.isEmpty()) {
            Logger.warn("AdLoadManager", "loadAdTask: Empty id list provided");
            if (acquireLoadSlot(generationSnapshot)) {
                failLoad("No filtered ids");
            }
            return;
        }

        Logger.info("AdLoadManager", "Starting load task with " + adUnitIdsSnapshot.size() + " ids");

        // loadInProgress is never cleared here, so once a task starts, config updates no longer
        // trigger banner loads.
        loadInProgress = true;

        // Build task list
        List<BaseTaskController.TaskEntry> taskEntries;
        int concurrentNum;

        // Task configuration
        synchronized (configLock) {
            // The concurrency level depends on how many ids are about to load.
            concurrentNum = adUnitConfig.getConcurrency(adUnitIdsSnapshot.size());
        }

        Logger.info("AdLoadManager", String.format(Locale.ENGLISH,
                "Concurrent tasks: %d/%d", concurrentNum, adUnitIdsSnapshot.size()));

        taskEntries = buildAdList(adUnitIdsSnapshot);

        if (taskEntries.isEmpty()) {
            Logger.warn("AdLoadManager", "No valid tasks to execute");
            if (!acquireLoadSlot(generationSnapshot)){
                return;
            }
            failLoad("No valid tasks");
            return;
        }

        startTaskModel(taskEntries, concurrentNum, generationSnapshot);
    }

    /**
     * Get sorted ready ads (by revenue descending)
     * @return sorted ready ads list
     */
    public CopyOnWriteArrayList<AbstractAd> getReadyAdsSorted() {
        List<AbstractAd> readyAds = new ArrayList<>();

        for (AbstractAd oxAd : adsById.values()) {
            if (oxAd != null && oxAd.isReady()) {
                readyAds.add(oxAd);
            }
        }

        // Sort by revenue descending
        Collections.sort(readyAds, new Comparator<AbstractAd>() {
            @Override
            public int compare(AbstractAd ad1, AbstractAd ad2) {
                // Sorts by revenue, highest first. Ties keep map iteration order, which
                // ConcurrentHashMap does not define.
                return Double.compare(ad2.getRevenue(), ad1.getRevenue());
            }
        });
        
        // Returns a copy, so later changes to adsById do not affect the list.
        return new CopyOnWriteArrayList<>(readyAds);
    }

    /**
     * Check if has ready ad
     * @return whether has ready ad
     */
    public boolean hasReadyAd() {
        return hasReadyUnexpiredAd();
    }

    /**
     * Destroy and cleanup resources
     * Destroys all cached AbstractAd instances, stops all loading tasks, and releases current load resources.
     */
    public void destroy() {
        cancelTimeout();
        // Bumping the generation makes every in-flight callback and timeout stale.
        synchronized (generationLock) {
            generationClaimed = false;
            generation += 1;
        }
        if (timeoutScheduler != null && !timeoutScheduler.isShutdown()) {
            // The scheduler is nulled, so any load() after destroy runs without a timeout.
            timeoutScheduler.shutdownNow();
            timeoutScheduler = null;
        }

        if (loadTask != null){
            loadTask.destroy();
            loadTask = null;
        }

        for (AbstractAd oxAd : adsById.values()) {
            if (oxAd != null) {
                oxAd.destroyAd();
            }
        }
        adsById.clear();

        configUpdatePending = false;
        Logger.info("AdLoadManager", "AdLoadManager destroyed");
    }

}
