/*
 * Loads a list of interstitial and native-shown-as-interstitial ad units in parallel, keeps every
 * unit that loads in a shared cache, and shows the head of that cache on request. The constructor
 * merges remotely configured native ids into the front of mAdUnitIds. loadAdInternal then drops
 * ids already cached and tags each remaining id as native or interstitial. It wraps reused or new
 * adapters and runs them through a TaskRunner whose parallelism comes from remote config.
 * Successful adapters enter cachedAds through cacheAd. A run that ends with an empty cache sets
 * isAllFailed and triggers a reload. isReady prunes adapters that are no longer ready, and the
 * price and id getters read the head only after that pruning.
 */
package com.adsdk.adapter;

import android.app.Activity;
import android.text.TextUtils;

import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.interstitial.OxInterstitialAdHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 替补广告
 */
public class AlternateInterstitialAdHelper extends OxInterstitialAdHelper {
    private static final String TAG = "MaxAlternateInterstitialAdHelper";
    private AdAdapter currentAd;
    /**
     * Loaded adapters waiting to be shown; index 0 is what showAd takes and what the getters
     * report. Being copy-on-write, each loop over it walks a fixed snapshot while entries are
     * added or removed.
     */
    final CopyOnWriteArrayList cachedAds = new CopyOnWriteArrayList();
    private AlternateAdListener resultListener;
    /**
     * Comma-separated native ids and the native adapter config, both set by loadNativeInterConfig;
     * they keep their previous values when the remote string is empty or has the wrong shape.
     */
    private volatile String nativeAdUnitIds;
    private volatile String nativeConfig;
    /**
     * Set just before the runner starts and cleared in onAllFinished; nothing else here changes
     * it.
     */
    private boolean loading;

    /**
     * 是否正在加载中
     */
    public boolean isLoading() {
        return loading;
    }

    /**
     * 设置结果回调监听
     */
    public void setResultListener(AlternateAdListener aListener) {
        resultListener = aListener;
    }

    public AlternateInterstitialAdHelper(Activity activity, String placement) {
        super(activity, placement);
        // Merges the native ids immediately, so the first load already requests them.
        updateRemoteConfig();
    }

    @Override
    public void loadAdInternal(String placement, boolean isReload) {
        AdLogger.log(TAG, "loadAdInternal cacheAds size is " + cachedAds.size() + ", isReload : " + isReload);
        super.loadAdInternal(placement, isReload);
        this.placement = placement;
        // Clears the failure flag of the previous run; onAllFinished sets it again from the cache.
        isAllFailed = false;
        // Ids already in cachedAds are skipped, so a cached unit is not requested again.
        List<AdUnitInfo> ids = createAdUnitList();
        loadAdsInParallel(ids);
    }

    @Override
    public void updateRemoteConfig() {
        super.updateRemoteConfig();
        // Native ids are inserted at index 0 while walking the array backwards, so they keep their
        // configured order ahead of the regular ids, and ids already present are not duplicated.
        // Example: mAdUnitIds [a,b] with native "n1,n2,a" skips a, then gives [n2,a,b], then
        // [n1,n2,a,b].
        List<String> rids = new ArrayList<>(mAdUnitIds);
        loadNativeInterConfig();
        if (!TextUtils.isEmpty(nativeAdUnitIds)) {
            String[] all = nativeAdUnitIds.split(",");
            for (int i = all.length - 1; i >= 0; i--) {
                if (!rids.contains(all[i])) {
                    rids.add(0, all[i]);
                }
            }
        }
        // The existing list object is rewritten in place instead of being replaced.
        mAdUnitIds.clear();
        mAdUnitIds.addAll(rids);
    }

    @Override
    public void showAd() {
        showAd(null);
    }

    @Override
    public void showAd(String placement) {
        // The checks run in this order: restriction, then readiness (which also prunes expired
        // ads), then memory limit. Each early return reports differently: restriction only calls
        // callShowRestrict, not-ready reports through both paths, and the memory limit tracks an
        // event and reports through the internal listener.
        if (AdRestrictionManager.getInstance().isRestricted("interstitial")) {
            AdLogger.log(TAG, "show ad Restrict " + adUnitId);
            callShowRestrict();
            return;
        }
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
        if (!cachedAds.isEmpty()) {
            AdLogger.log(TAG, "show start,cacheAds size is " + cachedAds.size());
            clientInvokingShowAd(placement, null);
            // The head is removed before showing, so the same adapter is not handed out twice. Its
            // id, creative id and network name are set on this helper before super.showAd runs.
            currentAd = (AdAdapter) cachedAds.remove(0);
            this.adUnitId = currentAd.getAdUnitId();
            mCreativeId = currentAd.getCreativeId();
            mNetworkName = currentAd.getNetworkName();
            currentAd.show(mTag);
            super.showAd(placement);
            AdLogger.log(TAG, "show end,cacheAds size is " + cachedAds.size() + ", Revenue ==" + currentAd.getRevenue() + ", AdUnitId " + currentAd.getAdUnitId());
            currentAd.show(placement);
        } else {
            // Reached when the cache empties after the isReady check; adUnitId is cleared so no
            // earlier unit is reported for this failure.
            adUnitId = "";
            clientInvokingShowAd(placement, "ad is null");
        }
    }

    @Override
    public void callAdLoadSuccess() {
        // Reports the current head of the cache rather than a specific new ad; does nothing when
        // the cache is empty or no listener is set.
        if (!cachedAds.isEmpty() && resultListener != null) {
            AdAdapter adAdapter = (AdAdapter) cachedAds.get(0);
            resultListener.onAdLoaded(adAdapter);
        }
    }

    @Override
    public void destroyAd() {
        // Only the adapter last taken by showAd is destroyed here.
        if (currentAd != null) {
            currentAd.destroy();
            currentAd = null;
        }
        // Only callbacks posted with this helper as their token go; other components' callbacks
        // on the shared handler stay.
        MainHandlerProvider.getInstance().getHandler().removeCallbacksAndMessages(this);
        super.destroyAd();
    }

    @Override
    public boolean isReady() {
        // Has a side effect: every cached adapter that is not ready is destroyed and removed, and
        // one tracking event lists their ids and the counts. Example: cache [A ready, B expired]
        // destroys B, leaves [A], tracks one removal and returns true.
        if (cachedAds.isEmpty()) return false;
        boolean hasAvailable = false;
        List<AdAdapter> invalidAds = new ArrayList<>();
        List<String> invalidIds = new ArrayList<>();
        for (AdAdapter adAdapter : (CopyOnWriteArrayList<AdAdapter>) cachedAds) {
            if (adAdapter.isReady()) {
                hasAvailable = true;
            } else {
                invalidIds.add(adAdapter.getAdUnitId());
                adAdapter.destroy();
                invalidAds.add(adAdapter);
            }
        }
        if (!invalidAds.isEmpty()) {
            cachedAds.removeAll(invalidAds);
            AdEventUtil.trackDeleteExpireAdEvent("interstitial", invalidIds.toString(), placement, mTag, cachedAds.size(), invalidAds.size());
        }
        return hasAvailable;
    }

    public double getHighestPrice() {
        if (isReady()) {
            // Read after isReady has pruned expired entries, so an expired head is not reported; 0
            // when nothing is ready.
            return ((AdAdapter) cachedAds.get(0)).getRevenue();
        }
        return 0;
    }

    public String getCurrentAdUnitId() {
        if (isReady()) {
            return ((AdAdapter) cachedAds.get(0)).getAdUnitId();
        }
        return null;
    }

    public String getCurrentNetworkName() {
        if (isReady()) {
            return ((AdAdapter) cachedAds.get(0)).getNetworkName();
        }
        return null;
    }

    @Override
    public void setExtraParametersForMax(String key, String value) {
        // Applied to adapters already loaded and also stored in the map, which buildTasks passes
        // to adapters it creates later.
        if (!cachedAds.isEmpty()) {
            for (AdAdapter adAdapter : (CopyOnWriteArrayList<AdAdapter>) cachedAds) {
                adAdapter.setExtraParameter(key, value);
            }
        }
        mMaxExtraParameterMap.put(key, value);
    }

    private List createAdUnitList() {
        // Works on a copy, so removing loaded ids leaves mAdUnitIds intact.
        List<String> ids = new ArrayList<>(mAdUnitIds);
        removeLoadedIds(ids);
        return createTaskInfos(ids);
    }

    private void removeLoadedIds(List<String> ids) {
        if (!cachedAds.isEmpty()) {
            for (AdTask adAdapter : (CopyOnWriteArrayList<AdTask>) cachedAds) {
                ids.remove(adAdapter.getAdUnitId());
            }
        }
    }

    private List<AdUnitInfo> createTaskInfos(List<String> adUnitIds) {
        // 初始化任务列表
        List<AdUnitInfo> taskInfos = new ArrayList<>();
        if (adUnitIds.isEmpty()) {
            return taskInfos;
        }
        for (String adUnitId : adUnitIds) {
            String adType = "interstitial";
            // An id counts as native when the native id string contains it; every other id loads
            // as interstitial.
            if (!TextUtils.isEmpty(nativeAdUnitIds) && nativeAdUnitIds.contains(adUnitId)) {
                adType = "native";
            }
            taskInfos.add(new AdUnitInfo(adUnitId, adType));
        }
        return taskInfos;
    }

    private void loadNativeInterConfig() {
        String native2InterIds = OxRemoteConfigHelper.getNative2InterIds();
        if (!TextUtils.isEmpty(native2InterIds)) {
            // Expects ids and config separated by one colon. For example, "n1,n2:cfg" gives ids
            // "n1,n2" and config "cfg". Any other number of parts leaves both fields unchanged.
            String[] native2Array = native2InterIds.split(":");
            if (native2Array.length == 2) {
                this.nativeAdUnitIds = native2Array[0];
                this.nativeConfig = native2Array[1];
            }
        }
    }

    private void loadAdsInParallel(List<AdUnitInfo> ids) {
        if (ids.isEmpty()) {
            AdLogger.log("loadAdInternal ids size is 0");
            return;
        }
        AdLogger.log("loadAdInternal ids " + ids.size());
        int parallelSize = OxRemoteConfigHelper.getParallelTasks(ids.size());
        TaskRunner runner = new TaskRunner(parallelSize);
        List tasks = new ArrayList<>();
        buildTasks(ids, tasks);
        TaskRunner.TaskCallback callback = new TaskRunner.TaskCallback() {
            @Override
            public void onSuccess(AdTask task) {
                // Each successful adapter is cached first and then reported to the listener.
                AdLogger.log(TAG, "Task " + task + "success，Stop all task " + task.getLayers());
                if (task instanceof AdAdapter) {
                    AdAdapter adAdapter = (AdAdapter) task;
                    cacheAd(adAdapter);
                    if (resultListener != null) {
                        resultListener.onAdLoaded(adAdapter);
                    }
                }
            }

            @Override
            public void onError(AdTask task, String error) {
                AdLogger.log(TAG, "Task " + task.getLayers() + " error " + error + " Failed，Load next task");
            }

            @Override
            public void onAllFinished(AdTask lastTask, String error) {
                AdLogger.log(TAG, "Task onAllTasksFinished");
                loading = false;
                // Failure is judged by the whole cache, not by this run alone: if ads from earlier
                // runs are still cached, the run is not a failure. Only on failure does the
                // listener get the last task's id (empty when there is none), and only then does a
                // reload start.
                isAllFailed = cachedAds.isEmpty();
                if (resultListener != null) {
                    if (isAllFailed) {
                        resultListener.onAllAdsFailed(lastTask == null ? "" : lastTask.getAdUnitId(), error);
                    }
                }
                if (isAllFailed) {
                    reloadOnLoadFailed();
                }
            }
        };
        loading = true;
        runner.run(tasks, callback);
    }

    private void buildTasks(List<AdUnitInfo> ids, List tasks) {
        for (int i = 0; i < ids.size(); i++) {
            AdUnitInfo adUnitInfo = ids.get(i);
            String adUnitId = adUnitInfo.getAdUnitId();
            // Adapters are reused per ad unit id through mAdMap, and a reused one only gets the
            // current mTag. A new one is built with its index i and stored for later runs. The
            // type "interstitial" builds InterstitialAdTask; any other type builds the native
            // adapter with nativeConfig.
            AdTask adTask = mAdMap.get(adUnitId);
            if (adTask == null) {
                AdAdapter adAdapter;
                String adType = adUnitInfo.getAdType();
                AdLogger.log(TAG, "Add Task " + TAG + " frequency " + i + ", id = " + adUnitId);
                if (adType.equals("interstitial")) {
                    adAdapter = new InterstitialAdTask(adUnitId, mActivity, placement, i, mMaxExtraParameterMap, mInternalAdListener, false, mTag, mExploredIDs, -1, 0, getPlacementName());
                } else {
                    adAdapter = new InterstitialNativeAdAdapter(adUnitId, mActivity, placement, i, mMaxExtraParameterMap, mInternalAdListener, mTag, getPlacementName(), nativeConfig);
                }
                mAdMap.put(adUnitId, adAdapter);
                tasks.add(new TaskRunner.TaskWrapper(adAdapter));
            } else {
                adTask.setTag(mTag);
                tasks.add(new TaskRunner.TaskWrapper(adTask));
            }
        }
    }

    private void notifyShowFailed(String placement, String errorMessage) {
        if (mInternalAdListener != null) {
            // Uses the current adUnitId and the time since mRequestTimestamp; skipped when there
            // is no internal listener.
            mInternalAdListener.onAdDisplayFailed(adUnitId, errorMessage, placement, null, null, null, -1, null, getDuration(mRequestTimestamp));
        }
    }

    private void cacheAd(AdAdapter adAdapter) {
        AdLogger.log(TAG, "addAd2Cache " + adAdapter.getAdUnitId() + " Layers " + adAdapter.getLayers() + ", Revenue == " + adAdapter.getRevenue());
        addAd2Cache(adAdapter, cachedAds);
    }

    public interface AlternateAdListener {
        void onAdLoaded(AdAdapter adAdapter);

        void onAllAdsFailed(String adId, String error);
    }
}
