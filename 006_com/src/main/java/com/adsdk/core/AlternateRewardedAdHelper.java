/*
 * Keeps a cache of loaded rewarded ads for one placement and shows the first one on demand.
 * loadAdInternal takes the configured unit ids, skips those already cached and loads the rest
 * through ParallelAdLoader. Each success enters cacheAds and is announced to RewardedAdListener2;
 * if a batch ends with an empty cache, the listener gets a failure and a reload is requested.
 * showAd checks restriction, readiness and memory limits, then takes the first cached ad as
 * currentAd, which destroyAd later releases.
 */
package com.adsdk.core;

import android.app.Activity;

import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.rewarded.OxRewardedAdHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AlternateRewardedAdHelper extends OxRewardedAdHelper {
    /**
     * Copy-on-write list: loops iterate a snapshot, so an ad added by a load callback mid-loop
     * doesn't throw. Iterator removal is unsupported, which is why isReady collects ads first and
     * then calls removeAll.
     */
    public final CopyOnWriteArrayList<RewardedAdapterBase> cacheAds = new CopyOnWriteArrayList<>();
    public RewardedAdListener2 rewardedListener;
    /**
     * True from the start of a parallel batch until onAllCompleted; an empty id list leaves it
     * unchanged.
     */
    public boolean loading;
    public RewardedAdapterBase currentAd;


    public AlternateRewardedAdHelper(Activity activity, String placement) {
        super(activity, placement);
        this.updateRemoteConfig();

    }

    /**
     * Example: configured ids [A, B, C] with B cached give requests for A and C, each paired with
     * "rewarded".
     */
    private List getAdUnitIdsToLoad() {
        List ids = new ArrayList(this.mAdUnitIds);
        this.removeLoadedIds(ids);
        return this.buildRequests(ids);
    }

    private void removeLoadedIds(List ids) {
        if (!this.cacheAds.isEmpty()) {
            Iterator iterator = this.cacheAds.iterator();

            while(iterator.hasNext()) {
                AdTask adTask = (AdTask)iterator.next();
                // remove(Object) drops only the first match, so an id listed twice in mAdUnitIds
                // is still requested once.
                ids.remove(adTask.getAdUnitId());
            }

        }
    }

    private List buildRequests(List ids) {
        List requests = new ArrayList();
        if (!ids.isEmpty()) {
            Iterator iterator = ids.iterator();

            while(iterator.hasNext()) {
                String id = (String)iterator.next();
                requests.add(new StringPair(id, "rewarded"));
            }

        }
        return requests;
    }

    private void loadAdsInParallel(List ids) {
        // With nothing to request, no loader callback fires, so listeners hear neither ready nor
        // failed from this call.
        if (ids.isEmpty()) {
            AdLog.logDebug("loadAdInternal ids size is 0");

            return;
        }
        AdLog.logDebug("loadAdInternal ids "+ids.size());
        List<ParallelAdLoader.LoadTask> tasks = new ArrayList();
        // The level of concurrency comes from remote config, given the number of requests.
        int parallelTasks = OxRemoteConfigHelper.getParallelTasks(ids.size());
        ParallelAdLoader loader = new ParallelAdLoader(parallelTasks);
        this.addLoadTasks(ids, tasks);
        ParallelAdLoader.TaskCallback callback = new ParallelAdLoader.TaskCallback() {
            @Override
            public void onAdLoaded(AdTask adTask) {
                AdLog.logDebug("MaxAlternateRewardedAdHelper", "Task " + adTask + "success，Stop all task "+adTask.getFrequency());
                if (adTask instanceof RewardedAdapterBase) {
                    RewardedAdapterBase rd = (RewardedAdapterBase)adTask;
                    AlternateRewardedAdHelper.this.addAd2Cache2(rd);
                    if (AlternateRewardedAdHelper.this.rewardedListener != null) {
                        AlternateRewardedAdHelper.this.rewardedListener.onAdReady(rd);
                    }

                }

            }

            @Override
            public void onAdLoadFailed(AdTask adTask, String errMsg) {
                AdLog.logDebug("MaxAlternateRewardedAdHelper", "Task " + adTask.getFrequency() + " error " + errMsg + " Failed，Load next task");
            }

            @Override
            public void onAllCompleted(AdTask adTask, String errMsg) {
                AdLog.logDebug("MaxAlternateRewardedAdHelper", "Task onAllTasksFinished");
                AlternateRewardedAdHelper.this.loading = false;
                // The batch counts as failed only if the cache is empty at the end, so ads cached
                // earlier keep it successful even when every new load failed.
                AlternateRewardedAdHelper.this.isAllFailed = AlternateRewardedAdHelper.this.cacheAds.isEmpty();
                if (AlternateRewardedAdHelper.this.rewardedListener != null && AlternateRewardedAdHelper.this.isAllFailed) {
                    // adTask may be null here, in which case an empty unit id is reported.
                    rewardedListener.onAdFailed(null == adTask ? "" : adTask.getAdUnitId(), errMsg);
                }
                if (AlternateRewardedAdHelper.this.isAllFailed) {
                    AlternateRewardedAdHelper.this.reloadOnLoadFailed();
                }

            }
        };
        // Set before start, so that a loader which finishes inside start leaves its false in
        // place.
        this.loading = true;
        loader.start(tasks, callback);
    }

    private void addLoadTasks(List pairs, List<ParallelAdLoader.LoadTask> tasks) {
        for(int i = 0; i < pairs.size(); ++i) {
            StringPair pair = (StringPair) pairs.get(i);
            String id = pair.getFirst();
            // Tasks are reused per unit id through mAdMap. Only the first request for an id builds
            // a RewardedAdAdapter, with its list index as frequency and the current
            // mMaxExtraParameterMap.
            AdTask adTask = this.mAdMap.get(id);
            if (null == adTask) {
                AdLog.logDebug("MaxAlternateRewardedAdHelper", "Add Task AlternateRewardedAdHelper frequency " + i+", id = "+id);
                RewardedAdAdapter newTask = new RewardedAdAdapter(id, this.mActivity, this.placement, i, this.mMaxExtraParameterMap, this.mInternalAdListener, false, mTag,mExploredIDs,-1.0F, 0d,getPlacementName());
                this.mAdMap.put(id, newTask);
                tasks.add(new ParallelAdLoader.LoadTask(newTask));
                continue;
            }
            // A reused task is stamped with mTag as its created time before it is queued again.
            adTask.setCreatedTime(mTag);
            tasks.add(new ParallelAdLoader.LoadTask(adTask));
        }

    }

    private void reportFailure(String placement, String desc) {
        if (null != this.mInternalAdListener) {
            // The report uses the helper's current adUnitId, which may still name the ad shown
            // before.
            this.mInternalAdListener.onAdDisplayFailed(this.adUnitId, desc, placement, null,null,null,-1, null,getDuration(mRequestTimestamp));
        }
    }

    @Override
    public void loadAdInternal(String placement,boolean isReload) {
        AdLog.logDebug("MaxAlternateRewardedAdHelper", "loadAdInternal cacheAds size is "+this.cacheAds.size()+", isReload : " +isReload);
        // super runs first, then placement and isAllFailed are reset before the new batch starts.
        super.loadAdInternal(placement,isReload);
        this.placement = placement;
        this.isAllFailed = false;
        this.loadAdsInParallel(this.getAdUnitIdsToLoad());
    }

    public boolean isLoading() {
        return this.loading;
    }

    public void setListener(RewardedAdListener2 listener) {
        this.rewardedListener = listener;
    }

    @Override
    public void updateRemoteConfig() {
        super.updateRemoteConfig();
    }



    @Override
    public void showAd() {
        // Delegates with a null placement.
        this.showAd(null);
    }


    @Override
    public void showAd(String placement) {
        // a true result means rewarded ads are currently restricted
        if (AdRestrictManager.getInstance().canShowAd("rewarded")) {
            AdLog.logDebug("MaxAlternateRewardedAdHelper", "show ad Restrict " + this.adUnitId);
            this.callShowRestrict();
        } else if (!this.isReady()) {
            this.reportFailure(placement,"Ad Not Ready");
            this.clientInvokingShowAd(placement,"Ad Not Ready");
        } else if (OxRemoteConfigHelper.isMemoryLimitReached("rewarded")) {
            AdEventUtil.trackAdMemoryLimitedEvent("rewarded", this.adUnitId, placement, mTag);
            reportFailure(placement,"Memory limit reached");
        } else {
            if (!this.cacheAds.isEmpty()) {
                AdLog.logDebug("MaxAlternateRewardedAdHelper", "show start,cacheAds size is " + this.cacheAds.size());
                this.clientInvokingShowAd(placement,null);
                // Index 0 is consumed from the cache; it is kept as currentAd so destroyAd can
                // release it after showing.
                this.currentAd = this.cacheAds.remove(0);
                // The identity fields are copied before super.showAd, so the superclass sees the
                // ad that is actually being shown.
                this.adUnitId = this.currentAd.getAdUnitId();
                this.mCreativeId = this.currentAd.getCreativeId();
                this.mNetworkName = this.currentAd.getNetworkName2();
                this.currentAd.setDuration(this.mTag);
                super.showAd(placement);
                AdLog.logDebug("MaxAlternateRewardedAdHelper", "show end,cacheAds size is " + this.cacheAds.size() + ", Revenue ==" + this.currentAd.getRevenue() + ", AdUnitId " + this.currentAd.getAdUnitId());
                this.currentAd.show(placement);
            } else {
                // isReady just left only ready ads, so this branch is reached only if the cache
                // empties between the two checks.
                this.adUnitId = "";
                this.clientInvokingShowAd(placement,"ad is null");
            }
        }
    }

    @Override
    public void callAdLoadSuccess() {
        // Only the first cached ad is announced, and nothing happens when the cache is empty or no
        // listener is set.
        if (!this.cacheAds.isEmpty() && this.rewardedListener != null) {
            RewardedAdapterBase r = this.cacheAds.get(0);
            this.rewardedListener.onAdReady(r);
        }
    }

    @Override
    public void destroyAd() {
        // currentAd is destroyed and cleared before the superclass tears down its own state.
        if (null != this.currentAd) {
            this.currentAd.destroy();
            this.currentAd = null;
        }
        super.destroyAd();
    }

    @Override
    public boolean isReady() {
        // One pass marks the result true if any cached ad is ready and destroys the rest. Example:
        // 3 cached with 1 expired returns true, leaves 2, and tracks counts 2 and 1.
        if (this.cacheAds.isEmpty()) {
            return false;
        } else {
            boolean flag = false;
            List<RewardedAdapterBase> expiredAds = new ArrayList();
            List<String> expiredIds = new ArrayList();
            Iterator iterator = this.cacheAds.iterator();

            while(true) {
                while(iterator.hasNext()) {
                    RewardedAdapterBase rd = (RewardedAdapterBase)iterator.next();
                    if (rd.isReady()) {
                        flag = true;
                    } else {
                        expiredIds.add(rd.getAdUnitId());
                        rd.destroy();
                        expiredAds.add(rd);
                    }
                }

                if (!expiredAds.isEmpty()) {
                    this.cacheAds.removeAll(expiredAds);
                    AdEventUtil.trackDeleteExpireAdEvent("rewarded", expiredIds.toString(), this.placement, this.mTag, this.cacheAds.size(), expiredAds.size());
                }

                return flag;
            }
        }
    }

    public double getHighestPrice() {
        // isReady runs first because it prunes expired ads, so index 0 exists when it returns
        // true; with no ready ad the result is 0.
        return this.isReady() ? this.cacheAds.get(0).getRevenue() : (double)0.0F;
    }

    public String getTopAdUnitId() {
        return this.isReady() ? this.cacheAds.get(0).getAdUnitId() : null;
    }

    public String getTopNetworkName() {
        return this.isReady() ? this.cacheAds.get(0).getNetworkName2() : null;
    }

    @Override
    public void setExtraParametersForMax(String key, String value) {
        // Cached ads receive the pair through trackEvent, and the map keeps it for adapters that
        // addLoadTasks creates later.
        if (!this.cacheAds.isEmpty()) {
            Iterator iterator = this.cacheAds.iterator();

            while(iterator.hasNext()) {
                RewardedAdapterBase rd = (RewardedAdapterBase)iterator.next();
                rd.trackEvent(key, value);
            }
        }

        this.mMaxExtraParameterMap.put(key, value);
    }

    /**
     * Insertion into cacheAds, including any ordering, is left to the superclass addAd2Cache.
     */
    public final void addAd2Cache2(RewardedAdapterBase ad) {
        AdLog.logDebug("MaxAlternateRewardedAdHelper", "addAd2Cache " + ad.getAdUnitId() + " Layers " + ad.getFrequency() + ", Revenue == " + ad.getRevenue());
        this.addAd2Cache(ad,this.cacheAds);
    }

    public interface RewardedAdListener2 {
        void onAdReady(RewardedAdapterBase ad);

        void onAdFailed(String adUnitId, String errorMessage);
    }

}
