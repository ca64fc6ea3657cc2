/*
 * Maps integer codes to the two mediation kinds, ADMOB as 1 and MAX as 2, with lookups by code.
 */
package com.adsdk.android.ads.config

import androidx.annotation.IntRange

enum class Mediation(val value: Int) {

    ADMOB(1),
    MAX(2);

    companion object {
        /**
         * Any code other than 1 or 2 makes the non-null assertion throw, so check with contains
         * first.
         */
        fun valueOf(@IntRange(from=1, to=2) value: Int): Mediation {
            return values().find { it.value == value }!!
        }

        fun contains(value: Int) : Boolean {
            return values().find { it.value == value } != null
        }

        fun contains(mediation: Mediation) : Boolean {
            return values().contains(mediation)
        }
    }

}
