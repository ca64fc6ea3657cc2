/*
 * Loads, caches and shows rewarded ads for one placement on top of OxRewardedAdHelper.
 * loadAdInternal builds an id list from mAdUnitIds and runs it through a TaskRunner, and each
 * loaded adapter is added to cachedAds. In explore mode, only the floor id is requested at first;
 * once it loads, its revenue becomes floorRevenue and the explored ids are requested. The
 * pangleRewardedAd helper loads alongside and competes at show time according to the remote show
 * strategy. updateRemoteConfig, run from the constructor, rebuilds mAdUnitIds; isReady pulls
 * pooled ads in and drops expired ones before showAd takes the first cached entry.
 */
package com.adsdk.cache;

import android.app.Activity;
import android.text.TextUtils;

import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.rewarded.OxRewardedAdHelper;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdWaterfallInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExploreRewardedAdHelper extends OxRewardedAdHelper {

    /**
     * Loaded adapters waiting to be shown, and showAd consumes index 0. Being copy-on-write, the
     * for-each loops here iterate a snapshot while callbacks add or remove entries.
     */
    public final CopyOnWriteArrayList<BaseRewardedAdapter> cachedAds = new CopyOnWriteArrayList<>();
    /**
     * The adapter that showAd last took from the cache; reportShowFailure reads its MaxAd and
     * destroyAd destroys it.
     */
    public BaseRewardedAdapter currentAd;
    /**
     * Revenue of the last loaded floor ad in explore mode, 0.0 until then; createTasks passes it
     * to every loader it builds or reuses.
     */
    public double floorRevenue = 0.0;

    public CachedRewardedAdHelper pangleRewardedAd;
    public static ExploreRewardedAdHelper instance;

    /**
     * Creates one shared instance lazily; later calls ignore their arguments and return the first
     * instance, even for a different adUnitId.
     */
    public static synchronized ExploreRewardedAdHelper getInstance(Activity activity, String adUnitId) {
        if (instance == null) {
            instance = new ExploreRewardedAdHelper(activity, adUnitId);
        }
        return instance;
    }

    public ExploreRewardedAdHelper(Activity activity, String adUnitId) {
        super(activity, adUnitId);
        // Runs here so mAdUnitIds, mFloorID and mExploredIDs are set before the first load.
        updateRemoteConfig();
    }

    /**
     * Creates the pangle helper only on first use with bidding open and an activity, forwarding
     * its loads to mInternalAdListener without waterfall data. After that it starts a load only
     * when the helper is neither ready nor loading, so repeated calls don't stack requests.
     */
    public final void loadPangleAd(String placement) {
        if (isOpenPangleBidding() && mActivity != null) {
            if (pangleRewardedAd == null) {
                pangleRewardedAd = new CachedRewardedAdHelper(mActivity, mPangleID);
                pangleRewardedAd.setAdListener(mAdListener);
                pangleRewardedAd.setListener(ad -> {
                    if (mInternalAdListener != null) {
                        mInternalAdListener.onAdLoaded(ad.getAdUnitId(), mLoadPlacement, getDuration(mRequestTimestamp), null, ad.getNetworkName(), "", -1, 0, ad.getCreativeId(), ad.getRevenue());
                    }
                });
            }
            if (!pangleRewardedAd.isReady() && !pangleRewardedAd.isLoading()) {
                pangleRewardedAd.loadAd(placement);
            }
        }
    }

    /**
     * Skips ids already cached. In explore mode, if the floor is still uncached the request
     * shrinks to the floor alone: ids [A, B, F] with floor F and an empty cache give [F], and A
     * and B wait for the floor's onLoaded. With the floor cached, the remaining ids go out as they
     * are.
     */
    public final List<AdTaskRequest> buildLoadIds() {
        List<String> requestIds = new ArrayList<>(mAdUnitIds);
        removeExploredIds(requestIds);
        if (isOpenExplored() && requestIds.contains(mFloorID)) {
            requestIds.clear();
            requestIds.add(mFloorID);
        }
        return toRequestItems(requestIds);
    }

    /**
     * List.remove(Object) drops only the first match, so each cached ad removes one occurrence of
     * its id.
     */
    public final void removeExploredIds(List<String> requestIds) {
        if (!cachedAds.isEmpty()) {
            for (BaseRewardedAdapter ad : cachedAds) {
                requestIds.remove(ad.getAdUnitId());
            }
        }
    }

    /**
     * Reads a comma-separated list from remote config; empty pieces, as in "a,,b", are skipped.
     */
    public final void removeDisabledIds(List<String> requestIds) {
        String disableIds = OxRemoteConfigHelper.getDisableRVIds();
        Logger.log("OxRemoteConfigHelper disableRVIds : " + disableIds);
        if (!TextUtils.isEmpty(disableIds)) {
            String[] disableArray = disableIds.split(",");
            for (String disableId : disableArray) {
                // The last configured id is the floor and is never disabled
                if (!TextUtils.isEmpty(disableId) && !mAdUnitIds.get(mAdUnitIds.size() - 1).equals(disableId)) {
                    requestIds.remove(disableId);
                }
            }
        }
    }

    /**
     * Walks the ids backwards and inserts each at index 0, so they land in front in config order:
     * "X,Y" with [A, F] gives [X, Y, A, F]. Ids already present are skipped.
     */
    public final void addConfiguredIds(List<String> requestIds) {
        String addIds = OxRemoteConfigHelper.getAddRVIds();
        Logger.log("OxRemoteConfigHelper AddRVIds : " + addIds);
        if (!TextUtils.isEmpty(addIds)) {
            String[] addArray = addIds.split(",");
            for (int i = addArray.length - 1; i >= 0; i--) {
                if (!requestIds.contains(addArray[i])) {
                    requestIds.add(0, addArray[i]);
                }
            }
        }
    }

    /**
     * Wraps each id as a rewarded AdTaskRequest in the same order; empty input yields a new empty
     * list.
     */
    public final List<AdTaskRequest> toRequestItems(List<String> requestIds) {
        List<AdTaskRequest> taskRequests = new ArrayList<>();
        if (requestIds.isEmpty()) {
            return taskRequests;
        }
        for (String requestId : requestIds) {
            taskRequests.add(new AdTaskRequest(requestId, "rewarded"));
        }
        return taskRequests;
    }

    public final void startLoadTasks(List<AdTaskRequest> taskRequests) {
        if (taskRequests.isEmpty()) {
            Logger.log("loadAdInternal ids size is 0");
            return;
        }
        // Explore mode runs every task at once; otherwise remote config derives the parallel limit
        // from the task count.
        int maxParallel = isOpenExplored()
                ? taskRequests.size()
                : OxRemoteConfigHelper.getParallelTasks(taskRequests.size());
        TaskRunner taskRunner = new TaskRunner(maxParallel);
        List<TaskRunner.Task> ads = new ArrayList<>();
        createTasks(taskRequests, ads);

        taskRunner.start(ads, new TaskRunner.Callback() {
            @Override
            public void onLoaded(AdLoader ad) {
                Logger.log("Task " + ad.getTaskName() + " success，Stop all task " + ad.getTaskName());
                // Only BaseRewardedAdapter loaders enter cachedAds; other loaders still report the
                // load.
                if (ad instanceof BaseRewardedAdapter) {
                    cacheRewardedAd((BaseRewardedAdapter) ad);
                }
                if (mInternalAdListener != null && ad.getMaxAd() != null) {
                    MaxAdWaterfallInfo info = ad.getMaxAd().getWaterfall();
                    String waterfallName = info != null ? info.getName() : null;
                    Logger.log("Request MaxInterstitialAdHelper onAdLoaded, waterfallName == " + waterfallName);
                    // Without waterfall info, responses and latency are both -1.
                    int responses = info != null ? info.getNetworkResponses().size() : -1;
                    long latency = info != null ? info.getLatencyMillis() : -1;
                    mInternalAdListener.onAdLoaded(ad.getAdUnitId(), placement, getDuration(mRequestTimestamp),
                            null, ad.getNetworkName(), waterfallName, responses, latency, ad.getCreativeId(), ad.getRevenue());
                } else if (mInternalAdListener != null) {
                    mInternalAdListener.onAdLoaded(ad.getAdUnitId(), placement, getDuration(mRequestTimestamp),
                            null, ad.getNetworkName(), "", -1, 0, ad.getCreativeId(), ad.getRevenue());
                }
                // Once the floor ad is loaded, load the explored ids that are not cached yet
                if (isOpenExplored() && mFloorID.equals(ad.getAdUnitId())) {
                    // Loaders built or reused by createTasks after this point receive this
                    // revenue.
                    floorRevenue = ad.getRevenue();
                    Logger.log("mFloorRevenue " + floorRevenue);
                    List<String> exploredIds = new ArrayList<>(mExploredIDs);
                    removeExploredIds(exploredIds);
                    // When every explored id is already cached, nothing more is requested.
                    if (exploredIds.isEmpty()) {
                        return;
                    }
                    // Starts a second TaskRunner for these ids, whose results pass through this
                    // same callback logic.
                    startLoadTasks(toRequestItems(exploredIds));
                }
            }

            @Override
            public void onFailed(AdLoader ad, String error) {
                Logger.log("Task " + ad.getTaskName() + " error " + error + " Failed，Load next task");
                // In explore mode a failed floor marks the load failed even if older ads are still
                // cached.
                if (isOpenExplored() && mFloorID.equals(ad.getAdUnitId())) {
                    isAllFailed = true;
                }
            }

            @Override
            public void onAllDone(AdLoader ad, String error) {
                Logger.logWithTag("MaxRewardedAdHelper", "Task onAllTasksFinished");
                // Outside explore mode, or when the reported ad is an explored id, failure simply
                // means the cache is empty. Otherwise the flag set in onFailed stands.
                if (!isOpenExplored() || (ad != null && mExploredIDs.contains(ad.getAdUnitId()))) {
                    isAllFailed = cachedAds.isEmpty();
                }
                if (mInternalAdListener != null && isAllFailed) {
                    // ad may be null here, so the failure is reported with an empty id.
                    String adUnitId = ad == null ? "" : ad.getAdUnitId();
                    mInternalAdListener.onAdLoadFailed(adUnitId, error, error, placement,
                            getDuration(mRequestTimestamp));
                }
                Logger.log("isAllFailed : " + isAllFailed);
            }
        });
    }

    /**
     * Reuses the loader stored in mAdMap for an id, refreshing its tag and floor revenue.
     * Otherwise it builds a MaxRewardedAdHelper and stores it so later loads reuse it. Index i
     * goes in as the request position, and a match with the last configured id is flagged as the
     * last task.
     */
    public final void createTasks(List<AdTaskRequest> requestList, List<TaskRunner.Task> ads) {
        for (int i = 0; i < requestList.size(); i++) {
            String adUnitId = requestList.get(i).getAdUnitId();
            Logger.log("Request MaxRewardedAdHelper frequency " + i + ", id = " + adUnitId);
            AdLoader cachedAd = mAdMap.get(adUnitId);
            if (cachedAd != null) {
                cachedAd.setTag(mTag);
                cachedAd.setFloorRevenue(floorRevenue);
                ads.add(new TaskRunner.Task(cachedAd));
            } else {
                boolean isLastTask = !mAdUnitIds.isEmpty()
                        && adUnitId.equals(mAdUnitIds.get(mAdUnitIds.size() - 1));
                MaxRewardedAdHelper mRewardedAdHelper = new MaxRewardedAdHelper(adUnitId, mActivity, placement, i,
                        mMaxExtraParameterMap, mInternalAdListener, isLastTask, mTag, mExploredIDs,
                        ExploreConfigManager.getInstance().getExploreConfig(mFloorID, adUnitId), floorRevenue, getPlacementName());
                ads.add(new TaskRunner.Task(mRewardedAdHelper));
                mAdMap.put(adUnitId, mRewardedAdHelper);
            }
        }
    }

    /**
     * With explore open and cache model "New", an ad whose unit id is already cached replaces that
     * entry in place. The swap is tracked with both revenues and the list is re-sorted. Any other
     * ad, or any ad outside that mode, goes through addAd2Cache.
     */
    public final void cacheRewardedAd(BaseRewardedAdapter ad) {
        if (isOpenExplored() && mExploredCacheModel.equals("New")) {
            boolean isReplaced = false;
            for (int i = 0; i < cachedAds.size(); i++) {
                BaseRewardedAdapter existingAd = (BaseRewardedAdapter) cachedAds.get(i);
                if (ad.getAdUnitId().equals(existingAd.getAdUnitId())) {
                    cachedAds.set(i, ad);
                    AdEventUtil.trackReplaceAdEvent("rewarded", existingAd.getAdUnitId(),
                            ad.getAdUnitId(), existingAd.getRevenue(), ad.getRevenue(), mTag, mExploredCacheModel, mCacheAdSize);
                    isReplaced = true;
                    Logger.logWithTag("MaxRewardedAdHelper", "Replaced ad in explore mode: " + ad.getAdUnitId());
                    break;
                }
            }
            if (isReplaced) {
                sortCacheAds(cachedAds);
            } else {
                addAd2Cache(ad, cachedAds);
            }
        } else {
            addAd2Cache(ad, cachedAds);
        }
    }

    /**
     * The pangle strategy picks pangle whenever it is ready. The price strategy compares pangle's
     * highest price with the revenue of cachedAds' first entry: 0.012 against 0.010 shows pangle,
     * while a tie shows the cached ad. Any other strategy keeps the cached ad first. The price
     * branch reads cachedAds.get(0), so callers need a non-empty cache, which showAd checks first.
     */
    public final boolean shouldShowPangleFirst(boolean pangleReady) {
        if (!pangleReady) {
            return false;
        }
        AdStrategy strategy =
                AdStrategy.fromString(
                        OxRemoteConfigHelper.getShowStrategy(getPlacementName()));
        if (AdStrategy.STRATEGY_PANGLE == strategy) {
            Logger.logWithTag("MaxRewardedAdHelper", "show strategy is pangle, show pangle first");
            return true;
        } else if (AdStrategy.STRATEGY_PRICE == strategy) {
            double pangleHighestPrice = pangleRewardedAd.getHighestPrice();
            double maxRevenue = cachedAds.get(0).getRevenue();
            boolean shouldShowPangleFirst = pangleHighestPrice > maxRevenue;
            Logger.logWithTag("MaxRewardedAdHelper", "show strategy is price, pangleHighestPrice = " + pangleHighestPrice
                    + ", maxRevenue = " + maxRevenue + ", showPangle = " + shouldShowPangleFirst);
            return shouldShowPangleFirst;
        }
        Logger.logWithTag("MaxRewardedAdHelper", "show strategy is max, show max first");
        return false;
    }

    /**
     * With no current ad, only the id and error are reported. Otherwise network, waterfall,
     * response count and creative id come from its MaxAd. Without a MaxAd these stay empty strings
     * and 0; without waterfall info the name is null and responses is -1.
     */
    public final void reportShowFailure(String placement, String error) {
        if (mInternalAdListener != null) {
            if (currentAd == null) {
                mInternalAdListener.onAdDisplayFailed(adUnitId, error, placement, null,
                        null, null, -1, null, getDuration(mRequestTimestamp));
                return;
            }
            String networkName = "";
            String waterfallName = "";
            String creativeId = "";
            int responses = 0;
            MaxAd maxAd = currentAd.getMaxAd();
            if (maxAd != null) {
                MaxAdWaterfallInfo info = maxAd.getWaterfall();
                waterfallName = info != null ? info.getName() : null;
                responses = info != null ? info.getNetworkResponses().size() : -1;
                networkName = maxAd.getNetworkName();
                creativeId = maxAd.getCreativeId();
            }
            mInternalAdListener.onAdDisplayFailed(adUnitId, error, placement, null,
                    networkName, waterfallName, responses, creativeId, getDuration(mRequestTimestamp));
        }
    }

    @Override
    public void loadAdInternal(String placement, boolean isAutoRefresh) {
        super.loadAdInternal(placement, isAutoRefresh);
        this.placement = placement;
        isAllFailed = false;
        startLoadTasks(buildLoadIds());
        loadPangleAd(placement);
    }

    @Override
    public void updateRemoteConfig() {
        super.updateRemoteConfig();
        // Filters a copy, so removeDisabledIds still checks against the unfiltered last id.
        List<String> adUnitIds = new ArrayList<>(mAdUnitIds);
        removeDisabledIds(adUnitIds);

        String exploredIds = OxRemoteConfigHelper.getExploredConfig(getPlacementName());
        if (!TextUtils.isEmpty(exploredIds)) {
            // The last id left after filtering is the floor candidate; explore config is applied
            // only if it parses for that floor.
            String currentFloorId = adUnitIds.get(adUnitIds.size() - 1);
            boolean res = ExploreConfigManager.getInstance().parseConfig(currentFloorId, exploredIds);
            if (res) {
                ExploreConfigManager.getInstance().applyConfig();
                mFloorID = currentFloorId;
                mExploredIDs.addAll(ExploreConfigManager.getInstance().getExploredIds(mFloorID));
            }
        } else {
            // Without an explore config, the explored ids and the floor are cleared.
            mExploredIDs.clear();
            mFloorID = "";
        }

        mExploredCacheModel = OxRemoteConfigHelper.getIsExploredCacheModel();
        Logger.logWithTag("MaxRewardedAdHelper", "OxRemoteConfigHelper ExploredCacheModel ，" + mExploredCacheModel);
        String pangleID = OxRemoteConfigHelper.getPangleID(getPlacementName());

        Logger.logWithTag("MaxRewardedAdHelper", "pangleID ，" + pangleID);
        if (!TextUtils.isEmpty(pangleID)) {
            // A blank remote pangle id keeps the current mPangleID.
            mPangleID = pangleID;
        }

        addConfiguredIds(adUnitIds);

        Logger.logWithTag("MaxRewardedAdHelper", "UpdateAdUnitIds ，" + placement + ", mAdUnitIds : " + adUnitIds);
        // In explore mode the list becomes the explored ids followed by the floor, keeping the
        // floor last for the last-task check in createTasks. Loaders already built get the new ids
        // and config. Otherwise the filtered list, with added ids in front, is used.
        mAdUnitIds.clear();
        if (isOpenExplored()) {
            mAdUnitIds.addAll(mExploredIDs);
            mAdUnitIds.add(mFloorID);

            for (String id : mExploredIDs) {
                AdLoader cachedAd = mAdMap.get(id);
                if (cachedAd != null) {
                    cachedAd.setExploredIds(mExploredIDs);
                    cachedAd.setExploreConfig(ExploreConfigManager.getInstance().getExploreConfig(mFloorID, id));
                }
            }
            AdLoader floor = mAdMap.get(mFloorID);
            if (floor != null) {
                floor.setExploredIds(mExploredIDs);
                floor.setExploreConfig(ExploreConfigManager.getInstance().getExploreConfig(mFloorID, floor.getAdUnitId()));
            }
        } else {
            mAdUnitIds.addAll(adUnitIds);
        }
    }

    @Override
    public void showAd() {
        showAd(null);
    }

    @Override
    public void showAd(String placement) {
        // Checks run in order: restriction, readiness, then memory limit, and each ends the call
        // when it fails. isReady also refreshes cachedAds, so the cache reads after it are
        // current.
        if (AdRestrictionHelper.getInstance().isRestricted("rewarded")) {
            Logger.logWithTag("MaxRewardedAdHelper", "show ad Restrict " + adUnitId);
            callShowRestrict();
            return;
        }
        if (!isReady()) {
            reportShowFailure(placement, "Ad Not Ready");
            clientInvokingShowAd(placement, "Ad Not Ready");
            return;
        }
        if (OxRemoteConfigHelper.isMemoryLimitReached("rewarded")) {
            AdEventUtil.trackAdMemoryLimitedEvent("rewarded", adUnitId, placement, mTag);
            reportShowFailure(placement, "Memory limit reached");
            return;
        }
        boolean maxAdReady = !cachedAds.isEmpty();
        boolean pangleReady = pangleRewardedAd != null && pangleRewardedAd.isReady();
        if (maxAdReady) {
            Logger.log("show start,cacheAds size is " + cachedAds.size());
            if (shouldShowPangleFirst(pangleReady)) {
                pangleRewardedAd.showAd(placement);
                return;
            }
            clientInvokingShowAd(placement, null);
            // The head leaves the cache before super.showAd, so it can't be picked again;
            // adUnitId, creative id and network name are set before that call.
            this.currentAd = (BaseRewardedAdapter) cachedAds.remove(0);
            this.adUnitId = currentAd.getAdUnitId();
            currentAd.setShowInfo(mTag);
            mCreativeId = currentAd.getCreativeId();
            mNetworkName = currentAd.getNetworkName();
            super.showAd(placement);
            Logger.log("show end,cacheAds size is " + cachedAds.size() +
                    ", Revenue ==" + (currentAd.getMaxAd() != null ? currentAd.getMaxAd().getRevenue() : currentAd.getRevenue())
                    + ", AdUnitId " + currentAd.getAdUnitId());
            currentAd.setShowInfo(placement);
        } else if (pangleReady) {
            pangleRewardedAd.showAd(placement);
        } else {
            // With nothing to show, adUnitId is cleared and the client is told "ad is null".
            adUnitId = "";
            clientInvokingShowAd(placement, "ad is null");
        }
    }

    @Override
    public void destroyAd() {
        // Only the ad last shown is destroyed; entries still in cachedAds are left alone.
        if (currentAd != null) {
            currentAd.destroy();
            currentAd = null;
        }
        // Only callbacks posted with this helper as their token go; other components' callbacks
        // on the shared handler stay.
        MainThreadHandler.getInstance().getHandler().removeCallbacksAndMessages(this);
        super.destroyAd();
    }

    @Override
    public boolean isReady() {
        List<AdLoader> adapters = (List<AdLoader>) AdCachePool.getInstance().getAds(
                "rewarded", getPlacementName());
        if (adapters != null && !adapters.isEmpty()) {
            for (AdLoader adapter : adapters) {
                if (adapter instanceof BaseRewardedAdapter) {
                    cacheRewardedAd((BaseRewardedAdapter) adapter);
                }
            }
        }

        if (cachedAds.isEmpty()) {
            return pangleRewardedAd != null && pangleRewardedAd.isReady();
        }

        // Drop expired ads from the cache and report them
        boolean value = false;
        List<BaseRewardedAdapter> expiredAds = new ArrayList<>();
        List<String> expiredAdUnitIds = new ArrayList<>();
        for (Object cachedAd : cachedAds) {
            BaseRewardedAdapter ad = (BaseRewardedAdapter) cachedAd;
            if (ad.isValid()) {
                value = true;
            } else {
                expiredAdUnitIds.add(ad.getAdUnitId());
                ad.destroy();
                expiredAds.add(ad);
            }
        }
        if (!expiredAds.isEmpty()) {
            // Expired ads are destroyed before leaving the list and are reported in one event
            // along with the remaining cache size.
            cachedAds.removeAll(expiredAds);
            AdEventUtil.trackDeleteExpireAdEvent("rewarded", expiredAdUnitIds.toString(),
                    placement, mTag, cachedAds.size(), expiredAds.size());
        }
        return value || (pangleRewardedAd != null && pangleRewardedAd.isReady());
    }

    @Override

    public void setExtraParametersForMax(String key, String value) {
        if (!cachedAds.isEmpty()) {
            for (BaseRewardedAdapter ad : cachedAds) {
                ad.setExtraParameter(key, value);
            }
        }
        mMaxExtraParameterMap.put(key, value);
    }

    @Override
    public void callAdLoadSuccess() {
        if (!cachedAds.isEmpty()) {
            cachedAds.get(0).notifyLoadSuccess();
        } else {
            if (pangleRewardedAd != null && pangleRewardedAd.isReady()) {
                mInternalAdListener.onAdLoaded(mPangleID, mLoadPlacement, 0, null,
                        mNetworkName, "", -1, 0, "", 0);
            }
        }
    }
}
