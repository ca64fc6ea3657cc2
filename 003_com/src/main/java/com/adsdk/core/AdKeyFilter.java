/*
 * Tests whether a key is one of seven fixed names; the outer static method only delegates to the
 * nested Whitelist.
 */
package com.adsdk.core;

public abstract class AdKeyFilter {
    public static boolean isWhitelisted(String ad) {
        return Whitelist.isWhitelisted(ad);
    }

    public abstract static class Whitelist {
        public static boolean isWhitelisted(String key) {
            // Exact, case-sensitive match; a null key returns false because equals is called on
            // each literal.
            return "installDay".equals(key)
                    || "installHour".equals(key)
                    || "gameCore".equals(key)
                    || "memoryControl".equals(key)
                    || "channel".equals(key)
                    || "campaign".equals(key)
                    || "custom".equals(key)
                    ;
        }
    }
}
