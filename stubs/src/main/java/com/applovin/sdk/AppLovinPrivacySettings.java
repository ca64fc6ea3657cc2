// Stand-in for the AppLovin SDK class of this name, written for this project from how its code
// calls it; not the real AppLovin SDK.
package com.applovin.sdk;

import android.content.Context;

import com.applovin.impl.sdk.StandIn;

/** Process-wide consent flag, stored so it can be read back. */
public final class AppLovinPrivacySettings {
    private static volatile boolean hasUserConsent;
    private static volatile boolean userConsentSet;

    static {
        StandIn.addResetHook(() -> {
            hasUserConsent = false;
            userConsentSet = false;
        });
    }

    private AppLovinPrivacySettings() {
    }

    public static void setHasUserConsent(boolean consent) {
        hasUserConsent = consent;
        userConsentSet = true;
    }

    public static boolean hasUserConsent(Context context) {
        return hasUserConsent;
    }

    public static boolean isUserConsentSet(Context context) {
        return userConsentSet;
    }
}
