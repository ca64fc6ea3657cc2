/*
 * Implements ConsentManager2 on top of the AppLovin SDK's consent dialog state. initialize keeps
 * the listener and selects MAX or, failing that, ADMOB when MediationManager reports it available.
 * onMediationSelected then reports the GDPR result to that listener once. isSubjectToGdpr feeds
 * both that report and showConsentDialog, which hands display to OxAdDialogManager and routes
 * dismissal to the caller's callback. Each step records an analytics event through one shared
 * Bundle.
 */
package com.adsdk.core

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.adsdk.android.ads.config.AdSdkConfig
import com.adsdk.android.ads.config.Mediation
import com.adsdk.android.ads.gdpr.ConsentCheckResultListener
import com.adsdk.android.ads.gdpr.ConsentDialogDismissCallback
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration

class MaxConsentManager : ConsentManager2 {
    companion object {
        private const val TAG = "MaxConsentManager"
    }

    private var listener: ConsentCheckResultListener? = null
    /**
     * Shared by every event: keys put by one log method stay in the Bundle, so later events also
     * carry earlier subject_to_gdpr, force_to_show and will_show values.
     */
    val consentBundle = Bundle().apply {
        putString("platform", "max")
    }

    override fun initialize(activity: Activity, listener: ConsentCheckResultListener?) {
        logInitEvent(activity)
        this.listener = listener
        val media = Mediation.MAX
        if (MediationManager.isMediationAvailable(media)) {
            onMediationSelected(media)
        } else {
            val media = Mediation.ADMOB
            if (MediationManager.isMediationAvailable(media)) {
                onMediationSelected(media)
            }
        }

    }

    override fun onMediationSelected(mediation: Mediation) {
        // The mediation argument is not read; the result comes from the current mediation. Nulling
        // the listener makes any later call a no-op, so the result is reported at most once.
        listener?.let {
            val isSubject = isSubjectToGdpr()
            listener?.onConsentCheckResult(isSubject)
            listener = null
            logInitFinished(AdSdkConfig.context, isSubject)
        }
    }

    override fun isSubjectToGdpr(): Boolean {
        // Only MAX counts: with any other current mediation the answer is false without touching
        // AppLovin.
        val mediationAllowed = MediationManager.getCurrentMediation() == Mediation.MAX
        var res = false
        if (mediationAllowed) {
            // An uninitialized SDK is only logged; the state is still read, and a missing
            // configuration yields false.
            if (!AppLovinSdk.getInstance(AdSdkConfig.context).isInitialized()) {
                Logger.logWithTag(
                    TAG, "Checking gdpr subject before consent initialized"
                )
            }

            val consentDialogState =
                AppLovinSdk.getInstance(AdSdkConfig.context).configuration?.consentDialogState
            res = consentDialogState == AppLovinSdkConfiguration.ConsentDialogState.APPLIES
        }

        return res
    }

    /**
     * forceShow is ignored; only the shared dialog manager's showing flag is cleared.
     */
    override fun resetDialogState(forceShow: Boolean) {
        OxAdDialogManager.getInstance().setShowing(false)
    }

    override fun showConsentDialog(
        activity: Activity, forceshow: Boolean, callback: ConsentDialogDismissCallback?
    ): Boolean {
        var willShow = false
        val isSubject = isSubjectToGdpr()

        Logger.log("OxAdSdk isShowDialog = ${OxAdDialogManager.getInstance().isShowing()}")

        // Returns false, with no show event logged, when not subject to GDPR or when a dialog is
        // already showing.
        if (isSubject && !(OxAdDialogManager.getInstance().isShowing())) {
            Logger.log("OxAdSdk isShowDialog == ")

            OxAdDialogManager.getInstance().setForceShow(forceshow)
            // Forced display always reports true; otherwise canShowDialog decides both whether to
            // show and the return value.
            willShow = if (forceshow) {
                OxAdDialogManager.getInstance().showForcedDialog(activity) {
                    onDismiss(callback, activity)
                }

                true
            } else {
                val canShow = OxAdDialogManager.getInstance().canShowDialog()
                if (canShow) OxAdDialogManager.getInstance().showDialog(activity) {
                    onDismiss(callback, activity)
                }

                canShow
            }
            logShowDialog(activity, forceshow, willShow)
            return willShow
        }
        return false
    }

    private fun onDismiss(callback: ConsentDialogDismissCallback?, activity: Activity) {
        // The callback receives null before the dismiss event is logged.
        callback?.onDismiss(null)
        logDialogDismissed(activity)
    }

    fun logInitEvent(context: Context) {
        AnalyticsLogger.logEvent(context, "consent_init", consentBundle)
    }

    fun logInitFinished(context: Context, subject: Boolean) {
        consentBundle.putBoolean("subject_to_gdpr", subject)
        AnalyticsLogger.logEvent(context, "consent_init_finish", consentBundle)
    }

    fun logShowDialog(context: Context, forceToShow: Boolean, willShow: Boolean) {
        consentBundle.putBoolean("force_to_show", forceToShow)
        consentBundle.putBoolean("will_show", willShow)
        AnalyticsLogger.logEvent(context, "consent_show_dialog", consentBundle)
    }
    fun logDialogDismissed(context: Context) {
        AnalyticsLogger.logEvent(context, "consent_dialog_dismissed", consentBundle)
    }
}
