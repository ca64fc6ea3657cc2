/*
 * Works out once whether the user falls under GDPR by asking a Max-based source and a Google-based
 * source at the same time, then drives later consent dialogs from that answer. initialize starts
 * the flow on the main thread: it records start times, creates fresh managers, awaits both checks,
 * and stores the combined flags before it tells the listener and logs an analytics event. The
 * shared flags then pick which manager showConsentDialog uses. Until initialize has created the
 * managers, prepareMaxManager and showConsentDialog do nothing and showConsentDialog returns
 * false. If anything fails, both flags reset to false.
 */
package com.adsdk.core

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.adsdk.android.ads.OxAdSdk
import com.adsdk.android.ads.config.Mediation
import com.adsdk.android.ads.config.OxRemoteConfigHelper
import com.adsdk.android.ads.gdpr.ConsentCheckResultListener
import com.adsdk.android.ads.gdpr.ConsentDialogDismissCallback
import com.adsdk.android.ads.gdpr.GDPRTool
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

object ConsentManager {

    private var maxManager: MaxConsentManager? = null
    private var googleManager: GoogleConsentManager? = null

    /**
     * True when either source reports GDPR applies; subjectUmpGdpr is true only when the Google
     * source also reports it.
     */
    private var subjectToGdpr = false
    private var subjectUmpGdpr = false

    private var initStartTime = 0L
    private var umpStartTime = 0L
    private var umpDuration = 0L
    var placement: String? = null
        private set

    val isSubjectToGdpr: Boolean
        get() = subjectToGdpr

    @JvmStatic
    fun initialize(
        activity: Activity,
        defaultGDPRTool: GDPRTool,
        placement: String?,
        listener: ConsentCheckResultListener?
    ) {
        // Each call launches in a new main-thread scope, so repeated calls run separate flows that
        // overwrite the same shared fields.
        CoroutineScope(Dispatchers.Main).launch {
            startConsentFlow(activity, defaultGDPRTool, placement, listener)
        }
    }

    private suspend fun startConsentFlow(
        activity: Activity,
        tool: GDPRTool?,
        placement: String?,
        listener: ConsentCheckResultListener?
    ) {
        umpStartTime = System.currentTimeMillis()
        // Both durations count from the same instant, so initDuration covers the whole flow and
        // initUMPDuration only the Google check.
        initStartTime = umpStartTime
        this.placement = placement

        createManagers()
        fetchConsentResults(activity, listener)
        // Runs after the results are stored or reset, so the Google manager is marked as not
        // showing a form once the flow ends.
        googleManager?.setFormShowing(false)
    }

    fun prepareMaxManager(context: Context) {
        maxManager?.deliverResult(context)
    }

    fun showConsentDialog(
        activity: Activity,
        onlyIfRequired: Boolean,
        callback: ConsentDialogDismissCallback?
    ): Boolean {
        // Example: Max true and Google false gives subjectUmpGdpr false, so the Max dialog is
        // used; Google true routes to the Google privacy options.
        return if (subjectUmpGdpr) {
            googleManager?.showPrivacyOptions(activity, onlyIfRequired, callback) ?: false
        } else {
            maxManager?.showDialogIfNeeded(activity, onlyIfRequired, callback) ?: false
        }
    }

    private fun createManagers() {
        googleManager = GoogleConsentManager()
        maxManager = MaxConsentManager()
    }

    private suspend fun fetchConsentResults(
        activity: Activity,
        listener: ConsentCheckResultListener?
    ) {
        coroutineScope {
            try {
                val consentResults = requestBothConsents(activity)
                storeConsentResults(consentResults.first, consentResults.second, listener)
            } catch (e: Exception) {
                AdLog.error("Failed to get consent results: ${e.message}")
                // Any failure in either check is reported to the listener as not subject to GDPR.
                resetConsent(listener)
            }
        }
    }

    // Runs the Max and Google consent checks in parallel and waits for both.
    private suspend fun requestBothConsents(activity: Activity): Pair<Boolean, Boolean> =
        coroutineScope {
            val maxDeferred = async {
                requestMaxConsent(activity).also { result ->
                    AdLog.debug("MaxConsentManager result: $result")
                }
            }

            val googleDeferred = async {
                requestGoogleConsent(activity).also { result ->
                    umpDuration = System.currentTimeMillis() - umpStartTime
                    AdLog.debug("GoogleConsentManager result: $result")
                }
            }

            // Both async blocks have already started, so awaiting Max first does not make the
            // Google check wait; the total time is that of the slower check.
            val maxResult = maxDeferred.await()
            val googleResult = googleDeferred.await()

            AdLog.debug("Both consent results received - Max: $maxResult, Google: $googleResult")
            Pair(maxResult, googleResult)
        }

    private fun storeConsentResults(
        maxResult: Boolean,
        googleResult: Boolean,
        listener: ConsentCheckResultListener?
    ) {
        subjectToGdpr = maxResult || googleResult
        // Example: Max false and Google true gives subjectToGdpr true and subjectUmpGdpr true; Max
        // true and Google false gives true and false.
        subjectUmpGdpr = subjectToGdpr && googleResult

        AdLog.debug(
            "Consent results - Max: $maxResult, Google: $googleResult, " +
                    "SubjectToGDPR: $subjectToGdpr, SubjectUMPGDPR: $subjectUmpGdpr"
        )

        logConsentEvent(maxResult, googleResult)
        listener?.onConsentCheckResult(subjectToGdpr)
    }


    private fun logConsentEvent(maxResult: Boolean, googleResult: Boolean) {
        val bundle = Bundle()
        val consent = OxRemoteConfigHelper.getGeoConsent()
        bundle.putString("maxResult", maxResult.toString())
        bundle.putString("googleResult", googleResult.toString())
        bundle.putString("isSubjectToGDPR", subjectToGdpr.toString())
        bundle.putString("isSubjectUMPGDPR", subjectUmpGdpr.toString())
        bundle.putString("geoConsent", consent.toString())
        // Measured when the event is built, so it spans from the start of the flow to the point
        // where the results are stored.
        bundle.putLong("initDuration", System.currentTimeMillis() - initStartTime)
        bundle.putLong("initUMPDuration", umpDuration)

        AdEventReporter.logEventIfAllowed("show_sdk_consent_init", bundle)
    }

    private fun resetConsent(listener: ConsentCheckResultListener?) {
        subjectToGdpr = false
        subjectUmpGdpr = false
        listener?.onConsentCheckResult(false)
    }

    private suspend fun requestMaxConsent(activity: Activity): Boolean =
        suspendCancellableCoroutine { continuation ->
            if (OxAdSdk.getMediation() == Mediation.MAX) {
                maxManager?.init(activity, object : ConsentCheckResultListener {
                    override fun onConsentCheckResult(isSubjectToGDPR: Boolean) {
                        continuation.resume(isSubjectToGDPR)
                    }
                }) ?: continuation.resume(false)
            } else {
                val geoConsent = OxRemoteConfigHelper.getGeoConsent()
                continuation.resume(geoConsent == 1)
            }
        }

    private suspend fun requestGoogleConsent(activity: Activity): Boolean =
        suspendCancellableCoroutine { continuation ->
            googleManager?.requestConsentStatus(activity, object : ConsentCheckResultListener {
                override fun onConsentCheckResult(isSubjectUMPGDPR: Boolean) {
                    continuation.resume(isSubjectUMPGDPR)
                }
            }) ?: continuation.resume(false)
        }
}
