/*
 * Holds an app id and optional placement ids per ad format.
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
