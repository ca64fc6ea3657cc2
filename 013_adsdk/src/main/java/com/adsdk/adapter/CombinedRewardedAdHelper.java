/*
 * Combines three rewarded-ad sources: a list of MAX ads loaded through TaskRunner rounds, an
 * alternate MAX helper and a Pangle helper. updateRemoteConfig reshapes mAdUnitIds from remote
 * config, and loadAdInternal turns those ids into tasks whose successes land in cachedAds through
 * cacheAd while the sub-helpers load on their own. showAd checks restriction, readiness and
 * memory, then picks a source by show strategy and price, taking the head of cachedAds when MAX
 * main wins. In explored mode the floor id is requested first, and its revenue becomes
 * floorRevenue for a follow-up round over the explored ids. cachedAds, currentAd, mFloorID,
 * mExploredIDs, floorRevenue and isAllFailed are shared by the load callbacks, the show path and
 * the reporting helpers.
 */
package com.adsdk.adapter;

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

public class CombinedRewardedAdHelper extends OxRewardedAdHelper {
    /**
     * Set by getInstance on its first call; later calls return it and ignore their activity and ad
     * unit id arguments.
     */
    public static CombinedRewardedAdHelper instance;
    public MaxAlternateRewardedAdHelper alternateHelper;
    public PangleRewardedAdHelper pangleHelper;
    /**
     * Raw copy-on-write list of CachedRewardedAd: iteration works on a snapshot, so isReady can
     * walk it and remove expired ads afterwards. Index 0 is the ad that showAd takes and that
     * pickShowHelper and getHelperPrice price.
     */
    public final CopyOnWriteArrayList cachedAds = new CopyOnWriteArrayList<CachedRewardedAd>();
    /**
     * The ad most recently taken from cachedAds by showAd; reportLoadResult, describeSource and
     * resolveAdUnitId read it, and destroyAd destroys it.
     */
    public CachedRewardedAd currentAd;
    /**
     * Starts at 0 and becomes the floor ad's revenue once that ad loads in explored mode;
     * fillTasks hands it to every task it creates or reuses.
     */
    public double floorRevenue = 0.00;

    public CombinedRewardedAdHelper(Activity activity, String adUnitId) {
        super(activity, adUnitId);
        // Runs before any load, so the first buildRequestList already sees the filtered and
        // extended id list.
        this.updateRemoteConfig();
    }

    public static synchronized CombinedRewardedAdHelper getInstance(Activity activity, String adUnitId) {
        if (instance == null) {
            instance = new CombinedRewardedAdHelper(activity, adUnitId);
        }
        return instance;
    }

    @Override
    public void loadAdInternal(String string, boolean background) {
        // The base call runs first; the placement field and isAllFailed are then reset, so a
        // failure flag from the previous round cannot leak into this one.
        super.loadAdInternal(string, background);
        this.placement = string;
        this.isAllFailed = false;
        List list = buildRequestList();
        runRequests(list);
        // Pangle loads alongside the MAX tasks rather than after them.
        this.loadPangleAd(string);
    }

    public final void loadPangleAd(String loadAdPlacement) {
        // The helper is created once, with the mPangleID current at that moment; a later id from
        // remote config only takes effect after destroyAd nulls it.
        if (!this.isOpenPangleBidding() || this.mActivity == null) {
            return;
        }
        if (this.pangleHelper == null) {
            this.pangleHelper = new PangleRewardedAdHelper(this.mActivity, this.mPangleID);
            this.pangleHelper.setAdListener(this.mAdListener);
            this.pangleHelper.setListener(new PangleRewardedAdHelper.PangleRewardedCallback(){

                @Override
                public void onAdLoaded(CachedRewardedAd cachedAd) {
                    // A Pangle load is reported through the same loaded notification as MAX, with
                    // -1 responses and 0 latency because there is no waterfall.
                    if (CombinedRewardedAdHelper.this.mInternalAdListener != null) {
                        CombinedRewardedAdHelper.this.mInternalAdListener.notifyLoaded(cachedAd.getAdUnitId(),
                                CombinedRewardedAdHelper.this.mLoadPlacement,
                                CombinedRewardedAdHelper.this.getDuration(CombinedRewardedAdHelper.this.mRequestTimestamp),
                                null,
                                cachedAd.getNetworkName(),
                                "",
                                -1, 0, cachedAd.getCreativeId(), cachedAd.getRevenue());
                    }
                }

                @Override
                public void onAdFailed(String errorMsg, String msg) {
                    // A Pangle failure is only logged and never reaches the internal listener.
                    AdLogger.log("MaxRewardedAdHelper", "pangle load finished with error: " + msg);
                }
            });
        }
        // Skipping when the helper is ready or still loading avoids stacking duplicate requests on
        // repeated loadAdInternal calls.
        if (!this.pangleHelper.isReady() && !this.pangleHelper.isLoading()) {
            this.pangleHelper.loadAd(loadAdPlacement);
        }
    }

    public final List buildRequestList() {
        // Copies mAdUnitIds, then drops every id that already has an ad in cachedAds. In explored
        // mode an uncached floor id becomes the only request. For example, [e1, e2, F] with
        // nothing cached gives [F], and the explored ids follow from onSuccess. If F is already
        // cached, whatever remains of e1 and e2 is requested at once.
        List<String> list = new ArrayList<String>(this.mAdUnitIds);
        removeExploredIds(list);
        if (isOpenExplored()) {
            if (list.contains(this.mFloorID)) {
                list.clear();
                list.add(this.mFloorID);
            }
        }
        return toRequestItems(list);
    }

    public final void removeExploredIds(List<String> list) {
        // Drops every id that already has an ad in cachedAds, explored or not, so a unit holding a
        // cached ad is not requested again.
        if (!cachedAds.isEmpty()) {
            for (AdTask adTask : (CopyOnWriteArrayList<AdTask>) cachedAds) {
                list.remove(adTask.getAdUnitId());
            }
        }
    }

    public final void removeDisabledIds(List<String> list) {
        // Reads a comma-separated id list and skips empty entries. The last id of mAdUnitIds, the
        // fallback, is never removed. For example, with [a, b, c] and "a,c", the list ends as [b,
        // c]. Whenever the config names an id, mAdUnitIds must hold at least one entry.
        String str = OxRemoteConfigHelper.getDisableRVIds();
        AdLogger.log("OxRemoteConfigHelper disableRVIds : " + str);
        if (!TextUtils.isEmpty(str)) {
            String[] strArr = str.split(",");
            for (String adUnitId : strArr) {
                if (!TextUtils.isEmpty(adUnitId)) {
                    List<String> list2 = this.mAdUnitIds;
                    if (!list2.get(list2.size() - 1).equals(adUnitId)) {
                        list.remove(adUnitId);
                    }
                }
            }
        }
    }

    public final void addConfigIds(List<String> list) {
        // Walking the config backwards and inserting each missing id at index 0 keeps the config
        // order at the head. For example, [x, y] with "a,b" gives [b, x, y] after b and [a, b, x,
        // y] after a. Ids already in the list stay where they are.
        String str = OxRemoteConfigHelper.getAddRVIds();
        AdLogger.log("OxRemoteConfigHelper AddRVIds : " + str);
        if (!TextUtils.isEmpty(str)) {
            String[] strArr = str.split(",");
            for (int i = strArr.length - 1; i >= 0; i--) {
                if (!list.contains(strArr[i])) {
                    list.add(0, strArr[i]);
                }
            }
        }
    }

    public final List toRequestItems(List<String> list) {
        // Order is preserved, and fillTasks passes each item's position to its task; an empty id
        // list yields an empty item list, which runRequests ignores.
        List<AdUnitInfo> requestItems = new ArrayList<AdUnitInfo>();
        if (list.isEmpty()) {
            return requestItems;
        }
        for (String adUnitId : list) {
            AdUnitInfo info = new AdUnitInfo(adUnitId, "rewarded");
            requestItems.add(info);
        }
        return requestItems;
    }

    @Override
    public void loadAlternateAd(String string) {
        // Mirrors loadPangleAd: the helper is built once from mAlternateIDs, it gets listeners
        // only at creation, and it reloads only when idle and not ready.
        if (!this.isOpenAlternate()) {
            return;
        }
        if (this.mActivity == null) {
            return;
        }
        if (this.alternateHelper == null) {
            this.alternateHelper = new MaxAlternateRewardedAdHelper(this.mActivity, this.mAlternateIDs);
            this.alternateHelper.setAdListener(this.mAdListener);
            this.alternateHelper.setListener(new MaxAlternateRewardedAdHelper.RewardedLoadListener(){

                @Override
                public void onAdLoaded(CachedRewardedAd cachedAd) {
                    // Alternate loads are reported like Pangle loads, with -1 responses and 0
                    // latency.
                    if (CombinedRewardedAdHelper.this.mInternalAdListener != null) {
                        CombinedRewardedAdHelper.this.mInternalAdListener.notifyLoaded(cachedAd.getAdUnitId(),
                                CombinedRewardedAdHelper.this.mLoadPlacement,
                                CombinedRewardedAdHelper.this.getDuration(CombinedRewardedAdHelper.this.mRequestTimestamp),
                                null,
                                cachedAd.getNetworkName(),
                                "",
                                -1, 0, cachedAd.getCreativeId(), cachedAd.getRevenue());
                    }
                }

                @Override
                public void onAllFailed(String errorCode, String msg) {
                    // An alternate failure is only logged.
                    AdLogger.log("MaxRewardedAdHelper", "alternate load finished with error: " + msg);
                }
            });
        }
        if (!this.alternateHelper.isReady() && !this.alternateHelper.isLoading()) {
            this.alternateHelper.loadAd(string);
        }
    }

    @Override
    public void updateRemoteConfig() {
        // Works on a copy of the base id list without disabled ids. The floor id is its last
        // entry, and explored ids are rebuilt only when ExploredAdManager reports the config as
        // changed. An empty explored config clears the explored ids and sets the floor id to "".
        super.updateRemoteConfig();
        List<String> list = new ArrayList<String>(this.mAdUnitIds);
        removeDisabledIds(list);

        String str = OxRemoteConfigHelper.getExploredConfig(this.getPlacementName());
        if (!TextUtils.isEmpty(str)) {
            // Takes the last id left after disabled ids are removed, and requires that list to be
            // non-empty.
            String floorId = (String) list.get(list.size() - 1);
            boolean changed = ExploredAdManager.getInstance().updateConfig(floorId, str);
            if (changed) {
                // The manager is reset before the explored list is read back for the new floor id.
                ExploredAdManager.getInstance().reset();
                this.mFloorID = floorId;
                this.mExploredIDs.clear();
                this.mExploredIDs.addAll(ExploredAdManager.getInstance().getExploredList(this.mFloorID));
            }
        } else {
            this.mExploredIDs.clear();
            this.mFloorID = "";
        }
        this.mExploredCacheModel = OxRemoteConfigHelper.getIsExploredCacheModel();
        AdLogger.log("MaxRewardedAdHelper", "OxRemoteConfigHelper ExploredCacheModel \uff0c" + this.mExploredCacheModel);

        String pangleIDValue = OxRemoteConfigHelper.getPangleID(this.getPlacementName());
        AdLogger.log("MaxRewardedAdHelper", "pangleID \uff0c" + pangleIDValue);
        // An empty remote value leaves the previous Pangle id in place.
        if (!TextUtils.isEmpty(pangleIDValue)) {
            this.mPangleID = pangleIDValue;
        }

        String alternateValue = OxRemoteConfigHelper.getAlternateID(this.getPlacementName());
        AdLogger.log("MaxRewardedAdHelper", "alternateValue \uff0c" + alternateValue);
        if (!TextUtils.isEmpty(alternateValue)) {
            // The value must have the form placement:ids. For example, "p:u1,u2" sets
            // mAlternatePlacement to "p" and mAlternateIDs to "u1,u2"; any other number of
            // colon-separated parts is ignored.
            String[] strArr = alternateValue.split(":");
            if (strArr.length == 2) {
                this.mAlternateIDs = strArr[1];
                this.mAlternatePlacement = strArr[0];
            }
        }
        // Config ids are added after disabled ids are removed, so disabling cannot drop an id that
        // the config adds.
        addConfigIds(list);
        AdLogger.log("MaxRewardedAdHelper", "UpdateAdUnitIds \uff0c" + placement + ", mAdUnitIds : " + list);
        this.mAdUnitIds.clear();
        // In explored mode, the explored ids come first and the floor id is appended last, which
        // is the position fillTasks treats as the fallback. Tasks already in mAdMap get the new
        // explored list and weights, so reused tasks see the updated config.
        if (isOpenExplored()) {
            this.mAdUnitIds.addAll(this.mExploredIDs);
            this.mAdUnitIds.add(this.mFloorID);
            for (String id : this.mExploredIDs) {
                AdTask task = this.mAdMap.get(id);
                if (task != null) {
                    task.setExploredIds(this.mExploredIDs);
                    task.setFloorRevenue(ExploredAdManager.getInstance().getExploredWeight(this.mFloorID, id));
                }
            }

            AdTask floorTask = this.mAdMap.get(this.mFloorID);
            if (floorTask != null) {
                floorTask.setExploredIds(this.mExploredIDs);
                floorTask.setFloorRevenue(ExploredAdManager.getInstance().getExploredWeight(this.mFloorID, floorTask.getAdUnitId()));
            }
        } else {
            // Outside explored mode, the ids become the filtered list with the config ids at its
            // head.
            this.mAdUnitIds.addAll(list);
        }
    }

    @Override
    public void showAd() {
        this.showAd(null);
    }

    @Override
    public void showAd(String placement) {
        // Checks run in order: restriction, then readiness (isReady also refreshes and prunes
        // cachedAds), then the memory limit. Each failed check reports and returns before any
        // source is chosen.
        boolean restrict = AdRestrictionManager.getInstance().isRestricted("rewarded");
        if (restrict) {
            AdLogger.log("MaxRewardedAdHelper", "show ad Restrict " + this.adUnitId);
            callShowRestrict();
            return;
        }
        boolean ready = this.isReady();
        if (!ready) {
            // "Ad Not Ready" goes both to the internal listener and to clientInvokingShowAd, while
            // a memory-limit stop only goes to the internal listener.
            reportLoadResult(placement, "Ad Not Ready");
            clientInvokingShowAd(placement, "Ad Not Ready");
            return;
        }
        if (OxRemoteConfigHelper.isMemoryLimitReached("rewarded")) {
            AdEventUtil.trackAdMemoryLimitedEvent("rewarded", this.adUnitId, placement, this.mTag);
            reportLoadResult(placement, "Memory limit reached");
            return;
        }

        // Pangle readiness is read before the MAX-side choice so that shouldShowPangle can weigh
        // both.
        boolean pangleReady = this.pangleHelper != null && this.pangleHelper.isReady();
        OxRewardedAdHelper activeHelper = this.pickShowHelper();
        if (this.shouldShowPangle(activeHelper, pangleReady)) {
            this.trackShowReason(placement, "pangle");
            this.pangleHelper.showAd(placement);
            return;
        }
        if (activeHelper instanceof MaxAlternateRewardedAdHelper) {
            this.trackShowReason(placement, "max_alternate");
            activeHelper.showAd(placement);
            return;
        }
        // The head of cachedAds is removed and its unit, creative and network are copied onto this
        // helper before super.showAd, so the base show path works with the ad being shown.
        // trackShowReason runs after currentAd is set so it describes that ad.
        if (activeHelper == this) {
            AdLogger.log("show start,cacheAds size is " + this.cachedAds.size());
            this.clientInvokingShowAd(placement, null);
            CachedRewardedAd cachedAd = (CachedRewardedAd) this.cachedAds.remove(0);
            this.currentAd = cachedAd;
            this.adUnitId = this.currentAd.getAdUnitId();
            this.currentAd.applyTag(this.mTag);
            this.mCreativeId = this.currentAd.getCreativeId();
            this.mNetworkName = this.currentAd.getNetworkName();
            super.showAd(placement);
            this.trackShowReason(placement, "max_main");
            AdLogger.log("show end,cacheAds size is " + this.cachedAds.size() +
                    ", Revenue ==" + this.currentAd.getRevenue() +
                    ", AdUnitId " + this.currentAd.getAdUnitId());
            this.currentAd.applyTag(placement);
        } else if (pangleReady) {
            this.trackShowReason(placement, "pangle");
            this.pangleHelper.showAd(placement);
        } else {
            // When no source is ready, adUnitId is cleared and the show is reported with "ad is
            // null".
            this.adUnitId = "";
            this.clientInvokingShowAd(placement, "ad is null");
        }
    }

    @Override
    public void destroyAd() {
        // Sub-helpers are nulled as well as destroyed, so the next load builds them again with the
        // current Pangle and alternate ids.
        if (this.currentAd != null) {
            this.currentAd.destroy();
            this.currentAd = null;
        }
        if (this.pangleHelper != null) {
            this.pangleHelper.destroyAd();
            this.pangleHelper = null;
        }
        if (this.alternateHelper != null) {
            this.alternateHelper.destroyAd();
            this.alternateHelper = null;
        }
        // Only callbacks posted with this helper as their token go; other components' callbacks
        // on the shared handler stay.
        MainHandlerProvider.getInstance().getHandler().removeCallbacksAndMessages(this);
        super.destroyAd();
    }

    /**
     * Check if an ad is ready.
     *
     * @return true if an ad is ready, false otherwise.
     */
    @Override
    public boolean isReady() {
        // Every call pulls cached tasks for "rewarded" and this placement from the shared
        // AdCacheManager and passes each CachedRewardedAd through cacheAd.
        List<AdTask> list = AdCacheManager.getInstance().getCachedAds("rewarded", getPlacementName());
        if (list != null && !list.isEmpty()) {
            for (AdTask task : list) {
                if (task instanceof CachedRewardedAd) {
                    this.cacheAd((CachedRewardedAd) task);
                }
            }
        }

        // With no MAX ads cached, readiness depends only on the Pangle and alternate helpers.
        if (this.cachedAds.isEmpty()) {
            return this.hasReadySubHelper();
        }

        boolean validFlag = false;
        List<CachedRewardedAd> deleteList = new ArrayList<>();
        List<String> deleteAdIdList = new ArrayList<String>();

        // Invalid ads are destroyed during the scan but removed afterwards in one removeAll. The
        // tracking event carries the remaining size and the removed count.
        for (CachedRewardedAd ad : (CopyOnWriteArrayList<CachedRewardedAd>) this.cachedAds) {
            if (ad.isValid()) {
                validFlag = true;
            } else {
                deleteAdIdList.add(ad.getAdUnitId());
                ad.destroy();
                deleteList.add(ad);
            }
        }
        if (!deleteList.isEmpty()) {
            this.cachedAds.removeAll(deleteList);
            AdEventUtil.trackDeleteExpireAdEvent("rewarded", deleteAdIdList.toString(), this.placement, this.mTag, cachedAds.size(), deleteList.size());
        }

        return validFlag || hasReadySubHelper();
    }

    @Override
    public void setExtraParametersForMax(String key, String value) {
        // Each cached ad and each existing sub-helper gets the value, and the map keeps it for
        // MaxAdTasks that fillTasks creates later.
        if (!this.cachedAds.isEmpty()) {
            for (CachedRewardedAd ad : (CopyOnWriteArrayList<CachedRewardedAd>) this.cachedAds) {
                ad.setExtraParameter(key, value);
            }
        }
        if (this.pangleHelper != null) {
            this.pangleHelper.setExtraParametersForMax(key, value);
        }
        if (this.alternateHelper != null) {
            this.alternateHelper.setExtraParametersForMax(key, value);
        }
        this.mMaxExtraParameterMap.put(key, value);
    }

    @Override
    public void callAdLoadSuccess() {
        // The head cached ad takes priority. Otherwise the sub-helper chosen by pickReadyHelper is
        // notified, and nothing happens when neither is ready.
        if (!this.cachedAds.isEmpty()) {
            ((CachedRewardedAd) this.cachedAds.get(0)).notifyLoadSuccess();
            return;
        }
        OxRewardedAdHelper readyHelper = this.pickReadyHelper();
        if (readyHelper instanceof PangleRewardedAdHelper) {
            ((PangleRewardedAdHelper) readyHelper).callAdLoadSuccess();
        } else if (readyHelper instanceof MaxAlternateRewardedAdHelper) {
            ((MaxAlternateRewardedAdHelper) readyHelper).callAdLoadSuccess();
        }
    }

    @Override
    public void setAdListener(RewardedAdListener rewardedAdListener) {
        // Only existing sub-helpers are updated; helpers created later pick up mAdListener in
        // loadPangleAd or loadAlternateAd.
        super.setAdListener(rewardedAdListener);
        if (this.pangleHelper != null) {
            this.pangleHelper.setAdListener(rewardedAdListener);
        }
        if (this.alternateHelper != null) {
            this.alternateHelper.setAdListener(rewardedAdListener);
        }
    }

    /**
     * Pangle is shown if it is ready and either no MAX-side helper is ready or the strategy is
     * pangle. Under the price strategy it must beat the MAX price strictly, so a tie such as 0.01
     * against 0.01 goes to MAX. Any other strategy keeps MAX.
     */
    public final boolean shouldShowPangle(OxRewardedAdHelper activeHelper, boolean pangleReady) {
        if (!pangleReady) {
            return false;
        }
        if (activeHelper == null) {
            AdLogger.log("MaxRewardedAdHelper", "no max ad ready, show pangle");
            return true;
        }
        String showStrategy = OxRemoteConfigHelper.getShowStrategy(this.getPlacementName());
        ShowStrategy strategy = ShowStrategy.fromValue(showStrategy);
        if (ShowStrategy.STRATEGY_PANGLE == strategy) {
            AdLogger.log("MaxRewardedAdHelper", "show strategy is pangle, show pangle first");
            return true;
        }
        if (ShowStrategy.STRATEGY_PRICE == strategy) {
            double pangleHighestPrice = this.pangleHelper == null ? 0.0d : this.pangleHelper.getHighestPrice();
            double maxRevenue = this.getHelperPrice(activeHelper);
            AdLogger.log("MaxRewardedAdHelper", "show strategy = " + strategy.getName() +
                    ", pangleHighestPrice = " + pangleHighestPrice +
                    ", maxRevenue = " + maxRevenue);
            return pangleHighestPrice > maxRevenue;
        }
        return false;
    }

    public final void reportLoadResult(String placement, String errorInfo) {
        // Without currentAd, only the unit id, error, placement and duration are sent.
        if (this.mInternalAdListener == null) {
            return;
        }
        if (this.currentAd == null) {
            this.mInternalAdListener.notifyFailed(
                    this.adUnitId, 
                    errorInfo, 
                    placement, 
                    null, 
                    null, 
                    null, 
                    -1, 
                    null, 
                    this.getDuration(this.mRequestTimestamp));
            return;
        }

        // Details come from the last shown ad. Without a MaxAd the fields stay "" and 0; without a
        // waterfall, the name is null and the count is -1.
        MaxAd maxAd = this.currentAd.getMaxAd();
        String waterfallName = "";
        String networkName = "";
        String creativeId = "";
        int itemCount = 0;

        if (maxAd != null) {
            MaxAdWaterfallInfo waterfall = maxAd.getWaterfall();
            waterfallName = waterfall == null ? null : waterfall.getName();
            itemCount = waterfall == null ? -1 : waterfall.getNetworkResponses().size();
            networkName = maxAd.getNetworkName();
            creativeId = maxAd.getCreativeId();
        }

        this.mInternalAdListener.notifyFailed(
                this.adUnitId, 
                errorInfo, 
                placement, 
                null, 
                networkName, 
                waterfallName, 
                itemCount, 
                creativeId, 
                this.getDuration(this.mRequestTimestamp));
    }

    /**
     * Existing tasks in mAdMap are reused with the current tag and floorRevenue. New tasks get
     * their position i, the explored ids and this unit's weight, and are stored in mAdMap so the
     * next round reuses them.
     */
    public final void fillTasks(List requestInfos, List<TaskRunner.TaskWrapper> list) {
        for (int i = 0; i < requestInfos.size(); ++i) {
            String adUnitId = ((AdUnitInfo) requestInfos.get(i)).getAdUnitId();
            AdLogger.log("Request MaxRewardedAdHelper frequency " + i + ", id = " + adUnitId);
            AdTask existingTask = this.mAdMap.get(adUnitId);
            if (existingTask != null) {
                existingTask.setTag(mTag);
                existingTask.setFloorRevenue(floorRevenue);
                list.add(new TaskRunner.TaskWrapper(existingTask));
                continue;
            }
            // The last configured ad unit id is the fallback one
            boolean fallbackFlag = !this.mAdUnitIds.isEmpty()
                    && adUnitId.equals(this.mAdUnitIds.get(this.mAdUnitIds.size() - 1));

            AdTask adTask = new MaxAdTask(
                adUnitId,
                this.mActivity,
                this.placement,
                i,
                this.mMaxExtraParameterMap,
                this.mInternalAdListener,
                fallbackFlag,
                this.mTag,
                this.mExploredIDs,
                ExploredAdManager.getInstance().getExploredWeight(this.mFloorID, adUnitId),
                this.floorRevenue,
                    this.getPlacementName()
            );
            list.add(new TaskRunner.TaskWrapper(adTask));
            this.mAdMap.put(adUnitId, adTask);
        }
    }

    public final void runRequests(List list) {
        // An empty list returns without starting a TaskRunner, so no task callback runs and no
        // failure is notified.
        if (list.isEmpty()) {
            AdLogger.log("loadAdInternal ids size is 0");
            return;
        }
        int n;
        // Explored mode runs every request at once; otherwise remote config sets how many run in
        // parallel for this count.
        if (this.isOpenExplored()) {
            n = list.size();
        } else {
            n = OxRemoteConfigHelper.getParallelTasks(list.size());
        }
        TaskRunner taskRunner = new TaskRunner(n);
        List<TaskRunner.TaskWrapper> list2 = new ArrayList<TaskRunner.TaskWrapper>();
        this.fillTasks(list, list2);
        taskRunner.run(list2, new TaskRunner.TaskCallback() {

            @Override
            public void onSuccess(AdTask task) {
                AdLogger.log("Task " + task.getTag() + " success\uff0cStop all task " + task.getTag());
                if (task instanceof MaxAdTask) {
                    cacheAd((MaxAdTask) task);
                }
                if (mInternalAdListener != null) {
                    if (task.getMaxAd() != null) {
                        MaxAdWaterfallInfo maxAdWaterfallInfo = task.getMaxAd().getWaterfall();
                        String waterfallNameValue = maxAdWaterfallInfo != null ? maxAdWaterfallInfo.getName() : null;
                        AdLogger.log("Request MaxInterstitialAdHelper onAdLoaded, waterfallName == " + waterfallNameValue);
                        int n = maxAdWaterfallInfo != null ? maxAdWaterfallInfo.getNetworkResponses().size() : -1;
                        long l = maxAdWaterfallInfo != null ? maxAdWaterfallInfo.getLatencyMillis() : -1L;
                        mInternalAdListener.notifyLoaded(
                            task.getAdUnitId(),
                            placement,
                            getDuration(mRequestTimestamp),
                            null,
                            task.getNetworkName(),
                            waterfallNameValue,
                            n,
                            l,
                            task.getCreativeId(),
                            task.getRevenue()
                        );
                    } else {
                        mInternalAdListener.notifyLoaded(
                            task.getAdUnitId(),
                            placement,
                            getDuration(mRequestTimestamp),
                            null,
                            task.getNetworkName(),
                            "",
                            -1,
                            0,
                            task.getCreativeId(),
                            task.getRevenue()
                        );
                    }
                }
                // Only a floor success in explored mode continues. Explored ids already in
                // cachedAds are skipped, and none of the remaining ids equals the floor, so the
                // follow-up round cannot recurse again.
                if (!isOpenExplored() || !mFloorID.equals(task.getAdUnitId())) {
                    return;
                }
                // Floor ad loaded: request the explored ids that are not cached yet
                floorRevenue = task.getRevenue();
                AdLogger.log("mFloorRevenue " + floorRevenue);
                List<String> exploredCopy = new ArrayList<String>(mExploredIDs);
                removeExploredIds(exploredCopy);
                if (exploredCopy.isEmpty()) {
                    return;
                }
                CombinedRewardedAdHelper.this.runRequests(CombinedRewardedAdHelper.this.toRequestItems(exploredCopy));
            }

            @Override
            public void onFailure(AdTask task, String errorMsg) {
                AdLogger.log("Task " + task.getTag() + " error " + errorMsg + " Failed\uff0cLoad next task");
                // In explored mode, a failed floor marks the whole load as failed, because the
                // explored round is only started from a floor success.
                if (isOpenExplored() && mFloorID.equals(task.getAdUnitId())) {
                    isAllFailed = true;
                }
            }

            @Override
            public void onAllTasksFinished(AdTask task, String errorMsg) {
                AdLogger.log("MaxRewardedAdHelper", "Task onAllTasksFinished");
                // Outside explored mode, or when an explored round ends, failure means nothing is
                // cached. A round that ends on the floor keeps the flag set by onFailure.
                if (!isOpenExplored() || mExploredIDs.contains(task.getAdUnitId())) {
                    isAllFailed = cachedAds.isEmpty();
                }
                if (mInternalAdListener != null && isAllFailed) {
                    mInternalAdListener.notifyFailed(
                        task == null ? "" : task.getAdUnitId(),
                        errorMsg,
                        errorMsg,
                        placement,
                        getDuration(mRequestTimestamp)
                    );
                }
                AdLogger.log("isAllFailed : " + isAllFailed);
            }
        });
    }

    public final boolean hasReadySubHelper() {
        // && binds tighter than ||, so this is true when either helper exists and is ready.
        return pangleHelper != null && pangleHelper.isReady()
                || alternateHelper != null && alternateHelper.isReady();
    }

    /**
     * Considers only the MAX cache and the alternate helper, never Pangle. When both are ready,
     * the alternate wins only if its price is strictly above the head ad's revenue, so a tie goes
     * to this helper.
     */
    public final OxRewardedAdHelper pickShowHelper() {
        boolean hasMax = !cachedAds.isEmpty();
        boolean hasAlt = alternateHelper != null && alternateHelper.isReady();
        if (!hasMax && !hasAlt) {
            return null;
        }
        if (hasMax && hasAlt) {
            CachedRewardedAd maxAd = (CachedRewardedAd) cachedAds.get(0);
            return alternateHelper.getHighestPrice() > maxAd.getRevenue()
                    ? alternateHelper
                    : this;
        }
        return !hasMax ? alternateHelper : this;
    }

    /**
     * When both are ready, the alternate wins only on a strictly higher price, so a tie goes to
     * Pangle; null is returned when neither is ready.
     */
    public final OxRewardedAdHelper pickReadyHelper() {
        boolean hasPangle = pangleHelper != null && pangleHelper.isReady();
        boolean hasAlternate = alternateHelper != null && alternateHelper.isReady();
        if (!hasPangle && !hasAlternate) {
            return null;
        }
        if (hasPangle && hasAlternate) {
            return alternateHelper.getHighestPrice() > pangleHelper.getHighestPrice()
                    ? alternateHelper
                    : pangleHelper;
        }
        return hasAlternate ? alternateHelper : pangleHelper;
    }

    /**
     * Gathers the strategy, unit id, reason code, the chosen source and the candidate lists into
     * one showing-reason event.
     */
    public final void trackShowReason(String placementTag, String selectedSource) {
        String strategyValue = OxRemoteConfigHelper.getShowStrategy(this.getPlacementName());
        ShowStrategy strategy = ShowStrategy.fromValue(strategyValue);
        String adUnitId = this.resolveAdUnitId(selectedSource);
        String reasonCode = this.buildReasonCode(strategy, selectedSource);
        AdEventUtil.trackAdShowingReasonEvent(
                "rewarded",
                adUnitId,
                placementTag,
                strategy.getName(),
                reasonCode,
                this.describeSource(selectedSource),
                this.describeCandidates(),
                this.describeCandidatesExcept(strategy, selectedSource),
                this.mTag
        );
    }

    /**
     * Lists each ready source in the fixed order max_main, max_alternate, pangle, and prints them
     * as a list, for example [max_main{id=a,network=n,price=0.5}].
     */
    public final String describeCandidates() {
        List candidates = new ArrayList();
        if (!this.cachedAds.isEmpty()) {
            CachedRewardedAd ad = (CachedRewardedAd) this.cachedAds.get(0);
            candidates.add(this.formatCandidate("max_main", ad.getAdUnitId(), ad.getNetworkName(), ad.getRevenue()));
        }
        if (this.alternateHelper != null && this.alternateHelper.isReady()) {
            candidates.add(this.formatCandidate("max_alternate", this.alternateHelper.getTopAdUnitId(), this.alternateHelper.getTopNetworkName(), this.alternateHelper.getHighestPrice()));
        }
        if (this.pangleHelper != null && this.pangleHelper.isReady()) {
            candidates.add(this.formatCandidate("pangle", this.pangleHelper.getAdUnitId(), this.pangleHelper.getNetworkName(), this.pangleHelper.getHighestPrice()));
        }
        return candidates.toString();
    }

    /**
     * Only the price strategy lists the losing candidates; every other strategy gives "[]".
     */
    public final String describeCandidatesExcept(ShowStrategy strategy, String selectedSource) {
        if (ShowStrategy.STRATEGY_PRICE != strategy) {
            return "[]";
        }
        List candidates = new ArrayList();
        if (!"max_main".equals(selectedSource) && !this.cachedAds.isEmpty()) {
            CachedRewardedAd ad = (CachedRewardedAd) this.cachedAds.get(0);
            candidates.add(this.formatCandidate("max_main", ad.getAdUnitId(), ad.getNetworkName(), ad.getRevenue()));
        }
        if (!"max_alternate".equals(selectedSource) && this.alternateHelper != null && this.alternateHelper.isReady()) {
            candidates.add(this.formatCandidate("max_alternate", this.alternateHelper.getTopAdUnitId(), this.alternateHelper.getTopNetworkName(), this.alternateHelper.getHighestPrice()));
        }
        if (!"pangle".equals(selectedSource) && this.pangleHelper != null && this.pangleHelper.isReady()) {
            candidates.add(this.formatCandidate("pangle", this.pangleHelper.getAdUnitId(), this.pangleHelper.getNetworkName(), this.pangleHelper.getHighestPrice()));
        }
        return candidates.toString();
    }

    /**
     * For max_main this describes currentAd, the ad just shown, not the new cache head; an unknown
     * or unavailable source comes back as its plain name.
     */
    public final String describeSource(String selectedSource) {
        if ("max_main".equals(selectedSource) && this.currentAd != null) {
            return this.formatCandidate("max_main", this.currentAd.getAdUnitId(), this.currentAd.getNetworkName(), this.currentAd.getRevenue());
        }
        if ("max_alternate".equals(selectedSource) && this.alternateHelper != null) {
            return this.formatCandidate("max_alternate", this.alternateHelper.getTopAdUnitId(), this.alternateHelper.getTopNetworkName(), this.alternateHelper.getHighestPrice());
        }
        if ("pangle".equals(selectedSource) && this.pangleHelper != null) {
            return this.formatCandidate("pangle", this.pangleHelper.getAdUnitId(), this.pangleHelper.getNetworkName(), this.pangleHelper.getHighestPrice());
        }
        return selectedSource;
    }

    /**
     * For example, ("pangle", "u", "n", 0.2) gives pangle{id=u,network=n,price=0.2}.
     */
    public final String formatCandidate(String source, String adUnitId, String networkName, double price) {
        return source + "{id=" + adUnitId + ",network=" + networkName + ",price=" + price + "}";
    }

    /**
     * Falls back to this helper's adUnitId when the chosen source has no usable id.
     */
    public final String resolveAdUnitId(String selectedSource) {
        if ("max_main".equals(selectedSource) && this.currentAd != null) {
            return this.currentAd.getAdUnitId();
        }
        if ("max_alternate".equals(selectedSource) && this.alternateHelper != null && !TextUtils.isEmpty(this.alternateHelper.getTopAdUnitId())) {
            return this.alternateHelper.getTopAdUnitId();
        }
        if ("pangle".equals(selectedSource) && this.pangleHelper != null && !TextUtils.isEmpty(this.pangleHelper.getAdUnitId())) {
            return this.pangleHelper.getAdUnitId();
        }
        return this.adUnitId;
    }

    /**
     * Checks run in order, so readiness reasons win over strategy reasons. Readiness is read after
     * the show, once max_main has taken its ad. For example, the price strategy with max_main
     * chosen and Pangle ready gives price_priority_max_win, and pangle chosen while nothing on the
     * MAX side is ready gives pangle_only_ready.
     */
    public final String buildReasonCode(ShowStrategy strategy, String selectedSource) {
        boolean pangleReady = this.pangleHelper != null && this.pangleHelper.isReady();
        boolean maxReady = !this.cachedAds.isEmpty() || this.alternateHelper != null && this.alternateHelper.isReady();
        if ("pangle".equals(selectedSource) && !maxReady) {
            return "pangle_only_ready";
        }
        if (!"pangle".equals(selectedSource) && !pangleReady) {
            return "max_only_ready";
        }
        if (ShowStrategy.STRATEGY_PANGLE == strategy && "pangle".equals(selectedSource)) {
            return "pangle_priority";
        }
        if (ShowStrategy.STRATEGY_PRICE == strategy) {
            return "pangle".equals(selectedSource)
                    ? "price_priority_pangle_win"
                    : "price_priority_max_win";
        }
        return "max_priority";
    }

    /**
     * Returns 0 for a null helper or an empty cache, which any positive Pangle price beats under
     * the price strategy.
     */
    public final double getHelperPrice(OxRewardedAdHelper helper) {
        if (helper instanceof MaxAlternateRewardedAdHelper && this.alternateHelper != null) {
            return this.alternateHelper.getHighestPrice();
        }
        if (helper == this && !this.cachedAds.isEmpty()) {
            return ((CachedRewardedAd) this.cachedAds.get(0)).getRevenue();
        }
        return 0.0d;
    }

    public final void cacheAd(CachedRewardedAd ad) {

        // In the "New" explore cache model an ad with the same unit id replaces the cached one
        if (this.isOpenExplored() && this.mExploredCacheModel.equals("New")) {
            // The index loop uses set so the replaced ad keeps its slot until sortCacheAds
            // reorders the list.
            boolean replaced = false;
            for (int i = 0; i < cachedAds.size(); i++) {
                AdTask cachedAd = (AdTask) cachedAds.get(i);
                if (ad.getAdUnitId().equals(cachedAd.getAdUnitId())) {
                    cachedAds.set(i, ad);
                    AdEventUtil.trackReplaceAdEvent("rewarded", cachedAd.getAdUnitId(), ad.getAdUnitId(), cachedAd.getRevenue(), ad.getRevenue(), mTag, this.mExploredCacheModel, this.mCacheAdSize);
                    replaced = true;
                    AdLogger.log("MaxRewardedAdHelper", "Replaced ad in explore mode: " + ad.getAdUnitId());
                    break;
                }
            }

            if (replaced) {
                this.sortCacheAds(cachedAds);
            } else {
                this.addAd2Cache(ad, this.cachedAds);
            }
        } else {
            this.addAd2Cache(ad, this.cachedAds);
        }
    }
}
