/*
 * Names the two mediation backends by integer code, with lookup and membership checks on those
 * codes.
 */
package com.adsdk.android.ads.config

import androidx.annotation.IntRange

enum class Mediation(val value: Int) {
    ADMOB(1), MAX(2);

    companion object {
        /**
         * Codes outside 1..2 throw NullPointerException; IntRange only guides lint.
         */
        fun valueOf(@IntRange(from = 1, to = 2) value: Int): Mediation {
            return values().firstOrNull { it.value == value }!!
        }

        operator fun contains(mediation: Mediation): Boolean {
            return values().contains(mediation)
        }

        operator fun contains(value: Int): Boolean {
            return values().any { it.value == value }
        }
    }
}
