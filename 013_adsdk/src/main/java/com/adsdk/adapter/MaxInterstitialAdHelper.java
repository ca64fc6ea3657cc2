/*
 * Manages interstitial ads for one placement. It loads several ad unit ids in parallel into
 * cacheAds and, when enabled, also loads an alternate helper and a Pangle adapter, then picks one
 * of these sources to show. The constructor runs updateRemoteConfig, which rebuilds mAdUnitIds
 * from remote settings. One such setting is an explored mode: a floor id loads alone first, and
 * its success triggers loading of the explored ids with its revenue as a floor. loadAdInternal
 * drives startLoading, whose task callbacks fill cacheAds and report loads and failures through
 * mInternalAdListener. isReady refreshes and purges the cache before showAd compares the sources
 * by remote show strategy and price.
 */
package com.adsdk.adapter;

import android.app.Activity;
import android.text.TextUtils;

import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.interstitial.InterstitialAdListener;
import com.adsdk.android.ads.interstitial.OxInterstitialAdHelper;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdWaterfallInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 展示的路径：
 * 首先判断 Max 缓存 -> 判断 Alternate 优先级（如果可用） -> 判断 Pangle 优先级（如果可用） -> 比较价格 -> 选择最高价 -> 执行展示
 * 三方广告的展示立即返回
 */
public class MaxInterstitialAdHelper extends OxInterstitialAdHelper {
        public final CopyOnWriteArrayList<AdAdapter> cacheAds = new CopyOnWriteArrayList<>(); // 只有这里存广告
        public AdAdapter currentAd;// 保存当前正在展示或准备展示的广告
    //Pangle三方广告
    public PangleInterstitialAdapter pangleAd;
    /**
     * Fallback helper built lazily by loadAlternateAd from mAlternateIDs and cleared by destroyAd.
     * When ready, it competes on price with the head of cacheAds in getBestReadyHelper.
     */
    public AlternateInterstitialAdHelper alternateAd;

    /**
     * Revenue of the last successful floor-id load in explored mode, 0.0 until then. createTasks
     * hands it to new tasks and to reused ones.
     */
    public double floorRevenue = 0.0d;
    /**
     * Single unit id taken from the part after the colon of the remote native-to-interstitial
     * setting. It is passed to every InterstitialNativeAdAdapter that createTasks builds.
     */
    public volatile String native2InterAdUnitId;
    /**
     * Part before the colon of that setting. createAdInfos tests ids against it to pick the native
     * task type, and addConfiguredIds splits it on commas and prepends those ids. Both volatile
     * fields keep their old values when the setting is empty or malformed.
     */
    public volatile String native2InterIds;

    /**
     * Remote config is applied during construction, so mAdUnitIds, the floor id and the
     * third-party ids are already set before the first load.
     */
    public MaxInterstitialAdHelper(Activity activity, String adUnitId) {
        super(activity, adUnitId);
        updateRemoteConfig();
    }

    /**
     * Creates the Pangle adapter once, giving it the public ad listener and a callback that
     * forwards loads to mInternalAdListener. It starts a load only when the adapter is neither
     * ready nor loading, so repeated calls don't stack requests. It does nothing while Pangle
     * bidding is off or there is no activity.
     */
    public final void loadPangleAd(String placement) {
        if (!isOpenPangleBidding() || mActivity == null) {
            return;
        }
        if (pangleAd == null) {
            final PangleInterstitialAdapter adapter = new PangleInterstitialAdapter(mActivity, mPangleID);
            pangleAd = adapter;
            pangleAd.setAdListener(mAdListener);
            adapter.setCallback(new PangleInterstitialAdapter.InterstitialCallback() {
                @Override
                public void onAdLoaded(AdAdapter ad) {
                    // A third-party load has no waterfall, so the report sends an empty waterfall
                    // name, -1 responses and 0 latency. The placement comes from mLoadPlacement,
                    // not from the placement argument.
                    if (mInternalAdListener != null) {
                        mInternalAdListener.onAdLoaded(ad.getAdUnitId(), mLoadPlacement,
                                getDuration(mRequestTimestamp), null,
                                ad.getNetworkName(), "", -1, 0L, ad.getCreativeId(), ad.getRevenue());
                    }
                }

                @Override
                public void onAdLoadFailed(String adError, String error) {
                    AdLog.log("MaxInterstitialAdHelper", "pangle load finished with error: " + error);
                }
            });
        }
        if (!pangleAd.isReady() && !pangleAd.isLoading()) {
            pangleAd.loadAd(placement);
        }
    }

    /**
     * Builds the id list for one load round. Example: mAdUnitIds [A, B, F] with A already cached
     * gives [B, F]. In explored mode with floor F still in the list, this shrinks to [F], so only
     * the floor loads first.
     */
    public final List<AdUnitInfo> getLoadIdList() {
        List<String> adUnitIds = new ArrayList<>(mAdUnitIds);
        removeCachedIds(adUnitIds);
        if (isOpenExplored() && adUnitIds.contains(mFloorID)) {
            adUnitIds.clear();
            adUnitIds.add(mFloorID);
        }
        return createAdInfos(adUnitIds, native2InterIds);
    }

    /**
     * Removes from the given list every id that already has an ad waiting in cacheAds, so a round
     * doesn't request a unit that is already filled. List.remove(Object) drops only the first
     * match.
     */
    public final void removeCachedIds(List<String> adUnitIds) {
        if (!cacheAds.isEmpty()) {
            for (AdAdapter adUnitId : cacheAds) {
                adUnitIds.remove(adUnitId.getAdUnitId());
            }
        }
    }

    /**
     * Expects "ids:unitId". Example: "a,b:n1" sets native2InterIds to "a,b" and
     * native2InterAdUnitId to "n1". Any other number of colon-separated parts leaves both fields
     * unchanged.
     */
    public final void parseNative2InterIds() {
        String native2Inter = OxRemoteConfigHelper.getNative2InterIds();
        if (TextUtils.isEmpty(native2Inter)) {
            return;
        }
        String[] split = native2Inter.split(":");
        if (split.length == 2) {
            native2InterIds = split[0];
            native2InterAdUnitId = split[1];
        }
    }

    /**
     * Removes remotely disabled ids from the working copy, but the last id of mAdUnitIds is always
     * kept. Example: [A, B, C] with "A,C" disabled gives [B, C]. This reads the last element only
     * when the setting is non-empty, and then needs mAdUnitIds to be non-empty.
     */
    public final void removeDisabledIds(List<String> adUnitIds) {
        String disableInterIds = OxRemoteConfigHelper.getDisableInterIds();
        AdLog.log("MaxInterstitialAdHelper", "OxRemoteConfigHelper DisableInterIds : " + disableInterIds);
        if (!TextUtils.isEmpty(disableInterIds)) {
            String[] ids = disableInterIds.split(",");
            for (String disableId : ids) {
                // 最后一个配置的 id 不会被禁用
                if (!TextUtils.isEmpty(disableId) && !mAdUnitIds.get(mAdUnitIds.size() - 1).equals(disableId)) {
                    adUnitIds.remove(disableId);
                }
            }
        }
    }

    /**
     * Prepends remotely added ids and then native ids, skipping any already present. Walking each
     * array backwards while inserting at index 0 keeps the configured order. Example: [C] plus
     * "A,B" goes to [B, C], then [A, B, C].
     */
    public final void addConfiguredIds(List<String> adUnitIds, String native2Inter) {
        String addInterIds = OxRemoteConfigHelper.getAddInterIds();
        {
            AdLog.log("MaxInterstitialAdHelper", "OxRemoteConfigHelper AddInterIds : " + addInterIds);
            if (!TextUtils.isEmpty(addInterIds)) {
                String[] ids = addInterIds.split(",");
                for (int i = ids.length - 1; i >= 0; i--) { // 逆序插入到最前面，保持配置中的顺序
                    if (!adUnitIds.contains(ids[i])) {
                        adUnitIds.add(0, ids[i]);
                    }
                }
            }
        }
        {
            // This block runs second, so native ids end up in front of the added ids.
            AdLog.log("MaxInterstitialAdHelper", "OxRemoteConfigHelper Native2InterIds : " + native2Inter);
            if (!TextUtils.isEmpty(native2Inter)) {
                String[] ids = native2Inter.split(",");
                for (int i = ids.length - 1; i >= 0; i--) { // 逆序插入到最前面，保持配置中的顺序
                    if (!adUnitIds.contains(ids[i])) {
                        adUnitIds.add(0, ids[i]);
                    }
                }
            }
        }
    }

    /**
     * Pairs each id with a task type. The native test is a substring check on the raw native2Inter
     * string, not on its split parts. A null or empty native2Inter makes every entry
     * "interstitial".
     */
    public final List<AdUnitInfo> createAdInfos(List<String> adUnitIds, String native2Inter) {
        List<AdUnitInfo> taskWrappers = new ArrayList<>();

        if (adUnitIds.isEmpty()) {
            return taskWrappers;
        }

        for (String adUnitId : adUnitIds) {
            String type = TextUtils.isEmpty(native2Inter) || !native2Inter.contains(adUnitId)
                    ? "interstitial" : "native";
            taskWrappers.add(new AdUnitInfo(adUnitId, type));
        }
        return taskWrappers;
    }

    /**
     * Runs one load round. createTasks turns the ids into tasks, and TaskRunner executes them with
     * the callback below. That callback caches winners, reports to mInternalAdListener and, in
     * explored mode, chains a second round after the floor succeeds. An empty list returns at
     * once, with no failure report.
     */
    public final void startLoading(final List<AdUnitInfo> ids) {
        if (ids.isEmpty()) {
            AdLog.log("loadAdInternal ids size is 0");
            return;
        }
        AdLog.log("loadAdInternal ids " + ids.size());
        // Explored mode runs every id at once; otherwise the remote config decides how many tasks
        // run in parallel for this list size.
        TaskRunner taskRunner = new TaskRunner(
                isOpenExplored()
                        ? ids.size()
                        : OxRemoteConfigHelper.getParallelTasks(ids.size())
        );
        List<TaskRunner.TaskWrapper> taskWrappers = new ArrayList<>();
        createTasks(ids, taskWrappers);

        taskRunner.run(taskWrappers, new TaskRunner.TaskCallback() {
            @Override
            public void onTaskSuccess(AdTask task) {
                AdLog.log("MaxInterstitialAdHelper", "Task " + task + "success，Stop all task " + task.getLayer());

                // Only AdAdapter tasks enter the cache, but the load is reported below either way.
                if (task instanceof AdAdapter) {
                    addAdToCache((AdAdapter) task);
                }

                if (mInternalAdListener != null) {
                    if (task.getMaxAd() != null) {
                        // The waterfall supplies its name, response count and latency for the
                        // report. Without one, -1 is sent for both numbers.
                        MaxAdWaterfallInfo waterfall = task.getMaxAd().getWaterfall();
                        String networkName = null;
                        if (waterfall != null) {
                            networkName = waterfall.getName();
                        }
                        AdLog.log("Request MaxInterstitialAdHelper onAdLoaded, waterfallName == " + networkName);
                        mInternalAdListener.onAdLoaded(
                                task.getAdUnitId(),
                                placement,
                                getDuration(mRequestTimestamp),
                                null,
                                task.getNetworkName(),
                                networkName,
                                waterfall != null ? waterfall.getNetworkResponses().size() : -1,
                                waterfall != null ? waterfall.getLatencyMillis() : -1L,
                                task.getCreativeId(),
                                task.getRevenue()
                        );
                    } else {
                        mInternalAdListener.onAdLoaded(
                                task.getAdUnitId(),
                                placement,
                                getDuration(mRequestTimestamp),
                                null,
                                task.getNetworkName(),
                                "",
                                -1,
                                0L,
                                task.getCreativeId(),
                                task.getRevenue()
                        );
                    }
                }
                // A success of the floor id records its revenue as floorRevenue. It then loads the
                // explored ids that are not already cached, all typed as interstitial since null
                // is passed for the native list. If every explored id is cached, nothing more
                // loads.
                if (isOpenExplored() && mFloorID.equals(task.getAdUnitId())) {
                    floorRevenue = task.getRevenue();
                    List<String> saved = new ArrayList<>(mExploredIDs);
                    removeCachedIds(saved);
                    if (saved.isEmpty()) {
                        return;
                    }
                    // This nested round uses a new TaskRunner with the same callback logic, and
                    // its tasks receive the updated floorRevenue through createTasks.
                    startLoading(createAdInfos(saved, null));
                }
            }

            @Override
            public void onTaskFailed(AdTask task, String error) {
                AdLog.log("MaxInterstitialAdHelper", "Task " + task.getLayer() + " error " + error + " Failed，Load next task");
                // In explored mode a floor failure marks the round failed, because the explored
                // ids load only after the floor succeeds.
                if (isOpenExplored()) {
                    if (mFloorID.equals(task.getAdUnitId())) {
                        isAllFailed = true;
                    }
                }
            }

            @Override
            public void onAllTasksFinished(AdTask task, String error) {
                AdLog.log("onAllTasksFinished");
                // Outside explored mode, when no task is given, or when the finishing task is an
                // explored id, failure means the cache is still empty. Otherwise the flag set by
                // onTaskFailed for the floor stands.
                if (!isOpenExplored() || task == null || mExploredIDs.contains(task.getAdUnitId())) {
                    isAllFailed = cacheAds.isEmpty();
                }
                // Failure is reported only when isAllFailed is true. An empty unit id is sent when
                // no task is given.
                if (mInternalAdListener != null && isAllFailed) {
                    mInternalAdListener.onAdLoadFailed(
                            task == null ? "" : task.getAdUnitId(),
                            error,
                            error,
                            placement,
                            getDuration(mRequestTimestamp)
                    );
                }
                AdLog.log("isAllFailed : " + isAllFailed);
            }
        });
    }

    /**
     * Reuses the task stored in mAdMap for each id, and builds and stores a new one only the first
     * time an id is seen, so each id keeps one task across rounds.
     */
    public final void createTasks(List<AdUnitInfo> ids, List<TaskRunner.TaskWrapper> taskWrappers) {
        for (int i = 0; i < ids.size(); i++) {
            AdUnitInfo adInfo = ids.get(i);
            String adUnitId = adInfo.getAdUnitId();
            AdTask task = mAdMap.get(adUnitId);

            if (task == null) {
                // The frequency is the id's position in this round's list, for example 0 for the
                // first id.
                int frequency = i;
                String type = adInfo.getType();
                AdLog.log("MaxInterstitialAdHelper", "Add Task MaxInterstitialAdHelper frequency " + frequency + ", id = " + adUnitId);

                boolean isEnd = false;
                // isEnd marks the id that is last in mAdUnitIds, which in explored mode is the
                // floor id.
                if (!mAdUnitIds.isEmpty()) {
                    int last = mAdUnitIds.size() - 1;
                    isEnd = adUnitId.equals(mAdUnitIds.get(last));
                }

                if (type.equals("interstitial")) {
                    task = new InterstitialAdTask(
                            adUnitId, mActivity, placement, frequency, mMaxExtraParameterMap, mInternalAdListener, isEnd,
                            mTag, mExploredIDs, ExploredAdManager.getInstance().getExploreInfo(mFloorID, adUnitId), floorRevenue, getPlacementName());
                } else {
                    task = new InterstitialNativeAdAdapter(adUnitId, mActivity, placement, frequency, mMaxExtraParameterMap, mInternalAdListener,
                            mTag, getPlacementName(), native2InterAdUnitId);
                }

                mAdMap.put(adUnitId, task);
                taskWrappers.add(new TaskRunner.TaskWrapper(task));
            } else {
                // A reused task gets the current tag and floorRevenue, so a chained explored round
                // compares against the latest floor.
                task.setTag(mTag);
                task.setFloorRevenue(floorRevenue);
                taskWrappers.add(new TaskRunner.TaskWrapper(task));
            }
        }
    }

    /**
     * Decides whether Pangle beats the best other ready source. Pangle wins when it is ready and
     * no other ad is, or when the strategy is Pangle. Under the price strategy it wins only on a
     * strictly higher price. Example: Pangle 2.5 against a head revenue of 1.8 returns true; equal
     * prices return false. Any other strategy returns false.
     */
    public final boolean shouldShowPangleFirst(OxInterstitialAdHelper maxAd, boolean hasPangleReady) {
        if (!hasPangleReady) {
            return false;
        }

        if (maxAd == null) {
            AdLog.log("MaxInterstitialAdHelper", "no max ad ready, show pangle");
            return true;
        }

        ShowStrategy strategy = ShowStrategy.fromValue(OxRemoteConfigHelper.getShowStrategy(getPlacementName()));
        if (ShowStrategy.STRATEGY_PANGLE == strategy) {
            AdLog.log("MaxInterstitialAdHelper", "show strategy is pangle, show pangle first");
            return true;
        }

        if (ShowStrategy.STRATEGY_PRICE == strategy) {
            double pangleHighestPrice = pangleAd != null ? pangleAd.getHighestPrice() : 0.0;
            double maxRevenue = getHelperRevenue(maxAd);
            AdLog.log("MaxInterstitialAdHelper", "show strategy = " + strategy.getValue() + ", pangleHighestPrice = " + pangleHighestPrice + ", maxRevenue = " + maxRevenue);
            return pangleHighestPrice > maxRevenue;
        }

        return false;
    }

    /**
     * Reports a show failure with waterfall details when currentAd, the ad last taken from the
     * cache by showAd, holds a Max ad. Otherwise it reports with nulls and -1. The unit id sent is
     * the adUnitId field that showAd updates.
     */
    public final void notifyShowFailed(String placement, String error) {
        if (mInternalAdListener != null) {
            if (currentAd != null && currentAd.getMaxAd() != null) {
                MaxAd ad = currentAd.getMaxAd();
                MaxAdWaterfallInfo waterfall = ad != null ? ad.getWaterfall() : null;
                String networkName = null;
                if (waterfall != null) {
                    networkName = waterfall.getName();
                }
                mInternalAdListener.onAdDisplayFailed(adUnitId, error,
                        placement,
                        null,
                        ad != null ? ad.getNetworkName() : "",
                        ad != null ? networkName : "",
                        ad != null ? (waterfall != null ? waterfall.getNetworkResponses().size() : -1) : 0,
                        ad != null ? ad.getCreativeId() : "",
                        getDuration(mRequestTimestamp)
                );
            } else {
                mInternalAdListener.onAdDisplayFailed(adUnitId, error,
                        placement,
                        null,
                        null,
                        null,
                        -1,
                        null,
                        getDuration(mRequestTimestamp)
                );
            }
        }
    }

    /**
     * In explored mode with the "New" cache model, a new ad replaces a cached ad of the same unit
     * id. The replacement is tracked and the cache is re-sorted. Any other case goes through
     * addAd2Cache.
     */
    public final void addAdToCache(AdAdapter ad) {
        AdLog.log("MaxInterstitialAdHelper", "addAd2Cache " + ad.getAdUnitId() + " Layers " + ad.getLayer() + ", Revenue == " +ad.getRevenue());
        if (isOpenExplored() && mExploredCacheModel.equals("New")) {
            boolean exists = false;
            for (int i = 0; i < cacheAds.size(); i++) {
                AdAdapter existingAd = cacheAds.get(i);
                if (ad.getAdUnitId().equals(existingAd.getAdUnitId())) {
                    cacheAds.set(i, ad);
                    exists = true;
                    AdEventUtil.trackReplaceAdEvent(
                            "interstitial",
                            existingAd.getAdUnitId(),
                            ad.getAdUnitId(),
                            existingAd.getRevenue(),
                            ad.getRevenue(),
                            mTag,
                            mExploredCacheModel,
                            mCacheAdSize
                    );
                    AdLog.log("MaxInterstitialAdHelper", "Replaced ad in explore mode: " + ad.getAdUnitId());
                    break;
                }
            }
            // The cache is sorted only after a replacement, since addAd2Cache handles the insert
            // path itself.
            if (exists == true) {
                sortCacheAds(cacheAds);
            }else{
                addAd2Cache(ad, cacheAds);
            }
        } else {
            addAd2Cache(ad, cacheAds);
        }
    }

    /**
     * Checks only Pangle and the alternate helper, not cacheAds. isReady and showAd use it as the
     * fallback when the cache holds nothing usable.
     */
    public final boolean hasReadyAd() {
        boolean pangleReady = pangleAd != null && pangleAd.isReady();
        boolean alternateReady = alternateAd != null && alternateAd.isReady();
        return pangleReady || alternateReady;
    }

    /**
     * Compares the alternate helper's highest price against the revenue of the head of cacheAds.
     * Example: 3.0 against 2.0 returns alternateAd, while equal prices return this helper. It
     * returns null when neither source is ready.
     */
    public final OxInterstitialAdHelper getBestReadyHelper() {
        boolean hasMaxAd = !cacheAds.isEmpty();
        boolean hasAlternateAd = alternateAd != null && alternateAd.isReady();

        if (!hasMaxAd && !hasAlternateAd) {
            return null;
        }
        // 如果两个都有，返回价格更高的那个
        if (hasMaxAd && hasAlternateAd) {
            return alternateAd.getHighestPrice() > cacheAds.get(0).getRevenue() ? alternateAd : this;
        }
        return hasMaxAd ? this : alternateAd;
    }

    /**
     * Picks between Pangle and the alternate helper only. The alternate wins only on a strictly
     * higher price, so a tie goes to Pangle. It returns null when neither is ready.
     */
    public final OxInterstitialAdHelper getHighestPriceHelper() {
        boolean hasPangleAd = pangleAd != null && pangleAd.isReady();
        boolean hasAlternateAd = alternateAd != null && alternateAd.isReady();

        if (!hasPangleAd && !hasAlternateAd) {
            return null;
        }

        if (hasPangleAd && hasAlternateAd) {
            double pangleHighestPrice = pangleAd.getHighestPrice();
            double alternateHighestPrice = alternateAd.getHighestPrice();
            return alternateHighestPrice > pangleHighestPrice ? alternateAd : pangleAd;
        }

        return hasAlternateAd ? alternateAd : pangleAd;
    }

    /**
     * Sends one event describing why selectedType was shown: the strategy, the chosen ad, all
     * ready ads and the price competitors. For "max_main", showAd calls this after removing the ad
     * from the cache, so the ready list shows the next head.
     */
    public final void trackAdShowReason(String placement, String selectedType) {
        ShowStrategy strategy = ShowStrategy.fromValue(OxRemoteConfigHelper.getShowStrategy(getPlacementName()));
        String adUnitId = getAdUnitIdFor(selectedType);
        String adInfo = getAdInfoFor(selectedType);
        String allReadyAds = buildReadyAdsSummary();
        String priceRelatedAds = buildPriceAdSummary(strategy, selectedType);
        AdEventUtil.trackAdShowingReasonEvent(
                "interstitial",
                adUnitId,
                placement,
                strategy.getValue(),
                getShowReasonCode(strategy, selectedType),
                adInfo,
                allReadyAds,
                priceRelatedAds,
                mTag
        );
    }

    /**
     * Lists each ready source at the moment of the call. List.toString gives a string such as
     * "[max_main{id=A,network=N,price=1.2}, pangle{...}]", and "[]" when nothing is ready.
     */
    public final String buildReadyAdsSummary() {
        List<String> readyAds = new ArrayList<>();
        if (!cacheAds.isEmpty()) {
            AdAdapter maxAd = cacheAds.get(0);
            readyAds.add(formatAdInfo("max_main", maxAd.getAdUnitId(), maxAd.getNetworkName(), maxAd.getRevenue()));
        }
        if (alternateAd != null && alternateAd.isReady()) {
            readyAds.add(formatAdInfo("max_alternate", alternateAd.getCurrentAdUnitId(), alternateAd.getCurrentNetworkName(), alternateAd.getHighestPrice()));
        }
        if (pangleAd != null && pangleAd.isReady()) {
            readyAds.add(formatAdInfo("pangle", pangleAd.getFirstAdUnitId(), pangleAd.getFirstNetworkName(), pangleAd.getHighestPrice()));
        }
        return readyAds.toString();
    }

    /**
     * Only under the price strategy, lists the ready sources other than the selected one, that is,
     * the ads it beat. Every other strategy yields "[]".
     */
    public final String buildPriceAdSummary(ShowStrategy strategy, String selectedType) {
        if (ShowStrategy.STRATEGY_PRICE != strategy) {
            return "[]";
        }

        List<String> priceAds = new ArrayList<>();
        if (!"max_main".equals(selectedType) && !cacheAds.isEmpty()) {
            AdAdapter maxAd = cacheAds.get(0);
            priceAds.add(formatAdInfo("max_main", maxAd.getAdUnitId(), maxAd.getNetworkName(), maxAd.getRevenue()));
        }
        if (!"max_alternate".equals(selectedType) && alternateAd != null && alternateAd.isReady()) {
            priceAds.add(formatAdInfo("max_alternate", alternateAd.getCurrentAdUnitId(), alternateAd.getCurrentNetworkName(), alternateAd.getHighestPrice()));
        }
        if (!"pangle".equals(selectedType) && pangleAd != null && pangleAd.isReady()) {
            priceAds.add(formatAdInfo("pangle", pangleAd.getFirstAdUnitId(), pangleAd.getFirstNetworkName(), pangleAd.getHighestPrice()));
        }
        return priceAds.toString();
    }

    /**
     * For "max_main" this reads currentAd, so it describes the ad just shown. An unknown type, or
     * a missing helper, returns selectedType unchanged.
     */
    public final String getAdInfoFor(String selectedType) {
        if ("max_main".equals(selectedType) && currentAd != null) {
            return formatAdInfo("max_main", currentAd.getAdUnitId(), currentAd.getNetworkName(), currentAd.getRevenue());
        }
        if ("max_alternate".equals(selectedType) && alternateAd != null) {
            return formatAdInfo("max_alternate", alternateAd.getCurrentAdUnitId(), alternateAd.getCurrentNetworkName(), alternateAd.getHighestPrice());
        }
        if ("pangle".equals(selectedType) && pangleAd != null) {
            return formatAdInfo("pangle", pangleAd.getFirstAdUnitId(), pangleAd.getFirstNetworkName(), pangleAd.getHighestPrice());
        }
        return selectedType;
    }

    public final String formatAdInfo(String source, String adUnitId, String networkName, double revenue) {
        return source + "{id=" + adUnitId + ",network=" + networkName + ",price=" + revenue + "}";
    }

    /**
     * When the selected source can't give a unit id, the adUnitId field is returned instead.
     */
    public final String getAdUnitIdFor(String selectedType) {
        if ("max_main".equals(selectedType) && currentAd != null) {
            return currentAd.getAdUnitId();
        }
        if ("max_alternate".equals(selectedType) && alternateAd != null
                && !TextUtils.isEmpty(alternateAd.getCurrentAdUnitId())) {
            return alternateAd.getCurrentAdUnitId();
        }
        if ("pangle".equals(selectedType) && pangleAd != null
                && !TextUtils.isEmpty(pangleAd.getFirstAdUnitId())) {
            return pangleAd.getFirstAdUnitId();
        }
        return adUnitId;
    }

    /**
     * hasMaxAd counts the alternate helper as well as the cache. Example: selected "max_main" with
     * Pangle ready under the price strategy skips the first three checks and returns
     * "price_priority_max_win". Any case matching no branch returns "max_priority".
     */
    public final String getShowReasonCode(ShowStrategy strategy, String selectedType) {
        boolean hasPangleAd = pangleAd != null && pangleAd.isReady();
        boolean hasMaxAd = !cacheAds.isEmpty() || (alternateAd != null && alternateAd.isReady());
        if ("pangle".equals(selectedType) && !hasMaxAd) {
            return "pangle_only_ready";
        }
        if (!"pangle".equals(selectedType) && !hasPangleAd) {
            return "max_only_ready";
        }
        if (ShowStrategy.STRATEGY_PANGLE == strategy && "pangle".equals(selectedType)) {
            return "pangle_priority";
        }
        if (ShowStrategy.STRATEGY_PRICE == strategy) {
            return "pangle".equals(selectedType)
                    ? "price_priority_pangle_win"
                    : "price_priority_max_win";
        }
        return "max_priority";
    }

    /**
     * Returns the alternate helper's highest price, or the head revenue of cacheAds when given
     * this helper. Anything else, or this helper with an empty cache, returns 0.0.
     */
    public final double getHelperRevenue(OxInterstitialAdHelper helper) {
        if (helper instanceof AlternateInterstitialAdHelper && alternateAd != null) {
            return alternateAd.getHighestPrice();
        }
        return helper == this && !cacheAds.isEmpty() ? cacheAds.get(0).getRevenue() : 0.0d;
    }

    /**
     * Stores the placement and clears isAllFailed before startLoading. Task callbacks read both,
     * and a stale flag from an earlier round would otherwise carry over. The Pangle load starts
     * after the main round is launched.
     */
    @Override
    public void loadAdInternal(String placement, boolean isReload) {
        AdLog.log("MaxInterstitialAdHelper", "loadAdInternal cacheAds size is " + cacheAds.size() + ", isReload : " + isReload);
        super.loadAdInternal(placement, isReload);
        this.placement = placement;
        isAllFailed = false;
        startLoading(getLoadIdList());
        loadPangleAd(placement);
    }

    /**
     * Same lazy build-once and load-once pattern as loadPangleAd. It uses mAlternateIDs from
     * updateRemoteConfig and does nothing while alternate is off or there is no activity.
     */
    @Override
    public void loadAlternateAd(String placement){
        if (!isOpenAlternate() || mActivity == null) {
            return;
        }
        if (alternateAd == null) {
            final AlternateInterstitialAdHelper adapter = new AlternateInterstitialAdHelper(mActivity, mAlternateIDs);
            alternateAd = adapter;
            alternateAd.setAdListener(mAdListener);
            alternateAd.setResultListener(new AlternateInterstitialAdHelper.AlternateAdListener() {
                @Override
                public void onAdLoaded(AdAdapter ad) {
                    if (mInternalAdListener != null) {
                        mInternalAdListener.onAdLoaded(ad.getAdUnitId(), mLoadPlacement,
                                getDuration(mRequestTimestamp), null,
                                ad.getNetworkName(), "", -1, 0L, ad.getCreativeId(), ad.getRevenue());
                    }
                }

                @Override
                public void onAllAdsFailed(String placement, String error) {
                    AdLog.log("MaxInterstitialAdHelper", "alternate load finished with error: " + error);
                }
            });
        }
        if (!alternateAd.isReady() && !alternateAd.isLoading()) {
            alternateAd.loadAd(placement);
        }
    }


    /**
     * Rebuilds mAdUnitIds from the current list. It drops disabled ids, reads the native,
     * explored, Pangle and alternate settings, then prepends configured ids. Explored mode
     * replaces the whole list with the explored ids followed by the floor id.
     */
    @Override
    public void updateRemoteConfig() {
        super.updateRemoteConfig();
        List<String> adUnitIds = new ArrayList<>(mAdUnitIds);
        removeDisabledIds(adUnitIds);
        parseNative2InterIds();
        String exploredConfig = OxRemoteConfigHelper.getExploredConfig(getPlacementName());
        if (!TextUtils.isEmpty(exploredConfig)) {
            // The floor is the last id left after removing disabled ids, which removeDisabledIds
            // never removes. Example: [A, B, F] makes F the floor. This needs the list to be
            // non-empty.
            String floorId = adUnitIds.get(adUnitIds.size() - 1);
            // When parsing fails, the previous floor id and explored ids stay as they were.
            if (ExploredAdManager.getInstance().parseConfig(floorId, exploredConfig)) {
                ExploredAdManager.getInstance().applyConfig();
                mFloorID = floorId;
                mExploredIDs.clear();
                mExploredIDs.addAll(ExploredAdManager.getInstance().getExploredIds(mFloorID));
            }
        } else {
            mExploredIDs.clear();
            mFloorID = "";
        }

        mExploredCacheModel = OxRemoteConfigHelper.getIsExploredCacheModel();

        AdLog.log("MaxInterstitialAdHelper", "OxRemoteConfigHelper ExploredCacheModel ，" + mExploredCacheModel + ", ExploredInterID : " + mExploredIDs +
                ", Native2InterIds : " + native2InterIds);

        String pangleID = OxRemoteConfigHelper.getPangleID(getPlacementName());
        AdLog.log("MaxInterstitialAdHelper", "pangleID ，" + pangleID);
        if (!TextUtils.isEmpty(pangleID)) {
            mPangleID = pangleID;
        }
        String alternateValue = OxRemoteConfigHelper.getAlternateID(getPlacementName());
        AdLog.log("MaxInterstitialAdHelper", "alternateValue ，" + alternateValue);
        if (!TextUtils.isEmpty(alternateValue)) {
            // Expects "placement:ids". Example: "p1:x,y" sets mAlternatePlacement to "p1" and
            // mAlternateIDs to "x,y". Any other shape keeps the old values.
            String[] parts = alternateValue.split(":");
            if (parts.length == 2) {
                mAlternateIDs = parts[1];
                mAlternatePlacement= parts[0];
            }
        }
        addConfiguredIds(adUnitIds, native2InterIds);

        AdLog.log("MaxInterstitialAdHelper", "UpdateAdUnitIds ，" + placement + ", mAdUnitIds : " + adUnitIds);
        mAdUnitIds.clear();
        // In explored mode, ids prepended by addConfiguredIds are not used; the list becomes
        // exactly the explored ids plus the floor id.
        if (isOpenExplored()) {
            mAdUnitIds.addAll(mExploredIDs);
            mAdUnitIds.add(mFloorID);
            // Tasks already in mAdMap are reused by createTasks, so they get the new explored ids
            // and explore info here.
            for (String adUnitId : mExploredIDs) {
                AdTask task = mAdMap.get(adUnitId);
                if (task != null) {
                    task.setExploredIds(mExploredIDs);
                    task.setExploreInfo(ExploredAdManager.getInstance().getExploreInfo(mFloorID, adUnitId));
                }
            }
            AdTask task = mAdMap.get(mFloorID);
            if (task != null) {
                task.setExploredIds(mExploredIDs);
                task.setExploreInfo(ExploredAdManager.getInstance().getExploreInfo(mFloorID, task.getAdUnitId()));
            }
        } else {
            mAdUnitIds.addAll(adUnitIds);
        }
    }

    @Override
    public void showAd() {
        showAd(null);
    }

    /**
     * Checks run in order: restriction, readiness and memory limit, then source choice. The
     * restriction check bypasses the show-failed report, and the memory check bypasses
     * clientInvokingShowAd.
     */
    @Override
    public void showAd(String placement) {
        if (AdRestrictionManager.getInstance().isRestricted("interstitial")) {
            AdLog.log("MaxInterstitialAdHelper", "show ad Restrict " + adUnitId);
            callShowRestrict();
            return;
        }
        // isReady also pulls shared cached ads into cacheAds and drops expired ones, so the choice
        // below sees a fresh cache.
        if (!isReady()) {
            notifyShowFailed(placement, "Ad Not Ready");
            clientInvokingShowAd(placement, "Ad Not Ready");
            return;
        }

        if (OxRemoteConfigHelper.isMemoryLimitReached("interstitial")) {
            AdEventUtil.trackAdMemoryLimitedEvent("interstitial", adUnitId, placement, mTag);
            notifyShowFailed(placement, "Memory limit reached");
            return;
        }

        // 三方缓存是否准备好了
        final boolean hasPangleReady = pangleAd != null && pangleAd.isReady();
        // This yields the alternate helper, this helper when cacheAds wins, or null; Pangle is
        // weighed separately next.
        OxInterstitialAdHelper maxAd = getBestReadyHelper();

        // 判断是否优先展示Pangle广告
        if (shouldShowPangleFirst(maxAd, hasPangleReady)) {
            trackAdShowReason(placement, "pangle");
            pangleAd.showAd(placement);
            return;
        }
        // The alternate helper shows its own ad; this helper's cache and currentAd stay untouched.
        if (maxAd instanceof AlternateInterstitialAdHelper) {
            trackAdShowReason(placement, "max_alternate");
            maxAd.showAd(placement);
            return;
        }
        // The cached ad at the head is removed from the cache to be shown, so every show consumes
        // exactly one cached ad.
        if (maxAd == this) {
            AdLog.log("MaxInterstitialAdHelper", "show start,cacheAds size is " + cacheAds.size());
            clientInvokingShowAd(placement, null);
            currentAd = cacheAds.remove(0);  // 从缓存中取出第一个广告用于展示
            // adUnitId, mCreativeId and mNetworkName now describe the removed ad; notifyShowFailed
            // and getAdUnitIdFor read adUnitId.
            adUnitId = currentAd.getAdUnitId();
            mCreativeId = currentAd.getCreativeId();
            mNetworkName = currentAd.getNetworkName();

            currentAd.onShow(mTag);
            super.showAd(placement);
            trackAdShowReason(placement, "max_main");
            AdLog.log("MaxInterstitialAdHelper", "show end,cacheAds size is " + cacheAds.size() + ", Revenue ==" +currentAd.getRevenue() + ", AdUnitId " + currentAd.getAdUnitId());
            currentAd.onShow(placement);
        } else if (hasPangleReady) {
            trackAdShowReason(placement, "pangle");
            pangleAd.showAd(placement);
        } else {
            // No source had an ad at this point, so the unit id is cleared and the client is told
            // the ad is null.
            adUnitId = "";
            clientInvokingShowAd(placement, "ad is null");
        }
    }

    /**
     * Notifies load success through the head of cacheAds when the cache has one. Otherwise it
     * notifies through the higher-priced ready third-party source. When nothing is ready, no call
     * is made.
     */
    @Override
    public void callAdLoadSuccess() {
        if (!cacheAds.isEmpty()) {
            cacheAds.get(0).notifyLoadSuccess();
        } else {
            // 在 Pangle 和 Alternate 中取已就绪且价格更高的一个
            OxInterstitialAdHelper maxAd = getHighestPriceHelper();
            // getHighestPriceHelper returns Pangle on a price tie, so Pangle is notified in that
            // case.
            if(maxAd instanceof PangleInterstitialAdapter){
                ((PangleInterstitialAdapter) maxAd).callAdLoadSuccess();
            }else if(maxAd instanceof AlternateInterstitialAdHelper){
                ((AlternateInterstitialAdHelper) maxAd).callAdLoadSuccess();
            }
        }
    }

    @Override
    public void destroyAd() {
        // Only currentAd is destroyed here among the cached Max ads; ads still in cacheAds are
        // left to the base destroyAd.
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
        // Only callbacks posted with this helper as their token go; other components' callbacks
        // on the shared handler stay.
        MainHandlerProvider.getInstance().getHandler().removeCallbacksAndMessages(this);
        super.destroyAd();
    }

    /**
     * Returns true when a valid cached ad or a ready third-party ad exists. As side effects, it
     * imports shared cached ads and destroys and removes expired ones, so calling it changes
     * cacheAds.
     */
    @Override
    public boolean isReady() {
        // Ads of this type and placement held in the shared cache are merged in through
        // addAdToCache, so the explored replacement rule still applies.
        List<AdTask> vipAds = AdCacheManager.getInstance().getCachedAds("interstitial", getPlacementName());
        if (vipAds != null && !vipAds.isEmpty()) {
            for (AdTask adTask : vipAds) {
                if (adTask instanceof AdAdapter) {
                    addAdToCache((AdAdapter) adTask);
                }
            }
        }
        if (cacheAds.isEmpty()) {
            return hasReadyAd();
        }

        boolean hasAvailableAds = false;
        List<AdAdapter> expiredAds = new ArrayList<>();
        List<String> expiredAdIds = new ArrayList<>();
        // Iteration over the CopyOnWriteArrayList reads a snapshot, so expired ads are only
        // collected here and removed afterwards in one removeAll call.
        for (AdAdapter adAdapter : cacheAds) {
            if (adAdapter.isValid()) {
                hasAvailableAds = true;
            } else {
                expiredAdIds.add(adAdapter.getAdUnitId());
                adAdapter.destroy();
                expiredAds.add(adAdapter);
            }
        }
        if (!expiredAds.isEmpty()) {
            cacheAds.removeAll(expiredAds);
            AdEventUtil.trackDeleteExpireAdEvent("interstitial", expiredAdIds.toString(), placement, mTag ,cacheAds.size(), expiredAds.size());
        }
        // 缓存中有可用广告，或三方广告已就绪
        return hasAvailableAds || hasReadyAd();
    }

    /**
     * Applies the key to every cached ad and to both third-party helpers. It is also stored in
     * mMaxExtraParameterMap, which createTasks passes to tasks built later.
     */
    @Override
    public void setExtraParametersForMax(String key, String value) {
        if (!cacheAds.isEmpty()) {
            for (AdAdapter adAdapter : cacheAds) {
                adAdapter.setExtraParameter(key, value);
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

    /**
     * Forwards the listener to helpers that already exist. Helpers created later receive
     * mAdListener when loadPangleAd or loadAlternateAd builds them.
     */
    @Override
    public void setAdListener(InterstitialAdListener adListener) {
        super.setAdListener(adListener);
        if (pangleAd != null) {
            pangleAd.setAdListener(adListener);
        }
        if (alternateAd != null) {
            alternateAd.setAdListener(adListener);
        }
    }
}
