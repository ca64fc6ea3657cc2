/*
 * Loads a Google interstitial through the mediation interface and shows it on request. loadAd
 * checks the "sdkKey" server parameter, uses it as the ad unit ID, and on success keeps both the
 * loaded InterstitialAd and the callback returned by the load callback. showAd attaches a
 * full-screen callback that passes click, impression, open, close and show-failure events to that
 * stored callback, then shows the ad. The loaded ad is cleared when loading fails, when it is
 * dismissed or when it fails to show.
 */
package com.adsdk.mediation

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

/**
 * Mediation interstitial bridge for AdMob custom adapters.
 * Handles load callbacks and fullscreen show callbacks.
 */
class AdmobInterstitialAd(
    private val adConfiguration: MediationInterstitialAdConfiguration,
    private val adLoadCallback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>
) : MediationInterstitialAd {

    /**
     * Set only by a successful load. It is cleared on load failure, dismissal or show failure, and
     * showAd does nothing visible while it is null.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * Returned by onSuccess. Until then, every forwarded event is skipped.
     */
    private var adCallback: MediationInterstitialAdCallback? = null

    fun loadAd() {
        // The SDK key from the server parameters is used as the ad unit ID.
        val sdkKey = sdkKey
        // The local copy lets the null check smart-cast the key to a non-null String for
        // InterstitialAd.load. The getter re-reads the server parameters on every access.
        if (sdkKey.isNullOrEmpty()) {
            val error =
                AdError(
                    -1,
                    "Failed to load interstitial ad from Admob. Missing or invalid Placement ID.",
                    ""
                )
            Log.e("AdmobMediationAdapter", error.toString())
            adLoadCallback.onFailure(error)
            return
        }

        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(
            context,
            sdkKey,
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    Log.d("AdmobMediationAdapter", loadAdError.toString())
                    interstitialAd = null
                    adLoadCallback.onFailure(loadAdError)
                }

                override fun onAdLoaded(ad: InterstitialAd) {
                    Log.d("AdmobMediationAdapter", "Ad was loaded.")
                    interstitialAd = ad
                    // The qualified this is needed because plain this would be the anonymous load
                    // callback, not the mediation ad being reported.
                    adCallback = adLoadCallback.onSuccess(this@AdmobInterstitialAd)
                }
            }
        )
    }

    override fun showAd(context: Context) {
        if (interstitialAd != null) {
            // The content callback is attached just before showing, so events from this show go to
            // the callback obtained at load time.
            interstitialAd!!.setFullScreenContentCallback(
                object : FullScreenContentCallback() {
                    override fun onAdClicked() {
                        Log.d("AdmobMediationAdapter", "Ad was clicked.")
                        adCallback?.reportAdClicked()
                    }

                    override fun onAdDismissedFullScreenContent() {
                        Log.d("AdmobMediationAdapter", "Ad dismissed fullscreen content.")
                        interstitialAd = null
                        adCallback?.onAdClosed()
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        Log.e("AdmobMediationAdapter", "Ad failed to show fullscreen content.")
                        interstitialAd = null
                        adCallback?.onAdFailedToShow(adError)
                    }

                    override fun onAdImpression() {
                        Log.d("AdmobMediationAdapter", "Ad recorded an impression.")
                        adCallback?.reportAdImpression()
                    }

                    override fun onAdShowedFullScreenContent() {
                        Log.d("AdmobMediationAdapter", "Ad showed fullscreen content.")
                        adCallback?.onAdOpened()
                    }
                }
            )
        }

        // Showing needs both a loaded ad and an Activity. With any other Context the method only
        // logs, and no failure is reported to the mediation callback.
        if (interstitialAd != null && context is Activity) {
            interstitialAd!!.show(context)
        } else {
            Log.d("TAG", "The interstitial ad wasn't ready yet.")
        }
    }

    private val context: Context
        get() = adConfiguration.context

    private val sdkKey: String?
        get() = adConfiguration.serverParameters.getString("sdkKey")
}
