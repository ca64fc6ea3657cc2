package com.adsdk.android.ads.gdpr

enum class GDPRTool(val value: Int) {
    /**
     * [GDPRTool] identifier for MAX.
     */
    MAX(0),

    /**
     * [GDPRTool] identifier for Google UMP SDK
     */
    GOOGLE_UMP(1);

    companion object {
        /**
         * Throws NullPointerException for an unmatched value; check with containsValue before
         * calling.
         */
        fun fromValue(value: Int): GDPRTool {
            return values().find { it.value == value }!!
        }

        fun containsValue(value: Int): Boolean {
            return values().find { it.value == value } != null
        }
    }
}
