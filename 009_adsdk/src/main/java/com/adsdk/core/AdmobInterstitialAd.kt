/*
 * Adapts a Google Mobile Ads interstitial to the mediation interstitial interface. The mediation
 * layer builds this object from a configuration and a load callback, calls loadAd, and later calls
 * showAd. loadAd reads the placement id and fails with code 101 when it is empty; otherwise it
 * requests an InterstitialAd and reports the result through the load callback. After a successful
 * load the ad and the MediationInterstitialAdCallback returned by onSuccess are both stored.
 * showAd then relays the ad's full-screen events to that callback, so it only has an effect
 * between a successful load and dismissal or a failure to show.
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
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration

class AdmobInterstitialAd constructor(
    private val adConfiguration: MediationInterstitialAdConfiguration,
    private val adLoadCallback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>
): MediationInterstitialAd {
    /**
     * Set in onAdLoaded and cleared on load failure, dismissal or show failure; null means there
     * is nothing to show.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * Assigned from the value onSuccess returns, so until a load succeeds every ?. call in the
     * show listener does nothing.
     */
    private var callback: MediationInterstitialAdCallback? = null
    /**
     * Read from the configuration on each access rather than cached.
     */
    private val context: Context
        get() = adConfiguration.context
    /**
     * Parsed from the server parameters on each read; an empty string means the "parameter" value
     * or its placementId key was missing or unparsable.
     */
    private val placementId: String
        get() = adConfiguration.getPlacementId()

    fun loadAd() {
        // For example, a "parameter" JSON without a placementId key yields "", so the load ends
        // here and no network request is made.
        if (TextUtils.isEmpty(placementId)) {
            val adError = createAdError(
                101,
                "Failed to load interstitial ad from Admob. Missing or invalid Placement ID."
            )
            Log.e("AdmobMediationAdapter", adError.toString())
            // The failure is reported synchronously before returning, so onSuccess is never called
            // for this instance.
            adLoadCallback.onFailure(adError)
            return
        }

        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(context, placementId, adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                // Handle the error.
                Log.d("AdmobMediationAdapter", adError.toString())
                // Clears any earlier ad so that a later showAd finds nothing to show.
                interstitialAd = null
                adLoadCallback.onFailure(adError)
            }

            override fun onAdLoaded(ad: InterstitialAd) {
                Log.d("AdmobMediationAdapter", "Ad was loaded.")
                interstitialAd = ad
                // The callback returned here carries every later event that showAd relays.
                callback = adLoadCallback.onSuccess(this@AdmobInterstitialAd)
            }
        })
    }

    override fun showAd(context: Context) {
        // The listener is attached at show time and replaces any earlier one; when no ad is
        // loaded, the assignment is skipped.
        interstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdClicked() {
                // Called when a click is recorded for an ad.
                Log.d("AdmobMediationAdapter", "Ad was clicked.")
                callback?.reportAdClicked()
            }

            override fun onAdDismissedFullScreenContent() {
                // Called when ad is dismissed.
                Log.d("AdmobMediationAdapter", "Ad dismissed fullscreen content.")
                // Dropping the reference means a second showAd call logs that the ad is not ready
                // instead of showing the same ad again.
                interstitialAd = null
                callback?.onAdClosed()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                // Called when ad fails to show.
                Log.e("AdmobMediationAdapter", "Ad failed to show fullscreen content.")
                interstitialAd = null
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

        // Showing needs an Activity; with another kind of Context, or with no loaded ad, nothing
        // is shown and no callback is reported.
        if (interstitialAd != null && context is Activity) {
            interstitialAd?.show(context)
        } else {
            Log.d("TAG", "The interstitial ad wasn't ready yet.")
        }
    }
}
