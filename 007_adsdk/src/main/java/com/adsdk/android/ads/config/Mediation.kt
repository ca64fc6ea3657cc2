package com.adsdk.android.ads.config

import androidx.annotation.IntRange

/**
 * Mediation platform configuration.
 */
enum class Mediation(val value: Int) {
    /** Google AdMob mediation. */
    ADMOB(1),

    /** AppLovin MAX mediation. */
    MAX(2),

    /** NextGen mediation. */
    NextGen(3);

    /**
     * This Int overload sits beside the generated valueOf(String). Config codes are checked
     * against value, not ordinal, so contains(0) is false.
     */
    companion object {
        /** Maps [value] to a [Mediation]; every value other than 3 yields [MAX]. */
        fun valueOf(@IntRange(from = 1, to = 3) value: Int): Mediation = when (value) {
            1 -> MAX
            2 -> MAX
            3 -> NextGen
            else -> MAX
        }

        /** Returns `true` if [i] maps to a known [Mediation] value. */
        fun contains(i: Int): Boolean = values().any { it.value == i }

        /** Returns `true` if the supplied [mediation] is a known [Mediation] value. */
        fun contains(mediation: Mediation): Boolean = values().contains(mediation)
    }
}
