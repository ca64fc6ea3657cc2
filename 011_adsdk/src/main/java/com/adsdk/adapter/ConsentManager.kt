/*
 * Runs a consent check that asks two providers at once, folds their answers into GDPR flags,
 * tracks the outcome and later picks which provider shows the consent dialog. `initialize`
 * launches `runInit` on the main dispatcher. `runInit` times a network probe, records a start
 * time, builds fresh providers and waits for both answers under timeouts. It then sets the flags
 * through `onConsentResults`, or through `rejectConsent` on an exception. Those flags are shared
 * state read by `isSubjectToGdpr` and `showConsentDialog`, so calls made before a run finishes see
 * `false` and null providers.
 */
package com.adsdk.adapter

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.adsdk.android.ads.OxAdSdkManager
import com.adsdk.android.ads.config.OxRemoteConfigHelper
import com.adsdk.android.ads.events.AdEventUtil
import com.adsdk.android.ads.gdpr.ConsentCheckResultListener
import com.adsdk.android.ads.gdpr.ConsentDialogDismissCallback
import com.adsdk.android.ads.gdpr.GDPRTool
import com.adsdk.android.ads.gdpr.store.GdprToolStore
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

object ConsentManager {

    /**
     * Written only by `runInit`; callers outside can read it but not set it.
     */
    var source: String? = null
        private set
    private var subjectToGdpr = false
    /**
     * True only when the combined result and Google's own result are both true;
     * `showConsentDialog` uses it to choose Google over Max.
     */
    private var subjectToUmpGdpr = false

    val isSubjectToGdpr: Boolean
        get() = subjectToGdpr

    // Providers
    private var maxConsent: MaxConsentProvider? = null
    /**
     * Both providers stay null until `runInit` creates them and are replaced on every run.
     */
    private var googleConsent: GoogleConsentProvider? = null

    // Tracking
    private var initStartMillis: Long = 0L
    /**
     * Set equal to `initStartMillis` at each run start; it is the base for `initUmpDuration`.
     */
    private var lastInitStartMillis: Long = 0L
    /**
     * Covers the time until Google's answer or its timeout, so a timed-out run records about
     * 60000.
     */
    private var initUmpDuration: Long = 0L

    @JvmStatic
    fun initialize(
        activity: Activity,
        defaultGDPRTool: GDPRTool,
        source: String?,
        listener: ConsentCheckResultListener?
    ) {
        // A new scope per call, not tied to the activity's lifecycle, so the run is not cancelled
        // when the caller goes away.
        CoroutineScope(Dispatchers.Main).launch {
            runInit(activity, defaultGDPRTool, source, listener)
        }
    }

    suspend fun runInit(
        activity: Activity,
        tool: GDPRTool,
        source: String?,
        listener: ConsentCheckResultListener?
    ) {
        // The probe runs before the start time is taken, so its wait (up to 10 s connect plus 10 s
        // read) is left out of `initDuration`.
        testNetworkLatency()

        initStartMillis = System.currentTimeMillis()
        lastInitStartMillis = initStartMillis

        GdprToolStore.attach(activity)

        this.source = source
        // Providers must exist before the awaits, because each await resumes with `false` when its
        // provider is null.
        createProviders()

        // Execute consent requests and wait for results using coroutines
        coroutineScope {
            try {
                val (maxResult, googleResult) = awaitBothConsents(activity)

                // Process results
                onConsentResults(maxResult, googleResult, listener)
            } catch (e: Exception) {
                // Handle any unexpected errors
                AdLog.error("Failed to get consent results: ${e.message}")
                // Any exception from the awaits or from processing clears both flags and reports
                // `false` to the listener.
                rejectConsent(listener)
            }
        }

        // Runs after both the success path and the error path.
        googleConsent?.reportResult(false)
    }

    private fun createProviders() {
        googleConsent = GoogleConsentProvider()
        maxConsent = MaxConsentProvider()
    }

    private suspend fun awaitBothConsents(activity: Activity): Pair<Boolean, Boolean> {
        return coroutineScope {
            // Both requests start at once, so the total wait is capped near 60 s rather than 120
            // s; a timeout yields `false` instead of throwing.
            val maxDeferred = async {
                (withTimeoutOrNull(60000) { // 60 seconds timeout
                    awaitMaxConsent(activity)
                } ?: false).also { result ->
                    AdLog.info("MaxConsentManager result: $result")
                }
            }

            val googleDeferred = async {
                (withTimeoutOrNull(60000) { // 60 seconds timeout
                    awaitGoogleConsent(activity)
                } ?: false).also { result ->
                    initUmpDuration = System.currentTimeMillis() - lastInitStartMillis
                    AdLog.info("GoogleConsentManager result: $result")
                }
            }
            // Wait for both results
            val maxResult = maxDeferred.await()
            val googleResult = googleDeferred.await()
            AdLog.info("Both consent results received - Max: $maxResult, Google: $googleResult")
            maxResult to googleResult
        }
    }

    private suspend fun awaitMaxConsent(activity: Activity): Boolean {
        return suspendCancellableCoroutine { continuation ->
            // 0 selects the Max mediation platform
            if (OxAdSdkManager.getInstance().getMediationPlatform(activity) == 0) {
                maxConsent?.requestConsent(activity, object : ConsentCheckResultListener {
                    override fun onConsentCheckResult(subjectToGdpr: Boolean) {
                        continuation.resume(subjectToGdpr)
                    }
                }) ?: continuation.resume(false)
            } else {
                // On other platforms no request is made: a remote geo consent of 1 means true, and
                // any other value means false.
                val consent = OxRemoteConfigHelper.getGeoConsent()
                if (consent == 1) {
                    continuation.resume(true)
                } else {
                    continuation.resume(false)
                }
            }
        }
    }

    private suspend fun awaitGoogleConsent(activity: Activity): Boolean {
        return suspendCancellableCoroutine { continuation ->
            googleConsent?.requestConsent(activity, object : ConsentCheckResultListener {
                override fun onConsentCheckResult(subjectToGdpr: Boolean) {
                    continuation.resume(subjectToGdpr)
                }
            }) ?: continuation.resume(false)
        }
    }

    private fun onConsentResults(
        maxResult: Boolean,
        googleResult: Boolean,
        listener: ConsentCheckResultListener?
    ) {
        // Example: Max true and Google false gives `subjectToGdpr` true and `subjectToUmpGdpr`
        // false, so the Max dialog is used.
        subjectToGdpr = maxResult || googleResult
        subjectToUmpGdpr = subjectToGdpr && googleResult

        AdLog.info("Consent results - Max: $maxResult, Google: $googleResult, SubjectToGDPR: $subjectToGdpr, SubjectUMPGDPR: $subjectToUmpGdpr")

        // Tracking reads the flags just set, so it has to follow the assignments and comes before
        // the listener.
        trackConsentResults(maxResult, googleResult)
        listener?.onConsentCheckResult(subjectToGdpr)
    }

    private fun trackConsentResults(
        maxResult: Boolean,
        googleResult: Boolean
    ) {
        val params = Bundle()
        val geoConsent = OxRemoteConfigHelper.getGeoConsent()
        params.putString("maxResult", maxResult.toString())
        params.putString("googleResult", googleResult.toString())
        params.putString("isSubjectToGDPR", subjectToGdpr.toString())
        params.putString("isSubjectUMPGDPR", subjectToUmpGdpr.toString())
        params.putString("geoConsent", geoConsent.toString())
        // Measured when tracking runs, so it includes both awaits but not the network probe.
        params.putLong("initDuration", System.currentTimeMillis() - initStartMillis)
        params.putLong("initUMPDuration", initUmpDuration)
        AdEventUtil.trackAdEvent("show_sdk_consent_init", params)
    }

    private suspend fun testNetworkLatency() {
        // The blocking HTTP call is moved off the main dispatcher that `initialize` uses.
        withContext(Dispatchers.IO) {
            val timeStart = System.currentTimeMillis()
            var statusCode = 0
            var urlConnection: HttpURLConnection? = null
            try {
                val pingUrl = URL("https://www.google.com")
                urlConnection = pingUrl.openConnection() as HttpURLConnection
                with(urlConnection) {
                    requestMethod = "HEAD"
                    connectTimeout = 10000
                    readTimeout = 10000
                    useCaches = false
                    instanceFollowRedirects = true
                }
                urlConnection.connect()
                // `statusCode` stays 0 when the connection fails; the event is still tracked with
                // that 0.
                statusCode = urlConnection.responseCode
            } catch (e: Exception) {
                AdLog.warn("measureGooglePingLatency failed: ${e.message}")
            } finally {
                urlConnection?.disconnect()
            }

            AdLog.info("duration : ${System.currentTimeMillis() - timeStart}")

            val params = Bundle()
            // The duration is read from the clock again, so it can differ slightly from the logged
            // value.
            params.putLong("duration", System.currentTimeMillis() - timeStart)
            params.putInt("value", statusCode)
            AdEventUtil.trackAdEvent("TestNetwork", params)
        }
    }

    private fun rejectConsent(listener: ConsentCheckResultListener?) {
        subjectToGdpr = false
        subjectToUmpGdpr = false
        listener?.onConsentCheckResult(false)
    }

    fun attachContext(context: Context) {
        // Has no effect before `runInit` has created the providers.
        googleConsent?.attach(context)
    }


    public fun showConsentDialog(
        activity: Activity,
        manual: Boolean,
        callback: ConsentDialogDismissCallback?
    ): Boolean {
        // Routes to Google only when its check flagged the user; otherwise Max is used. With a
        // null provider the result is `false`.
        if (subjectToUmpGdpr) {
            // Google
            return googleConsent?.show(activity, manual, callback) ?: false
        } else {
            // Max
            return maxConsent?.show(activity, manual, callback) ?: false
        }
    }

}
