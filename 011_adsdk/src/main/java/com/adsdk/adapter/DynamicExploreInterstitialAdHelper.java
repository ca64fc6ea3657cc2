/*
 * Loads interstitial ads from a configured list of ad unit ids, keeps each loaded adapter in
 * cachedAds, and shows the head of that cache. updateRemoteConfig rebuilds the id list from remote
 * config and takes its last id as the floor; when the floor matches the dynamic config, the list
 * becomes the dynamic ids followed by the floor. loadAdInternal resets the probe state and passes
 * the selectLoadIds result to loadTasks, whose dispatcher callbacks reach onTaskSuccess,
 * onTaskError and onAllTasksFailed. Those callbacks drive a probe loop held in probeState, where
 * each probe result produces a StageDecision. The decision either schedules one more single-id
 * request through scheduleProbe or ends the loop with resetProbeState. Ratios are read through
 * getJumpHeightRatio and written to ExploreRatioStore, clamped so a dynamic id never drops below
 * 1.1 times the ratio of its lower neighbour.
 */
package com.adsdk.adapter;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.interstitial.OxInterstitialAdHelper;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdWaterfallInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * cachedAds is a CopyOnWriteArrayList, so each for-each loop below iterates a snapshot while other
 * callbacks add, replace or remove entries.
 */
public class DynamicExploreInterstitialAdHelper extends OxInterstitialAdHelper {

    private static final String TAG = "MaxInterstitialDynamicExploreAdHelper";

    /**
     * Loaded adapters waiting to be shown. showAd takes index 0, isReady releases and drops
     * unavailable entries, and removeCachedAds releases every entry for a given id.
     */
    public final CopyOnWriteArrayList<AdAdapter> cachedAds = new CopyOnWriteArrayList<>();
    /**
     * Adapter taken from the cache by the latest successful showAd. It supplies network and
     * creative details for show-failure reports and is released and cleared by destroyAd.
     */
    public AdAdapter currentAd;
    /**
     * Comma-separated string from remote config. An id is labelled "native" when this string
     * contains it as a substring, so ids are not split before matching.
     */
    public volatile String native2InterIds;
    /**
     * Revenue of the cached floor ad, set by handleFloorSuccess and updateFloorRatio. It is passed
     * to tasks as floor revenue, applyProbeAction does nothing while it is zero or below, and
     * trackDynamicAction reports it only when positive.
     */
    public double dynamicRatio = 0.0;

    /**
     * Ids from getDynamicExploreIDs, with spaces stripped and duplicates dropped. Only index 0 is
     * ever requested or checked in the cache, and isDynamicActive requires the list to be
     * non-empty.
     */
    public final List<String> exploreIds = new ArrayList<>();

    /**
     * Probe session that setTags, activate, addCachedAd, pollAd, pollAdAt, peekAd and reset
     * operate on. resetProbeState clears it on every load that passes the debounce.
     */
    public final AdSessionState probeState = new AdSessionState();

    /**
     * Delay passed to pollAd and pollAdAt, in milliseconds; updateRemoteConfig sets it to the
     * configured seconds times 1000.
     */
    public long dynamicDelayMillis = -1;

    /**
     * Set true only when the floor id matched the dynamic config and produced at least one dynamic
     * id. It gates isDynamicActive and whether mAdUnitIds is replaced by the dynamic ids plus the
     * floor.
     */
    public boolean dynamicEnabled = false;
    // 上次loadAd的时间戳，防抖用
    public long lastLoadTimeMillis = 0;
    // 延迟调度探测请求的主线程 Handler
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    // 待执行的延迟探测 Runnable，用于取消
    public Runnable probeRunnable;
    // down 探测的指数退避指数，ratio 处于最低档时递增，否则重置为 0
    public int exploreExponent = 0;

    /**
     * Reads remote config right after the super constructor, so the floor, dynamic ids and explore
     * ids exist before the first load.
     */
    public DynamicExploreInterstitialAdHelper(Activity activity, String placement) {
        super(activity, placement);
        updateRemoteConfig();
    }

    /**
     * 将可用的 adapter 放入缓存队列，独探缓存模式下同 ID 的旧广告会被替换
     */
    public final void addToCache(AdAdapter adapter) {
        AdLogger.log(TAG, "addAd2Cache " + adapter.getAdUnitId() + " Layers " + adapter.getLayers()
                + ", Revenue == " + adapter.getRevenue());

        // In dynamic mode with cache model "New", an ad whose unit id is already cached takes that
        // entry's place. A repeated load of the same unit therefore does not add a second entry;
        // every other case goes through addAd2Cache.
        if(isOpenDynamic() && "New".equals(mExploredCacheModel)){
            boolean replaced = false;
            for (int i = 0; i < cachedAds.size(); i++) {
                AdAdapter old = cachedAds.get(i);
                if (TextUtils.equals(adapter.getAdUnitId(),old.getAdUnitId())) {
                    // The new ad lands at the old ad's index, so it keeps its neighbours' position
                    // whatever its revenue. The list is therefore passed to sortCacheAds after the
                    // loop.
                    cachedAds.set(i, adapter);
                    // 上报替换事件
                    AdEventUtil.trackReplaceAdEvent("interstitial",
                            old.getAdUnitId(),
                            adapter.getAdUnitId(),
                            old.getRevenue(),
                            adapter.getRevenue(),
                            mTag,
                            mExploredCacheModel,
                            mCacheAdSize);
                    replaced = true;
                    AdLogger.log(TAG, "Replaced ad in explore mode: " + adapter.getAdUnitId());
                    // Only the first entry with a matching id is replaced.
                    break;
                }
            }
            if (!replaced) {
                addAd2Cache(adapter,cachedAds);
            }else{
                sortCacheAds(cachedAds);
            }
        }else{
            addAd2Cache(adapter,cachedAds);
        }
    }

    /**
     * 构造加载候选列表：根据动态展示开关过滤广告位ID，再构造带标签的候选对
     */
    public final List<StringPair> selectLoadIds() {
        // Works on a copy so mAdUnitIds stays intact. Ids already present in the cache are dropped
        // so a cached unit is not requested again.
        List<String> ids = new ArrayList<>(mAdUnitIds);
        removeExploredIds(ids);
        // When every dynamic id is already cached, chooseDynamicIds owns the list: it is either
        // emptied or holds one probe id, and is returned unchanged.
        if (chooseDynamicIds(ids)) {
            return buildCandidates(ids, native2InterIds);
        }

        // In dynamic mode with the floor still uncached, only the floor is requested; dynamic ids
        // follow from handleFloorSuccess once its revenue is known. Example: mAdUnitIds [d1, d2,
        // F] with nothing cached becomes [F], while F cached and d1 cached gives [d2].
        if (isOpenDynamic()) {
            if (ids.contains(mFloorID)) {
                ids.clear();
                ids.add(mFloorID);
            }
        }
        return buildCandidates(ids, native2InterIds);
    }

    /**
     * 移除数组中已经缓存存在的广告位ID
     */
    public final void removeExploredIds(List<String> ids) {
        // List.remove(Object) removes only the first occurrence, so one id is removed per cached
        // adapter.
        if (!cachedAds.isEmpty()) {
            for (AdUnit task : cachedAds) {
                ids.remove(task.getAdUnitId());
            }
        }
    }

    /**
     * 从远程配置中移除需要禁用的广告位ID（mAdUnitIds 的最后一个ID不会被移除）
     */
    public final void removeDisabledIds(List<String> ids) {
        // Called from updateRemoteConfig before mAdUnitIds is rebuilt, so its last id is the floor
        // chosen there. Example: mAdUnitIds [a, b, c] with disabled "b,c" leaves [a, c], because c
        // is last.
        String disableInterIds = OxRemoteConfigHelper.getDisableInterIds();
        AdLogger.log(TAG, "OxRemoteConfigHelper DisableInterIds : " + disableInterIds);
        if (!TextUtils.isEmpty(disableInterIds)) {
            String[] ids1 = disableInterIds.split(",");
            for (String id : ids1) {
                // Entries are compared exactly, without trimming, so " b" does not match "b".
                if (!TextUtils.isEmpty(id) && !TextUtils.equals(mAdUnitIds.get(mAdUnitIds.size() - 1), id)) {
                    ids.remove(id);
                }
            }
        }
    }

    /**
     * 将远程配置中追加的广告位ID和 native2Inter 候选广告位插入到数组头部
     */
    public final void addConfiguredIds(List<String> ids, String native2InterIds) {
        String addInterIds = OxRemoteConfigHelper.getAddInterIds();
        AdLogger.log(TAG, "OxRemoteConfigHelper AddInterIds : " + addInterIds);
        if (!TextUtils.isEmpty(addInterIds)) {
            String[] ids1 = addInterIds.split(",");
            // Walking the config backwards and inserting at index 0 leaves the configured order at
            // the head. Example: [x] with "a,b" inserts b, giving [b, x], then a, giving [a, b,
            // x]. Ids already in the list keep their place.
            for (int i = ids1.length - 1; i >= 0; i--) {
                if (!ids.contains(ids1[i])) {
                    ids.add(0, ids1[i]);
                }
            }
        }

        AdLogger.log(TAG, "OxRemoteConfigHelper Native2InterIds : " + native2InterIds);
        // These are inserted after the added ids, so native2Inter ids end up in front of them.
        if (!TextUtils.isEmpty(native2InterIds)) {
            //将native2InterIds添加到ids的前面
            String[] ids1 = native2InterIds.split(",");
            for (int i = ids1.length - 1; i >= 0; i--) {
                if (!ids.contains(ids1[i])) {
                    ids.add(0, ids1[i]);
                }
            }
        }
    }

    /**
     * 将广告单元ID列表根据 native2Inter 配置打上标签，构造为带标签的候选对
     */
    public final List<StringPair> buildCandidates(List<String> ids, String native2InterIds) {
        List<StringPair> candidates = new ArrayList<>();
        if (ids.isEmpty()) {
            return candidates;
        }
        for (String id : ids) {
            String label;
            // Label "native" makes addTasks build a NativeInterstitialLoadTask; anything else
            // becomes an InterstitialLoadTask. handleFloorSuccess passes null here, so its dynamic
            // ids are always labelled "interstitial".
            if (!TextUtils.isEmpty(native2InterIds) && native2InterIds.contains(id)) {
                label = "native";
            } else {
                label = "interstitial";
            }
            candidates.add(new StringPair(id, label));
        }
        return candidates;
    }


    /**
     * 遍历候选广告ID创建加载任务并调度执行，回调成功/失败
     */
    public final void loadTasks(List<StringPair> ids) {
        // An empty list returns before dispatch, so no callback fires, not even onAllFailed, and
        // isAllFailed keeps its current value.
        if (ids.isEmpty()) {
            AdLogger.log("loadAdInternal ids size is 0");
            return;
        }
        AdLogger.log("loadAdInternal ids " + ids.size());
        // Runs before addTasks so the probe tags and dynamicRatio it may set are already in place
        // when the tasks read getProbeChain and dynamicRatio.
        applyDynamicProbe(ids);
        // In dynamic mode every candidate runs at once; otherwise remote config decides how many
        // run in parallel for this count.
        int maxQuantity = isOpenDynamic() ? ids.size() : OxRemoteConfigHelper.getParallelTasks(ids.size());
        TaskDispatcher dispatcher = new TaskDispatcher(maxQuantity);
        List<TaskDispatcher.LoadTask> tasks = new ArrayList<>();
        addTasks(ids, tasks);
        dispatcher.dispatch(tasks, new TaskDispatcher.TaskCallback() {
            @Override
            public void onSuccess(AdUnit task) {
                onTaskSuccess(task);
            }

            @Override
            public void onError(AdUnit task, String error) {
                onTaskError(task, error);
            }

            @Override
            public void onAllFailed(AdUnit task, String error) {
                onAllTasksFailed(task, error);
            }
        });
    }

    /**
     * 任务成功回调：加入缓存、通知加载成功并推进探测流程
     */
    public final void onTaskSuccess(AdUnit task) {
        AdLogger.log(TAG, "Task " + task + "success，Stop all task " + task.getLayers());
        // The ad is cached before anything else because the probe handlers read cachedAds through
        // getMaxOtherRatio and findCheapestCached.
        onAdReady(task);
        notifyAdLoaded(task);
        // A floor success in dynamic mode ends handling here, so the explore and probe handlers do
        // not see the floor ad.
        if (handleFloorSuccess(task)) {
            return;
        }
        handleExploreHit(task);
        handleDynamicProbe(task);
    }

    /**
     * 任务失败回调：处理 floor 失败、共探失败与动态探测失败
     */
    public final void onTaskError(AdUnit task, String error) {
        AdLogger.log(TAG, "Task " + task.getLayers() + " error " + error + " Failed，Load next task");
        // Handlers are tried in order and the first that claims the task stops the rest: floor
        // failure, then explore-channel failure, then probe failure.
        if (handleFloorFailure(task)) {
            return;
        }
        if (handleExploreFailure(task)) {
            return;
        }
        handleDynamicFailure(task);
    }

    /**
     * 全部任务失败回调：尝试 stage2 共探兜底，再通知 SDK 层失败
     */
    public final void onAllTasksFailed(AdUnit task, String error) {
        AdLogger.log("onAllTasksFinished");
        // Sets isAllFailed from the cache before stage2 decides whether to continue.
        updateAllFailed(task);
        // When stage2 schedules another round, no failure is reported to the listener.
        if (tryStage2Explore(task)) {
            return;
        }
        // 探测中时，仅当缓存为空才视为全部失败
        if (probeState.isActive()) {
            // During a probe, failure is declared only when nothing is cached, overriding the
            // value updateAllFailed set.
            isAllFailed = cachedAds.isEmpty();
        }
        if (mInternalAdListener != null && isAllFailed) {
            //通知外部所有广告加载失败
            mInternalAdListener.onAdFailed(task == null ? "" : task.getAdUnitId(), error, error, placement, getDuration(mRequestTimestamp));
        }
        AdLogger.log("isAllFailed : " + isAllFailed);
    }

    /**
     * 广告加载成功后将适配器加入缓存队列
     */
    public final void onAdReady(AdUnit task) {
        // Units that are not AdAdapter instances are not cached, although notifyAdLoaded still
        // reports them.
        if (task instanceof AdAdapter) {
            addToCache((AdAdapter) task);
        }
    }

    /**
     * 通知外部广告加载成功
     */
    public final void notifyAdLoaded(AdUnit task) {
        if (mInternalAdListener == null) {
            return;
        }
        // With a MaxAd, the waterfall name, response count and latency are reported, each -1 or
        // null when the waterfall is missing. Without a MaxAd, an empty name, count -1 and latency
        // 0 are sent.
        if (task.getMaxAd() != null) {
            MaxAdWaterfallInfo waterfallInfo = task.getMaxAd().getWaterfall();
            String waterfallName = null;
            if (waterfallInfo != null) {
                waterfallName = waterfallInfo.getName();
            }
            AdLogger.log("Request MaxInterstitialAdHelper onAdLoaded, waterfallName == " + waterfallName);
            mInternalAdListener.onAdLoaded(
                    task.getAdUnitId(),
                    placement,
                    getDuration(mRequestTimestamp),
                    null,
                    task.getNetworkName(),
                    waterfallName,
                    (waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1),
                    (waterfallInfo != null ? waterfallInfo.getLatencyMillis() : -1),
                    task.getCreativeId(),
                    task.getRevenue()
            );
        } else {
            mInternalAdListener.onAdLoaded(
                    task.getAdUnitId(),
                    placement,
                    getDuration(mRequestTimestamp),
                    null,
                    task.getNetworkName(),
                    "",
                    -1,
                    0,
                    task.getCreativeId(),
                    task.getRevenue()
            );
        }
    }

    /**
     * floor 成功时记录基准价格并加载动态 ID 候选
     *
     * @return 是否处理了 floor 成功
     */
    public final boolean handleFloorSuccess(AdUnit task) {
        if (isOpenDynamic()
                && TextUtils.equals(mFloorID, task.getAdUnitId())) {
            // The floor's revenue becomes the baseline that addTasks hands to each dynamic task as
            // floor revenue.
            dynamicRatio = task.getRevenue();
            List<String> dynamicIds = new ArrayList<>(mDynamicIDs);
            removeExploredIds(dynamicIds);
            // Returns true even when every dynamic id is already cached, so the explore and probe
            // handlers stay skipped for the floor ad.
            if (dynamicIds.isEmpty()) {
                return true;
            }
            // Inside loadTasks, shouldProbe then sees a cached floor and an all-dynamic list.
            // Unless probeState is already active or holds ads, applyDynamicProbe records the same
            // tags again and refreshes dynamicRatio from the cached floor.
            recordSelectedIds(dynamicIds);
            loadTasks(buildCandidates(dynamicIds, null));
            return true;
        }
        return false;
    }

    /**
     * floor 失败时直接放弃，跳过所有探测
     *
     * @return 是否为 floor 失败
     */
    public final boolean handleFloorFailure(AdUnit task) {
        // isAllFailed becomes true here, and onAllTasksFailed then only reports it if
        // updateAllFailed or the probe check do not overwrite it.
        if (isOpenDynamic()
                && TextUtils.equals(mFloorID, task.getAdUnitId())) {
            // floor 失败→直接放弃，不探测
            isAllFailed = true;
            return true;
        }
        return false;
    }

    /**
     * 共探命中时记录 ratio
     */
    public final void handleExploreHit(AdUnit task) {
        // Only ids accepted by probeState.canShow get a ratio entry, which uses the task's timeout
        // as its expiry.
        if (isDynamicActive() && probeState.canShow(task.getAdUnitId())) {
            recordRatio(task);
        }
    }

    /**
     * 共探失败时，从探测通道中移除该广告
     *
     * @return 是否处理了共探失败
     */
    public final boolean handleExploreFailure(AdUnit task) {
        // Returning true keeps handleDynamicFailure from also treating this id as a failed probe.
        if (isDynamicActive() && probeState.canShow(task.getAdUnitId())) {
            resetRatio(task.getAdUnitId());
            return true;
        }
        return false;
    }

    /**
     * 探测进行中时处理探测成功
     */
    public final void handleDynamicProbe(AdUnit task) {
        if (probeState.isActive()) {
            handleProbeSuccess(task);
        }
    }

    /**
     * 动态探测失败→触发降级流程
     */
    public final void handleDynamicFailure(AdUnit task) {
        // Only a failure of the id probeState holds as its floor id starts the downgrade path.
        if (probeState.isFloorId(task.getAdUnitId())) {
            handleProbeFailure();
        }
    }

    /**
     * 非动态模式，或失败任务属于已允许的标签时，按缓存是否为空更新 isAllFailed
     */
    public final void updateAllFailed(AdUnit task) {
        // Parsed as !isOpenDynamic() || (task != null && isTagAllowed). In dynamic mode a failure
        // on a tag that is not allowed leaves isAllFailed unchanged: false from loadAdInternal, or
        // true after a floor failure.
        if (!isOpenDynamic() || task != null && probeState.isTagAllowed(task.getAdUnitId())) {
            isAllFailed = cachedAds.isEmpty();
        }
    }

    /**
     * stage2 共探兜底：根据探测决策继续下一轮探测
     *
     * @return 是否开启 stage2 兜底
     */
    public final boolean tryStage2Explore(AdUnit task) {

        // A null task is never an acceptable failure, so stage2 cannot start from it.
        boolean isAcceptableFailure = task != null && probeState.isTagAllowed(task.getAdUnitId());

        if (isDynamicActive() && probeState.hasAds() && isAcceptableFailure) {
            // Gives every cached dynamic ad an entry in probeState before pollAd chooses the next
            // step.
            updateCachedRatios();

            RatioStageController.StageDecision decision = probeState.pollAd(
                    mDynamicIDs,
                    this::getJumpHeightRatio,
                    dynamicDelayMillis,
                    OxRemoteConfigHelper.getExploredDynamicNUp(getPlacementName()),
                    OxRemoteConfigHelper.getExploredDynamicNDown(getPlacementName()),
                    getMaxOtherRatio()
            );

            // Reported before the decision is applied, with the ids applyProbeAction would pick.
            trackDynamicAction("stage2", ExploreEvent.STAGE2_FINISH, pickProbeId(decision), pickDownProbeId(decision), getFirstExploreId(), getProbeRatio(decision));

            applyProbeAction(decision);
            // On a stop decision a STOP event is sent and false is returned, so onAllTasksFailed
            // goes on to its normal failure handling.
            if (!decision.proceed) {
                trackDynamicAction("stage2", ExploreEvent.STOP, getPlacementName(), null, getFirstExploreId(), 0);
            }
            return decision.proceed;
        }
        return false;
    }


    /**
     * 在任务派发前判断是否需要开启动态探测，若开启则记录关联 ID 并以 floor 收益为基准
     */
    public final void applyDynamicProbe(List<StringPair> ids) {
        if (!shouldProbe(ids)) {
            return;
        }
        // 以 floor 缓存广告的收益作为基准
        updateFloorRatio();
        List<String> selected = new ArrayList<>();
        for (StringPair pair : ids) {
            selected.add(pair.getId());
        }
        recordSelectedIds(selected);
    }

    /**
     * 判断是否应开启动态探测：动态开关开启、未在探测中、floor 广告已缓存且候选全部为动态ID
     */
    public final boolean shouldProbe(List<StringPair> ids) {
        // A probe starts only from a fresh session: dynamic mode active, no probe running and no
        // ads held in probeState.
        if (!isDynamicActive() || probeState.isActive() || probeState.hasAds()) {
            return false;
        }
        if (ids.isEmpty() || !hasFloorAd()) {
            return false;
        }
        boolean hasDynamic = false;
        for (StringPair pair : ids) {
            String id = pair.getId();
            // Any floor id or non-dynamic id in the batch cancels the probe. Example: [d1, F]
            // gives false, while [d1, d2] with F cached gives true.
            if (TextUtils.equals(mFloorID, id) || !mDynamicIDs.contains(id)) {
                return false;
            }
            hasDynamic = true;
        }
        // The list was checked non-empty above, so reaching this point means every id was dynamic.
        return hasDynamic;
    }

    public final void updateFloorRatio() {
        AdUnit floor = findCachedAd(mFloorID);
        if (floor != null) {
            dynamicRatio = floor.getRevenue();
        }
    }

    /**
     * 在缓存中查找指定广告位 ID 的广告
     */
    public final AdAdapter findCachedAd(String adUnitId) {
        // Returns the first non-null entry whose id matches, or null for an empty id.
        if (TextUtils.isEmpty(adUnitId) || cachedAds.isEmpty()) {
            return null;
        }
        for (AdAdapter ad : cachedAds) {
            if (ad == null) {
                continue;
            }
            if (TextUtils.equals(adUnitId, ad.getAdUnitId())) {
                return ad;
            }
        }
        return null;
    }

    /**
     * 判断 floor 广告缓存是否存在
     */
    public final boolean hasFloorAd() {
        return findCachedAd(mFloorID) != null;
    }

    /**
     * 所有动态广告均已缓存时，清空候选列表，并选择一个动态广告按新的探测 ratio 重新请求
     *
     * @return false 表示未处理，流程继续；true 表示已接管候选列表
     */
    public final boolean chooseDynamicIds(List<String> ids) {
        // Takes over only when every dynamic id is cached; otherwise selectLoadIds continues with
        // its normal rules.
        if (!isDynamicActive() || !allDynamicCached()) {
            return false;
        }

        // Cleared before any true return, so an early stop leaves loadTasks an empty list and
        // nothing is requested.
        ids.clear();

        // Once the first explore id is cached there is nothing left to probe for.
        if (hasExploreCached()) {//独探可用，停止流程
            return true;
        }

        float probeRatio = computeProbeRatio();
        // computeProbeRatio never returns less than 0.01 except for its -1 result, which appears
        // when no cached ad other than the floor has an id.
        if (probeRatio < 0.01f) {//探测 ratio 过低，停止
            return true;
        }

        // Prefers the cached dynamic ad with the lowest adapter ratio, and falls back to the
        // lowest stored ratio among the dynamic ids.
        String probeId = findCheapestCached();
        if (TextUtils.isEmpty(probeId)) probeId = findLowestRatioDynamicId();
        if (TextUtils.isEmpty(probeId)) return true;

        // The cached copy is released and removed, the new ratio is stored, and then the id is
        // requested again at that ratio.
        removeCachedAds(probeId);
        persistDynamicRatio(probeId, probeRatio);
        ids.add(probeId);
        return true;
    }

    /**
     * 判断所有动态广告是否都已在缓存中
     */
    public final boolean allDynamicCached() {
        // An empty dynamic list means dynamic loading is off, so false.
        if (mDynamicIDs.isEmpty()) {
            return false;//无动态ID，不走
        }
        for (String dynamicId : mDynamicIDs) {
            if (findCachedAd(dynamicId) == null) {
                return false;//此动态，没在缓存里，不走
            }
        }
        return true;//所有动态广告都在缓存里了，走
    }


    /**
     * 判断首个独探广告是否已在缓存中
     */
    public final boolean hasExploreCached() {
        if (exploreIds.isEmpty()) {
            return false;
        }
        return findCachedAd(exploreIds.get(0)) != null;
    }

    /**
     * 遍历缓存中动态广告，找出 ratio 最低的广告 ID
     */
    public final String findCheapestCached() {
        // Compares each adapter's own getRatio. The strict < keeps the first of equal ratios, and
        // null is returned when no dynamic ad is cached.
        AdUnit cheapest = null;
        double minRatio = Double.MAX_VALUE;
        for (AdAdapter ad : cachedAds) {
            if (ad == null) continue;
            if (TextUtils.isEmpty(ad.getAdUnitId())) continue;
            if (mDynamicIDs.contains(ad.getAdUnitId()) && ad.getRatio() < minRatio) {
                minRatio = ad.getRatio();
                cheapest = ad;
            }
        }
        return cheapest == null ? null : cheapest.getAdUnitId();
    }

    /**
     * 将本次候选广告 ID 写入 probeState 作为探测队列
     */
    public final void recordSelectedIds(List<String> ids) {
        probeState.setTags(ids);
    }

    /**
     * 记录成功加载的广告 ID、ratio 与过期时间，加入探测通道
     */
    public final void recordRatio(AdUnit task) {
        // The stored or resolved ratio is used rather than the adapter's own, and the task's
        // timeout becomes the entry's expiry.
        float rawRatio = getJumpHeightRatio(task.getAdUnitId());
        long expire = task.getTimeoutMillis();
        probeState.addCachedAd(task.getAdUnitId(), rawRatio, expire);
    }

    /**
     * 探测失败时从通道中移除该广告 ID
     */
    public final void resetRatio(String adUnitId) {
        probeState.removeAd(adUnitId);
    }

    /**
     * Registers each cached dynamic ad in probeState with its ratio from getJumpHeightRatio, so
     * pollAd can weigh ads that were loaded outside the probe channel.
     */
    public final void updateCachedRatios() {
        if (cachedAds.isEmpty()) {
            return;
        }
        for (AdAdapter ad : cachedAds) {
            if (ad == null) {
                continue;
            }
            if (TextUtils.isEmpty(ad.getAdUnitId())) {
                continue;
            }
            // 同步动态缓存广告的 ratio
            if (mDynamicIDs.contains(ad.getAdUnitId())) {
                probeState.ensureAd(ad.getAdUnitId(), getJumpHeightRatio(ad.getAdUnitId()));
            }
        }
    }

    /**
     * 遍历候选列表，复用已有实例或新建加载任务，并附加探测上下文
     */
    public final void addTasks(List<StringPair> ids, List<TaskDispatcher.LoadTask> tasks) {
        // The position i in the candidate list is passed to new tasks as their order.
        for (int i = 0; i < ids.size(); i++) {
            StringPair pair = ids.get(i);
            String id = pair.getId();
            // An existing instance from mAdMap is reused, but its tag, floor revenue, competitor
            // ids and ratio are refreshed because these change between loads.
            AdUnit task = mAdMap.get(id);
            if (task == null) {
                String label = pair.getLabel();
                AdLogger.log(TAG, "Add Task MaxInterstitialAdHelper frequency " + i + ", id = " + id);
                boolean isFoolpush = false;
                if (!mAdUnitIds.isEmpty()) {
                    // True for the last id in mAdUnitIds, which is the floor when dynamic mode
                    // rebuilt the list.
                    isFoolpush = TextUtils.equals(id, mAdUnitIds.get(mAdUnitIds.size() - 1));
                }
                // Only interstitial tasks receive the probe chain, ratio and floor revenue at
                // construction; native tasks get neither.
                if ("interstitial".equals(label)) {
                    task = new InterstitialLoadTask(id,
                            mActivity,
                            placement,
                            i,
                            mMaxExtraParameterMap,
                            mInternalAdListener,
                            isFoolpush,
                            mTag,
                            getProbeChain(id),
                            getJumpHeightRatio(id),
                            dynamicRatio,getPlacementName());
                } else {
                    task = new NativeInterstitialLoadTask(id,
                            mActivity,
                            placement,
                            i,
                            mMaxExtraParameterMap,
                            mInternalAdListener,
                            mTag,getPlacementName());
                }
                // Stored so later loads of the same id reuse this instance through the branch
                // below.
                mAdMap.put(id, task);
                tasks.add(new TaskDispatcher.LoadTask(task));
            } else {
                task.setTag(mTag);
                task.setFloorRevenue(dynamicRatio);
                task.setCompetitorIds(getProbeChain(id));
                task.setRatio(getJumpHeightRatio(id));
                tasks.add(new TaskDispatcher.LoadTask(task));
            }
            // Precedence is floor, then explore, then dynamic; an id in none of these lists gets
            // no category set here.
            if (TextUtils.equals(mFloorID, id)) {
                task.setCategory("floor");
            } else if (exploreIds.contains(id)) {
                task.setCategory("explore");
            } else if (mDynamicIDs.contains(id)) {
                task.setCategory("dynamic");
            }
        }
    }

    /** 重置动态探测状态与指数退避指数 */
    public final void resetProbeState() {
        // The backoff exponent is reset together with the session, so the next low-ratio retry
        // starts again at a 2 second delay.
        probeState.reset();
        exploreExponent = 0;
    }

    /**
     * 获取广告单元 ID 的 ratio 值
     */
    public final float getJumpHeightRatio(String adUnitId) {
        AdLogger.log("getJumpHeightPer adId : " + adUnitId);
        // The stored value sp and the calculator's floor-relative ratio are both handed to
        // probeState.resolveFloor, which picks the result given the explore ids; dynamic ids are
        // then clamped.
        float sp = ExploreRatioStore.getRatio(getPlacementName(), adUnitId);
        AdLogger.log("getJumpHeightPer for sp : " + sp);
        float exploreRatio = probeState.resolveFloor(adUnitId, exploreIds, sp,
                FloorRatioCalculator.getInstance().getRatio(mFloorID, adUnitId));
        if (probeState.isFloorId(adUnitId)) {
            AdLogger.log("getJumpHeightPer for current explore ratio : " + exploreRatio);
        }

        if (mDynamicIDs.contains(adUnitId)) {
            return clampRatio(adUnitId, exploreRatio);
        }

        return exploreRatio;
    }

    /** 从 probeState 获取指定广告 ID 关联的竞争广告 ID 列表 */
    public final List<String> getProbeChain(String adUnitId) {
        return probeState.withTag(adUnitId, mDynamicIDs);
    }


    //------------------------动态探测------------------------

    /**
     * 根据探测决策驱动下一轮动态探测：up 时请求独探，down 时请求 ratio 最低的动态广告
     */
    public final void applyProbeAction(RatioStageController.StageDecision decision) {
        // A null decision or a stop decision does nothing.
        if (decision == null || !decision.proceed) {
            return;
        }
        // Requires dynamic mode with a known positive floor revenue and all dynamic preconditions
        // met.
        if (!isOpenDynamic() || dynamicRatio <= 0 || !isDynamicActive()) {
            return;
        }
        // Example: decision.ratio 0.004 becomes 0.01, which isMinRatio treats as the lowest step.
        float rawRatio = Math.max(0.01f, decision.ratio);

        if (decision.exploreUp) {//请求独探

            // The first explore ad is already cached, so the probe ends with a STOP event and no
            // request.
            if (hasExploreCached()) {
                //请求到了独探，停掉探测
                trackDynamicAction("explore_up", ExploreEvent.STOP, getPlacementName(), null, getFirstExploreId(), rawRatio);
                return;
            }

            if (exploreIds.isEmpty()) {
                return;
            }

            String exploreId = exploreIds.get(0);

            AdLogger.log("applyProbeAction exploreId --> " + exploreId + ", mDynamicRatio --> " + rawRatio);

            if (isCheaperThanDynamic(exploreId)) {
                removeCachedAds(exploreId);
            }

            trackDynamicAction("explore_up", ExploreEvent.EXPLORE_UP_REQUEST, exploreId, null, exploreId, rawRatio);
            // exploreUp is true here, so scheduleProbe always requests immediately instead of
            // backing off.
            scheduleProbe(exploreId, rawRatio, decision.exploreUp);

        } else {//请求动态

            // Fallback：若无动态广告缓存，尝试从 dynamic ID 中选取 ratio 最低的继续尝试
            String dynamicId = findCheapestCached();
            if (TextUtils.isEmpty(dynamicId)) {
                dynamicId = findLowestRatioDynamicId();
            }
            if (TextUtils.isEmpty(dynamicId)) {
                return;
            }

            AdLogger.log("applyProbeAction down dynamicId --> " + dynamicId + ", mDynamicRatio --> " + rawRatio);

            trackDynamicAction("dynamic_retry", ExploreEvent.DYNAMIC_RETRY_REQUEST, dynamicId, dynamicId, getFirstExploreId(), rawRatio);
            // exploreUp is false here, so a ratio already at 0.01 goes through the exponential
            // backoff.
            scheduleProbe(dynamicId, rawRatio, decision.exploreUp);
        }
    }

    /**
     * 获取缓存队列中除 floor 外的最高 ratio，作为探测请求的参考基准，无缓存返回 -1
     */
    public final float getMaxOtherRatio() {
        // Uses the adapters' own ratios and skips the floor. Example: cache [F, d1 at 0.8, d2 at
        // 1.2] gives 1.2, while a cache holding only F gives -1.
        if (cachedAds.isEmpty()) {
            return -1.0f;
        }
        AdAdapter best = null;
        float bestRatio = Float.NEGATIVE_INFINITY;
        for (AdAdapter ad : cachedAds) {
            if (ad == null || TextUtils.isEmpty(ad.getAdUnitId())) {
                continue;
            }
            if (TextUtils.equals(ad.getAdUnitId(), mFloorID)) {
                continue;
            }
            if (ad.getRatio() > bestRatio) {
                bestRatio = ad.getRatio();
                best = ad;
            }
        }
        return best == null ? -1.0f : bestRatio;
    }

    /**
     * 判断独探广告的缓存收益是否低于所有动态广告的最低收益
     */
    public final boolean isCheaperThanDynamic(String exploreId) {
        // Compares revenue, not ratio. Returns false when the explore ad or every dynamic ad is
        // missing from the cache.
        if (TextUtils.isEmpty(exploreId) || cachedAds.isEmpty()) {
            return false;
        }
        AdUnit explore = null;
        for (AdAdapter ad : cachedAds) {
            if (ad == null) continue;
            if (TextUtils.equals(exploreId, ad.getAdUnitId())) {
                explore = ad;
                break;
            }
        }
        if (explore == null) {
            return false;
        }
        double minDynamic = Double.MAX_VALUE;
        for (AdAdapter ad : cachedAds) {
            if (ad == null) continue;
            if (TextUtils.isEmpty(ad.getAdUnitId())) continue;
            if (mDynamicIDs.contains(ad.getAdUnitId())) {
                minDynamic = Math.min(minDynamic, ad.getRevenue());
            }
        }
        if (minDynamic == Double.MAX_VALUE) {
            return false;
        }
        return explore.getRevenue() < minDynamic;
    }

    /**
     * 从缓存队列中移除并释放指定广告 ID 的实例
     */
    public final void removeCachedAds(String adUnitId) {
        // Collects matches first and removes them in one removeAll after releasing each one, so
        // every entry with the id is dropped.
        if (TextUtils.isEmpty(adUnitId) || cachedAds.isEmpty()) {
            return;
        }
        List<AdAdapter> removed = new ArrayList<>();
        for (AdAdapter ad : cachedAds) {
            if (ad == null) continue;
            if (TextUtils.equals(adUnitId, ad.getAdUnitId())) {
                ad.release();
                removed.add(ad);
            }
        }
        if (!removed.isEmpty()) {
            cachedAds.removeAll(removed);
        }
    }


    /**
     * 处理探测请求成功：触发上报、持久化 ratio 并根据决策继续探测或终止探测
     */
    public final void handleProbeSuccess(AdUnit task) {
        // Only the id probeState currently holds as its floor id counts as a probe result.
        if (!probeState.isFloorId(task.getAdUnitId())) {
            return;
        }
        long ratioExpire = task.getTimeoutMillis();
        // A negative timeout is treated as never expiring.
        if (ratioExpire < 0) {
            ratioExpire = Long.MAX_VALUE;
        }
        // When probeState reports its cache full, this was an upward probe and the best explore
        // ratio is stored. Otherwise the probed dynamic id keeps its floor value and is enabled as
        // a tag.
        if (probeState.isCacheFull()) {
            trackDynamicAction("explore_up", ExploreEvent.EXPLORE_UP_SUCCESS, task.getAdUnitId(), null, getFirstExploreId(), probeState.getFloorValue());
            persistBestRatio();
        } else {
            trackDynamicAction("dynamic_retry", ExploreEvent.DYNAMIC_RETRY_SUCCESS, task.getAdUnitId(), task.getAdUnitId(), getFirstExploreId(), probeState.getFloorValue());

            persistDynamicRatio(task.getAdUnitId(), probeState.getFloorValue());
            probeState.enableTag(task.getAdUnitId());
        }

        RatioStageController.StageDecision decision = probeState.pollAdAt(
                ratioExpire,
                mDynamicIDs,
                this::getJumpHeightRatio,
                dynamicDelayMillis,
                OxRemoteConfigHelper.getExploredDynamicNUp(getPlacementName()),
                getMaxOtherRatio()
        );
        // To continue, the new ratio, at least 0.01, becomes the floor value. The next request
        // goes to the first explore id when moving up, else to the same probed id.
        if (decision.proceed) {
            float rawRatio = Math.max(0.01f, decision.ratio);
            probeState.setFloorValue(rawRatio);
            AdLogger.log("handleProbeSuccess mDynamicRatio --> " + rawRatio);
            String probeId = decision.exploreUp && !exploreIds.isEmpty() ? exploreIds.get(0) : probeState.getFloorId();
            scheduleProbe(probeId, rawRatio, decision.exploreUp);
            return;
        }

        // On a stop decision the event type follows the cache-full state, then all probe state and
        // the backoff are cleared.
        String eventName = probeState.isCacheFull() ? "explore_up" : "dynamic_retry";

        trackDynamicAction(eventName, ExploreEvent.STOP, getPlacementName(), probeState.isCacheFull() ? null : task.getAdUnitId(), getFirstExploreId(), probeState.getFloorValue());

        resetProbeState();
    }

    /**
     * 处理探测请求失败：持久化当前 ratio、上报事件，根据决策继续探测或终止探测
     */
    public final void handleProbeFailure() {
        // Read before the decision changes probeState, so the failure event reports the values
        // that were just tried.
        String adUnitId = probeState.getFloorId();
        float floorValue = probeState.getFloorValue();

        // Only the downward path stores the failed id's ratio; an upward probe stores nothing on
        // failure.
        if (probeState.getFloorId() != null && !probeState.isCacheFull()) {
            persistDynamicRatio(probeState.getFloorId(), probeState.getFloorValue());
        }

        String eventName = probeState.isCacheFull() ? "explore_up" : "dynamic_retry";
        ExploreEvent exploreEvent = probeState.isCacheFull() ? ExploreEvent.EXPLORE_UP_FAILED : ExploreEvent.DYNAMIC_RETRY_FAILED;

        trackDynamicAction(eventName, exploreEvent, adUnitId, probeState.isCacheFull() ? null : adUnitId, getFirstExploreId(), floorValue);
        RatioStageController.StageDecision decision = probeState.peekAd();
        if (decision.proceed) {
            float rawRatio = Math.max(0.01f, decision.ratio);
            probeState.setFloorValue(rawRatio);
            AdLogger.log("handleProbeFailure mDynamicRatio --> " + rawRatio);
            // 使用当前探测的广告 ID 按新 ratio 重新请求
            scheduleProbe(probeState.getFloorId(), rawRatio, decision.exploreUp);
        } else {

            eventName = probeState.isCacheFull() ? "explore_up" : "dynamic_retry";

            trackDynamicAction(eventName, ExploreEvent.STOP, getPlacementName(), probeState.isCacheFull() ? null : adUnitId, getFirstExploreId(), floorValue);
            resetProbeState();
        }


    }

    /**
     * 将 ratio 持久化到本地存储
     */
    public final void persistDynamicRatio(String id, float ratio) {

        AdLogger.log("persistDynamicRatio put adId --> " + id + ",ratio --> " + ratio);

        // Empty ids and ids probeState places in the explore list are not written, and nothing is
        // tracked for them.
        if (TextUtils.isEmpty(id) || isPersisted(id)) {
            return;
        }

        // Example with dynamic ratios d1 0.5 and d2 1.0: storing 0.7 for d2 writes 1.1, which is
        // 0.5 × 1.1 raised to d2's floor of 1.0 × 1.1? No: d2's floor is 0.5 × 1.1 = 0.55, so 0.7
        // is written unchanged.
        float rawRatio = clampRatio(id, ratio);
        ExploreRatioStore.putRatio(getPlacementName(), id, rawRatio);
        trackDynamicAction("persist", ExploreEvent.PERSIST_RATIO, id, id, getFirstExploreId(), rawRatio);

    }

    /**
     * 立即向指定广告 ID 发起一次动态请求
     */
    public final void requestSingleDynamic(String adUnitId, float ratio) {

        // Only dynamic ids get the neighbour-based floor; probeState.activate then receives the id
        // and the clamped ratio before the load is dispatched.
        if (mDynamicIDs.contains(adUnitId)) {
            ratio = clampRatio(adUnitId, ratio);
        }

        probeState.activate(adUnitId, ratio);

        AdLogger.log("requestSingleDynamic put adId --> " + adUnitId + ",ratio --> " + ratio);

        List<StringPair> task = new ArrayList<>();
        String label;
        //将native2Id的广告标记为NATIVE
        if (!TextUtils.isEmpty(native2InterIds) && native2InterIds.contains(adUnitId)) {
            label = "native";
        } else {
            label = "interstitial";
        }
        task.add(new StringPair(adUnitId, label));
        loadTasks(task);
    }

    // ------------------------延迟调度探测------------------------

    /**
     * 调度探测请求：非 up 且 ratio 处于最低档时按指数退避延迟后重试；否则立即请求并重置指数退避
     */
    public final void scheduleProbe(String adUnitId, float rawRatio, boolean exploreUp) {
        // Example: a downward step at 0.01 waits for backoff, while a downward step at 0.3 or any
        // upward step cancels the pending retry and requests now.
        if (!exploreUp && isMinRatio(rawRatio)) {
            scheduleDownProbe(adUnitId, rawRatio);
        } else {
            cancelScheduledProbe(false);
            exploreExponent = 0;
            requestSingleDynamic(adUnitId, rawRatio);
        }
    }

    /** 判断当前 ratio 是否已处于最低档（约 0.01），down 探测无法再降低 */
    public final boolean isMinRatio(float rawRatio) {
        // The small tolerance above 0.01 accepts the exact 0.01f produced by the Math.max(0.01f,
        // …) calls.
        return rawRatio <= 0.010001f;
    }

    /** ratio 处于最低档时，以 2^exploreExponent 秒间隔延迟重试 down 探测 */
    public final void scheduleDownProbe(final String adUnitId, final float rawRatio) {
        cancelScheduledProbe(false);
        // The exponent is capped at 6, so successive delays are 2, 4, 8, 16, 32, 64 and then 64
        // seconds again.
        exploreExponent = Math.min(6, exploreExponent + 1);
        final long delaySeconds = 1L << exploreExponent;
        probeRunnable = () -> {
            // Cleared before requesting so a later cancelScheduledProbe does not try to remove a
            // runnable that already ran.
            probeRunnable = null;
            AdLogger.log(TAG, "scheduleMinRatioDownProbe execute, adId = " + adUnitId
                    + ", ratio = " + rawRatio + ", exponent = " + exploreExponent);
            requestSingleDynamic(adUnitId, rawRatio);
        };
        AdLogger.log(TAG, "scheduleMinRatioDownProbe delaySeconds = " + delaySeconds
                + ", adId = " + adUnitId + ", ratio = " + rawRatio);
        // Posted on the main looper, so the delayed request runs on the main thread.
        mainHandler.postDelayed(probeRunnable, delaySeconds * 1000L);
    }

    /**
     * With false the backoff exponent is kept, so consecutive low-ratio retries keep growing their
     * delay.
     */
    public final void cancelScheduledProbe(boolean resetExp) {
        if (probeRunnable != null) {
            mainHandler.removeCallbacks(probeRunnable);
            probeRunnable = null;
        }
        if (resetExp) {
            exploreExponent = 0;
        }
    }

    /**
     * 获取动态列表（按 ratio 升序）中指定广告 ID 的 ratio 下界，即前一位广告 ratio 的 1.1 倍；列表首位或不在列表中时返回 0.01
     */
    public final float getRatioFloor(String adUnitId) {
        if (TextUtils.isEmpty(adUnitId) || !mDynamicIDs.contains(adUnitId)) return 0.01f;
        List<String> sorted = new ArrayList<>(mDynamicIDs);
        // Sorted ascending by the calculator's floor-relative ratio. Example: d1 0.5, d2 1.0 and
        // d3 2.0 give d3 a floor of 1.1 and d2 a floor of 0.55, while d1, first in the order, gets
        // 0.01.
        Collections.sort(sorted, (a, b) -> Float.compare(
                FloorRatioCalculator.getInstance().getRatio(mFloorID, a),
                FloorRatioCalculator.getInstance().getRatio(mFloorID, b)));
        int idx = sorted.indexOf(adUnitId);
        if (idx <= 0) return 0.01f;
        String prevId = sorted.get(idx - 1);
        float prevRatio = FloorRatioCalculator.getInstance().getRatio(mFloorID, prevId);
        return Math.max(0.01f, prevRatio * 1.1f);
    }

    /**
     * 为 ratio 设置下界（前一位 ratio * 1.1），防止同价重复请求
     */
    public final float clampRatio(String adUnitId, float ratio) {
        if (TextUtils.isEmpty(adUnitId) || !mDynamicIDs.contains(adUnitId)) {
            // Example with the ratios above: clampRatio(d3, 0.8) gives 1.1 and clampRatio(d3, 1.5)
            // gives 1.5, while a non-dynamic id at 0.002 gives 0.01.
            return Math.max(0.01f, ratio);
        }
        float floor = getRatioFloor(adUnitId);
        return Math.max(floor, Math.max(0.01f, ratio));
    }

    /**
     * 由 probeState 判断该广告 ID 是否跳过 ratio 持久化
     */
    public final boolean isPersisted(String adUnitId) {
        return probeState.isInList(adUnitId, exploreIds);
    }

    /**
     * 找出 ratio 最低的动态广告 ID
     */
    public final String findLowestRatioDynamicId() {
        // Uses getJumpHeightRatio, so clamped stored ratios are compared. Strict < keeps the first
        // of equal ratios, and the result is null when there are no dynamic ids.
        String lowestId = null;
        float lowestRatio = Float.MAX_VALUE;
        for (String id : mDynamicIDs) {
            float ratio = getJumpHeightRatio(id);
            if (ratio < lowestRatio) {
                lowestRatio = ratio;
                lowestId = id;
            }
        }
        return lowestId;
    }

    /** 计算下一轮探测起始 ratio：取参考点与其上方最近的动态 ratio 的中点；无更高的 ratio 时按 ×1.5 探测 */
    public final float computeProbeRatio() {
        // Example: reference 1.0 with dynamic ratios 0.8, 1.4 and 2.0 picks upper 1.4 and returns
        // 1.2; if no dynamic ratio exceeds 1.0 it returns 1.5.
        float ref = getMaxOtherRatio();
        if (ref < 0) return -1f;

        float lower = ref;
        float upper = Float.MAX_VALUE;
        for (String id : mDynamicIDs) {
            float ratio = getJumpHeightRatio(id);
            if (ratio > lower && ratio < upper) {
                upper = ratio;
            }
        }

        if (upper != Float.MAX_VALUE) {
            return Math.max(0.01f, (lower + upper) * 0.5f);
        }

        return Math.max(0.01f, ref * 1.5f);
    }

    /**
     * 将选出的探测 ID 按当前 floorValue 持久化 ratio
     */
    public final void persistBestRatio() {
        // Nothing is written when no disabled tag beats the enabled ones.
        String winner = findBestExploreId();
        if (!TextUtils.isEmpty(winner)) {
            persistDynamicRatio(winner, probeState.getFloorValue());
        }
    }

    /**
     * 在 disabledTags 中找出 ratio 高于 enabledTags 最大 ratio 的最小者
     */
    public final String findBestExploreId() {
        // Enabled tags use getJumpHeightRatio while disabled tags use the calculator ratio.
        // Example: enabled maximum 1.0 and disabled ratios 0.9, 1.3 and 2.0 pick the id with 1.3.
        if (!probeState.hasEnabledAndDisabled()) return null;
        float enabledMax = -1f;
        for (String id : probeState.getEnabledTags()) {
            enabledMax = Math.max(enabledMax, getJumpHeightRatio(id));
        }
        String winner = null;
        float bestFloorValue = Float.MAX_VALUE;
        for (String id : probeState.getDisabledTags()) {
            float floorValue = FloorRatioCalculator.getInstance().getRatio(mFloorID, id);
            if (floorValue > enabledMax && floorValue < bestFloorValue) {
                bestFloorValue = floorValue;
                winner = id;
            }
        }
        return winner;
    }

    // ------------------------事件上报------------------------

    public final void trackDynamicAction(String eventType, ExploreEvent exploreEvent, String adUnitId, String dynamicId, String exploreAdId, float ratio) {
        // The floor revenue is sent as a string only once it is positive, otherwise null.
        AdEventUtil.trackDynamicExploreActionEvent("interstitial", placement, adUnitId, mTag, eventType, exploreEvent, dynamicId, exploreAdId, ratio,
                dynamicRatio > 0 ? String.valueOf(dynamicRatio) : null);
    }

    public final String getFirstExploreId() {
        return exploreIds.isEmpty() ? null : exploreIds.get(0);
    }

    /**
     * Reproduces applyProbeAction's target choice for reporting; on stop or an upward step it is
     * the first explore id.
     */
    public final String pickProbeId(RatioStageController.StageDecision decision) {
        if (decision == null || !decision.proceed) {
            return getFirstExploreId();
        }
        if (decision.exploreUp) {
            return getFirstExploreId();
        }
        String id = findCheapestCached();
        return TextUtils.isEmpty(id) ? findLowestRatioDynamicId() : id;
    }

    /**
     * Reports a downward target only when the decision continues downward.
     */
    public final String pickDownProbeId(RatioStageController.StageDecision decision) {
        if (decision == null || !decision.proceed || decision.exploreUp) {
            return null;
        }
        String id = findCheapestCached();
        return TextUtils.isEmpty(id) ? findLowestRatioDynamicId() : id;
    }

    public final float getProbeRatio(RatioStageController.StageDecision decision) {
        // Applies the same 0.01 minimum as applyProbeAction, and 0 for a null decision.
        return decision == null ? 0f : Math.max(0.01f, decision.ratio);
    }

    // ------------------------显示回调------------------------

    public final void notifyDisplayError(String placement, String errorMessage) {
        // The placement argument shadows the field, and the failure is reported under the adUnitId
        // field set by the last showAd.
        if (mInternalAdListener != null) {
            if (currentAd != null && currentAd.getMaxAd() != null) {
                MaxAdWaterfallInfo waterfallInfo = null;
                String waterfallName = "";
                int networkResponseSize = 0;
                String adSourceNetworkName = "";
                String adCreativeIdentifier = "";
                MaxAd maxAd = currentAd.getMaxAd();
                if (maxAd != null) {
                    waterfallInfo = maxAd.getWaterfall();
                    if (waterfallInfo != null) {
                        waterfallName = waterfallInfo.getName();
                    } else {
                        waterfallName = null;
                    }
                    if (waterfallInfo != null) {
                        networkResponseSize = waterfallInfo.getNetworkResponses().size();
                    } else {
                        networkResponseSize = -1;
                    }
                    adSourceNetworkName = maxAd.getNetworkName();
                    adCreativeIdentifier = maxAd.getCreativeId();
                }
                mInternalAdListener.onAdShowFailed(adUnitId, errorMessage, placement, null, adSourceNetworkName, waterfallName, networkResponseSize, adCreativeIdentifier, getDuration(mRequestTimestamp));
            } else {
                mInternalAdListener.onAdShowFailed(adUnitId, errorMessage, placement, null, null, null, -1, null, getDuration(mRequestTimestamp));
            }
        }
    }

    @Override
    public void loadAdInternal(String placement, boolean reload) {
        AdLogger.log(TAG, "loadAdInternal cacheAds size is " + cachedAds.size() + ", isReload : " + reload);
        // super runs before the debounce check, so its work happens even for calls that are then
        // ignored.
        super.loadAdInternal(placement, reload);

        // 1秒 load 锁：1秒内只执行一次，后续忽略
        long now = System.currentTimeMillis();
        // Any pending backoff retry is cancelled and its exponent reset even when this call is
        // debounced.
        cancelScheduledProbe(true);

        // Example: calls at 0 ms and 600 ms run only the first, while a call at 1000 ms passes.
        if (now - lastLoadTimeMillis < 1000) {
            AdLogger.log(TAG, "loadAdInternal debounced, last call within 1s, ignored");
            return;
        }
        lastLoadTimeMillis = now;

        this.placement = placement;
        isAllFailed = false;
        //重置状态
        resetProbeState();
        // Runs after resetProbeState, so chooseDynamicIds and applyDynamicProbe start from a
        // cleared session.
        List<StringPair> ids = selectLoadIds();
        loadTasks(ids);
    }

    /**
     * Always true here; isDynamicActive consults it first.
     */
    public boolean isDynamicAllowed() {
        return true;
    }

    @Override
    public void updateRemoteConfig() {
        super.updateRemoteConfig();
        // With no ids the previous floor, dynamic ids, explore ids and flags are all kept.
        if (mAdUnitIds.isEmpty()) {
            return;
        }

        List<String> list = new ArrayList<>(mAdUnitIds);
        dynamicEnabled = false;
        mDynamicIDs.clear();
        // The floor is the last configured id, which removeDisabledIds never removes.
        mFloorID = list.get(list.size() - 1);

        //移除禁用的广告位ID
        removeDisabledIds(list);

        //独探广告ID
        exploreIds.clear();
        String dpExploredInterIds = OxRemoteConfigHelper.getDynamicExploreIDs(getPlacementName());
        if (!TextUtils.isEmpty(dpExploredInterIds)) {
            dpExploredInterIds = dpExploredInterIds.replace(" ", "");
            String[] ids = dpExploredInterIds.split(",");
            for (String id : ids) {
                if (!TextUtils.isEmpty(id) && !exploreIds.contains(id)) {
                    exploreIds.add(id);
                }
            }
        }
        native2InterIds = OxRemoteConfigHelper.getNative2InterIds();

        //动态广告ID
        String oxDynamicID = OxRemoteConfigHelper.getDynamicIDs(getPlacementName());
        if (!TextUtils.isEmpty(oxDynamicID) && !list.isEmpty()) {
            String floorId = list.get(list.size() - 1);
            // Dynamic ids are taken only when the calculator matches the floor against the
            // configured string, and the calculator is reset before they are read.
            if (FloorRatioCalculator.getInstance().matches(floorId, oxDynamicID)) {
                FloorRatioCalculator.getInstance().reset();
                mFloorID = floorId;
                mDynamicIDs.addAll(FloorRatioCalculator.getInstance().getDynamicIds(mFloorID));
                dynamicEnabled = !TextUtils.isEmpty(mFloorID) && !mDynamicIDs.isEmpty();
            }
        }
        mExploredCacheModel = OxRemoteConfigHelper.getIsExploredCacheModel();
        dynamicDelayMillis = OxRemoteConfigHelper.getExploredDynamicDSeconds(getPlacementName()) * 1000L;
        AdLogger.log(TAG, "OxRemoteConfigHelper ExploredCacheModel ，" + mExploredCacheModel + ", ExploredInterID : " + mDynamicIDs + ", Native2InterIds : " + native2InterIds);

        //将追加的广告位ID添加到列表头部
        addConfiguredIds(list, native2InterIds);

        AdLogger.log(TAG, "UpdateAdUnitIds ，" + placement + ", mAdUnitIds : " + list);
        mAdUnitIds.clear();
        // In dynamic mode mAdUnitIds becomes the dynamic ids followed by the floor, keeping the
        // floor last for removeDisabledIds and the isFoolpush check in addTasks.
        if (isOpenDynamic() && dynamicEnabled) {
            mAdUnitIds.addAll(mDynamicIDs);
            if (!TextUtils.isEmpty(mFloorID)) {
                mAdUnitIds.add(mFloorID);
            }

            // Instances that already exist in mAdMap get the new competitor list and calculator
            // ratio so a reused task matches the new config.
            for (String id : mDynamicIDs) {
                AdUnit task = mAdMap.get(id);
                if (task != null) {
                    task.setCompetitorIds(mDynamicIDs);
                    task.setRatio(FloorRatioCalculator.getInstance().getRatio(mFloorID, id));
                }
            }

            AdUnit floorTask = mAdMap.get(mFloorID);
            if (floorTask != null) {
                floorTask.setCompetitorIds(mDynamicIDs);
                floorTask.setRatio(FloorRatioCalculator.getInstance().getRatio(mFloorID, floorTask.getAdUnitId()));
            }

        } else {
            mAdUnitIds.addAll(list);
        }
    }

    public boolean isDynamicActive() {
        return isDynamicAllowed() && dynamicEnabled
                && !exploreIds.isEmpty() && !mDynamicIDs.isEmpty()
                && !TextUtils.isEmpty(mFloorID);
    }

    @Override
    public void showAd() {
        showAd(null);
    }

    @Override
    public void showAd(String showPlacement) {
        // Checks run in order: restriction, readiness, which also prunes the cache, then the
        // memory limit, before the head of the cache is taken.
        if (AdRestrictChecker.getInstance().isRestricted("interstitial")) {
            AdLogger.log(TAG, "show ad Restrict " + adUnitId);
            callShowRestrict();
            return;
        }
        if (!isReady()) {
            notifyDisplayError(showPlacement, "Ad Not Ready");
            clientInvokingShowAd(showPlacement, "Ad Not Ready");
            return;
        }

        if (OxRemoteConfigHelper.isMemoryLimitReached("interstitial")) {
            AdEventUtil.trackAdMemoryLimitedEvent("interstitial", adUnitId, showPlacement, mTag);
            notifyDisplayError(showPlacement, "Memory limit reached");
            return;
        }

        if (!cachedAds.isEmpty()) {
            AdLogger.log(TAG, "show start,cacheAds size is " + cachedAds.size());
            // Index 0 is the ad shown, so the cache's order decides which ad appears.
            currentAd = cachedAds.remove(0);
            adUnitId = currentAd.getAdUnitId();
            mCreativeId = currentAd.getCreativeId();
            mNetworkName = currentAd.getNetworkName();
            clientInvokingShowAd(showPlacement, null);
            currentAd.bindTag(mTag);
            // adUnitId, creative id and network name are set before super.showAd so its reporting
            // uses this ad.
            super.showAd(showPlacement);

            AdLogger.log(TAG, "show end,cacheAds size is " + cachedAds.size() + ", Revenue ==" + currentAd.getRevenue() + ", AdUnitId " + currentAd.getAdUnitId());
            currentAd.notifyShown(showPlacement);
            return;
        }
        // An empty cache after a successful isReady clears adUnitId and reports "ad is null".
        adUnitId = "";
        clientInvokingShowAd(showPlacement, "ad is null");
    }

    @Override
    public void callAdLoadSuccess() {
        if (!cachedAds.isEmpty()) {
            // Only the head entry is marked, matching the entry showAd takes.
            cachedAds.get(0).markReady();
        }
    }

    @Override
    public void destroyAd() {
        AdLogger.log("destroyAd : " + adUnitId);
        // Only the shown ad is released here; cached ads stay in cachedAds.
        if (currentAd != null) {
            currentAd.release();
            currentAd = null;
        }
        super.destroyAd();
    }

    @Override
    public boolean isReady() {

        // Each call pulls the registry's results for this placement into the cache through
        // addToCache, so the same result may be offered more than once.
        List<AdUnit> results = ConfigRegistry.getInstance().getResults("interstitial", getPlacementName());
        if (results != null && !results.isEmpty()) {
            for (AdUnit task : results) {
                if (task instanceof AdAdapter) {
                    addToCache((AdAdapter) task);
                }
            }
        }

        if (cachedAds.isEmpty()) {
            return false;
        }

        boolean ready = false;
        List<AdAdapter> removeList = new ArrayList<>();
        List<String> id = new ArrayList<>();
        for (AdAdapter ad : cachedAds) {
            // Ready when at least one ad is available; each unavailable ad is released, removed
            // and reported with its id and the remaining count.
            if (ad.isAvailable()) {
                ready = true;
            } else {
                id.add(ad.getAdUnitId());
                ad.release();
                removeList.add(ad);
            }
        }
        if (!removeList.isEmpty()) {
            cachedAds.removeAll(removeList);
            AdEventUtil.trackDeleteExpireAdEvent("interstitial", id.toString(), placement, mTag, cachedAds.size(), removeList.size());
        }
        return ready;
    }

    @Override
    public void setExtraParametersForMax(String key, String value) {
        if (!cachedAds.isEmpty()) {
            // Applied to ads already cached and stored in the map that addTasks passes to newly
            // built interstitial and native tasks.
            for (AdAdapter ad : cachedAds) {
                ad.setExtraParameter(key, value);
            }
        }
        mMaxExtraParameterMap.put(key, value);
    }
}
