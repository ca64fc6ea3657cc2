/*
 * Runs a startup consent check that asks two consent sources in parallel and merges their answers
 * into one GDPR flag. startConsentCheck launches on the main dispatcher and creates fresh manager
 * instances. It then awaits both boolean results, stores subjectToGdpr and isSubjectUMPGDPR, logs
 * an analytics event and notifies the listener. If collecting the results throws, both flags are
 * reset to false and false is reported instead. showConsentDialog reads isSubjectUMPGDPR, so it
 * can only pick a manager correctly after a check has finished. Before any check both managers are
 * null and it returns false.
 */
package com.adsdk.core

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.adsdk.android.ads.OxAdSdkManager
import com.adsdk.android.ads.config.adconfig.OxAdConfigManager
import com.adsdk.android.ads.gdpr.ConsentCheckResultListener
import com.adsdk.android.ads.gdpr.ConsentDialogDismissCallback
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

object ConsentManager {
    private var umpConsentManager: ConsentManager4? = null
    private var maxConsentManager: ConsentManager2? = null
    var subjectToGdpr = false
        private set
    /**
     * True only when the merged result is true and the UMP answer was true; it decides which
     * manager showConsentDialog delegates to.
     */
    private var isSubjectUMPGDPR: Boolean = false
    private var sdkStartTime: Long = 0
    private var consentStartTime: Long = 0
    /**
     * Milliseconds from consentStartTime until the UMP request answered; it is logged as
     * initUMPDuration.
     */
    private var consentUMPTime: Long = 0
    var sSDKInitSource: String? = null
        private set

    @JvmStatic
    fun startConsentCheck(activity: Activity, initSource: String?, callback: ConsentCheckResultListener?) {
        // The scope is not stored anywhere, so nothing here can cancel a running check.
        CoroutineScope(Dispatchers.Main).launch {
            initConsent(activity, initSource, callback)
        }
    }

    private suspend fun initConsent(context: Activity, initSource: String?, callback: ConsentCheckResultListener?) {
        consentStartTime = System.currentTimeMillis()
        sdkStartTime = consentStartTime  // Track SDK start time for overall duration
        sSDKInitSource = initSource

        // This replaces any managers from an earlier check, so a setContext call made before this
        // point reaches only the old UMP instance.
        createConsentManagers()
        awaitConsentResults(context, callback)
        // This runs after the listener has been notified, whether the results arrived or the check
        // failed.
        umpConsentManager?.setFormShowing(false)
    }

    fun showConsentDialog(activity: Activity, always: Boolean, dismissCallback: ConsentDialogDismissCallback?): Boolean {
        return if (isSubjectUMPGDPR) {
            umpConsentManager?.showConsentDialog(activity, always, dismissCallback) ?: false
        } else {
            maxConsentManager?.showConsentDialog(activity, always, dismissCallback) ?: false
        }
    }

    /**
     * This only reaches the UMP manager and does nothing if startConsentCheck has not created one
     * yet.
     */
    fun setContext(context: Context) {
        umpConsentManager?.initialize(context)
    }

    private fun createConsentManagers() {
        umpConsentManager = ConsentManager4()
        maxConsentManager = ConsentManager2()
    }

    private suspend fun awaitConsentResults(context: Activity, callback: ConsentCheckResultListener?) {
        coroutineScope {
            try {
                val results = collectConsentResults(context)
                onConsentResultsReceived(results.first, results.second, callback)
            } catch (e: Exception) {
                AdLog.error("Failed to get consent results: ${e.message}")
                resetConsent(callback)
            }
        }
    }

    private suspend fun collectConsentResults(context: Activity): Pair<Boolean, Boolean> = coroutineScope {
        // Both requests start before either is awaited, so the wait equals the slower one, not the
        // sum: 300 ms and 800 ms give about 800 ms.
        val maxResult = async {
            fetchMaxConsent(context).also {
                AdLog.debug("MaxConsentManager result: $it")
            }
        }

        val umpResult = async {
            fetchUmpConsent(context).also {
                // This is measured inside the UMP async block, so it times that request alone even
                // though both run at once.
                consentUMPTime = System.currentTimeMillis() - consentStartTime
                AdLog.debug("GoogleConsentManager result: $it")
            }
        }

        val maxConsent = maxResult.await()
        val umpConsent = umpResult.await()

        AdLog.debug("Both consent results received - Max: $maxConsent, Google: $umpConsent")
        Pair(maxConsent, umpConsent)
    }

    private suspend fun fetchUmpConsent(context: Activity): Boolean =
        suspendCancellableCoroutine { continuation ->
            umpConsentManager?.requestConsent(context, UmpConsentCallback(continuation))
                ?: continuation.resume(false)
        }

    private suspend fun fetchMaxConsent(context: Activity): Boolean =
        suspendCancellableCoroutine { continuation ->
            when {
                // Only the "max" mediation platform waits on a manager callback; otherwise the
                // configured geo consent value decides directly, where 1 gives true and any other
                // value gives false.
                OxAdSdkManager.getInstance().getMediationPlatform(context) == "max" -> {
                    maxConsentManager?.initialize2(context, MaxConsentCallback(continuation))
                        ?: continuation.resume(false)
                }
                OxAdConfigManager.getInstance().getGeoConsent() == 1 -> {
                    continuation.resume(true)
                }
                else -> {
                    continuation.resume(false)
                }
            }
        }

    private fun onConsentResultsReceived(
        maxConsent: Boolean,
        umpConsent: Boolean,
        callback: ConsentCheckResultListener?
    ) {
        // Either source is enough. Max true with UMP false gives subjectToGdpr true but
        // isSubjectUMPGDPR false, so dialogs go to maxConsentManager; UMP true always makes both
        // flags true.
        subjectToGdpr = maxConsent || umpConsent
        isSubjectUMPGDPR = subjectToGdpr && umpConsent

        AdLog.debug("Consent results - Max: $maxConsent, Google: $umpConsent, SubjectToGDPR: $subjectToGdpr, SubjectUMPGDPR: $isSubjectUMPGDPR")

        // Log event with results
        logConsentEvent(maxConsent, umpConsent)

        callback?.onConsentCheckResult(subjectToGdpr)
    }

    private fun logConsentEvent(maxConsent: Boolean, umpConsent: Boolean) {
        val params = Bundle().apply {
            val geoConsent = OxAdConfigManager.getInstance().getGeoConsent()
            putString("maxResult", maxConsent.toString())
            putString("googleResult", umpConsent.toString())
            putString("isSubjectToGDPR", subjectToGdpr.toString())
            putString("isSubjectUMPGDPR", isSubjectUMPGDPR.toString())
            putString("geoConsent", geoConsent.toString())

            // This is computed at logging time, so it covers both requests plus result handling.
            val initDurationValue = System.currentTimeMillis() - sdkStartTime
            putLong("initDuration", initDurationValue)
            putLong("initUMPDuration", consentUMPTime)
        }
        AdEvents.dispatchEvent("show_sdk_consent_init", params)
    }

    /**
     * This is the fallback when collection throws: it reports "not subject" so callers still get
     * exactly one answer.
     */
    private fun resetConsent(callback: ConsentCheckResultListener?) {
        subjectToGdpr = false
        isSubjectUMPGDPR = false
        callback?.onConsentCheckResult(false)
    }

    /**
     * This bridges the listener interface to the suspended coroutine by resuming it with the
     * reported value.
     */
    private class UmpConsentCallback(private val continuation: CancellableContinuation<Boolean>) :
        ConsentCheckResultListener {
        override fun onConsentCheckResult(consentRequired: Boolean) {
            continuation.resume(consentRequired)
        }
    }

    /**
     * This matches UmpConsentCallback in behaviour and is passed to the Max manager's initialize2
     * instead.
     */
    private class MaxConsentCallback(private val continuation: CancellableContinuation<Boolean>) :
        ConsentCheckResultListener {
        override fun onConsentCheckResult(consentRequired: Boolean) {
            continuation.resume(consentRequired)
        }
    }
}
