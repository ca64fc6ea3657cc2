/*
 * Loads and shows a Google Mobile Ads rewarded ad on behalf of a mediation request, using the
 * "sdkKey" server parameter as the ad unit. loadAd reports failure or success to adLoadCallback,
 * and on success stores the loaded RewardedAd together with the MediationRewardedAdCallback that
 * onSuccess returns. showAd then attaches a FullScreenContentCallback that relays clicks,
 * impressions, opening, closing, show failures and earned rewards to that stored callback. loadAd
 * has to succeed before showAd can display anything. A dismissed or failed ad is dropped, so
 * another loadAd is needed before the next show.
 */
package com.adsdk.core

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

class AdmobRewardedAdAdapter(
    private val adConfiguration: MediationRewardedAdConfiguration,
    private val adLoadCallback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
) : MediationRewardedAd {

    /**
     * Context taken from the mediation configuration, used only when loading.
     */
    val adContext: Context
        get() = adConfiguration.context

    /**
     * Read from the server parameters on each access; null when the key is absent.
     */
    val sdkKey: String?
        get() = adConfiguration.serverParameters.getString("sdkKey")

    /**
     * Stays null until onAdLoaded assigns it, so events that fire before a successful load are
     * silently skipped by the safe calls below.
     */
    private var rewardedAdCallback: MediationRewardedAdCallback? = null

    /** The rewarded ad. */
    private var rewardedAd: RewardedAd? = null


    fun loadAd() {
        // The local copy lets the compiler treat sdkKey as a non-null String after the check
        // below.
        val sdkKey = sdkKey
        if (sdkKey.isNullOrEmpty()) {
            val error = AdError(
                -1,
                "Failed to load interstitial ad from Admob. Missing or invalid Placement ID.",
                ""
            )
            Log.e("AdmobMediationAdapter", error.toString())
            // Both null and "" fail here without issuing any ad request.
            adLoadCallback.onFailure(error)
            return
        }

        val adRequest = AdRequest.Builder().build()
        RewardedAd.load(adContext, sdkKey, adRequest, object : RewardedAdLoadCallback() {
            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                Log.d("AdmobMediationAdapter", loadAdError.toString())
                rewardedAd = null
                adLoadCallback.onFailure(loadAdError)
            }

            override fun onAdLoaded(ad: RewardedAd) {
                Log.d("AdmobMediationAdapter", "Ad was loaded.")
                rewardedAd = ad
                // onSuccess returns the callback that every later event in showAd is reported
                // through.
                rewardedAdCallback = adLoadCallback.onSuccess(this@AdmobRewardedAdAdapter)
            }
        })
    }


    override fun showAd(context: Context) {
        // When no ad is loaded, the safe call skips this assignment.
        rewardedAd?.fullScreenContentCallback =
            object : FullScreenContentCallback() {
                override fun onAdClicked() {
                    // Called when a click is recorded for an ad.
                    Log.d("AdmobMediationAdapter", "Ad was clicked.")
                    // Inform the Google Mobile Ads SDK that the ad was clicked.
                    rewardedAdCallback?.apply {
                        reportAdClicked()
                    }
                }

                override fun onAdDismissedFullScreenContent() {
                    // Called when ad is dismissed.
                    Log.d("AdmobMediationAdapter", "Ad dismissed fullscreen content.")
                    // Clearing the ad means a later showAd call only logs until loadAd succeeds
                    // again.
                    rewardedAd = null
                    rewardedAdCallback?.apply {
                        onAdClosed()
                    }

                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    // Called when ad fails to show.
                    Log.e("AdmobMediationAdapter", "Ad failed to show fullscreen content.")
                    rewardedAd = null
                    rewardedAdCallback?.apply {
                        onAdFailedToShow(adError)
                    }
                }

                override fun onAdImpression() {
                    // Called when an impression is recorded for an ad.
                    Log.d("AdmobMediationAdapter", "Ad recorded an impression.")
                    // Inform the Google Mobile Ads SDK that an impression was recorded.
                    rewardedAdCallback?.apply {
                        reportAdImpression()
                    }
                }

                override fun onAdShowedFullScreenContent() {
                    // Called when ad is shown.
                    Log.d("AdmobMediationAdapter", "Ad showed fullscreen content.")
                    rewardedAdCallback?.onAdOpened()
                }
        }

        // RewardedAd.show needs an Activity; a plain Context, or no loaded ad, ends with a log
        // line only.
        if (rewardedAd != null && context is Activity) {
            rewardedAd?.show(context) { rewardItem ->
                handleUserEarnedReward(rewardItem)
            }
        } else {
            Log.d("TAG", "The interstitial ad wasn't ready yet.")
        }
    }

    /**
     * Runs when the SDK grants the reward and forwards the RewardItem unchanged.
     */
    private fun handleUserEarnedReward(rewardItem: RewardItem) {
        Log.d("AdmobMediationAdapter", "User earned reward.")
        rewardedAdCallback?.onUserEarnedReward(rewardItem)
    }


}
