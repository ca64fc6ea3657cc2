package com.adsdk.core

import android.app.Activity
import android.content.Context
import com.adsdk.android.ads.gdpr.ConsentDialogDismissCallback
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentInformation.ConsentStatus.NOT_REQUIRED
import com.google.android.ump.ConsentInformation.ConsentStatus.OBTAINED
import com.google.android.ump.ConsentInformation.ConsentStatus.REQUIRED
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Consent form manager to manage EEA(European Economic Area) region GDPR compliance.
 *
 * Handles Google UMP consent flow.
 *
 * No constructor-time Context is captured — context is only used transiently during
 * method calls.
 */
class GoogleConsentManager : ConsentDialogHandler {
    private var consentInformation: ConsentInformation? = null

    /**
     * Stays ERROR until a consent info request completes. After that it is set only by
     * computeFormState or onConsentRequestError.
     */
    var formState = ConsentState.ERROR
        private set

    /**
     * While true, showConsentDialog returns false. The dismissal handlers clear it.
     */
    private var formInProgress = false

    interface ConsentCallback {
        fun onConsentResult(isSubjectInEea: Boolean, errorMessage: String?)
    }

    fun initialize(context: Context) {
        // No-op.
    }

    /**
     * Set whether a consent form is currently being displayed.
     * When true, [showConsentDialog] returns false without showing a form.
     */
    fun setFormInProgress(inProgress: Boolean) {
        formInProgress = inProgress
    }

    /**
     * Request consent info from Google UMP.
     *
     * @param context Activity context
     * @param callback Consent result callback
     */
    fun requestConsentInfo(context: Activity, callback: ConsentCallback?) {
        val params = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(false)
            .build()

        // Reassigned on every request. Before the first request it is null, so both show paths
        // fail the isConsentFormAvailable check and return false.
        consentInformation = UserMessagingPlatform.getConsentInformation(context)

        consentInformation?.requestConsentInfoUpdate(
            context,
            params,
            {
                refreshConsentStatus(callback)
            },
            { formError ->
                onConsentRequestError(callback, formError)
            })
    }

    /**
     * Show the Google UMP consent dialog.
     *
     * Handles event logging for showing and dismissal.
     *
     * @param context Activity context
     * @param fromSettings true when triggered from a privacy options settings entry
     * @param onDismissCallback Callback on dismissal
     * @return true if the consent dialog was successfully triggered, false otherwise
     */
    override fun showConsentDialog(
        context: Activity,
        fromSettings: Boolean,
        onDismissCallback: ConsentDialogDismissCallback?
    ): Boolean {
        // A call made while a form is showing is logged as not shown, and no second form is
        // started.
        if (formInProgress) {
            GdprEventLogger.logShowing(context, fromSettings, false)
            return false
        }

        val triggered: Boolean
        if (fromSettings) {
            // From the settings entry, use Google's UMP SDK directly.
            val isFormAvailable = consentInformation?.isConsentFormAvailable == true
            if (isFormAvailable) {
                triggered = true
                GdprEventLogger.logShowing(context, fromSettings, true)
                // The form is shown from a main-thread coroutine, so a true result only means the
                // form was scheduled, not that it appeared.
                MainScope().launch {
                    formInProgress = true
                    // showPrivacyOptionsForm shows the form regardless of the
                    // current consent status, unlike loadAndShowConsentFormIfRequired.
                    UserMessagingPlatform.showPrivacyOptionsForm(context) { error: FormError? ->
                        onPrivacyFormDismissed(context, fromSettings, onDismissCallback, error)
                    }
                }
            } else {
                triggered = false
            }
        } else {
            // Only show when the UMP consent status is REQUIRED (2).
            val canShow = consentInformation?.isConsentFormAvailable == true
                && consentInformation?.consentStatus == REQUIRED
            if (canShow) {
                triggered = true
                GdprEventLogger.logShowing(context, fromSettings, true)
                // Set before launching, so a second call made before the coroutine runs is already
                // rejected.
                formInProgress = true
                MainScope().launch {
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(context) { error: FormError? ->
                        onConsentFormResult(context, fromSettings, onDismissCallback, error)
                    }
                }
            } else {
                triggered = false
                GdprEventLogger.logShowing(context, fromSettings, false)
            }
        }
        return triggered
    }

    private fun onPrivacyFormDismissed(
        context: Activity,
        fromSettings: Boolean,
        onDismissCallback: ConsentDialogDismissCallback?,
        error: FormError?
    ) {
        consentInformation?.let {
            Logger.info(TAG, "On consent result, status:${it.consentStatus}")
        }
        val consentInt = consentInformation?.consentStatus.toConsentCode()
        val message = error?.message
        GdprEventLogger.logDismiss(context, fromSettings, consentInt, message)
        onDismissCallback?.onDismiss()
        // Cleared after onDismiss, so a showConsentDialog call made from inside onDismiss still
        // returns false.
        formInProgress = false
    }

    private fun onConsentFormResult(
        context: Activity,
        fromSettings: Boolean,
        onDismissCallback: ConsentDialogDismissCallback?,
        error: FormError?
    ) {
        consentInformation?.let {
            Logger.info(TAG, "On consent result, status:${it.consentStatus}")
        }
        val consentInt = consentInformation?.consentStatus.toConsentCode()
        val message = error?.message
        GdprEventLogger.logDismiss(context, fromSettings, consentInt, message)
        onDismissCallback?.onDismiss()
        formInProgress = false
    }

    /**
     * Logging codes that differ from the raw UMP constants: REQUIRED gives 1, NOT_REQUIRED gives
     * 2, OBTAINED gives 3. Null (no request yet) or UNKNOWN gives 0.
     */
    private fun Int?.toConsentCode(): Int = when (this) {
        REQUIRED -> 1
        NOT_REQUIRED -> 2
        OBTAINED -> 3
        else -> 0
    }

    private fun computeFormState(): ConsentState {
        val status = consentInformation?.consentStatus
        // OBTAINED still counts as subject to GDPR, because the user is in scope and has already
        // answered.
        val isSubjectToGdpr = status == REQUIRED || status == OBTAINED
        return when {
            isSubjectToGdpr -> ConsentState.AVAILABLE
            // A null status (no consent information yet) or UNKNOWN falls through to UNKNOWN.
            status == NOT_REQUIRED -> ConsentState.UNAVAILABLE
            else -> ConsentState.UNKNOWN
        }
    }

    private fun refreshConsentStatus(callback: ConsentCallback?) {
        // Updated before the callback runs, so the callback already sees the new state.
        formState = computeFormState()

        val isSubjectToGdpr = formState == ConsentState.AVAILABLE
        // A null errorMessage marks a completed request.
        callback?.onConsentResult(isSubjectToGdpr, null)

        Logger.info(TAG, "Consent check result, consentStatus:${consentInformation?.consentStatus}, gdprFormState:$formState, isSubjectToGDPR:$isSubjectToGdpr")
    }

    private fun onConsentRequestError(callback: ConsentCallback?, formError: FormError) {
        formState = ConsentState.ERROR
        // A failed request is reported as not subject to GDPR, and the form error message is
        // passed along.
        callback?.onConsentResult(false, formError.message)

        Logger.error(TAG, "Request consent error:${formError.message}")
    }

    companion object {
        private const val TAG = "GoogleConsentManager"
    }
}
