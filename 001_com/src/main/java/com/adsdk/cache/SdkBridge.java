/*
 * Declares how the ad SDK is started and configured: initialization with a listener, debug and
 * consent controls, mute and configuration access. Default methods supply a fixed version string
 * and empty level, user id and extra-parameter setters, which implementers may override.
 */
package com.adsdk.cache;

import android.app.Activity;
import android.content.Context;

import com.adsdk.android.ads.OnSdkInitializationListener;
import com.adsdk.android.ads.config.PrilaRenConfigurationImpl;

public interface SdkBridge {
    void initialize(Context context, OnSdkInitializationListener listener);

    boolean isSdkInitialed();

    default String getSdkVersion() {
        return "PRILAREN-Game-Android 6.0-MO-FillBooster-202607141530";
    }

    void enableDebug(boolean enable);

    void showMediationDebugger(Activity activity);

    boolean shouldShowConsentDialog();

    void setHasUserConsent(boolean hasUserConsent, Context context);

    void setMute(Context context, boolean muted);

    PrilaRenConfigurationImpl getSdkConfiguration();

    default void setGameLevel(Context context, int level) {

    }

    default void setUserId(Context context, String userId) {

    }

    default void setExtraParameter(Context applicationContext, String key, String value) {
    }
}
