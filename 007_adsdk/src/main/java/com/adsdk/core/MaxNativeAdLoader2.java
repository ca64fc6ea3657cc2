/*
 * Loads and caches MAX native ads across several ad unit ids, then serves the oldest cached ad
 * when a show is requested. A load builds the list of units without a cached ad, turns it into
 * requests that skip units already loading, and runs one task per unit through a TaskRunner whose
 * callback caches results and reports success or failure. In explore mode, refreshConfig orders
 * the units as the explored-config ids followed by the explored unit. The explored unit is loaded
 * first, and its revenue becomes the floor for a second round over the other ids. The cachedAds
 * list is shared by load, readiness, show, event and destroy paths.
 */
package com.adsdk.core;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdWaterfallInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MaxNativeAdLoader2 extends BaseNativeAd2 {

    /**
     * Loaded native ads waiting to be shown, oldest first. showAd takes index 0, and buildLoadList
     * skips any unit that already has an entry here. A CopyOnWriteArrayList, so iteration does not
     * fail while task callbacks add ads.
     */
    public final CopyOnWriteArrayList cachedAds;
    /**
     * The ad most recently taken from the cache for display. It stays set after showing, so
     * onClosed and destroy can still reach it.
     */
    public BaseNativeAd currentAd;
    /**
     * Listener handed to every MaxNativeAdHelper. Load results arrive through the TaskCallback in
     * loadTasks instead, so onAdLoaded is left empty here. Display failures and clicks are
     * forwarded to the base class.
     */
    public final AdEventListener listener2;
    /**
     * Revenue floor passed to helpers. It starts at zero and is set from the explored unit's
     * revenue once that unit loads in explore mode.
     */
    public double revenue;

    public MaxNativeAdLoader2(Context context, String adFormat, String adId) {
        super(context, adFormat, adId);
        this.cachedAds = new CopyOnWriteArrayList();
        this.revenue = 0.0d;
        this.listener2 = new AdEventListener() {
            @Override
            public void onAdLoaded(String adId, String adType, long timeTaken, String waterfallName, String networkName, String creativeId, int networkResponsesCount, long latency, String impressionId, double revenue) {
            }

            @Override
            public void onAdDisplayFailed(String adId, String adType, String error, String networkName, String creativeId, String waterfallName, int networkResponsesCount, String impressionId, long latency) {
                MaxNativeAdLoader2.super.onAdDisplayFailed(adId, adType, error, networkName, creativeId, waterfallName, networkResponsesCount, impressionId, latency);
            }

            @Override
            public void onAdClicked(String adId, String adType, String waterfallName, String networkName, String creativeId, int networkResponsesCount, String impressionId, double revenue) {
                MaxNativeAdLoader2.super.onAdClicked(adId, adType, waterfallName, networkName, creativeId, networkResponsesCount, impressionId, revenue);
            }
        };
        // Runs once at construction so adUnitIds, currentUnitId and loadedUnitIds are in place
        // before the first loadAd.
        refreshConfig();
    }

    @Override
    public void loadAd(String adId, boolean isRVFBStats) {
        AdLog.debugTagged("MaxNativeAdHelper", "loadAdInternal cacheAds size is " + this.cachedAds.size() + ", isReload : " + isRVFBStats);
        super.loadAd(adId, isRVFBStats);
        // On a fresh (non-reload) request, isConnected first merges ads from AdCacheManager and
        // drops expired ones. If a valid ad remains, success is reported at once with the oldest
        // cached ad, while loading still continues for uncached units.
        if (!isRVFBStats) {
            this.loadReturned = false;
            if (isConnected() && !this.cachedAds.isEmpty()) {
                reportLoadSuccess((BaseNativeAd) this.cachedAds.get(0));
            }
        }
        this.pendingUnitId = adId;
        // Cleared so that only this round's task callbacks decide whether a load failure is
        // reported.
        this.reloadEnabled = false;
        loadTasks(createRequests(buildLoadList()));
    }

    /**
     * Units still needing an ad. Example: adUnitIds [A, B, C] in explore mode with C as
     * currentUnitId and a cached ad from B gives [A, C] after removal, then just [C]. If C already
     * has a cached ad, [A] is returned unchanged.
     */
    public final List buildLoadList() {
        List loadList = new ArrayList(this.adUnitIds);
        removeCachedIds(loadList);
        // In explore mode only the explored unit is requested first
        if (isExploreMode() && loadList.contains(this.currentUnitId)) {
            loadList.clear();
            loadList.add(this.currentUnitId);
        }
        return loadList;
    }

    /**
     * List.remove(Object) removes one occurrence per cached ad, so two cached ads from unit A
     * remove A only once if it was listed twice.
     */
    public final void removeCachedIds(List<String> allIds) {
        if (!this.cachedAds.isEmpty()) {
            Iterator it = this.cachedAds.iterator();
            while (it.hasNext()) {
                allIds.remove(((AdCommonBase) it.next()).getAdUnitId());
            }
        }
    }

    /**
     * Drops any unit whose MaxNativeAdHelper is still loading, so the same unit is never requested
     * twice in parallel. An empty input returns an empty list, and loadTasks then does nothing.
     */
    public final List createRequests(List<String> ids) {
        List<KeyPair> list = new ArrayList();
        if (ids.isEmpty()) {
            return list;
        }
        for (String id : ids) {
            AdCommonBase helper = (AdCommonBase) this.pendingListeners.get(id);
            if (!(helper instanceof MaxNativeAdHelper) || !((MaxNativeAdHelper) helper).isLoading()) {
                list.add(new KeyPair(id, this.adFormat.name()));
            } else {
                AdLog.debugTagged("MaxNativeAdHelper", "Mark for remove " + id + ", Because it is loading");
            }
        }
        return list;
    }

    public final void loadTasks(List<KeyPair> ids) {
        if (ids.isEmpty()) {
            AdLog.debugTagged("MaxNativeAdHelper", "loadAdInternal ids size is 0");
            return;
        }
        AdLog.debugTagged("MaxNativeAdHelper", "loadAdInternal ids " + ids.size());
        // Explore mode runs every request at once. Otherwise the remote config chooses how many
        // tasks run in parallel for this many ids.
        TaskRunner runner = new TaskRunner(isExploreMode() ? ids.size() : OxRemoteConfigHelper.getParallelTasks(ids.size()));
        List<Task> tasks = new ArrayList();
        addTasks(ids, tasks);
        runner.execute(tasks, new TaskCallback() {
            @Override
            public void onTaskSuccess(AdCommonBase baseAdLoader) {
                AdLog.debugTagged("MaxNativeAdHelper", "Task " + baseAdLoader + "success，" + "Stop all task " + baseAdLoader.getLayer());
                // Clears the base adId after any task succeeds; showAd sets it again to the unit
                // of the ad it shows.
                MaxNativeAdLoader2.this.adId = "";
                if (baseAdLoader instanceof BaseNativeAd) {
                    MaxNativeAdLoader2.this.cacheAd((BaseNativeAd) baseAdLoader);
                }
                MaxNativeAdLoader2.this.reportLoadSuccess(baseAdLoader);
                // Once the explored unit has loaded, its revenue becomes the floor for the remaining units
                if (MaxNativeAdLoader2.this.isExploreMode() && MaxNativeAdLoader2.this.currentUnitId.equals(baseAdLoader.getAdUnitId())) {
                    MaxNativeAdLoader2.this.revenue = baseAdLoader.getRevenue();
                    List<String> remaining = new ArrayList(MaxNativeAdLoader2.this.loadedUnitIds);
                    MaxNativeAdLoader2.this.removeCachedIds(remaining);
                    if (!remaining.isEmpty()) {
                        MaxNativeAdLoader2.this.loadTasks(MaxNativeAdLoader2.this.createRequests(remaining));
                    }
                }
            }

            @Override
            public void onAllTasksFinished(AdCommonBase baseAdLoader, String error) {
                AdLog.debug("onAllTasksFinished");
                // In explore mode the flag is only recomputed when the finishing loader belongs to
                // loadedUnitIds, the second round. For the explored unit's own round it keeps the
                // value set by onTaskFailed, or the false set in loadAd.
                if (!MaxNativeAdLoader2.this.isExploreMode() || (baseAdLoader != null && MaxNativeAdLoader2.this.loadedUnitIds.contains(baseAdLoader.getAdUnitId()))) {
                    MaxNativeAdLoader2.this.reloadEnabled = MaxNativeAdLoader2.this.cachedAds.isEmpty();
                }
                if (MaxNativeAdLoader2.this.reloadEnabled) {
                    String tagId = "";
                    if (baseAdLoader != null) {
                        tagId = baseAdLoader.getAdUnitId();
                    }
                    // Reports a failure when no ad was cached, or when the explored unit failed.
                    // The unit id is empty when no loader is supplied.
                    MaxNativeAdLoader2.super.onAdLoadFailed(tagId, error, error, MaxNativeAdLoader2.this.pendingUnitId, MaxNativeAdLoader2.this.elapsedSince(MaxNativeAdLoader2.this.lastLoadTime));
                }
                AdLog.debug("isAllFailed : " + MaxNativeAdLoader2.this.reloadEnabled);
            }

            @Override
            public void onTaskFailed(AdCommonBase baseAdLoader, String error) {
                AdLog.debugTagged("MaxNativeAdHelper", "Task " + baseAdLoader.getLayer() + " error " + error + " Failed，" + "Load next task");
                // Only the explored unit's failure marks the round as failed; other unit failures
                // just let the runner move on to the next task.
                if (MaxNativeAdLoader2.this.isExploreMode() && MaxNativeAdLoader2.this.currentUnitId.equals(baseAdLoader.getAdUnitId())) {
                    MaxNativeAdLoader2.this.reloadEnabled = true;
                }
            }
        });
    }

    /**
     * Each unit gets one helper stored in pendingListeners and reused on later loads. The loop
     * index i is passed to a newly created helper as its position in this request list.
     */
    public final void addTasks(List<KeyPair> ids, List<Task> tasks) {
        int i = 0;
        while (i < ids.size()) {
            MaxNativeAdHelper existAd;
            Task task;
            String tagId = ((KeyPair) ids.get(i)).getKey();
            AdCommonBase helper = (AdCommonBase) this.pendingListeners.get(tagId);
            if (helper == null) {
                String formatName = ((KeyPair) ids.get(i)).getValue();
                AdLog.debugTagged("MaxNativeAdHelper", "Add Task frequency " + i + ", id = " + tagId);
                boolean isLast = false;
                if (!this.adUnitIds.isEmpty()) {
                    isLast = tagId.equals((String) this.adUnitIds.get(this.adUnitIds.size() - 1));
                }
                // The ratio comes from DynamicConfigManager for the pair of explored unit and this
                // unit. The helper shares loadedUnitIds and extras with this loader.
                existAd = new MaxNativeAdHelper(tagId, this.context, this.pendingUnitId, i, this.extras, this.listener2, this.requestTime, this.loadedUnitIds, DynamicConfigManager.getInstance().getRatio(this.currentUnitId, tagId), this.revenue, getUnitIds());
                this.pendingListeners.put(tagId, existAd);
                task = new Task(existAd);
            } else {
                // A reused helper is marked loading before its task starts, so a concurrent
                // createRequests call skips it. It also receives this round's request time and
                // revenue floor.
                if (helper instanceof MaxNativeAdHelper) {
                    existAd = (MaxNativeAdHelper) helper;
                    existAd.setLoading(true);
                }
                helper.setRequestTime(this.requestTime);
                helper.setRevenueFloor(this.revenue);
                task = new Task(helper);
            }
            tasks.add(task);
            i++;
        }
    }

    @Override
    public void refreshConfig() {
        super.refreshConfig();
        // Copies the ids left by super.refreshConfig, so they can be restored when explore mode is
        // off.
        List copyAdUnitIds = new ArrayList(this.adUnitIds);
        String exploredIds = OxRemoteConfigHelper.getExploredConfig(getUnitIds());
        this.loadedUnitIds.clear();
        if (TextUtils.isEmpty(exploredIds)) {
            this.loadedUnitIds.clear();
            this.currentUnitId = "";
        } else {
            // The last configured unit is the one being explored
            String curUnitId = (String) copyAdUnitIds.get(copyAdUnitIds.size() - 1);
            // currentUnitId and loadedUnitIds are only taken from the config when
            // DynamicConfigManager accepts it.
            if (DynamicConfigManager.getInstance().addConfig(curUnitId, exploredIds)) {
                DynamicConfigManager.getInstance().dumpStatus();
                this.currentUnitId = curUnitId;
                this.loadedUnitIds.addAll(DynamicConfigManager.getInstance().getItemIdsForKey(this.currentUnitId));
            }
        }
        // mediationName holds the explore cache model; cacheAd replaces ads in place only when it
        // equals "New".
        this.mediationName = OxRemoteConfigHelper.getIsExploredCacheModel();
        AdLog.debugTagged("MaxNativeAdHelper", "OxRemoteConfigHelper ExploredCacheModel，" + this.mediationName + ", ExploredInterID : " + this.loadedUnitIds);
        this.adUnitIds.clear();
        AdCommonBase helper;
        // In explore mode the unit list becomes the explored ids followed by the explored unit
        // last. Existing helpers are updated so their explored ids and ratios match the new
        // config.
        if (isExploreMode()) {
            this.adUnitIds.addAll(this.loadedUnitIds);
            this.adUnitIds.add(this.currentUnitId);
            for (String loadedUnitId : (List<String>) this.loadedUnitIds) {
                helper = (AdCommonBase) this.pendingListeners.get(loadedUnitId);
                if (helper != null) {
                    helper.setExploredUnitIds(this.loadedUnitIds);
                    helper.setRatio(DynamicConfigManager.getInstance().getRatio(this.currentUnitId, loadedUnitId));
                }
            }
            helper = (AdCommonBase) this.pendingListeners.get(this.currentUnitId);
            if (helper != null) {
                helper.setExploredUnitIds(this.loadedUnitIds);
                helper.setRatio(DynamicConfigManager.getInstance().getRatio(this.currentUnitId, helper.getAdUnitId()));
                return;
            }
            return;
        }
        // Outside explore mode the configured unit list is restored unchanged.
        this.adUnitIds.addAll(copyAdUnitIds);
    }

    /**
     * Pulls the waterfall name, network response count and latency from the MaxAd when available.
     * Without a waterfall the count and latency are -1; without a MaxAd they are -1 and 0 with an
     * empty waterfall name.
     */
    public final void reportLoadSuccess(AdCommonBase result) {
        if (result.getMaxAd() != null) {
            MaxAdWaterfallInfo waterFallInfo = result.getMaxAd().getWaterfall();
            String str = null;
            if (waterFallInfo != null) {
                str = waterFallInfo.getName();
            }
            AdLog.debugTagged("MaxNativeAdHelper", this.adId + " onAdLoaded, waterfallName == " + str);
            int refreshNetworkCount = -1;
            long latency = -1;
            if (waterFallInfo != null) {
                refreshNetworkCount = waterFallInfo.getNetworkResponses().size();
            }
            if (waterFallInfo != null) {
                latency = waterFallInfo.getLatencyMillis();
            }
            super.onAdLoaded(result.getAdUnitId(), this.pendingUnitId, elapsedSince(this.lastLoadTime), null, result.getNetworkName(), str, refreshNetworkCount, latency, result.getCreativeId(), result.getRevenue());
            return;
        }
        super.onAdLoaded(result.getAdUnitId(), this.pendingUnitId, elapsedSince(this.lastLoadTime), null, result.getNetworkName(), "", -1, 0L, result.getCreativeId(), result.getRevenue());
    }

    @Override
    public boolean isConnected() {
        // Despite the name, this refreshes the local cache: ads held by AdCacheManager for this
        // format and these units are added through cacheAd. It returns true only if at least one
        // cached ad is still valid.
        List<AdCommonBase> localAds = AdCacheManager.getInstance().getAds(this.adFormat.name(), getUnitIds());
        if (!(localAds == null || localAds.isEmpty())) {
            for (AdCommonBase ad : localAds) {
                if (ad instanceof BaseNativeAd) {
                    cacheAd((BaseNativeAd) ad);
                }
            }
        }
        if (this.cachedAds.isEmpty()) {
            return false;
        }
        // Invalid ads are collected first and removed in one call. The report then gives the
        // remaining cache size and how many were removed.
        List<BaseNativeAd> removeAds = new ArrayList<>();
        List<String> removeLoadUnitId = new ArrayList<>();
        boolean isConnected = false;
        Iterator it = this.cachedAds.iterator();
        while (it.hasNext()) {
            BaseNativeAd ad2 = (BaseNativeAd) it.next();
            if (ad2.isValid()) {
                isConnected = true;
            } else {
                removeLoadUnitId.add(ad2.getAdUnitId());
                removeAds.add(ad2);
            }
        }
        if (!removeAds.isEmpty()) {
            this.cachedAds.removeAll(removeAds);
            AdEventReporter.reportDeleteExpireAd(this.adFormat, removeLoadUnitId.toString(), this.pendingUnitId, this.requestTime, this.cachedAds.size(), removeAds.size());
        }
        return isConnected;
    }

    public final void cacheAd(BaseNativeAd ad) {
        AdLog.debugTagged("MaxNativeAdHelper", "addAd2Cache " + ad.getAdUnitId() + " Layers " + ad.getLayer() + ", Revenue == " + ad.getRevenue());
        // Outside explore mode, or with a model other than "New", the ad goes through
        // addAdToCache. Otherwise at most one ad per unit is kept, and the newer ad takes the
        // older one's position.
        if (!isExploreMode() || !this.mediationName.equals("New")) {
            addAdToCache(ad, this.cachedAds);
        } else {
            // A newer ad from the same unit replaces the cached one
            for (int i = 0; i < this.cachedAds.size(); i++) {
                BaseNativeAd exploredAd = (BaseNativeAd) this.cachedAds.get(i);
                if (ad.getAdUnitId().equals(exploredAd.getAdUnitId())) {
                    this.cachedAds.set(i, ad);
                    AdEventReporter.reportDeleteReplaceAd(this.adFormat, exploredAd.getAdUnitId(), ad.getAdUnitId(), exploredAd.getRevenue(), ad.getRevenue(), this.requestTime, this.mediationName, this.cacheSize);
                    AdLog.debugTagged("MaxNativeAdHelper", "Replaced ad in explore mode: " + ad.getAdUnitId());
                    return;
                }
            }
            addAdToCache(ad, this.cachedAds);
        }
    }

    @Override
    public boolean isReadyToShow() {
        this.loadReturned = false;
        // Checks only units that have no cached ad yet. It returns true if any of their helpers is
        // still loading, and false when every unit already has a cached ad.
        List allIds = buildLoadList();
        if (allIds == null || allIds.isEmpty()) {
            return false;
        }
        Iterator it = allIds.iterator();
        while (it.hasNext()) {
            AdCommonBase helper = (AdCommonBase) this.pendingListeners.get((String) it.next());
            if (helper instanceof MaxNativeAdHelper) {
                if (((MaxNativeAdHelper) helper).isLoading()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void showAd(ViewGroup container, String adId) {
        // A show needs either a view binder or a container view to lay out the native ad.
        if (this.viewBinder == null && this.adContainerView == null) {
            onCallbackResult(adId, "ViewBinder not set");
            reportShow(adId, "ViewBinder not set");
            return;
        }
        String error = "";
        if (container == null) {
            onCallbackResult(adId, "Ad Container Not Found");
            reportShow(adId, "Ad Container Not Found");
        } else if (OxRemoteConfigHelper.isMemoryLimitReached(this.adFormat)) {
            AdEventReporter.reportMemoryLimited(this.adFormat, this.adId, adId, this.requestTime);
            reportShow(adId, "Memory limit reached");
        } else {
            if (!this.cachedAds.isEmpty()) {
                AdLog.debugTagged("MaxNativeAdHelper", "get cache,cacheAds size is " + this.cachedAds.size());
                // Removes the oldest cached ad. If the cache is empty, currentAd keeps the
                // previously shown ad and that ad is shown again.
                this.currentAd = (BaseNativeAd) this.cachedAds.remove(0);
                this.adLayout = this.currentAd.getCreativeId();
                this.adPosition = this.currentAd.getNetworkName();
                this.currentAd.setShowRequestTime(this.requestTime);
            }
            if (this.currentAd != null) {
                super.showAd(container, adId);
                // Binding and container setup happen after super.showAd and before showNative
                // renders into the container.
                if (this.viewBinder != null) {
                    this.currentAd.bindView(this.viewBinder);
                }
                if (this.adContainerView != null) {
                    this.currentAd.setContainerView(this.adContainerView);
                }
                this.adId = this.currentAd.getAdUnitId();
                AdLog.debugTagged("MaxNativeAdHelper", "show end,cacheAds size is " + this.cachedAds.size() + ", Revenue ==" + this.currentAd.getRevenue() + ", AdUnitId " + this.currentAd.getAdUnitId());
                AdEventReporter.reportAdShowSimple(this.adFormat, getUnitIds(), adId, null, elapsedSince(this.showStartTime), this.currentAd.isValid(), this.requestTime, this.lastError);
                this.currentAd.showNative(container, adId);
                return;
            }
            // Reached only when nothing was ever cached or shown.
            this.adId = "";
            error = "ad is null";
            onCallbackResult(adId, error);
        }
    }

    private void reportShow(String adId, String error) {
        // Without a current ad or its MaxAd, the failure is reported with nulls and a -1 network
        // count. Otherwise network, creative and waterfall details are taken from the MaxAd.
        if (this.currentAd == null || this.currentAd.getMaxAd() == null) {
            super.onAdDisplayFailed(this.adId, error, adId, null, null, null, -1, null, elapsedSince(this.lastLoadTime));
            return;
        }
        int refreshNetworkCount = 0;
        MaxAd maxAd = this.currentAd.getMaxAd();
        String networkName = "";
        String creativeId = "";
        String waterfallName = "";
        if (maxAd != null) {
            MaxAdWaterfallInfo waterFallInfo = maxAd.getWaterfall();
            if (waterFallInfo != null) {
                waterfallName = waterFallInfo.getName();
            } else {
                waterfallName = null;
            }
            if (waterFallInfo != null) {
                refreshNetworkCount = waterFallInfo.getNetworkResponses().size();
            } else {
                refreshNetworkCount = -1;
            }
            networkName = maxAd.getNetworkName();
            creativeId = maxAd.getCreativeId();
        }
        super.onAdDisplayFailed(this.adId, error, adId, null, networkName, waterfallName, refreshNetworkCount, creativeId, elapsedSince(this.lastLoadTime));
    }

    @Override
    public void onAdEvent(String event, String uId) {
        if (!this.cachedAds.isEmpty()) {
            Iterator it = this.cachedAds.iterator();
            while (it.hasNext()) {
                ((BaseNativeAd) it.next()).onNativeEvent(event, uId);
            }
        }
        // The event is also kept in extras, which addTasks passes to newly created helpers.
        this.extras.put(event, uId);
    }

    @Override
    public void onClosed() {
        if (this.currentAd != null) {
            // Readies the shown ad's view again after close, so it can be reused if no fresh ad is
            // cached.
            this.currentAd.prepareView();
        }
    }

    @Override
    public void destroy() {
        if (this.currentAd != null) {
            this.currentAd.destroyNative();
            this.currentAd = null;
        }
        Iterator it = this.cachedAds.iterator();
        while (it.hasNext()) {
            ((BaseNativeAd) it.next()).destroyNative();
        }
        this.cachedAds.clear();
        // A null token removes every pending callback and message on the shared main handler, not
        // just those posted by this loader.
        HandlerThreads.getInstance().getMainHandler().removeCallbacksAndMessages(null);
        super.destroy();
    }
}
