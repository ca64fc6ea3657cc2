/*
 * Describes one ad placement with an optional fixed mediation and one unit id per mediation;
 * getTargetMediation picks the mediation that serves it and getAdUnitId maps a mediation to the
 * matching id.
 */
package com.adsdk.core

import com.adsdk.android.ads.config.AdFormat
import com.adsdk.android.ads.config.Mediation
import com.adsdk.android.ads.config.OxRemoteConfigHelper

data class AdUnit(
    val name: String,
    val format: AdFormat,
    val mediation: Mediation? = null,
    val maxAdUnitId: String? = null,
    val admobAdUnitId: String? = null,
    val nextGenAdUnitId: String? = null
) {
    fun getTargetMediation(): Mediation {
        // The remote force-switch flag overrides the unit's own mediation; otherwise a null
        // mediation falls back to the SDK's configured one.
        val toMediation = if (OxRemoteConfigHelper.isForceSwitchMediation()) {
            SdkInitializer.instance.getConfigMediation()
        } else {
            mediation ?: SdkInitializer.instance.getConfigMediation()
        }
        AdLog.debugTagged(
            "OxAdSdk",
            "getTargetMediation: $mediation toMediation: $toMediation" + "OxAdSdkManager.currentMediation :${SdkInitializer.instance.getConfigMediation()}"
        )
        // A resolved ADMOB is returned as MAX, so this method never returns ADMOB.
        if (toMediation == Mediation.ADMOB) {
            return Mediation.MAX
        }
        return toMediation
    }

    fun getAdUnitId(mediation: Mediation): String? {
        return when (mediation) {
            Mediation.MAX -> maxAdUnitId
            Mediation.ADMOB -> admobAdUnitId
            Mediation.NextGen -> nextGenAdUnitId
        }
    }
}
