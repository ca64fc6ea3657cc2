/*
 * Keeps a pool of loaded Pangle rewarded ads for one placement and shows them head first.
 * loadAdInternal waits for SDK initialization if needed. It then finds which ids in mAdUnitIds
 * have no cached ad, wraps each in an adapter task reused from mAdMap, and runs the tasks through
 * a TaskRunner whose parallelism comes from remote config. Each successful task is added to
 * cachedAds and passed to the listener. If the pool is still empty when all tasks finish, the
 * listener gets a failure and a reload is requested. isReady purges expired ads, so showAd and the
 * getters that call it can shrink the pool.
 */
package com.adsdk.adapter;

import android.app.Activity;

import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.rewarded.OxRewardedAdHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PangleRewardedAdHelper extends OxRewardedAdHelper {

    /**
     * Set true just before a batch goes to the TaskRunner, and cleared when the runner reports
     * that all tasks have finished.
     */
    public boolean loading;
    /**
     * Holds CachedRewardedAd entries, and index 0 is the ad that showAd and the getters use.
     * Copy-on-write iterators work on a snapshot, so isReady and removeCachedIds can walk the pool
     * while task callbacks add to it.
     */
    public final CopyOnWriteArrayList cachedAds = new CopyOnWriteArrayList<CachedRewardedAd>();
    public interface PangleRewardedCallback {
        void onAdLoaded(CachedRewardedAd cachedRewardedAd);
        void onAdFailed(String unitId, String reason);
    }

    @Override
    public void setExtraParametersForMax(String key, String value) {

    }
    @Override
    public void loadAdInternal(String placement, boolean isReload) {
        AdLogger.log("PangleRewardedAdHelper", "loadAdInternal cacheAds size is " + cachedAds.size()+", isReload : "+isReload);
        super.loadAdInternal(placement, isReload);
        this.placement = placement;
        // Reset here so the failure flag from an earlier batch does not stay set while the new
        // batch runs. onAllTasksFinished recomputes it.
        isAllFailed = false;
        Runnable adTask = new Runnable() {
            @Override
            public void run() {
                // The unit list is built when the task runs rather than when it is created, so ids
                // cached while initialization was pending are skipped.
                loadTasks(getAdUnitsToLoad());
            }
        };
        // When the SDK is already initialized, the load runs synchronously on the calling thread.
        // Otherwise the task is handed to initialize.
        if (SdkInitializer.getInstance().isInitialized()) {
            adTask.run();
        } else {
            SdkInitializer.getInstance().initialize(mActivity, adTask);
        }
    }

    public void setListener(PangleRewardedCallback listener) {
        this.listener = listener;
    }

    public PangleRewardedCallback listener;
    public CachedRewardedAd currentAd;

    public PangleRewardedAdHelper(Activity activity, String placement) {
        super(activity, placement);
        updateRemoteConfig();
    }

    @Override
    public void updateRemoteConfig() {
        super.updateRemoteConfig();
    }
    @Override
    public void showAd() {
        showAd(null);
    }
    @Override
    public void showAd(String placement) {
        // The checks run in this order: restriction, readiness, memory limit, then pool contents.
        // Only the readiness and pool failures also notify clientInvokingShowAd.
        if (AdRestrictionManager.getInstance().isRestricted("rewarded")) {
            AdLogger.log("PangleRewardedAdHelper", "show ad Restrict " + adUnitId);
            callShowRestrict();
            return;
        }
        // isReady also destroys and removes expired ads, so the remove(0) below only sees ads that
        // were valid at this check.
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
        if (!cachedAds.isEmpty()) {
            AdLogger.log("PangleRewardedAdHelper", "show start,cacheAds size is " + cachedAds.size());
            clientInvokingShowAd(placement, null);
            // The ad leaves the pool before it is shown, so it cannot be handed out twice. Its id,
            // creative and network are copied into the helper fields that super.showAd and
            // reportShowFailure read.
            CachedRewardedAd rewardedAd = (CachedRewardedAd) cachedAds.remove(0);
            currentAd = rewardedAd;
            adUnitId = rewardedAd.getAdUnitId();
            mCreativeId = rewardedAd.getCreativeId();
            mNetworkName = rewardedAd.getNetworkName();
            rewardedAd.bindShowInfo(mTag);
            super.showAd(placement);
            AdLogger.log("PangleRewardedAdHelper", "show end,cacheAds size is " + cachedAds.size() + ", Revenue ==" + rewardedAd.getRevenue() + ", AdUnitId " + rewardedAd.getAdUnitId());
            rewardedAd.bindShowInfo(placement);
        } else {
            // Cleared so that later failure reports do not carry the id of the previously shown
            // ad.
            adUnitId = "";
            clientInvokingShowAd(placement, "ad is null");
        }
    }

    @Override
    public void callAdLoadSuccess() {
        // Reports the head of the pool, which need not be the ad that just loaded. Nothing happens
        // when the pool is empty or no listener is set.
        if (!cachedAds.isEmpty() && listener != null) {
            CachedRewardedAd rd = (CachedRewardedAd) cachedAds.get(0);
            listener.onAdLoaded(rd);
        }
    }
    @Override
    public void destroyAd() {
        // Only the last shown ad is destroyed here. Ads still waiting in cachedAds are left alone.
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
        // Returns true if at least one pooled ad is valid. For example, with three ads of which
        // one has expired, that ad is destroyed and removed, the event reports pool size 2 and 1
        // deleted, and the result is true. If all three have expired, the pool ends empty and the
        // result is false.
        if (cachedAds.isEmpty()) {
            return false;
        }
        boolean isReady = false;
        List expireAds = new ArrayList<CachedRewardedAd>();
        List expireAdUnits = new ArrayList<String>();
        Iterator iterator = cachedAds.iterator();
        while (iterator.hasNext()) {
            CachedRewardedAd ad = (CachedRewardedAd) iterator.next();
            if (ad.isValid()) {
                isReady = true;
            } else {
                expireAdUnits.add(ad.getAdUnitId());
                ad.destroy();
                expireAds.add(ad);
            }
        }
        if (!expireAds.isEmpty()) {
            // Expired ads are removed in one batch after the walk, which avoids a copy of the
            // array for each removal.
            cachedAds.removeAll(expireAds);
            AdEventUtil.trackDeleteExpireAdEvent("rewarded", expireAdUnits.toString(), placement, mTag, cachedAds.size(), expireAds.size());
        }
        return isReady;

    }
    public double getHighestPrice() {
        // Returns the revenue of the head ad after purging, or 0.0 when no valid ad remains.
        if (isReady()) {
            CachedRewardedAd rd = (CachedRewardedAd) cachedAds.get(0);
            return rd.getRevenue();
        }
        return 0.0d;
    }
    public String getAdUnitId() {
        if (isReady()) {
            CachedRewardedAd rd = (CachedRewardedAd) cachedAds.get(0);
            return rd.getAdUnitId();
        }
        return null;
    }
    public String getNetworkName() {
        if (isReady()) {
            CachedRewardedAd rd = (CachedRewardedAd) cachedAds.get(0);
            return rd.getNetworkName();
        }
        return null;
    }

    public boolean isLoading() {
        return loading;
    }

    public final List getAdUnitsToLoad() {
        // Copies the configured ids, drops those that already have a cached ad, and wraps the
        // rest. For example, ids [A, B, C] with B cached give AdUnitInfo entries for A and C, each
        // with format "rewarded".
        List adUnits = new ArrayList(mAdUnitIds);
        removeCachedIds(adUnits);
        return toAdUnits(adUnits);
    }

    public final void removeCachedIds(List ids) {
        if (!cachedAds.isEmpty()) {
            Iterator iterator = cachedAds.iterator();
            while (iterator.hasNext()) {
                AdTask ad = (AdTask) iterator.next();
                // List.remove(Object) drops only the first match. An id listed twice in mAdUnitIds
                // with one cached ad therefore still gets loaded once.
                ids.remove(ad.getAdUnitId());
            }
        }
    }

    public final List toAdUnits(List adUnits) {
        List ids = new ArrayList();
        if (adUnits.isEmpty()) {
            return ids;
        }
        Iterator iterator = adUnits.iterator();
        while (iterator.hasNext()) {
            String unit = (String) iterator.next();
            ids.add(new AdUnitInfo(unit, "rewarded"));
        }
        return ids;
    }

    public final void loadTasks(List adUnits) {
        if (adUnits.isEmpty()) {
            AdLogger.log("loadAdInternal ids size is 0");
            return;
        }
        AdLogger.log("loadAdInternal ids " + adUnits.size());

        // The default is the number of units, so every task may run at once unless
        // "config_prilaren_parallel" is set.
        int num = OxRemoteConfigHelper.getParallelTasks(adUnits.size());
        TaskRunner tr = new TaskRunner(num);
        List taskWrappers = new ArrayList();

        buildTasks(adUnits, taskWrappers);
        TaskRunner.TaskCallback callback = new TaskRunner.TaskCallback() {
            @Override // TaskRunner.TaskCallback
            public void onTaskSuccess(AdTask task) {
                AdLogger.log("PangleRewardedAdHelper", "Task " + task + "success，Stop all task " + task.getLayer());
                // Only results that are CachedRewardedAd instances enter the pool. Any other
                // successful task is logged only.
                if (task instanceof CachedRewardedAd) {
                    CachedRewardedAd ad = (CachedRewardedAd) task;
                    cacheAd(ad);
                    if (listener != null) {
                        listener.onAdLoaded(ad);
                    }
                }
            }

            @Override // TaskRunner.TaskCallback
            public void onTaskFailed(AdTask task, String reason) {
                AdLogger.log("PangleRewardedAdHelper", "Task " + task.getLayer() + " error " + reason + " Failed，Load next task");
            }

            @Override // TaskRunner.TaskCallback
            public void onAllTasksFinished(AdTask task, String reason) {
                AdLogger.log("PangleRewardedAdHelper", "Task onAllTasksFinished");
                loading = false;
                // Failure is judged by the pool as a whole: if any ad is cached, from this batch
                // or an earlier one, the batch does not count as failed.
                isAllFailed = cachedAds.isEmpty();  // 当池子为空的时候认为加载全部失败
                if (listener != null && isAllFailed) {
                    // The runner may pass a null task, and then the listener receives an empty
                    // unit id.
                    listener.onAdFailed(task == null ? "" : task.getAdUnitId(), reason);
                }
                // 全部失败时,重新加载
                if (isAllFailed) {
                    reloadOnLoadFailed();
                }
            }
        };

        // The flag is set before execute, so callbacks that finish synchronously inside execute
        // can clear it without being overwritten afterwards.
        loading = true;
        tr.execute(taskWrappers, callback);
    }

    public final void buildTasks(List list, List arrayList) {
        for (int i = 0; i < list.size(); i++) {
            AdUnitInfo adUnitInfo = (AdUnitInfo) list.get(i);
            String id = adUnitInfo.getAdUnitId();
            // Adapters are kept in mAdMap by unit id and reused across loads, with only their tag
            // refreshed. A new PangleRewardedAdapter is created and stored on the first request
            // for an id.
            AdTask at = (AdTask) mAdMap.get(id);
            if (at == null) {
                AdLogger.log("PangleRewardedAdHelper", "Add Task PangleRewardedAdHelper frequency " + i + ", id = " + id);
                PangleRewardedAdapter pr = new PangleRewardedAdapter(id, mActivity, placement, mInternalAdListener, mTag);
                mAdMap.put(id, pr);
                arrayList.add(new TaskRunner.TaskWrapper(pr));
            } else {
                at.updateTag(mTag);
                arrayList.add(new TaskRunner.TaskWrapper(at));
            }
        }
    }
    public final void reportShowFailure(String placement, String error) {
        // Uses whatever adUnitId the helper holds at the moment, with -1 and nulls for the details
        // it lacks. Nothing is reported when no internal listener is set.
        if (mInternalAdListener != null) {
            mInternalAdListener.onAdShowFailed(adUnitId, error, placement, null, null, null, -1, null, getDuration(mRequestTimestamp));
        }
    }

    // 广告缓存
    public final void cacheAd(CachedRewardedAd ad) {
        AdLogger.log("PangleRewardedAdHelper", "addAd2Cache " + ad.getAdUnitId() + " Layers " + ad.getLayer() + ", Revenue == " + ad.getRevenue());
        // Where the ad goes in the pool is decided by the inherited addAd2Cache. cacheAd itself
        // only logs the ad.
        addAd2Cache(ad, cachedAds);
    }
}
