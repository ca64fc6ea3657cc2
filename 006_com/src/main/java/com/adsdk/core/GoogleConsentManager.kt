/*
 * Runs the Google User Messaging Platform consent flow and records each step as an analytics
 * event. requestConsent fetches and stores the ConsentInformation, then tells the listener whether
 * a consent form is available, which the code treats as being subject to GDPR. showConsentForm
 * relies on that stored information: when forced it opens the privacy options form, otherwise it
 * shows the consent form only when one is available and required. The showingForm flag blocks a
 * second form until onConsentFormDismissed clears it. All log helpers write into one shared Bundle
 * before sending.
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

class GoogleConsentManager {
    /**
     * The same Bundle is reused for every event, so keys put by earlier log calls stay in it and
     * are sent with later events.
     */
    private val eventBundle = Bundle().apply {
        putString("platform", "google")
    }

    /**
     * Null until requestConsent runs. Until then every availability check in showConsentForm
     * evaluates to false.
     */
    private var consentInformation: ConsentInformation? = null
    private var showingForm = false

    fun setShowingForm(show: Boolean) {
        showingForm = show
    }

    fun requestConsent(activity: Activity,listener: ConsentCheckResultListener?) {
        logConsentInit(activity)
        val params = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(false)
            .build()
        consentInformation =
            UserMessagingPlatform.getConsentInformation(activity)
        consentInformation?.requestConsentInfoUpdate(activity, params, {
            // Form availability stands in for GDPR applicability. The error path below always
            // reports false.
            val isSubjectToGDPR = consentInformation?.isConsentFormAvailable ?: false
            listener?.onConsentCheckResult(isSubjectToGDPR)
            AdLog.logDebug(
                "GoogleConsentManager",
                "Consent check result, isSubjectToGDPR:$isSubjectToGDPR"
            )
            logConsentFinish(activity, isSubjectToGDPR)
        }, { error ->
            listener?.onConsentCheckResult(false)
            AdLog.logError("GoogleConsentManager", "Request consent error:${error.message}")
            logConsentError(activity, error.message)
        })
    }

    fun onContextReady(context: Context) {
        //empty
    }

    fun showConsentForm(
        activity: Activity, force: Boolean, callback: ConsentDialogDismissCallback?
    ): Boolean {
        // A form already on screen makes the call return false, and no show-dialog event is
        // logged.
        if (showingForm) {
            return false
        }
        // The forced path opens the privacy options form whatever the consent status. The value it
        // returns is only the form's availability, worked out at once without waiting for the
        // form.
        val showing = if (force) {
            // MainScope dispatches on the main thread, so the form call runs later on the UI
            // thread rather than inside this call.
            MainScope().launch {
                setShowingForm(true)
                UserMessagingPlatform.showPrivacyOptionsForm(
                    activity
                ) {
                    onConsentFormDismissed(
                        callback,
                        activity,
                        it
                    )
                }
            }
            consentInformation?.isConsentFormAvailable ?: false
        } else {
            // For example, a form that is available but whose status is OBTAINED gives false, and
            // nothing is launched.
            val showing = consentInformation?.isConsentFormAvailable ?: false
            &&consentInformation?.consentStatus == ConsentInformation.ConsentStatus.REQUIRED
            if (showing) {
                // The flag is set before launching, so a second call made before the coroutine
                // runs is already rejected.
                showingForm = true
                MainScope().launch {
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                        activity
                    ) {
                        onConsentFormDismissed(
                            callback,
                            activity,
                            it
                        )
                    }
                }
            }
            showing
        }
        logConsentShowDialog(activity, force, showing)
        return showing
    }


    /**
     * Runs both after a normal dismissal and after a form error. The FormError is not inspected,
     * and the callback and flag reset happen either way.
     */
    private fun onConsentFormDismissed(
        callback: ConsentDialogDismissCallback?, activity: Activity, formError: FormError?
    ) {
        consentInformation?.let {
            val consentStatus = it.consentStatus
            AdLog.logDebug(
                "GoogleConsentManager", "On consent result, status:$consentStatus"
            )
        }
        callback?.onDismiss()
        setShowingForm(false)
        logDialogDismissed(activity, consentInformation?.consentStatus)
    }

    private fun logConsentInit(context: Context) {
        OxFirebaseEventTracker.getInstance().trackEvent("adsdk_consent_init",eventBundle)
    }

    private fun logConsentFinish(
        context: Context,
        subjectToGDPR:Boolean
    ) {
        eventBundle.putBoolean("subject_to_gdpr",subjectToGDPR)
        OxFirebaseEventTracker.getInstance().trackEvent("adsdk_consent_init_finish",eventBundle)
    }
    private fun logConsentShowDialog(
        context: Context,
        force: Boolean,
        willShow:Boolean
    ) {
        eventBundle.putBoolean("force_to_show",force)
        eventBundle.putBoolean("will_show",willShow)
        OxFirebaseEventTracker.getInstance().trackEvent("adsdk_consent_show_dialog",eventBundle)
    }
    private fun logDialogDismissed(
        context: Context,
        consentStatus:Int?
    ) {
        // The status key is only put or overwritten when the status is known, so an earlier value
        // can remain in the Bundle.
        consentStatus?.let {
            eventBundle.putInt("sdk_ump_consent_status",consentStatus)
        }
        OxFirebaseEventTracker.getInstance().trackEvent("adsdk_consent_dialog_dismissed",eventBundle)
    }
    private fun logConsentError(
        context: Context,
        errorMsg:String?
    ) {
        // With no message, any error_msg from an earlier error stays in the Bundle.
        errorMsg?.let {
            eventBundle.putString("error_msg",errorMsg)
        }
        OxFirebaseEventTracker.getInstance().trackEvent("adsdk_consent_error",eventBundle)
    }

    companion object
}
