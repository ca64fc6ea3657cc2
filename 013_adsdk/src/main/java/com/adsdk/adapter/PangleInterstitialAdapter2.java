/*
 * Manages a cache of loaded Pangle interstitial ads for a set of ad unit ids. loadAdInternal works
 * out which ids are not already cached. It builds or reuses one PangleInterstitialAdapter per id
 * in mAdMap and runs them through a TaskRunner, whose callback adds each success to readyAds and
 * reports it. showAd takes the first cached ad after restriction, readiness and memory checks,
 * while isReady prunes expired ads from the cache. readyAds, currentAd and isLoading are shared
 * between the load callbacks and the show path.
 */
package com.adsdk.adapter;

import android.app.Activity;

import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.interstitial.OxInterstitialAdHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PangleInterstitialAdapter2 extends OxInterstitialAdHelper {

    /**
     * Cache of loaded ads waiting to be shown; index 0 is the entry that showAd, getHighestPrice
     * and callAdLoadSuccess use. Copy-on-write iteration lets isReady walk a snapshot while loads
     * add entries.
     */
    public final CopyOnWriteArrayList<AdAdapter> readyAds = new CopyOnWriteArrayList<>();
    /**
     * The ad taken out of readyAds by the latest showAd; destroyAd releases it.
     */
    public AdAdapter currentAd;
    /**
     * True from the moment loadPendingAds starts its runner until onAllTasksFinished; it is not
     * set when no ids are pending.
     */
    public boolean isLoading;

    public interface InterstitialCallback {
        void onAdLoaded(AdAdapter adAdapter);

        void onAdLoadFailed(String adUnitId, String errorMsg);
    }

    public InterstitialCallback callback;

    public PangleInterstitialAdapter2(Activity activity, String key) {
        super(activity, key);
        updateRemoteConfig();
    }

    @Override
    public void loadAdInternal(String tag, boolean isRetry) {
        AdLogger.log("PangleInterstitialAdHelper", "loadAdInternal cacheAds size is " + readyAds.size() + ", isReload : " + isRetry);
        super.loadAdInternal(tag, isRetry);
        // placement must be set before the load task runs, because createTasks passes it to each
        // new adapter.
        this.placement = tag;
        isAllFailed = false;
        Runnable loadTask = () -> {
            // 预计要加载的 id
            List<AdUnitInfo> ids = buildPendingUnits();
            loadPendingAds(ids);
        };
        // SDK 未初始化完成时，等初始化完成后再加载
        if (SdkInitializer.getInstance().isInitialized()) {
            loadTask.run();
        } else {
            SdkInitializer.getInstance().runAfterInit(mActivity, loadTask);
        }
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void setCallback(InterstitialCallback callback) {
        this.callback = callback;
    }

    @Override
    public void updateRemoteConfig() {
        super.updateRemoteConfig();
    }

    @Override
    public void showAd() {
        this.showAd(null);
    }

    @Override
    public void showAd(String tag) {
        if (AdRestrictionManager.getInstance().isRestricted("interstitial")) {
            AdLogger.log("PangleInterstitialAdHelper", "show ad Restrict " + adUnitId);
            callShowRestrict();
            return;
        }
        // isReady also destroys and drops expired cached ads, so the readyAds reads below see only
        // ads that reported ready.
        if (!isReady()) {
            notifyLoadFailed(tag, "Ad Not Ready");
            clientInvokingShowAd(tag, "Ad Not Ready");
            return;
        }
        // 检查内存是否超限，如果超限则阻止展示并触发失败回调
        if (OxRemoteConfigHelper.isMemoryLimitReached("interstitial")) {
            AdEventUtil.trackAdMemoryLimitedEvent("interstitial", adUnitId, tag, mTag);
            notifyLoadFailed(tag, "Memory limit reached");
            return;
        }
        if (!readyAds.isEmpty()) {
            AdLogger.log("PangleInterstitialAdHelper", "show start,cacheAds size is " + readyAds.size());
            clientInvokingShowAd(tag, null);
            // The ad leaves the cache before it shows, so a later load can request its unit id
            // again, because buildPendingUnits skips only cached ids. Its unit id, creative id and
            // network name replace the helper's fields before super.showAd runs.
            currentAd = readyAds.remove(0);
            adUnitId = currentAd.getAdUnitId();
            mCreativeId = currentAd.getCreativeId();
            mNetworkName = currentAd.getNetworkName();
            currentAd.setShowTag(mTag);
            super.showAd(tag);
            AdLogger.log("PangleInterstitialAdHelper", "show end,cacheAds size is " + readyAds.size() + ", Revenue ==" + currentAd.getRevenue() + ", AdUnitId " + currentAd.getAdUnitId());
            currentAd.show(tag);
        } else {
            adUnitId = "";
            clientInvokingShowAd(tag, "ad is null");
        }
    }

    @Override
    public void callAdLoadSuccess() {
        // Reports only the first cached ad, and only when a callback is set; with an empty cache
        // nothing is sent.
        if (!readyAds.isEmpty() && callback != null) {
            AdAdapter currentAd = readyAds.get(0);
            callback.onAdLoaded(currentAd);
        }
    }

    @Override
    public void destroyAd() {
        if (currentAd != null) {
            currentAd.destroy();
            currentAd = null;
        }
        // Only callbacks posted with this helper as their token go; other components' callbacks
        // on the shared handler stay.
        MainHandlerProvider.getInstance().getHandler().removeCallbacksAndMessages(this);
        super.destroyAd();
    }

    /**
     * 判断广告是否准备好
     */
    @Override
    public boolean isReady() {
        if (readyAds.isEmpty()) {
            return false;
        }
        // Checks every cached ad. Ready ones set hasValidAd, and the rest are destroyed and
        // collected, then removed after the loop with removeAll. Example: three cached ads with
        // one no longer ready leave two in readyAds. One expiry event is sent reporting remaining
        // 2 and expired 1, and the result is true.
        boolean hasValidAd = false;
        final List<AdAdapter> expired = new ArrayList<>();
        final List<String> ids2Report = new ArrayList<>();
        for (AdAdapter ad : readyAds) {
            if (ad.isReady()) {
                hasValidAd = true;
            } else {
                ids2Report.add(ad.getAdUnitId());
                ad.destroy();
                expired.add(ad);
            }
        }
        // 移除过期的广告
        if (!expired.isEmpty()) {
            readyAds.removeAll(expired);
            AdEventUtil.trackDeleteExpireAdEvent("interstitial", ids2Report.toString(), placement, mTag, readyAds.size(), expired.size());
        }
        return hasValidAd;

    }

    public double getHighestPrice() {
        // isReady runs first, so expired ads are pruned and index 0 is a ready ad; with no ready
        // ad the result is 0.
        return this.isReady() ? readyAds.get(0).getRevenue() : 0;
    }

    public String getFirstAdUnitId() {
        return this.isReady() ? readyAds.get(0).getAdUnitId() : null;
    }

    public String getFirstNetworkName() {
        return this.isReady() ? readyAds.get(0).getNetworkName() : null;
    }

    @Override
    public void setExtraParametersForMax(String key, String val) {
    }

    public final List<AdUnitInfo> buildPendingUnits() {
        // Copies mAdUnitIds so removing cached ids leaves the configured list intact. Example: ids
        // a, b, c with a cached give pending units for b and c.
        List<String> ids2Load = new ArrayList<>(mAdUnitIds);
        removeCachedIds(ids2Load);
        return toAdUnits(ids2Load);
    }

    /*
     * 移除已经在缓存中的广告ID
     * */
    public final void removeCachedIds(List<String> ids2Load) {
        if (!readyAds.isEmpty()) {
            for (AdTask cachedAd : readyAds) {
                // List.remove(Object) drops only the first match. An id listed twice in mAdUnitIds
                // with one cached copy is still loaded once.
                ids2Load.remove(cachedAd.getAdUnitId());
            }
        }
    }

    public final List<AdUnitInfo> toAdUnits(List<String> ids2Load) {
        List<AdUnitInfo> ids = new ArrayList<>();
        if (ids2Load.isEmpty()) {
            return ids;
        }
        for (String id : ids2Load) {
            ids.add(new AdUnitInfo(id, "interstitial"));
        }
        return ids;
    }

    public final void loadPendingAds(List<AdUnitInfo> ids) {
        if (ids.isEmpty()) {
            AdLogger.log("loadAdInternal ids size is 0");
            return;
        }
        AdLogger.log("loadAdInternal ids " + ids.size());
        // The runner's parallelism comes from remote config, given the number of pending ids.
        int newCount = OxRemoteConfigHelper.getParallelTasks(ids.size());
        TaskRunner taskRunner = new TaskRunner(newCount);
        List<TaskRunner.TaskWrapper> taskList = new ArrayList<>();
        createTasks(ids, taskList);
        TaskRunner.TaskCallback taskCallback = new TaskRunner.TaskCallback() {
            @Override
            public void onTaskSuccess(AdTask adTask) {
                AdLogger.log("PangleInterstitialAdHelper", "Task " + adTask + "success，Stop all task " + adTask.getLayer());
                // Each successful task that is an AdAdapter is cached and passed to callback on
                // its own; other task types are only logged.
                if (adTask instanceof AdAdapter) {
                    AdAdapter adAdapter = (AdAdapter) adTask;
                    addAdToCache(adAdapter);
                    if (callback != null) {
                        callback.onAdLoaded(adAdapter);
                    }
                }
            }

            @Override
            public void onTaskError(AdTask adTask, String errorMsg) {
                AdLogger.log("PangleInterstitialAdHelper", "Task " + adTask.getLayer() + " error " + errorMsg + " Failed，Load next task");
            }

            @Override
            public void onAllTasksFinished(AdTask adTask, String errorMsg) {
                AdLogger.log("PangleInterstitialAdHelper", "Task onAllTasksFinished");
                isLoading = false;
                // The batch counts as failed only when the cache is empty after all tasks end, so
                // ads cached by an earlier load make it count as successful. On failure the
                // callback gets the last task's unit id, or an empty string when there is none,
                // and reloadOnLoadFailed is called.
                isAllFailed = readyAds.isEmpty();
                if (callback != null && isAllFailed) {
                    callback.onAdLoadFailed(adTask == null ? "" : adTask.getAdUnitId(), errorMsg);
                }
                if (isAllFailed) {
                    reloadOnLoadFailed();
                }
            }
        };
        // isLoading is set before execute so that a finish callback running inside execute still
        // resets it afterwards.
        isLoading = true;
        taskRunner.execute(taskList, taskCallback);
    }

    public final void createTasks(List<AdUnitInfo> ids, List<TaskRunner.TaskWrapper> taskList) {
        PangleInterstitialAdapter adapter;
        for (int i = 0; i < ids.size(); i++) {
            String id = ids.get(i).getAdUnitId();
            // key 是 adUnitId，每个 id 一个 task
            AdTask task = mAdMap.get(id);
            if (task == null) {
                AdLogger.log("PangleInterstitialAdHelper", "Add Task PangleInterstitialAdHelper frequency " + i + ", id = " + id);
                // A new adapter captures the current placement, listener and tag; a reused task
                // only has its tag updated here.
                adapter = new PangleInterstitialAdapter(id, mActivity, placement, mInternalAdListener, mTag);
                mAdMap.put(id, adapter);
                taskList.add(new TaskRunner.TaskWrapper(adapter));
            } else {
                // 更新已存在广告的Tag
                task.setTag(mTag);
                taskList.add(new TaskRunner.TaskWrapper(task));
            }
        }
    }

    /**
     * 通知展示失败
     */
    public final void notifyLoadFailed(String tag, String errorMsg) {
        // Reports through onAdDisplayFailed, using the helper's current adUnitId and the time
        // since mRequestTimestamp; nothing is sent without an internal listener.
        if (mInternalAdListener != null) {
            mInternalAdListener.onAdDisplayFailed(adUnitId, errorMsg, tag,
                    null, null, null, -1, null, getDuration(mRequestTimestamp));
        }
    }

    public final void addAdToCache(AdAdapter adapter) {
        AdLogger.log("PangleInterstitialAdHelper", "addAd2Cache " + adapter.getAdUnitId() + " Layers " + adapter.getLayer() + ", Revenue == " + adapter.getRevenue());
        // Insertion into readyAds is left to addAd2Cache.
        addAd2Cache(adapter, readyAds);
    }
}
