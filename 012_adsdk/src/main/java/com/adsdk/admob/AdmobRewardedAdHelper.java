/*
 * Loads AdMob rewarded ads by trying a list of ad unit ids in order, shows the loaded ad, and
 * forwards every load, show, reward, revenue and click event to both the event tracker and the
 * internal listener. loadAdInternal resets the position to -1 and calls requestAd, which moves to
 * the next id on the UI thread and hands the result to loadCallback. On failure, loadCallback
 * calls requestAd again until the last id has been tried. On success, it stores the ad in
 * rewardedAd and attaches paidEventListener and fullScreenCallback to it. showAd is gated by a
 * restriction check, isReady and a memory limit, and dismissal, show failure and destroyAd each
 * clear rewardedAd.
 */
package com.adsdk.admob;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.rewarded.AdReward;
import com.adsdk.android.ads.rewarded.OxRewardedAdHelper;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

/**
 * AdmobRewardedAdHelper 用于请求Admob激励广告。
 */
public class AdmobRewardedAdHelper extends OxRewardedAdHelper {

    /**
     * The loaded ad, which isReady treats as ready whenever it is non-null; it is set in
     * onAdLoaded and set back to null on load failure, dismissal, show failure and destroyAd.
     */
    public RewardedAd rewardedAd;

    /**
     * Pending delayed show calls are posted here, so destroyAd can drop them all with
     * removeCallbacksAndMessages(null).
     */
    private final Handler mShowHandler = new Handler(Looper.getMainLooper());

    public AdmobRewardedAdHelper(Activity activity, String placement) {
        super(activity, placement);
    }

    @Override
    public void loadAdInternal(String placement, boolean showOnSuccess) {
        if (mActivity == null) return;
        isReturn = false;
        this.placement = placement;
        // Starts at -1 because requestAd increments before indexing, so the first request uses
        // index 0.
        layers = -1;
        super.loadAdInternal(placement, showOnSuccess);
        AdLogger.log("Request AdmobRewardedAdHelper ，" + placement + ", mAdUnitIds : " + mAdUnitIds.toString());
        requestAd();
    }

    // Requests the next ad unit in the waterfall.
    public final void requestAd() {
        mActivity.runOnUiThread(() -> {
            // With no ids, one load failure with an empty code and the message "No ad unit id" is
            // reported, isAllFailed is set, and no load is started.
            if (mAdUnitIds.isEmpty()) {
                isAllFailed = true;
                if (mInternalAdListener != null) {
                    mInternalAdListener.onAdLoadFailed(adUnitId, "", "No ad unit id", placement,
                            getDuration(mRequestTimestamp));
                }
                return;
            }
            AdRequest adRequest = new AdRequest.Builder().build();
            layers++;
            // True only when the index just chosen is the last one; with three ids, layers 0 and 1
            // give false and layer 2 gives true.
            isAllFailed = !mAdUnitIds.isEmpty() && layers == (mAdUnitIds.size() - 1);
            adUnitId = mAdUnitIds.get(layers);
            AdLogger.log("Request AdmobRewardedAdHelper frequency " + layers + ", id = " + adUnitId);
            AdEventUtil.trackAdAdapterRequestEvent("rewarded", getPlacementName(), placement, layers, mTag);
            // The outcome comes back through loadCallback, which either stores the ad or requests
            // the next id.
            RewardedAd.load(mActivity, adUnitId, adRequest, loadCallback);
        });
    }

    /**
     * The network name is the mediation adapter class name when a loaded ad with response info
     * exists, otherwise null.
     */
    public final void notifyShowFailed(String showPlacement, String reason) {
        if (mInternalAdListener != null) {
            ResponseInfo info = rewardedAd == null ? null : rewardedAd.getResponseInfo();
            String networkName = info == null ? null : info.getMediationAdapterClassName();
            mInternalAdListener.onAdDisplayFailed(adUnitId, reason, showPlacement, null, networkName, null, 0, null,
                    getDuration(mRequestTimestamp));
        }
    }

    @Override
    public void callAdLoadSuccess() {
    }

    @Override
    public void showAd() {
        showAd(null);
    }

    @Override
    public void showAd(String showPlacement) {
        // This check runs before the activity null check and outside the UI thread, and it ends
        // the call through callShowRestrict.
        if (AdRestrictManager.getInstance().isRestricted("rewarded")) {
            AdLogger.log("show ad Restrict " + adUnitId);
            callShowRestrict();
            return;
        }
        if (mActivity == null) return;
        mActivity.runOnUiThread(() -> {
            // The not-ready path reports the failure both to the listener and through
            // clientInvokingShowAd, while the memory-limit path below tracks an event and reports
            // only to the listener.
            if (!isReady()) {
                notifyShowFailed(showPlacement, "Ad Not Ready");
                clientInvokingShowAd(showPlacement, "Ad Not Ready");
                return;
            }
            if (OxRemoteConfigHelper.isMemoryLimitReached("rewarded")) {
                AdEventUtil.trackAdMemoryLimitedEvent("rewarded", adUnitId, showPlacement, mTag);
                notifyShowFailed(showPlacement, "Memory limit reached");
                return;
            }
            // A null reason here marks the show as allowed before the delayed show is queued.
            clientInvokingShowAd(showPlacement, null);
            super.showAd(showPlacement);
            // mShowHandler is bound to the main looper, so show() runs on the UI thread.
            mShowHandler.postDelayed(() -> {
                // Checked again because destroyAd or a dismissal callback can clear the ad during
                // the 100 ms delay.
                if (rewardedAd != null) {
                    rewardedAd.show(mActivity, rewardItem -> {
                        // Runs when the user earns the reward. The RewardItem amount and type
                        // become the AdReward amount and label. Tracking uses the showPlacement
                        // argument, while the listener receives mShowPlacement.
                        ResponseInfo responseInfo = rewardedAd == null ? null : rewardedAd.getResponseInfo();
                        String networkName = responseInfo == null ? null : responseInfo.getMediationAdapterClassName();
                        AdEventUtil.trackAdAdapterGottenCredit("rewarded", adUnitId, showPlacement,
                                null,
                                networkName,
                                null, 0, null, 0, mTag, mTag);
                        if (mInternalAdListener != null) {
                            AdReward reward = new AdReward();
                            reward.setAmount(rewardItem.getAmount());
                            reward.setLabel(rewardItem.getType());
                            mInternalAdListener.onReward(reward, adUnitId,
                                    mShowPlacement, networkName,
                                    null, 0, null, 0);
                        }
                    });
                }
            }, 100);
        });
    }

    @Override
    public void destroyAd() {
        // Clearing the ad before removing callbacks means a queued show that still runs would find
        // rewardedAd null and do nothing.
        rewardedAd = null;
        mShowHandler.removeCallbacksAndMessages(null);
        super.destroyAd();
    }

    @Override
    public boolean isReady() {
        return rewardedAd != null;
    }

    public final RewardedAdLoadCallback loadCallback = new RewardedAdLoadCallback() {
        @Override
        public void onAdLoaded(RewardedAd ad) {
            // The two callbacks are attached as soon as the ad arrives, so impressions, revenue
            // and clicks from this ad reach the helper.
            rewardedAd = ad;
            rewardedAd.setFullScreenContentCallback(fullScreenCallback);
            rewardedAd.setOnPaidEventListener(paidEventListener);
            ResponseInfo info = rewardedAd.getResponseInfo();
            // 广告加载成功和 load 上报保持一致的adapter
            mNetworkName = info.getMediationAdapterClassName();
            AdEventUtil.trackAdAdapterLoadedEvent("rewarded", adUnitId, placement,
                    getDuration(mRequestTimestamp), null,
                    mNetworkName, null, 0, 0, null, 0, mTag);
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdLoaded(adUnitId, placement, getDuration(mRequestTimestamp), null,
                        mNetworkName, null, 0, 0L, null, 0.0);
            }
        }

        @Override
        public void onAdFailedToLoad(LoadAdError adError) {
            // Each failed id is tracked and reported on its own; the next id is requested only
            // while one remains, so with three ids a failure at layer 2 ends the sequence.
            rewardedAd = null;
            AdEventUtil.trackAdAdapterLoadFailedEvent("rewarded", adUnitId, placement, adError.getMessage(), getDuration(mRequestTimestamp), mTag);
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdLoadFailed(adUnitId, adError.getCode() + "", adError.getMessage(), placement,
                        getDuration(mRequestTimestamp));
            }

            if (layers < mAdUnitIds.size() - 1) {
                requestAd();
            }
        }
    };
    public final OnPaidEventListener paidEventListener = new OnPaidEventListener() {
        @Override
        public void onPaidEvent(AdValue adValue) {
            // Stays "unknown" when revenue is reported after the ad reference has been cleared.
            String networkName = "unknown";
            if (rewardedAd != null)
                networkName = rewardedAd.getResponseInfo().getMediationAdapterClassName();
            AdEventUtil.logAdmobImpressionRevenue(adUnitId, "rewarded",
                    networkName, adValue, mShowPlacement, mTag, mTag);
        }
    };
    public final FullScreenContentCallback fullScreenCallback = new FullScreenContentCallback() {
        @Override
        public void onAdShowedFullScreenContent() {
            // The impression is tracked against the load placement, while the listener gets
            // mShowPlacement.
            String networkName = rewardedAd.getResponseInfo().getMediationAdapterClassName();
            AdEventUtil.trackAdAdapterImpressionEvent("rewarded", adUnitId, placement,
                    null, networkName,
                    null, 0, 0L, null, 0, mTag, mTag);
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdDisplayed(adUnitId, mShowPlacement, null, networkName,
                        null, 0, 0L, null, 0.0);
            }
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            // The network name is read before rewardedAd is cleared at the end of this method. The
            // close duration is measured from mShowingTimestamp.
            String networkName = rewardedAd == null ? null : rewardedAd.getResponseInfo().getMediationAdapterClassName();
            AdEventUtil.trackAdAdapterCloseEvent("rewarded", adUnitId, placement,
                    null, networkName,
                    null, 0, 0, null, 0, getDuration(mShowingTimestamp), mTag, mTag);
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdHidden(adUnitId, mShowPlacement, null, networkName,
                        null, 0, 0L, null, 0.0,
                        getDuration(mShowingTimestamp));
            }
            rewardedAd = null;
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            // The failure duration is measured from mRequestTimestamp, not from the show time.
            String networkName = rewardedAd.getResponseInfo().getMediationAdapterClassName();
            AdEventUtil.trackAdAdapterShowFailedEvent("rewarded", adUnitId, placement, null,
                    networkName, null, 0,
                    null, adError.getMessage(),
                    getDuration(mRequestTimestamp), mTag, mTag);
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdDisplayFailed(adUnitId, adError.getMessage(), mShowPlacement, null,
                        networkName, null, 0,
                        null, getDuration(mRequestTimestamp));
            }
            rewardedAd = null;
            // With reload enabled, this sets the display-failed flag and restarts the whole
            // sequence from the first id with showOnSuccess true.
            if (mReload) {
                mIsReloadingInDisplayFailed = true;
                loadAdInternal(placement, true);
            }
        }

        @Override
        public void onAdClicked() {
            // The inherited callback runs first, then the click is tracked and forwarded with the
            // current show placement.
            super.onAdClicked();
            String networkName = rewardedAd.getResponseInfo().getMediationAdapterClassName();
            AdEventUtil.trackAdAdapterClickEvent("rewarded", adUnitId, placement, null,
                    networkName,
                    null, 0, null,
                    0, mTag, mTag);
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdClicked(adUnitId, mShowPlacement, null, networkName,
                        null, 0, null, 0.0);
            }
        }
    };
}
