/*
 * Loads and shows Pangle rewarded ads on top of OxRewardedAdHelper. loadAdInternal defers to
 * PangleInitializer when needed, requests only the ad unit ids without a cached ad, and loads them
 * in parallel with ParallelAdLoader. Loaded RewardedAdapterBase instances collect in cachedAds;
 * the listener gets each success, and one failure only when nothing is cached after all tasks
 * finish. showAd removes expired ads, applies the restriction and memory checks, then shows the
 * first cached ad through the base class.
 */
package com.adsdk.core;

import android.app.Activity;

import androidx.annotation.Nullable;

import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.rewarded.OxRewardedAdHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PangleRewardedHelper extends OxRewardedAdHelper {

    /**
     * Copy-on-write, so iterations in isReady and the getters see a snapshot while loads append
     * and shows remove entries.
     */
    public final CopyOnWriteArrayList cachedAds = new CopyOnWriteArrayList<>();

    public AdLoadListener adListener;

    /**
     * True while a parallel load is running; set in loadAdsParallel and cleared in onAllCompleted.
     */
    public boolean loadingInProgress;
    /**
     * The rewarded ad taken out by the latest showAd; destroyAd closes it.
     */
    public RewardedAdapterBase currentAd;

    @Override
    public void setExtraParametersForMax(String sdkKey, String adUnitId) {

    }

    public PangleRewardedHelper(Activity activity, String placement) {
        super(activity, placement);
        updateRemoteConfig();
    }

    /**
     * Works on a copy of mAdUnitIds, removes ids that are already cached and turns the rest into
     * requests; with units [A, B] and B cached, only A is requested.
     */
    private List buildPendingAdUnits() {
        final ArrayList arrayList = new ArrayList(mAdUnitIds);
        removeCachedIds(arrayList);
        return createAdRequests(arrayList);
    }

    private void removeCachedIds(List<String> adUnitIds) {
        if (!cachedAds.isEmpty()) {
            Iterator it = cachedAds.iterator();
            while (it.hasNext()) {
                Object adTask = it.next();
                // Each cached ad removes a single occurrence of its id from the copy.
                adUnitIds.remove(((AdTask) adTask).getAdUnitId());
            }
        }
    }

    private List createAdRequests(List<String> adUnitIds) {
        List pending = new ArrayList();

        if (!adUnitIds.isEmpty()) {
            for (String unitId : adUnitIds) {
                // Pairs each id with the rewarded format tag.
                pending.add(new StringPair(unitId, "rewarded"));
            }
        }
        return pending;
    }

    /**
     * Returns without changing loadingInProgress when there is nothing to load; otherwise remote
     * config picks the concurrency from the id count.
     */
    private void loadAdsParallel(List ids) {
        if (ids.isEmpty()) {
            AdLog.logDebug("loadAdInternal ids size is 0");
            return;
        }

        AdLog.logDebug("loadAdInternal ids " + ids.size());

        int size = OxRemoteConfigHelper.getParallelTasks(ids.size());
        ParallelAdLoader loader = new ParallelAdLoader(size);
        List<ParallelAdLoader.LoadTask> taskList = new ArrayList<>();

        addLoadTasks(ids, taskList);

        // Set before start, so callers polling isLoadingInProgress see the load as running.
        loadingInProgress = true;
        loader.start(taskList, new ParallelAdLoader.TaskCallback() {
            @Override
            public void onAdLoaded(AdTask task) {
                AdLog.logDebug("PangleRewardedAdHelper", "Task " + task + "success，Stop all task " + task.getFrequency());
                // Tasks that are not RewardedAdapterBase are logged but neither cached nor
                // announced.
                if (task instanceof RewardedAdapterBase) {
                    RewardedAdapterBase adAdapter = (RewardedAdapterBase) task;
                    addAdToCache(adAdapter);
                    if (adListener != null) {
                        adListener.onAdLoaded(adAdapter);
                    }
                }
            }

            @Override
            public void onAdLoadFailed(AdTask task, String errorCode) {
                // Failures of single tasks are only logged; the listener hears about failure only
                // from onAllCompleted.
                AdLog.logDebug("PangleRewardedAdHelper", "Task " + task.getFrequency() + " error " + errorCode+" Failed，Load next task");

            }

            @Override
            public void onAllCompleted(AdTask task, String errorCode) {
                AdLog.logDebug("PangleRewardedAdHelper", "Task onAllTasksFinished");
                loadingInProgress = false;
                //判断全部失败
                isAllFailed = cachedAds.isEmpty();
                //确认都失败之后才回调
                if (adListener != null && isAllFailed) {
                    // An empty ad unit id is reported when no task is passed.
                    adListener.onAdLoadFailed(task == null ? "" : task.getAdUnitId(), errorCode);
                }
                //全部失败回调 reloadOnLoadFailed
                if (isAllFailed) {
                    reloadOnLoadFailed();
                }
            }
        });
    }

    /**
     * Looks up mAdMap by id: an existing adapter is refreshed with mTag and reused, a missing one
     * is created as PangleRewardedAdapter and stored, so repeated loads keep one adapter per id.
     */
    private void addLoadTasks(List ids, List<ParallelAdLoader.LoadTask> taskList) {
        for (int i = 0; i < ids.size(); i++) {
            String id = ((StringPair) ids.get(i)).getFirst();
            AdTask task = mAdMap.get(id);
            if (task == null) {
                AdLog.logDebug("PangleRewardedAdHelper", "Add Task PangleRewardedAdHelper frequency " + i + ", id = " + id);
                PangleRewardedAdapter adapter = new PangleRewardedAdapter(id, mActivity, placement, mInternalAdListener, mTag);
                mAdMap.put(id, adapter);
                taskList.add(new ParallelAdLoader.LoadTask(adapter));
            } else {
                task.setCreatedTime(mTag);
                taskList.add(new ParallelAdLoader.LoadTask(task));
            }
        }
    }


    /**
     * Sends onAdDisplayFailed carrying the current adUnitId, -1 and the duration since
     * mRequestTimestamp.
     */
    private void notifyLoadFailed(String placement, String errorCode) {
        if (mInternalAdListener != null) {
            mInternalAdListener.onAdDisplayFailed(adUnitId, errorCode, placement, null, null, null, -1, null, getDuration(mRequestTimestamp));

        }
    }

    /**
     * Side effect: cached ads that are no longer ready are closed and removed, and one event
     * reports the ids, the remaining count and the removed count. With [P not ready, Q ready] it
     * returns true and keeps [Q].
     */
    @Override
    public boolean isReady() {
        if (cachedAds.isEmpty()) {

            return false;
        }
        boolean isReady = false;
        List<RewardedAdapterBase> expiredAds = new ArrayList<>();
        List<String> expireIds = new ArrayList<>();
        for (Object ad : cachedAds) {
            RewardedAdapterBase adAdapter = (RewardedAdapterBase) ad;
            if (adAdapter.isReady()) {
                isReady = true;
            } else {
                expireIds.add(adAdapter.getAdUnitId());
                adAdapter.onAdClosed();
                expiredAds.add(adAdapter);
            }
        }
        if (!expiredAds.isEmpty()) {
            cachedAds.removeAll(expiredAds);
            AdEventUtil.trackDeleteExpireAdEvent("rewarded", expireIds.toString(), placement, mTag, cachedAds.size(), expiredAds.size());
        }

        return isReady;
    }

    private void addAdToCache(RewardedAdapterBase ad) {
        AdLog.logDebug("PangleRewardedAdHelper", "addAd2Cache " + ad.getAdUnitId() + " Layers " + ad.getFrequency() + ", Revenue == " + ad.getRevenue());
        addAd2Cache(ad, cachedAds);
    }


    @Override
    public void loadAdInternal(final String placement, boolean isReload) {
        AdLog.logDebug("PangleRewardedAdHelper", "loadAdInternal cacheAds size is " + cachedAds.size() + ", isReload : " + isReload);
        super.loadAdInternal(placement, isReload);
        this.placement = placement;
        isAllFailed = false;
        Runnable task = () -> loadAdsParallel(buildPendingAdUnits());
        if (PangleInitializer.getInstance().isInitialized()) {
            task.run();
        } else {
            PangleInitializer.getInstance().initialize(mActivity, task);
        }
    }

    public boolean isLoadingInProgress() {
        return loadingInProgress;
    }

    public void setAdListener(AdLoadListener adListener) {
        this.adListener = adListener;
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
    public void showAd(@Nullable String placement) {

        // When canShowAd returns true, callShowRestrict runs and nothing is shown.
        if (AdRestrictManager.getInstance().canShowAd("rewarded")) {

            AdLog.logDebug("PangleRewardedAdHelper", "show ad Restrict " + adUnitId);
            callShowRestrict();
            return;
        }

        // The readiness check prunes expired ads first, so the ad picked below comes from the
        // pruned cache.
        if (!isReady()) {
            notifyLoadFailed(placement, "Ad Not Ready");

            clientInvokingShowAd(placement, "Ad Not Ready");
            return;
        }

        if (OxRemoteConfigHelper.isMemoryLimitReached("rewarded")) {
            AdEventUtil.trackAdMemoryLimitedEvent("rewarded", adUnitId, placement, mTag);
            notifyLoadFailed(placement, "Memory limit reached");
            return;
        }

        if (!cachedAds.isEmpty()) {
            AdLog.logDebug("PangleRewardedAdHelper", "show start," + "cacheAds size is " + cachedAds.size());
            clientInvokingShowAd(placement, null);
            // Taking the ad out of the cache means it cannot be shown twice; its ids and network
            // name go into the helper's fields before the base show.
            this.currentAd = (RewardedAdapterBase) cachedAds.remove(0);
            this.adUnitId = currentAd.getAdUnitId();
            this.mCreativeId = currentAd.getCreativeId();
            this.mNetworkName = currentAd.getNetworkName2();

            // handleEvent is called with mTag before super.showAd and with the placement
            // afterwards.
            currentAd.handleEvent(mTag);

            super.showAd(placement);
            AdLog.logDebug("PangleRewardedAdHelper", "show end," + "cacheAds size is " + cachedAds.size() + ", Revenue ==" + currentAd.getRevenue() + ", AdUnitId " + currentAd.getAdUnitId());
            currentAd.handleEvent(placement);

        } else {
            // Only reachable when the cache was emptied after isReady returned true.
            adUnitId = "";

            clientInvokingShowAd(placement, "ad is null");
        }
    }

    @Override
    public void callAdLoadSuccess() {
        // Repeats the load callback for the first cached ad, or does nothing when the cache is
        // empty or no listener is set.
        if (cachedAds.isEmpty() || adListener == null) {
            return;
        }
        RewardedAdapterBase adAdapter = (RewardedAdapterBase) cachedAds.get(0);
        adListener.onAdLoaded(adAdapter);
    }

    @Override
    public void destroyAd() {
        // Closes the ad being shown before the base clean-up; nulling it keeps a repeated call
        // from closing it twice.
        if (currentAd != null) {
            currentAd.onAdClosed();
            currentAd = null;
        }

        super.destroyAd();
    }

    public double getHighestPrice() {
        // Relies on isReady pruning, so index 0 is an ad that was ready at the check; otherwise it
        // returns 0.
        if (isReady()) {
            return ((RewardedAdapterBase) this.cachedAds.get(0)).getRevenue();
        }
        return 0;
    }

    public String getTopAdId() {
        // Returns null when isReady finds no ready ad.
        if (isReady()) {
            return ((RewardedAdapterBase) this.cachedAds.get(0)).getAdUnitId();
        }
        return null;
    }

    public String getTopNetworkName() {
        if (isReady()) {
            return ((RewardedAdapterBase) this.cachedAds.get(0)).getNetworkName2();
        }
        return null;
    }

    public interface AdLoadListener {
        void onAdLoaded(RewardedAdapterBase adAdapter);

        void onAdLoadFailed(String adUnitId, String errorCode);
    }

}
