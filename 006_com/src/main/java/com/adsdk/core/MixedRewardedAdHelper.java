/*
 * Loads, caches and shows rewarded ads from three sources: main ad units loaded in parallel into a
 * local cache, an alternate helper, and a Pangle helper. updateRemoteConfig builds mAdUnitIds from
 * remote config, and loadAdInternal turns those ids into parallel load tasks and also starts the
 * Pangle load. In explore mode only the floor id is requested first; its successful load records
 * floorRevenue and starts a second batch for the explored ids. isReady pulls ads from
 * AdStoreRegistry into the cache and drops expired ones. showAd then weighs the cache head's
 * revenue against the alternate and Pangle prices under the remote show strategy.
 */
package com.adsdk.core;

import android.app.Activity;
import android.text.TextUtils;

import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.rewarded.OxRewardedAdHelper;
import com.adsdk.android.ads.rewarded.RewardedAdListener;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdWaterfallInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reuses the superclass fields mAdUnitIds, mAdMap, mFloorID, mExploredIDs, placement and
 * isAllFailed as the state shared between the loader callbacks, the config update and the show
 * path.
 */
public class MixedRewardedAdHelper extends OxRewardedAdHelper{

    /**
     * Assigned only by getInstance; the public constructor does not register itself, so a helper
     * built directly is separate from this shared instance.
     */
    public static MixedRewardedAdHelper instance;
    /**
     * Created lazily in loadPangleAd and set back to null in destroyAd, so every use must
     * null-check it.
     */
    public PangleRewardedHelper pangleAd;
    /**
     * Created lazily in loadAlternateAd with mAlternateIDs and set back to null in destroyAd.
     */
    public AlternateRewardedAdHelper alternateAd;
    /**
     * Copy-on-write so loader callbacks can add entries while isReady and showAd iterate over a
     * snapshot without a ConcurrentModificationException. Index 0 is the main ad that is shown and
     * whose revenue is compared with the other sources.
     */
    public final CopyOnWriteArrayList<RewardedAdapterBase> cachedAds = new CopyOnWriteArrayList<>();
    /**
     * The cached adapter that showAd last removed from the cache; it supplies details for
     * show-failure and show-reason events and is destroyed in destroyAd.
     */
    public RewardedAdapterBase currentAd;
    /**
     * Stays 0 until a floor-id load succeeds in explore mode; buildTasks passes the current value
     * to every adapter it creates or reuses.
     */
    public double floorRevenue = 0;

    /**
     * Lazy creation under the class lock; once the instance exists, the activity and adUnitId of
     * later calls are ignored.
     */
    public static synchronized MixedRewardedAdHelper getInstance(Activity activity, String adUnitId) {
        if (instance == null) {
            instance = new MixedRewardedAdHelper(activity, adUnitId);
        }
        return instance;
    }

    public MixedRewardedAdHelper(Activity activity, String adUnitId) {
        super(activity, adUnitId);
        // Runs right after the superclass is set up, so mAdUnitIds, the floor id and the explored
        // ids are in place before any load.
        updateRemoteConfig();
    };

    private void loadPangleAd(String adUnitId) {
        // No-op when Pangle bidding is off or there is no activity.
        if (!isOpenPangleBidding() || mActivity == null) {
            return;
        }
        // The helper and its listeners are built once and reused for later loads. Its load events
        // use mLoadPlacement and no waterfall data (empty name, size -1, latency 0).
        if (pangleAd == null) {
            pangleAd = new PangleRewardedHelper(mActivity, mPangleID);
            pangleAd.setAdListener(mAdListener);
            pangleAd.setListener(new PangleRewardedHelper.AdLoadListener() {
                @Override
                public void onAdLoaded(RewardedAdapterBase adapter) {
                    if (mInternalAdListener != null) {
                        mInternalAdListener.trackAdLoaded(adapter.getAdUnitId(), mLoadPlacement, getDuration(mRequestTimestamp), null, adapter.getNetworkName2(), "", -1, 0, adapter.getCreativeId(),adapter.getRevenue());
                    }
                }

                @Override
                public void onAdLoadFailed(String adUnitId, String errorMessage) {
                    AdLog.logDebug("MaxRewardedAdHelper", "pangle load finished with error: " + errorMessage);
                }
            });
        }
        // Skips the request when an ad is already ready or a load is in flight, so repeated
        // loadAdInternal calls do not stack Pangle requests.
        if (pangleAd.isReady() || pangleAd.isLoadingInProgress()) {
            return;
        }
        pangleAd.loadAd(adUnitId);
    }

    private List prepareRequests() {
        // Works on a copy so mAdUnitIds itself is never changed by request filtering.
        List<String> ids = new ArrayList<>(mAdUnitIds);
        // 移除缓存的广告
        removeCachedIds(ids);
        // When the floor id is not yet cached, only the floor is requested, and the explored ids
        // follow from onAdLoaded. Example: mAdUnitIds [e1, e2, F] with nothing cached gives [F];
        // with F already cached it gives [e1, e2].
        if (isOpenExplored()) {
            if (ids.contains(mFloorID)) {
                ids.clear();
                ids.add(mFloorID);
            }
        }

        return toRequestItems(ids);
    }

    /**
     * List.remove(Object) drops the first match, so each cached adapter removes one occurrence of
     * its unit id and cached units are not requested again.
     */
    private void removeCachedIds(List<String> ids) {
        if (!cachedAds.isEmpty()) {
            for (RewardedAdapterBase adapterBase : cachedAds) {
                ids.remove(adapterBase.getAdUnitId());
            }
        }
    }

    /**
     * Reads a comma-separated remote list. Empty tokens and the last entry of mAdUnitIds are never
     * removed. Example: mAdUnitIds [a, b, c] with "a,c" leaves [b, c].
     */
    private void removeDisabledIds(List<String> ids) {
        String disableRVIds = OxRemoteConfigHelper.getDisableRVIds();
        AdLog.logDebug("OxRemoteConfigHelper disableRVIds : " + disableRVIds);
        if (!TextUtils.isEmpty(disableRVIds)) {
            for (String disableID : disableRVIds.split(",")) {
                if (!TextUtils.isEmpty(disableID) && !mAdUnitIds.get(mAdUnitIds.size() - 1).equals(disableID)) {
                    ids.remove(disableID);
                }
            }
        }
    }

    /**
     * Walks the configured ids backwards and inserts each at index 0, so the configured order ends
     * up at the front, and ids already present stay where they are. Example: ids [x, y] with
     * "a,b,x" skips x, then gives [b, x, y], then [a, b, x, y].
     */
    public final void addConfiguredIds(List<String> ids) {
        String addIDs = OxRemoteConfigHelper.getAddRVIds();
        AdLog.logDebug("OxRemoteConfigHelper AddRVIds : " + addIDs);
        if (!TextUtils.isEmpty(addIDs)) {
            String[] idArray = addIDs.split(",");
            for (int i = idArray.length - 1; i >= 0; i--) {
                if (!ids.contains(idArray[i])) {
                    ids.add(0, idArray[i]);
                }
            }
        }
    }


    /**
     * Pairs every id with "rewarded"; buildTasks reads only the first value. An empty input gives
     * an empty list.
     */
    private List<StringPair> toRequestItems(List<String> ids) {
        List<StringPair> requests = new ArrayList<>();
        if (!ids.isEmpty()) {
            for (String id : ids) {
                requests.add(new StringPair(id, "rewarded"));
            }
        }
        return requests;
    }

    private void startLoadTasks(List<StringPair> items) {

        // An empty list starts no loader, so no callback fires and isAllFailed keeps the value set
        // before this call.
        if (items.isEmpty()) {
            AdLog.logDebug("loadAdInternal ids size is 0");
            return;
        }
        int threads;
        // Explore mode uses one thread per item so every id loads at once; otherwise remote config
        // sets the parallelism for this item count.
        if (isOpenExplored()) {
            threads = items.size();
        } else {
            threads = OxRemoteConfigHelper.getParallelTasks(items.size());
        }
        ParallelAdLoader loader = new ParallelAdLoader(threads);
        List<ParallelAdLoader.LoadTask> tasks = new ArrayList<>();
        buildTasks(items, tasks);
        loader.start(tasks, new ParallelAdLoader.TaskCallback() {
            @Override
            public void onAdLoaded(AdTask adapter) {
                AdLog.logDebug("Task " + adapter.getFrequency() + " success" + "，Stop all task " + adapter.getFrequency());

                // Only RewardedAdAdapter results enter the cache; other task types are tracked but
                // cannot be shown from here.
                if (adapter instanceof RewardedAdAdapter) {
                    RewardedAdAdapter rewardedAdAdapter = (RewardedAdAdapter)adapter;
                    putCachedAd(rewardedAdAdapter);
                }

                if (mInternalAdListener != null) {
                    // Waterfall details come from the MAX ad when there is one. A null waterfall
                    // reports size and latency as -1, and no MAX ad reports an empty name, size -1
                    // and latency 0.
                    if (adapter.getMaxAd() != null) {
                        MaxAdWaterfallInfo info = adapter.getMaxAd().getWaterfall();
                        String waterfallName = info != null? info.getName() : null;
                        AdLog.logDebug("Request MaxInterstitialAdHelper onAdLoaded, waterfallName == " + waterfallName);
                        int size = info != null? info.getNetworkResponses().size() : -1;
                        long latencyMillis = info != null? info.getLatencyMillis() : -1;
                        mInternalAdListener.trackAdLoaded(adapter.getAdUnitId(), placement, getDuration(mRequestTimestamp), null, adapter.getNetworkName2(), waterfallName, size, latencyMillis, adapter.getCreativeId(), adapter.getRevenue());
                    } else {
                        mInternalAdListener.trackAdLoaded(adapter.getAdUnitId(), placement, getDuration(mRequestTimestamp), null, adapter.getNetworkName2(), "", -1, 0, adapter.getCreativeId(), adapter.getRevenue());
                    }
                }
                // A floor success records its revenue as the floor, then starts a new loader for
                // the explored ids not yet cached. buildTasks passes them this floorRevenue.
                if (isOpenExplored()) {
                    if (mFloorID.equals(adapter.getAdUnitId())) {
                        floorRevenue = adapter.getRevenue();
                        AdLog.logDebug("mFloorRevenue " + floorRevenue);
                        List<String> idArray = new ArrayList<>(mExploredIDs);
                        removeCachedIds(idArray);
                        if (!idArray.isEmpty()) {
                            startLoadTasks(toRequestItems(idArray));
                        }
                    }
                }
            }

            @Override
            public void onAdLoadFailed(AdTask adapter, String error) {
                AdLog.logDebug("Task " + adapter.getFrequency() +" error " + error + " Failed" + "，Load next task");
                // In explore mode a floor failure marks the round as failed, because the explored
                // batch is only started after the floor succeeds.
                if (isOpenExplored()) {
                    if (mFloorID.equals(adapter.getAdUnitId())) {
                        isAllFailed = true;
                    }
                }
            }

            @Override
            public void onAllCompleted(AdTask adapter, String error) {
                AdLog.logDebug("MaxRewardedAdHelper", "Task onAllTasksFinished");
                // In explore mode, only completion of a batch for an explored id (or with no task)
                // recomputes isAllFailed from the cache. A floor-only batch keeps the value set in
                // onAdLoadFailed.
                if (!isOpenExplored() || adapter == null || mExploredIDs.contains(adapter.getAdUnitId())) {
                    isAllFailed = cachedAds.isEmpty();
                }
                // A failure is reported only when the round ended with isAllFailed set; with no
                // task adapter the unit id is sent as an empty string.
                if (mInternalAdListener != null && isAllFailed) {

                    mInternalAdListener.trackAdLoadFailed(adapter==null ? "" : adapter.getAdUnitId(), error, error, placement, getDuration(mRequestTimestamp));
                }
                AdLog.logDebug("isAllFailed : " + isAllFailed);
            }
        });
    }

    /**
     * The item index becomes the task frequency. Adapters are kept per id in mAdMap and reused on
     * later loads with a refreshed tag and floorRevenue instead of being rebuilt.
     */
    private void buildTasks(List<StringPair> items, List<ParallelAdLoader.LoadTask> tasks) {
        for (int i =0;i<items.size();i++) {
            String id = items.get(i).getFirst();
            AdLog.logDebug("Request MaxRewardedAdHelper frequency " + i + ", id = " + id);
            AdTask adapter =mAdMap.get(id);
            if (adapter == null) {
                boolean isFinalLoad = false;
                // Only the last id of mAdUnitIds is the final load; in explore mode that is the
                // floor id, because updateRemoteConfig appends it last.
                if (!mAdUnitIds.isEmpty() && id.equals(mAdUnitIds.get(mAdUnitIds.size() - 1))) {
                    isFinalLoad = true;
                }
                // A new adapter gets the configured ratio for the pair (floor id, this id), the
                // current floorRevenue and the collected extra parameters.
                RewardedAdAdapter rewardedAdAdapter = new RewardedAdAdapter(id, mActivity, placement, i, mMaxExtraParameterMap, mInternalAdListener, isFinalLoad, mTag, mExploredIDs, DynamicConfigManager.getInstance().getRatio(mFloorID, id), floorRevenue, getPlacementName());
                tasks.add(new ParallelAdLoader.LoadTask(rewardedAdAdapter));
                mAdMap.put(id, rewardedAdAdapter);
            } else {
                adapter.setTag(mTag);
                adapter.setFloorRevenue(floorRevenue);
                tasks.add(new ParallelAdLoader.LoadTask(adapter));
            }
        }
    }

    private void putCachedAd(RewardedAdapterBase newAd) {
        // In explore mode with cache model "New", an ad from a unit already cached replaces the
        // old entry in place, and the replacement is tracked and the cache re-sorted. Every other
        // case goes through addAd2Cache.
        if (isOpenExplored() && mExploredCacheModel.equals("New")) {
            for (int i = 0; i < cachedAds.size(); i++) {
                RewardedAdapterBase oldAd = cachedAds.get(i);
                if (newAd.getAdUnitId().equals(oldAd.getAdUnitId())) {
                    cachedAds.set(i, newAd);
                    AdEventUtil.trackReplaceAdEvent("rewarded", oldAd.getAdUnitId(), newAd.getAdUnitId(), oldAd.getRevenue(), newAd.getRevenue(), mTag, mExploredCacheModel, mCacheAdSize);
                    AdLog.logDebug("MaxRewardedAdHelper", "Replaced ad in explore mode: " + newAd.getAdUnitId());
                    sortCacheAds(cachedAds);
                    return;
                }
            }
            addAd2Cache(newAd, cachedAds);
        } else {
            addAd2Cache(newAd, cachedAds);
        }
    }

    /**
     * Returns true only when Pangle is ready and one of these holds: there is no other candidate,
     * the strategy is pangle-first, or the strategy is price and Pangle's highest price is
     * strictly greater. Example: 1.2 against 1.0 shows Pangle; 1.0 against 1.0 does not. Other
     * strategies return false.
     */
    public final boolean shouldShowPangle(OxRewardedAdHelper maxAd, boolean pangleAdReady) {
        if (!pangleAdReady) {
            return false;
        }
        if (maxAd == null) {
            AdLog.logDebug("MaxRewardedAdHelper", "no max ad ready, show pangle");
            return true;
        }
        Strategy strategy = Strategy.fromValue(OxRemoteConfigHelper.getShowStrategy(getPlacementName()));
        if (Strategy.STRATEGY_PANGLE == strategy) {
            AdLog.logDebug("MaxRewardedAdHelper", "show strategy is pangle, show pangle first");
            return true;
        } else if (Strategy.STRATEGY_PRICE == strategy) {
            // Without a Pangle helper its price counts as 0, which never beats a non-negative
            // revenue.
            double pangleHighestPrice = pangleAd != null ? pangleAd.getHighestPrice() : 0;
            double maxRevenue = getRevenueOf(maxAd);
            AdLog.logDebug("MaxRewardedAdHelper", "show strategy = " + strategy.getValue() + ", pangleHighestPrice = " + pangleHighestPrice + ", maxRevenue = " + maxRevenue);
            return pangleHighestPrice > maxRevenue;
        }
        return false;
    }

    /**
     * With no previously shown adapter, the failure is sent without network data. Otherwise it
     * uses currentAd's MAX ad; without one, empty strings and size 0 are sent. The unit id is
     * always the adUnitId field.
     */
    private void reportAdEvent(String placement, String error) {
        if (mInternalAdListener != null){
            if (currentAd == null) {
                mInternalAdListener.trackAdShowFailed(adUnitId, error, placement, null, null, null, -1, null, getDuration(mRequestTimestamp));
            } else {
                MaxAd maxAd = currentAd.getMaxAd();
                String waterfallName = "";
                int size = 0;
                String creativeId = "";
                String networkName = "";
                if (maxAd != null) {
                    MaxAdWaterfallInfo info = maxAd.getWaterfall();
                    waterfallName = info != null ? info.getName() : null;
                    size = info != null ? info.getNetworkResponses().size() : -1;
                    networkName = maxAd.getNetworkName();
                    creativeId = maxAd.getCreativeId();
                }
                mInternalAdListener.trackAdShowFailed(adUnitId, error, placement, null, networkName, waterfallName, size, creativeId, getDuration(mRequestTimestamp));
            }
        }
    }

    /**
     * Covers only the Pangle and alternate helpers; callers check the main cache themselves.
     */
    private boolean hasReadyAd() {
        return (pangleAd != null && pangleAd.isReady()) || (alternateAd != null && alternateAd.isReady());
    }

    /**
     * Returns this (meaning the main cache), the alternate helper, or null. The main cache counts
     * when it is non-empty, and ties go to the main cache. Example: alternate 0.8 against cache
     * head 0.8 returns this.
     */
    public final OxRewardedAdHelper selectBestAd() {
        boolean hasMax = !cachedAds.isEmpty();
        boolean hasAlternate = alternateAd != null
                && alternateAd.isReady();
        if (!hasMax && !hasAlternate) {
            return null;
        }
        if (hasMax && hasAlternate) {
            double alternatePrice = alternateAd.getHighestPrice();
            double maxPrice = cachedAds.get(0).getRevenue();
            return alternatePrice > maxPrice ? alternateAd : this;
        }
        return hasAlternate ? alternateAd : this;
    }

    /**
     * Chooses between the Pangle and alternate helpers only; on equal prices Pangle wins.
     */
    public final OxRewardedAdHelper pickReadyAd() {
        boolean pangleReady = pangleAd != null && pangleAd.isReady();
        boolean alternateReady = alternateAd != null && alternateAd.isReady();
        if (!pangleReady && !alternateReady) {
            return null;
        }
        if (pangleReady && alternateReady) {
            return alternateAd.getHighestPrice() > pangleAd.getHighestPrice()
                    ? alternateAd : pangleAd;
        }
        return alternateReady ? alternateAd : pangleAd;
    }

    /**
     * selectedAdInfo is one of the source keys "pangle", "max_alternate" or "max_main", which the
     * helpers below map to ids, reasons and candidate lists.
     */
    private void trackShowReason(String placement, String selectedAdInfo) {
        Strategy strategy = Strategy.fromValue(OxRemoteConfigHelper.getShowStrategy(getPlacementName()));
        AdEventUtil.trackAdShowingReasonEvent(
                "rewarded",
                getSourceAdUnitId(selectedAdInfo),
                placement,
                strategy.getValue(),
                getShowReason(strategy, selectedAdInfo),
                getAdInfoForSource(selectedAdInfo),
                describeCandidates(),
                describeCandidatesForStrategy(strategy, selectedAdInfo),
                mTag);
    }

    /**
     * Lists the ready candidates in a fixed order (main, alternate, Pangle), e.g.
     * "[max_main{id=u1,network=n,price=0.5}]". For a main-cache show the shown ad has already been
     * removed, so the entry is the next cache head.
     */
    private String describeCandidates() {
        List<String> candidates = new ArrayList<>();
        if (!cachedAds.isEmpty()) {
            RewardedAdapterBase maxAd = cachedAds.get(0);
            candidates.add(formatAdInfo("max_main", maxAd.getAdUnitId(), maxAd.getNetworkName2(), maxAd.getRevenue()));
        }
        if (alternateAd != null && alternateAd.isReady()) {
            candidates.add(formatAdInfo("max_alternate", alternateAd.getTopAdUnitId(), alternateAd.getTopNetworkName(), alternateAd.getHighestPrice()));
        }
        if (pangleAd != null && pangleAd.isReady()) {
            candidates.add(formatAdInfo("pangle", pangleAd.getTopAdId(), pangleAd.getTopNetworkName(), pangleAd.getHighestPrice()));
        }
        return candidates.toString();
    }

    /**
     * Filled only under the price strategy, listing the ready sources that lost to the selected
     * one; any other strategy gives "[]".
     */
    private String describeCandidatesForStrategy(Strategy strategy, String selectedAdInfo) {
        if (Strategy.STRATEGY_PRICE != strategy) {
            return "[]";
        }
        List<String> candidates = new ArrayList<>();
        if (!"max_main".equals(selectedAdInfo) && !cachedAds.isEmpty()) {
            RewardedAdapterBase maxAd = cachedAds.get(0);
            candidates.add(formatAdInfo("max_main", maxAd.getAdUnitId(), maxAd.getNetworkName2(), maxAd.getRevenue()));
        }
        if (!"max_alternate".equals(selectedAdInfo) && alternateAd != null && alternateAd.isReady()) {
            candidates.add(formatAdInfo("max_alternate", alternateAd.getTopAdUnitId(), alternateAd.getTopNetworkName(), alternateAd.getHighestPrice()));
        }
        if (!"pangle".equals(selectedAdInfo) && pangleAd != null && pangleAd.isReady()) {
            candidates.add(formatAdInfo("pangle", pangleAd.getTopAdId(), pangleAd.getTopNetworkName(), pangleAd.getHighestPrice()));
        }
        return candidates.toString();
    }

    /**
     * Falls back to the raw source key when that source's object is missing.
     */
    private String getAdInfoForSource(String source) {
        if ("max_main".equals(source) && currentAd != null) {
            return formatAdInfo("max_main", currentAd.getAdUnitId(), currentAd.getNetworkName2(), currentAd.getRevenue());
        }
        if ("max_alternate".equals(source) && alternateAd != null) {
            return formatAdInfo("max_alternate", alternateAd.getTopAdUnitId(), alternateAd.getTopNetworkName(), alternateAd.getHighestPrice());
        }
        if ("pangle".equals(source) && pangleAd != null) {
            return formatAdInfo("pangle", pangleAd.getTopAdId(), pangleAd.getTopNetworkName(), pangleAd.getHighestPrice());
        }
        return source;
    }

    private String formatAdInfo(String source, String adId, String network, double price) {
        return source + "{id=" + adId + ",network=" + network + ",price=" + price + "}";
    }

    /**
     * Falls back to the adUnitId field when the source has no object or no top id.
     */
    private String getSourceAdUnitId(String source) {
        if ("max_main".equals(source) && currentAd != null) {
            return currentAd.getAdUnitId();
        }
        if ("max_alternate".equals(source) && alternateAd != null && !TextUtils.isEmpty(alternateAd.getTopAdUnitId())) {
            return alternateAd.getTopAdUnitId();
        }
        if ("pangle".equals(source) && pangleAd != null && !TextUtils.isEmpty(pangleAd.getTopAdId())) {
            return pangleAd.getTopAdId();
        }
        return adUnitId;
    }

    /**
     * Checks run in this order, so the first match wins. Example: selecting "pangle" with an empty
     * cache and no ready alternate gives "pangle_only_ready", whatever the strategy.
     */
    private String getShowReason(Strategy strategy, String selectedAdInfo) {
        boolean pangleReady = pangleAd != null && pangleAd.isReady();
        boolean maxReady = !cachedAds.isEmpty() || (alternateAd != null && alternateAd.isReady());
        if ("pangle".equals(selectedAdInfo) && !maxReady) {
            return "pangle_only_ready";
        }
        if (!"pangle".equals(selectedAdInfo) && !pangleReady) {
            return "max_only_ready";
        }
        if (Strategy.STRATEGY_PANGLE == strategy && "pangle".equals(selectedAdInfo)) {
            return "pangle_priority";
        }
        if (Strategy.STRATEGY_PRICE == strategy) {
            return "pangle".equals(selectedAdInfo) ? "price_priority_pangle_win" : "price_priority_max_win";
        }
        return "max_priority";
    }

    /**
     * A null helper, or any helper that is neither the alternate nor this one, gives 0.
     */
    public final double getRevenueOf(OxRewardedAdHelper helper) {
        if (helper instanceof AlternateRewardedAdHelper && alternateAd != null) {
            return alternateAd.getHighestPrice();
        }
        if (helper == this && !cachedAds.isEmpty()) {
            return cachedAds.get(0).getRevenue();
        }
        return 0;
    }

    @Override
    public void loadAdInternal(String placement, boolean useCurrentReport) {
        // placement is stored and isAllFailed reset before any task starts, so this round's
        // callbacks do not see the previous round's state.
        super.loadAdInternal(placement, useCurrentReport);
        this.placement = placement;
        isAllFailed = false;
        startLoadTasks(prepareRequests());
        loadPangleAd(placement);
    }

    @Override
    public void loadAlternateAd(String placement) {
        // No-op when the alternate source is off or there is no activity; the helper and its
        // listeners are then built once and reused.
        if (!isOpenAlternate() || mActivity == null) {
            return;
        }
        if (alternateAd == null) {
            alternateAd = new AlternateRewardedAdHelper(mActivity, mAlternateIDs);
            alternateAd.setAdListener(mAdListener);
            alternateAd.setListener(new AlternateRewardedAdHelper.RewardedAdListener2() {
                @Override
                public void onAdReady(RewardedAdapterBase adapter) {
                    if (mInternalAdListener != null) {
                        mInternalAdListener.trackAdLoaded(adapter.getAdUnitId(), mLoadPlacement, getDuration(mRequestTimestamp), null, adapter.getNetworkName2(), "", -1, 0, adapter.getCreativeId(), adapter.getRevenue());
                    }
                }

                @Override
                public void onAdFailed(String adUnitId, String error) {
                    AdLog.logDebug("MaxRewardedAdHelper", "alternate load finished with error: " + error);
                }
            });
        }
        // Loads only when the helper is neither ready nor already loading.
        if (!alternateAd.isReady() && !alternateAd.isLoading()) {
            alternateAd.loadAd(placement);
        }
    }

    @Override
    public void updateRemoteConfig() {
        super.updateRemoteConfig();
        // Starts from the current mAdUnitIds, so this depends on the list left by
        // super.updateRemoteConfig or by a previous call.
        List<String> ids = new ArrayList<>(mAdUnitIds);
        removeDisabledIds(ids);

        String exploredConfigStr = OxRemoteConfigHelper.getExploredConfig(getPlacementName());

        if (!TextUtils.isEmpty(exploredConfigStr)) {
            // The floor is the last id left after disabled ids are removed, so at least one id
            // must remain.
            String floor = ids.get(ids.size() - 1);
            // The floor and explored ids change only when the manager accepts the config. An empty
            // config switches explore mode off by clearing both.
            if (DynamicConfigManager.getInstance().addConfig(floor, exploredConfigStr)) {
                DynamicConfigManager.getInstance().printStatus();
                mFloorID = floor;
                mExploredIDs.addAll(DynamicConfigManager.getInstance().getIds(mFloorID));
            }
        } else {
            mExploredIDs.clear();
            mFloorID = "";
        }
        mExploredCacheModel = OxRemoteConfigHelper.getIsExploredCacheModel();
        AdLog.logDebug("MaxRewardedAdHelper", "OxRemoteConfigHelper ExploredCacheModel ，" + mExploredCacheModel);

        String platform = OxRemoteConfigHelper.getPangleID(getPlacementName());
        AdLog.logDebug("MaxRewardedAdHelper", "pangleID ，" + platform);
        if (!TextUtils.isEmpty(platform)) {
            mPangleID = platform;
        }

        String res = OxRemoteConfigHelper.getAlternateID(getPlacementName());
        AdLog.logDebug("MaxRewardedAdHelper", "alternateValue ，" + res);
        if (!TextUtils.isEmpty(res)){
            // The value must be "placement:ids" with exactly one colon, e.g. "p1:abc" sets
            // placement p1 and ids abc; any other shape keeps the previous values.
            String[] result = res.split(":");
            if (result.length == 2){
                mAlternateIDs = result[1];
                mAlternatePlacement = result[0];
            }
        }

        addConfiguredIds(ids);
        AdLog.logDebug("MaxRewardedAdHelper", "UpdateAdUnitIds ，" + placement + ", mAdUnitIds : " + ids);
        // In explore mode the list becomes the explored ids with the floor last, and the added and
        // disabled ids are not used. Otherwise the filtered and extended ids are used.
        mAdUnitIds.clear();
        if (isOpenExplored()) {
            mAdUnitIds.addAll(mExploredIDs);
            mAdUnitIds.add(mFloorID);
            // Adapters already built in mAdMap get the new layers and ratios, so they use the
            // updated config on their next load.
            for (String s : mExploredIDs) {
                AdTask adapter = mAdMap.get(s);
                if (adapter != null) {
                    adapter.setLayers(mExploredIDs);
                    adapter.setPrice(DynamicConfigManager.getInstance().getRatio(mFloorID, s));
                }
            }
            AdTask adapter = mAdMap.get(mFloorID);
            if (adapter != null) {
                adapter.setLayers(mExploredIDs);
                adapter.setPrice(DynamicConfigManager.getInstance().getRatio(mFloorID, adapter.getAdUnitId()));
            }
        } else {
            mAdUnitIds.addAll(ids);
        }
    }

    @Override
    public void showAd() {
        // Shows with no placement.
        showAd(null);
    }

    @Override
    public void showAd(String placement) {
        // A true result from canShowAd is handled as a restricted show and returns before any
        // ready check or event.
        if (AdRestrictManager.getInstance().canShowAd("rewarded")) {
            AdLog.logDebug("MaxRewardedAdHelper", "show ad Restrict " + adUnitId);
            callShowRestrict();
            return;
        }

        // isReady also pulls registry ads into the cache and drops expired ones, so the selection
        // below sees only ready cached ads.
        if (!isReady()) {
            reportAdEvent(placement, "Ad Not Ready");
            clientInvokingShowAd(placement, "Ad Not Ready");
            return;
        }

        if (OxRemoteConfigHelper.isMemoryLimitReached("rewarded")) {
            AdEventUtil.trackAdMemoryLimitedEvent("rewarded", adUnitId, placement, this.mTag);
            reportAdEvent(placement, "Memory limit reached");
            return;
        }

        boolean pangleAdReady = pangleAd != null && pangleAd.isReady();
        OxRewardedAdHelper best = selectBestAd();

        // Pangle is checked before the chosen source and can override it under the strategy rules.
        if (shouldShowPangle(best, pangleAdReady)) {
            trackShowReason(placement, "pangle");
            pangleAd.showAd(placement);
            return;
        }
        if (best instanceof AlternateRewardedAdHelper) {
            trackShowReason(placement, "max_alternate");
            best.showAd(placement);
        } else if (best == this) {
            AdLog.logDebug("show start,cacheAds size is " + cachedAds.size());
            clientInvokingShowAd(placement, null);
            // The head is taken out before the base show so it cannot be shown twice. adUnitId,
            // creative and network are set from it first, so the base show and events describe the
            // shown unit.
            currentAd = cachedAds.remove(0);
            adUnitId = currentAd.getAdUnitId();
            currentAd.markShown(mTag);
            mCreativeId = currentAd.getCreativeId();
            mNetworkName = currentAd.getNetworkName2();
            super.showAd(placement);
            trackShowReason(placement, "max_main");
            AdLog.logDebug("show end,cacheAds size is " + cachedAds.size()
                    + ", Revenue ==" + (currentAd.getMaxAd() != null ? currentAd.getMaxAd().getRevenue() : currentAd.getRevenue())
                    + ", AdUnitId " + currentAd.getAdUnitId());
            currentAd.markShown(placement);
        } else if (pangleAdReady) {
            trackShowReason(placement, "pangle");
            pangleAd.showAd(placement);
        } else {
            // No source could be chosen: adUnitId is cleared and the client is told "ad is null".
            adUnitId = "";
            clientInvokingShowAd(placement, "ad is null");
        }
    }

    @Override
    public void destroyAd() {
        // The shown adapter and both helpers are released and set to null, so the next load
        // rebuilds the helpers.
        if (currentAd != null) {
            currentAd.destroy();
            currentAd = null;
        }
        if (pangleAd != null) {
            pangleAd.destroyAd();
            pangleAd = null;
        }
        if (alternateAd != null) {
            alternateAd.destroyAd();
            alternateAd = null;
        }
        super.destroyAd();
    }

    @Override
    public boolean isReady() {
        // 每次检查 Ready 状态时，检测下是否有新 Ad 缓存
        List<AdTask> ads = AdStoreRegistry.getInstance().getAds("rewarded", getPlacementName());
        if (ads != null && !ads.isEmpty()) {
            for (AdTask ad : ads) {
                if (ad instanceof RewardedAdapterBase) {
                    putCachedAd((RewardedAdapterBase) ad);
                }
            }
        }
        // With nothing cached, readiness depends only on the Pangle and alternate helpers.
        if (cachedAds.isEmpty()) {
            return hasReadyAd();
        }

        List<RewardedAdapterBase> expiredAds = new ArrayList<>();
        List<String> expireId = new ArrayList<>();
        boolean maxReady = false;
        // Every cached adapter that is no longer ready is destroyed and removed. Example: cache [A
        // ready, B not ready] destroys B and tracks "[B]" with 1 remaining and 1 removed, then
        // returns true.
        for (RewardedAdapterBase adapter : cachedAds) {
            if (adapter.isReady()) {
                maxReady = true;
            } else {
                expireId.add(adapter.getAdUnitId());
                adapter.destroy();
                expiredAds.add(adapter);
            }
        }
        if (!expiredAds.isEmpty()) {
            // 移除已经过期的广告
            cachedAds.removeAll(expiredAds);
            AdEventUtil.trackDeleteExpireAdEvent("rewarded", expireId.toString(), placement, mTag, cachedAds.size(), expiredAds.size());
        }
        return maxReady || hasReadyAd();
    }

    @Override
    public void setExtraParametersForMax(final String key, final String value) {
        // 总是向 Ad 设置参数
        if (!cachedAds.isEmpty()) {
            // Also stored in mMaxExtraParameterMap so adapters created later by buildTasks receive
            // the same parameters.
            for (RewardedAdapterBase adapter : cachedAds) {
                adapter.trackEvent(key, value);
            }
        }
        if (pangleAd != null) {
            pangleAd.setExtraParametersForMax(key, value);
        }
        if (alternateAd != null) {
            alternateAd.setExtraParametersForMax(key, value);
        }
        mMaxExtraParameterMap.put(key, value);
    }

    @Override
    public void callAdLoadSuccess() {
        // Reports the request result for the cache head when there is one. Otherwise it goes to
        // whichever helper pickReadyAd chooses, and nothing is reported when neither is ready.
        if (!cachedAds.isEmpty()) {
            cachedAds.get(0).reportAdRequestResult();
        } else {
            OxRewardedAdHelper pickedHelper = pickReadyAd();
            if (pickedHelper instanceof PangleRewardedHelper) {
                ((PangleRewardedHelper) pickedHelper).callAdLoadSuccess();
            } else if (pickedHelper instanceof AlternateRewardedAdHelper) {
                ((AlternateRewardedAdHelper) pickedHelper).callAdLoadSuccess();
            }
        }
    }

    @Override
    public void setAdListener(RewardedAdListener rewardedListener) {
        // Helpers that already exist get the listener now; helpers built later are given
        // mAdListener when they are created.
        super.setAdListener(rewardedListener);
        if (pangleAd != null) {
            pangleAd.setAdListener(rewardedListener);
        }
        if (alternateAd != null) {
            alternateAd.setAdListener(rewardedListener);
        }
    }

}
