/*
 * Holds an ad unit's format and its id lists for each mediation; callers resolve the mediation
 * first and then fetch the ids for it.
 */
package com.adsdk.core

import com.adsdk.android.ads.config.AdFormat
import com.adsdk.android.ads.config.Mediation
import com.adsdk.android.ads.util.OxRemoteConfigHelper

internal data class AdUnit(
    val name: String,
    val format: AdFormat,
    val mediation: Mediation?,
    val maxAdUnitIds:List<String>?,
    val admobAdUnitIds:List<String>?
) {

    fun resolveMediation(): Mediation {
        // A remote force-switch overrides this unit's own mediation. Otherwise the unit's value
        // wins, and the manager's mediation is used only when it is null.
        return if (OxRemoteConfigHelper.isForceSwitchMediation()) {
            MediationManager.instance.getMediation()
        } else {
            mediation ?: MediationManager.instance.getMediation()
        }
    }

    fun getAdUnitIds(mediation: Mediation): List<String>? {
        return when (mediation) {
            Mediation.MAX -> maxAdUnitIds
            Mediation.ADMOB -> admobAdUnitIds
        }
    }
}
