/*
 * Bridges a mediation interstitial request to the Google Mobile Ads interstitial API. loadAd reads
 * the ad unit id from the server parameters and fails early through adLoadCallback when it is
 * absent. Otherwise it starts an asynchronous load; on success it keeps the loaded ad and stores
 * the mediation callback that onSuccess returns. showAd must come after that success: it wires the
 * stored ad's full-screen events to the stored callback and shows the ad only on an Activity. The
 * stored ad is cleared on load failure, dismissal or show failure, so a later showAd only logs
 * that nothing is ready.
 */
package com.adsdk.core

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration

class AdmobInterstitialAdapter(
    val adConfiguration: MediationInterstitialAdConfiguration,
    val adLoadCallback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>
) : MediationInterstitialAd {
    /**
     * Set only by a successful load and reset to null on load failure, dismissal or show failure;
     * showAd checks it to decide whether anything can be shown.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * Returned by adLoadCallback.onSuccess and null until a load succeeds, so the safe calls in
     * the show listener report nothing before then.
     */
    private var callback: MediationInterstitialAdCallback? = null

    fun getAdContext(): Context {
        return adConfiguration.context
    }

    // The ad unit id is passed in the server parameters under "sdkKey"
    fun getSdkKey(): String? {
        return adConfiguration.serverParameters.getString("sdkKey")
    }

    fun loadAd() {
        val sdkKey = getSdkKey()
        // A missing or empty id takes this path, so no load request is ever made without an id.
        if (sdkKey.isNullOrEmpty()) {
            val error = AdError(
                -1,
                "Failed to load interstitial ad from Admob. " + "Missing or invalid Placement ID.",
                ""
            )
            Log.e("AdmobMediationAdapter", error.toString())
            // Returning right after onFailure means no load is started, so the mediation side
            // receives one result for this call.
            adLoadCallback.onFailure(error)
            return
        }

        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(
            getAdContext(),
            sdkKey,
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.d("AdmobMediationAdapter", adError.toString())
                    interstitialAd = null
                    adLoadCallback.onFailure(adError)
                }

                override fun onAdLoaded(ad: InterstitialAd) {
                    Log.d("AdmobMediationAdapter", "Ad was loaded.")
                    interstitialAd = ad
                    // this@ refers to the adapter, not the anonymous load callback; the adapter is
                    // handed over as the MediationInterstitialAd whose showAd is called later, and
                    // the returned callback then receives its events.
                    callback = adLoadCallback.onSuccess(this@AdmobInterstitialAdapter)
                }
            })
    }

    override fun showAd(context: Context) {
        // The listener is attached before the readiness check; when interstitialAd is null, the
        // safe call skips the assignment entirely.
        interstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdClicked() {
                Log.d("AdmobMediationAdapter", "Ad was clicked.")
                callback?.reportAdClicked()
            }

            override fun onAdDismissedFullScreenContent() {
                Log.d("AdmobMediationAdapter", "Ad dismissed fullscreen content.")
                // After dismissal, a new loadAd is needed before showAd can display anything
                // again.
                interstitialAd = null
                callback?.onAdClosed()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                Log.e("AdmobMediationAdapter", "Ad failed to show fullscreen content.")
                interstitialAd = null
                callback?.onAdFailedToShow(adError)
            }

            override fun onAdImpression() {
                Log.d("AdmobMediationAdapter", "Ad recorded an impression.")
                callback?.reportAdImpression()
            }

            override fun onAdShowedFullScreenContent() {
                Log.d("AdmobMediationAdapter", "Ad showed fullscreen content.")
                callback?.onAdOpened()
            }
        }
        // Only an Activity can host the full-screen ad; any other Context falls through to the log
        // branch, and no failure is passed to callback.
        if (interstitialAd != null && context is Activity) {
            interstitialAd?.show((context as Activity?)!!)
        } else {
            Log.d("TAG", "The interstitial ad wasn't ready yet.")
        }
    }
}
