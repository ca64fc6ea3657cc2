/*
 * Keeps one native ad manager per ad unit id and shows its cached ads in a caller's container. A
 * static map hands back the shared manager for an id. Its internal listener passes load, display,
 * click and close events to the inherited AdHelper handlers, and asks for a reload after all loads
 * fail or after a close. showAd takes a task from the ready list of mAdLoadManager, keeps it as
 * mShowingAd and renders it. After hidAd, the next showAd reuses that same task instead of taking
 * a new one, and isReady counts such a hidden task as ready.
 */
package com.adsdk.android.ads.nativead;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;

import com.adsdk.core.AbstractAdEventListener;
import com.adsdk.core.AdEventLogger;
import com.adsdk.core.AdHelper;
import com.adsdk.core.AdInfo2;
import com.adsdk.core.AdLog;
import com.adsdk.core.AdTaskBase;
import com.adsdk.core.AdUnitBaseConfig;
import com.adsdk.core.IdConfig;
import com.adsdk.core.NativeAdAdapter;
import com.adsdk.core.OxMaxNativeAd;
import com.adsdk.core.ReloadStrategy;
import com.adsdk.core.ViewAdTask;

import java.util.HashMap;

public class OxNativeAdManager extends AdHelper {
    private static final String TAG = "OxNativeAd";
    /**
     * Passed to each task that createOxAd builds, so a task keeps the binder that was set when it
     * was created; this is null until setViewBinder is called.
     */
    protected ViewBinder mViewBinder;
    /**
     * Set by hidAd and cleared by the next showAd; while it is true and mShowingAd is present,
     * showAd re-shows that task and isReady returns true.
     */
    private boolean mIsHideAd = false;
    /**
     * The task last taken from the ready list; it stays here after showing so that hidAd, a later
     * showAd and destroyAd can reach it.
     */
    protected ViewAdTask mShowingAd;

    public OxNativeAdManager(Activity activity, String adUnitId) {
        super(activity, adUnitId, "native");
        initAdListener();
    }

    public OxNativeAdManager(Activity activity,AdUnitBaseConfig baseConfig, String adUnitId) {
        super(activity,baseConfig,adUnitId, "native");
        initAdListener();
    }

    /**
     * Keyed by ad unit id and shared by every native manager, so an id maps to one instance until
     * removeFromAdHelpers drops it.
     */
    private static final HashMap<String, OxNativeAdManager> mAdHelpers = new HashMap<>(2);

    /**
     * Example: calls with id X from activity A and then from activity B return the same object,
     * which is now bound to B.
     */
    public static OxNativeAdManager createAd(Activity activity, String adUnitId) {
        OxNativeAdManager result = mAdHelpers.get(adUnitId);
        if (result != null) {
            result.updateActivity(activity);
            return result;
        } else {
            result = new OxNativeAdManager(activity, adUnitId);
            mAdHelpers.put(adUnitId, result);
            return result;
        }
    }
    /**
     * baseConfig is used only when no manager exists for the id yet, so a later call with another
     * config returns the old manager with only its activity updated.
     */
    public static OxNativeAdManager createAd(Activity activity,AdUnitBaseConfig baseConfig, String adUnitId) {
        OxNativeAdManager result = mAdHelpers.get(adUnitId);
        if (result != null) {
            result.updateActivity(activity);
            return result;
        } else {
            result = new OxNativeAdManager(activity,baseConfig, adUnitId);
            mAdHelpers.put(adUnitId, result);
            return result;
        }
    }

    public void initAdListener() {
        // Built in each constructor; every callback first hands off to the matching inherited
        // handler.
        mInternalAdListener = new AbstractAdEventListener() {
            @Override
            public void onAdLoaded(AdInfo2 adInfo) {
                setRetryAttempt();
                handleAdLoaded(adInfo);
            }

            @Override
            public void onAdLoadFailed(AdInfo2 adInfo, int loadCode, String msg) {
                handleAdLoadFailed(adInfo, loadCode, msg);
                //全部失败后重新加载
                if (isAllFailed) {
                    // With dynamic mode off, any all-failed result reloads; with it on, only a
                    // failure reported for the floor unit id reloads, and a null adInfo never
                    // does.
                    if (!isOpenDynamic() || (adInfo != null && adInfo.getUnitId().equals(getFloorID()))) {
                        reload(ReloadStrategy.ReloadType.FAIL_RELOAD);
                    }
                }
            }

            @Override
            public void onAdDisplayed(AdInfo2 adInfo) {
                handleAdDisplayed(adInfo);
            }

            @Override
            public void onAdDisplayFailed(AdInfo2 adInfo, int code, String msg) {
                handleAdDisplayFailed(adInfo, code, msg);
            }

            @Override
            public void onAdClicked(AdInfo2 adInfo) {
                handleAdClicked(adInfo);
            }

            @Override
            public void onAdClosed(AdInfo2 adInfo) {
                handleAdClosed(adInfo);
                //关闭后直接进行reload
                reload(ReloadStrategy.ReloadType.CLOSE_RELOAD);
            }
        };
    }

    public void loadAd() {
        loadAd(null);
    }

    @Override
    public void loadAd(String placeName) {
        super.loadAd(placeName);
    }

    @CallSuper
    @Override
    public void loadAdInternal(String placeName, boolean isClosedEvent) {
        super.loadAdInternal(placeName,isClosedEvent);
    }

    public void showAd(ViewGroup parent) {
        showAd(parent, null);
    }

    public void showAd(ViewGroup parent, String placeName) {
        AdLog.debug(TAG, "show ad for " + getAdUnitName());

        //这里看能否获取到缓存的视图，获取不到则重新渲染
        if (mIsHideAd && mShowingAd != null) {
            // This path skips interceptShow, the null-parent check and the ready list, so no new
            // cached ad is used and parent goes to showIn as given.
            mIsHideAd = false;
            mShowingAd.showIn(parent, placeName);
            return;
        }

        // A true result from the strategy ends the show here, before the container is checked.
        if (mOxStrategy.interceptShow(getOxPlacementParams(), null, isReady(), mAdListener, mInternalAdListener)) {
            return;
        }

        if (parent == null) {
            mOxStrategy.reportShowCheck("Ad Container Not Found", getOxPlacementParams(), isReady());
            return;
        }

        //每次都从缓存中取广告
        if (mAdLoadManager != null && !mAdLoadManager.getSortedReadyTasks().isEmpty()) {
            // The list is fetched again for each use rather than held in a local.
            AdLog.debug(TAG, "show start,cacheAds size is "
                    + mAdLoadManager.getSortedReadyTasks().size());
            mOxStrategy.reportShowCheck(null, getOxPlacementParams(), isReady());

            // remove(0) takes the head of the ready list, so each show uses up one cached ad and
            // isReady then sees one fewer.
            mShowingAd = (ViewAdTask) mAdLoadManager.getSortedReadyTasks().remove(0);
            // The show id is read from the placement params before onAdShow sets the place name on
            // them.
            mShowingAd.setShowId(getOxPlacementParams().getShowId());

            onAdShow(placeName, mShowingAd.getAdInfo());
            AdLog.debug(TAG, "show end,cacheAds size is "
                    + mAdLoadManager.getSortedReadyTasks().size() + ", Revenue ==" + mShowingAd.getRevenue()
                    + ", AdUnitId " + mShowingAd.getAdUnitId());
            mShowingAd.showIn(parent, placeName);
        } else {
            mOxStrategy.reportShowCheck("ad is null", getOxPlacementParams(), isReady());
        }
    }

    @Override
    public void onAdShow(String placeName, AdInfo2 adInfo) {
        // placeName is null when the one-argument showAd was used; it is stored on the shared
        // placement params that later events also use.
        getOxPlacementParams().setPlaceName(placeName);
        AdEventLogger.logAdShowing(getOxPlacementParams(), adInfo);
    }

    @CallSuper
    @Override
    public void destroyAd() {
        // Base cleanup runs first; clearing mShowingAd afterwards means a stale mIsHideAd flag can
        // no longer trigger the re-show path.
        super.destroyAd();
        if (mShowingAd != null) {
            mShowingAd.release();
            mShowingAd = null;
        }
    }

    @Override
    public void removeFromAdHelpers(String placementId) {
        // When the id maps to this manager, that key is removed; otherwise, including for a null
        // id, the values are scanned and the first entry holding this manager is removed.
        if (placementId != null && this == mAdHelpers.get(placementId)) {
            mAdHelpers.remove(placementId);
        } else {
            mAdHelpers.values().remove(this);
        }
    }

    public void setViewBinder(ViewBinder viewBinder) {
        mViewBinder = viewBinder;
    }

    public void setAdListener(NativeAdListener listener) {
        this.mAdListener = listener;
    }

    /**
     * 隐藏广告
     */
    public void hidAd() {

        // With no shown task, nothing changes; mShowingAd is kept so that showAd can put it back.
        if (mShowingAd != null) {
            mIsHideAd = true;
            mShowingAd.prepareView();
        }
    }

    @Override
    public void callAdLoadSuccess() {
        super.callAdLoadSuccess();
    }

    @Override
    public boolean isReady() {
        // Example: an empty ready list with a hidden task still held gives true, and showAd then
        // re-shows that task.
        boolean isCache = isReadyForCacheAd();
        return isCache || (mIsHideAd && mShowingAd != null);
    }

    @Override
    public AdTaskBase createOxAd(String placementId, IdConfig idConfig) {
        // isNotMaxAd false picks OxMaxNativeAd and true picks NativeAdAdapter; both get the same
        // params, the internal listener and the current mViewBinder.
        if (!isNotMaxAd()) {
            return new OxMaxNativeAd(getOxPlacementParams(), idConfig, mActivity
                    , mMaxExtraParameterMap, mInternalAdListener, mViewBinder);
        } else {
            return new NativeAdAdapter(getOxPlacementParams(), idConfig, mActivity
                    , mMaxExtraParameterMap, mInternalAdListener, mViewBinder);
        }
    }
}
