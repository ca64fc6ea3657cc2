/*
 * Runs the Google User Messaging Platform consent flow. requestConsent fetches consent information
 * and reports whether a consent form is available, which this class treats as being subject to
 * GDPR. showConsentForm then shows either the privacy options form when forced, or the consent
 * form only when the status is REQUIRED. The showingForm flag blocks overlapping displays until
 * the form reports back. isGdprSubject and showConsentForm read the consentInformation stored by
 * requestConsent, and every step logs an analytics event through one shared parameter bundle.
 */
package com.adsdk.core

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.adsdk.android.ads.config.Mediation
import com.adsdk.android.ads.gdpr.ConsentCheckResultListener
import com.adsdk.android.ads.gdpr.ConsentDialogDismissCallback
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class GoogleConsentManager : ConsentManager2 {

    /**
     * Set while a form is up and cleared in onFormResult; while set, showConsentForm returns false
     * without showing anything.
     */
    private var showingForm = false
    private var consentInformation : ConsentInformation? = null

    /**
     * Every tracking event writes into this same bundle, so later events also carry keys set
     * earlier, such as subject_to_gdpr.
     */
    private val eventParams = Bundle().apply {
        putString("platform", "google")
    }

    override fun requestConsent(activity: Activity, listener: ConsentCheckResultListener?) {
        trackInit(activity)
        val params = ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false)
            .build()
        // Kept so that isGdprSubject and showConsentForm can read the status after the update
        // completes.
        consentInformation = UserMessagingPlatform.getConsentInformation(activity)
        consentInformation?.apply {
            requestConsentInfoUpdate(activity, params,
                { onConsentInfoReady(listener, activity) },
                { onConsentInfoError(listener, activity, it) })
        }
    }

    override fun isGdprSubject(): Boolean {
        consentInformation?.let {
            // Form availability stands in for GDPR applicability, as in onConsentInfoReady.
            return it.isConsentFormAvailable
        } ?: run {
            Logger.warning(TAG, "Checking gdpr subject before consent initialized")
            return false
        }
    }

    override fun showConsentForm(
        activity: Activity,
        force: Boolean,
        callback: ConsentDialogDismissCallback?
    ) : Boolean {
        if (showingForm) return false
        val willShow:Boolean
        if (force) {
            // 强制展示
            MainScope().launch {
                // In forced mode the flag is set only once the coroutine runs on the main thread.
                setShowingForm(true)
                UserMessagingPlatform.showPrivacyOptionsForm(activity) {
                    onFormResult(callback, activity, it)
                }
            }
            // The return value reflects form availability only; the launch above does not depend
            // on it.
            willShow = consentInformation?.isConsentFormAvailable == true
        } else {
            // google consent status == required 状态才能直接展示form
            willShow = consentInformation?.isConsentFormAvailable == true
                    && consentInformation?.consentStatus == ConsentInformation.ConsentStatus.REQUIRED

            if (willShow) {
                // Set before launching, so a second call arriving before the coroutine runs is
                // rejected.
                setShowingForm(true)
                MainScope().launch {
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) {
                        onFormResult(callback, activity, it)
                    }
                }
            }
        }
        trackShowDialog(activity, force, willShow)
        return willShow
    }

    private fun onFormResult(
        callback: ConsentDialogDismissCallback?,
        activity: Activity,
        error: FormError?
    ) {
        consentInformation?.apply {
            Logger.info(TAG, "On consent result, status:${consentStatus}")
        }
        // A null error means the form closed normally; otherwise the callback gets the error code
        // as a string.
        if (error == null) {
            callback?.onDismiss(null)
        } else {
            callback?.onDismiss("${error.errorCode}")
        }
        // Cleared after the callback, so later showConsentForm calls can proceed.
        setShowingForm(false)
        trackDismissedFromForm(activity, consentInformation?.consentStatus)
    }

    private fun onConsentInfoError(
        listener: ConsentCheckResultListener?,
        activity: Activity,
        error: FormError
    ) {
        // A failed update is reported as not subject to GDPR.
        listener?.onConsentCheckResult(false)
        Logger.error(TAG, "Request consent error:${error.message}")
        trackError(activity, error.message)
    }

    private fun onConsentInfoReady(
        listener: ConsentCheckResultListener?,
        activity: Activity
    ) {
        // A missing consentInformation counts as false.
        val subjectToGdpr = consentInformation?.isConsentFormAvailable == true
        listener?.onConsentCheckResult(subjectToGdpr)
        Logger.info(TAG, "Consent check result, isSubjectToGDPR:$subjectToGdpr")
        trackSubjectResult(activity, subjectToGdpr)
    }

    override fun setMediation(mediation: Mediation) {
    }

    override fun setShowingForm(showing: Boolean) {
        showingForm = showing
    }

    open fun trackInit(context: Context) {
        AnalyticsLogger.logEvent(context, "consent_init", eventParams)
    }

    open fun trackSubjectResult(context: Context, subjectToGdpr: Boolean) {
        eventParams.putBoolean("subject_to_gdpr", subjectToGdpr)
        AnalyticsLogger.logEvent(context, "consent_init_finish", eventParams)
    }

    open fun trackShowDialog(context: Context, force: Boolean, willShow: Boolean) {
        eventParams.apply {
            putBoolean("force_to_show", force)
            putBoolean("will_show", willShow)
        }
        AnalyticsLogger.logEvent(context, "consent_show_dialog", eventParams)
    }

    open fun trackDismissedFromForm(context: Context, consentStatus: Int?) {
        // The status key is written only when it is known; otherwise an earlier value stays in the
        // shared bundle.
        consentStatus?.apply {
            eventParams.putInt("google_consent_status", this)
        }
        AnalyticsLogger.logEvent(context, "consent_dialog_dismissed", eventParams)
    }

    open fun trackError(context: Context, msg: String?) {
        // A null message leaves any earlier error_msg in the bundle.
        msg?.apply {
            eventParams.putString("error_msg", this)
        }
        AnalyticsLogger.logEvent(context, "consent_error", eventParams)
    }

    companion object {
        private const val TAG = "GoogleConsentManager"
    }
}
