/*
 * Extends the interstitial helper with a local cache of loaded ads. loadAdInternal waits for
 * PangleInitializer if needed; buildAdRequests then picks the unit ids not already cached,
 * createTasks reuses or creates one ad object per id, and ParallelTaskRunner loads them under a
 * concurrency cap from remote config. Successful ads go into cacheAds and are announced to the
 * ReadyListener, and showAd later removes the first cached ad and shows it. The load path sets the
 * loading flag and the inherited isAllFailed flag, which isLoading and the final failure report
 * read.
 */
package com.adsdk.admob;

import android.app.Activity;

import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.interstitial.OxInterstitialAdHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * <p>
 * Pangle Interstitial Ad Helper
 */

public class PangleInterstitialHelper extends OxInterstitialAdHelper {
    /**
     * The ad taken out of the cache by the last showAd; destroyAd releases it.
     */
    public CachedAd currentAd;
    /**
     * Copy-on-write, so iteration in isReady and removeCachedIds works on a snapshot while task
     * callbacks add ads.
     */
    public final CopyOnWriteArrayList<CachedAd> cacheAds = new CopyOnWriteArrayList<>();
    public boolean loading;
    public ReadyListener readyListener;

    public PangleInterstitialHelper(Activity activity, String adUnitId) {
        super(activity, adUnitId);
        updateRemoteConfig();
    }

    public final List<StringPair> buildAdRequests() {
        // Works on a copy, so removing cached ids leaves the configured list intact.
        List<String> mAdUnitIds = new ArrayList<>(this.mAdUnitIds);
        removeCachedIds(mAdUnitIds);

        // When isOpenExplored() is true and the floor id is not already cached, the floor id
        // replaces all other requests.
        if (isOpenExplored() && mAdUnitIds.contains(mFloorID)) {
            mAdUnitIds.clear();
            mAdUnitIds.add(mFloorID);
        }
        return toAdRequests(mAdUnitIds);
    }

    public final void removeCachedIds(List<String> ids) {
        if (!cacheAds.isEmpty()) {
            for (BaseAd info : cacheAds) {
                // List.remove(Object) drops only the first matching id and ignores ids absent from
                // the list.
                ids.remove(info.getAdUnitId());
            }
        }
    }

    public final List<StringPair> toAdRequests(List<String> adUnitIds) {
        List<StringPair> requests = new ArrayList<>();
        if (adUnitIds.isEmpty()) {
            return requests;
        }

        for (String unitId : adUnitIds) {
            requests.add(new StringPair(unitId, "interstitial"));
        }
        return requests;
    }

    public final void loadInOrder(List<StringPair> adsInfo) {
        if (adsInfo.isEmpty()) {
            AdLogger.log("loadAdInternal ids size is 0");
            return;
        }
        AdLogger.log("loadAdInternal ids " + adsInfo.size());
        // The runner caps how many tasks run at once; remote config picks the cap from the request
        // count.
        int limit = OxRemoteConfigHelper.getParallelTasks(adsInfo.size());
        ParallelTaskRunner taskRunner = new ParallelTaskRunner(limit);
        List<ParallelTaskRunner.TaskWrapper> tasks = new ArrayList<>();
        createTasks(adsInfo, tasks);
        ParallelTaskRunner.TaskListener taskListener = new ParallelTaskRunner.TaskListener() {
            @Override
            public void onTaskSuccess(BaseAd task) {
                AdLogger.log("PangleInterstitialAdHelper", "Task " + task + "success\uFF0CStop all task " + task.getLayer());
                // Ads that are not CachedAd instances are neither cached nor announced.
                if (task instanceof CachedAd) {
                    CachedAd currentAd = (CachedAd) task;
                    cacheAd(currentAd);
                    isAllFailed = false;
                    if (readyListener != null) {
                        readyListener.onReady(currentAd);
                    }
                }
            }

            @Override
            public void onTaskFailed(BaseAd task, String errorMsg) {
                AdLogger.log("PangleInterstitialAdHelper", "Task " + task.getLayer() + " error " + errorMsg + " Failed\uFF0CLoad next task");
                // Recomputed on each failure from the cache state at that moment. onTaskSuccess
                // clears it.
                isAllFailed = cacheAds.isEmpty();
                AdLogger.log("PangleInterstitialAdHelper", "isLastLayers " + isAllFailed);
            }

            @Override
            public void onAllTasksFinished(BaseAd task, String msg) {
                AdLogger.log("PangleInterstitialAdHelper", "Task onAllTasksFinished");
                // Loading is cleared whatever the outcome. The failure callback fires only while
                // isAllFailed is true, meaning a failure found the cache empty and no success came
                // after it. A null task reports an empty unit id.
                loading = false;
                if (mInternalAdListener != null && isAllFailed) {
                    mInternalAdListener.onAdLoadFailed(task == null ? "" : task.getAdUnitId(), msg, msg, placement, getDuration(mRequestTimestamp));
                }
            }
        };
        // This must precede execute: if the runner finishes synchronously, onAllTasksFinished
        // would reset the flag first and isLoading would stay true.
        loading = true;
        taskRunner.execute(tasks, taskListener);
    }

    public final void createTasks(List<StringPair> adsInfo, List<ParallelTaskRunner.TaskWrapper> tasks) {
        for (int i = 0; i < adsInfo.size(); i++) {
            String id = adsInfo.get(i).getFirst();
            // mAdMap keeps one ad object per unit id across loads, so an existing one is reloaded
            // with a refreshed load time rather than replaced.
            BaseAd ad = mAdMap.get(id);
            if (ad == null) {
                AdLogger.log("PangleInterstitialAdHelper", "Add Task PangleInterstitialAdHelper frequency " + i + ", id = " + id);
                PangleInterstitialAd pangleInterstitialAd = new PangleInterstitialAd(id, mActivity, placement, mInternalAdListener, mTag);
                mAdMap.put(id, pangleInterstitialAd);
                tasks.add(new ParallelTaskRunner.TaskWrapper(pangleInterstitialAd));
            } else {
                ad.setLoadTime(mTag);
                tasks.add(new ParallelTaskRunner.TaskWrapper(ad));
            }
        }
    }

    public final void notifyLoadFailed(String placement, String msg) {
        if (mInternalAdListener != null) {
            // Reports through the display-failure callback with the current adUnitId, null
            // details, -1, and the time since mRequestTimestamp.
            mInternalAdListener.onAdDisplayFailed(adUnitId, msg, placement, null, null, null, -1, null, getDuration(mRequestTimestamp));
        }
    }

    public final void cacheAd(CachedAd ad) {
        AdLogger.log("PangleInterstitialAdHelper", "addAd2Cache " + ad.getAdUnitId() + " Layers " + ad.getLayer() + ", Revenue == " + ad.getRevenue());
        addAd2Cache(ad, cacheAds);
    }

    public boolean isLoading() {
        return loading;
    }

    public void setReadyListener(ReadyListener readyListener) {
        this.readyListener = readyListener;
    }

    @Override
    public void loadAdInternal(String placement, boolean isReload) {
        AdLogger.log("PangleInterstitialAdHelper", "loadAdInternal cacheAds size is " + cacheAds.size() + ", isReload : " + isReload);
        super.loadAdInternal(placement, isReload);
        // Stored before the runnable, so createTasks passes this placement to new ads and the
        // failure report uses it.
        this.placement = placement;
        // Reset so a failure left from the previous load cannot trigger a failure report for this
        // one.
        isAllFailed = false;
        Runnable runnable = () -> loadInOrder(buildAdRequests());
        if (PangleInitializer.getInstance().isInitialized()) {
            runnable.run();
        } else {
            // Until PangleInitializer is initialized, the load is deferred and runs only when init
            // invokes the runnable.
            PangleInitializer.getInstance().init(mActivity, runnable);
        }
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
    public void showAd(final String placement) {
        // Checks run in this order: restriction, readiness, memory limit. isReady also purges
        // invalid ads, so it must run before the cache is read.
        if (AdRestrictManager.getInstance().isRestricted("interstitial")) {
            AdLogger.log("PangleInterstitialAdHelper", "show ad Restrict " + adUnitId);
            callShowRestrict();
            return;
        }

        if (!isReady()) {
            notifyLoadFailed(placement, "Ad Not Ready");
            clientInvokingShowAd(placement, "Ad Not Ready");
            return;
        }

        if (OxRemoteConfigHelper.isMemoryLimitReached("interstitial")) {
            AdEventUtil.trackAdMemoryLimitedEvent("interstitial", adUnitId, placement, mTag);
            // Unlike the not-ready path, this path does not call clientInvokingShowAd.
            notifyLoadFailed(placement, "Memory limit reached");
            return;
        }

        if (!cacheAds.isEmpty()) {
            AdLogger.log("PangleInterstitialAdHelper", "show start,cacheAds size is " + cacheAds.size());
            clientInvokingShowAd(placement, null);
            // Removing the ad means each cached ad is shown once. Its unit, creative and network
            // are copied into the helper fields before super.showAd, so the parent reports the ad
            // actually shown.
            currentAd = cacheAds.remove(0);
            this.adUnitId = currentAd.getAdUnitId();
            this.mCreativeId = currentAd.getCreativeId();
            this.mNetworkName = currentAd.getNetworkName();
            currentAd.setExpireTime(mTag);
            super.showAd(placement);
            AdLogger.log("PangleInterstitialAdHelper", "show end,cacheAds size is " + cacheAds.size() + ", Revenue ==" + currentAd.getRevenue() + ", AdUnitId " + currentAd.getAdUnitId());
            currentAd.show(placement);
        } else {
            this.adUnitId = "";
            clientInvokingShowAd(placement, "ad is null");
        }
    }

    @Override
    public void callAdLoadSuccess() {
        if (!cacheAds.isEmpty()) {
            // Only the first cached ad is notified.
            cacheAds.get(0).notifyLoadSuccess();
        }
    }

    @Override
    public void destroyAd() {
        if (currentAd != null) {
            currentAd.destroy();
            currentAd = null;
        }
        super.destroyAd();
    }

    @Override
    public boolean isReady() {
        if (cacheAds.isEmpty()) {
            return false;
        }
        // Destroys and removes every invalid ad and reports their unit ids and count in one event;
        // returns true if at least one valid ad was found.
        boolean ready = false;
        List<CachedAd> invalid = new ArrayList<>();
        List<String> delId = new ArrayList<>();
        for (CachedAd ad : cacheAds) {
            if (ad.isValid()) {
                ready = true;
            } else {
                delId.add(ad.getAdUnitId());
                ad.destroy();
                invalid.add(ad);
            }
        }
        if (!invalid.isEmpty()) {
            cacheAds.removeAll(invalid);
            AdEventUtil.trackDeleteExpireAdEvent("interstitial", delId.toString(), placement, mTag, cacheAds.size(), invalid.size());
        }
        return ready;
    }

    @Override
    public void setExtraParametersForMax(String key, String value) {

    }

    public double getHighestPrice() {
        if (isReady()) {
            // Reads the first cached ad after isReady has purged invalid ones; returns 0 when no
            // ad is valid.
            return this.cacheAds.get(0).getRevenue();
        }
        return 0;
    }

    public interface ReadyListener {
        void onReady(CachedAd ad);
    }
}
