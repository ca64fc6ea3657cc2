/*
 * Tracks whether a GDPR consent prompt applies and shows it through ConsentDialogController. The
 * state comes from one of two sources: for the "max" mediation platform it is read from the
 * MaxSdkManager configuration, and otherwise from the geo consent flag of OxAdConfigManager. If a
 * ConsentCheckResultListener was set beforehand, initialize stores the application context, hands
 * the listener the result once, and starts UnityGdprBridge when consent is needed.
 * showConsentDialog asks isConsentRequired, prepares the controller, and shows either the regular
 * dialog or a pending fallback. Both dismissal paths log the result of checkConsentStatus before
 * calling the caller's dismiss callback.
 */
package com.adsdk.core

import android.app.Activity
import android.content.Context
import com.adsdk.android.ads.OxAdSdkManager
import com.adsdk.android.ads.config.PrilaRenConfiguration
import com.adsdk.android.ads.config.adconfig.OxAdConfigManager
import com.adsdk.android.ads.gdpr.ConsentCheckResultListener
import com.adsdk.android.ads.gdpr.ConsentDialogDismissCallback

class GdprConsentManager2 : ConsentDialogHandler {
    // The latest consent state
    private var consentState = ConsentState.UNKNOWN

    // The application's Context. Do not use it to show dialogs or other views.
    private var context: Context? = null

    /**
     * Initialize the manager with the application's Context.
     */
    fun initialize(context: Context) {
        // Only the application context is kept, so the manager never holds on to an Activity
        // passed in here.
        this.context = context.applicationContext
        updateConsentState()
        // The listener must be assigned before initialize for this block to run;
        // notifyConsentResult clears it, so the listener fires at most once.
        if (consentCheckListener != null) {
            val consentRequired = isConsentRequired()
            notifyConsentResult(consentRequired)
            if (consentRequired) {
                // The bridge receives the context that was passed in, not the stored application
                // context.
                UnityGdprBridge.getInstance().initGdprConsent(context)
            }
        }
    }

    fun getConsentState(): ConsentState {
        // UNKNOWN triggers a fresh read, so a value cached before MaxSdkManager was ready is
        // refreshed on a later call.
        if (consentState == ConsentState.UNKNOWN) {
            updateConsentState()
        }
        return consentState
    }

    /**
     * Checks if we need to show a GDPR Consent message to the user and loads the latest state. Check
     * [ConsentState] for possible values.
     */
    fun isConsentRequired(): Boolean {
        // When initialize has not run, this falls back to the context held by OxAdSdkManager; with
        // neither context, consent is reported as not required.
        if (context == null) {
            context = OxAdSdkManager.getInstance().context
        }
        val ctx = context ?: return false
        val mediationPlatform = OxAdSdkManager.getInstance().getMediationPlatform(
            ctx
        )
        // For example, platform "max" with consentDialogState APPLIES gives AVAILABLE and true,
        // while DOES_NOT_APPLY or a MaxSdkManager that is not ready gives false.
        if (mediationPlatform == "max") {
            updateConsentState()
            if (consentState != ConsentState.AVAILABLE) {
                return false
            }
        } else {
            // Before OxAdConfigManager is initialised the answer is false and the state is reset
            // to UNKNOWN, so getConsentState retries through updateConsentState.
            if (!OxAdConfigManager.isInitialized()) {
                consentState = ConsentState.UNKNOWN
                return false
            }
            // Only a geo consent value of exactly 1 marks consent as needed; 0 or any other value
            // maps to UNAVAILABLE.
            consentState =
                if (OxAdConfigManager.getInstance().getGeoConsent() == 1) ConsentState.AVAILABLE else ConsentState.UNAVAILABLE
            if (consentState != ConsentState.AVAILABLE) {
                return false
            }
        }
        return true
    }

  override fun showConsentDialog(
        activity: Activity,
        alwaysPrepare: Boolean,
        callback: ConsentDialogDismissCallback?
    ): Boolean {
        val consentRequired = isConsentRequired()
        Logger.info("OxAdSdk isShowing Dialog = ${ConsentDialogController.getInstance(activity).isShowing}")
        // A dialog that is already visible is not shown again; the call then falls through to
        // logging false and returning false.
        if (consentRequired && !ConsentDialogController.getInstance(activity).isShowing) {
            ConsentDialogController.getInstance(activity).prepare(alwaysPrepare)

            // With alwaysPrepare, the regular dialog is shown and true is returned at once, before
            // the user dismisses it.
            if (alwaysPrepare) {
                    GdprEventLogger.logShowing(activity, alwaysPrepare, true)
                    ConsentDialogController.getInstance(activity).show(activity) {
                        runConsentDismissal(activity, alwaysPrepare, this, callback)
                    }
                    return true
                }
                // Without alwaysPrepare, only a pending fallback is shown, and the return value
                // tells the caller whether anything appeared.
                val hasPending = ConsentDialogController.getInstance(activity).hasPending()
                if (hasPending) {
                    GdprEventLogger.logShowing(activity, alwaysPrepare, true)
                    ConsentDialogController.getInstance(activity).showFallback(activity) {
                        runConsentDismissalFallback(activity, alwaysPrepare, this, callback)
                    }
                } else {
                    GdprEventLogger.logShowing(activity, alwaysPrepare, false)
                }
                return hasPending
        }
        GdprEventLogger.logShowing(activity, alwaysPrepare, false)
        return false
    }

    private fun runConsentDismissal(
        activity: Activity,
        alwaysPrepare: Boolean,
        manager: GdprConsentManager2,
        callback: ConsentDialogDismissCallback?,
    ) {
        // checkConsentStatus runs before onDismiss, and unless the user accepted it stops listening
        // to the consent prefs.
        GdprEventLogger.logDismiss(activity, alwaysPrepare, manager.checkConsentStatus(activity),null)
        callback?.onDismiss()
    }

    private fun runConsentDismissalFallback(
        activity: Activity,
        alwaysPrepare: Boolean,
        manager: GdprConsentManager2,
        callback: ConsentDialogDismissCallback?,
    ){
        GdprEventLogger.logDismiss(activity, alwaysPrepare, manager.checkConsentStatus(activity),null)
        callback?.onDismiss()
    }

    var consentCheckListener: ConsentCheckResultListener? = null

    /**
     * The listener is cleared before it is called, so neither a reentrant call nor a later call
     * can notify it twice.
     */
    fun notifyConsentResult(consentRequired: Boolean) {
        val l = consentCheckListener ?: return
        consentCheckListener = null
        l.onConsentCheckResult(consentRequired)
    }

    fun updateConsentState() {
        // The MAX configuration is read only once that SDK is ready; until then the state stays
        // UNKNOWN.
        if (!MaxSdkManager.getInstance().isReady()) {
            Logger.debug(
                "MaxConsentManager",
                "MAX SDK is not initialized when checking GDPR state"
            )
            consentState = ConsentState.UNKNOWN
            return
        }
        consentState = when (MaxSdkManager.getInstance().configuration.consentDialogState) {
            PrilaRenConfiguration.ConsentDialogState.APPLIES -> ConsentState.AVAILABLE
            PrilaRenConfiguration.ConsentDialogState.DOES_NOT_APPLY -> ConsentState.UNAVAILABLE
            PrilaRenConfiguration.ConsentDialogState.UNKNOWN -> ConsentState.UNKNOWN
        }
    }

    // Returns 3 when the user accepted, otherwise stops listening to the consent prefs and returns 0
    fun checkConsentStatus(context: Context): Int {
        // Both dismissal paths call this with the Activity as context, and its result is the value
        // logDismiss records.
        val controller = ConsentDialogController.getInstance(context)
        return if (controller.isAccepted) {
            3
        } else {
            controller.unregisterListener()
            0
        }
    }
}
