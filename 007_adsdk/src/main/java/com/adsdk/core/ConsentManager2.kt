/*
 * Reports whether the user falls under GDPR consent and decides whether to show a consent or
 * privacy dialog, logging each stage as an analytics event. init stores the listener and delivers
 * the result at once only if MAX mediation is already ready; otherwise deliverResult has to be
 * called later. isSubjectToGdpr reads AppLovin's consent-flow geography when the current mediation
 * is MAX, and the remote geo-consent value otherwise. Dialog display is handed to ConsentManager3,
 * and all tracking calls share one eventParams bundle, so keys set by earlier events carry into
 * later ones.
 */
package com.adsdk.core

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.adsdk.android.ads.config.AdSdkConfig
import com.adsdk.android.ads.config.Mediation
import com.adsdk.android.ads.config.OxRemoteConfigHelper
import com.adsdk.android.ads.events.OxFirebaseEventTracker
import com.adsdk.android.ads.gdpr.ConsentCheckResultListener
import com.adsdk.android.ads.gdpr.ConsentDialogDismissCallback
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration

class ConsentManager2 {

    var listener: ConsentCheckResultListener? = null
    /**
     * Reused for every event: the platform key from the initializer and any booleans added later
     * stay in place for all subsequent events.
     */
    val eventParams: Bundle = Bundle()
    var context: Context? = null

    init {
        eventParams.putString("platform", "max")
    }


    fun init(activity: Activity, listener: ConsentCheckResultListener?) {
        this.context = activity.applicationContext

        trackInit(activity)

        this.listener = listener
        val currentMediation = SdkInitializer.instance.isMediationReady(Mediation.MAX)
        if (currentMediation) {
            deliverResult(activity)
        }
    }


    fun deliverResult(context: Context) {
        if (listener != null) {
            val result = isSubjectToGdpr()
            listener?.onConsentCheckResult(result)
            // Cleared after one delivery, so the listener fires at most once per init.
            listener = null
            trackConsentFinish(context, result)
        }
    }


    fun isSubjectToGdpr(): Boolean {
        // Falls back to the SDK-wide context when init has not run.
        if (context == null) {
            context = AdSdkConfig.getContext()
        }
        // With no context at all, the user is treated as not subject to GDPR.
        if (context == null && AdSdkConfig.getContext() == null) {
            return false
        }
        if (MediationPrefs.getCurrentMediation() == Mediation.MAX) {
            // This only logs a warning; the configuration may then be null, which also gives false
            // below.
            if (!AppLovinSdk.getInstance(context).isInitialized) {
                AdLog.warnTagged(
                    "MaxConsentManager",
                    "Checking gdpr subject before consent initialized"
                )
            }
            val configuration = AppLovinSdk.getInstance(context).configuration
            if (configuration?.consentFlowUserGeography
                != AppLovinSdkConfiguration.ConsentFlowUserGeography.GDPR
            ) {
                return false
            }
        } else {
            // Outside MAX, only a remote geo value of exactly 1 counts as GDPR.
            if (OxRemoteConfigHelper.getGeoConsent() != 1) return false
        }
        return true
    }


    fun showDialogIfNeeded(
        activity: Activity,
        forceToShow: Boolean,
        dismissCallback: ConsentDialogDismissCallback?
    ): Boolean {
        val isGdpr = isSubjectToGdpr()
        AdLog.debug("OxAdSdk isShowDialog = ${ConsentManager3.getInstance().isDialogShowing()}")
        // Nothing is shown or tracked outside GDPR or while a dialog is already open.
        if (!isGdpr || ConsentManager3.getInstance().isDialogShowing()) return false
        AdLog.debug("OxAdSdk isShowDialog == ")
        ConsentManager3.getInstance().setConsentGranted(forceToShow)
        AdLog.debug("OxAdSdk isShowDialog == ")
        ConsentManager3.getInstance().setConsentGranted(forceToShow)
        // forceToShow always opens the consent dialog; otherwise the privacy dialog opens only
        // while the GDPR decision is undecided. The result reports whether either dialog was
        // opened.
        val shouldShow = if (forceToShow) {
            ConsentManager3.getInstance().showConsentDialog(activity) {
                dismissCallback?.onDismiss(null)
                trackDialogDismissed(activity)
            }
            true
        } else if (ConsentManager3.getInstance().isGdprUndecided()) {
            ConsentManager3.getInstance().showPrivacyDialog(activity) {
                dismissCallback?.onDismiss(null)
                trackDialogDismissed(activity)
            }
            true
        } else {
            false

        }
        trackShowDialog(activity, forceToShow, shouldShow)
        return shouldShow
    }


    fun trackInit(context: Context) {
        OxFirebaseEventTracker.getInstance().trackEvent("consent_init", eventParams)
    }

    fun trackConsentFinish(context: Context, subjectToGdpr: Boolean) {
        eventParams.putBoolean("subject_to_gdpr", subjectToGdpr)
        OxFirebaseEventTracker.getInstance().trackEvent("consent_init_finish", eventParams)
    }


    fun trackShowDialog(context: Context, forceToShow: Boolean, willShow: Boolean) {
        eventParams.putBoolean("force_to_show", forceToShow)
        eventParams.putBoolean("will_show", willShow)
        OxFirebaseEventTracker.getInstance().trackEvent("consent_show_dialog", eventParams)
    }

    fun trackDialogDismissed(context: Context) {
        OxFirebaseEventTracker.getInstance().trackEvent("consent_dialog_dismissed", eventParams)
    }

    companion object
}
