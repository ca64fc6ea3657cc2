/*
 * Loads interstitial ads for one placement by turning a remotely configured list of ad unit ids
 * into load tasks run in parallel, keeping each loaded adapter in a cache list whose head is shown
 * next, beside an optional Pangle ad loaded on its own. The constructor calls updateRemoteConfig,
 * which rebuilds mAdUnitIds from disabled, added and native ids and from the explore setup.
 * loadAdInternal then turns those ids, minus cached ones, into AdTaskRequests, and loadAdTasks
 * runs them through a TaskRunner whose callbacks fill cacheAds and report to mInternalAdListener.
 * In explore mode only the floor id is loaded first; its success starts a second round for the
 * explored ids. showAd runs isReady, which drops expired adapters and merges ads from
 * AdCacheManager, then shows the cache head or the Pangle ad according to the remote show
 * strategy.
 */
package com.adsdk.cache;

import android.app.Activity;
import android.text.TextUtils;

import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.interstitial.OxInterstitialAdHelper;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdWaterfallInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MaxInterstitialAdHelperImpl extends OxInterstitialAdHelper {
    /**
     * Loaded adapters waiting to be shown; showAd always takes index 0. Iterators of a
     * CopyOnWriteArrayList read a snapshot, so loops in isReady or removeCachedAdIds do not throw
     * if a load callback adds an entry during the loop.
     */
    public final CopyOnWriteArrayList<BaseAdapter> cacheAds = new CopyOnWriteArrayList<>();
    /**
     * Created lazily by loadPangleAd and left null while Pangle bidding is off, so callers check
     * for null first; shouldShowPangleFirst is reached only with a ready, non-null Pangle ad.
     */
    public CachedInterstitialAdHelper pangleAd;
    /**
     * Set to the floor ad's revenue when the floor loads in explore mode, then passed to new
     * InterstitialAdapters and to reused loaders through setPangleRevenue.
     */
    public double highestPangleRevenue = 0D;
    /**
     * Comma-separated ids from remote config; buildAdInfoList loads an id as "native" instead of
     * "interstitial" when it appears in this string.
     */
    public volatile String native2InterIds;
    /**
     * The adapter taken from the cache by the last successful showAd; reportShowFailure reads its
     * MaxAd and destroyAd releases it.
     */
    public BaseAdapter currentAd;

    public MaxInterstitialAdHelperImpl(Activity activity, String placement) {
        super(activity, placement);
        updateRemoteConfig();
    }

    /**
     * Does nothing unless Pangle bidding is on and an Activity is held; the helper is built once
     * and reused by later loads.
     */
    public final void loadPangleAd(String placement) {
        if (!isOpenPangleBidding() || mActivity == null) return;

        if (pangleAd == null) {
            CachedInterstitialAdHelper pangleAd = new CachedInterstitialAdHelper(mActivity, mPangleID);
            this.pangleAd = pangleAd;
            pangleAd.setAdListener(mAdListener);
            pangleAd.setListener(ad -> {
                if (mInternalAdListener != null) {
                    mInternalAdListener.onAdRequest(ad.getAdId(), mLoadPlacement, getDuration(mRequestTimestamp), null
                            , ad.getNetworkName(), "", -1, 0L , ad.getCreativeId(), ad.getRevenue());
                }
            });
        }

        // Skips the load while an ad is ready or a request is in flight, so repeated
        // loadAdInternal calls do not stack Pangle requests.
        if (!pangleAd.isReady() && !pangleAd.isLoading()) {
            pangleAd.loadAd(placement);
        }
    }

    /**
     * Starts from a copy of mAdUnitIds with cached ids removed. In explore mode, while the floor
     * id is still missing from the cache, only the floor is requested; for example, with ids [A,
     * B, F], floor F and B cached, the result is [F]. Once F is cached, the uncached explored ids
     * are requested together.
     */
    public final List<AdTaskRequest> getAdIdsToLoad() {
        List<String> ids = new ArrayList<>(mAdUnitIds);
        removeCachedAdIds(ids);
        if (isOpenExplored() && ids.contains(mFloorID)) {
            ids.clear();
            ids.add(mFloorID);
        }
        return buildAdInfoList(ids, native2InterIds);
    }

    /**
     * Changes the given list in place; List.remove(Object) drops only the first matching entry for
     * each cached adapter.
     */
    public final void removeCachedAdIds(List<String> ids) {
        if (!cacheAds.isEmpty()) {
            for (AdLoader cacheAd : cacheAds) {
                ids.remove(cacheAd.getAdId());
            }
        }
    }

    /**
     * The last entry of mAdUnitIds is the floor used in updateRemoteConfig, so it is never removed
     * even when listed. For example, with mAdUnitIds [A, B, C] and the config "A,C", the result is
     * [B, C]. The list must be non-empty whenever the config has an entry, since its last element
     * is read.
     */
    public final void removeDisabledAdIds(List<String> ids) {
        String disableInterIds = OxRemoteConfigHelper.getDisableInterIds();
        Logger.log("MaxInterstitialAdHelper", "OxRemoteConfigHelper DisableInterIds : " + disableInterIds);
        if (!TextUtils.isEmpty(disableInterIds)) {
            String[] disableInterIdsArr = disableInterIds.split(",");
            for (String s : disableInterIdsArr) {
                if (!TextUtils.isEmpty(s) && !mAdUnitIds.get(mAdUnitIds.size() - 1).equals(s)) {
                    ids.remove(s);
                }
            }
        }
    }

    /**
     * Walking each config array backwards and inserting at index 0 keeps the config order at the
     * front of the list. For example, with ids [X], added ids "A,B" and native ids "N", the result
     * is first [A, B, X] and then [N, A, B, X]. Ids already present keep their place.
     */
    public final void addConfigAdIds(List<String> ids, String n2iIds) {
        String addInterIds = OxRemoteConfigHelper.getAddInterIds();
        Logger.log("MaxInterstitialAdHelper", "OxRemoteConfigHelper AddInterIds : " + addInterIds);
        if (!TextUtils.isEmpty(addInterIds)) {
            String[] addInterIdsArr = addInterIds.split(",");
            for (int i = addInterIdsArr.length - 1; i >= 0; i--) {
                if (!ids.contains(addInterIdsArr[i])) {
                    ids.add(0, addInterIdsArr[i]);
                }
            }
        }

        Logger.log("MaxInterstitialAdHelper", "OxRemoteConfigHelper Native2InterIds : " + n2iIds);
        if (!TextUtils.isEmpty(n2iIds)) {
            String[] n2iArr = n2iIds.split(",");
            for (int i = n2iArr.length - 1; i >= 0; i--) {
                if (!ids.contains(n2iArr[i])) {
                    ids.add(0, n2iArr[i]);
                }
            }
        }
    }

    /**
     * An empty input gives an empty list. The native check is a String.contains test on the raw
     * comma string, not on its split entries. The explored round passes null, so all of its ids
     * load as interstitials.
     */
    public final List<AdTaskRequest> buildAdInfoList(List<String> ids, String n2iIds) {
        List<AdTaskRequest> adTasks = new ArrayList<>();

        if (ids.isEmpty()) {
            return adTasks;
        }

        for (String id : ids) {
            String adType = "interstitial";
            if (!TextUtils.isEmpty(n2iIds) && n2iIds.contains(id)) {
                adType = "native";
            }
            adTasks.add(new AdTaskRequest(id, adType));
        }
        return adTasks;
    }

    /**
     * Explore mode runs every request at once; otherwise remote config picks the parallel count
     * from the number of requests.
     */
    public final void loadAdTasks(List<AdTaskRequest> ids) {
        if (ids.isEmpty()) {
            Logger.log("loadAdInternal ids size is 0");
            return;
        }
        Logger.log("loadAdInternal ids " + ids.size());

        int parallelTasks;
        if (isOpenExplored()) {
            parallelTasks = ids.size();
        } else {
            parallelTasks = OxRemoteConfigHelper.getParallelTasks(ids.size());
        }
        // Each call builds its own runner, so the explored round started in onLoaded runs on a
        // second runner beside the first.
        TaskRunner taskRunner = new TaskRunner(parallelTasks);
        List<TaskRunner.Task> tasks = new ArrayList<>();
        createAdTasks(ids, tasks);

        taskRunner.start(tasks, new TaskRunner.Callback() {
            @Override
            public void onLoaded(AdLoader adLoader) {
                Logger.log("MaxInterstitialAdHelper", "Task " + adLoader + "success，Stop all task " + adLoader.getLayers());
                // Only BaseAdapter instances can enter cacheAds; other loaders are reported but
                // not cached.
                if (adLoader instanceof BaseAdapter) {
                    addAdToCache((BaseAdapter) adLoader);
                }

                if (mInternalAdListener != null) {
                    // With a MaxAd the waterfall's name, response count and latency are reported,
                    // and -1 stands for any value with no waterfall; without one the fixed
                    // placeholders are sent.
                    if (adLoader.getMaxAd() != null) {
                        MaxAdWaterfallInfo waterfall = adLoader.getMaxAd().getWaterfall();
                        String waterfallName = waterfall != null ? waterfall.getName() : null;
                        Logger.log("Request MaxInterstitialAdHelper onAdLoaded, waterfallName == " + waterfallName);

                        int networkResponseSize = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
                        long latencyMills = waterfall != null ? waterfall.getLatencyMillis() : -1;
                        mInternalAdListener.onAdRequest(adLoader.getAdId(), placement, getDuration(mRequestTimestamp), null
                                , adLoader.getNetworkName(), waterfallName, networkResponseSize, latencyMills, adLoader.getCreativeId(),
                                adLoader.getRevenue());
                    } else {
                        mInternalAdListener.onAdRequest(adLoader.getAdId(), placement, getDuration(mRequestTimestamp), null
                                , adLoader.getNetworkName(), "", -1, 0L, adLoader.getCreativeId(), adLoader.getRevenue());
                    }
                }

                // Once the floor loads, its revenue becomes the value given to explored adapters,
                // and the explored ids not yet cached are loaded in a new round.
                if (isOpenExplored() && mFloorID.equals(adLoader.getAdId())) {
                    highestPangleRevenue = adLoader.getRevenue();
                    // floor ad loaded: load the explored ids that are not cached yet
                    List<String> ids = new ArrayList<>(mExploredIDs);
                    removeCachedAdIds(ids);
                    if (ids.isEmpty()) return;
                    List<AdTaskRequest> adTaskIds = buildAdInfoList(ids, null);
                    loadAdTasks(adTaskIds);
                }
            }

            @Override
            public void onFailed(AdLoader adLoader, String errMsg) {
                Logger.log("MaxInterstitialAdHelper", "Task " + adLoader.getLayers() + " error " + errMsg + " Failed，Load next task");
                // Flags a failure of the floor itself. onAllDone for the floor round skips the
                // recompute because the floor is not an explored id, so this flag alone causes the
                // failure report.
                if (isOpenExplored() && mFloorID.equals(adLoader.getAdId())) {
                    isAllFailed = true;
                }
            }

            @Override
            public void onAllDone(AdLoader adLoader, String errMsg) {
                Logger.log("onAllTasksFinished");
                // Outside explore mode, or when the finished round belongs to the explored ids,
                // failure means nothing reached the cache. For example, if the floor loaded but
                // every explored id failed, cacheAds still holds the floor and no failure is
                // reported.
                if (!isOpenExplored() || (adLoader != null && mExploredIDs.contains(adLoader.getAdId()))) {
                    isAllFailed = cacheAds.isEmpty();
                }
                if (mInternalAdListener != null && isAllFailed) {
                    mInternalAdListener.onLoadFailed(adLoader == null ? "" : adLoader.getAdId(), errMsg, errMsg, placement, getDuration(mRequestTimestamp));
                }
                Logger.log("isAllFailed : " + isAllFailed);
            }
        });
    }

    /**
     * Reuses any loader already in mAdMap and refreshes only its tag and Pangle revenue. New
     * adapters are stored in mAdMap, so later rounds reuse them. The index i is passed to the
     * constructor, and isLastAd marks the final id of mAdUnitIds.
     */
    public final void createAdTasks(List<AdTaskRequest> ids, List<TaskRunner.Task> adTasks) {
        for (int i = 0; i < ids.size(); i++) {
            AdTaskRequest adTaskRequest = ids.get(i);
            String adId = adTaskRequest.getAdId();
            AdLoader adLoader = mAdMap.get(adId);
            if (adLoader == null) {
                String adType = adTaskRequest.getAdType();

                Logger.log("MaxInterstitialAdHelper", "Add Task MaxInterstitialAdHelper frequency " + i + ", id = " + adId);
                boolean isLastAd = (!mAdUnitIds.isEmpty() && adId.equals(mAdUnitIds.get(mAdUnitIds.size() - 1)));

                BaseAdapter adapter;
                if (adType.equals("interstitial")) {
                    adapter = new InterstitialAdapter(adId, mActivity, placement, i, mMaxExtraParameterMap,
                            mInternalAdListener, isLastAd, mTag, mExploredIDs, ExploreManager.getInstance().getRelatedIds(mFloorID, adId),
                            highestPangleRevenue, getPlacementName());
                } else {
                    adapter = new NativeAdapter(adId, mActivity, placement, i, mMaxExtraParameterMap,
                            mInternalAdListener, mTag, getPlacementName());
                }

                mAdMap.put(adId, adapter);
                adTasks.add(new TaskRunner.Task(adapter));
            } else {
                adLoader.setTag(mTag);
                adLoader.setPangleRevenue(highestPangleRevenue);
                adTasks.add(new TaskRunner.Task(adLoader));
            }
        }
    }

    /**
     * Called from showAd only when cacheAds is non-empty, so cacheAds.get(0) exists. "pangle"
     * shows Pangle first; "price" shows Pangle only when its highest price is strictly above the
     * cache head's revenue, so a tie goes to Max; any other value shows Max first.
     */
    public final boolean shouldShowPangleFirst(boolean isPangleReady) {
        if (!isPangleReady) return false;

        String showStrategyValue = OxRemoteConfigHelper.getShowStrategy(getPlacementName());
        AdStrategy showStrategy = AdStrategy.fromString(showStrategyValue);
        if (AdStrategy.STRATEGY_PANGLE == showStrategy) {
            Logger.log("MaxInterstitialAdHelper", "show strategy is pangle, show pangle first");
            return true;
        } else if (AdStrategy.STRATEGY_PRICE == showStrategy) {
            double pangleHighestPrice = pangleAd.getHighestPrice();
            double maxRevenue = cacheAds.get(0).getRevenue();
            boolean priceMore = pangleHighestPrice > maxRevenue;
            Logger.log("MaxInterstitialAdHelper", "show strategy is price, pangleHighestPrice = "
                        + pangleHighestPrice + ", maxRevenue = " + maxRevenue + ", showPangle = " + priceMore);
            return priceMore;
        } else {
            Logger.log("MaxInterstitialAdHelper", "show strategy is max, show max first");
            return false;
        }
    }

    /**
     * Without a current MaxAd, only the ad unit id, error and placement are sent, with nulls and
     * -1 for the network details.
     */
    public final void reportShowFailure(String placement, String error) {
        if (mInternalAdListener != null) {
            if (currentAd == null || currentAd.getMaxAd() == null) {
                mInternalAdListener.onAdShowFailed(adUnitId, error, placement, null
                        , null, null, -1, null, getDuration(mRequestTimestamp));
            } else {
                MaxAd ad = currentAd.getMaxAd();
                String waterfallName = "";
                String networkName = "";
                String creativeId = "";
                int networkResponseSize = 0;
                if (ad != null) {
                    MaxAdWaterfallInfo waterfall = ad.getWaterfall();
                    waterfallName = waterfall != null ? waterfall.getName() : null;
                    networkResponseSize = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
                    networkName = ad.getNetworkName();
                    creativeId = ad.getCreativeId();
                }
                mInternalAdListener.onAdShowFailed(adUnitId, error, placement, null
                        , networkName, waterfallName, networkResponseSize, creativeId, getDuration(mRequestTimestamp));
            }
        }
    }

    /**
     * In explore mode with cache model "New", an adapter whose id is already cached replaces that
     * entry in place, a replace event is tracked and the list is re-sorted. In every other case
     * the adapter goes through addAd2Cache.
     */
    public final void addAdToCache(BaseAdapter newAd) {
        Logger.log("MaxInterstitialAdHelper", "addAd2Cache " + newAd.getAdId() + " Layers " + newAd.getLayers() + ", Revenue == " + newAd.getRevenue());

        if (isOpenExplored() && mExploredCacheModel.equals("New")) {
            boolean replaced = false;
            for (int i = 0; i < cacheAds.size(); i++) {
                BaseAdapter existingAd = cacheAds.get(i);
                
                if (newAd.getAdId().equals(existingAd.getAdId())) {
                    cacheAds.set(i, newAd);
                    AdEventUtil.trackReplaceAdEvent("interstitial", existingAd.getAdId(), newAd.getAdId(),
                            existingAd.getRevenue(), newAd.getRevenue(), mTag, mExploredCacheModel, mCacheAdSize);
                    replaced = true;
                    Logger.log("MaxInterstitialAdHelper", "Replaced ad in explore mode: " + newAd.getAdId());
                    break;
                }
            }
            
            if (replaced) {
                sortCacheAds(cacheAds);
            } else {
                addAd2Cache(newAd, cacheAds);
            }
        } else {
            addAd2Cache(newAd, cacheAds);
        }
    }

    /**
     * isAllFailed is reset before any task starts, because the task callbacks read and write it.
     * Max tasks are started before the Pangle load.
     */
    @Override
    public void loadAdInternal(String placement, boolean isAutoLoad) {
        Logger.log("MaxInterstitialAdHelper", "loadAdInternal cacheAds size is " + cacheAds.size() + ", isReload : " + isAutoLoad);
        super.loadAdInternal(placement, isAutoLoad);
        
        this.placement = placement;
        isAllFailed = false;
        loadAdTasks(getAdIdsToLoad());
        loadPangleAd(placement);
    }

    /**
     * Rebuilds mAdUnitIds from the current list: disabled ids are removed, the explore floor and
     * explored ids are chosen, the Pangle id is updated and added and native ids are put in front.
     * In explore mode the final list is the explored ids followed by the floor, and added or
     * native ids are left out.
     */
    @Override
    public void updateRemoteConfig() {
        super.updateRemoteConfig();
        
        List<String> ids = new ArrayList<>(mAdUnitIds);
        removeDisabledAdIds(ids);

        native2InterIds = OxRemoteConfigHelper.getNative2InterIds();
        String exploredValue = OxRemoteConfigHelper.getExploredConfig(getPlacementName());
        
        if (!TextUtils.isEmpty(exploredValue)) {
            // The last remaining id is the floor candidate; removeDisabledAdIds never removes it,
            // but the list must be non-empty when an explore config is set.
            String currentFloorId = ids.get(ids.size() - 1);
            if (ExploreManager.getInstance().shouldExplore(currentFloorId, exploredValue)) {
                ExploreManager.getInstance().reset();
                mFloorID = currentFloorId;
                mExploredIDs.addAll(ExploreManager.getInstance().getExploredIds(mFloorID));
            }
        } else {
            mExploredIDs.clear();
            mFloorID = "";
        }

        mExploredCacheModel = OxRemoteConfigHelper.getIsExploredCacheModel();
        Logger.log("MaxInterstitialAdHelper", "OxRemoteConfigHelper ExploredCacheModel ，" + mExploredCacheModel + ", ExploredInterID : " + mExploredIDs + ", Native2InterIds : " + native2InterIds);

        String pangleId = OxRemoteConfigHelper.getPangleID(getPlacementName());
        Logger.log("MaxInterstitialAdHelper", "pangleID ，" + pangleId);
        // An empty remote value keeps the Pangle id already held.
        if (!TextUtils.isEmpty(pangleId)) {
            this.mPangleID = pangleId;
        }
        addConfigAdIds(ids, native2InterIds);

        Logger.log("MaxInterstitialAdHelper", "UpdateAdUnitIds ，" + placement + ", mAdUnitIds : " + ids);
        // Cleared only after the new list is complete, so the filtering above works from the old
        // contents.
        mAdUnitIds.clear();

        if (isOpenExplored()) {
            mAdUnitIds.addAll(mExploredIDs);
            mAdUnitIds.add(mFloorID);
            // Adapters already created for explored ids and for the floor get the new explored-id
            // data, so reused loaders match the current config.
            for (String id : mExploredIDs) {
                AdLoader base = mAdMap.get(id);
                if (base != null) {
                    base.setExploredIds(mExploredIDs);
                    base.setExploredIds(ExploreManager.getInstance().getRelatedIds(mFloorID, id));
                }
            }
            AdLoader floorBase = mAdMap.get(mFloorID);
            if (floorBase != null) {
                floorBase.setExploredIds(mExploredIDs);
                floorBase.setExploredIds(ExploreManager.getInstance().getRelatedIds(mFloorID, floorBase.getAdId()));
            }
        } else {
            mAdUnitIds.addAll(ids);
        }
    }

    @Override
    public void showAd() {
        showAd(null);
    }

    @Override
    public void showAd(String newPlacement) {
        if (AdRestrictionHelper.getInstance().isRestricted("interstitial")) {
            Logger.log("MaxInterstitialAdHelper", "show ad Restrict " + adUnitId);
            callShowRestrict();
            return;
        }

        if (!isReady()) {
            reportShowFailure(newPlacement, "Ad Not Ready");
            clientInvokingShowAd(newPlacement, "Ad Not Ready");
            return;
        }

        boolean isMemoryLimitReached = OxRemoteConfigHelper.isMemoryLimitReached("interstitial");

        if (isMemoryLimitReached) {
            AdEventUtil.trackAdMemoryLimitedEvent("interstitial", adUnitId, newPlacement, mTag);
            reportShowFailure(newPlacement, "Memory limit reached");
            return;
        }

        boolean hasMax = !cacheAds.isEmpty();
        boolean hasPangle = pangleAd != null && pangleAd.isReady();
        if (hasMax) {
            Logger.log("MaxInterstitialAdHelper", "show start,cacheAds size is " + cacheAds.size());

            // Check if should show pangle fist
            boolean shouldShowPangleFirst = shouldShowPangleFirst(hasPangle);
            if (shouldShowPangleFirst) {
                pangleAd.showAd(newPlacement);
                return;
            }

            // show max ad
            clientInvokingShowAd(newPlacement, null);

            // Removing the head before showing ensures the same adapter cannot be shown twice; its
            // id, creative and network are copied into the helper fields used for reporting.
            currentAd = cacheAds.remove(0);
            this.adUnitId = currentAd.getAdId();
            this.mCreativeId = currentAd.getCreativeId();
            this.mNetworkName = currentAd.getNetworkName();
            currentAd.show(mTag);
            super.showAd(newPlacement);

            Logger.log("MaxInterstitialAdHelper", "show end,cacheAds size is " + cacheAds.size() + ", Revenue ==" + currentAd.getRevenue() + ", AdUnitId " + currentAd.getAdId());
            currentAd.show(newPlacement);
        } else if (hasPangle) {
            pangleAd.showAd(newPlacement);
        } else {
            // Clears the ad unit id so no stale id is tied to the "ad is null" report.
            adUnitId = "";
            clientInvokingShowAd(newPlacement, "ad is null");
        }
    }

    /**
     * Notifies success through the cache head when one exists; otherwise a ready Pangle ad is
     * reported as a request with zero duration and zero revenue.
     */
    @Override
    public void callAdLoadSuccess() {
        if (!cacheAds.isEmpty()) {
            BaseAdapter adapter = cacheAds.get(0);
            adapter.notifyLoadSuccess();
        } else if (pangleAd != null && pangleAd.isReady()) {
            mInternalAdListener.onAdRequest(mPangleID, mLoadPlacement, 0L, null
                    , mNetworkName, "", -1, 0L , "", 0.0D);
        }
    }

    @Override
    public void destroyAd() {
        // Releases the adapter last shown and clears the reference before the base helper tears
        // down.
        if (currentAd != null) {
            currentAd.release();
            currentAd = null;
        }
        // Clears only the callbacks posted with this helper as their token from the shared
        // main-thread handler.
        MainThreadHandler.getInstance().getHandler().removeCallbacksAndMessages(this);
        super.destroyAd();
    }

    /**
     * First merges ads held by AdCacheManager for this type and placement name through
     * addAdToCache, then removes expired adapters, releasing each one and tracking a single event
     * with their ids. For example, a cache [A expired, B fresh] becomes [B], the event carries
     * "[A]", size 1 and count 1, and the result is true. An empty cache falls back to the Pangle
     * ad.
     */
    @Override
    public boolean isReady() {
        List<AdLoader> tasks = AdCacheManager.getInstance().getAds("interstitial", getPlacementName());

        if (tasks != null && !tasks.isEmpty()) {
            for (AdLoader adLoader : tasks) {
                if (adLoader instanceof BaseAdapter) {
                    addAdToCache((BaseAdapter) adLoader);
                }
            }
        }

        if (cacheAds.isEmpty()) {
            return pangleAd != null && pangleAd.isReady();
        } else {
            boolean cacheIsReady = false;
            List<BaseAdapter> expiredAds = new ArrayList<>();
            List<String> expiredAdIds = new ArrayList<>();

            for (BaseAdapter cacheAd : cacheAds) {
                if (!cacheAd.isExpired()) {
                    cacheIsReady = true;
                } else {
                    expiredAdIds.add(cacheAd.getAdId());
                    cacheAd.release();
                    expiredAds.add(cacheAd);
                }
            }

            if (!expiredAds.isEmpty()) {
                cacheAds.removeAll(expiredAds);
                AdEventUtil.trackDeleteExpireAdEvent("interstitial", expiredAdIds.toString(), placement, mTag, cacheAds.size(), expiredAds.size());
            }

            return cacheIsReady || (pangleAd != null && pangleAd.isReady());
        }
    }

    /**
     * Applies the parameter to adapters already loaded and stores it in the map passed to adapters
     * created later, so both existing and future ads get it.
     */
    @Override
    public void setExtraParametersForMax(String key, String value) {
        if (!cacheAds.isEmpty()) {
            for (BaseAdapter cacheAd : cacheAds) {
                cacheAd.setExtraParameter(key, value);
            }
        }
        mMaxExtraParameterMap.put(key, value);
    }
}
