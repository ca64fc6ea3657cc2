/*
 * Coordinates interstitial ads from three sources: a cache of MAX and native ads loaded in
 * parallel, an alternate helper and a Pangle helper, and picks which one to show.
 * updateRemoteConfig, which the constructor runs, rebuilds mAdUnitIds from remote config. It
 * removes disabled ids and prepends added and native ids, or in explore mode replaces the list
 * with the explored ids followed by a floor id. loadAdInternal turns the ids not yet cached into
 * slots, loads them through a ParallelAdLoader and stores each loaded task in cacheAds; in explore
 * mode a loaded floor ad records its revenue and starts a second round for the explored ids.
 * showAd first lets isReady purge expired entries, then compares prices across sources and reports
 * the choice through trackShowReason.
 */
package com.adsdk.core;

import android.app.Activity;
import android.text.TextUtils;

import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.interstitial.InterstitialAdListener;
import com.adsdk.android.ads.interstitial.OxInterstitialAdHelper;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdWaterfallInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Interstitial ad helper that manages multiple ad sources:
 * - AppLovin MAX (primary)
 * - AppLovin MAX alternate
 * - Pangle
 *
 * Supports parallel loading from multiple sources with intelligent fallback and best-price
 * selection between them.
 */
public class MultiSourceInterstitialAdHelper extends OxInterstitialAdHelper {
  // Current ad being displayed
  public AdEventHandler currentAd;

  /**
   * Loaded MAX and native ads waiting to be shown. Index 0 is treated as the next ad to show and
   * its revenue as the MAX price. CopyOnWriteArrayList iterates over a snapshot, so loops in
   * isReady and setExtraParametersForMax don't throw when the list changes during the loop.
   */
  public final CopyOnWriteArrayList<AdEventHandler> cacheAds = new CopyOnWriteArrayList<>();

  /**
   * Created lazily by loadAlternateAd and set to null by destroyAd, so every use checks for null
   * first.
   */
  public AlternateInterstitialAdHelper alternateHelper;

  /**
   * Created lazily by loadPangleAd and set to null by destroyAd; null means Pangle is treated as
   * having no ad.
   */
  public PangleInterstitialHelper pangleHelper;

  /**
   * Comma-separated ids from the first half of the remote "ids:placement" value; toAdSlots gives
   * ids found here the "native" type.
   */
  public volatile String nativeIds;

  /**
   * Second half of the same remote value; it is passed to each NativeInterstitialAd that
   * createLoadTasks builds.
   */
  public volatile String nativePlacement;

  /**
   * Revenue of the floor ad from the latest explore round, starting at 0. New
   * MaxInterstitialAdapter2 tasks receive it in their constructor and reused tasks receive it
   * through setPrice.
   */
  public double cachedRevenue = 0;
  /**
   * Constructs a new MultiSourceInterstitialAdHelper for the given placement.
   *
   * @param activity  The current activity context.
   * @param placement The ad placement identifier.
   */
  public MultiSourceInterstitialAdHelper(Activity activity, String placement) {
    super(activity, placement);

    // Runs after super so that mAdUnitIds, the explore state and the source ids reflect remote
    // config before the first load.
    updateRemoteConfig();
  }

  public final void loadPangleAd(String placement) {
    // Pangle loads only when bidding is enabled and an activity exists; otherwise this returns
    // without creating the helper.
    if (!isOpenPangleBidding() || mActivity == null) {
      return;
    }

    // The helper is built once and then reused. Its load callback reports to mInternalAdListener
    // with placeholder waterfall data: an empty name, -1 responses and 0 latency.
    if (pangleHelper == null) {
      pangleHelper = new PangleInterstitialHelper(mActivity, mPangleID);
      pangleHelper.setAdListener(mAdListener);
      pangleHelper.setAdListener2(new PangleInterstitialHelper.AdLoadListener() {
        @Override public void onAdLoaded(AdEventHandler pangle) {
          if (mInternalAdListener != null) {
            mInternalAdListener.onAdLoaded(pangle.getAdUnitId(), mLoadPlacement,
                getDuration(mRequestTimestamp), null,
                pangle.getNetworkName2(), "", -1, 0L, pangle.getCreativeId(), pangle.getRevenue());
          }
        }

        @Override public void onAdLoadFailed(String adUnitId, String errorMessage) {
          AdLog.logDebug("MaxInterstitialAdHelper", "pangle load finished with error: " + errorMessage);
        }
      });
    }

    // Starting a load only when nothing is ready and nothing is in flight keeps repeated
    // loadAdInternal calls from stacking Pangle requests.
    if (!pangleHelper.isReady() && !pangleHelper.isLoadingInProgress()) {
      pangleHelper.loadAd(placement);
    }
  }

  /**
   * Builds the slots for a new round. Example: mAdUnitIds [A,B,F] with floor F in explore mode and
   * A already cached gives [B,F], then only [F]. The explored ids are loaded after F succeeds.
   * Once F is cached, the remaining ids are loaded directly.
   */
  private List buildAdSlots() {
    List<String> ids = new ArrayList<>(mAdUnitIds);

    removeCachedIds(ids);

    if (isOpenExplored() && ids.contains(mFloorID)) {
      ids.clear();
      ids.add(mFloorID);
    }
    return toAdSlots(ids, nativeIds);
  }

  /**
   * Drops each cached ad's id so its unit isn't requested again while an ad from it is waiting.
   */
  private void removeCachedIds(List<String> ids) {
    if (!cacheAds.isEmpty()) {
      for (AdTask ad : cacheAds) {
        ids.remove(ad.getAdUnitId());
      }
    }
  }

  private void parseNativeConfig() {
    String native2InterIds = OxRemoteConfigHelper.getNative2InterIds();
    if (!TextUtils.isEmpty(native2InterIds)) {
      // Splits the remote value on ':'. For example "n1,n2:home" sets nativeIds "n1,n2" and
      // nativePlacement "home". Any value that doesn't split into exactly two parts leaves both
      // fields unchanged.
      String[] nativeIdsList = native2InterIds.split(":");
      if (nativeIdsList.length == 2) {
        nativeIds = nativeIdsList[0];
        nativePlacement = nativeIdsList[1];
      }
    }
  }

  public final void removeDisabledIds(List<String> ids) {
    String disableInterIds = OxRemoteConfigHelper.getDisableInterIds();
    AdLog.logDebug("MaxInterstitialAdHelper", "OxRemoteConfigHelper DisableInterIds : " + disableInterIds);
    // Each comma-separated id is removed from ids, except the last id of mAdUnitIds, which
    // updateRemoteConfig later uses as the floor. This check expects mAdUnitIds to be non-empty
    // whenever a disable list is configured.
    if (!TextUtils.isEmpty(disableInterIds)) {
      String[] configuredAdUnitIds = disableInterIds.split(",");

      for (String adUnitId : configuredAdUnitIds) {
        if (!TextUtils.isEmpty(adUnitId) && !mAdUnitIds.get(mAdUnitIds.size() - 1).equals(adUnitId)) {
          ids.remove(adUnitId);
        }
      }
    }
  }

  /**
   * Puts the remotely added interstitial ids and the native ids in front of the list,
   * skipping ids that are already present.
   *
   * @param ids ad unit ids to extend
   * @param nativeIds comma separated native ad unit ids
   */
  public final void addConfiguredIds(List<String> ids, String nativeIds) {
    String addInterIds = OxRemoteConfigHelper.getAddInterIds();
    AdLog.logDebug("MaxInterstitialAdHelper", "OxRemoteConfigHelper AddInterIds : " + addInterIds);
    if (!TextUtils.isEmpty(addInterIds)) {
      String[] adUnitIds = addInterIds.split(",");
      // Walking backwards while inserting at index 0 keeps the configured order at the front.
      // Example: ids [X,Y] with "A,B" first inserts B and then A, giving [A,B,X,Y]. Ids already
      // present keep their current position.
      for (int i = adUnitIds.length - 1; i >= 0; i--) {
        if (!ids.contains(adUnitIds[i])) {
          ids.add(0, adUnitIds[i]);
        }
      }
    }
    AdLog.logDebug("MaxInterstitialAdHelper", "OxRemoteConfigHelper Native2InterIds : " + nativeIds);
    // Native ids are prepended after the added ids, so they end up before them. With native "N"
    // the example above becomes [N,A,B,X,Y].
    if (!TextUtils.isEmpty(nativeIds)) {
      String[] adUnitIds = nativeIds.split(",");
      for (int i = adUnitIds.length - 1; i >= 0; i--) {
        if (!ids.contains(adUnitIds[i])) {
          ids.add(0, adUnitIds[i]);
        }
      }
    }
  }

  /**
   * Turns each id into StringPair(id, type) in order. The native test is String.contains on the
   * raw comma-separated text. A null or empty nativeIds makes every slot "interstitial", which the
   * explore round relies on.
   */
  public final List toAdSlots(List<String> ids, String nativeIds) {
    List adList = new ArrayList<>();

    if (!ids.isEmpty()) {
      for (String id : ids) {
        String type = "interstitial";
        if (!TextUtils.isEmpty(nativeIds) && nativeIds.contains(id)) {
          type = "native";
        }

        adList.add(new StringPair(id, type));
      }
    }
    return adList;
  }

  private void loadAdsInternal(List adSlot) {
    // An empty slot list starts no loader, so no completion callback runs and isAllFailed keeps
    // the value loadAdInternal set.
    if (adSlot.isEmpty()) {
      AdLog.logDebug("loadAdInternal ids size is 0");
      return;
    }
    AdLog.logDebug("loadAdInternal ids " + adSlot.size());

    // Explore mode runs every slot at once. Otherwise remote config chooses the concurrency from
    // the slot count.
    int maxConcurrent = isOpenExplored() ? adSlot.size() : OxRemoteConfigHelper.getParallelTasks(adSlot.size());
    ParallelAdLoader loader = new ParallelAdLoader(maxConcurrent);

    List<ParallelAdLoader.LoadTask> tasks = new ArrayList<>();
    createLoadTasks(adSlot, tasks);

    loader.start(tasks, new ParallelAdLoader.TaskCallback() {
      // Each success is cached first, then reported to mInternalAdListener. Waterfall name,
      // response count and latency are added when a MaxAd exists; otherwise "", -1 and 0 are used.
      @Override public void onAdLoaded(AdTask adTask) {
        AdLog.logDebug("MaxInterstitialAdHelper",
            "Task " + adTask + "success，Stop all task " + adTask.getFrequency());
        if (adTask instanceof AdEventHandler) {
          addAdToCache((AdEventHandler) adTask);
        }
        if (mInternalAdListener != null) {
          if (adTask.getMaxAd() != null) {
            MaxAdWaterfallInfo waterfallInfo = adTask.getMaxAd().getWaterfall();
            AdLog.logDebug("Request MaxInterstitialAdHelper onAdLoaded, waterfallName == "
                + (waterfallInfo != null ? waterfallInfo.getName() : null));
            int networkResponseSize =
                waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
            long latency = waterfallInfo != null ? waterfallInfo.getLatencyMillis() : -1;
            mInternalAdListener.onAdLoaded(adTask.getAdUnitId(), placement,
                getDuration(mRequestTimestamp), null, adTask.getNetworkName2(),
                waterfallInfo != null ? waterfallInfo.getName() : null, networkResponseSize, latency,
                adTask.getCreativeId(), adTask.getRevenue());
          } else {
            mInternalAdListener.onAdLoaded(adTask.getAdUnitId(), placement,
                getDuration(mRequestTimestamp), null, adTask.getNetworkName2(), "", -1, 0L,
                adTask.getCreativeId(), adTask.getRevenue());
          }
        }

        // In explore mode a loaded floor ad fixes cachedRevenue. The explored ids not yet cached
        // are then loaded in a new round, using interstitial slots only because nativeIds is
        // passed as null.
        if (isOpenExplored() && mFloorID.equals(adTask.getAdUnitId())) {
          cachedRevenue = adTask.getRevenue();
          List<String> ids = new ArrayList<>(mExploredIDs);
          removeCachedIds(ids);
          if (!ids.isEmpty()) {
            loadAdsInternal(toAdSlots(ids, null));
          }
        }
      }

      @Override public void onAdLoadFailed(AdTask adTask, String errorMessage) {
        AdLog.logDebug("MaxInterstitialAdHelper",
            "Task " + adTask.getFrequency() + " error " + errorMessage + " Failed，Load next task");

        // If the floor fails in explore mode, the explored round never starts. Setting isAllFailed
        // here makes onAllCompleted report the failure.
        if (isOpenExplored() && mFloorID.equals(adTask.getAdUnitId())) {
          isAllFailed = true;
        }
      }

      @Override public void onAllCompleted(AdTask adTask, String errorMessage) {
        AdLog.logDebug("onAllTasksFinished");

        // isAllFailed is recomputed from cache emptiness except when an explore round ends on a
        // non-explored task such as the floor. In that case the flag from onAdLoadFailed stands,
        // and the chained explored round decides later. Example: normal mode with an empty cache
        // at the end gives true and a load failure report.
        if (!isOpenExplored() || adTask == null || mExploredIDs.contains(adTask.getAdUnitId())) {
          isAllFailed = cacheAds.isEmpty();
        }

        if (mInternalAdListener != null) {
          if (isAllFailed) {
            mInternalAdListener.onAdLoadFailed(adTask == null ? "" : adTask.getAdUnitId(),
                errorMessage, errorMessage, placement,
                getDuration(mRequestTimestamp));
          }
        }

        AdLog.logDebug("isAllFailed : " + isAllFailed);
      }
    });
  }

  private void createLoadTasks(List adSlot, List<ParallelAdLoader.LoadTask> tasks) {
    // The index i becomes the task's layer or frequency. Tasks are kept in mAdMap by id, so a
    // later round reuses the object and only refreshes its tag and price.
    for (int i = 0; i < adSlot.size(); i++) {
      StringPair item = (StringPair) adSlot.get(i);

      String adUnitId = item.getFirst();
      AdTask adTask = mAdMap.get(adUnitId);
      if (adTask == null) {
        String format = item.getSecond();
        AdLog.logDebug("MaxInterstitialAdHelper", "Add Task MaxInterstitialAdHelper frequency " + i + ", id = " + adUnitId);
        // Flags the task whose id is the last entry of mAdUnitIds, which in explore mode is the
        // floor id.
        boolean isLastOne = !mAdUnitIds.isEmpty() && adUnitId.equals(mAdUnitIds.get(mAdUnitIds.size() - 1));

        if (format.equals("interstitial")) {
          adTask =
              new MaxInterstitialAdapter2(adUnitId, mActivity, placement, i, mMaxExtraParameterMap,
                  mInternalAdListener, isLastOne, mTag, mExploredIDs,
                  DynamicConfigManager.getInstance().getRatio(mFloorID, adUnitId), cachedRevenue,
                  getPlacementName());
        } else {
          // Any type other than "interstitial" gets a native-backed interstitial that carries
          // nativePlacement.
          adTask =
              new NativeInterstitialAd(adUnitId, mActivity, placement, i, mMaxExtraParameterMap,
                  mInternalAdListener, mTag, getPlacementName(), nativePlacement);
        }
        mAdMap.put(adUnitId, adTask);
        tasks.add(new ParallelAdLoader.LoadTask(adTask));
      } else {
        adTask.updateTag(mTag);
        adTask.setPrice(cachedRevenue);
        tasks.add(new ParallelAdLoader.LoadTask(adTask));
      }
    }
  }

  /**
   * Adds the loaded ad to the cache. In explore mode with the "New" cache model, a cached ad
   * with the same id is replaced by the new one.
   * @param ad Loaded ad event handler.
   */
  private void addAdToCache(AdEventHandler ad) {
    AdLog.logDebug("MaxInterstitialAdHelper", "addAd2Cache " + ad.getAdUnitId() + " Layers " + ad.getFrequency() + ", Revenue == "+ ad.getRevenue());
    // In explore mode with the "New" cache model, a newly loaded ad replaces the first cached
    // entry with the same unit id. The replacement is tracked with both revenues, and the list is
    // re-sorted because the price at that position changed. In every other case addAd2Cache
    // decides where the ad goes.
    if (isOpenExplored() && mExploredCacheModel.equals("New")) {
      boolean replaced = false;
      for (int i = 0; i < cacheAds.size(); i++) {
        AdEventHandler existingAd = (AdEventHandler) cacheAds.get(i);
        if (ad.getAdUnitId().equals(existingAd.getAdUnitId())) {
          cacheAds.set(i, ad);
          replaced = true;
          AdEventUtil.trackReplaceAdEvent("interstitial",
              existingAd.getAdUnitId(), ad.getAdUnitId(), existingAd.getRevenue(), ad.getRevenue(),
              mTag, mExploredCacheModel, mCacheAdSize);
          AdLog.logDebug("MaxInterstitialAdHelper", "Replaced ad in explore mode: "+ ad.getAdUnitId());
          break;
        }
      }

      if (!replaced) {
        addAd2Cache(ad, cacheAds);
      } else {
        sortCacheAds(cacheAds);
      }
    } else {
      addAd2Cache(ad, cacheAds);
    }
  }

  /**
   * Checks whether the Pangle or the alternate helper has an ad ready to show
   * @return boolean
   */
  public final boolean hasReadyAd() {
    // Only the sub-helpers are checked here, not cacheAds. isReady uses it as the fallback when
    // the cache is empty or has no valid entry.
    return (pangleHelper != null && pangleHelper.isReady()) || (alternateHelper != null && alternateHelper.isReady());
  }

  /**
   * Chooses between the cached MAX ad and the alternate helper by price.
   * @return the alternate helper, this helper, or null if neither has an ad
   */
  public final OxInterstitialAdHelper selectBestHelper() {
    // The cached head is compared with the alternate helper's highest price. A tie goes to this
    // helper because the test is strict; for example, alternate 1.2 against cache 1.5 returns
    // this. Pangle is not considered; shouldShowPangle handles it separately.
    boolean cacheApHasAd = !cacheAds.isEmpty();
    boolean alternateHasAd = alternateHelper != null && alternateHelper.isReady();
    
    if (cacheApHasAd || alternateHasAd) {
      if (cacheApHasAd && alternateHasAd) {
        double alternateRevenue = alternateHelper.getHighestPrice();
        double cacheRevenue = cacheAds.get(0).getRevenue();
        return (alternateRevenue > cacheRevenue) ? alternateHelper :MultiSourceInterstitialAdHelper.this;
      } else {
        return  cacheApHasAd == true ? MultiSourceInterstitialAdHelper.this :alternateHelper;
      }
    }
    return null;
  }

  public final OxInterstitialAdHelper selectReadyHelper() {
    // Same choice between Pangle and the alternate helper, and a price tie goes to Pangle.
    // callAdLoadSuccess uses it when the MAX cache is empty.
    boolean pangleHasAd = pangleHelper != null && pangleHelper.isReady();
    boolean alternateHasAd = alternateHelper != null && alternateHelper.isReady();

    if (pangleHasAd || alternateHasAd) {
      if (pangleHasAd && alternateHasAd) {
        double pangleRevenue = pangleHelper.getHighestPrice();
        double alternateRevenue = alternateHelper.getHighestPrice();
        return alternateRevenue > pangleRevenue ? alternateHelper :pangleHelper;
      } else {
        return  pangleHasAd == true ? pangleHelper :alternateHelper;
      }
    }
    return null;
  }

  @Override public void loadAdInternal(String placement, boolean isReload) {
    AdLog.logDebug("MaxInterstitialAdHelper", "loadAdInternal cacheAds size is " + cacheAds.size() + ", isReload : " + isReload);
    // super runs first, then placement is stored and isAllFailed is reset. This way the new
    // round's callbacks start from a clean failure flag and report the current placement.
    super.loadAdInternal(placement, isReload);
    this.placement = placement;
    isAllFailed = false;

    loadAdsInternal(buildAdSlots());

    // Pangle is requested after the MAX tasks have started. The alternate source loads only
    // through loadAlternateAd.
    loadPangleAd(placement);
  }

  @Override public void loadAlternateAd(String placement) {
    // Mirrors loadPangleAd: it returns early when the alternate source is off or there is no
    // activity, builds the helper once, and requests only when nothing is ready or loading.
    if (!isOpenAlternate() || mActivity == null) {
      return;
    }

    if (alternateHelper == null) {
      alternateHelper = new AlternateInterstitialAdHelper(mActivity, mAlternateIDs);
      alternateHelper.setAdListener(mAdListener);
      alternateHelper.setListener(new AlternateInterstitialAdHelper.AdLoadListener() {
        @Override public void onAdLoaded(AdEventHandler alternate) {
          if (mInternalAdListener != null) {
            mInternalAdListener.onAdLoaded(alternate.getAdUnitId(), mLoadPlacement,
                getDuration(mRequestTimestamp), null,
                alternate.getNetworkName2(), "", -1, 0L, alternate.getCreativeId(), alternate.getRevenue());
          }
        }

        @Override public void onAdLoadFailed(String adUnitId, String errorMessage) {
          AdLog.logDebug("MaxInterstitialAdHelper", "alternate load finished with error: " + errorMessage);
        }
      });
    }

    if (!alternateHelper.isReady() && !alternateHelper.isLoading()) {
      alternateHelper.loadAd(placement);
    }
  }

  @Override public void updateRemoteConfig() {
    super.updateRemoteConfig();
    // Edits happen on a copy. mAdUnitIds stays unchanged until the end, when it is cleared and
    // refilled in one pass.
    List<String> ids = new ArrayList<>(mAdUnitIds);
    // Get disable inter Ids
    removeDisabledIds(ids);

    // Get native inter Ids
    parseNativeConfig();

    // Get Explored Config from remote
    String exploredConfig = OxRemoteConfigHelper.getExploredConfig(getPlacementName());
    if (!TextUtils.isEmpty(exploredConfig)) {
      // The floor is the last id left after disabled ids are removed. Because disabled removal
      // never removes the last id and added ids are prepended later, this is also the last id of
      // the final list. The list must be non-empty when explore config is present.
      String floorId = ids.get(ids.size() - 1);

      // Explore state changes only when DynamicConfigManager accepts the config. A rejected config
      // keeps the previous floor and explored ids.
      if (DynamicConfigManager.getInstance().addConfig(floorId, exploredConfig)) {
        DynamicConfigManager.getInstance().printStatus();
        mFloorID = floorId;
        mExploredIDs.addAll(DynamicConfigManager.getInstance().getIds(mFloorID));
      }
    } else {
      // Without explore config, the explored ids and floor are cleared so that later checks on
      // mFloorID compare against an empty id.
      mExploredIDs.clear();
      mFloorID = "";
    }

    // get explored cache model from remote
    mExploredCacheModel = OxRemoteConfigHelper.getIsExploredCacheModel();
    AdLog.logDebug("MaxInterstitialAdHelper", "OxRemoteConfigHelper ExploredCacheModel ，" + mExploredCacheModel + ", ExploredInterID : " + mExploredIDs + ", Native2InterIds : "        + nativeIds);
    // Get pangle ad id from remote
    String pangleId = OxRemoteConfigHelper.getPangleID(getPlacementName());
    AdLog.logDebug("MaxInterstitialAdHelper", "pangleID ，" + pangleId);
    if (!TextUtils.isEmpty(pangleId)) {
      mPangleID = pangleId;
    }

    // Get alternate
    String alternateValue = OxRemoteConfigHelper.getAlternateID(getPlacementName());
    AdLog.logDebug("MaxInterstitialAdHelper", "alternateValue ，" + alternateValue);
    if (!TextUtils.isEmpty(alternateValue)) {
      // This value is ordered "placement:ids", the reverse of the native value. For example
      // "home:id1" sets mAlternatePlacement "home" and mAlternateIDs "id1". Values that don't
      // split into exactly two parts are ignored.
      String[] alternateArray = alternateValue.split(":");
      if (alternateArray.length == 2) {
        mAlternateIDs = alternateArray[1];
        mAlternatePlacement = alternateArray[0];
      }
    }

    // AddInterIds + Native2InterIds
    addConfiguredIds(ids, nativeIds);

    AdLog.logDebug("MaxInterstitialAdHelper", "UpdateAdUnitIds ，" + placement + ", mAdUnitIds : " + ids);
    // Handle explored mode
    mAdUnitIds.clear();
    // In explore mode the working list is discarded and mAdUnitIds becomes the explored ids
    // followed by the floor. Otherwise it takes the edited copy.
    if (isOpenExplored()) {
      // Add explored IDs + floor ID

      mAdUnitIds.addAll(mExploredIDs);
      mAdUnitIds.add(mFloorID);

      // Update layers and ratio of explored ads
      for (String id : mExploredIDs) {
        AdTask adTask = mAdMap.get(id);
        if (adTask != null) {
          adTask.setLayers(mExploredIDs);
          double explorationFactor = DynamicConfigManager.getInstance().getRatio(mFloorID, id);
          adTask.setExplorationRatio(explorationFactor);
        }
      }

      // Update floor ad
      AdTask adTask = mAdMap.get(mFloorID);
      if (adTask != null) {
        adTask.setLayers(mExploredIDs);
        double explorationFactor = DynamicConfigManager.getInstance().getRatio(mFloorID, adTask.getAdUnitId());
        adTask.setExplorationRatio(explorationFactor);
      }
    } else {
      mAdUnitIds.addAll(ids);
    }
  }

  @Override public void showAd() {

    // Delegates with a null placement, which then flows into failure reports and show tracking.
    showAd(null);
  }

  @Override public void showAd(String placement) {
    // When AdRestrictManager.canShowAd returns true, this show is treated as restricted and
    // callShowRestrict runs instead.
    if (AdRestrictManager.getInstance().canShowAd("interstitial")) {
      AdLog.logDebug("MaxInterstitialAdHelper", "show ad Restrict " + adUnitId);
      callShowRestrict();
      return;
    }

    // isReady runs before selection because it also merges stored ads into the cache and drops
    // expired ones. This way the price comparison sees only valid entries.
    if (!isReady()) {
      reportShowFailure(placement, "Ad Not Ready");
      clientInvokingShowAd(placement, "Ad Not Ready");
      return;
    }

    // Check Memory Limit before showing any ad
    if (OxRemoteConfigHelper.isMemoryLimitReached("interstitial")) {
      AdEventUtil.trackAdMemoryLimitedEvent("interstitial", adUnitId, placement, mTag);
      reportShowFailure(placement, "Memory limit reached");
      return;
    }

    boolean pangleHasAd = pangleHelper != null && pangleHelper.isReady();

    // Select best ad source to show ad
    OxInterstitialAdHelper helper = selectBestHelper();

    // Pangle is checked first, then the alternate helper. For this helper, the cached head is
    // removed into currentAd, so a shown ad can't be picked twice. Its unit id, creative id and
    // network are copied into fields before super.showAd.
    if (shouldShowPangle(helper, pangleHasAd)) {
      trackShowReason(placement, "pangle");
      pangleHelper.showAd(placement);
    } else if (helper instanceof AlternateInterstitialAdHelper) {
      trackShowReason(placement, "max_alternate");
      helper.showAd(placement);
    } else if (helper == this){
      AdLog.logDebug("MaxInterstitialAdHelper", "show start,cacheAds size is " + cacheAds.size());
      clientInvokingShowAd(placement, null);
      
      currentAd = cacheAds.remove(0);
      adUnitId = currentAd.getAdUnitId();
      mCreativeId = currentAd.getCreativeId();
      mNetworkName = currentAd.getNetworkName2();
      currentAd.handleEvent(mTag);
      
      super.showAd(placement);
      // For the MAX path, tracking runs after the ad has left the cache, so the ready list reports
      // the next cached ad rather than the one being shown.
      trackShowReason(placement, "max_main");
      AdLog.logDebug("MaxInterstitialAdHelper", "show end,cacheAds size is " + cacheAds.size() + ", Revenue ==" + currentAd.getRevenue() + ", AdUnitId " + currentAd.getAdUnitId());
      currentAd.handleEvent(placement);
    } else if(pangleHasAd) {
      trackShowReason(placement, "pangle");
      pangleHelper.showAd(placement);
    } else {
      // No source could show, so the stale unit id is cleared before the client is told the ad is
      // null.
      adUnitId = "";
      clientInvokingShowAd(placement, "ad is null");
    }
  }

  @Override public void callAdLoadSuccess() {
    // The cached head's onAdShown runs when the cache has an ad. Otherwise the call goes to
    // whichever sub-helper selectReadyHelper picks by price, and nothing happens if neither is
    // ready.
    if (!cacheAds.isEmpty()) {
      cacheAds.get(0).onAdShown();
    } else {
      OxInterstitialAdHelper helper = selectReadyHelper();

      if (helper instanceof PangleInterstitialHelper) {
        PangleInterstitialHelper pangleAd = (PangleInterstitialHelper) helper;
        pangleAd.callAdLoadSuccess();
      } else if ( helper instanceof AlternateInterstitialAdHelper) {
        AlternateInterstitialAdHelper alternateAd = (AlternateInterstitialAdHelper) helper;
        alternateAd.callAdLoadSuccess();
      }
    }
  }

  @Override public void destroyAd() {
    // The shown ad is closed and each sub-helper is destroyed and set to null, so a later load
    // builds fresh helpers. super runs last, after this class has released its own references.
    if (currentAd != null) {
      currentAd.onAdClosed();
      currentAd = null;
    }

    if (pangleHelper != null) {
      pangleHelper.destroyAd();
      pangleHelper = null;
    }

    if (alternateHelper != null) {
      alternateHelper.destroyAd();
      alternateHelper = null;
    }

    super.destroyAd();
  }

  @Override public boolean isReady() {
    // Check for ads stored externally for this placement
    List<AdTask> list = AdStoreRegistry.getInstance().getAds("interstitial", getPlacementName());
    if (list != null && !list.isEmpty()) {
      // Merge with internal cache
      for (AdTask adTask : list) {
        if (adTask instanceof AdEventHandler) {
          addAdToCache((AdEventHandler) adTask);
        }
      }
    }

    // Check cache: needs valid AD not expired
    if (cacheAds.isEmpty()) {
      return hasReadyAd();
    } else {
      List<AdEventHandler> adTasks = new ArrayList<>();
      List<String> units = new ArrayList<>();
      boolean hasValidAd = false;
      // Expired entries are collected first and removed together, and each one gets onAdClosed.
      // Example: cache [A expired, B ready] removes A, tracks remaining 1 and deleted 1, and
      // returns true.
      for (AdEventHandler ad : cacheAds) {
        if (ad.isReady()) {
          hasValidAd = true;
        } else {
          units.add(ad.getAdUnitId());
          ad.onAdClosed();
          adTasks.add(ad);
        }
      }

      if (!adTasks.isEmpty()) {
        cacheAds.removeAll(adTasks);

        AdEventUtil.trackDeleteExpireAdEvent("interstitial", units.toString(), placement,
            mTag, cacheAds.size(), adTasks.size());
      }

      // A cache with only expired ads still returns true if Pangle or the alternate helper is
      // ready.
      if (hasValidAd || hasReadyAd()) {
        return true;
      }
    }

    return false;
  }

  @Override public void setExtraParametersForMax(String key, String value) {
    // add extra parameter to all ads
    if (!cacheAds.isEmpty()) {
      for (AdEventHandler ad : cacheAds) {
        ad.onEvent(key, value);
      }
    }

    if (pangleHelper != null) {
      pangleHelper.setExtraParametersForMax(key, value);
    }

    if (alternateHelper != null) {
      alternateHelper.setExtraParametersForMax(key, value);
    }
    mMaxExtraParameterMap.put(key, value);
  }

  @Override public void setAdListener(InterstitialAdListener value) {
    // Only sub-helpers that already exist are updated. Helpers created later receive mAdListener
    // when loadPangleAd or loadAlternateAd builds them.
    super.setAdListener(value);
    if (pangleHelper != null) {
      pangleHelper.setAdListener(value);
    }

    if (alternateHelper != null) {
      alternateHelper.setAdListener(value);
    }
  }

  /**
   * Decides whether Pangle should be shown.
   * Priority order:
   * 1. If no Max ad is ready, always show Pangle
   * 2. If remote config strategy is "pangle", prefer showing Pangle if ready
   * 3. Otherwise (price-based strategy), compare Pangle price with MAX revenue
   *
   * @param helper         current best interstitial ad helper (max/alternate)
   * @param pangleHasAd  whether Pangle ad is ready
   * @return true if Pangle should be displayed
   */
  public final boolean shouldShowPangle(OxInterstitialAdHelper helper, boolean pangleHasAd) {
    if (!pangleHasAd) {
      return false;
    }

    if (helper == null) {
      AdLog.logDebug("MaxInterstitialAdHelper", "no max ad ready, show pangle");
      return true;
    }

    // The strategy is read from remote config on every show, so a config change takes effect
    // without reloading ads.
    Strategy strategy =
        Strategy.fromValue(OxRemoteConfigHelper.getShowStrategy(getPlacementName()));

    // 1. If strategy = pangle, prefer pangle if available
    if (Strategy.STRATEGY_PANGLE == strategy) {
      AdLog.logDebug("MaxInterstitialAdHelper", "show strategy is pangle, show pangle first");
      return true;
    }

    // 2. If strategy = price, compare Pangle vs Max
    if (Strategy.STRATEGY_PRICE == strategy) {
      double pangleHighestPrice =
          pangleHelper != null ? pangleHelper.getHighestPrice() : 0.0;

      // Worked example under the price strategy: Pangle 2.0 against a cached MAX head of 2.0
      // returns false, because a tie keeps the MAX or alternate ad.
      double maxRevenue = getRevenueOf(helper);

      AdLog.logDebug("MaxInterstitialAdHelper", "show strategy = " + strategy.getValue()
          + ", pangleHighestPrice = " + pangleHighestPrice
          + ", maxRevenue = " + maxRevenue);

      // Show Pangle only if its highest price is strictly greater than max revenue
      return pangleHighestPrice > maxRevenue;
    }

    // 3. Default strategy = max (do not show Pangle)
    return false;
  }

  private void reportShowFailure(String placement, String error) {
    if (mInternalAdListener != null) {
      // Details come from currentAd, which is the ad last removed from the cache by showAd, not a
      // cached one. When there is no such ad, null fields and -1 responses are reported.
      if (currentAd != null && currentAd.getMaxAd() != null) {

        MaxAd ad = currentAd.getMaxAd();

        String waterfallName = "";
        int type = 0;
        String networkName = "";
        String creativeId = "";
        if (ad != null) {
          MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();
          waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
          type = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
          networkName = ad.getNetworkName();
          creativeId = ad.getCreativeId();
        }

        mInternalAdListener.onAdDisplayFailed(
            adUnitId,
            error,
            placement,
            null,
            networkName,
            waterfallName,
            type,
            creativeId,
            getDuration(mRequestTimestamp));
      } else {
        mInternalAdListener.onAdDisplayFailed(adUnitId, error, placement, null, null, null, -1, null,
            getDuration(mRequestTimestamp));
      }
    }
  }

  /** Helper method to get revenue of different ad types */
  public final double getRevenueOf(OxInterstitialAdHelper helper) {
    // Returns the alternate helper's highest price, the cached head's revenue, or 0 when the
    // helper is null or has nothing cached. A zero lets any positive Pangle price win.
    if (helper instanceof AlternateInterstitialAdHelper && alternateHelper != null) {
      return alternateHelper.getHighestPrice();
    } else if (helper == MultiSourceInterstitialAdHelper.this && !cacheAds.isEmpty()) {
      return cacheAds.get(0).getRevenue();
    }
    return 0;
  }

  public final void trackShowReason(String placement, String showReason) {
    Strategy strategy =
        Strategy.fromValue(OxRemoteConfigHelper.getShowStrategy(getPlacementName()));
    // This is a snapshot taken after the source was chosen. Pangle is tracked before
    // pangleHelper.showAd, so it still counts as ready in the lists.
    String readyAdsInfo = buildReadyAdsInfo();
    String selectedAdInfo = getAdInfoOf(showReason);
    String adsInfoWithPrice = buildAdsInfoFor(strategy, showReason);
    String selectedNetworkAndAdId = getAdUnitIdOf(showReason);
    AdEventUtil.trackAdShowingReasonEvent("interstitial", selectedNetworkAndAdId, placement,
        strategy.getValue(), getShowReason(strategy, showReason), selectedAdInfo, readyAdsInfo,
        adsInfoWithPrice, mTag);
  }

  /**
   * Each ready source adds one formatted entry and List.toString joins them, for example
   * "[max_main{id=A,network=N,price=1.5}]". An empty result prints "[]".
   */
  public final String buildReadyAdsInfo() {
    List<String> infos = new ArrayList<>();

    if (!cacheAds.isEmpty()) {
      AdEventHandler ad = cacheAds.get(0);
      infos.add(formatAdInfo("max_main", ad.getAdUnitId(), ad.getNetworkName2(), ad.getRevenue()));
    }

    if (alternateHelper != null && alternateHelper.isReady()) {
      infos.add(formatAdInfo("max_alternate", alternateHelper.getTopAdUnitId(),
          alternateHelper.getTopNetworkName(), alternateHelper.getHighestPrice()));
    }

    if (pangleHelper != null && pangleHelper.isReady()) {
      infos.add(formatAdInfo("pangle", pangleHelper.getTopAdId(), pangleHelper.getTopNetworkName(),
          pangleHelper.getHighestPrice()));
    }

    return infos.toString();
  }

  public final String buildAdsInfoFor(Strategy strategy, String showReason) {
    // Competitor prices are reported only under the price strategy, and the shown source is left
    // out so the list holds just the ads it beat.
    if (Strategy.STRATEGY_PRICE != strategy) {
      return "[]";
    }

    List<String> infos = new ArrayList<>();

    // ---- Max Main ----
    // Add MAX cached ad only if it is not the currently shown one.
    if (!"max_main".equals(showReason) && !cacheAds.isEmpty()) {
      AdEventHandler ad = cacheAds.get(0);
      infos.add(formatAdInfo("max_main", ad.getAdUnitId(), ad.getNetworkName2(), ad.getRevenue()));
    }

    // ---- Max Alternate ----
    // Add alternate ad if it is ready and not currently shown.
    if (!"max_alternate".equals(showReason)
        && alternateHelper != null
        && alternateHelper.isReady()) {
      infos.add(formatAdInfo("max_alternate", alternateHelper.getTopAdUnitId(),
          alternateHelper.getTopNetworkName(), alternateHelper.getHighestPrice()));
    }

    // ---- Pangle ----
    // Add Pangle ad if it is ready and not currently shown.
    if (!"pangle".equals(showReason) && pangleHelper != null && pangleHelper.isReady()) {
      infos.add(formatAdInfo("pangle", pangleHelper.getTopAdId(), pangleHelper.getTopNetworkName(),
          pangleHelper.getHighestPrice()));
    }

    return infos.toString();
  }

  public final String getAdInfoOf(String showReason) {
    // Falls back to the reason string itself when the matching source is gone.
    if ("max_main".equals(showReason) && currentAd != null) {
      return formatAdInfo("max_main", currentAd.getAdUnitId(), currentAd.getNetworkName2(),
          currentAd.getRevenue());
    }

    if ("max_alternate".equals(showReason) && alternateHelper != null) {
      return formatAdInfo("max_alternate", alternateHelper.getTopAdUnitId(),
          alternateHelper.getTopNetworkName(), alternateHelper.getHighestPrice());
    }

    if ("pangle".equals(showReason) && pangleHelper != null) {
      return formatAdInfo("pangle", pangleHelper.getTopAdId(), pangleHelper.getTopNetworkName(),
          pangleHelper.getHighestPrice());
    }

    return showReason;
  }

  public final String formatAdInfo(String source, String adId, String network, double price) {
    // Example: ("pangle", "p1", "net", 0.5) gives "pangle{id=p1,network=net,price=0.5}".
    return source
        + "{id="
        + adId
        + ",network="
        + network
        + ",price="
        + price
        + "}";
  }

  public final String getAdUnitIdOf(String showReason) {
    // The sub-helper ids are used only when non-empty; otherwise this falls back to the adUnitId
    // field.
    if ("max_main".equals(showReason) && currentAd != null) {
      return currentAd.getAdUnitId();
    }

    if ("max_alternate".equals(showReason)
        && alternateHelper != null
        && !TextUtils.isEmpty(alternateHelper.getTopAdUnitId())) {
      return alternateHelper.getTopAdUnitId();
    }

    if ("pangle".equals(showReason)
        && pangleHelper != null
        && !TextUtils.isEmpty(pangleHelper.getTopAdId())) {
      return pangleHelper.getTopAdId();
    }

    return adUnitId;
  }

  public final String getShowReason(Strategy strategy, String showReason) {
    boolean pangleHasAd = pangleHelper != null && pangleHelper.isReady();
    // The checks run in order, so readiness cases come before strategy. Example: a MAX ad shown
    // while Pangle is not ready gives "max_only_ready" even under the Pangle strategy. A MAX ad
    // shown under the Pangle strategy with Pangle ready falls through to "max_priority".
    boolean maxHasAd = !cacheAds.isEmpty() || (alternateHelper != null && alternateHelper.isReady());

    if ("pangle".equals(showReason) && !maxHasAd) {
      return "pangle_only_ready";
    }

    if (!"pangle".equals(showReason) && !pangleHasAd) {
      return "max_only_ready";
    }

    if (Strategy.STRATEGY_PANGLE == strategy && "pangle".equals(showReason)) {
      return "pangle_priority";
    }

    if (Strategy.STRATEGY_PRICE == strategy) {
      if ("pangle".equals(showReason)) {
        return "price_priority_pangle_win";
      }
      return "price_priority_max_win";
    }

    return "max_priority";
  }
}
