/*
 * Loads, caches and shows rewarded ads for one placement, driven by remote configuration.
 * updateRemoteConfig, run by the constructor, rebuilds mAdUnitIds from the remote disable, add and
 * explore settings. loadAdInternal then turns that list into request units and runs them through a
 * TaskRunner, caching each adapter that loads. In explore mode the floor unit is requested first,
 * and its success records floorRevenue and starts a second batch for the explored units not yet
 * cached. isReady merges ads from AdCacheManager into cachedAds and drops expired ones, and showAd
 * removes the head of cachedAds to display it; cachedAds, mAdMap and floorRevenue are shared by
 * these paths and the loader callbacks.
 */
package com.adsdk.interstitial;

import android.app.Activity;
import android.text.TextUtils;

import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.rewarded.OxRewardedAdHelper;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdWaterfallInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * MAX激励广告实现类
 * 
 * 功能：
 * 1. 管理激励广告的加载和缓存
 * 2. 支持广告探索模式
 * 3. 提供广告状态监控和报告
 */
public class RewardedAdLoader extends OxRewardedAdHelper {
    /**
     * Process-wide instance created by getInstance; once it is set, later getInstance calls return
     * it and ignore their activity and tag arguments.
     */
    public static RewardedAdLoader sharedInstance;

    // 当前显示的广告实例
    public RewardedAdAdapter currentAd;
    // 探索模式下底价广告的收益
    public double floorRevenue = 0;

    /**
     * 获取单例实例
     * @param activity 当前Activity
     * @param tag 广告标签
     * @return 激励广告实例
     */
    public synchronized static RewardedAdLoader getInstance(Activity activity, String tag) {
        // Runs under the class lock because the method is synchronized static, so concurrent first
        // calls build only one loader.
        if( sharedInstance == null ) {
            sharedInstance = new RewardedAdLoader(activity, tag);
        }
        return sharedInstance;
    }

    public RewardedAdLoader(Activity activity, String tag) {
        super(activity, tag);
        // Runs after the base constructor so the ad unit list and explore state are rebuilt from
        // remote config before any request list is built.
        updateRemoteConfig();
    }

    /**
     * 广告缓存队列，线程安全
     */
    public final CopyOnWriteArrayList cachedAds = new CopyOnWriteArrayList();

    /**
     * 构建广告请求列表
     * 包括过滤已缓存的广告ID、处理探索模式等
     * @return 请求单元列表
     */
    public final List buildRequestList(){
        // Works on a copy so the filtering below never changes mAdUnitIds itself.
        List adUnitIds = new ArrayList<>(mAdUnitIds);
        removeCachedIds(adUnitIds);

        // In explore mode the floor unit is requested alone while it is uncached, and the explored
        // units follow only after it loads (see onTaskSuccess). Example: mAdUnitIds [E1, E2, F]
        // with nothing cached gives [F]; with F cached it gives E1 and E2 minus any cached ones.
        if(isOpenExplored() && adUnitIds.contains(mFloorID)){
            adUnitIds.clear();
            adUnitIds.add(mFloorID);
        }

        return createRequests(adUnitIds);
    }

    /**
     * 从列表中移除已缓存的广告ID
     * @param adUnitIds 广告ID列表
     */
    public final void removeCachedIds(List adUnitIds){
        // Each cached adapter removes one occurrence of its unit id, so units that already hold a
        // loaded ad are not requested again.
        if (!cachedAds.isEmpty()) {
            for (AdAdapterCallbacks ad : (CopyOnWriteArrayList<AdAdapterCallbacks>) cachedAds) {
                adUnitIds.remove(ad.getAdUnitId());
            }
        }
    }

    /**
     * 从列表中移除不需要的广告ID
     * @param adUnitIds 广告ID列表
     */
    public final void removeDisabledIds(List adUnitIds) {
        // The value is a comma-separated id list; empty pieces between commas are skipped below.
        String ignoreIds = OxRemoteConfigHelper.getDisableRVIds();
        AdLogger.log("OxRemoteConfigHelper disableRVIds : " + ignoreIds);
        if (!TextUtils.isEmpty(ignoreIds)) {
            String[] split = ignoreIds.split(",");
            for (String id : split) {
                if (TextUtils.isEmpty(id)) {
                    continue;
                }
                // The last entry of mAdUnitIds is never removed, so the list keeps its final unit,
                // which updateRemoteConfig reads as the floor candidate; this needs mAdUnitIds to
                // hold at least one id. Example: [A, B, C] with disabled "B,C" becomes [A, C].
                if(!mAdUnitIds.get(mAdUnitIds.size()-1).equals(id)){
                    adUnitIds.remove(id);
                }
            }
        }
    }

    /**
     * 添加远程配置中的新广告ID
     * @param adUnitIds 广告ID列表
     */
    public final void addRemoteAddIds(List adUnitIds) {
        String addIds = OxRemoteConfigHelper.getAddRVIds();
        AdLogger.log("OxRemoteConfigHelper AddRVIds : " + addIds);
        if (!TextUtils.isEmpty(addIds)) {
            String[] split = addIds.split(",");
            // Walking the ids backwards while inserting each at index 0 keeps their configured
            // order at the front. Example: [A, C] with "X,Y" gives [Y, A, C], then [X, Y, A, C];
            // ids already present are skipped.
            for (int i = split.length - 1; i >= 0; i--) {
                String id = split[i];
                if (adUnitIds.contains(id)){
                    continue;
                }
                adUnitIds.add(0,id);
            }
        }
    }

    /**
     * 创建广告请求对象列表
     * @param adUnitIds 广告ID列表
     * @return 请求单元列表
     */
    public final List createRequests(List adUnitIds){
        List list = new ArrayList<>();
        if (!adUnitIds.isEmpty()) {
            Iterator iterator = adUnitIds.iterator();
            while (iterator.hasNext()) {
                String adUnitId = (String) iterator.next();
                // Every unit is tagged with the rewarded format, in the same order as the id list.
                list.add(new AdRequestUnit(adUnitId,
                        "rewarded"));
            }
        }
        return list;
    }

    /**
     * 加载广告
     * 使用任务执行器管理并发加载多个广告
     * @param adUnits 广告请求列表
     */
    public final void loadAds(List adUnits) {
        // An empty list, such as when every unit is already cached, returns without creating a
        // TaskRunner or reporting anything.
        if (adUnits.isEmpty()) {
            AdLogger.log("loadAdInternal ids size is 0");
            return;
        }

        // Explore batches run all their units at once; otherwise remote config chooses how many of
        // this many units run in parallel.
        int parallels = adUnits.size();
        if(!isOpenExplored()){
            parallels = OxRemoteConfigHelper.getParallelTasks(adUnits.size());
        }
        TaskRunner taskRunner = new TaskRunner(parallels);

        List tasks = new ArrayList<>();
        // fillRequests runs before run so each task wraps an adapter that is already registered in
        // mAdMap.
        fillRequests(adUnits, tasks);
        taskRunner.run(tasks, new TaskRunner.TaskListener() {
            @Override
            public void onTaskSuccess(AdAdapterCallbacks task) {
                AdLogger.log("Task " + task.getTaskName() + " success\uff0cStop all task " + task.getTaskName());
                // The loaded adapter goes into cachedAds first, so the explore follow-up below
                // excludes it through removeCachedIds.
                if (task instanceof RewardedAdAdapter){
                    cacheAd((RewardedAdAdapter) task);
                }

                if(mInternalAdListener!=null){
                    if(task.getMaxAd() != null){
                        MaxAdWaterfallInfo waterfall = task.getMaxAd().getWaterfall();
                        String waterfallName = null;
                        if (waterfall!=null){
                            waterfallName =  waterfall.getName();
                        }
                        AdLogger.log("Request MaxInterstitialAdHelper onAdLoaded, waterfallName == " + waterfallName);
                        // Waterfall fields default to -1 when MAX gives no waterfall; without a
                        // MaxAd the report uses an empty name, -1 responses and 0 latency instead.
                        int size = -1;
                        if(waterfall != null) {
                            size = waterfall.getNetworkResponses().size();
                        }
                        long loadTime = -1;
                        if(waterfall != null) {
                            loadTime = waterfall.getLatencyMillis();
                        }

                        mInternalAdListener.report(task.getAdUnitId(), placement, getDuration(mRequestTimestamp),
                                null, task.getNetworkName(), waterfallName, size, loadTime, task.getCreativeId(), task.getRevenue());
                    } else {
                        mInternalAdListener.report(task.getAdUnitId(), placement, getDuration(mRequestTimestamp),
                                null, task.getNetworkName(), "", -1, 0L, task.getCreativeId(), task.getRevenue());
                    }
                }

                // When the floor unit loads in explore mode, its revenue becomes floorRevenue,
                // which fillRequests hands to the explored adapters, and a second loadAds batch
                // starts for explored ids not already cached.
                if(isOpenExplored() && mFloorID.equals(task.getAdUnitId())){
                    floorRevenue = task.getRevenue();
                    AdLogger.log("mFloorRevenue "+floorRevenue);

                    List newExploredIds = new ArrayList<>(mExploredIDs);
                    removeCachedIds(newExploredIds);
                    // If every explored unit is already cached there is nothing left to request.
                    if(newExploredIds.isEmpty()){
                        return;
                    }
                    List requests = createRequests(newExploredIds);
                    loadAds(requests);
                }
            }

            @Override
            public void onTaskError(AdAdapterCallbacks task, String error) {
                AdLogger.log("Task " + task.getTaskName() + " error " + error + " Failed\uff0cLoad next task");
                // A floor failure in explore mode marks the round as failed, since the explored
                // units are only requested after the floor succeeds.
                if(isOpenExplored() && mFloorID.equals(task.getAdUnitId())){
                    isAllFailed = true;
                }
            }

            @Override
            public void onAllTasksFinished(AdAdapterCallbacks task, String error) {
                AdLogger.log("MaxRewardedAdHelper","Task "+ "onAllTasksFinished");
                // Outside explore mode, or when an explored batch finishes, failure means the
                // cache is empty; for the floor batch in explore mode isAllFailed keeps the value
                // set by onTaskError.
                if(!isOpenExplored() || (task != null && mExploredIDs.contains(task.getAdUnitId()))) {
                    isAllFailed = cachedAds.isEmpty();
                }
                if(mInternalAdListener!=null && isAllFailed){
                    // A null finishing task is reported with an empty unit id.
                    mInternalAdListener.report(task == null ? "" : task.getAdUnitId(), error, error, placement, getDuration(mRequestTimestamp));
                }
                AdLogger.log("isAllFailed : "+isAllFailed);
            }
        });
    }

    /**
     * 填充请求列表，为每个广告创建请求任务
     * @param adUnits 广告请求值列表
     * @param tasks 任务列表
     */
    public final void fillRequests(List adUnits, List tasks) {
        for (int i = 0; i < adUnits.size(); i++) {
            // The loop index is passed to a new adapter as its request position.
            String adUnitId = ((AdRequestUnit) adUnits.get(i)).getAdUnitId();
            AdLogger.log("Request MaxRewardedAdHelper frequency " + i + ", id = " + adUnitId);
            
            // 检查是否已有缓存广告
            AdAdapterCallbacks rewardedAd = mAdMap.get(adUnitId);
            // mAdMap keeps one adapter per unit id, so a unit requested again reuses its adapter
            // instead of creating a second one.
            if (rewardedAd == null) {
                // 标记是否为最后一个广告请求
                boolean lastRequest = false;
                // Flags the unit equal to the last entry of mAdUnitIds, which in explore mode is
                // the floor.
                if(!mAdUnitIds.isEmpty() && adUnitId.equals(mAdUnitIds.get( mAdUnitIds.size() - 1))){
                    lastRequest = true;
                }
                // 创建新的广告适配器
                RewardedAdAdapter adapter = new RewardedAdAdapter(adUnitId, mActivity, placement, i, mMaxExtraParameterMap, mInternalAdListener, lastRequest,
                        mTag, mExploredIDs, ExploreHelper.getInstance().getExploreWeight(mFloorID, adUnitId), floorRevenue, getPlacementName());
                tasks.add(new TaskRunner.TaskItem(adapter));
                mAdMap.put(adUnitId, adapter);
            } else {
                // 使用已有的广告适配器
                rewardedAd.setTag(mTag);
                // Reused adapters get the current tag and floorRevenue, since both may have
                // changed since the adapter was created.
                rewardedAd.setFloorRevenue(floorRevenue);
                tasks.add(new TaskRunner.TaskItem(rewardedAd));
            }
        }
    }

    /**
     * 将广告添加到缓存中
     * @param task 广告适配器
     */
    public final void cacheAd(RewardedAdAdapter task) {
        // Only explore mode with the New cache model replaces by unit id: the first cached ad with
        // the same id is overwritten in place, the swap is tracked with both revenues, and the
        // cache is re-sorted because the revenue at that slot changed.
        if (isOpenExplored() && mExploredCacheModel.equals("New")) {
            // 在探索模式下，检查是否已有相同广告单元ID的广告
            boolean replaceExisting = false;
            for (int i = 0; i < cachedAds.size(); i++) {
                RewardedAdAdapter oldAd = (RewardedAdAdapter)cachedAds.get(i);
                if (task.getAdUnitId().equals(oldAd.getAdUnitId())) {
                    // 替换现有广告
                    cachedAds.set(i, task);
                    // 记录替换事件
                    AdEventUtil.trackReplaceAdEvent("rewarded", oldAd.getAdUnitId(), task.getAdUnitId(), 
                                                  oldAd.getRevenue(), task.getRevenue(), 
                                                  mTag, mExploredCacheModel, mCacheAdSize);
                    replaceExisting = true;
                    AdLogger.log("MaxRewardedAdHelper","Replaced ad in explore mode: " + task.getAdUnitId());
                    break;
                }
            }
            
            if (!replaceExisting) {
                // 没有找到相同ID的广告，添加到缓存
                addAd2Cache(task, cachedAds);
            } else {
                // 替换了广告，对缓存进行排序
                sortCacheAds(cachedAds);
            }
        } else {
            // 非探索模式或其他缓存策略，直接添加到缓存
            addAd2Cache(task, cachedAds);
        }
    }

    /**
     * 通知广告展示失败
     * @param event 展示时传入的标识
     * @param error 失败原因
     */
    public final void notifyShowFailed(String event, String error) {
        if (mInternalAdListener != null) {
            // No ad has been taken from the cache yet, so only the unit id, error, event and
            // duration carry values.
            if (currentAd == null) {
                mInternalAdListener.reportShowFailed(adUnitId, error, event, null, null, null, -1, null, getDuration(mRequestTimestamp));
            } else {
                MaxAd ad = currentAd.getMaxAd();
                String waterfallName = "";
                String networkName = "";
                String creativeId = "";
                // size stays 0 when the adapter has no MaxAd and becomes -1 when the MaxAd has no
                // waterfall.
                int size = 0;
                if (ad != null) {
                    MaxAdWaterfallInfo waterfall = ad.getWaterfall();
                    String name = null;
                    if (waterfall != null) {
                        name = waterfall.getName();
                    }
                    if (waterfall != null) {
                        size = waterfall.getNetworkResponses().size();
                    } else {
                        size = -1;
                    }
                    networkName = ad.getNetworkName();
                    creativeId = ad.getCreativeId();
                    waterfallName = name;
                }
                mInternalAdListener.reportShowFailed(adUnitId, error, event, null, networkName, waterfallName, size, creativeId, getDuration(mRequestTimestamp));
            }
        }
    }

    /**
     * 加载广告
     * @param placement 广告位
     */
    @Override
    public void loadAdInternal(String placement, boolean isCpm) {
        super.loadAdInternal(placement, isCpm);
        // placement is stored and isAllFailed reset before requests are built, so callbacks from
        // this round report the new placement and start from a clear failure flag.
        this.placement = placement;
        isAllFailed = false;
        List adUnits = buildRequestList();
        loadAds(adUnits);
    }

    /**
     * 更新远程配置
     * 从远程配置中获取广告参数
     */
    @Override
    public void updateRemoteConfig() {
        super.updateRemoteConfig();

        // The working copy is filtered and extended here, then written back into mAdUnitIds at the
        // end.
        List adUnitIds = new ArrayList<>(mAdUnitIds);
        removeDisabledIds(adUnitIds);

        String adFloor = OxRemoteConfigHelper.getExploredConfig(getPlacementName());
        if( !TextUtils.isEmpty(adFloor)){
            // The floor candidate is the last id left after disabled ids are removed; it is
            // adopted only when ExploreHelper accepts it for this explore config.
            String floor = (String) adUnitIds.get(adUnitIds.size()-1);
            boolean equal = ExploreHelper.getInstance().isExploredConfigValid(floor , adFloor);
            if(equal){
                ExploreHelper.getInstance().clearExploreState();
                mFloorID = floor;
                // Explored ids come from ExploreHelper for this floor; in explore mode they and
                // the floor replace the whole unit list below.
                mExploredIDs.addAll(ExploreHelper.getInstance().getExploredIdsOf(mFloorID));
            }
        } else {
            // An empty explore config clears the explored ids and the floor id.
            mExploredIDs.clear();
            mFloorID = "";
        }
        mExploredCacheModel = OxRemoteConfigHelper.getIsExploredCacheModel();
        AdLogger.log("MaxRewardedAdHelper","OxRemoteConfigHelper ExploredCacheModel \uff0c"+mExploredCacheModel);
        addRemoteAddIds(adUnitIds);
        AdLogger.log("MaxRewardedAdHelper","UpdateAdUnitIds \uff0c" + placement + ", mAdUnitIds : " + adUnitIds );

        // Rebuilt in place: explore mode keeps only the explored ids followed by the floor, so the
        // floor stays last; otherwise the filtered list with remote additions is used.
        mAdUnitIds.clear();
        if(isOpenExplored()) {
            mAdUnitIds.addAll(mExploredIDs);
            mAdUnitIds.add(mFloorID);
            for(String id: mExploredIDs){
                // Adapters already created for explored units are updated with the new explored
                // ids and their explore weight, so reused adapters match the new config.
                AdAdapterCallbacks callbacks = mAdMap.get(id);
                if(callbacks != null) {
                    callbacks.setExploredIds(mExploredIDs);
                    callbacks.setFloorRevenue(ExploreHelper.getInstance().getExploreWeight(mFloorID, id));
                }
            }
            // The floor adapter, if one exists, gets the same update with its own explore weight.
            AdAdapterCallbacks callbacks = mAdMap.get(mFloorID);
            if(callbacks != null) {
                callbacks.setExploredIds(mExploredIDs);
                callbacks.setFloorRevenue(ExploreHelper.getInstance().getExploreWeight(mFloorID, callbacks.getAdUnitId()));
            }
        } else {
            mAdUnitIds.addAll(adUnitIds);
        }
    }

    /**
     * 显示广告
     */
    @Override
    public void showAd() {
        // Delegates with a null event.
        showAd(null);
    }

    /**
     * 显示广告
     * 使用缓存中的第一个广告显示给用户
     */
    @Override
    public void showAd(String event) {
        // 检查是否受限
        if(AdRestrictor.getInstance().isRestricted("rewarded")){
            // A restricted format stops here, before readiness is checked, so no show-failed
            // report is sent.
            AdLogger.log("MaxRewardedAdHelper","show ad Restrict "+adUnitId);
            callShowRestrict();
            return;
        }
        
        // 检查广告是否准备就绪
        if (!isReady()) {
            // isReady also pulls ads from AdCacheManager and prunes expired ones, so the cache
            // used below is current.
            notifyShowFailed(event, "Ad Not Ready");
            clientInvokingShowAd(event, "Ad Not Ready");
            return;
        }
        
        // 检查内存限制
        if (OxRemoteConfigHelper.isMemoryLimitReached("rewarded")) {
            AdEventUtil.trackAdMemoryLimitedEvent("rewarded", adUnitId, event, mTag);
            notifyShowFailed(event, "Memory limit reached");
            return;
        }
        
        // 显示缓存中的广告
        if (!cachedAds.isEmpty()) {
            AdLogger.log("show start,cacheAds size is "+cachedAds.size());

            // The client is told the show is starting before the ad leaves the cache.
            clientInvokingShowAd(event, null);
            
            // 取出缓存中的第一个广告显示
            currentAd = (RewardedAdAdapter) cachedAds.remove(0);
            // The head of cachedAds was just removed, so it cannot be shown twice; adUnitId,
            // creative id and network name are set before super.showAd so the base class uses this
            // ad's values.
            adUnitId = currentAd.getAdUnitId();
            currentAd.setShowTag(mTag);
            mCreativeId = currentAd.getCreativeId();
            mNetworkName = currentAd.getNetworkName();
            super.showAd(event);
            AdLogger.log("show end,cacheAds size is "+cachedAds.size()+", Revenue =="+(currentAd.getMaxAd() != null ? currentAd.getMaxAd().getRevenue() : currentAd.getRevenue())+", AdUnitId " + currentAd.getAdUnitId());
            // The event replaces the adapter tag only after showing; setShowTag above already
            // carries mTag.
            currentAd.setTag(event);
        } else {
            // Cleared because no ad is being shown.
            adUnitId = "";
            // 没有广告可显示
            clientInvokingShowAd(event, "ad is null");
        }
    }

    /**
     * 销毁广告
     */
    @Override
    public void destroyAd() {
        if(currentAd != null){
            // Only the ad taken by showAd is destroyed here; entries still in cachedAds are not
            // touched by this method.
            currentAd.destroy();
            currentAd = null;
        }

        // 清理消息队列
        ThreadManager.getInstance().getMainHandler().removeCallbacksAndMessages(null);
        // The null token above drops every pending callback and message on the main handler, not
        // only this loader's, before the base cleanup runs.
        super.destroyAd();
    }

    /**
     * 检查广告是否准备就绪
     * @return 是否有可用广告
     */
    @Override
    public boolean isReady() {

        // 从缓存管理器中获取广告
        List ads = AdCacheManager.getInstance().getAdsOf(
                "rewarded", getPlacementName());
        // Ads held by AdCacheManager for this placement are merged through cacheAd, so the
        // explore-mode replacement rule applies to them too.
        if (ads != null && !ads.isEmpty()) {
            for (AdAdapterCallbacks ad : (List<AdAdapterCallbacks>)ads) {
                if (ad instanceof RewardedAdAdapter) {
                    cacheAd((RewardedAdAdapter) ad);
                }
            }
        }

        if (cachedAds.isEmpty()) return false;

        // Returns true if at least one cached ad is ready; every ad that is not ready is destroyed
        // and removed.
        boolean ready = false;
        List deleteAds = new ArrayList();
        List deleteIds = new ArrayList();
        // Iterating the copy-on-write list walks a snapshot, so removal happens once afterwards
        // through removeAll.
        for (RewardedAdAdapter ad : (CopyOnWriteArrayList<RewardedAdAdapter>)cachedAds) {
            if (ad.isReady()) {
                ready = true;
            } else {
                deleteIds.add(ad.getAdUnitId());
                ad.destroy();
                deleteAds.add(ad);
            }
        }

        if (!deleteAds.isEmpty()) {
            cachedAds.removeAll(deleteAds);
            // The expiry event records the removed ids, the remaining cache size and how many were
            // removed.
            AdEventUtil.trackDeleteExpireAdEvent("rewarded", deleteIds.toString(), placement, mTag, cachedAds.size(), deleteAds.size());
        }
        return ready;
    }

    /**
     * 设置MAX额外参数
     * @param key 参数键
     * @param value 参数值
     */
    @Override
    public void setExtraParametersForMax(String key, String value) {
        // Applied to ads already cached and stored in mMaxExtraParameterMap, which fillRequests
        // hands to newly created adapters.
        if (!cachedAds.isEmpty()) {
            for (RewardedAdAdapter ad : (CopyOnWriteArrayList<RewardedAdAdapter>) cachedAds) {
                ad.setExtraParameter(key, value);
            }
        }
        mMaxExtraParameterMap.put(key, value);
    }

    /**
     * 调用广告加载成功回调
     */
    @Override
    public void callAdLoadSuccess() {
        // Only the head of the cache, the ad showAd would take next, is notified; an empty cache
        // does nothing.
        if(!cachedAds.isEmpty()){
            ((RewardedAdAdapter) cachedAds.get(0)).notifyLoadSuccess();
        }
    }
}
