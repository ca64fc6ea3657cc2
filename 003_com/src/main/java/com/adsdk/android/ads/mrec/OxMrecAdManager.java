/*
 * Runs MREC ads per placement on top of AdHelper and caches one manager per placement in a static
 * map. The ad handed back through onBackOxAd becomes mShowingAd, and showAd places it into a
 * caller's container. showAd saves the container and placement and sets mShouldShow, so an ad that
 * is not ready yet is shown by a later onAdLoaded, which repeats showAd with the saved values. The
 * auto-refresh choice lives in mAutoRefresh and is pushed to the showing ad and to newly created
 * OxMaxMrecAd instances. hidAd, cancelShow and destroyAd clear the pending-show flag; cancelShow
 * and destroyAd also destroy and drop the showing ad.
 */
package com.adsdk.android.ads.mrec;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;

import com.adsdk.core.AbstractAd;
import com.adsdk.core.AdEventParams;
import com.adsdk.core.AdEvents;
import com.adsdk.core.AdFormat;
import com.adsdk.core.AdHelper;
import com.adsdk.core.ContainerAdBase;
import com.adsdk.core.IdConfig;
import com.adsdk.core.Logger;
import com.adsdk.core.SegmentListener;
import com.adsdk.android.ads.base.IBannerAd;
import com.prilaren.ads.adapter.max.mrec.OxMaxMrecAd;

import java.util.HashMap;

public class OxMrecAdManager extends AdHelper implements IBannerAd {
    private static final String TAG = "OxMrecAd";
    private final static HashMap<String, OxMrecAdManager> mAdHelpers = new HashMap<>(2);

    private ViewGroup mAdContainer;
    /**
     * Set to true by showAd and to false by hidAd, cancelShow and destroyAd. While it is true,
     * each onAdLoaded runs showAd again.
     */
    private boolean mShouldShow = false;
    private String mShowPlacement;
    /**
     * Defaults to true, so ads refresh unless stopAutoRefresh has been called.
     */
    private boolean mAutoRefresh = true;
    /**
     * Written by the load callbacks and cancelShow/destroyAd and read by isReady; volatile so a
     * read on another thread sees the latest write.
     */
    protected volatile boolean mIsReady;

    /**
     * Set by onBackOxAd and cleared by cancelShow and destroyAd.
     */
    protected ContainerAdBase mShowingAd;

    public static OxMrecAdManager createAd(Context context, String placement) {
        OxMrecAdManager helper = mAdHelpers.get(placement);
        if (helper != null) {
            return helper;
        } else {
            helper = new OxMrecAdManager(context, placement);
            mAdHelpers.put(placement, helper);
            return helper;
        }
    }

    public OxMrecAdManager(Context context, String placement) {
        super(context, placement, AdFormat.MREC.getPrilaRenCase());
        initAdListener();
    }

    /**
     * Applies the stored refresh choice to the current ad and does nothing while no ad has been
     * handed back.
     */
    private void tryRefreshAd() {
        if (mShowingAd == null) {
            return;
        }

        if (mAutoRefresh) {
            mShowingAd.startAutoRefresh();
        } else {
            mShowingAd.stopAutoRefresh();
        }
    }

    public void initAdListener() {
        mInternalAdListener = new SegmentListener() {

            @Override
            public void onAdLoaded(AdEventParams params) {
                mIsReady = true;
                handleAdLoaded(params);

                // Example: showAd(container, "p") before the ad is ready reports "Ad Not Ready"
                // but leaves mShouldShow true. When the load completes, this line shows the ad in
                // that container for "p". The flag is not cleared afterwards, so later loads show
                // again.
                if (mShouldShow) {
                    showAd(mAdContainer, mShowPlacement);
                }
            }

            @Override
            public void onAdLoadFailed(AdEventParams params, int errorCode, String errorMessage) {
                mIsReady = false;
                handleAdLoadFailed(params, errorCode, errorMessage);
            }

            @Override
            public void onAdImpression(AdEventParams params) {
                handleAdDisplayed(params);
            }

            @Override
            public void onAdShowFailed(AdEventParams params, int errorCode, String errorMessage) {
                handleAdDisplayFailed(params, errorCode, errorMessage);
            }

            @Override
            public void onAdClicked(AdEventParams params) {
                handleAdClicked(params);
            }

            @Override
            public void onAdClosed(AdEventParams params) {
                handleAdClosed(params);
            }
        };
    }

    public void loadAd() {
        loadAd(null);
    }

    @Override
    public void loadAd(String activityPlacement) {
        super.loadAd(activityPlacement);
    }

    @CallSuper
    @Override
    public void loadAdInternal(String activityPlacement, boolean isFirstLoad) {
        super.loadAdInternal(activityPlacement, isFirstLoad);
    }

    @Override
    public void callAdLoadSuccess() {
        // Reports success by feeding the showing ad's params through the internal listener, so
        // mIsReady, handleAdLoaded and the pending-show logic run as for a real load. Nothing
        // happens while no ad is held.
        if (mInternalAdListener != null && mShowingAd != null) {
            mInternalAdListener.onAdLoaded(mShowingAd.getAdEventParams());
        }
    }

    @Override
    public void showAd(ViewGroup adContainer) {
        showAd(adContainer, null);
    }

    @Override
    public void showAd(ViewGroup adContainer, final String placement) {
        Logger.log(TAG, "show ad for " + this.getAdUnitName());

        // These are stored before the null and readiness checks, so a show that fails now is still
        // remembered for the next load.
        mAdContainer = adContainer;
        mShowPlacement = placement;
        mShouldShow = true;
        tryRefreshAd();

        if (adContainer == null) {
            String reason = "Ad Container Not Found";
            // A missing container is reported as a failed show, together with this manager's
            // readiness flag.
            mOxStrategy.handleShowResult(reason, this.getOxPlacementParams(), this.isReady());
        } else {
            // Readiness is checked on the showing ad itself, not on mIsReady.
            if (mShowingAd != null && mShowingAd.isReady()) {
                mOxStrategy.handleShowResult(null, this.getOxPlacementParams(), true);
                mShowingAd.setAdTag(this.getOxPlacementParams().getLastLoadTime());
                // The showing event is logged before the ad is attached to the container.
                onAdShow(placement, mShowingAd.getAdEventParams());

                Logger.log(TAG, "show end, Revenue: " + mShowingAd.getRevenue() + ", AdUnitId: " + mShowingAd.getAdUnitId());
                mShowingAd.showAd(adContainer, placement);
            } else {
                String reason = "Ad Not Ready";
                mOxStrategy.handleShowResult(reason, this.getOxPlacementParams(), this.isReady());
            }
        }
    }

    public void onAdShow(String placement, AdEventParams params) {
        // The placement, possibly null, is stored as extra info so the logged event carries it.
        this.getOxPlacementParams().setExtraInfo(placement);

        AdEvents.logAdShowing(this.getOxPlacementParams(), params);
    }

    @Override
    public void cancelShow() {
        // Cleared first so that a load callback arriving later does not show the ad again.
        mShouldShow = false;
        if (mShowingAd != null) {
            mShowingAd.hidAd();
        }

        if (mShowingAd != null) {
            // The ad is hidden above, then destroyed and dropped; the next show needs a new ad
            // from onBackOxAd.
            mShowingAd.destroyAd();
            mShowingAd = null;
        }
        // Resetting these keeps isReady false and forgets the container until the next load and
        // show.
        mIsReady = false;
        mAdContainer = null;
        mShowPlacement = null;
        Logger.log(TAG, "Cancel show and destroy ad for " + this.getAdUnitName());
    }

    @CallSuper
    @Override
    public void destroyAd() {
        // The base cleanup runs first, then this class's local state is reset.
        super.destroyAd();

        mShouldShow = false;
        mIsReady = false;
        if (mShowingAd != null) {
            mShowingAd.destroyAd();
            mShowingAd = null;
        }
    }

    @Override
    public void removeFromAdHelpers(String placement) {
        // Same removal rule as the interstitial manager: by key when the placement maps to this
        // instance, otherwise by searching the values.
        if (placement != null && this == mAdHelpers.get(placement)) {
            mAdHelpers.remove(placement);
        } else {
            mAdHelpers.values().remove(this);
        }
    }

    /**
     * Setup Ad Listener, {@link MrecAdListener}
     *
     * @param mrecAdListener
     */
    public void setAdListener(MrecAdListener mrecAdListener) {
        mAdListener = mrecAdListener;
    }

    @Override
    public boolean isReady() {
        // Reflects the last load callback or reset, not the showing ad's own state.
        return mIsReady;
    }

    @Override
    public void stopAutoRefresh() {
        // The choice is stored even when no ad is held; tryRefreshAd and createOxAd apply it to
        // later ads.
        mAutoRefresh = false;

        if (mShowingAd != null) {
            mShowingAd.stopAutoRefresh();
        }
    }

    @Override
    public void startAutoRefresh() {
        mAutoRefresh = true;

        if (mShowingAd != null) {
            mShowingAd.startAutoRefresh();
        }
    }

    @Override
    public void hidAd() {
        // Unlike cancelShow, this keeps the ad, container and readiness, so the ad can be shown
        // again without reloading.
        mShouldShow = false;
        if (mShowingAd != null) {
            mShowingAd.hidAd();
        }
    }

    @Override
    public void onBackOxAd(AbstractAd backAd) {
        // Ads of any other type are ignored, and mShowingAd stays as it was.
        if (backAd instanceof ContainerAdBase) {
            mShowingAd = (ContainerAdBase) backAd;
            tryRefreshAd();
        }
    }

    @Override
    public AbstractAd createOxAd(String className, IdConfig idConfig) {
        AbstractAd ad = super.createOxAd(className, idConfig);
        // Only OxMaxMrecAd receives the flag at creation; a ContainerAdBase picks it up through
        // tryRefreshAd once it is handed back.
        if (ad instanceof OxMaxMrecAd) {
            ((OxMaxMrecAd) ad).setAutoRefresh(mAutoRefresh);
        }

        return ad;
    }
}
