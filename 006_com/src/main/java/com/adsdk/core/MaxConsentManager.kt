/*
 * Decides whether GDPR consent applies and shows consent or privacy dialogs, sending analytics
 * events at initialization, at each show decision and on dismissal. initialize stores the
 * application context and starts MaxAdSdkManager. When that finishes, its lambda reports
 * shouldShowConsentDialog to the listener. isConsentRequired needs the stored context, so it
 * returns false until initialize has run. showConsentDialog builds on isConsentRequired and on
 * ConsentManager's dialog state to choose whether a dialog opens and which one.
 */
package com.adsdk.core

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.adsdk.android.ads.config.OxRemoteConfigHelper
import com.adsdk.android.ads.events.OxFirebaseEventTracker
import com.adsdk.android.ads.gdpr.ConsentCheckResultListener
import com.adsdk.android.ads.gdpr.ConsentDialogDismissCallback
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration

/**
 * Manages GDPR consent dialog display and analytics tracking.
 */
class MaxConsentManager {

    companion object {
        private const val TAG = "MaxConsentManager"
    }

    /**
     * Keeps the application context rather than the activity, so this field holds no activity
     * reference after initialize.
     */
    private var context: Context? = null
    private var consentListener: ConsentCheckResultListener? = null

    // Common event parameters
    private val eventParams = Bundle().apply {
        // Base parameters sent with all three tracked events, tagging each with platform max.
        putString("platform", "max")
    }

    /**
     * Initialize consent management with activity context
     */
    fun initialize(activity: Activity, consentResultListener: ConsentCheckResultListener?) {
        this.context = activity.applicationContext
        trackConsentInit(activity)
        this.consentListener = consentResultListener
        // The listener is notified from the lambda passed to MaxAdSdkManager, so its result
        // reflects the state once that initialization completes.
        MaxAdSdkManager.getInstance().initialize(activity) {
            notifyConsentCheckResult(consentResultListener)
        }
    }

    /**
     * Check if consent is required
     */
    fun isConsentRequired(): Boolean {
        val ctx = context ?: return false
        // Mediation type 0 reads the dialog state from the AppLovin configuration. Any other type
        // uses the remote-config geo consent value, which gives true only when it equals 1.
        if (MediationPrefs.getMediationType(ctx) == 0) {
            // The check continues even when AppLovin is not yet initialized; only a warning is
            // logged. A null configuration then makes the comparison false.
            if (!AppLovinSdk.getInstance(ctx).isInitialized) {
                AdLog.logWarn(TAG, "Checking gdpr subject before consent initialized")
            }
            val configuration = AppLovinSdk.getInstance(ctx).configuration
            // For example, a consentDialogState of DOES_NOT_APPLY or UNKNOWN gives false; only
            // APPLIES gives true.
            return configuration?.consentDialogState == AppLovinSdkConfiguration.ConsentDialogState.APPLIES
        } else {
            return OxRemoteConfigHelper.getGeoConsent() == 1
        }
    }

    /**
     * Show consent dialog
     *
     * @param activity The activity context
     * @param forceToShow If true, always shows the dialog (uses privacy info dialog)
     * @param dismissCallback Optional callback when dialog is dismissed
     * @return true if consent dialog was shown, false otherwise
     */
    fun showConsentDialog(
        activity: Activity,
        forceToShow: Boolean,
        dismissCallback: ConsentDialogDismissCallback?
    ): Boolean {
        val isConsentRequired = isConsentRequired()
        AdLog.logDebug("OxAdSdk isShowDialog = ${ConsentManager.getInstance(activity).dialogShowing}")
        if (!isConsentRequired) {
            return false
        }

        // A dialog already on screen also returns false, before anything is tracked, so a second
        // call cannot open another dialog on top of it.
        if (ConsentManager.getInstance(activity).dialogShowing) {
            return false
        }
        AdLog.logDebug("OxAdSdk isShowDialog == ")
        ConsentManager.getInstance(activity).setConsentEnabled(forceToShow)
        AdLog.logDebug("OxAdSdk isShowDialog == ")
        ConsentManager.getInstance(activity).setConsentEnabled(forceToShow)
        var isShowDialog = false
        // forceToShow always opens the privacy info dialog and counts as shown. Otherwise the
        // consent dialog opens only when ConsentManager has pending consent. In both cases,
        // dismissal runs the caller's callback and then tracks the dismiss event.
        if (forceToShow) {
            ConsentManager.getInstance(activity).showPrivacyInfoDialog(activity)
            { dismissCallback?.onDismiss(); trackConsentDismissed(activity) }
            isShowDialog = true
        } else {
            isShowDialog = ConsentManager.getInstance(activity).hasPendingConsent()
            if (isShowDialog) {
                ConsentManager.getInstance(activity).showConsentDialog(activity)
                { dismissCallback?.onDismiss(); trackConsentDismissed(activity) }
            }
        }
        // Track: Consent dialog shown
        trackConsentShown(activity, forceToShow, isShowDialog)

        // Reports whether a dialog opened. The show event above is tracked either way, with
        // will_show equal to this value, e.g. force false and no pending consent sends will_show
        // false and returns false.
        return isShowDialog
    }

    /**
     * Notify consent check result to listener
     */
    private fun notifyConsentCheckResult(consentResultListener: ConsentCheckResultListener?) {
        // A null listener means no result is delivered at all.
        consentResultListener?.onConsentCheckResult(MaxAdSdkManager.getInstance().shouldShowConsentDialog())
    }

    // =========================================================================
    // ANALYTICS TRACKERS
    // =========================================================================

    /**
     * Track: Consent manager initialized
     */
    private fun trackConsentInit(context: Context) {
        OxFirebaseEventTracker.getInstance().trackEvent(
            "adsdk_consent_init",
            eventParams
        )
    }

    /**
     * Track: Consent dialog shown
     */
    private fun trackConsentShown(context: Context, forceToShow: Boolean, willShow: Boolean) {
        val params = eventParams.apply {
            putBoolean("force_to_show", forceToShow)
            putBoolean("will_show", willShow)
        }
        OxFirebaseEventTracker.getInstance().trackEvent(
            "adsdk_consent_show_dialog",
            params
        )
    }

    /**
     * Track: Consent dialog dismissed
     */
    private fun trackConsentDismissed(context: Context) {
        val params = eventParams
        OxFirebaseEventTracker.getInstance().trackEvent(
            "adsdk_consent_dialog_dismissed",
            params
        )
    }
}
