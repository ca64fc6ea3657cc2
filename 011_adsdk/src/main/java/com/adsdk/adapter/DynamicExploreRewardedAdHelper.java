/*
 * Loads rewarded ads for one placement through a TaskRunner, keeps every loaded adapter in the
 * shared cacheAds list, and shows and removes the head of that list. When remote config supplies a
 * floor ID, dynamic IDs and explore IDs, a dynamic mode runs. The floor is requested alone first,
 * and its success fans out to the uncached dynamic IDs, which opens stage 1 in exploreState. When
 * the task batch finishes, a stage-2 decision may start a single-ID probe at a chosen ratio. Each
 * probe's success or failure goes to onExploreResult or onDynamicRetryFailed, which save ratios,
 * ask exploreState for the next step, and then either request again or reset. updateRemoteConfig,
 * which the constructor calls, must set mFloorID, mDynamicIDs and exploreIds before any load.
 */
package com.adsdk.adapter;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.rewarded.OxRewardedAdHelper;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdWaterfallInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DynamicExploreRewardedAdHelper extends OxRewardedAdHelper {
    /**
     * Set only by getInstance; the public constructor does not assign it.
     */
    public static DynamicExploreRewardedAdHelper instance;

    //缓存的广告
    public final CopyOnWriteArrayList<MaxRewardedAdapter> cacheAds = new CopyOnWriteArrayList<>();

    //展示的ad
    public MaxRewardedAdapter showingAd;
    /**
     * Revenue of the cached floor ad, set in handleFloorLoaded and updateFloorRevenue. It is
     * handed to every adapter. applyStrategyResult does nothing while it is zero or below, and
     * events report it only when positive.
     */
    public double floorRevenue = 0;

    /**
     * Filled by updateRemoteConfig with spaces stripped and duplicates dropped. Only element 0 is
     * ever requested as the explore-up target.
     */
    public final List<String> exploreIds = new ArrayList<>();
    /**
     * Holds the stage-1, stage-2 and probe progress. resetStrategy clears it before each fresh
     * load and when a probe chain stops.
     */
    public final AdSessionState exploreState = new AdSessionState();
    /**
     * Stays -1 until updateRemoteConfig converts the configured seconds to milliseconds. It is
     * passed to every stage-2 and next-step decision.
     */
    public long dynamicDurationMillis = -1;
    public boolean dynamicEnabled = false;
    /**
     * Time of the last accepted loadAdInternal call, used for the 1000 ms debounce.
     */
    public long lastLoadTimeMillis = 0;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Pending delayed minimum-ratio probe on the main looper, or null. It is cleared before it
     * runs and by cancelPendingProbe.
     */
    public Runnable probeRunnable;
    /**
     * Backoff exponent for delayed probes, capped at 6, so delays run 2, 4, 8, 16, 32 and 64
     * seconds.
     */
    public int probeExponent = 0;

    /**
     * Lazily creates a single helper under the class lock. Later calls ignore their activity and
     * placement arguments.
     */
    public static synchronized DynamicExploreRewardedAdHelper getInstance(Activity activity, String placement) {
        if (instance == null) {
            instance = new DynamicExploreRewardedAdHelper(activity, placement);
        }
        return instance;
    }

    public DynamicExploreRewardedAdHelper(Activity activity, String placement) {
        super(activity, placement);
        //初始化dynamic需要的remote config信息
        updateRemoteConfig();
    }

    /**
     * Copies mAdUnitIds and drops IDs that already have a cached ad. If every dynamic ID is
     * cached, tryDynamicSelect fully decides the list, which may end up empty or hold one ID.
     * Otherwise, in dynamic mode with the floor still uncached, only the floor is requested, and
     * the dynamic IDs follow from handleFloorLoaded. Example: mAdUnitIds [D1, D2, F] with D1
     * cached gives [D2, F], then [F].
     */
    public final List<AdCandidate> prepareLoadIds() {
        List<String> result = new ArrayList<>(mAdUnitIds);
        // 移除已缓存的
        removeCachedIds(result);
        if (tryDynamicSelect(result)) {
            return toRequestConfigs(result);
        }
        if (isOpenDynamic() && result.contains(mFloorID)) {
            result.clear();
            result.add(mFloorID);
        }
        return toRequestConfigs(result);
    }

    /**
     * List.remove(Object) drops only the first occurrence, so each cached adapter removes one
     * matching ID.
     */
    public final void removeCachedIds(List<String> ids) {
        if (cacheAds.isEmpty()) return;
        for (AdTask ad : cacheAds) {
            ids.remove(ad.getAdUnitId());
        }
    }

    /**
     * Removes each comma-separated disabled ID. The ID last in mAdUnitIds is always skipped, and
     * updateRemoteConfig takes that ID as the floor. Example: disabled "A,F" with mAdUnitIds
     * ending in F removes only A.
     */
    public final void removeDisabledIds(List<String> ids) {
        String disableIds = OxRemoteConfigHelper.getDisableRVIds();
        AdLog.log("OxRemoteConfigHelper disableRVIds : " + disableIds);
        if (TextUtils.isEmpty(disableIds)) return;
        for (String id : disableIds.split(",")) {
            if (TextUtils.isEmpty(id)) continue;
            if (TextUtils.equals(mAdUnitIds.get(mAdUnitIds.size() - 1), id)) continue;
            ids.remove(id);
        }
    }

    /**
     * Walks the configured IDs backwards and inserts each missing one at index 0, so they end up
     * at the front in configured order. Example: ids [X] with config "A,B" inserts B to give [B,
     * X], then A to give [A, B, X].
     */
    public final void addConfiguredIds(List<String> ids) {
        String addRVIds = OxRemoteConfigHelper.getAddRVIds();
        AdLog.log("OxRemoteConfigHelper AddRVIds : " + addRVIds);
        if (TextUtils.isEmpty(addRVIds)) return;
        String[] ids1 = addRVIds.split(",");
        for (int i = ids1.length - 1; i >= 0; i--) {
            if (!ids.contains(ids1[i])) {
                ids.add(0, ids1[i]);
            }
        }
    }

    /**
     * Keeps the input order. Every candidate is typed "rewarded".
     */
    public final List<AdCandidate> toRequestConfigs(List<String> ids) {
        List<AdCandidate> result = new ArrayList<>();
        if (ids.isEmpty()) return result;
        for (String adUnitId : ids) {
            result.add(new AdCandidate(adUnitId, "rewarded"));
        }
        return result;
    }

    /**
     * 分别加载所有的列表中的广告
     */
    public final void loadAdsInternal(List<AdCandidate> adConfigs) {
        if (adConfigs.isEmpty()) {
            AdLog.log("loadAdInternal ids size is 0");
            return;
        }

        // Opens stage 1 only when this batch consists entirely of dynamic IDs and the floor is
        // already cached.
        applyDynamicRanking(adConfigs);

        //动态模式下并发数为列表的个数
        int parallelTask;
        // In dynamic mode the whole batch, such as all dynamic IDs after the floor, loads at once.
        // Otherwise remote config caps how many run in parallel.
        if (isOpenDynamic()) {
            parallelTask = adConfigs.size();
        } else {
            parallelTask = OxRemoteConfigHelper.getParallelTasks(adConfigs.size());
        }
        TaskRunner daisyTaskChain = new TaskRunner(parallelTask);
        List<TaskRunner.LoadTask> tasks = new ArrayList<>();

        addRequestTasks(adConfigs, tasks);

        // The three callbacks funnel into onTaskSuccess, onTaskError and onAllTasksFinished, which
        // drive the floor, stage and probe transitions.
        daisyTaskChain.run(tasks, new TaskRunner.TaskCallback() {
            @Override
            public void onSuccess(AdTask task) {
                onTaskSuccess(task);
            }

            @Override
            public void onError(AdTask task, String error) {
                onTaskError(task, error);
            }

            @Override
            public void onAllFinished(AdTask task, String error) {
                onAllTasksFinished(task, error);
            }

        });
    }

    /**
     * The ad is cached first, so that later checks on this path (hasFloorCached, findTopRatio,
     * findBestExploreId) already see it. A floor success ends here after fanning out. Any other
     * success records its stage-1 ratio and then lets a running probe decide its next step.
     */
    public final void onTaskSuccess(AdTask task) {
        AdLog.log("Task " + task.getTaskName() + " success，Stop all task " + task.getTaskName());
        cacheLoadedTask(task);
        notifyAdLoaded(task);
        if (handleFloorLoaded(task)) return;
        scheduleExploreRetry(task);
        handleExploreUpSuccess(task);
    }

    /**
     * A floor failure in dynamic mode ends the flow with isAllFailed set. A stage-1 dynamic
     * failure is recorded in exploreState. Only any other failure can reach the probe failure
     * path.
     */
    public final void onTaskError(AdTask task, String errorMsg) {
        AdLog.log("Task " + task.getTaskName() + " error " + errorMsg + " Failed，Load next task");
        if (handleFloorFailure(task)) return;
        if (tryDynamicRetry(task)) return;
        handleRetryFailure(task);
    }

    /**
     * The failure callback is skipped when stage 2 continues. While a probe runs, a failure is
     * reported only if the cache is empty. isAllFailed may still be true from handleFloorFailure.
     */
    public final void onAllTasksFinished(AdTask task, String errorMsg) {
        AdLog.log("MaxRewardedDynamicExploreAdHelper", "Task onAllTasksFinished");
        updateAllFailedFlag(task);
        if (tryStage2Explore(task)) return;
        if (exploreState.isProbing()) {
            isAllFailed = cacheAds.isEmpty();
        }
        if (mInternalAdListener != null && (isAllFailed)) {
            mInternalAdListener.onAdLoadFailed(task == null ? "" : task.getAdUnitId(), errorMsg, errorMsg,
                    placement, getDuration(mRequestTimestamp));
        }
        AdLog.log("isAllFailed : " + isAllFailed);
    }

    public final void cacheLoadedTask(AdTask task) {
        if (task instanceof MaxRewardedAdapter) {
            cacheAd((MaxRewardedAdapter) task);
        }
    }

    /**
     * Without a MaxAd, the waterfall name is reported as "", the response count as -1 and the
     * latency as 0. With a MaxAd but no waterfall, the name is null and both numbers are -1.
     */
    public final void notifyAdLoaded(AdTask task) {
        if (mInternalAdListener == null) return;
        if (task.getMaxAd() == null) {
            mInternalAdListener.onAdLoaded(task.getAdUnitId(), placement, getDuration(mRequestTimestamp),
                    null, task.getNetworkName(), "", -1, 0, task.getCreativeId(), task.getRevenue());
            return;
        }
        MaxAdWaterfallInfo waterfall = task.getMaxAd().getWaterfall();
        String waterfallName = waterfall != null ? waterfall.getName() : null;
        AdLog.log("Request MaxInterstitialAdHelper onAdLoaded, waterfallName == " + waterfallName);
        mInternalAdListener.onAdLoaded(task.getAdUnitId(), placement, getDuration(mRequestTimestamp),
                null, task.getNetworkName(), waterfallName,
                waterfall != null ? waterfall.getNetworkResponses().size() : -1,
                waterfall != null ? waterfall.getLatencyMillis() : -1,
                task.getCreativeId(), task.getRevenue());

    }

    /**
     * Returns true for any floor success in dynamic mode, even when every dynamic ID is already
     * cached and nothing more loads. The floor's revenue is stored before the dynamic batch is
     * built, so each dynamic adapter receives it.
     */
    public final boolean handleFloorLoaded(AdTask task) {
        if (!isOpenDynamic() || !TextUtils.equals(mFloorID, task.getAdUnitId())) return false;
        floorRevenue = task.getRevenue();
        AdLog.log("mFloorRevenue " + floorRevenue);
        List<String> ids = new ArrayList<>(mDynamicIDs);
        removeCachedIds(ids);
        if (ids.isEmpty()) return true;
        pushIdsToStrategy(ids);
        loadAdsInternal(toRequestConfigs(ids));
        return true;
    }

    /**
     * Consumes the floor failure so the stage and probe handlers never see it.
     */
    public final boolean handleFloorFailure(AdTask task) {
        if (!isOpenDynamic() || !TextUtils.equals(mFloorID, task.getAdUnitId())) return false;
        isAllFailed = true;
        return true;
    }

    /**
     * Only stage-1 IDs are recorded, each with its current ratio and load duration.
     */
    public final void scheduleExploreRetry(AdTask task) {
        if (!isDynamicReady() || !exploreState.isStage1Id(task.getAdUnitId())) return;
        recordRatio(task);
    }

    /**
     * Returns true for stage-1 IDs, so their failures never reach onDynamicRetryFailed.
     */
    public final boolean tryDynamicRetry(AdTask task) {
        if (!isDynamicReady() || !exploreState.isStage1Id(task.getAdUnitId())) return false;
        handleRetryFailureId(task.getAdUnitId());
        return true;
    }

    public final void handleExploreUpSuccess(AdTask task) {
        if (!exploreState.isProbing()) return;
        onExploreResult(task);
    }

    public final void handleRetryFailure(AdTask task) {
        // Failures of IDs other than the current probe ID are ignored here.
        if (!exploreState.isProbeId(task.getAdUnitId())) return;
        onDynamicRetryFailed();
    }

    public final void updateAllFailedFlag(AdTask task) {
        // Parsed as not-dynamic OR (task present AND stage 1 finished with it). In both cases
        // all-failed simply means the cache is empty.
        if (!isOpenDynamic() || task != null && exploreState.isStage1Finished(task.getAdUnitId())) {
            isAllFailed = cacheAds.isEmpty();
        }
    }

    public final boolean tryStage2Explore(AdTask task) {
        // Runs only when the finishing task closes stage 1 while exploreState is in stage 2.
        boolean stage2 = task != null && exploreState.isStage1Finished(task.getAdUnitId());
        if (!isDynamicReady() || !exploreState.isInStage2() || !stage2) return false;
        // Ratios of cached dynamic ads are refreshed first, so decideStage2 sees current values
        // alongside the configured up and down counts and the top cached ratio.
        refreshDynamicRatios();
        ProbeDecider.ProbeDecision strategy = exploreState.decideStage2(mDynamicIDs,
                this::computeRatio,
                dynamicDurationMillis,
                OxRemoteConfigHelper.getExploredDynamicNUp(getPlacementName()),
                OxRemoteConfigHelper.getExploredDynamicNDown(getPlacementName()),
                findTopRatio());
        trackDynamicEvent("stage2", ProbeAction.STAGE2_FINISH,
                getNextAdId(strategy),
                getDynamicFallbackId(strategy),
                getFirstExploreId(),
                getStrategyRatio(strategy));
        // shouldContinue can be true even when applyStrategyResult ends up sending no request, for
        // example when the explore ad is already cached.
        applyStrategyResult(strategy);
        if (!strategy.shouldContinue) {
            trackDynamicEvent("stage2", ProbeAction.STOP,
                    getPlacementName(), null, getFirstExploreId(), 0);
        }
        // A true result stops onAllTasksFinished from reporting a load failure.
        return strategy.shouldContinue;
    }

    public final void applyDynamicRanking(List<AdCandidate> adConfigs) {
        if (!canUseDynamicList(adConfigs)) return;
        updateFloorRevenue();
        List<String> ids = new ArrayList<>();
        for (AdCandidate config : adConfigs) {
            ids.add(config.getAdUnitId());
        }
        pushIdsToStrategy(ids);
    }

    /**
     * True only outside probing and stage 2, with the floor cached and a non-empty list made
     * entirely of dynamic IDs that differ from the floor. Example: [D1, D2] gives true, while [F]
     * or [D1, X] gives false.
     */
    public final boolean canUseDynamicList(List<AdCandidate> adConfigs) {
        if (!isDynamicReady() || exploreState.isProbing() || exploreState.isInStage2()) return false;
        if (adConfigs.isEmpty() || !hasFloorCached()) return false;
        boolean hasDynamicId = false;
        for (AdCandidate config : adConfigs) {
            String id = config.getAdUnitId();
            if (TextUtils.equals(mFloorID, id) || !mDynamicIDs.contains(id)) {
                return false;
            }
            hasDynamicId = true;
        }
        return hasDynamicId;
    }

    public final void updateFloorRevenue() {
        AdTask floor = findCachedAd(mFloorID);
        if (floor != null) {
            floorRevenue = floor.getRevenue();
        }
    }

    /**
     * Returns the first cached adapter with this ID. It returns null for an empty ID or an empty
     * cache.
     */
    public final MaxRewardedAdapter findCachedAd(String id) {
        if (TextUtils.isEmpty(id) || cacheAds.isEmpty()) return null;
        for (MaxRewardedAdapter ad : cacheAds) {
            if (ad != null && TextUtils.equals(id, ad.getAdUnitId())) {
                return ad;
            }
        }
        return null;
    }

    public final boolean hasFloorCached() {
        return findCachedAd(mFloorID) != null;
    }

    /**
     * Applies only when every dynamic ID is cached. The result list is cleared, so it may stay
     * empty and load nothing. It stays empty when the first explore ad is cached, or when
     * computeAverageRatio returns -1; that method otherwise returns at least 0.01. In every other
     * case the lowest-ranked cached dynamic ad is destroyed, its ID is saved with the average
     * ratio, and it is reloaded alone.
     */
    public final boolean tryDynamicSelect(List<String> result) {
        if (!isDynamicReady() || !allDynamicCached()) return false;
        result.clear();
        if (hasExploreCached()) {
            return true;
        }
        float averageRatio = computeAverageRatio();
        if (averageRatio < 0.01f) {
            return true;
        }
        String lowestId = findLowestDynamicId();
        if (TextUtils.isEmpty(lowestId)) {
            lowestId = findLowestRatioId();
        }
        if (TextUtils.isEmpty(lowestId)) {
            return true;
        }
        removeCachedAd(lowestId);
        persistRatio(lowestId, averageRatio);
        result.add(lowestId);
        return true;
    }

    /**
     * Returns false for an empty dynamic list, so tryDynamicSelect never applies then.
     */
    public final boolean allDynamicCached() {
        if (mDynamicIDs.isEmpty()) return false;
        for (String id : mDynamicIDs) {
            if (findCachedAd(id) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only the first explore ID is checked.
     */
    public final boolean hasExploreCached() {
        if (exploreIds.isEmpty()) return false;
        String id = exploreIds.get(0);
        return findCachedAd(id) != null;
    }

    /**
     * Returns the cached dynamic ad with the smallest rank value, or null if none is cached. On
     * ties, the earlier entry in cache order wins.
     */
    public final String findLowestDynamicId() {
        AdTask lowest = null;
        double minRevenue = Double.MAX_VALUE;
        for (MaxRewardedAdapter ad : cacheAds) {
            if (ad == null || TextUtils.isEmpty(ad.getAdUnitId())) continue;
            if (!mDynamicIDs.contains(ad.getAdUnitId())) continue;
            if (ad.getRankValue() < minRevenue) {
                minRevenue = ad.getRankValue();
                lowest = ad;
            }
        }
        return lowest == null ? null : lowest.getAdUnitId();
    }

    public final void pushIdsToStrategy(List<String> ids) {
        // exploreState records these IDs as the stage-1 set that scheduleExploreRetry and
        // tryDynamicRetry check against.
        exploreState.startStage1(ids);
    }

    public final void recordRatio(AdTask task) {
        float ratio = computeRatio(task.getAdUnitId());
        long duration = task.getLoadDuration();
        exploreState.recordStage1Result(task.getAdUnitId(), ratio, duration);
    }

    public final void handleRetryFailureId(String id) {
        exploreState.recordStage1Failure(id);
    }

    public final void refreshDynamicRatios() {
        if (cacheAds.isEmpty()) return;
        for (MaxRewardedAdapter ad : cacheAds) {
            if (ad == null || TextUtils.isEmpty(ad.getAdUnitId())) continue;
            if (!mDynamicIDs.contains(ad.getAdUnitId())) continue;
            exploreState.updateRatio(ad.getAdUnitId(), computeRatio(ad.getAdUnitId()));
        }
    }

    /**
     * Reuses the adapter from mAdMap when one exists, refreshing its tag, floor revenue, dynamic
     * list and ratio. Otherwise it creates one with its batch index i and a last flag that is set
     * when the ID is last in mAdUnitIds, which is the floor in dynamic mode.
     */
    public final void addRequestTasks(List<AdCandidate> params, List<TaskRunner.LoadTask> tasks) {
        for (int i = 0; i < params.size(); i++) {
            AdCandidate adConfig = params.get(i);
            String adUnitId = adConfig.getAdUnitId();
            AdLog.log("Request MaxRewardedAdHelper frequency " + i + ", id = " + adUnitId);
            AdTask adTask = mAdMap.get(adUnitId);
            if (adTask == null) {
                boolean lastOne = false;
                if (!mAdUnitIds.isEmpty()) {
                    lastOne = TextUtils.equals(adUnitId, mAdUnitIds.get(mAdUnitIds.size() - 1));
                }
                adTask = new MaxRewardedAdapter(adUnitId, mActivity,
                        placement,
                        i,
                        mMaxExtraParameterMap,
                        mInternalAdListener,
                        lastOne,
                        mTag,
                        findTopRatioFor(adUnitId),
                        computeRatio(adUnitId),
                        floorRevenue,
                        getPlacementName());
                tasks.add(new TaskRunner.LoadTask(adTask));
                mAdMap.put(adUnitId, adTask);
            } else {
                adTask.setTag(mTag);
                adTask.setFloorRevenue(floorRevenue);
                adTask.setDynamicIds(findTopRatioFor(adUnitId));
                adTask.setRatio(computeRatio(adUnitId));
                tasks.add(new TaskRunner.LoadTask(adTask));
            }
            // Slot type precedence is floor, then explore, then dynamic. An ID matching none of
            // these keeps whatever slot type it already had.
            if (TextUtils.equals(mFloorID, adUnitId)) {
                adTask.setSlotType("floor");
            } else if (exploreIds.contains(adUnitId)) {
                adTask.setSlotType("explore");
            } else if (mDynamicIDs.contains(adUnitId)) {
                adTask.setSlotType("dynamic");
            }
        }
    }

    /**
     * A delayed probe that is already posted stays scheduled. loadAdInternal cancels it
     * separately.
     */
    public final void resetStrategy() {
        exploreState.reset();
        probeExponent = 0;
    }

    /**
     * Combines the saved per-placement ratio with the floor-relative base ratio through
     * exploreState. Dynamic IDs are then clamped so they never fall below 1.1 times the next-lower
     * dynamic ID's base ratio.
     */
    public final float computeRatio(String adId) {
        float stored = DynamicRatioStore.getRatio(getPlacementName(), adId);
        float base = FloorRatioCalculator.getInstance().getRatio(mFloorID, adId);
        float augmented = exploreState.resolveRatio(adId, exploreIds, stored, base);
        if (mDynamicIDs.contains(adId)) {
            return clampRatio(adId, augmented);
        }
        return augmented;
    }

    public final List<String> findTopRatioFor(String id) {
        // Produces the dynamic list that each adapter receives for this ID.
        return exploreState.getDynamicIdsFor(id, mDynamicIDs);
    }

    /**
     * Acts only when the decision continues, dynamic mode is on, the floor revenue is positive and
     * dynamic mode is ready. The ratio is raised to at least 0.01. Explore-up requests the first
     * explore ID unless it is already cached.
     */
    public final void applyStrategyResult(ProbeDecider.ProbeDecision strategy) {
        if (strategy == null || !strategy.shouldContinue) {
            return;
        }
        if (!isOpenDynamic() || floorRevenue <= 0 || !isDynamicReady()) {
            return;
        }
        float ratio = Math.max(0.01f, strategy.ratio);
        if (strategy.exploreUp) {
            if (hasExploreCached()) {
                trackDynamicEvent("explore_up", ProbeAction.STOP,
                        getPlacementName(), null, getFirstExploreId(), ratio);
                return;
            }
            if (exploreIds.isEmpty()) return;
            String exploreId = exploreIds.get(0);
            if (isBelowDynamicMin(exploreId)) {
                removeCachedAd(exploreId);
            }
            trackDynamicEvent("explore_up", ProbeAction.EXPLORE_UP_REQUEST,
                    exploreId, null, exploreId, ratio);
            requestAdWithRatio(exploreId, ratio, true);
            return;
        }
        // For a downward retry, the target is the lowest-ranked cached dynamic ID, or failing that
        // the dynamic ID with the lowest ratio. Because isExplore is false, a minimum ratio delays
        // the request instead of sending it.
        String lowestId = findLowestDynamicId();
        if (TextUtils.isEmpty(lowestId)) {
            lowestId = findLowestRatioId();
        }
        if (TextUtils.isEmpty(lowestId)) {
            return;
        }
        trackDynamicEvent("dynamic_retry", ProbeAction.DYNAMIC_RETRY_REQUEST,
                lowestId, lowestId, getFirstExploreId(), ratio);
        requestAdWithRatio(lowestId, ratio, false);
    }

    /**
     * Picks the highest rank value among cached non-floor ads, explore ads included, and returns
     * that ad's computed ratio. It returns -1 when there is none.
     */
    public final float findTopRatio() {
        if (cacheAds.isEmpty()) return -1;
        AdTask top = null;
        double maxRevenue = Double.NEGATIVE_INFINITY;
        for (MaxRewardedAdapter ad : cacheAds) {
            if (ad == null || TextUtils.isEmpty(ad.getAdUnitId())) continue;
            if (TextUtils.equals(ad.getAdUnitId(), mFloorID)) continue;
            if (ad.getRankValue() > maxRevenue) {
                maxRevenue = ad.getRankValue();
                top = ad;
            }
        }
        return top == null ? -1 : computeRatio(top.getAdUnitId());
    }

    /**
     * Compares plain revenue, not rank value: the cached ad's revenue against the lowest revenue
     * among cached dynamic ads. It returns false if either one is missing.
     */
    public final boolean isBelowDynamicMin(String adId) {
        if (TextUtils.isEmpty(adId) || cacheAds.isEmpty()) return false;
        AdTask explore = null;
        for (MaxRewardedAdapter ad : cacheAds) {
            if (ad != null && TextUtils.equals(adId, ad.getAdUnitId())) {
                explore = ad;
                break;
            }
        }
        if (explore == null) return false;
        double minRevenue = Double.MAX_VALUE;
        for (MaxRewardedAdapter ad : cacheAds) {
            if (ad == null || TextUtils.isEmpty(ad.getAdUnitId())) continue;
            if (!mDynamicIDs.contains(ad.getAdUnitId())) continue;
            minRevenue = Math.min(minRevenue, ad.getRevenue());
        }
        if (minRevenue == Double.MAX_VALUE) return false;
        return explore.getRevenue() < minRevenue;
    }

    /**
     * Every matching adapter is destroyed. The adapters are gathered first and removed with a
     * single removeAll.
     */
    public final void removeCachedAd(String adId) {
        if (TextUtils.isEmpty(adId) || cacheAds.isEmpty()) return;
        List<AdTask> toRemove = new ArrayList<>();
        for (MaxRewardedAdapter ad : cacheAds) {
            if (ad != null && TextUtils.equals(adId, ad.getAdUnitId())) {
                ad.destroy();
                toRemove.add(ad);
            }
        }
        if (!toRemove.isEmpty()) {
            cacheAds.removeAll(toRemove);
        }
    }

    /**
     * Ignores successes from IDs other than the current probe. A negative load duration becomes
     * Long.MAX_VALUE, so decideNext treats it as the slowest result.
     */
    public final void onExploreResult(AdTask task) {
        if (!exploreState.isProbeId(task.getAdUnitId())) return;
        long loadTime = task.getLoadDuration();
        if (loadTime < 0) loadTime = Long.MAX_VALUE;
        // An explore-up success saves the ratio under the best explore candidate. A retry success
        // saves it under the loaded ID and marks that ID as succeeded.
        if (exploreState.isExploreUp()) {
            trackDynamicEvent("explore_up", ProbeAction.EXPLORE_UP_SUCCESS,
                    task.getAdUnitId(), null, getFirstExploreId(), exploreState.getCurrentRatio());
            persistBestRatio();
        } else {
            trackDynamicEvent("dynamic_retry", ProbeAction.DYNAMIC_RETRY_SUCCESS,
                    task.getAdUnitId(), task.getAdUnitId(), getFirstExploreId(), exploreState.getCurrentRatio());
            persistRatio(task.getAdUnitId(), exploreState.getCurrentRatio());
            exploreState.markRetrySuccess(task.getAdUnitId());
        }
        ProbeDecider.ProbeDecision decision = exploreState.decideNext(loadTime,
                mDynamicIDs,
                this::computeRatio,
                dynamicDurationMillis,
                OxRemoteConfigHelper.getExploredDynamicNUp(getPlacementName()),
                findTopRatio());
        // The next request uses the first explore ID when moving up and the current probe ID
        // otherwise. A stop resets all strategy state.
        if (decision.shouldContinue) {
            float ratio = Math.max(0.01f, decision.ratio);
            exploreState.setCurrentRatio(ratio);
            String nextId = decision.exploreUp && !exploreIds.isEmpty() ? exploreIds.get(0) : exploreState.getCurrentId();
            requestAdWithRatio(nextId, ratio, decision.exploreUp);
            return;
        }
        String source = exploreState.isExploreUp() ? "explore_up" : "dynamic_retry";
        trackDynamicEvent(source, ProbeAction.STOP, getPlacementName(),
                exploreState.isExploreUp() ? null : task.getAdUnitId(), getFirstExploreId(), exploreState.getCurrentRatio());
        resetStrategy();
    }

    /**
     * The failed ID and ratio are captured before decideAfterFailure can change the current state,
     * so the events name the attempt that failed.
     */
    public final void onDynamicRetryFailed() {
        String failedId = exploreState.getCurrentId();
        float ratio = exploreState.getCurrentRatio();
        if (exploreState.getCurrentId() != null && !exploreState.isExploreUp()) {
            persistRatio(exploreState.getCurrentId(), exploreState.getCurrentRatio());
        }
        String source = exploreState.isExploreUp() ? "explore_up" : "dynamic_retry";
        ProbeAction failedAction = exploreState.isExploreUp() ? ProbeAction.EXPLORE_UP_FAILED : ProbeAction.DYNAMIC_RETRY_FAILED;
        trackDynamicEvent(source, failedAction, failedId,
                exploreState.isExploreUp() ? null : failedId,
                getFirstExploreId(), ratio);
        ProbeDecider.ProbeDecision decision = exploreState.decideAfterFailure();
        if (decision.shouldContinue) {
            float nextRatio = Math.max(0.01f, decision.ratio);
            exploreState.setCurrentRatio(nextRatio);
            requestAdWithRatio(exploreState.getCurrentId(), nextRatio, decision.exploreUp);
            return;
        }
        String stopSource = exploreState.isExploreUp() ? "explore_up" : "dynamic_retry";
        trackDynamicEvent(stopSource, ProbeAction.STOP, getPlacementName(),
                exploreState.isExploreUp() ? null : failedId, getFirstExploreId(), ratio);
        resetStrategy();
    }

    /**
     * Empty and explore IDs are never saved. The value is clamped before saving, so a dynamic ID
     * never stores a ratio below its neighbour floor.
     */
    public final void persistRatio(String adId, float ratio) {
        if (TextUtils.isEmpty(adId) || isExplored(adId)) return;
        float stored = clampRatio(adId, ratio);
        DynamicRatioStore.saveRatio(getPlacementName(), adId, stored);
        trackDynamicEvent("persist", ProbeAction.PERSIST_RATIO,
                adId, adId, getFirstExploreId(), stored);
    }

    /**
     * Clamps ratios for dynamic IDs and marks the probe in exploreState before loading. Probing
     * makes canUseDynamicList false, so this single-ID batch does not reopen stage 1.
     */
    public final void requestAdWithRatio(String adId, float ratio) {
        if (mDynamicIDs.contains(adId)) {
            ratio = clampRatio(adId, ratio);
        }
        exploreState.startProbe(adId, ratio);
        List<AdCandidate> configs = new ArrayList<>();
        configs.add(new AdCandidate(adId, "rewarded"));
        loadAdsInternal(configs);
    }

    /**
     * A downward retry at the minimum ratio is delayed with growing backoff. Any other request
     * cancels a pending delay, resets the backoff and loads immediately.
     */
    public final void requestAdWithRatio(String adId, float ratio, boolean isExplore) {
        if (!isExplore && isMinRatio(ratio)) {
            // 最小比例时延迟下探重试，不重置 exponent
            scheduleMinRatioDownProbe(adId, ratio);
            return;
        }
        cancelPendingProbe(false);
        probeExponent = 0;
        requestAdWithRatio(adId, ratio);
    }

    public final boolean isMinRatio(float ratio) {
        // Ratios are floored at 0.01f, so the small margin makes any value already pushed to that
        // floor count as minimum.
        return ratio <= 0.010001f;
    }

    /**
     * The exponent rises before scheduling and is not reset when the runnable fires, because that
     * path calls the two-argument request. Repeated minimum-ratio retries therefore wait 2, 4, 8,
     * 16, 32, then 64 seconds each time.
     */
    public final void scheduleMinRatioDownProbe(String adId, float ratio) {
        cancelPendingProbe(false);
        probeExponent = Math.min(6, probeExponent + 1);
        long delaySeconds = 1L << probeExponent;
        probeRunnable = () -> {
            probeRunnable = null;
            AdLog.log("MaxRewardedDynamicExploreAdHelper",
                    "scheduleMinRatioDownProbe execute, adId = " + adId
                            + ", ratio = " + ratio
                            + ", exponent = " + probeExponent);
            requestAdWithRatio(adId, ratio);
        };
        AdLog.log("MaxRewardedDynamicExploreAdHelper",
                "scheduleMinRatioDownProbe delaySeconds = " + delaySeconds
                        + ", adId = " + adId
                        + ", ratio = " + ratio);
        mainHandler.postDelayed(probeRunnable, delaySeconds * 1000L);
    }

    public final void cancelPendingProbe(boolean resetExponent) {
        if (probeRunnable != null) {
            mainHandler.removeCallbacks(probeRunnable);
            probeRunnable = null;
        }
        if (resetExponent) {
            probeExponent = 0;
        }
    }

    /**
     * Sorts the dynamic IDs by base ratio in ascending order and returns 1.1 times the base ratio
     * of the ID just below adId, never under 0.01. The lowest ID and non-dynamic IDs get 0.01.
     * Example: with base ratios D1 0.2 and D2 0.5, D2 gets 0.22.
     */
    public final float findLowestRatioIdFloor(String adId) {
        if (TextUtils.isEmpty(adId) || !mDynamicIDs.contains(adId)) {
            return 0.01f;
        }
        List<String> ids = new ArrayList<>(mDynamicIDs);
        Collections.sort(ids, (a, b) ->
                Float.compare(FloorRatioCalculator.getInstance().getRatio(mFloorID, a),
                        FloorRatioCalculator.getInstance().getRatio(mFloorID, b)));
        int index = ids.indexOf(adId);
        if (index <= 0) {
            return 0.01f;
        }
        String lower = ids.get(index - 1);
        return Math.max(0.01f, FloorRatioCalculator.getInstance().getRatio(mFloorID, lower) * 1.1f);
    }

    /**
     * Example: a ratio of 0.1 for D2 above becomes 0.22, and a ratio of 0.005 for a non-dynamic ID
     * becomes 0.01.
     */
    public final float clampRatio(String adId, float ratio) {
        if (TextUtils.isEmpty(adId) || !mDynamicIDs.contains(adId)) {
            return Math.max(0.01f, ratio);
        }
        // 动态位比例不低于相邻更低位比例的 1.1 倍
        float minRatio = findLowestRatioIdFloor(adId);
        return Math.max(minRatio, Math.max(0.01f, ratio));
    }

    public final boolean isExplored(String adId) {
        return exploreState.isExploreId(adId, exploreIds);
    }

    /**
     * Scans all dynamic IDs, cached or not. Ties keep the first ID, and an empty list gives null.
     */
    public final String findLowestRatioId() {
        String lowestId = null;
        float lowestRatio = Float.MAX_VALUE;
        for (String id : mDynamicIDs) {
            float ratio = computeRatio(id);
            if (ratio < lowestRatio) {
                lowestRatio = ratio;
                lowestId = id;
            }
        }
        return lowestId;
    }

    /**
     * Returns the midpoint between the top cached ratio and the next higher dynamic ratio, or 1.5
     * times the top ratio when none is higher. It returns -1 when nothing is cached. Example: top
     * 0.3 with dynamic ratios 0.2, 0.5 and 0.8 gives 0.4; with no higher ratio, 0.3 gives 0.45.
     */
    public final float computeAverageRatio() {
        float maxRatio = findTopRatio();
        if (maxRatio < 0) return -1;
        float nextRatio = Float.MAX_VALUE;
        for (String id : mDynamicIDs) {
            float ratio = computeRatio(id);
            if (ratio > maxRatio && ratio < nextRatio) {
                nextRatio = ratio;
            }
        }
        if (nextRatio != Float.MAX_VALUE) {
            return Math.max(0.01f, (maxRatio + nextRatio) * 0.5f);
        }
        return Math.max(0.01f, maxRatio * 1.5f);
    }

    public final void persistBestRatio() {
        String bestId = findBestExploreId();
        if (!TextUtils.isEmpty(bestId)) {
            persistRatio(bestId, exploreState.getCurrentRatio());
        }
    }

    /**
     * Takes the highest ratio among the succeeded IDs, or -1 if there are none. It then returns
     * the candidate whose base ratio is the smallest one strictly above that value. Example: a
     * succeeded ratio of 0.3 with candidate bases 0.25, 0.4 and 0.6 picks the 0.4 candidate.
     */
    public final String findBestExploreId() {
        if (!exploreState.hasExploreCandidates()) return null;
        float maxRatio = -1f;
        for (String id : (List<String>) exploreState.getSucceededIds()) {
            maxRatio = Math.max(maxRatio, computeRatio(id));
        }
        String bestId = null;
        float bestPrice = Float.MAX_VALUE;
        for (String id : (List<String>) exploreState.getCandidateIds()) {
            float price = FloorRatioCalculator.getInstance().getRatio(mFloorID, id);
            if (price > maxRatio && price < bestPrice) {
                bestPrice = price;
                bestId = id;
            }
        }
        return bestId;
    }

    /**
     * The floor revenue is sent as a string only when positive, and as null otherwise.
     */
    public final void trackDynamicEvent(String source, ProbeAction action, String adId,
                                   String dynamicAdId, String exploreId, float ratio) {
        AdEventUtil.trackDynamicExploreActionEvent("rewarded", placement, adId, mTag,
                source, action, dynamicAdId, exploreId, ratio, floorRevenue > 0 ? String.valueOf(floorRevenue) : null);
    }

    public final String getFirstExploreId() {
        return exploreIds.isEmpty() ? null : exploreIds.get(0);
    }

    /**
     * Uses the same lowest-ID choice as applyStrategyResult, so the stage-2 event names the ID
     * that will actually be requested.
     */
    public final String getNextAdId(ProbeDecider.ProbeDecision strategy) {
        if (strategy == null || !strategy.shouldContinue) {
            return getFirstExploreId();
        }
        if (strategy.exploreUp) {
            return getFirstExploreId();
        }
        String lowestId = findLowestDynamicId();
        if (TextUtils.isEmpty(lowestId)) {
            lowestId = findLowestRatioId();
        }
        return lowestId;
    }

    public final String getDynamicFallbackId(ProbeDecider.ProbeDecision strategy) {
        if (strategy == null || !strategy.shouldContinue || strategy.exploreUp) return null;
        String lowestId = findLowestDynamicId();
        if (TextUtils.isEmpty(lowestId)) {
            lowestId = findLowestRatioId();
        }
        return lowestId;
    }

    /**
     * Returns 0 only for a null decision. Otherwise it applies the same 0.01 floor as the request
     * path.
     */
    public final float getStrategyRatio(ProbeDecider.ProbeDecision strategy) {
        return strategy == null ? 0 : Math.max(0.01f, strategy.ratio);
    }

    /**
     * 用于缓存
     */
    public final void cacheAd(MaxRewardedAdapter newMaxRewardedAdapter) {
        // With dynamic mode on and the "New" cache model, a fresh load of an already cached ad
        // unit replaces its entry in place, which keeps one entry per ID. The replacement is
        // logged with both revenues and the cache is re-sorted. Otherwise addAd2Cache handles
        // insertion.
        if (isOpenDynamic() && "New".equals(mExploredCacheModel)) {
            //如果缓存中的ad是同一个的回调，就更新，否则就添加
            boolean isSame = false;
            for (int i = 0; i < cacheAds.size(); i++) {
                AdTask oldMrAdapter = cacheAds.get(i);
                if (TextUtils.equals(newMaxRewardedAdapter.getAdUnitId(), oldMrAdapter.getAdUnitId())) {
                    cacheAds.set(i, newMaxRewardedAdapter);
                    isSame = true;
                    AdEventUtil.trackReplaceAdEvent("rewarded", oldMrAdapter.getAdUnitId(), newMaxRewardedAdapter.getAdUnitId(), oldMrAdapter.getRevenue(), newMaxRewardedAdapter.getRevenue(), mTag, mExploredCacheModel, mCacheAdSize);
                    AdLog.log("MaxRewardedDynamicExploreAdHelper", "Replaced ad in explore mode: " + newMaxRewardedAdapter.getAdUnitId());
                    break;
                }
            }
            if (!isSame) {
                addAd2Cache(newMaxRewardedAdapter, cacheAds);
            } else {
                sortCacheAds(cacheAds);
            }
        } else {
            addAd2Cache(newMaxRewardedAdapter, cacheAds);
        }

    }

    /**
     * With no showing ad, only the helper's adUnitId is reported. When the showing ad has no
     * MaxAd, the name fields stay "" and the stream count stays 0.
     */
    public final void notifyShowError(String source, String error) {
        if (mInternalAdListener != null) {
            if (showingAd == null) {
                mInternalAdListener.onAdDisplayFailed(adUnitId, error, source, null, null, null,
                        -1, null, getDuration(mRequestTimestamp));
            } else {
                MaxAd maxAd = showingAd.getMaxAd();
                String waterfallName = "";
                String networkName = "";
                String creativeId = "";
                int streamId = 0;
                if (maxAd != null) {
                    MaxAdWaterfallInfo waterfallInfo = maxAd.getWaterfall();
                    waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
                    streamId = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
                    networkName = maxAd.getNetworkName();
                    creativeId = maxAd.getCreativeId();
                }

                mInternalAdListener.onAdDisplayFailed(adUnitId, error, source, null, networkName,waterfallName, streamId, creativeId, getDuration(mRequestTimestamp));
            }
        }
    }

    @Override
    public void loadAdInternal(String placement, boolean preLoadAd) {
        super.loadAdInternal(placement, preLoadAd);
        // The pending probe is cancelled and its backoff reset even for calls that the debounce
        // below then ignores.
        cancelPendingProbe(true);
        //1s内防止重复调用
        long curLoadTimeMillis = System.currentTimeMillis();
        // Calls within 1000 ms of the last accepted one return early. An accepted call clears the
        // failure flag and strategy state and starts a fresh load.
        if (curLoadTimeMillis - lastLoadTimeMillis < 1000L) {
            AdLog.log("MaxRewardedDynamicExploreAdHelper", "loadAdInternal debounced, last call within 1s, ignored");
            return;
        }
        lastLoadTimeMillis = curLoadTimeMillis;
        this.placement = placement;
        isAllFailed = false;
        resetStrategy();
        loadAdsInternal(prepareLoadIds());
    }

    @Override
    public void updateRemoteConfig() {
        // The base class refills mAdUnitIds first. This method then rebuilds the floor, explore
        // and dynamic settings from it.
        super.updateRemoteConfig();

        //如果mAdUnitIds为空，则没有初始化广告位，不需要更新
        if (mAdUnitIds.isEmpty()) return;
        List<String> originalIds = new ArrayList<>(mAdUnitIds);
        dynamicEnabled = false;
        mDynamicIDs.clear();
        // The floor is the last configured ID, taken before disabled IDs are removed, and it is
        // set even when no dynamic config exists.
        mFloorID = originalIds.get(originalIds.size() - 1);
        exploreIds.clear();
        removeDisabledIds(originalIds);
        String dynamicExploreIDs = OxRemoteConfigHelper.getDynamicExploreIDs(getPlacementName());
        if (!TextUtils.isEmpty(dynamicExploreIDs)) {
            for (String id : dynamicExploreIDs.replace(" ", "").split(",")) {
                if (TextUtils.isEmpty(id)) continue;
                if (exploreIds.contains(id)) continue;
                exploreIds.add(id);
            }
        }
        String dynamicIds = OxRemoteConfigHelper.getDynamicIDs(getPlacementName());
        if (!TextUtils.isEmpty(dynamicIds) && !originalIds.isEmpty()) {
            String floorId = originalIds.get(originalIds.size() - 1);
            // Dynamic mode turns on only if the calculator accepts the dynamic config for this
            // floor and returns at least one dynamic ID.
            if (FloorRatioCalculator.getInstance().load(floorId, dynamicIds)) {
                FloorRatioCalculator.getInstance().refresh();
                mFloorID = floorId;
                mDynamicIDs.addAll(FloorRatioCalculator.getInstance().getDynamicIds(mFloorID));
                dynamicEnabled = !TextUtils.isEmpty(mFloorID) && !mDynamicIDs.isEmpty();
            }
        }
        mExploredCacheModel = OxRemoteConfigHelper.getIsExploredCacheModel();
        dynamicDurationMillis = OxRemoteConfigHelper.getExploredDynamicDSeconds(getPlacementName()) * 1000L;
        AdLog.log("MaxRewardedDynamicExploreAdHelper", "OxRemoteConfigHelper ExploredCacheModel ，" + mExploredCacheModel);
        addConfiguredIds(originalIds);
        AdLog.log("MaxRewardedDynamicExploreAdHelper", "UpdateAdUnitIds ，" + placement + ", mAdUnitIds : " + originalIds);
        mAdUnitIds.clear();
        // In dynamic mode the load list becomes the dynamic IDs followed by the floor. That keeps
        // the floor last, which removeDisabledIds and the last flag in addRequestTasks rely on.
        // Existing adapters get the new list and base ratios. Otherwise the list is the filtered
        // original IDs with the configured ones at the front.
        if (isOpenDynamic() && dynamicEnabled) {
            mAdUnitIds.addAll(mDynamicIDs);
            if (!TextUtils.isEmpty(mFloorID)) {
                mAdUnitIds.add(mFloorID);
            }
            for (String id : mDynamicIDs) {
                AdTask adapter = mAdMap.get(id);
                if (adapter != null) {
                    adapter.setDynamicIds(mDynamicIDs);
                    adapter.setRatio(FloorRatioCalculator.getInstance().getRatio(mFloorID, id));
                }
            }
            AdTask floorAdapter = mAdMap.get(mFloorID);
            if (floorAdapter != null) {
                floorAdapter.setDynamicIds(mDynamicIDs);
                floorAdapter.setRatio(FloorRatioCalculator.getInstance().getRatio(mFloorID, floorAdapter.getAdUnitId()));
            }
        } else {
            mAdUnitIds.addAll(originalIds);
        }
    }

    /**
     * Every dynamic path checks this: the flag, at least one explore ID, at least one dynamic ID
     * and a non-empty floor.
     */
    public boolean isDynamicReady() {
        return isDynamicAllowed() && dynamicEnabled
                && !exploreIds.isEmpty()
                && !mDynamicIDs.isEmpty()
                && !TextUtils.isEmpty(mFloorID);
    }

    /**
     * A non-final hook that returns true here, so readiness depends only on the other checks.
     */
    public boolean isDynamicAllowed() {
        return true;
    }

    @Override
    public void showAd() {
        showAd(null);
    }

    @Override
    public void showAd(String location) {
        // The checks run in order: restriction, then readiness (which also prunes expired ads),
        // then the memory limit, each with its own callback.
        if (AdRestrictor.getInstance().isRestricted("rewarded")) {
            AdLog.log("MaxRewardedDynamicExploreAdHelper", "show ad Restrict " + adUnitId);
            callShowRestrict();
            return;
        }
        if (!isReady()) {
            String message = "Ad Not Ready";
            notifyShowError(location, message);
            clientInvokingShowAd(location, message);
            return;
        }
        if (OxRemoteConfigHelper.isMemoryLimitReached("rewarded")) {
            AdEventUtil.trackAdMemoryLimitedEvent("rewarded", adUnitId, location, mTag);
            notifyShowError(location, "Memory limit reached");
            return;
        }
        if (!cacheAds.isEmpty()) {
            AdLog.log("show start,cacheAds size is " + cacheAds.size());
            // The ad is taken out of the cache before showing so it cannot be shown twice.
            // showingAd keeps it for error details and for destroyAd.
            showingAd = cacheAds.remove(0);
            adUnitId = showingAd.getAdUnitId();
            mCreativeId = showingAd.getCreativeId();
            mNetworkName = showingAd.getNetworkName();
            clientInvokingShowAd(location, null);
            showingAd.setShowTag(mTag);
            super.showAd(location);
            AdLog.log("show end,cacheAds size is " + cacheAds.size() +
                    ", Revenue ==" + showingAd.getRevenue() + ", AdUnitId " + showingAd.getAdUnitId());
            showingAd.show(location);
        } else {
            adUnitId = "";
            clientInvokingShowAd(location, "ad is null");
        }
    }

    @Override
    public void destroyAd() {
        if (showingAd != null) {
            //销毁展示的ad
            showingAd.destroy();
            showingAd = null;
        }
        super.destroyAd();
    }

    /**
     * Merges ads held by AdCacheManager for this placement into the cache first. It then destroys
     * and drops invalid ads, logging their IDs, and returns true if at least one valid ad remains.
     */
    @Override
    public boolean isReady() {
        List<AdTask> helps = AdCacheManager.getInstance().getCachedAds("rewarded", getPlacementName());
        if (helps != null && !helps.isEmpty()) {
            for (AdTask adapter : helps) {
                if (adapter instanceof MaxRewardedAdapter) {
                    cacheAd((MaxRewardedAdapter) adapter);
                }
            }
        }
        if (cacheAds.isEmpty()) return false;
        boolean isReady = false;
        List<AdTask> removeAds = new ArrayList<>();
        List<String> removeIds = new ArrayList<>();
        for (MaxRewardedAdapter ad : cacheAds) {
            if (ad.isValid()) {
                isReady = true;
            } else {
                removeIds.add(ad.getAdUnitId());
                ad.destroy();
                removeAds.add(ad);
            }
        }
        if (!removeAds.isEmpty()) {
            cacheAds.removeAll(removeAds);
            AdEventUtil.trackDeleteExpireAdEvent("rewarded", removeIds.toString(), placement, mTag, cacheAds.size(), removeAds.size());
        }
        return isReady;
    }

    @Override
    public void setExtraParametersForMax(String key, String value) {
        // Applies the parameter to ads already cached and stores it in the map that newly created
        // adapters receive.
        if (!cacheAds.isEmpty()) {
            for (MaxRewardedAdapter ad : cacheAds) {
                ad.setExtraParameter(key, value);
            }
        }
        mMaxExtraParameterMap.put(key, value);
    }

    @Override
    public void callAdLoadSuccess() {
        // Only the head of the cache, the ad that showAd will take next, is notified.
        if (!cacheAds.isEmpty()) {
            cacheAds.get(0).notifyLoadSuccess();
        }
    }

}
