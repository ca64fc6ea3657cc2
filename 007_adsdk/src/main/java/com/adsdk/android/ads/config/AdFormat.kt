package com.adsdk.android.ads.config

/**
 * Ad format type enumeration.
 */
enum class AdFormat(val value: Int) {
    /** Banner ad. */
    BANNER(1),

    /** Medium Rectangle (MREC) ad. */
    MREC(2),

    /** Interstitial ad. */
    INTERSTITIAL(3),

    /** Rewarded ad. */
    REWARDED(4),

    /** Native ad. */
    NATIVE(5),

    /** Open app ad. */
    OPEN_ADS(6);

    /**
     * Lookups compare against value, which starts at 1. fromValue throws NullPointerException for
     * an unknown code, so check contains first.
     */
    companion object{
        /** Returns `true` if [i] maps to a known [AdFormat] value. */
        fun contains(i: Int): Boolean = values().any { it.value == i }

        /** Returns the [AdFormat] whose [value] matches [i]; throws if none matches. */
        fun fromValue(i: Int): AdFormat = values().find { it.value == i }!!
    }
}
