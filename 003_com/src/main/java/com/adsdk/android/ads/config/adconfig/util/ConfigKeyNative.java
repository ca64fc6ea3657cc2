/*
 * Wraps a native library that is loaded once, when the class initializes, and hands out its secret
 * bytes; it yields null whenever the load or the native call fails.
 */
package com.adsdk.android.ads.config.adconfig.util;

final class ConfigKeyNative {
    private static volatile boolean sLoaded;

    static {
        try {
            System.loadLibrary("ox_config_key");
            sLoaded = true;
        } catch (Throwable ignored) {
            sLoaded = false;
        }
    }

    private ConfigKeyNative() {
    }

    private static native byte[] nativeSecretPart();

    public static byte[] getSecretPart() {
        if (!sLoaded) return null;
        try {
            return nativeSecretPart();
        } catch (Throwable t) {
            return null;
        }
    }
}
