/*
 * Adapts a Google Mobile Ads rewarded ad to the mediation rewarded-ad interface, reading its ad
 * unit key from the mediation server parameters. Call loadAd first: it loads a RewardedAd and, on
 * success, keeps the ad and the callback that the mediation layer's onSuccess returns. showAd then
 * installs a FullScreenContentCallback that forwards click, impression, open, close and
 * show-failure events to that callback, and shows the ad with a reward listener. Closing the ad or
 * failing to show it clears the stored ad, so each display needs a new load.
 */
package com.adsdk.core

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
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

@SuppressLint("LongLogTag")
class AdmobRewardedAdapter internal constructor(
    private val adConfiguration: MediationRewardedAdConfiguration,
    private val adLoadCallback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
) : MediationRewardedAd {
    /**
     * Stays null until a load succeeds, so every forwarding path checks it and drops the event
     * when there is no callback.
     */
    private var rewardedCallback: MediationRewardedAdCallback? = null
    /**
     * Set when a load succeeds and cleared when a load fails, the ad is dismissed or the ad fails
     * to show. Once cleared, showAd only logs until loadAd succeeds again.
     */
    private var rewardedAd: RewardedAd? = null

    internal fun loadAd() {
        val sdkKey = sdkKey
        // A null or empty key fails the load at once with code -1 and an empty domain, without
        // calling the ads SDK.
        if (sdkKey.isNullOrEmpty()) {
            val errorMessage = "Failed to load interstitial ad from Admob. Missing or invalid Placement ID."
            val adError = AdError(-1, errorMessage, "")
            Log.e("AdmobMediationAdapter", adError.toString())
            adLoadCallback.onFailure(adError)
            return
        }
        val adRequest = AdRequest.Builder().build()

        // Loads with the configuration's context, not the context later passed to showAd.
        RewardedAd.load(context, sdkKey, adRequest, object : RewardedAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                Log.d("AdmobMediationAdapter", adError.toString())
                rewardedAd = null
                adLoadCallback.onFailure(adError)
            }

            override fun onAdLoaded(rewardedAd: RewardedAd) {
                Log.d("AdmobMediationAdapter", "Ad was loaded.")
                this@AdmobRewardedAdapter.rewardedAd = rewardedAd
                // The returned callback is the only route for later ad events and rewards, so it
                // is kept for showAd's listeners.
                rewardedCallback = adLoadCallback.onSuccess(this@AdmobRewardedAdapter)
            }
        })
    }

    override fun showAd(context: Context) {
        // Installed before show() so the open and impression events raised during showing are
        // forwarded. When no ad is loaded, the safe call skips this assignment.
        rewardedAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdClicked() {
                // Called when a click is recorded for an ad.
                Log.d("AdmobMediationAdapter", "Ad was clicked.")
                if (rewardedCallback != null) {
                    rewardedCallback!!.reportAdClicked()
                }
            }

            override fun onAdDismissedFullScreenContent() {
                // Called when ad is dismissed.
                Log.d("AdmobMediationAdapter", "Ad dismissed fullscreen content.")
                // Dropping the reference after dismissal means the same ad can't be shown again.
                rewardedAd = null
                if (rewardedCallback != null) {
                    rewardedCallback!!.onAdClosed()
                }
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                // Called when ad fails to show.
                Log.e("AdmobMediationAdapter", "Ad failed to show fullscreen content.")
                rewardedAd = null
                if (rewardedCallback != null) {
                    rewardedCallback!!.onAdFailedToShow(adError)
                }
            }

            override fun onAdImpression() {
                // Called when an impression is recorded for an ad.
                Log.d("AdmobMediationAdapter", "Ad recorded an impression.")
                if (rewardedCallback != null) {
                    rewardedCallback!!.reportAdImpression()
                }
            }

            override fun onAdShowedFullScreenContent() {
                // Called when ad is shown.
                Log.d("AdmobMediationAdapter", "Ad showed fullscreen content.")
                if (rewardedCallback != null) {
                    rewardedCallback!!.onAdOpened()
                }
            }
        }
        // Showing needs a loaded ad and an Activity. A plain Context or a missing ad only logs,
        // and nothing is reported to the mediation callback.
        if (rewardedAd != null && context is Activity) {
            rewardedAd!!.show(context) { rewardItem: RewardItem -> // Handle the reward.
                Log.d("AdmobMediationAdapter", "User earned reward.")
                // Without a mediation callback the reward is logged but not passed on.
                if (rewardedCallback == null) return@show
                rewardedCallback!!.onUserEarnedReward(rewardItem)
            }
        } else {
            Log.d("TAG", "The interstitial ad wasn't ready yet.")
        }
    }

    /**
     * Re-read on every access from the server parameters Bundle under the "sdkKey" key, so it
     * reflects the configuration as it is now.
     */
    private val sdkKey: String?
        get() = adConfiguration.serverParameters.getString("sdkKey")
    private val context: Context
        get() = adConfiguration.context

}
