/*
 * Keeps a cache of loaded interstitial adapters for one placement and hands them out one at a
 * time. A load turns each configured ad unit that is not already cached into a request. It runs
 * the requests through a TaskRunner whose parallelism comes from remote config. Each success goes
 * into cacheAds and out to the optional AdLoadedListener. Showing first purges expired entries
 * through isReady, then takes the entry at index 0 and keeps it in lastShownAd until destroyAd.
 * The loading flag and the inherited isAllFailed flag are shared between the load path and the
 * runner callbacks, and a load failure is reported only when the runner signals that all tasks are
 * done.
 */
package com.adsdk.cache;

import android.app.Activity;
import android.os.Handler;

import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.interstitial.OxInterstitialAdHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CachedInterstitialAdHelper extends OxInterstitialAdHelper {

  /**
   * True from the moment a batch is started until the runner's onAllDone; an empty batch never
   * sets it.
   */
  public boolean loading;
  /**
   * Raw list that holds BaseAdapter instances, which the casts below rely on; being copy-on-write,
   * isReady can destroy and remove entries while looping over a snapshot.
   */
  public final CopyOnWriteArrayList cacheAds = new CopyOnWriteArrayList<>();
  /**
   * Kept only so destroyAd can destroy the ad that showAd last took out of the cache.
   */
  public BaseAdapter lastShownAd;
  public AdLoadedListener listener;

  public CachedInterstitialAdHelper(Activity activity, String placement) {
    super(activity, placement);
    updateRemoteConfig();
  }

  /**
   * Example: units [A, B, F] with F as floor and A cached give [B, F], which exploration reduces
   * to [F]; if F is itself cached, exploration changes nothing and [B] loads.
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
   * Each cached entry removes only the first matching id, so a unit listed twice in mAdUnitIds
   * still has one copy left after one cached entry.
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
      AdTaskRequest task = new AdTaskRequest(id, "interstitial");
      tasks.add(task);
    }
    return tasks;
  }

  /**
   * An empty batch returns before touching loading, so no failure callback fires.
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
            Logger.log("PangleInterstitialAdHelper", "Task " + adLoader + "success，Stop all task " + adLoader.getLayer());
            if (adLoader instanceof BaseAdapter) {
              BaseAdapter baseAdapter = (BaseAdapter) adLoader;
              cacheAd(baseAdapter);
              isAllFailed = false;

              if (listener != null) {
                listener.onAdLoaded(baseAdapter);
              }
            }
          }

          @Override
          public void onFailed(AdLoader adLoader, String data) {
            Logger.log("PangleInterstitialAdHelper", "Task " + adLoader.getLayer() + " error " + data + " Failed，Load next task");
            isAllFailed = cacheAds.isEmpty();
            Logger.log("PangleInterstitialAdHelper", "isLastLayers " + isAllFailed);
          }

          @Override
          public void onAllDone(AdLoader adLoader, String error) {
            Logger.log("PangleInterstitialAdHelper", "Task onAllTasksFinished");
            loading = false;
            if (mInternalAdListener != null) {
              if (isAllFailed){
                String orderId = "";
                if (adLoader != null) {
                  orderId = adLoader.getAdUnitId();
                }
                mInternalAdListener.onAdLoadFailed(orderId,error,error,placement,getDuration(mRequestTimestamp));
              }
            }
          }
        };

    // Set before start, so if onAllDone ran inside start its false would be the last write.
    loading = true;
    taskRunner.start(tasks, callback);
  }

  /**
   * Makes one task per request, in request order; an adapter is reused by unit id with the current
   * tag, and a new one is stored in mAdMap so later loads reuse it.
   */
  public final void addTasks(List<AdTaskRequest> ids, List<TaskRunner.Task> tasks) {

    for (int i = 0; i < ids.size(); i++) {
      AdTaskRequest request = ids.get(i);
      String id = request.getAdUnitId();

      AdLoader adapter;
      adapter = mAdMap.get(id);

      if (adapter == null) {
        Logger.log("PangleInterstitialAdHelper", "Add Task PangleInterstitialAdHelper frequency " + i + ", id = " + id);
        adapter = new PangleInterstitialAdapter(id, mActivity, placement, mInternalAdListener, mTag);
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
   * Reports through onAdDisplayFailed with the current adUnitId and the time since
   * mRequestTimestamp; nothing happens without a listener.
   */
  public final void notifyLoadFailed(String placementZoneId,String msg) {
    if (mInternalAdListener != null){
      mInternalAdListener.onAdDisplayFailed(adUnitId,msg,placementZoneId,null,null,null,-1,null,getDuration(mRequestTimestamp));
    }
  }

  public final void cacheAd(BaseAdapter adProvider) {
    Logger.log("PangleInterstitialAdHelper", "addAd2Cache " + adProvider.getAdUnitId() + " Layers " + adProvider.getLayer() + ", Revenue == " + adProvider.getRevenue());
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
    Logger.log("PangleInterstitialAdHelper", "loadAdInternal cacheAds size is " + cacheAds.size() + ", isReload : " + isReload);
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
      AdAppForegroundHelper.getInstance().runWhenReady(mActivity,runnable);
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
    if (AdRestrictionHelper.getInstance().isRestricted("interstitial")){
      Logger.log("PangleInterstitialAdHelper", "show ad Restrict " + adUnitId);
      callShowRestrict();
      return;
    }

    if (!isReady()) {
      notifyLoadFailed(customCallbackData,"Ad Not Ready");
      clientInvokingShowAd(customCallbackData,"Ad Not Ready");
      return;
    }

    if (OxRemoteConfigHelper.isMemoryLimitReached("interstitial")) {
      AdEventUtil.trackAdMemoryLimitedEvent("interstitial", adUnitId, customCallbackData, mTag);
      notifyLoadFailed(customCallbackData,"Memory limit reached");
      return;
    }

    if (!cacheAds.isEmpty()) {
      Logger.log("PangleInterstitialAdHelper", "show start,cacheAds size is " + cacheAds.size());
      clientInvokingShowAd(customCallbackData,null);
      // Removing index 0 means an ad is never served twice; its unit, creative and network are
      // copied into the helper fields before super.showAd.
      lastShownAd = (BaseAdapter) cacheAds.remove(0);
      adUnitId = lastShownAd.getAdUnitId();
      mCreativeId = lastShownAd.getCreativeId();
      mNetworkName = lastShownAd.getNetworkName();
      lastShownAd.onShow(mTag);
      super.showAd(customCallbackData);
      Logger.log("PangleInterstitialAdHelper", "show end,cacheAds size is " + cacheAds.size() + ", Revenue ==" + lastShownAd.getRevenue() + ", AdUnitId " + lastShownAd.getAdUnitId());
      lastShownAd.onShow(customCallbackData);
    } else {
      adUnitId = "";
      clientInvokingShowAd(customCallbackData,"ad is null");
    }
  }

  @Override
  public void callAdLoadSuccess() {
    if (!cacheAds.isEmpty()) {
      BaseAdapter baseAdapter = (BaseAdapter) cacheAds.get(0);
      baseAdapter.notifyLoadSuccess();
    }
  }

  @Override
  public void destroyAd() {
    if (lastShownAd != null) {
      lastShownAd.destroy();
      lastShownAd = null;
    }
    // This clears only the callbacks posted here, with this helper as their token, from the shared
    // main-thread handler.
    Handler handler = MainThreadHandler.getInstance().getHandler();
    handler.removeCallbacksAndMessages(this);
    super.destroyAd();
  }

  @Override
  public boolean isReady() {
    if (cacheAds.isEmpty()) {
      return false;
    }
    List<BaseAdapter> removeAds = new ArrayList<>();
    List<String> deleteAdIds = new ArrayList<>();
    boolean isReady = false;

    // Expired ads are destroyed and dropped from the cache
    for (BaseAdapter media : (CopyOnWriteArrayList<BaseAdapter>) cacheAds) {
      if (media.isValid()) {
        isReady = true;
      } else {
        deleteAdIds.add(media.getAdUnitId());
        BaseAdapter adapter = media;
        adapter.destroy();
        removeAds.add(adapter);
      }
    }

    if (!removeAds.isEmpty()) {
      cacheAds.removeAll(removeAds);
      AdEventUtil.trackDeleteExpireAdEvent("interstitial", deleteAdIds.toString(), placement, mTag, cacheAds.size(), removeAds.size());
    }
    return isReady;
  }

  public double getHighestPrice() {
    // isReady has already purged invalid entries, so index 0 is valid; the result is 0 when none
    // remain.
    if (isReady()) {
      BaseAdapter adapter = (BaseAdapter) cacheAds.get(0);
      return adapter.getRevenue();
    }
    return 0;
  }

  @Override
  public void setExtraParametersForMax(String key, String value) {
  }


  /**
   * Called once for each adapter that onLoaded adds to the cache.
   */
  public interface AdLoadedListener {
    public void onAdLoaded(BaseAdapter adProvider);
  }

}
