/*
 * Runs the consent flow on top of the ad SDK. initialize2 stores the application context, tracks
 * an init event and starts MaxSdkWrapper initialization, which reports shouldShowConsentDialog to
 * the listener once it completes. isConsentRequired decides whether consent applies: it uses the
 * AppLovin consent dialog state when the mediation platform is MAX, and otherwise compares the ad
 * config's geoConsent value. showConsentDialog uses that decision, together with ConsentManager3's
 * dialog and consent state, to start either the full consent dialog or the privacy dialog. All
 * events are sent to Firebase with one shared Bundle.
 */
package com.adsdk.core

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.adsdk.android.ads.OnSdkInitializationListener
import com.adsdk.android.ads.OxAdSdkManager
import com.adsdk.android.ads.config.adconfig.OxAdConfigManager
import com.adsdk.android.ads.events.OxFirebaseEventTracker
import com.adsdk.android.ads.gdpr.ConsentCheckResultListener
import com.adsdk.android.ads.gdpr.ConsentDialogDismissCallback
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration

class ConsentManager2 {

    /**
     * Set by initialize2 or, lazily, by isConsentRequired; stays null if neither can obtain a
     * context.
     */
    private var context: Context? = null
    private var listener: ConsentCheckResultListener? = null

    // Shared by all tracked consent events.
    private val bundle = Bundle().apply {
        // The platform key is set once here; trackShowDialogEvent later adds two keys, and they
        // stay in the bundle for every event sent afterwards.
        putString(PLATFORM, MEDIATION_MAX)
    }

    companion object {
        private const val TAG = "MaxConsentManager"
        private const val MEDIATION_MAX = "max"
        /**
         * The only value of geoConsent for which consent counts as required on platforms other
         * than MAX.
         */
        private const val GEO_EEA = 1
        private const val PLATFORM = "platform"
        private const val EVENT_CONSENT_INIT = "adsdk_consent_init"
        private const val EVENT_CONSENT_SHOW_DIALOG = "adsdk_consent_show_dialog"
        private const val EVENT_CONSENT_DISMISSED = "adsdk_consent_dialog_dismissed"
    }

    /**
     * Stores the application context rather than the Activity. The listener receives a result only
     * when initialization completes, because ConsentInitListener ignores failures.
     */
    fun initialize2(activity: Activity, listener: ConsentCheckResultListener?) {
        this.context = activity.applicationContext
        trackInitEvent(activity)

        this.listener = listener
        MaxSdkWrapper.getInstance().initialize(activity, ConsentInitListener(listener))
    }

    fun isConsentRequired(): Boolean {
        if (context == null) {
            // With no context from the SDK manager either, the function returns false at once.
            context = OxAdSdkManager.getInstance().context ?: return false
        }

        return if (OxAdSdkManager.getInstance().getMediationPlatform(context!!) == MEDIATION_MAX) {
            // Only logs a warning; the check still runs, and a null configuration then makes the
            // result false.
            if (!AppLovinSdk.getInstance(context).isInitialized) {
                AdLog.warn(
                    TAG,
                    "Checking gdpr subject before consent initialized"
                )
            }
            val sdkConfiguration = AppLovinSdk.getInstance(context).configuration
            // True only when the configuration exists and its consent dialog state equals APPLIES.
            sdkConfiguration?.consentDialogState ==
                    AppLovinSdkConfiguration.ConsentDialogState.APPLIES
        } else {
            OxAdConfigManager.getInstance().geoConsent == GEO_EEA
        }
    }

    fun showConsentDialog(
        activity: Activity,
        forceToShow: Boolean,
        callback: ConsentDialogDismissCallback?
    ): Boolean {
        // When this is false, no dialog is shown, no show event is tracked and the function
        // returns false.
        val isConsentRequired = isConsentRequired()
        var isShowDialog = false
        AdLog.debug("OxAdSdk isShowDialog = ${ConsentManager3.getInstance(activity).isDialogShowing}")
        // Example: consent is required, no dialog is showing, forceToShow is false and consent is
        // unset, so the privacy dialog is started and true is returned. If consent has already
        // been set, nothing is shown and false is returned.
        if (isConsentRequired && !ConsentManager3.getInstance(activity).isDialogShowing) {
            AdLog.debug("OxAdSdk isShowDialog == ")
            ConsentManager3.getInstance(activity).setReady(forceToShow)
            AdLog.debug("OxAdSdk isShowDialog == ")
            ConsentManager3.getInstance(activity).setReady(forceToShow)

            // The forced path shows the full consent dialog whatever consent has already been
            // stored.
            if (forceToShow) {
                ConsentManager3.getInstance(activity)
                    .showConsentDialog(activity, ConsentManager3.ConsentCallback {
                        // The caller's dismiss callback runs before the dismissed event is
                        // tracked.
                        callback?.onDismiss()
                        trackDismissedEvent(activity)
                    })
                isShowDialog = true

            } else if (ConsentManager3.getInstance(activity).isConsentUnset()) {
                ConsentManager3.getInstance(activity).showConsentPrivacyDialog(activity,
                    ConsentManager3.ConsentCallback {
                        callback?.onDismiss()
                        trackDismissedEvent(activity)
                    })
                isShowDialog = true

            }

            // Tracked whether or not a dialog was started; will_show records which outcome
            // occurred.
            trackShowDialogEvent(activity, forceToShow, isShowDialog)
        }
        return isShowDialog
    }

    private fun trackInitEvent(context: Context) {
        OxFirebaseEventTracker.getInstance().trackEvent(EVENT_CONSENT_INIT, bundle)
    }

    private fun trackShowDialogEvent(context: Context, forceToShow: Boolean, isShow: Boolean) {
        // Writes into the shared bundle, so these values are also carried by later events.
        bundle.apply {
            putBoolean("force_to_show", forceToShow)
            putBoolean("will_show", isShow)
        }
        OxFirebaseEventTracker.getInstance()
            .trackEvent(EVENT_CONSENT_SHOW_DIALOG, bundle)
    }

    private fun trackDismissedEvent(context: Context) {
        OxFirebaseEventTracker.getInstance().trackEvent(EVENT_CONSENT_DISMISSED, bundle)
    }

    /**
     * Connects SDK initialization to the consent result listener.
     */
    private class ConsentInitListener(private val listener: ConsentCheckResultListener?) :
        OnSdkInitializationListener {
        /**
         * Failure is not passed on, so a caller waiting for onConsentCheckResult gets no call in
         * that case.
         */
        override fun onInitializationFailed(errorMsg: String?) {}

        override fun onInitializationComplete() {
            if (listener != null) {
                // Reads shouldShowConsentDialog at completion time rather than when initialization
                // started.
                listener.onConsentCheckResult(
                    MaxSdkWrapper.getInstance().shouldShowConsentDialog()
                )
            }
        }
    }
}
