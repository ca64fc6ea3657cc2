/*
 * Adapts a Google Mobile Ads interstitial to the mediation interface. loadAd requests an
 * InterstitialAd using the sdkKey server parameter and reports the result to adLoadCallback.
 * showAd later presents the stored ad. Both methods share interstitialAd1 and adCallback, so
 * showAd only presents something after a successful load, and full-screen events reach adCallback
 * only once onSuccess has returned it.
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

class AdmobInterstitialAdapter(private val adConfiguration: MediationInterstitialAdConfiguration,
    private val adLoadCallback: MediationAdLoadCallback<MediationInterstitialAd ,MediationInterstitialAdCallback>
): MediationInterstitialAd {

    companion object {
        private const val TAG = "AdmobMediationAdapter"
    }

    /**
     * Holds the loaded ad between loadAd and showAd. It is cleared on load failure, show failure
     * and dismissal, so after any of these a later showAd finds nothing to present.
     */
    private var interstitialAd1: InterstitialAd? = null
    /**
     * Set from the return value of onSuccess and null until a load succeeds, which is why every
     * forwarding call below uses a safe call.
     */
    private var adCallback: MediationInterstitialAdCallback? = null

    fun loadAd() {
        val sdkKey = getSdkKey()
        // TextUtils.isEmpty is true for null as well as a zero-length string, so a missing sdkKey
        // parameter fails at once with code -1 and no request is made.
        if (TextUtils.isEmpty(sdkKey)) {
            val error = AdError(
                -1,
                "Failed to load interstitial ad from Admob. Missing or invalid Placement ID.", ""
            )
            Log.e(TAG, error.toString())
            adLoadCallback.onFailure(error)
            return
        }
        // Create a load callback and assign it to an InterstitialAdLoadCallback() object.
        val loadCallback = object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(error: LoadAdError) {
                Log.d(TAG, error.toString())
                interstitialAd1 = null
                adLoadCallback.onFailure(error)
            }

            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                Log.d(TAG, "Ad was loaded.")
                // Stores the ad for showAd first, then passes this adapter to onSuccess; the
                // callback it returns carries the later open, close, click and impression reports.
                interstitialAd1 = interstitialAd
                adCallback = adLoadCallback.onSuccess(this@AdmobInterstitialAdapter)
            }
        }

        val adRequest: AdRequest = AdRequest.Builder().build()
        // sdkKey passed the emptiness check above, so toString only turns the nullable String into
        // a String for the ad unit ID.
        InterstitialAd.load(
            context, sdkKey.toString(), adRequest, loadCallback
        )
    }
    override fun showAd(context: Context) {
        // The content callback is attached just before showing, so full-screen events go to
        // adCallback. If no ad is loaded, the safe call skips the assignment.
        interstitialAd1?.fullScreenContentCallback = object : FullScreenContentCallback() {
            /** Called when fullscreen content failed to show.  */
            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                // Called when fullscreen content failed to show.
                Log.e(TAG, "Ad failed to show fullscreen content.")
                // With the reference cleared, a repeated showAd call logs the not-ready message
                // instead of showing the same ad again.
                interstitialAd1 = null
                adCallback?.onAdFailedToShow(error)
            }

            /** Called when fullscreen content is shown.  */
            override fun onAdShowedFullScreenContent() {
                // Called when fullscreen content is shown.
                Log.d(TAG, "Ad showed fullscreen content.")
                adCallback?.onAdOpened()
            }

            override fun onAdClicked() {
                // Called when ad is clicked.
                Log.d(TAG, "Ad was clicked.")
                adCallback?.reportAdClicked()
            }

            /** Called when ad is dismissed.  */
            override fun onAdDismissedFullScreenContent() {
                // Called when ad is dismissed.
                // Don't forget to set the ad reference to null so you
                // don't show the ad a second time.
                Log.d(TAG, "Ad dismissed fullscreen content.")
                // After dismissal, showAd has nothing to present until loadAd succeeds again and
                // stores a new ad.
                interstitialAd1 = null

                adCallback?.onAdClosed()
            }

            override fun onAdImpression() {
                // Called when an impression is recorded for an ad.
                Log.d(TAG, "Ad recorded an impression.")
                adCallback?.reportAdImpression()
            }
        }
        val ad = interstitialAd1
        // InterstitialAd.show needs an Activity. A plain Context therefore takes the log branch,
        // as a missing ad does, and no mediation callback is called.
        if (ad != null && context is Activity) {
            ad.show(context)
        } else {
            Log.d("TAG", "The interstitial ad wasn't ready yet.")
        }
    }
    private fun getSdkKey(): String? {
        return adConfiguration.serverParameters.getString("sdkKey")
    }

    private val context: Context
        get() = adConfiguration.context
}
