/*
 * Routes consent calls to one ConsentManager2 implementation chosen in init; until init runs,
 * setMediation does nothing and isSubjectToGdpr and showDialog return false.
 */
package com.adsdk.core

import android.app.Activity
import com.adsdk.android.ads.config.Mediation
import com.adsdk.android.ads.gdpr.ConsentCheckResultListener
import com.adsdk.android.ads.gdpr.ConsentDialogDismissCallback
import com.adsdk.android.ads.gdpr.GDPRTool

object ConsentManager {

    private var currentConsent: ConsentManager2? = null
    var clientKey: String? = null
    private set


    fun init(
        activity: Activity,
        defaultGDPRTool: GDPRTool,
        clientKey: String?,
        listener: ConsentCheckResultListener?
    ) {
        this.clientKey = clientKey
        // A tool saved in GdprPreferences takes precedence over the caller's default.
        val gdprTool = GdprPreferences.getGdprTool() ?: defaultGDPRTool
        Logger.log("Init consent manger with:${gdprTool.name}")
        // The when has no else branch, so every GDPRTool value maps to a manager; each init call
        // replaces the previous one.
        currentConsent = when (gdprTool) {
            GDPRTool.GOOGLE_UMP -> GoogleConsentManager()
            GDPRTool.MAX -> MaxConsentManager()
        }
        currentConsent?.initialize(activity, listener)
        // Runs after initialize, so the chosen manager starts with its dialog state reset;
        // forceShow is passed as false.
        currentConsent?.resetDialogState(false)
    }

    fun setMediation(mediation: Mediation) {
        currentConsent?.onMediationSelected(mediation)
    }

    fun isSubjectToGdpr(): Boolean {
        return currentConsent?.isSubjectToGdpr() ?: false
    }

    fun showDialog(activity: Activity, forceShow:Boolean, callback: ConsentDialogDismissCallback?):Boolean {
        val result = currentConsent?.showConsentDialog(activity, forceShow, callback) ?: false
        return  result
    }
}
