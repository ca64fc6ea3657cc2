/*
 * Loads interstitial slots from a mix of regular interstitial units and native units shown as
 * interstitials, keeps loaded ads in a shared cache, and shows them from the head of that cache.
 * updateRemoteConfig merges the native IDs from remote config in front of the inherited
 * mAdUnitIds. loadAdInternal then drops IDs that are already cached, tags each remaining ID as
 * native or interstitial, and gives one task per ID to a ParallelAdLoader. Loaded ads go through
 * addToCache into cachedAds, where isReady prunes expired entries and showAd takes the first one.
 * The loading flag and isAllFailed are updated from the loader callbacks.
 */
package com.adsdk.core;

import android.app.Activity;
import android.text.TextUtils;

import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.interstitial.OxInterstitialAdHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AlternateInterstitialAdHelper extends OxInterstitialAdHelper {

    /**
     * Loaded ads waiting to be shown; the head entry is what showAd, getHighestPrice and the
     * getTop getters read. Iteration works on a snapshot, so adding or removing entries during a
     * loop does not throw.
     */
    public final CopyOnWriteArrayList<AdEventHandler> cachedAds = new CopyOnWriteArrayList<>();
    /**
     * The ad taken out of the cache by the last showAd; destroyAd closes it and clears this field.
     */
    public AdEventHandler currentAd;
    /**
     * Both are filled by parseNative2InterIds from the remote "native:interstitial" pair; the
     * native part may hold several comma-separated IDs, and the interstitial ID is handed to each
     * NativeInterstitialAd.
     */
    public volatile String nativeAdUnitId;
    public volatile String interstitialAdUnitId;
    /**
     * True from the moment loadAds starts the loader until onAllCompleted; an empty task list
     * returns before it is set.
     */
    public boolean loading = false;
    public AdLoadListener listener;

    public boolean isLoading() {
        return loading;
    }

    public void setListener(AdLoadListener listener) {
        this.listener = listener;
    }

    @Override
    public void updateRemoteConfig() {
        // The super call comes first so that mAdUnitIds holds the base IDs before the native ones
        // are merged in; the contains check keeps repeated calls from duplicating native IDs.
        super.updateRemoteConfig();

        // 获取当前的 adUnitIds 列表
        List<String> combineIds = new ArrayList<>(mAdUnitIds);

        parseNative2InterIds();

        // 将原生广告 ID 逆序插入到队头
        if (!TextUtils.isEmpty(nativeAdUnitId)) {
            String[] nativeIds = nativeAdUnitId.split(",");
            // Walking backwards while inserting at index 0 keeps the configured order: for "a,b"
            // it inserts b, then a, giving [a, b, base IDs...].
            for (int i = nativeIds.length - 1; i >= 0; i--) { // 逆序遍历
                String id = nativeIds[i];
                if (!combineIds.contains(id)) {
                    combineIds.add(0, id); // 插入到队头
                }
            }
        }

        // 清空原有的 adUnitIds 并重新添加
        mAdUnitIds.clear();
        mAdUnitIds.addAll(combineIds);
    }

    public interface AdLoadListener {
        void onAdLoaded(AdEventHandler ad);

        void onAdLoadFailed(String name, String error);
    }

    public AlternateInterstitialAdHelper(Activity activity, String adUnitId) {
        super(activity, adUnitId);
        // Runs the merge at construction so the first load already sees the native IDs.
        updateRemoteConfig();
    }

    @Override
    public void loadAdInternal(String placement, boolean isReload) {
        AdLog.logDebug("MaxAlternateInterstitialAdHelper", "loadAdInternal cacheAds size is " + cachedAds.size() + ", isReload : " + isReload);
        super.loadAdInternal(placement, isReload);
        // Stored before the tasks are built, because addTasks passes this placement to every new
        // adapter.
        this.placement = placement;
        isAllFailed = false;
        List<StringPair> adTaskList = getIdsToLoad();
        loadAds(adTaskList);
    }

    public final void loadAds(List<StringPair> adTaskList) {
        if (adTaskList.isEmpty()) {
            AdLog.logDebug("loadAdInternal ids size is 0");
            return;
        }
        AdLog.logDebug("loadAdInternal ids " + adTaskList.size());
        // Remote config picks how many tasks may run at once, based on the number of tasks.
        int maxParallelTasks = OxRemoteConfigHelper.getParallelTasks(adTaskList.size());
        ParallelAdLoader adLoader = new ParallelAdLoader(maxParallelTasks);
        List<ParallelAdLoader.LoadTask> tasks = new ArrayList<>();
        addTasks(adTaskList, tasks);
        ParallelAdLoader.TaskCallback taskCallback = new ParallelAdLoader.TaskCallback() {
            @Override
            public void onAdLoaded(AdTask ad) {
                AdLog.logDebug("MaxAlternateInterstitialAdHelper", "Task " + ad + "success，Stop all task " + ad.getFrequency());
                // Only AdEventHandler results can be cached and passed to the listener; any other
                // AdTask is only logged.
                if (ad instanceof AdEventHandler) {
                    AdEventHandler adEventHandler = (AdEventHandler) ad;
                    addToCache(adEventHandler);
                    if (listener != null) listener.onAdLoaded(adEventHandler);
                }
            }

            @Override
            public void onAdLoadFailed(AdTask ad, String msg) {
                AdLog.logDebug("MaxAlternateInterstitialAdHelper", "Task " + ad.getFrequency() + " error " + msg + " Failed，Load next task");
            }

            @Override
            public void onAllCompleted(AdTask ad, String msg) {
                AdLog.logDebug("MaxAlternateInterstitialAdHelper", "Task onAllTasksFinished");
                loading = false;
                // Failure is judged by the whole cache, not this batch: if earlier loads left ads
                // cached, the batch counts as successful even when every task in it failed.
                isAllFailed = cachedAds.isEmpty();
                if (listener != null && isAllFailed) {
                    // When the loader passes no task, an empty name is reported.
                    listener.onAdLoadFailed(ad == null ? "" : ad.getAdUnitId(), msg);
                }
                if (isAllFailed) reloadOnLoadFailed();
            }
        };
        loading = true;
        adLoader.start(tasks, taskCallback);
    }

    public final void addTasks(List<StringPair> adTaskList, List<ParallelAdLoader.LoadTask> tasks) {
        for (int index = 0; index < adTaskList.size(); index++) {
            StringPair task = adTaskList.get(index);
            final String adKey = task.getAdUnitId();
            // Adapters are reused per unit ID through mAdMap, so loading a known ID again only
            // refreshes its tag instead of building a new object.
            AdTask adEventHandler = mAdMap.get(adKey);
            if (adEventHandler == null) {
                String type = task.getAdType();
                AdLog.logDebug("MaxAlternateInterstitialAdHelper", "Add Task MaxAlternateInterstitialAdHelper frequency " + index + ", id = " + adKey);
                // Any type other than "interstitial", which from buildTasks means "native", builds
                // a NativeInterstitialAd.
                if (type.equals("interstitial")) {
                    adEventHandler = new MaxInterstitialAdapter2(adKey, mActivity, placement, index,
                            mMaxExtraParameterMap, this.mInternalAdListener, false, mTag, mExploredIDs, -1f,  0.0d, getPlacementName());
                } else {
                    adEventHandler = new NativeInterstitialAd(adKey, mActivity, placement, index,
                            mMaxExtraParameterMap, this.mInternalAdListener, mTag, getPlacementName(), interstitialAdUnitId);
                }
                mAdMap.put(adKey, adEventHandler);
                tasks.add(new ParallelAdLoader.LoadTask(adEventHandler));
            } else {
                adEventHandler.setTag(mTag);
                tasks.add(new ParallelAdLoader.LoadTask(adEventHandler));
            }
        }
    }

    public final List<StringPair> getIdsToLoad() {
        List<String> mIds = new ArrayList<>(mAdUnitIds);
        // Example: with IDs [n1, i1, i2] and i1 already cached, only n1 and i2 are requested.
        removeCachedIds(mIds);
        return buildTasks(mIds);
    }

    public final void removeCachedIds(List<String> mIds) {
        if (!cachedAds.isEmpty()) {
            for (AdEventHandler cached : cachedAds) {
                mIds.remove(cached.getAdUnitId());
            }
        }
    }

    public final void parseNative2InterIds() {
        String native2InterIds = OxRemoteConfigHelper.getNative2InterIds();
        if (TextUtils.isEmpty(native2InterIds)) return;
        String[] ids = native2InterIds.split(":");
        if (ids.length == 2) {
            nativeAdUnitId = ids[0];
            interstitialAdUnitId = ids[1];
        }
    }

    public final List<StringPair> buildTasks(List<String> mIds) {
        List<StringPair> tasks = new ArrayList<>();
        if (!mIds.isEmpty()) {
            for (String id : mIds) {
                String adType;
                // This is a substring test on the whole comma-separated native string, not an
                // exact match against each native ID.
                if (!TextUtils.isEmpty(nativeAdUnitId) && nativeAdUnitId.contains(id)) {
                    adType = "native";
                } else {
                    adType = "interstitial";
                }
                tasks.add(new StringPair(id, adType));
            }
        }
        return tasks;
    }

    public final void addToCache(AdEventHandler handler) {
        AdLog.logDebug("MaxAlternateInterstitialAdHelper", "addAd2Cache " + handler.getAdUnitId() + " Layers " + handler.getFrequency() + ", Revenue == " + handler.getRevenue());
        // How the handler is placed in cachedAds is left to the inherited addAd2Cache.
        addAd2Cache(handler, cachedAds);
    }

    @Override
    public void showAd() {
        showAd(null);
    }

    @Override
    public void showAd(String placement) {
        // 判断是否触达展示限制
        if (AdRestrictManager.getInstance().canShowAd("interstitial")) {
            AdLog.logDebug("MaxAlternateInterstitialAdHelper", "show ad Restrict " + adUnitId);
            callShowRestrict();
            return;
        }
        // isReady also prunes expired ads, so the cache holds only ready ads for the steps below.
        if (!isReady()) {
            notifyShowFailed(placement, "Ad Not Ready");
            clientInvokingShowAd(placement, "Ad Not Ready");
            return;
        }

        // 判断内存是否超限
        if (OxRemoteConfigHelper.isMemoryLimitReached("interstitial")) {
            AdEventUtil.trackAdMemoryLimitedEvent("interstitial", adUnitId, placement, mTag);
            notifyShowFailed(placement, "Memory limit reached");
            return;
        }

        if (!cachedAds.isEmpty()) {
            AdLog.logDebug("MaxAlternateInterstitialAdHelper", "show start,cacheAds size is " + cachedAds.size());
            clientInvokingShowAd(placement, null);
            // The head leaves the cache before it is shown; its unit ID, creative ID and network
            // replace the helper's fields before super.showAd, so the inherited show reporting
            // uses the ad actually shown.
            currentAd = cachedAds.remove(0);
            adUnitId = currentAd.getAdUnitId();
            mCreativeId = currentAd.getCreativeId();
            mNetworkName = currentAd.getNetworkName();
            currentAd.show(mTag);
            super.showAd(placement);
            AdLog.logDebug("MaxAlternateInterstitialAdHelper", "show end,cacheAds size is " + cachedAds.size() + ", Revenue ==" +
                    currentAd.getRevenue() + ", AdUnitId " + currentAd.getAdUnitId());
            currentAd.show(placement);
        } else {
            // Reached when the cache became empty after the isReady check.
            adUnitId = "";
            clientInvokingShowAd(placement, "ad is null");
        }
    }

    @Override
    public void callAdLoadSuccess() {
        // Reports only the head ad; an empty cache or missing listener reports nothing.
        if (!cachedAds.isEmpty() && listener != null) {
            AdEventHandler handler = cachedAds.get(0);
            listener.onAdLoaded(handler);
        }
    }

    @Override
    public void destroyAd() {
        if (currentAd != null) {
            currentAd.onAdClosed();
            currentAd = null;
        }
        super.destroyAd();
    }

    @Override
    public boolean isReady() {
        if (cachedAds.isEmpty()) return false;
        List<AdEventHandler> expiredAds = new ArrayList<>();
        List<String> expiredAdUnitIds = new ArrayList<>();
        boolean hasReady = false;
        // Each not-ready entry is closed and collected; all are removed after the loop in one
        // removeAll, and the event carries the remaining and removed counts. Example: three
        // cached, one expired gives an event with 2 remaining and 1 removed, and the result is
        // true.
        for (AdEventHandler entry : cachedAds) {
            if (entry.isReady()) {
                hasReady = true;
            } else {
                expiredAdUnitIds.add(entry.getAdUnitId());
                entry.onAdClosed();
                expiredAds.add(entry); // 收集需要删除的对象
            }
        }
        if (!expiredAds.isEmpty()) {
            cachedAds.removeAll(expiredAds); // 删除过期的广告
            AdEventUtil.trackDeleteExpireAdEvent("interstitial", expiredAdUnitIds.toString(), placement, mTag, cachedAds.size(), expiredAds.size());
        }
        return hasReady;
    }

    public double getHighestPrice() {
        if (isReady()) {
            // Reads the head after isReady has pruned expired ads; 0 means no ad is ready.
            return cachedAds.get(0).getRevenue();
        }
        return 0;
    }

    public String getTopAdUnitId() {
        // null when no cached ad is ready, as in getTopNetworkName below.
        if (isReady()) {
            return cachedAds.get(0).getAdUnitId();
        }
        return null;
    }

    public String getTopNetworkName() {
        if (isReady()) {
            return cachedAds.get(0).getNetworkName();
        }
        return null;
    }

    @Override
    public void setExtraParametersForMax(String key, String value) {
        // Ads already loaded get the value at once, and mMaxExtraParameterMap, which addTasks
        // passes to every new adapter, carries it to later loads.
        if (!cachedAds.isEmpty()) {
            for (AdEventHandler ad : cachedAds) {
                ad.setExtraParameter(key, value);
            }
        }
        // 缓存所有的 extraParameters 参数
        mMaxExtraParameterMap.put(key, value);
    }

    /**
     * Reports a display failure with the current adUnitId and the time since mRequestTimestamp;
     * the remaining arguments are null or -1.
     */
    private void notifyShowFailed(String placement, String error) {
        if (mInternalAdListener != null) {
            mInternalAdListener.onAdDisplayFailed(adUnitId, error, placement, null, null, null, -1, null, getDuration(mRequestTimestamp));
        }
    }
}
