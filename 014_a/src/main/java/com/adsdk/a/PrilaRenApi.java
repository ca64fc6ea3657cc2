/*
 * Declares the ad SDK's public contract: initialization taking a listener, configuration and
 * consent queries, debug tools, and user settings such as mute, level, user id and extra key-value
 * pairs.
 */
package com.adsdk.a;

import android.app.Activity;
import android.content.Context;

import com.adsdk.android.ads.OnSdkInitializationListener;
import com.adsdk.android.ads.config.PrilaRenConfigurationImpl;

public interface PrilaRenApi {


    void initialize(Context context, OnSdkInitializationListener listener);

    /**
     * Returns a fixed version string unless an implementation overrides it.
     */
    default String getSdkVersion() {
        return "PrilaRen-Game 1.5.0.0";
    }

    PrilaRenConfigurationImpl getSdkConfiguration();

    boolean shouldShowConsentDialog();

    boolean isSdkInitialed();

    void enableDebug(boolean isDebug);

    void showMediationDebugger(Activity activity);

    void setHasUserConsent(boolean hasUserConsent, Context context);

    void setMute(Context context, boolean isMute);

    /**
     * These setters default to no-ops, so implementations override only the ones they support.
     */
    default void setGameLevel(Context context, int gameLevel) {
    }

    default void setUserId(Context context, String userId) {
    }

    default void setExtraParameter(Context context, String key, String value) {
    }
}
