/*
 * Wraps Google's User Messaging Platform to check whether a consent form applies and to show the
 * consent or privacy-options form, logging each step as an analytics event. requestConsentStatus
 * must run first, because it stores the ConsentInformation that showPrivacyOptions and both result
 * handlers read. Until it has run, the non-forced path shows nothing. The formShowing flag is
 * shared by showPrivacyOptions, the two result handlers and setFormShowing, and it blocks a second
 * form while one is up. Every tracking method writes into one shared Bundle, so keys set for
 * earlier events are also sent with later ones.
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
    companion object

    private var consentInformation: ConsentInformation? = null
    /**
     * One Bundle is reused for every event. For example, after trackConsentFinish stores
     * subject_to_gdpr, that key is also sent with consent_show_dialog and
     * consent_dialog_dismissed.
     */
    private val eventParams: Bundle = Bundle().apply {
        putString("platform", "google")
    }

    /**
     * Set to true when a form is launched and set back to false by onConsentResult and
     * onConsentFormResult.
     */
    private var formShowing = false

    fun requestConsentStatus(activity: Activity, listener: ConsentCheckResultListener?) {
        trackConsentInit(activity)
        val params: ConsentRequestParameters =
            ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build()
        consentInformation = UserMessagingPlatform.getConsentInformation(activity)
        consentInformation?.requestConsentInfoUpdate(
            activity,
            params,
            {
                // Form availability is taken as the GDPR answer; if the information is null, the
                // answer is false.
                val isSubjectToGDPR = consentInformation?.isConsentFormAvailable ?: false
                listener?.onConsentCheckResult(isSubjectToGDPR)
                AdLog.debugTagged(
                    "GoogleConsentManager", "Consent check result, isSubjectToGDPR:" + isSubjectToGDPR
                )

                trackConsentFinish(activity, isSubjectToGDPR)
            },
            { formError ->
                listener?.onConsentCheckResult(false)
                // On a request failure the listener still gets a result, false, so callers go on
                // as if no consent form applies.
                AdLog.errorTagged(
                    "GoogleConsentManager", "Request consent error:" + formError.message
                )
                trackError(activity, formError.message)
            },
        )
    }

    /**
     * @param force if true, the privacy options form is shown regardless of the consent status
     */
    fun showPrivacyOptions(
        activity: Activity, force: Boolean, callback: ConsentDialogDismissCallback?,
    ): Boolean {
        // message is showing, don't show again
        if (formShowing) {
            // Returns early without recording a consent_show_dialog event.
            return false
        }

        var showForm: Boolean
        if (force) {
            // The form is launched whether or not consent info exists, and formShowing is set only
            // when the coroutine runs. The returned value reports form availability, not whether a
            // form was launched: with no prior requestConsentStatus it returns false even though
            // the form is still launched.
            MainScope().launch {
                formShowing = true
                UserMessagingPlatform.showPrivacyOptionsForm(
                    activity,
                ) { formError -> onConsentResult(callback, activity, formError) }
            }

            showForm =
                (consentInformation != null) && consentInformation!!.isConsentFormAvailable
        } else {
            // show only when a consent form is available and consent is still required
            showForm =
                (null != consentInformation) && consentInformation!!.isConsentFormAvailable && (consentInformation!!.consentStatus == ConsentInformation.ConsentStatus.REQUIRED)
            if (showForm) {
                // The flag is set before the coroutine starts, so a call made straight after this
                // one already sees it.
                formShowing = true
                MainScope().launch {
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                        activity,
                    ) { formError -> onConsentFormResult(callback, activity, formError) }
                }
            }
        }

        // Recorded on both paths, including when nothing is shown.
        trackDialogShown(activity, force, showForm)
        return showForm
    }

    //------------ event tracker ---------------
    fun trackConsentInit(context: Context) {
        val eventTracker: OxFirebaseEventTracker = OxFirebaseEventTracker.getInstance()
        eventTracker.trackEvent("consent_init", eventParams)
    }

    fun trackConsentFinish(context: Context, isSubjectToGDPR: Boolean) {
        val eventTracker: OxFirebaseEventTracker = OxFirebaseEventTracker.getInstance()
        // Overwrites any earlier value, so the latest check result wins.
        eventParams.putBoolean("subject_to_gdpr", isSubjectToGDPR)
        eventTracker.trackEvent("consent_init_finish", eventParams)
    }

    fun trackDialogShown(context: Context, force: Boolean, willShow: Boolean) {
        val eventTracker: OxFirebaseEventTracker = OxFirebaseEventTracker.getInstance()
        eventParams.putBoolean("force_to_show", force)
        eventParams.putBoolean("will_show", willShow)
        eventTracker.trackEvent("consent_show_dialog", eventParams)
    }

    fun trackDialogDismissed(context: Context, googleConsentStatus: Int?) {
        val eventTracker: OxFirebaseEventTracker = OxFirebaseEventTracker.getInstance()
        // A null status leaves any earlier google_consent_status in the Bundle unchanged.
        if (null != googleConsentStatus) eventParams.putInt(
            "google_consent_status", googleConsentStatus
        )
        eventTracker.trackEvent("consent_dialog_dismissed", eventParams)
    }

    fun trackError(context: Context, message: String?) {
        val eventTracker: OxFirebaseEventTracker = OxFirebaseEventTracker.getInstance()
        if (null != message) eventParams.putString("error_msg", message)
        eventTracker.trackEvent("consent_error", eventParams)
    }

    /**
     * Lets outside code clear or set the guard, for example after a form ends outside these
     * handlers.
     */
    fun setFormShowing(b: Boolean) {
        formShowing = b
    }

    /**
     * @param error null if the form was dismissed without an error
     */
    private fun onConsentResult(
        callback: ConsentDialogDismissCallback?, context: Context,
        error: FormError?,
    ) {
        val information = consentInformation
        if (null != information) {
            AdLog.debugTagged(
                "GoogleConsentManager", "On consent result, status:" + information.consentStatus
            )
        }

        // A null argument means the form closed without error; otherwise the callback gets the
        // numeric error code as a string.
        if (null == error) callback?.onDismiss(null)
        else callback?.onDismiss("" + error.errorCode)

        formShowing = false
        // The status is read after the form closes, so the event carries the post-dialog status.
        trackDialogDismissed(context, consentInformation?.consentStatus)
    }

    /**
     * @param error null if the form was dismissed without an error
     */
    private fun onConsentFormResult(
        callback: ConsentDialogDismissCallback?, context: Context, error: FormError?,
    ) {
        val information = consentInformation
        if (null != information) {
            AdLog.debugTagged(
                "GoogleConsentManager", "On consent result, status:" + information.consentStatus
            )
        }

        if (null == error) callback?.onDismiss(null)
        else callback?.onDismiss("" + error.errorCode)

        formShowing = false

        trackDialogDismissed(context, consentInformation?.consentStatus)
    }
}
