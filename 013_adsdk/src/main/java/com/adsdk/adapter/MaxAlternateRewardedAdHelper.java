/*
 * Keeps a shared cache of loaded rewarded ads gathered from several ad unit ids that load in
 * parallel, and shows the ad at the head of that cache. A load builds the list of ids not already
 * cached and wraps each id in a task, reusing tasks held in mAdMap. It hands the tasks to a
 * TaskRunner, whose callback adds each success to cacheAds and tells loadListener, and starts a
 * retry when the runner ends with an empty cache. isReady prunes invalid entries, and showAd and
 * the top-ad getters call it before reading index 0. A show removes the head ad, copies its ids
 * into the helper's fields and then delegates to the parent's showAd.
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

/**
 * 同时加载多个rewarded adunit
 */
public class MaxAlternateRewardedAdHelper extends OxRewardedAdHelper {

    /**
     * Index 0 is read as the top ad by showAd, callAdLoadSuccess and the getters, and addAd2Cache
     * decides where new entries go. Iterators over this list work on a snapshot, so pruning with
     * removeAll after a loop cannot break that loop.
     */
    public final CopyOnWriteArrayList cacheAds = new CopyOnWriteArrayList();
    /**
     * Set to true just before the runner starts and set back to false only in onAllFailed, so a
     * success alone does not clear it.
     */
    public boolean isLoading;
    // listener onAdLoaded onAllFailed
    public RewardedLoadListener loadListener;

    /**
     * Holds the ad taken out of the cache by the latest show, so destroyAd can release it.
     */
    public CachedRewardedAd currentAd;

    public MaxAlternateRewardedAdHelper(Activity act, String placement) {
        super(act, placement);
        // Only delegates to the parent here, but it runs once at construction.
        updateRemoteConfig();
    }

    @Override
    public void loadAdInternal(String placement, boolean isLoad) {
        AdLogger.log("MaxAlternateRewardedAdHelper", "loadAdInternal cacheAds size is " + cacheAds.size() + ", isReload : " + isLoad);
        // The parent runs first, then placement is overwritten and isAllFailed is reset so the new
        // round's failure state starts false.
        super.loadAdInternal(placement, isLoad);
        this.placement = placement;
        isAllFailed = false;
        // Ids already cached are left out, so a reload only requests missing units; if every id is
        // cached, loadAds returns without starting a runner.
        List list = getAdUnitList();
        loadAds(list);
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void setListener(RewardedLoadListener loadListener) {
        this.loadListener = loadListener;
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
    public void showAd(String reqId) {
        // A restriction is checked before readiness, so a restricted call reports through
        // callShowRestrict and never prunes the cache.
        if (AdRestrictionManager.getInstance().isRestricted("rewarded")) {
            AdLogger.log("MaxAlternateRewardedAdHelper", "show ad Restrict " + adUnitId);
            callShowRestrict();
            return;
        }
        // Besides the check, isReady destroys and removes invalid ads. A failure is reported both
        // to the internal listener and to clientInvokingShowAd.
        if (!isReady()) {
            notifyLoadFailure(reqId, "Ad Not Ready");
            clientInvokingShowAd(reqId, "Ad Not Ready");
            return;
        }

        // Unlike the not-ready case, only the internal listener hears of a memory-limit refusal.
        if (OxRemoteConfigHelper.isMemoryLimitReached("rewarded")) {
            AdEventUtil.trackAdMemoryLimitedEvent("rewarded", adUnitId, reqId, mTag);
            notifyLoadFailure(reqId, "Memory limit reached");
            return;
        }

        // After a true isReady this branch is normally taken; the else branch covers a cache
        // emptied in between.
        if (!cacheAds.isEmpty()) {
            // pop up top ad
            AdLogger.log("MaxAlternateRewardedAdHelper", "show start,cacheAds size is " + cacheAds.size());
            clientInvokingShowAd(reqId, null);
            // Removing before super.showAd means the parent sees this ad's unit, creative and
            // network; the id becomes eligible again for the next getAdUnitList.
            currentAd = (CachedRewardedAd) cacheAds.remove(0);
            adUnitId = currentAd.getAdUnitId();
            mCreativeId = currentAd.getCreativeId();
            mNetworkName = currentAd.getNetworkName();
            // markShown is called twice for the same ad, first with mTag here and then with reqId
            // after the parent's show.
            currentAd.markShown(mTag);
            super.showAd(reqId);
            AdLogger.log("MaxAlternateRewardedAdHelper", "show end,cacheAds size is " +
                    cacheAds.size() + ", Revenue ==" + currentAd.getPrice() +
                    ", AdUnitId " + currentAd.getAdUnitId());
            currentAd.markShown(reqId);

        } else {
            // Clearing adUnitId stops the failure from being attributed to an earlier ad.
            adUnitId = "";
            clientInvokingShowAd(reqId, "ad is null");
        }
    }

    @Override
    public void callAdLoadSuccess() {
        // Only the head ad is reported, and nothing is sent when the cache is empty or no listener
        // is set.
        if (!cacheAds.isEmpty() && loadListener != null) {
            CachedRewardedAd topAd = (CachedRewardedAd) cacheAds.get(0);
            loadListener.onAdLoaded(topAd);
        }
    }


    @Override
    public void destroyAd() {
        // Only the ad taken for the last show is destroyed here; ads still waiting in cacheAds are
        // left as they are.
        if (currentAd != null) {
            currentAd.destroy();
            currentAd = null;
        }
        // Only callbacks posted with this helper as their token go; other components' callbacks
        // on the shared handler stay.
        MainHandlerProvider.getInstance().getHandler().removeCallbacksAndMessages(this);
        // 调用 destroy
        super.destroyAd();
    }

    @Override
    public boolean isReady() {
        // Each invalid ad is destroyed and dropped, and one event records their unit ids and
        // counts. Example: cache [A valid, B invalid] gives B destroyed, an event with "[B]", size
        // 1 and count 1, and a return of true.
        if (cacheAds.isEmpty()) {
            return false;
        } else {
            boolean isReady = false;
            List storeIds = new ArrayList();
            List expiredAds = new ArrayList();
            Iterator iterator = cacheAds.iterator();
            while (iterator.hasNext()) {
                CachedRewardedAd nativeAd = (CachedRewardedAd) iterator.next();
                if (nativeAd.isValid()) {
                    isReady = true;
                } else {
                    storeIds.add(nativeAd.getAdUnitId());
                    nativeAd.destroy();
                    expiredAds.add(nativeAd);
                }
            }
            if (!expiredAds.isEmpty()) {
                cacheAds.removeAll(expiredAds);
                AdEventUtil.trackDeleteExpireAdEvent("rewarded", storeIds.toString(), placement, mTag, cacheAds.size(), expiredAds.size());
            }
            return isReady;
        }
    }

    /**
     * Returns the head entry's price, or 0 when no valid ad is cached.
     */
    public double getHighestPrice() {
        if (isReady()) {
            CachedRewardedAd topAd = (CachedRewardedAd) cacheAds.get(0);
            return topAd.getPrice();
        } else {
            return 0;
        }
    }

    public String getTopAdUnitId() {
        if (isReady()) {
            CachedRewardedAd topAd = (CachedRewardedAd) cacheAds.get(0);
            return topAd.getAdUnitId();
        } else {
            return null;
        }
    }

    public String getTopNetworkName() {
        if (isReady()) {
            CachedRewardedAd topAd = (CachedRewardedAd) cacheAds.get(0);
            return topAd.getNetworkName();
        } else {
            return null;
        }
    }

    /**
     * Each cached ad gets the parameter now, and the map keeps it for MaxAdTask objects created
     * later in createTasks.
     */
    @Override
    public void setExtraParametersForMax(String key, String value) {
        if (!cacheAds.isEmpty()) {
            Iterator iterator = cacheAds.iterator();
            while (iterator.hasNext()) {
                CachedRewardedAd nativeAd = (CachedRewardedAd) iterator.next();
                nativeAd.setExtraParameter(key, value);
            }
        }
        mMaxExtraParameterMap.put(key, value);
    }

    public final List getAdUnitList() {
        // Working on a copy keeps mAdUnitIds intact. Example: ids [a, b, c] with b cached give
        // AdUnitInfo entries for a and c.
        List ids = new ArrayList(mAdUnitIds);
        removeCachedIds(ids);
        return toAdUnits(ids);
    }

    /**
     * remove cached adunit ids
     */
    public final void removeCachedIds(List list) {
        if (!cacheAds.isEmpty()) {
            Iterator iterator = cacheAds.iterator();
            while (iterator.hasNext()) {
                AdTask nativeAd = (AdTask) iterator.next();
                // List.remove(Object) drops only the first match, so an id listed twice in
                // mAdUnitIds still appears once.
                list.remove(nativeAd.getAdUnitId());
            }
        }
    }

    public final List toAdUnits(List list) {
        List adUnits = new ArrayList();
        if (list.isEmpty()) {
            return adUnits;
        }
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            String adUnit = (String) iterator.next();
            AdUnitInfo adUnitInfo = new AdUnitInfo(adUnit, "rewarded");
            adUnits.add(adUnitInfo);
        }
        return adUnits;
    }


    public final void loadAds(List list) {
        if (list.isEmpty()) {
            AdLogger.log("loadAdInternal ids size is 0");
            return;
        }

        AdLogger.log("loadAdInternal ids " + list.size());
        // The concurrency comes from remote config and is based on how many units need loading.
        int parallelCount = OxRemoteConfigHelper.getParallelTasks(list.size());
        TaskRunner taskRunner = new TaskRunner(parallelCount);
        List tasks = new ArrayList();
        createTasks(list, tasks);

        TaskRunner.TaskCallback listener = new TaskRunner.TaskCallback() {

            @Override
            public void onSuccess(AdTask adTask) {
                AdLogger.log("MaxAlternateRewardedAdHelper", "Task " + adTask + "success，Stop all task " + adTask.getLayers());
                // Successes from tasks that are not CachedRewardedAd are neither cached nor
                // reported.
                if (adTask instanceof CachedRewardedAd) {
                    CachedRewardedAd nativeAd = (CachedRewardedAd) adTask;
                    addAdToCache(nativeAd);
                    if (loadListener != null) {
                        loadListener.onAdLoaded(nativeAd);
                    }
                }
            }

            @Override
            public void onError(AdTask adTask, String error) {
                AdLogger.log("MaxAlternateRewardedAdHelper", "Task " + adTask.getLayers() + " error " + error + " Failed，Load next task");
            }

            @Override
            public void onAllFailed(AdTask adTask,String error) {
                AdLogger.log("MaxAlternateRewardedAdHelper", "Task onAllTasksFinished");
                isLoading = false;
                // A failure counts only if nothing is cached at this moment, so one earlier
                // success suppresses both the callback and the retry.
                isAllFailed = cacheAds.isEmpty();
                if (loadListener != null && isAllFailed) {
                    // The runner may pass a null task, in which case an empty unit id is reported.
                    loadListener.onAllFailed(adTask == null ? "" : adTask.getAdUnitId(), error);
                }
                //重试逻辑
                if (isAllFailed) {
                    reloadOnLoadFailed();
                }
            }
        };

        isLoading = true;
        taskRunner.start(tasks, listener);
    }

    /**
     * Tasks keep the order of the list. An existing task for an id is reused with its tag
     * refreshed; otherwise a MaxAdTask is built with k as its sequence and stored in mAdMap for
     * later rounds.
     */
    public final void createTasks(List list, List tasks) {
        for (int k = 0; k < list.size(); k++) {
            String localAdUnitId = ((AdUnitInfo) list.get(k)).getAdUnitId();
            AdTask task = (AdTask) mAdMap.get(localAdUnitId);
            if (task != null) {
                task.setTag(mTag);
                TaskRunner.TaskWrapper taskWrapper = new TaskRunner.TaskWrapper(task);
                tasks.add(taskWrapper);
            } else {
                AdLogger.log("MaxAlternateRewardedAdHelper", "Add Task AlternateRewardedAdHelper frequency " + k + ", id = " + localAdUnitId);
                MaxAdTask mTask = new MaxAdTask(localAdUnitId, mActivity, placement,
                        k, mMaxExtraParameterMap, mInternalAdListener, false, mTag, mExploredIDs,
                        -1.0F, 0.0, getPlacementName());
                mAdMap.put(localAdUnitId, mTask);
                TaskRunner.TaskWrapper taskWrapper = new TaskRunner.TaskWrapper(mTask);
                tasks.add(taskWrapper);
            }
        }
    }

    /**
     * Reports through onShowFailed with the current adUnitId and the time elapsed since
     * mRequestTimestamp.
     */
    public final void notifyLoadFailure(String requestId, String error) {
        if (mInternalAdListener != null) {
            mInternalAdListener.onShowFailed(adUnitId, error, requestId, null,
                    null, null, -1,
                    null, getDuration(mRequestTimestamp));
        }
    }

    public final void addAdToCache(CachedRewardedAd nativeAd) {
        AdLogger.log("MaxAlternateRewardedAdHelper", "addAd2Cache " + nativeAd.getAdUnitId()
                + " Layers " +
                nativeAd.getLayers() + ", Revenue == " + nativeAd.getPrice());
        // Insertion and ordering are left to the parent's addAd2Cache.
        addAd2Cache(nativeAd, cacheAds);
    }

    /**
     * onAdLoaded fires for each cached success and from callAdLoadSuccess; onAllFailed fires only
     * when a round ends with an empty cache.
     */
    public interface RewardedLoadListener {
        void onAdLoaded(CachedRewardedAd rewardAd);

        void onAllFailed(String adUnitId, String error);
    }


}
