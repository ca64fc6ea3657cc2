/*
 * Loads, caches and shows interstitial ads across a list of ad units. refreshConfig rebuilds
 * adUnitIds from the base list plus remote-config changes; when isCurrentUnitMissing() is true, it
 * instead uses the explore ids followed by the current unit. loadAd takes the ids not yet cached,
 * turns them into (id, format) pairs and runs them through a TaskRunner, whose callbacks put
 * loaded ads into cacheAds and set reloadEnabled. showAd first calls isConnected, which pulls ads
 * from AdCacheManager and drops cached ads that are no longer ready, then shows the head of
 * cacheAds. Ad objects are kept in pendingListeners by id and reused on later loads; the
 * constructor runs refreshConfig so the unit list exists before the first loadAd.
 */
package com.adsdk.core;

import android.app.Activity;
import android.text.TextUtils;

import com.adsdk.android.ads.config.AdFormat;
import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdWaterfallInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Manages interstitial ad loading, caching, and display.
 *
 * <p><b>Core Features:</b></p>
 * <ul>
 *   <li>Parallel loading of several ad units, with the count of parallel tasks taken from remote config</li>
 *   <li>Cache management, replacing a cached ad of the same unit in explore mode</li>
 *   <li>Native-to-Interstitial support: listed unit ids are loaded as native ads</li>
 *   <li>Ad unit ids added or disabled through remote config</li>
 *   <li>Memory limit check before an ad is shown</li>
 * </ul>
 */
public class MaxInterstitialAdHelper extends BaseInterstitialAd {

    // ========== Constants ==========
    private static final String TAG = "MaxInterstitialAdHelper";

    // ========== Ad Management State ==========

    /** Cache storage for loaded and ready-to-display ads */
    public final CopyOnWriteArrayList<BaseBannerAd> cacheAds;

    /** Currently displayed ad instance */
    public BaseBannerAd currentAd;

    /** Comma-separated ad unit ids that are loaded as native ads */
    public volatile String native2InterIds;

    /** Revenue of the last ad loaded for the explore base unit */
    public double revenue = 0.0;

    /**
     * Field initializers such as listener run before this body, and refreshConfig runs last so
     * that adUnitIds, currentUnitId and loadedUnitIds are filled before any load.
     */
    public MaxInterstitialAdHelper(Activity mActivity, String unitId, String sessionId) {
        super(mActivity, unitId, sessionId);
        cacheAds = new CopyOnWriteArrayList<>();
        refreshConfig();
    }

    /**
     * Event listener for ad lifecycle events.
     */
    public final EventTracker listener = new EventTracker() {
        // The four overloads differ only in their parameter lists; this one, which carries a
        // duration and a position, is routed to onAdClicked.
        @Override
        public void trackEvent(String adId, String adLayout, String adPosition, String mediaSource, String sessionId, int duration, String position, double revenue) {
            onAdClicked(adId, adLayout, adPosition, mediaSource, sessionId, duration, position, revenue);
        }

        // The overload with both a load cost and a show cost time is routed to onAdClosed.
        @Override
        public void trackEvent(String adId, String adLayout, String adPosition, String mediaSource, String sessionId, int event, long loadAdCostTime, String impressionId, double revenue, long showAdCostTime) {
            onAdClosed(adId, adLayout, adPosition, mediaSource, sessionId, event, loadAdCostTime, impressionId, revenue, showAdCostTime);
        }

        // The overload with a single cost time and an impression id is routed to onAdDisplayed.
        @Override
        public void trackEvent(String adId, String adLayout, String adPosition, String mediaSource, String sessionId, int event, long costTime, String impressionId, double revenue) {
            onAdDisplayed(adId, adLayout, adPosition, mediaSource, sessionId, event, costTime, impressionId, revenue);
        }

        // The overload that carries a failure reason string is routed to onAdDisplayFailed.
        @Override
        public void trackEvent(String adId, String adLayout, String adPosition, String mediaSource, String sessionId, String loadFailReason, int event, String impressionId, long costTime) {
            onAdDisplayFailed(adId, adLayout, adPosition, mediaSource, sessionId, loadFailReason, event, impressionId, costTime);
        }
    };

    /**
     * Builds the list of ad units to load in the current priority queue.
     *
     * <p>Processing order:</p>
     * <ol>
     *   <li>Copy the configured ad unit ids</li>
     *   <li>Remove units that are already cached</li>
     *   <li>In Explore mode with current unit: keep only current unit</li>
     *   <li>Mark each unit as native or interstitial</li>
     * </ol>
     *
     * @return List of KeyPair objects (id, format) ready for loading
     */
    private List buildPendingIds() {
        // Works on a copy so that removing ids here never changes the configured adUnitIds.
        List ids = new ArrayList(this.adUnitIds);

        // Remove units that are already cached
        removeCachedIds(ids);

        // In Explore mode: only load currently loaded unit
        if (isCurrentUnitMissing() && ids.contains(currentUnitId)) {
            // In explore mode, only the current unit is loaded first; the other explore ids are
            // loaded from onTaskSuccess once it succeeds. Example: adUnitIds [e1, e2, c] with an
            // empty cache gives [c].
            ids.clear();
            ids.add(currentUnitId);
        }

        // Passes native2InterIds so that listed ids get the NATIVE format and all others get
        // INTERSTITIAL.
        return buildAdUnitWrappers(ids, native2InterIds);
    }

    /**
     * Removes cached ad unit IDs from the loading queue.
     */
    private void removeCachedIds(List ids) {
        if (!cacheAds.isEmpty()) {
            for (AdCommonBase adCommonBase : cacheAds) {
                // List.remove(Object) drops the first equal entry and ignores ids that are not in
                // the list.
                ids.remove(adCommonBase.getId());
            }
        }
    }

    /**
     * Filters out ad units marked as disabled in remote config, except the last configured unit.
     */
    public final void removeDisabledInterIds(List mDisableInterIds) {
        // The remote value is a comma-separated id list; when it is empty, nothing is removed.
        String disableInterIds = OxRemoteConfigHelper.getDisableInterIds();
        AdLog.debugTagged(TAG, "OxRemoteConfigHelper DisableInterIds : " + disableInterIds);

        if (!TextUtils.isEmpty(disableInterIds)) {
            String[] disableIds = disableInterIds.split(",");
            for (String id : disableIds) {
                // Empty tokens such as those from "a,,b" are skipped, and the last entry of the
                // field adUnitIds is never removed. Example: config "a,b" with adUnitIds ending in
                // b removes only a.
                if (!TextUtils.isEmpty(id)
                        && !adUnitIds.get(adUnitIds.size() - 1).equals(id)) {
                    mDisableInterIds.remove(id);
                }
            }
        }
    }

    /**
     * Adds priority ad units from remote config to the beginning of the queue.
     */
    public final void addRemoteInterIds(List mAdUnitIds, String mNative2InterIds) {
        String addInterIds = OxRemoteConfigHelper.getAddInterIds();
        AdLog.debugTagged(TAG, "OxRemoteConfigHelper AddInterIds : " + addInterIds);

        if (!TextUtils.isEmpty(addInterIds)) {
            String[] addIds = addInterIds.split(",");
            // Walking backwards while inserting at index 0 keeps the config order at the front.
            // Example: "x,y" on [a] gives [y, a], then [x, y, a]. Ids already present are skipped.
            for (int i = addIds.length - 1; i >= 0; i--) {
                if (!mAdUnitIds.contains(addIds[i])) {
                    mAdUnitIds.add(0, addIds[i]);
                }
            }
        }

        AdLog.debugTagged(TAG, "OxRemoteConfigHelper Native2InterIds : " + mNative2InterIds);
        // Native ids are prepended the same way after the remote ids, so they end up ahead of
        // them.
        if (!TextUtils.isEmpty(mNative2InterIds)) {
            String[] native2InterIds = mNative2InterIds.split(",");
            for (int i = native2InterIds.length - 1; i >= 0; i--) {
                if (!mAdUnitIds.contains(native2InterIds[i])) {
                    mAdUnitIds.add(0, native2InterIds[i]);
                }
            }
        }
    }

    /**
     * Converts raw ID list to KeyPair objects with format identification.
     *
     * @param ids              Raw ad unit ID list
     * @param native2InterIds  IDs that should be treated as native ads
     * @return                 List of KeyPair objects
     */
    public final List buildAdUnitWrappers(List ids, String native2InterIds) {
        List adUnitWrappers = new ArrayList();
        // An empty input returns a fresh empty list, which loadTasks treats as nothing to load.
        if (ids.isEmpty()) {
            return adUnitWrappers;
        }

        for (String id : (List<String>) ids) {
            String adFormat;
            // The check is String.contains on the whole comma-separated value, not a per-token
            // comparison.
            if (!TextUtils.isEmpty(native2InterIds) && native2InterIds.contains(id)) {
                adFormat = AdFormat.NATIVE.name();
            } else {
                adFormat = AdFormat.INTERSTITIAL.name();
            }
            adUnitWrappers.add(new KeyPair(id, adFormat));
        }
        return adUnitWrappers;
    }

    /**
     * Executes parallel loading of the given ad units.
     */
    private void loadTasks(List adUnits) {
        // Returning here starts no tasks, so reloadEnabled keeps the false value that loadAd set.
        if (adUnits.isEmpty()) {
            AdLog.debug("loadAdInternal ids size is 0");
            return;
        }
        AdLog.debug("loadAdInternal ids " + adUnits.size());

        // Configure parallel loading based on mode
        int maxConcurrency;
        // Explore mode runs every unit at once; otherwise remote config picks the limit from the
        // unit count.
        if (isCurrentUnitMissing()) {
            maxConcurrency = adUnits.size();
        } else {
            maxConcurrency = OxRemoteConfigHelper.getParallelTasks(adUnits.size());
        }

        // A new runner is created for each call, including the nested call made from
        // onTaskSuccess.
        TaskRunner executor = new TaskRunner(maxConcurrency);
        List tasks = new ArrayList();
        createTasks(adUnits, tasks);
        executor.execute(tasks, new TaskRunner.TaskCallback() {
            @Override
            public void onTaskSuccess(AdCommonBase result) {
                AdLog.debugTagged(TAG, "Task " + result + "success，Stop all task " + result.getLayers());
                // Clears the id of the last shown ad; showAd sets it again from the ad it takes.
                adId = "";
                // Only BaseBannerAd results enter cacheAds, but every success is still reported by
                // trackLoadSuccess.
                if (result instanceof BaseBannerAd) {
                    addToCache((BaseBannerAd) result);
                }

                trackLoadSuccess(result);
                // When the explore base unit loads, its revenue is stored for createTasks to pass
                // on, and the explore ids not yet cached are loaded, all as interstitials because
                // null is passed as the native list. Example: loadedUnitIds [e1, e2] with e1
                // cached loads only e2.
                if (isCurrentUnitMissing() && currentUnitId.equals(result.getId())) {
                    revenue = result.getRevenue();
                    List ids = new ArrayList(loadedUnitIds);
                    removeCachedIds(ids);
                    // Stops when every explore id is already cached.
                    if(ids.isEmpty()){
                        return;
                    }
                    loadTasks(buildAdUnitWrappers(ids, null));
                }
            }

            @Override
            public void onTaskError(AdCommonBase mAdUnitId, String error) {
                AdLog.debugTagged(TAG, "Task " + mAdUnitId.getLayers() + " error " + error + " Failed，Load next task");
                if (isCurrentUnitMissing() && currentUnitId.equals(mAdUnitId.getId())) {
                    // A failure of the base unit marks the round for reload; onAllTasksFinished
                    // may still overwrite this value.
                    reloadEnabled = true;
                }
            }

            @Override
            public void onAllTasksFinished(AdCommonBase mAdUnitId, String error) {
                AdLog.debug("onAllTasksFinished");
                // In explore mode, reloadEnabled is recomputed only when the finishing id is an
                // explore id; otherwise it keeps the value from onTaskError or loadAd. Outside
                // explore mode, it is true exactly when cacheAds is empty.
                if (isCurrentUnitMissing()) {
                    if (loadedUnitIds.contains(mAdUnitId.getId())) {
                        reloadEnabled = cacheAds.isEmpty();
                    }
                } else {
                    reloadEnabled = cacheAds.isEmpty();
                }
                if (reloadEnabled) {
                    // The same error text fills both reason arguments, and the elapsed time is
                    // measured from lastLoadTime.
                    onAdLoadFailed(mAdUnitId == null ? "" : mAdUnitId.getId(), error, error, pendingUnitId, elapsedSince(lastLoadTime));
                }
                AdLog.debug("isAllFailed : " + reloadEnabled);
            }
        });
    }

    /**
     * Creates task objects for parallel execution, reusing already created ads.
     */
    private void createTasks(List mAdUnitIds, List tasks) {
        for (int i = 0; i < mAdUnitIds.size(); i++) {
            KeyPair id = (KeyPair) mAdUnitIds.get(i);
            String adId = id.getKey();
            // An id that already has an ad object reuses it, refreshing only requestTime and
            // revenue; its position, lastItem flag and ratio stay as they were when it was
            // created.
            AdCommonBase data = (AdCommonBase) pendingListeners.get(adId);
            if (data == null) {
                String format = id.getValue();
                AdLog.debugTagged(TAG, "Add Task MaxInterstitialAdHelper frequency " + i + ", id = " + adId);
                // lastItem is true only for the last configured unit, which is the current unit in
                // explore mode.
                boolean lastItem = !adUnitIds.isEmpty() && adId.equals(adUnitIds.get(adUnitIds.size() - 1));

                AdCommonBase ad;
                // Any format other than INTERSTITIAL, in practice NATIVE from buildAdUnitWrappers,
                // becomes a NativeInterstitialAd.
                if (format.equals(AdFormat.INTERSTITIAL.name())) {
                    // Besides the common arguments, interstitial tasks get the
                    // DynamicConfigManager ratio for (currentUnitId, adId), the stored base
                    // revenue and loadedUnitIds.
                    ad = new MaxInterstitialAdHelper2(
                            adId,
                            activity,
                            pendingUnitId,
                            i,
                            extras,
                            listener,
                            lastItem,
                            requestTime,
                            loadedUnitIds,
                            DynamicConfigManager.getInstance().getRatio(currentUnitId, adId),
                            revenue,
                            getUnitIds());
                } else {
                    ad = new NativeInterstitialAd(
                            adId,
                            activity,
                            pendingUnitId,
                            i,
                            extras,
                            listener,
                            requestTime,
                            getUnitIds());
                }
                // Stored so that the next load of the same id takes the reuse branch below.
                pendingListeners.put(adId, ad);
                tasks.add(new TaskRunner.Task(ad));
            } else {
                data.setRequestTime(requestTime);
                data.setRevenue(revenue);
                tasks.add(new TaskRunner.Task(data));
            }
        }
    }

    /**
     * Tracks ad display failure events with detailed context.
     */
    private void trackShowResult(String id, String error) {

        // Without a MaxAd, the failure is reported with no network, no waterfall and -1 responses.
        if (currentAd == null || currentAd.getMaxAd() == null) {
            onAdDisplayFailed(adId, error, id, null, null, null, -1, null, elapsedSince(lastLoadTime));
            return;
        }
        String waterFall = "";
        String networkName = "";
        String creativeId = "";
        int networkResponsesSize = 0;
        MaxAd ad = currentAd.getMaxAd();
        if (ad != null) {
            MaxAdWaterfallInfo waterfall = ad.getWaterfall();
            if (waterfall != null) {
                // A missing waterfall gives a null name and -1 responses, while network name and
                // creative id still come from the MaxAd.
                waterFall = waterfall.getName();
            } else {
                waterFall = null;
            }
            if (waterfall != null) {
                networkResponsesSize = waterfall.getNetworkResponses().size();
            } else {
                networkResponsesSize = -1;
            }
            networkName = ad.getNetworkName();
            creativeId = ad.getCreativeId();
        }
        onAdDisplayFailed(adId, error, id, null, networkName, waterFall, networkResponsesSize, creativeId, elapsedSince(lastLoadTime));
    }

    /**
     * Tracks successful ad load events with performance metrics.
     */
    private void trackLoadSuccess(AdCommonBase ad) {
        // With a MaxAd, a missing waterfall gives a null name, -1 responses and -1 latency;
        // without a MaxAd, the report uses an empty name, -1 responses and 0 latency.
        if (ad.getMaxAd() != null) {
            MaxAdWaterfallInfo adWaterFallInfo = ad.getMaxAd().getWaterfall();
            String waterFall = null;
            if (adWaterFallInfo != null) {
                waterFall = adWaterFallInfo.getName();
            }
            AdLog.debug("Request MaxInterstitialAdHelper onAdLoaded, waterfallName == " + waterFall);
            int networkResponsesSize = -1;
            if (adWaterFallInfo != null) {
                networkResponsesSize = adWaterFallInfo.getNetworkResponses().size();
            }
            long latencyMillis = -1;
            if (adWaterFallInfo != null) {
                latencyMillis = adWaterFallInfo.getLatencyMillis();
            }
            onAdLoaded(ad.getId(), pendingUnitId, elapsedSince(lastLoadTime), null, ad.getNetworkName(), waterFall, networkResponsesSize,
                    latencyMillis, ad.getCreativeId(), ad.getRevenue());
        } else {
            onAdLoaded(ad.getId(), pendingUnitId, elapsedSince(lastLoadTime), null, ad.getNetworkName(), "", -1,
                    0, ad.getCreativeId(), ad.getRevenue());
        }
    }

    /**
     * 添加广告到缓存中
     *
     * @param ad 要添加到缓存的广告对象
     */
    public final void addToCache(BaseBannerAd ad) {
        // Logs the id, layers and revenue of the incoming ad before it is placed.
        AdLog.debugTagged(TAG, "addAd2Cache " + ad.getId() + " Layers " + ad.getLayers() + ", Revenue == " + ad.getRevenue());

        // 探索模式下替换缓存中的广告
        if (isCurrentUnitMissing() && mediationName.equals("New")) {
            for (int i = 0; i < cacheAds.size(); i++) {
                BaseBannerAd cachedAd = cacheAds.get(i);
                if (ad.getId().equals(cachedAd.getId())) {
                    cacheAds.set(i, ad);
                    // 上报广告替换事件
                    AdEventReporter.reportDeleteReplaceAd(
                            adFormat, cachedAd.getId(), ad.getId(),
                            cachedAd.getRevenue(), ad.getRevenue(),
                            requestTime, mediationName, replaceReportExtra);
                    AdLog.debugTagged(TAG, "Replaced ad in explore mode: " + ad.getId());
                    removeDisabledInterIds(cacheAds);
                    return;
                }
            }
        }

        // 使用默认方式添加到缓存
        addAdToCache(ad, cacheAds);
    }

    /**
     * 加载广告
     */
    @Override
    public void loadAd(String unitId, boolean reload) {
        AdLog.debugTagged(TAG, "loadAdInternal cacheAds size is " + cacheAds.size() + ", isReload : " + reload);

        // The base class runs first; the non-reload branch then resets reloadRequested.
        super.loadAd(unitId, reload);

        // 处理首次加载的特殊逻辑
        if (!reload) {
            // 重置重新加载标志
            reloadRequested = false;

            // 缓存中已有可用广告时上报第一个广告的加载成功
            if (isConnected() && !cacheAds.isEmpty()) {
                BaseBannerAd cachedAd = cacheAds.get(0);
                trackLoadSuccess(cachedAd);
            }
        }

        // 准备加载所需的资源
        pendingUnitId = unitId;
        // Reset so that only the callbacks of this round decide whether a load failure is
        // reported.
        reloadEnabled = false;

        // 构建待加载的广告单元列表
        List pendingUnits = buildPendingIds();

        // 执行实际的加载任务
        loadTasks(pendingUnits);
    }

    /**
     * Refreshes ad unit configuration from remote sources.
     */
    @Override
    public void refreshConfig() {
        super.refreshConfig();

        // Start with the current ad unit ids
        List adUnits = new ArrayList(adUnitIds);
        // Disabled ids are removed from the copy; the last configured unit always survives this
        // step.
        removeDisabledInterIds(adUnits);

        // Load Native 2 Interstitial IDs
        native2InterIds = OxRemoteConfigHelper.getNative2InterIds();

        // When an explore config exists, the last entry of the filtered list is used as the
        // explore base unit.
        String explore = OxRemoteConfigHelper.getExploredConfig(getUnitIds());
        loadedUnitIds.clear();
        if (!TextUtils.isEmpty(explore)) {
            String currentlyLoadedId = (String) adUnits.get(adUnits.size() - 1);
            // currentUnitId and loadedUnitIds change only when DynamicConfigManager accepts the
            // config; otherwise loadedUnitIds stays empty and currentUnitId keeps its previous
            // value.
            if(DynamicConfigManager.getInstance().addConfig(currentlyLoadedId, explore)){
                DynamicConfigManager.getInstance().dumpStatus();
                currentUnitId = currentlyLoadedId;
                loadedUnitIds.addAll(DynamicConfigManager.getInstance().getItemIdsForKey(currentUnitId));
            }
        } else {
            loadedUnitIds.clear();
            currentUnitId = "";
        }

        mediationName = OxRemoteConfigHelper.getIsExploredCacheModel();
        AdLog.debugTagged(TAG, "OxRemoteConfigHelper ExploredCacheModel ，" + mediationName + ", ExploredInterID : " + loadedUnitIds + ", Native2InterIds : " + native2InterIds);

        // Add remote and native interstitial IDs
        addRemoteInterIds(adUnits, native2InterIds);

        AdLog.debugTagged(TAG, "UpdateAdUnitIds ，" + pendingUnitId + ", mAdUnitIds : " + adUnits);

        // Finalize ad unit configuration
        this.adUnitIds.clear();
        // In explore mode, adUnitIds becomes the explore ids followed by the base unit, which
        // keeps the base unit last. Example: [e1, e2] and c give [e1, e2, c].
        if (isCurrentUnitMissing()) {
            this.adUnitIds.addAll(loadedUnitIds);
            this.adUnitIds.add(currentUnitId);
            // Existing ad objects get the new explore ids and ratio, so tasks reused by
            // createTasks match the refreshed config.
            for (String integer : (List<String>) loadedUnitIds) {
                AdCommonBase adCommonBase = (AdCommonBase) pendingListeners.get(integer);
                if (adCommonBase != null) {
                    adCommonBase.setExploreIds(loadedUnitIds);
                    adCommonBase.setRatio(DynamicConfigManager.getInstance().getRatio(currentUnitId, integer));
                }
            }
            AdCommonBase adCommonBase = (AdCommonBase) pendingListeners.get(this.currentUnitId);
            if (adCommonBase != null) {
                adCommonBase.setExploreIds(loadedUnitIds);
                adCommonBase.setRatio(DynamicConfigManager.getInstance().getRatio(currentUnitId, adCommonBase.getId()));
            }
        } else {
            // Outside explore mode, the filtered list with remote and native ids prepended becomes
            // the unit list.
            this.adUnitIds.addAll(adUnits);
        }
    }

    /**
     * 显示广告
     *
     * @param activity 当前Activity
     * @param adId     广告ID
     */
    @Override
    public void showAd(Activity activity, String adId) {
        // 广告未准备好
        if (!isConnected()) {
            // When nothing is ready, the caller is told through onCallbackResult and the failure
            // is tracked with currentAd's details.
            onCallbackResult(adId, "Ad Not Ready");
            trackShowResult(adId, "Ad Not Ready");
            return;
        }

        // 内存限制检查
        if (OxRemoteConfigHelper.isMemoryLimitReached(adFormat)) {
            // At the memory limit, the event is reported and tracked but onCallbackResult is not
            // called.
            AdEventReporter.reportMemoryLimited(adFormat, this.adId, adId, requestTime);
            trackShowResult(adId, "Memory limit reached");
            return;
        }

        // 尝试显示广告
        if (!cacheAds.isEmpty()) {
            AdLog.debugTagged(TAG, "show start,cacheAds size is " + cacheAds.size());

            // 清除错误状态
            onCallbackResult(adId, (String) null);

            // 获取并移除第一个广告
            currentAd = cacheAds.remove(0);
            // Creative id and network name are stored in adLayout and adPosition, which later
            // event reports read.
            this.adId = currentAd.getId();
            adLayout = currentAd.getCreativeId();
            adPosition = currentAd.getNetworkName();
            currentAd.updateRequestTime(requestTime);

            // 调用父类处理显示前的准备
            super.showAd(activity, adId);

            AdLog.debugTagged(TAG, "show end,cacheAds size is " + cacheAds.size() + ", Revenue ==" + currentAd.getRevenue() + ", AdUnitId " + currentAd.getId());

            // 显示广告
            currentAd.showBanner(activity, adId);
        } else {
            // With an empty cache, the shown-ad id is cleared and the caller gets "ad is null".
            this.adId = "";
            onCallbackResult(adId, "ad is null");
        }
    }

    /**
     * 销毁广告资源
     */
    @Override
    public void destroy() {
        // The current ad is destroyed first, then each cached ad, and then the cache is cleared.
        if (currentAd != null) {
            currentAd.destroyBanner();
            currentAd = null;
        }

        for (BaseBannerAd ad : cacheAds) {
            ad.destroyBanner();
        }
        cacheAds.clear();

        // Passing null removes every pending callback and message on the shared main handler, not
        // only those posted by this class.
        HandlerThreads.getInstance().getMainHandler().removeCallbacksAndMessages(null);
        super.destroy();
    }

    /**
     * 检查广告是否已准备好显示
     *
     * @return 如果有有效广告准备好显示，则为true
     */
    @Override
    public boolean isConnected() {
        // 从缓存中获取广告
        List fromCache = AdCacheManager.getInstance().getAds(adFormat.name(), getUnitIds());
        // Each call merges ads that AdCacheManager holds for this format and these units through
        // addToCache, so explore replacement rules apply to them too.
        if (fromCache != null && !fromCache.isEmpty()) {
            for (AdCommonBase data : (List<AdCommonBase>) fromCache) {
                if (data instanceof BaseBannerAd) {
                    addToCache((BaseBannerAd) data);
                }
            }
        }

        // 检查内存中的广告
        if (cacheAds.isEmpty()) {
            return false;
        }

        boolean ready = false;
        List expiredAds = new ArrayList<>();
        List expiredAdIds = new ArrayList<>();

        // Expired ads are collected first and removed afterwards with removeAll;
        // CopyOnWriteArrayList iteration sees a snapshot of the list.
        for (BaseBannerAd ad : cacheAds) {
            if (ad.isReady()) {
                ready = true;
            } else {
                expiredAdIds.add(ad.getId());
                ad.destroyBanner();
                expiredAds.add(ad);
            }
        }

        if (!expiredAds.isEmpty()) {
            cacheAds.removeAll(expiredAds);
            AdEventReporter.reportDeleteExpireAd(adFormat, expiredAdIds.toString(), pendingUnitId,
                    requestTime, cacheAds.size(), expiredAds.size());
        }

        // Returns true when at least one ad is ready; each ad that is not ready has been destroyed
        // and reported along with the count left in the cache.
        return ready;
    }

    /**
     * 处理广告事件
     *
     * @param event     事件名称
     * @param eventInfo 事件信息
     */
    @Override
    public void onAdEvent(String event, String eventInfo) {
        // Each cached ad gets the event, and extras keeps it so ads created later in createTasks
        // receive it through their constructors.
        if (!cacheAds.isEmpty()) {
            for (BaseBannerAd ad : cacheAds) {
                ad.onAdEvent(event, eventInfo);
            }
        }

        extras.put(event, eventInfo);
    }
}
