/*
 * Adapts a Google Mobile Ads rewarded ad to the mediation rewarded interface, following the same
 * load-then-show sequence as the interstitial adapter. loadAd checks the placement id, fails with
 * code 101 when it is empty, and otherwise requests a RewardedAd. On success it stores the ad and
 * the MediationRewardedAdCallback that onSuccess returns. showAd attaches a full-screen listener
 * that forwards open, close, impression, click and show-failure events to that callback. It then
 * shows the ad on an Activity, and the earned reward is passed on to the same callback.
 */
package com.adsdk.core

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

class AdmobRewardedAd constructor(
    private val adConfiguration: MediationRewardedAdConfiguration,
    private val adLoadCallback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
): MediationRewardedAd {

    /**
     * Present only between a successful load and dismissal or a show failure; showAd needs it to
     * be non-null.
     */
    private var rewardedAd: RewardedAd? = null
    /**
     * Assigned from the value onSuccess returns, so events and rewards are forwarded only after a
     * successful load.
     */
    private var callback: MediationRewardedAdCallback? = null

    private val context: Context
        get() = adConfiguration.context
    private val placementId: String
        get() = adConfiguration.getPlacementId()

    fun loadAd() {
        // For example, a "parameter" value that is not valid JSON makes getPlacementId return "",
        // so no request is sent and error 101 is reported.
        if (TextUtils.isEmpty(placementId)) {
            val adError = createAdError(
                101,
                "Failed to load interstitial ad from Admob. Missing or invalid Placement ID."
            )
            Log.e("AdmobMediationAdapter", adError.toString())
            adLoadCallback.onFailure(adError)
            return
        }

        val adRequest = AdRequest.Builder().build()
        RewardedAd.load(context, placementId, adRequest, object : RewardedAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                // Handle the error.
                Log.d("AdmobMediationAdapter", adError.toString())
                // Clears any earlier ad so that a later showAd does nothing.
                rewardedAd = null
                adLoadCallback.onFailure(adError)
            }

            override fun onAdLoaded(ad: RewardedAd) {
                Log.d("AdmobMediationAdapter", "Ad was loaded.")
                rewardedAd = ad
                // The returned callback becomes the only path for show events and rewards.
                callback = adLoadCallback.onSuccess(this@AdmobRewardedAd)
            }
        })
    }

    override fun showAd(context: Context) {
        // Attached on each show and replaces the previous listener; skipped entirely when no ad is
        // loaded.
        rewardedAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdClicked() {
                // Called when a click is recorded for an ad.
                Log.d("AdmobMediationAdapter", "Ad was clicked.")
                callback?.reportAdClicked()
            }

            override fun onAdDismissedFullScreenContent() {
                // Called when ad is dismissed.
                Log.d("AdmobMediationAdapter", "Ad dismissed fullscreen content.")
                // Dropping the ad after dismissal means a second showAd call logs that the ad is
                // not ready instead of showing it again.
                rewardedAd = null
                callback?.onAdClosed()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                // Called when ad fails to show.
                Log.e("AdmobMediationAdapter", "Ad failed to show fullscreen content.")
                rewardedAd = null
                callback?.onAdFailedToShow(adError)
            }

            override fun onAdImpression() {
                // Called when an impression is recorded for an ad.
                Log.d("AdmobMediationAdapter", "Ad recorded an impression.")
                callback?.reportAdImpression()
            }

            override fun onAdShowedFullScreenContent() {
                // Called when ad is shown.
                Log.d("AdmobMediationAdapter", "Ad showed fullscreen content.")
                callback?.onAdOpened()
            }
        }

        // A non-Activity Context or a missing ad skips showing, and no callback is reported to the
        // mediation layer.
        if (rewardedAd != null && context is Activity) {
            // The SDK calls this lambda when the user earns the reward, which is separate from the
            // full-screen events above.
            rewardedAd?.show(context) { rewardItem ->
                handleUserEarnedReward(rewardItem)
            }
        } else {
            Log.d("TAG", "The interstitial ad wasn't ready yet.")
        }
    }

    /**
     * Forwards the RewardItem given by the show call to the mediation callback without changing
     * it.
     */
    private fun handleUserEarnedReward(reward: RewardItem) {
        // Handle the reward.
        Log.d("AdmobMediationAdapter", "User earned reward.")
        callback?.onUserEarnedReward(reward)
    }
}
