/*
 * Keeps a cache of loaded rewarded-ad adapters for one placement and serves them in cache order.
 * Loading skips units that already have a cached ad, narrows to the floor unit under exploration,
 * and runs one TaskRunner task per unit with remote-config parallelism. Each successful adapter is
 * stored in cacheAds and passed to the optional AdLoadedListener. Showing purges expired ads
 * through isReady, takes the head of the cache and holds it in lastShownAd until destroyAd. The
 * runner callbacks share the loading flag and the inherited isAllFailed flag with the load path,
 * and a failure is reported only after every task is done.
 */
package com.adsdk.cache;

import android.app.Activity;

import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.rewarded.OxRewardedAdHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CachedRewardedAdHelper extends OxRewardedAdHelper {

  /**
   * Set when a non-empty batch starts and cleared only by onAllDone.
   */
  public boolean loading;
  /**
   * Untyped list whose entries are BaseRewardedAdapter, as every cast assumes; copy-on-write
   * iteration lets isReady remove entries mid-loop without error.
   */
  public final CopyOnWriteArrayList cacheAds = new CopyOnWriteArrayList<>();
  /**
   * Holds the ad most recently taken by showAd so destroyAd can release it.
   */
  public BaseRewardedAdapter lastShownAd;
  public AdLoadedListener listener;

  public CachedRewardedAdHelper(Activity activity, String placement) {
    super(activity, placement);
    updateRemoteConfig();
  }

  /**
   * Example: units [A, B, F] with F as floor and B cached leave [A, F], and exploration turns that
   * into [F]; with F cached, exploration is skipped and [A] loads.
   */
  public final List<AdTaskRequest> buildLoadTasks() {
    List<String> ids = new ArrayList<>(mAdUnitIds);
    removeCachedIds(ids);
    // With exploration on, only the floor unit is loaded
    if (isOpenExplored() && ids.contains(mFloorID)) {
      ids.clear();
      ids.add(mFloorID);
    }
    return createTasks(ids);
  }

  /**
   * List.remove drops one occurrence per cached entry, so duplicate unit ids are not all removed.
   */
  public final void removeCachedIds(List<String> adUnitIds) {
    if (!cacheAds.isEmpty()) {
      for (Object cacheAd : cacheAds) {
        AdLoader adapter = (AdLoader) cacheAd;
        adUnitIds.remove(adapter.getAdUnitId());
      }
    }
  }

  public final List<AdTaskRequest> createTasks(List<String> adUnitIds) {
    List<AdTaskRequest> tasks = new ArrayList<>();
    if (adUnitIds.isEmpty()) {
      return tasks;
    }
    for (String id : adUnitIds) {
      AdTaskRequest task = new AdTaskRequest(id, "rewarded");
      tasks.add(task);
    }
    return tasks;
  }

  /**
   * An empty batch exits early, leaving loading unchanged and firing no callback.
   */
  public final void loadTasks(List<AdTaskRequest> ids) {
    if (ids.isEmpty()) {
      Logger.log("loadAdInternal ids size is 0");
      return;
    }
    Logger.log("loadAdInternal ids " + ids.size());
    int parallel = OxRemoteConfigHelper.getParallelTasks(ids.size());
    TaskRunner taskRunner = new TaskRunner(parallel);
    List<TaskRunner.Task> tasks = new ArrayList<>();
    addTasks(ids, tasks);
    TaskRunner.Callback callback =
        new TaskRunner.Callback() {

          @Override
          public void onLoaded(AdLoader adLoader) {
            Logger.log("PangleRewardedAdHelper", "Task " + adLoader + "success，Stop all task " + adLoader.getLayer());
            if (adLoader instanceof BaseRewardedAdapter) {
              BaseRewardedAdapter baseAdapter = (BaseRewardedAdapter) adLoader;
              cacheAd(baseAdapter);
              isAllFailed = false;

              if (listener != null) {
                listener.onAdLoaded(baseAdapter);
              }
            }
          }

          @Override
          public void onFailed(AdLoader adLoader, String data) {
            Logger.log("PangleRewardedAdHelper", "Task " + adLoader.getLayer() + " error " + data + " Failed，Load next task");
            isAllFailed = cacheAds.isEmpty();
            Logger.log("PangleRewardedAdHelper", "isLastLayers " + isAllFailed);
          }

          @Override
          public void onAllDone(AdLoader adLoader, String error) {
            Logger.log("PangleRewardedAdHelper", "Task onAllTasksFinished");
            loading = false;
            if (mInternalAdListener != null) {
              if (isAllFailed) {
                String orderId = "";
                if (adLoader != null) {
                  orderId = adLoader.getAdUnitId();
                }
                mInternalAdListener.onAdLoadFailed(orderId,error,error,placement,getDuration(mRequestTimestamp));
              }
            }
          }
        };

    // Set ahead of start, so an onAllDone fired during start still leaves loading false.
    loading = true;
    taskRunner.start(tasks, callback);
  }

  /**
   * One task per request, in order; known unit ids reuse their mAdMap adapter with the current
   * tag, and unknown ones get a new adapter that is stored for reuse.
   */
  public final void addTasks(List<AdTaskRequest> ids, List<TaskRunner.Task> tasks) {

    for (int i = 0; i < ids.size(); i++) {
      AdTaskRequest request = ids.get(i);
      String id = request.getAdUnitId();

      AdLoader adapter;
      adapter = mAdMap.get(id);

      if (adapter == null) {
        Logger.log("PangleRewardedAdHelper", "Add Task PangleRewardedAdHelper frequency " + i + ", id = " + id);
        adapter = new PangleRewardedAdapter(id, mActivity,placement, mInternalAdListener, mTag);
        mAdMap.put(id, adapter);
        TaskRunner.Task task = new TaskRunner.Task(adapter);
        tasks.add(task);
      } else {
        adapter.setTag(mTag);
        TaskRunner.Task task = new TaskRunner.Task(adapter);
        tasks.add(task);
      }
    }
  }

  /**
   * Sends onAdDisplayFailed with the current adUnitId, the message and the elapsed time since
   * mRequestTimestamp; without a listener it is a no-op.
   */
  public final void notifyLoadFailed(String placementZoneId,String msg) {
    if (mInternalAdListener != null) {
      mInternalAdListener.onAdDisplayFailed(adUnitId,msg,placementZoneId,null,null,null,-1,null,getDuration(mRequestTimestamp));
    }
  }

  public final void cacheAd(BaseRewardedAdapter adProvider) {
    Logger.log("PangleRewardedAdHelper", "addAd2Cache " + adProvider.getAdUnitId() + " Layers " + adProvider.getLayer() + ", Revenue == " + adProvider.getRevenue());
    addAd2Cache(adProvider, cacheAds);
  }

  public boolean isLoading() {
    return loading;
  }

  public void setListener(AdLoadedListener listener) {
    this.listener = listener;
  }

  @Override
  public void loadAdInternal(String placementZoneId, boolean isReload) {
    Logger.log("PangleRewardedAdHelper", "loadAdInternal cacheAds size is " + cacheAds.size() + ", isReload : " + isReload);
    super.loadAdInternal(placementZoneId, isReload);
    this.placement = placementZoneId;
    isAllFailed = false;

    Runnable runnable = () -> {
      List<AdTaskRequest> ids = buildLoadTasks();
      loadTasks(ids);
    };

    if (AdAppForegroundHelper.getInstance().isReady()) {
      runnable.run();
    } else {
      AdAppForegroundHelper.getInstance().runWhenReady(mActivity, runnable);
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
  public void showAd(String customCallbackData) {
    if (AdRestrictionHelper.getInstance().isRestricted("rewarded")) {
      Logger.log("PangleRewardedAdHelper", "show ad Restrict " + adUnitId);
      callShowRestrict();
      return;
    }

    if (!isReady()) {
      notifyLoadFailed(customCallbackData,"Ad Not Ready");
      clientInvokingShowAd(customCallbackData,"Ad Not Ready");
      return;
    }

    if (OxRemoteConfigHelper.isMemoryLimitReached("rewarded")) {
      AdEventUtil.trackAdMemoryLimitedEvent("rewarded", adUnitId, customCallbackData, mTag);
      notifyLoadFailed(customCallbackData,"Memory limit reached");
      return;
    }

    if (!cacheAds.isEmpty()) {
      Logger.log("PangleRewardedAdHelper", "show start,cacheAds size is " + cacheAds.size());
      clientInvokingShowAd(customCallbackData,null);
      // Taking the head removes it from the cache, so each ad is shown at most once; its ids fill
      // the helper fields before super.showAd.
      lastShownAd = (BaseRewardedAdapter) cacheAds.remove(0);
      adUnitId = lastShownAd.getAdUnitId();
      mCreativeId = lastShownAd.getCreativeId();
      mNetworkName = lastShownAd.getNetworkName();
      lastShownAd.onShow(mTag);
      super.showAd(customCallbackData);
      Logger.log("PangleRewardedAdHelper", "show end,cacheAds size is " + cacheAds.size() + ", Revenue ==" + lastShownAd.getRevenue() + ", AdUnitId " + lastShownAd.getAdUnitId());
      lastShownAd.onShow(customCallbackData);
    } else {
      adUnitId = "";
      clientInvokingShowAd(customCallbackData,"ad is null");
    }
  }

  @Override
  public void callAdLoadSuccess() {
    if (!cacheAds.isEmpty()) {
      BaseRewardedAdapter baseAdapter = (BaseRewardedAdapter) cacheAds.get(0);
      baseAdapter.notifyLoadSuccess();
    }
  }

  @Override
  public void destroyAd() {
    if (lastShownAd != null) {
      lastShownAd.destroy();
      lastShownAd = null;
    }
    // This removes only this helper's pending callbacks from the shared main-thread handler.
    MainThreadHandler.getInstance().getHandler().removeCallbacksAndMessages(this);
    super.destroyAd();
  }

  @Override
  public boolean isReady() {
    if (cacheAds.isEmpty()) {
      return false;
    }
    List<BaseRewardedAdapter> removeAds = new ArrayList<>();
    List<String> deleteAdIds = new ArrayList<>();
    boolean isReady = false;

    // Expired ads are destroyed and dropped from the cache
    for (BaseRewardedAdapter media : (CopyOnWriteArrayList<BaseRewardedAdapter>) cacheAds) {
      if (media.isValid()) {
        isReady = true;
      } else {
        deleteAdIds.add(media.getAdUnitId());
        BaseRewardedAdapter adapter = media;
        adapter.destroy();
        removeAds.add(adapter);
      }
    }

    if (!removeAds.isEmpty()) {
      // Removal happens after the loop, in one step, and the event carries the remaining and
      // removed counts.
      cacheAds.removeAll(removeAds);
      AdEventUtil.trackDeleteExpireAdEvent("rewarded", deleteAdIds.toString(), placement, mTag, cacheAds.size(), removeAds.size());
    }
    return isReady;
  }

  public double getHighestPrice() {
    // Because isReady drops invalid entries first, the head read here is valid; the result is 0 if
    // none are.
    if (isReady()) {
      BaseRewardedAdapter adapter = (BaseRewardedAdapter) cacheAds.get(0);
      return adapter.getRevenue();
    }
    return 0;
  }

  @Override
  public void setExtraParametersForMax(String key, String value) {
  }

  /**
   * Invoked once per adapter cached by onLoaded.
   */
  public interface AdLoadedListener {
    public void onAdLoaded(BaseRewardedAdapter adProvider);
  }
}
