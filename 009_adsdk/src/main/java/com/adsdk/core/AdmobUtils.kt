package com.adsdk.core

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationAdConfiguration
import org.json.JSONObject

/**
 * All adapter-made errors share this domain, which sets them apart from errors returned by Admob
 * itself.
 */
fun createAdError(errorCode: Int, errorMessage: String): AdError {
    return AdError(errorCode, errorMessage, "com.adsdk.customadapters.admob.admob2admob")
}

// The placement id is read from the JSON held in the "parameter" server parameter.
fun MediationAdConfiguration.getPlacementId(): String {
    // A missing entry, non-JSON text, or JSON without "placementId" all yield "", which callers
    // treat as a missing id.
    val paramsString = serverParameters.getString("parameter") ?: return ""
    return try {
        JSONObject(paramsString).getString("placementId")
    } catch (e: Exception) {
        ""
    }
}
