/*
 * Maps each ad format to a fixed integer code and resolves codes back to formats.
 */
package com.adsdk.android.ads.config

enum class AdFormat(val value: Int) {
    BANNER(1),
    MREC(2),
    INTERSTITIAL(3),
    REWARDED(4),
    NATIVE(5),
    OPEN_ADS(6);

    companion object AdFormatResolver {
        /**
         * Unknown codes throw NullPointerException; check containsValue first.
         */
        fun fromValue(value: Int): AdFormat {
            return values().firstOrNull { it.value == value }!!
        }

        fun containsValue(value: Int): Boolean {
            return values().any { it.value == value }
        }
    }
}
