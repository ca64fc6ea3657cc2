/*
 * Drives a Google UMP consent flow and reports each step as an analytics event. requestConsent
 * fetches ConsentInformation and refreshes it, and the companion callbacks turn the outcome into a
 * listener result and events. showConsentDialog then relies on that stored information to decide
 * whether a form appears. formShowing blocks a second form until the dismissal callback clears it.
 * All events share one Bundle, so keys written for one event stay in it for every later event.
 */
package com.adsdk.core

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.adsdk.android.ads.events.OxFirebaseEventTracker
import com.adsdk.android.ads.gdpr.ConsentCheckResultListener
import com.adsdk.android.ads.gdpr.ConsentDialogDismissCallback
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class ConsentManager4 {
    private var consentInformation: ConsentInformation? = null
    private var formShowing = false
    /**
     * Shared across all tracking calls. Values are never removed, only overwritten, so
     * subject_to_gdpr set when init finishes is also sent with later dialog events.
     */
    private val eventParams = Bundle()

    init {
        eventParams.putString("platform", "google")
    }

    fun initialize(context: Context) {
    }

    fun requestConsent(activity: Activity, consentCheckResultListener: ConsentCheckResultListener?) {
        trackConsentInit(activity)
        val params = ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build()
        consentInformation = UserMessagingPlatform.getConsentInformation(activity)
        // Inside the success lambda, this is this manager. Both outcomes end in the companion,
        // which reports to the listener and tracks an event.
        consentInformation?.requestConsentInfoUpdate(
                activity, params, { onConsentInfoUpdated(this, consentCheckResultListener, activity) },
        ) { formError -> onConsentInfoError(consentCheckResultListener, this, activity, formError) }
    }

    /**
     * Returns false at once while a form is open. Without consentInformation, as before
     * requestConsent has run, both branches yield willShow false.
     */
    fun showConsentDialog(activity: Activity, forceToShow: Boolean, callback: ConsentDialogDismissCallback?): Boolean {
        if (formShowing) {
            return false
        }
        var willShow = false
        if (forceToShow) {
            // The forced branch sets formShowing inside the coroutine and launches the privacy
            // options form even when no form is available, so the returned flag only reflects
            // availability.
            MainScope().launch {
                formShowing = true
                UserMessagingPlatform.showPrivacyOptionsForm(activity) { formError -> onConsentFormDismissed(this@ConsentManager4, callback, activity, formError) }
            }
            willShow = consentInformation?.isConsentFormAvailable ?: false
        } else {
            // For example, an available form with status REQUIRED gives true; a status of OBTAINED
            // or NOT_REQUIRED gives false and nothing is launched.
            willShow = (consentInformation?.isConsentFormAvailable ?: false) && (consentInformation?.consentStatus == ConsentInformation.ConsentStatus.REQUIRED)
            if (willShow) {
                formShowing = true
                MainScope().launch {
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { formError -> onConsentFormDismissed(this@ConsentManager4, callback, activity, formError) }
                }
            }
        }
        trackConsentShowDialog(activity, forceToShow, willShow)
        return willShow
    }

    fun trackConsentInit(context: Context) {
        val tracker = OxFirebaseEventTracker.getInstance()
        tracker.trackEvent("adsdk_consent_init", eventParams)
    }

    fun trackConsentInitFinished(context: Context, subjectToGdpr: Boolean) {
        eventParams.putBoolean("subject_to_gdpr", subjectToGdpr)
        val tracker = OxFirebaseEventTracker.getInstance()
        tracker.trackEvent("adsdk_consent_init_finish", eventParams)
    }

    fun trackConsentShowDialog(context: Context, forceToShow: Boolean, willShow: Boolean) {
        eventParams.putBoolean("force_to_show", forceToShow)
        eventParams.putBoolean("will_show", willShow)
        val tracker = OxFirebaseEventTracker.getInstance()
        tracker.trackEvent("adsdk_consent_show_dialog", eventParams)
    }

    /**
     * A null status leaves any earlier sdk_ump_consent_status in the Bundle, so that older value
     * is sent again.
     */
    fun trackDialogDismissed(context: Context, status: Int?) {
        if (status != null) {
            eventParams.putInt("sdk_ump_consent_status", status)
        }
        val tracker = OxFirebaseEventTracker.getInstance()
        tracker.trackEvent("adsdk_consent_dialog_dismissed", eventParams)
    }


    fun trackConsentError(context: Context, error: String?) {
        if (error != null) {
            eventParams.putString("error_msg", error)
        }
        val tracker = OxFirebaseEventTracker.getInstance()
        tracker.trackEvent("adsdk_consent_error", eventParams)
    }

    companion object {
        private fun onConsentInfoUpdated(v: ConsentManager4?, consentCheckResultListener: ConsentCheckResultListener?, activity: Activity?) {
            // Form availability is what the listener receives and what is logged and tracked as
            // the GDPR subject flag.
            val result = getConsentInformation(v)?.isConsentFormAvailable ?: false
            if (consentCheckResultListener != null) {
                consentCheckResultListener.onConsentCheckResult(result)
            }
            AdLog.debug("GoogleConsentManager", "Consent check result, isSubjectToGDPR:$result")
            v!!.trackConsentInitFinished(activity!!, result)
        }

        private fun onConsentInfoError(consentCheckResultListener: ConsentCheckResultListener?, v: ConsentManager4?, activity: Activity?, formError: FormError) {
            if (consentCheckResultListener != null) {
                // A failed update is reported to the listener as false.
                consentCheckResultListener.onConsentCheckResult(false)
            }
            AdLog.error("GoogleConsentManager", "Request consent error:" + formError.message)
            v!!.trackConsentError(activity!!, formError.message)
        }

        private fun onConsentFormDismissed(v: ConsentManager4?, callback: ConsentDialogDismissCallback?, activity: Activity, formError: FormError?) {
            if (getConsentInformation(v) != null) {
                AdLog.debug("GoogleConsentManager", "On consent result, status:" + getConsentInformation(v)!!.consentStatus)
            }
            callback?.onDismiss()
            // Clearing the flag here is what lets showConsentDialog open another form.
            v?.setFormShowing(false)
            v?.trackDialogDismissed(activity, getConsentInformation(v)?.consentStatus)
        }

        private fun getConsentInformation(v: ConsentManager4?): ConsentInformation? {
            // Requires a non-null manager; the nullable parameter throws here when null.
            return v!!.consentInformation
        }
    }

    fun setFormShowing(b: Boolean) {
        formShowing = b
    }

}
