/*
 * Manages MREC ads rendered into a caller's ViewGroup, and createAd reuses one manager per key.
 * The base helper loads ads through createOxAd and hands the resulting controller back through
 * onBackOxAd, where it becomes mShowingAd. showAd stores the container and placement and raises
 * mShouldShow, so a later onAdLoaded repeats the show until hidAd or destroyAd clears the flag.
 * mAutoRefresh decides whether the showing controller gets onLoadSuccess or onClosed, both when a
 * controller arrives and when refresh is toggled.
 */
package com.adsdk.android.ads.mrec;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;

import com.adsdk.core.AdEventLogger;
import com.adsdk.core.AdHelper;
import com.adsdk.core.AdInfo2;
import com.adsdk.core.AdLog;
import com.adsdk.core.AdTaskBase;
import com.adsdk.core.AdmobMrecAd;
import com.adsdk.core.BaseNativeAdController;
import com.adsdk.core.FullscreenAdListener;
import com.adsdk.core.IdConfig;
import com.adsdk.core.MaxMrecAd;
import com.adsdk.android.ads.base.IBannerAd;

import java.util.HashMap;

public class OxMrecAdManager extends AdHelper implements IBannerAd {

    private static final String TAG = "OxMrecAd";

    protected BaseNativeAdController mShowingAd;

    /**
     * Listener passed to every ad task created here. It updates mIsReady, forwards events to the
     * base handle* methods, and relays expand and collapse only to an MrecAdListener.
     */
    protected FullscreenAdListener mInternalAdListener;
    /**
     * True after the last load succeeded and false after a failure. isReady returns it directly.
     */
    protected volatile boolean mIsReady;
    private boolean mAutoRefresh = true;


    private static final HashMap<String, OxMrecAdManager> mAdHelpers = new HashMap<>(2);

    private ViewGroup mAdContainer;
    private String mShowPlacement;
    /**
     * Pending-show flag: while it is true, each successful load renders into mAdContainer with
     * mShowPlacement.
     */
    private boolean mShouldShow = false;

    public OxMrecAdManager(Activity activity, String placement) {
        super(activity, placement, "mrec");
        initAdListener();
    }

    public static OxMrecAdManager createAd(Activity activity, String placement) {
        OxMrecAdManager helper = mAdHelpers.get(placement);
        if (helper != null) {
            helper.updateActivity(activity);
            return helper;
        }
        helper  = new OxMrecAdManager(activity, placement);
        mAdHelpers.put(placement, helper);
        return helper;
    }

    /**
     * Does nothing until a controller has been handed back. After that, it applies the current
     * refresh setting to the controller.
     */
    private void tryRefreshAd() {
        if (mShowingAd == null) {
            return;
        }
        if (mAutoRefresh) {
            mShowingAd.onLoadSuccess();
        } else {
            mShowingAd.onClosed();
        }
    }

    public void initAdListener() {

        mInternalAdListener = new FullscreenAdListener() {
            @Override
            public void onAdLoaded(AdInfo2 info) {
                mIsReady = true;
                handleAdLoaded(info);
                // showAd sets mShouldShow again, so every later load renders again into the stored
                // container until the flag is cleared.
                if (mShouldShow) {
                    showAd(mAdContainer,mShowPlacement);
                }
            }

            @Override
            public void onAdLoadFailed(AdInfo2 info, int errorCode, String errorMessage) {
                mIsReady = false;
                handleAdLoadFailed(info, errorCode, errorMessage);
            }

            @Override
            public void onAdDisplayed(AdInfo2 info) {
                handleAdDisplayed(info);
            }

            @Override
            public void onAdDisplayFailed(AdInfo2 info, int errorCode, String errorMessage) {
                handleAdDisplayFailed(info, errorCode, errorMessage);
            }

            @Override
            public void onAdClicked(AdInfo2 info) {
                handleAdClicked(info);
            }

            @Override
            public void onAdHidden(AdInfo2 info) {
                handleAdClosed(info);
            }

            @Override
            public void onAdExpanded() {
                if (mAdListener != null && mAdListener instanceof MrecAdListener) {
                    ((MrecAdListener)mAdListener).onAdExpanded();
                }
            }

            @Override
            public void onAdCollapsed() {
                if (mAdListener != null && mAdListener instanceof MrecAdListener) {
                    ((MrecAdListener)mAdListener).onAdCollapsed();
                }
            }
        };
    }

    public void loadAd() {
        loadAd(null);
    }

    @Override
    public void loadAd(String placement) {
        super.loadAd(placement);
    }

    @Override
    @CallSuper
    public void loadAdInternal(String placement,boolean isRetry) {
        super.loadAdInternal(placement,isRetry);
    }

    @Override
    public void callAdLoadSuccess() {
        // Replays success through the internal listener with the showing controller's metrics.
        // This way mIsReady and a pending show are handled as for a fresh load. Nothing happens
        // when there is no controller.
        if (mInternalAdListener != null && mShowingAd != null) {
            mInternalAdListener.onAdLoaded(mShowingAd.getMetrics2());

        }
    }


    @Override
    public void showAd(ViewGroup container) {
        showAd(container,null);
    }

    @Override
    public void showAd(ViewGroup container,String placement) {
        AdLog.debug(TAG,"show ad for " + getAdUnitName());
        mAdContainer = container;
        mShowPlacement = placement;

        // The request is recorded before the checks below, so when no controller exists yet,
        // onAdLoaded retries the show.
        mShouldShow = true;
        tryRefreshAd();

        // A null container is reported with a reason and stops here. Otherwise readiness is
        // reported with no reason before the controller check.
        if (container == null) {
            mOxStrategy.reportNotReady("Ad Container Not Found",getOxPlacementParams(),isReady());
            return;
        }
        mOxStrategy.reportNotReady(null,getOxPlacementParams(),isReady());
        if (mShowingAd == null) {
            return;
        }
        mShowingAd.canAttach(getOxPlacementParams().getAttachOption());
        onAdShow(placement,mShowingAd.getMetrics2());
        AdLog.debug(TAG,"show end, Revenue: " +  mShowingAd.getRevenue() + ", AdUnitId: " + mShowingAd.getAdUnitId());
        mShowingAd.render(container,placement);
    }

    @Override
    public void onAdShow(String placement,AdInfo2 info) {
        getOxPlacementParams().setShowPlacement(placement);
        AdEventLogger.logAdShowing(getOxPlacementParams(), info);
    }




    @Override
    @CallSuper
    public void destroyAd() {
        super.destroyAd();
        // Clearing the flag and releasing the controller stop a later load from rendering into the
        // old container.
        mShouldShow = false;
        if (mShowingAd != null) {
            mShowingAd.release();
            mShowingAd = null;
        }
    }

    @Override
    public void removeFromAdHelpers(String adUnitId) {
        // Same removal rule as the interstitial manager: by key if the key still maps here,
        // otherwise one entry whose value is this instance.
        if (adUnitId != null && this == mAdHelpers.get(adUnitId)) {
            mAdHelpers.remove(adUnitId);
        } else {
            mAdHelpers.values().remove(this);

        }
    }


    public void setAdListener(MrecAdListener adListener) {
        mAdListener = adListener;
    }


    @Override
    public boolean isReady() {
        return mIsReady;
    }

    @Override
    public void stopAutoRefresh() {
        mAutoRefresh = false;
        if (mShowingAd != null) {
            mShowingAd.onClosed();
        }
    }

    @Override
    public void startAutoRefresh() {
        mAutoRefresh = true;
        if (mShowingAd != null) {
            mShowingAd.onLoadSuccess();
        }
    }

    @Override
    public void hidAd() {
        // Clears the pending show so later loads do not render, then calls onShown on the
        // controller.
        mShouldShow = false;
        if (mShowingAd != null) {
            mShowingAd.onShown();
        }
    }

    @Override
    public void onBackOxAd(AdTaskBase ad) {
        // Only BaseNativeAdController tasks are kept. Other task types are ignored and leave the
        // current controller in place.
        if (ad instanceof BaseNativeAdController) {
            mShowingAd = (BaseNativeAdController) ad;
            tryRefreshAd();
        }
    }

    @Override
    public AdTaskBase createOxAd(String placement, IdConfig config) {
        // Max tasks receive the refresh flag as it stands at creation. Admob tasks do not take it.
        if (!isNotMaxAd()) {
            return new MaxMrecAd(getOxPlacementParams(), config, mActivity, mMaxExtraParameterMap, mInternalAdListener,mAutoRefresh);
        }
        return new AdmobMrecAd(getOxPlacementParams(), config, mActivity, mMaxExtraParameterMap, mInternalAdListener);
    }
}
