/*
 * Loads rewarded ads from several ad unit ids in parallel and keeps the results in cacheAds, a
 * list sorted by descending revenue. loadAdInternal builds one request per unit id not already
 * cached, or only the floor id when explored mode applies. It runs them through a
 * ParallelTaskRunner sized by remote config; each success goes through addAd2Cache and the
 * CacheListener, and a load failure is reported only if the cache is still empty after a failure.
 * showAd passes restriction, readiness and memory checks, then removes and shows the head of the
 * cache, the highest-revenue ad. isReady also prunes expired ads, so calling it changes the cache.
 */
package com.adsdk.admob;

import android.app.Activity;

import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.rewarded.OxRewardedAdHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WaterfallRewardedAdHelper extends OxRewardedAdHelper {


    /**
     * Holds RewardedAd2 objects ordered by descending revenue, with one per ad unit id; index 0 is
     * the next ad to show.
     */
    public final CopyOnWriteArrayList cacheAds = new CopyOnWriteArrayList();

    public RewardedAd2 currentAd;

    /**
     * Set just before the runner starts and cleared in onAllTasksFinished; an empty id list never
     * sets it.
     */
    public boolean loading;

    public CacheListener cacheListener;

    public WaterfallRewardedAdHelper(Activity activity, String adUnitIds) {
        super(activity, adUnitIds);
        updateRemoteConfig();
    }

    /**
     * 获取所有可用的广告请求列表
     *
     * @return 可用广告请求列表（List<StringPair>）。
     */
    public final List getAvailableAdIds() {
        // Example: ids [a, b, c] with b cached give [a, c]. If explored mode is on and the floor
        // id c is among them, the list becomes [c]; if the floor id is already cached, no
        // narrowing happens.
        List availableIds = new ArrayList<>(mAdUnitIds);
        removeCachedIds(availableIds);

        if (isOpenExplored() && availableIds.contains(mFloorID)) {
            availableIds.clear();
            availableIds.add(mFloorID);
        }

        return toAdRequests(availableIds);
    }

    public final void removeCachedIds(List availableIds) {
        if(!cacheAds.isEmpty()) {
            for (Object cacheAd : cacheAds) {
                BaseAd ad = (BaseAd) cacheAd;
                // List.remove(Object) drops only the first match, so an id listed twice in
                // mAdUnitIds keeps one copy.
                availableIds.remove(ad.getAdUnitId());
            }
        }
    }

    public final List toAdRequests(List ids){
        List adRequests = new ArrayList<>();
        if(ids.isEmpty()){
            return adRequests;
        }

        for(Object id:ids){
            String adUnitId = (String)id;

            adRequests.add(new StringPair(adUnitId,"rewarded"));
        }
        return adRequests;
    }

    /**
     * 处理广告加载的任务列表。
     *
     * @param ids 广告ID列表（List<StringPair>）。
     */

    public final void loadTasks(List ids) {
        if (ids.isEmpty()) {
            AdLogger.log("loadAdInternal ids size is 0");
            return;
        }

        AdLogger.log("loadAdInternal ids "+ids.size());

        // The degree of parallelism comes from remote config and depends on the number of
        // requests.
        final ParallelTaskRunner runner = new ParallelTaskRunner(OxRemoteConfigHelper.getParallelTasks(ids.size()));

        List<ParallelTaskRunner.TaskWrapper> tasks = new ArrayList<>();

        buildTasks(ids, tasks);

        ParallelTaskRunner.TaskListener taskListener = new ParallelTaskRunner.TaskListener() {
            @Override
            public void onTaskSuccess(BaseAd ad) {
                AdLogger.log("PangleRewardedAdHelper", "Task " + ad + "success，Stop all task " + ad.getLayers());
                if(ad instanceof  RewardedAd2){
                    RewardedAd2 rewardedAd2 = (RewardedAd2) ad;
                    addCachedAd(rewardedAd2);
                    isAllFailed = false;
                    if(cacheListener!=null){
                        cacheListener.onAdCached(rewardedAd2);
                    }
                }
            }

            @Override
            public void onTaskFailed(BaseAd ad, String error) {
                AdLogger.log("PangleRewardedAdHelper", "Task " + ad.getLayers() + " error " + error + " Failed，Load next task");
                // The all-failed flag reflects only whether the cache is empty at the moment of
                // this failure, so a failure while other ads are cached does not count as total
                // failure.
                isAllFailed = cacheAds.isEmpty();
                AdLogger.log("PangleRewardedAdHelper", "isLastLayers " + isAllFailed);
            }

            @Override
            public void onAllTasksFinished(BaseAd ad, String failReason) {
                AdLogger.log("PangleRewardedAdHelper", "Task onAllTasksFinished");
                // Load failure is reported once, when every task has finished, and only if the
                // last success or failure left isAllFailed true.
                loading = false;
                if (mInternalAdListener != null) {
                    if (isAllFailed) {
                        mInternalAdListener.onLoadFailed(ad == null ? "" : ad.getAdUnitId(), failReason, failReason, placement, getDuration(mRequestTimestamp));
                    }
                }
            }
        };

        loading = true;
        runner.run(tasks, taskListener);
    }

    public final void buildTasks(List ids, List<ParallelTaskRunner.TaskWrapper> tasks) {
        for (int i = 0; i < ids.size(); i++) {
            StringPair stringPair = (StringPair) ids.get(i);
            String id = stringPair.getFirst();
            // Task objects are kept in mAdMap and reused across loads, with only the tag
            // refreshed, so each unit id maps to a single task instance.
            BaseAd baseAd = mAdMap.get(id);
            if (baseAd == null) {
                AdLogger.log("PangleRewardedAdHelper", "Add Task PangleRewardedAdHelper frequency " + i + ", id = " + id);
                baseAd = new RewardedAdTask(id, mActivity, placement, mInternalAdListener, mTag);
                mAdMap.put(id, baseAd);
                tasks.add(new ParallelTaskRunner.TaskWrapper(baseAd));
            } else {
                baseAd.setTag(mTag);
                tasks.add(new ParallelTaskRunner.TaskWrapper(baseAd));
            }
        }
    }

    /**
     * Reports the failure through onShowFailed, with the time elapsed since the last request.
     */
    public final void notifyLoadFailed(String placement, String failReason) {
        if (mInternalAdListener != null) {
            mInternalAdListener.onShowFailed(adUnitId, failReason, placement, null, null, null, -1, null, getDuration(mRequestTimestamp));
        }
    }

    public final void addCachedAd(RewardedAd2 rewardedAd2) {
        AdLogger.log("PangleRewardedAdHelper", "addAd2Cache " + rewardedAd2.getAdUnitId() + " Layers " + rewardedAd2.getLayers()+", Revenue == "+rewardedAd2.getRevenue());
        addAd2Cache(rewardedAd2,cacheAds);
    }

    @Override
    public void loadAdInternal(String placement, boolean isReload) {
        AdLogger.log("PangleRewardedAdHelper", "loadAdInternal cacheAds size is " + cacheAds.size() + ", isReload : " + isReload);
        super.loadAdInternal(placement, isReload);
        this.placement = placement;
        // The flag is reset before tasks run, so a failure left over from an earlier load cannot
        // trigger a failure report.
        isAllFailed = false;
        Runnable loadTask = () -> loadTasks(getAvailableAdIds());
        if (AdSdkInitializer.getInstance().isInitialized()) {
            loadTask.run();
        } else {
            AdSdkInitializer.getInstance().initialize(mActivity, loadTask);
        }
    }

    public void setCacheListener(CacheListener cacheListener) {
        this.cacheListener = cacheListener;
    }

    /**
     * 更新远程配置。
     */
    @Override
    public void updateRemoteConfig() {
        super.updateRemoteConfig();
    }

    /**
     * 展示广告。
     */
    @Override
    public void showAd() {
        showAd(null);
    }

    /**
     * 展示广告。
     *
     * @param placement 广告展示位置。
     */
    @Override
    public void showAd(String placement) {
        // The checks run in order: restriction, readiness, memory limit. Only the readiness
        // failure records a show-failure timestamp through clientInvokingShowAd.
        if (AdRestrictManager.getInstance().isRestricted("rewarded")) {
            AdLogger.log("PangleRewardedAdHelper", "show ad Restrict " + adUnitId);
            callShowRestrict();
            return;
        }

        if (!isReady()) {
            notifyLoadFailed(placement, "Ad Not Ready");
            clientInvokingShowAd(placement, "Ad Not Ready");
            return;
        }

        boolean restrict = OxRemoteConfigHelper.isMemoryLimitReached("rewarded");
        if (restrict) {
            //max内存限制埋点
            AdEventUtil.trackAdMemoryLimitedEvent("rewarded", adUnitId, placement, mTag);
            notifyLoadFailed(placement, "Memory limit reached");
            return;
        }

        if (!cacheAds.isEmpty()) {
            AdLogger.log("PangleRewardedAdHelper", "show start,cacheAds size is " + cacheAds.size());
            clientInvokingShowAd(placement, null);
            // Removing index 0 takes the highest-revenue ad. Its unit, creative and network values
            // are copied into the helper fields before super.showAd runs.
            currentAd = (RewardedAd2) cacheAds.remove(0);
            adUnitId = currentAd.getAdUnitId();
            mCreativeId = currentAd.getCreativeId();
            mNetworkName = currentAd.getNetworkName();
            currentAd.setShowTag(mTag);
            super.showAd(placement);
            AdLogger.log("PangleRewardedAdHelper", "show end,cacheAds size is " + cacheAds.size() + ", Revenue ==" + currentAd.getRevenue() + ", AdUnitId " + currentAd.getAdUnitId());
            currentAd.show(placement);
        } else {
            // Reached only if the cache emptied after the readiness check; the unit id is cleared
            // and the attempt recorded as failed.
            adUnitId = "";
            clientInvokingShowAd(placement, "ad is null");
        }
    }

    @Override
    public void setExtraParametersForMax(String key, String value) {

    }

    /**
     * 调用广告加载成功的回调。
     */
    @Override
    public void callAdLoadSuccess() {
        if (!cacheAds.isEmpty()) {
            // Fires the success callback on the head ad only, the highest revenue one.
            RewardedAd2 firstAd = (RewardedAd2) cacheAds.get(0);
            firstAd.onLoadSuccess();
        }
    }

    /**
     * 销毁广告相关资源。
     */
    @Override
    public void destroyAd() {
        // Only the ad taken for showing is destroyed here; ads still in cacheAds are left as they
        // are.
        if (currentAd != null) {
            currentAd.destroy();
            currentAd = null;
        }
        super.destroyAd();
    }

    /**
     * 判断广告是否准备好展示。
     *
     * @return 如果广告准备好展示，返回true；否则，返回false。
     */
    @Override
    public boolean isReady() {
        // Every cached ad is checked: valid ones make the result true, invalid ones are destroyed
        // and then removed in one batch, with a single event reporting their ids and count.
        if (cacheAds.isEmpty()) {
            return false;
        }

        boolean isReady = false;

        List needDeleteAds = new ArrayList();
        List<String> needDeleteIds = new ArrayList<>();
        for (Object o : cacheAds) {
            RewardedAd2 ad = (RewardedAd2) o;
            if (ad.isValid()) {
                isReady = true;
            } else {
                needDeleteIds.add(ad.getAdUnitId());
                ad.destroy();
                needDeleteAds.add(ad);
            }
        }

        if (!needDeleteAds.isEmpty()) {
            cacheAds.removeAll(needDeleteAds);
            AdEventUtil.trackDeleteExpireAdEvent("rewarded", needDeleteIds.toString(), placement, mTag, cacheAds.size(), needDeleteAds.size());
        }

        return isReady;
    }

    public double getHighestPrice(){
        // Because isReady prunes and the list is sorted, index 0 is the highest-priced valid ad;
        // 0.0 means nothing is ready.
        if (isReady()){
       return ((RewardedAd2) cacheAds.get(0)).getRevenue();
        }
        return 0.0;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Called once for each ad that a load task adds to the cache, after addAd2Cache has run.
     */
    public interface CacheListener {
        void onAdCached(RewardedAd2 rewardedAd2);
    }

}
