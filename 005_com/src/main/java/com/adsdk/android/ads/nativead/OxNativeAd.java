/*
 * Loads and shows native ads for one configured ad unit, caching helpers per id slot so the first
 * and last configured ids can load side by side. For MAX, a single first-id helper loads. For
 * other mediations, the first-id helper loads and a last-id backup follows 500 ms later, or at
 * once when the mediation is not yet initialized. Every helper reports to one internal listener
 * that counts pending loads and forwards results to the app listener only while loadStatus is
 * RUNNING. Outside MAX, showing and queries prefer a ready first-id helper and fall back to the
 * last-id one.
 */
package com.adsdk.android.ads.nativead;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.core.AdController;
import com.adsdk.core.AdEventTracker;
import com.adsdk.core.AdHideable;
import com.adsdk.core.AdUnit;
import com.adsdk.core.Logger;
import com.adsdk.core.MediationManager;
import com.adsdk.core.NativeAdBase;
import com.adsdk.core.TaskExecutor;
import com.adsdk.android.ads.config.AdFormat;
import com.adsdk.android.ads.config.AdSdkConfig;
import com.adsdk.android.ads.config.Mediation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OxNativeAd {

  private final static String TAG = "OxNativeAd";
  private final AdUnit adUnit;
  private Mediation currentMediation;
  /**
   * Keyed by the returnLastId flag joined to the id, for example "falseid1" and "trueid1". With a
   * single id, the first and last slots therefore still get separate helpers.
   */
  private final HashMap<String, NativeAdBase> mAdHelpers = new HashMap<>(1);
  private NativeAdListener mAdListener;
  protected final HashMap<String, String> mExtraParameterMap = new HashMap<>(2);
  /**
   * RUNNING while a tracked load is pending. The first forwarded result resets it to IDLE, so
   * later results stay silent until the next load.
   */
  protected LoadStatus loadStatus = LoadStatus.IDLE;
  private OxNativeAdContainerView adContainerView;
  private ViewBinder mViewBinder;
  /**
   * Remembered by showAd so that hidAd and destroyAd act on the helper actually shown, even if
   * another helper becomes preferred.
   */
  private NativeAdBase showingAd;
  /**
   * Counts pending loads. It is set or raised when requests start and lowered by each load result.
   */
  private int loadAdCount = 0;

  public OxNativeAd(@NonNull String adUnitId) {
    adUnit = AdSdkConfig.instance.getAdUnit(adUnitId, AdFormat.NATIVE);
    // Resolved here so that getShowingAdHelper works before the first load; loadAd resolves it
    // again.
    currentMediation = adUnit.resolveMediation();
  }

  /**
   * A single listener given to every helper. It gates load results and passes display, click and
   * close events straight through.
   */
  private final NativeAdListener listener = new NativeAdListener () {
    @Override
    public void onAdLoaded() {
      super.onAdLoaded();
      loadAdCount -= 1;
      Logger.info(TAG, "loadAdCount : " + loadAdCount);
      // The first success wins: it returns loadStatus to IDLE, so a backup that loads afterward is
      // not reported again, although the count still drops.
      if (mAdListener != null && loadStatus == LoadStatus.RUNNING) {
        updateLoadStatus();
        mAdListener.onAdLoaded();
      }
    }

    @Override
    public void onAdLoadFailed(String errorCode) {
      super.onAdLoadFailed(errorCode);
      loadAdCount -= 1;
      Logger.info(TAG, "loadAdCount : " + loadAdCount);
      // Report the failure only once every pending load has finished and nothing is ready
      if (mAdListener != null && loadStatus == LoadStatus.RUNNING && loadAdCount == 0 && !OxNativeAd.this.isReady()) {
        updateLoadStatus();
        mAdListener.onAdLoadFailed(errorCode);
      }
    }

    @Override
    public void onAdDisplayed() {
      super.onAdDisplayed();
      if (mAdListener != null) {
        mAdListener.onAdDisplayed();
      }
    }

    @Override
    public void onAdDisplayFailed(String error) {
      super.onAdDisplayFailed(error);
      if (mAdListener != null) {
        mAdListener.onAdDisplayFailed(error);
      }
    }

    @Override
    public void onAdClicked() {
      super.onAdClicked();
      if (mAdListener != null) {
        mAdListener.onAdClicked();
      }
    }

    @Override
    public void onAdClosed() {
      super.onAdClosed();
      if (mAdListener != null) {
        mAdListener.onAdClosed();
      }
    }
  };

  /**
   * MAX path. A ready helper is reported at once without reloading; otherwise a single tracked
   * load starts.
   */
  private void handleMaxMediation(NativeAdBase adHelper, String action) {
    if (adHelper != null && adHelper.isReady()) {
      notifyAdLoaded();
    } else if (adHelper != null) {
      loadStatus = LoadStatus.RUNNING;
      // Exactly one result is expected, so the counter is set rather than incremented.
      loadAdCount = 1;
      adHelper.load(action, currentMediation);
    } else {
      trackError(action, "AdUnitID null");
    }
  }

  private void handleAdmobMediation(NativeAdBase adHelper, String action) {
    // Backup helper on the last id. With one id, it is a separate helper for the same id.
    NativeAdBase adHelperAdmob = getAdHelper(currentMediation, true);

    if (adHelper != null && adHelper.isReady()) {
      notifyAdLoaded();
    } else if (adHelperAdmob != null && adHelperAdmob.isReady()) {
      notifyAdLoaded();
      if (adHelper != null) {
        adHelper.load(action, currentMediation);
      } else {
        trackError(action, "AdUnitID null");
      }
    } else if (adHelper != null) {
      boolean isMediationNotInitialized = false;
      // Each request is counted no later than when it starts, so a failure reaches the app only
      // after both requests have ended without a ready ad.
      loadAdCount = 0;
      // When initialized, the primary starts now and the backup is scheduled 500 ms later on the
      // main thread.
      if (MediationManager.instance.isInitialized(currentMediation)) {
        loadStatus = LoadStatus.RUNNING;
        loadAdCount++;
        if (adHelperAdmob != null) {
          // The delayed backup is counted now, before the primary can fail.
          loadAdCount++;
        }
        adHelper.load(action, currentMediation);
      } else {
        isMediationNotInitialized = true;
        // When not initialized, the primary load is handed to TaskExecutor and counted only when
        // it runs, while the backup loads immediately through preloadAd.
        TaskExecutor.getInstance().execute(() -> {
          loadStatus = LoadStatus.RUNNING;
          loadAdCount++;
          adHelper.load(action, currentMediation);
        });
        // The uninitialized state is recorded as a listener-interrupt event while loading still
        // goes ahead.
        trackError(action, "Mediation Not Initialized");
      }

      if (adHelperAdmob != null) {
        if (isMediationNotInitialized) {
          preloadAd(adHelperAdmob, action);
        } else {
          Handler handler = new Handler(Looper.getMainLooper());
          // The backup request goes out 500 ms after the primary and was already counted above.
          handler.postDelayed(()->{
            adHelperAdmob.load(action, currentMediation);
          }, 500);
        }
      } else {
        // No backup id exists. This is recorded as an event while the primary load still runs.
        trackError(action, "AdUnitID null");
      }
    } else {
      trackError(action, "AdUnitID null");
    }
  }

  /**
   * Marks the load as running, counts it and starts it at once; used for the backup while
   * mediation initialization is pending.
   */
  private void preloadAd(NativeAdBase adHelperAdmob, String action) {
    loadStatus = LoadStatus.RUNNING;
    loadAdCount++;
    adHelperAdmob.load(action, currentMediation);
  }

  private void notifyAdLoaded() {
    if (mAdListener != null) {
      mAdListener.onAdLoaded();
    } else {
      trackError("Ad_Loaded", "listener is null");
    }
  }

  /**
   * Used when even the first id is missing, so the app listener gets a failure right away.
   */
  private void notifyAdLoadFail(String action) {
    if (mAdListener != null) {
      mAdListener.onAdLoadFailed("AdUnitID null");
      AdEventTracker.trackAdFailed(AdFormat.NATIVE, "", action, "AdUnitID null", 0);
    } else {
      trackError("Ad_Failed", "listener is null");
    }
  }

  /**
   * Records an event only; the app listener is not called from here.
   */
  private void trackError(String action, String reason) {
    AdEventTracker.trackListenerInterrupt(AdFormat.NATIVE, "", action, "Ad_Request", reason);
  }

  private boolean isReadyInternal() {
    NativeAdBase adHelper = getShowingAdHelper();
    return adHelper != null && adHelper.isReady();
  }

  @Nullable
  private NativeAdBase getAdHelper(Mediation mediation, boolean returnLastId) {
    // returnLastId picks the last configured id instead of the first. For example, ids [a, b] give
    // a or b.
    List<String> adUnitIds = adUnit.getAdUnitIds(mediation);
    if (adUnitIds == null || adUnitIds.isEmpty()) {
      Logger.error(TAG, "Failed to get adUnitId of " + mediation);
      return null;
    }
    String adUnitId = adUnitIds.get(0);
    if (returnLastId) {
      adUnitId = adUnitIds.get(adUnitIds.size() - 1);
    }
    if (TextUtils.isEmpty(adUnitId)) {
      Logger.error(TAG, "Failed to get adUnitId of " + mediation);
      return null;
    }
    // Helpers are cached per id slot (first or last id) and ad unit id
    NativeAdBase adHelper = mAdHelpers.get(returnLastId + adUnitId);
    if (adHelper == null) {
      adHelper = NativeAdBase.create(AdSdkConfig.context, mediation, adUnitId, adUnit.getName());
    }
    mAdHelpers.put(returnLastId + adUnitId, adHelper);
    // Helpers report to the internal listener, never directly to the app's listener.
    adHelper.setListener(listener);
    // The current binder and extra parameters are reapplied on every lookup, so later setter calls
    // reach cached helpers.
    adHelper.setViewBinder(mViewBinder);

    for (Map.Entry<String, String> entry : mExtraParameterMap.entrySet()) {
      adHelper.setExtraParameter(entry.getKey(), entry.getValue());
    }
    return adHelper;
  }

  /**
   * MAX uses only the first-id helper. Other mediations fall back to the last-id helper when the
   * first is missing or not ready. Each call may create and cache helpers.
   */
  private NativeAdBase getShowingAdHelper() {
    NativeAdBase adHelper;
    if (currentMediation == Mediation.MAX) {
      adHelper = getAdHelper(currentMediation, false);
    } else {
      adHelper = getAdHelper(currentMediation, false);
      if (adHelper == null || !adHelper.isReady()) {
        adHelper = getAdHelper(currentMediation, true);
      }
    }
    return adHelper;
  }

  public void loadAd() {
    loadAd(null);
  }

  public void loadAd(String action) {
    // The mediation is resolved again on each load. Without a first-id helper, the app gets an
    // immediate failure.
    currentMediation = adUnit.resolveMediation();
    NativeAdBase adHelper = getAdHelper(currentMediation, false);
    if (adHelper == null) {
      notifyAdLoadFail(action);
      return;
    }
    if (currentMediation == Mediation.MAX) {
      handleMaxMediation(adHelper, action);
    } else {
      handleAdmobMediation(adHelper, action);
    }
  }

  public void setOxNativeAdContainerView(OxNativeAdContainerView container) {
    // Only the helper preferred at this moment receives the container, because getAdHelper does
    // not reapply it.
    adContainerView = container;
    NativeAdBase adHelper = getShowingAdHelper();
    if (adHelper != null) {
      adHelper.setContainerView(container);
    }
  }

  public OxNativeAdInfo getAdInfo() {
    NativeAdBase adHelper = getShowingAdHelper();
    if (adHelper != null) {
      return adHelper.getAdInfo();
    }
    return null;
  }

  public void setViewBinder(ViewBinder binder) {
    // Stored so that getAdHelper hands it to every helper on later lookups, and applied now to the
    // preferred one.
    mViewBinder = binder;
    NativeAdBase adHelper = getShowingAdHelper();
    if (adHelper != null) {
      adHelper.setViewBinder(binder);
    }
  }

  public void showAd(ViewGroup parent) {
    MediationManager.instance.prepare();
    showAd(parent, null);
  }

  public void showAd(ViewGroup parent, String reserved) {
    NativeAdBase adHelper = getShowingAdHelper();
    // Kept even when null, in which case hidAd and destroyAd do nothing.
    showingAd = adHelper;
    if (adHelper != null) {
      adHelper.show(parent, reserved);
    }
  }

  public void hidAd() {
    final AdHideable adHelper = showingAd;
    if (adHelper != null) {
      adHelper.hide();
    }
  }

  public void setAdListener(NativeAdListener listener) {
    mAdListener = listener;
  }

  public boolean isReady() {
    return isReadyInternal();
  }

  public void destroyAd() {
    final AdController adHelper = showingAd;
    // Only a shown helper that is no longer ready is destroyed. Its cache entry and the other
    // cached helpers are left as they are.
    if (adHelper != null && !adHelper.isReady()) {
      showingAd.destroy();
    }
  }

  /**
   * Set extra parameters for Ad requesting
   * extra params will pass the Ad mediation
   *
   * @param key   The key of parameter
   * @param value The value of parameter
   */
  public void setExtraParameters(@NonNull String key, @Nullable String value) {
    mExtraParameterMap.put(key, value);
  }

  /**
   * Use default placement to apply the ad showing limitation
   *
   * @param time the display time
   */
  public void onClientShowingLimitation(@NonNull String time) {
    this.onClientShowingLimitation(null, time);
  }

  /**
   * Apply the ad showing limitation from client side
   *
   * @param placement The placement for specific ad using
   * @param time      the display time
   */
  public void onClientShowingLimitation(@Nullable String placement, @NonNull String time) {
     NativeAdBase adHelper = getShowingAdHelper();
     if (adHelper != null) {
       adHelper.applyShowingLimitation(AdFormat.NATIVE, placement, time);
     }
  }

  /**
   * Called by the internal listener when a result is forwarded; it only returns the state to IDLE.
   */
  public void updateLoadStatus() {
    loadStatus = LoadStatus.IDLE;
  }

  /**
   * These two states decide whether load results reach the app listener.
   */
  public enum LoadStatus {
    RUNNING,
    IDLE
  }
}
