/*
 * Holds the app ID, optional per-format ad unit IDs and an interstitial type.
 */
package com.adsdk.core

data class ApsIds(
    val appId: String,
    val bannerId: String?,
    val mRecId: String?,
    val interId: String?,
    val interType: Int,
    val rewardedId: String?
)
