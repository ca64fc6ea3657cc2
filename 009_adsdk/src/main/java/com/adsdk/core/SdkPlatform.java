/*
 * Contract each mediation backend fulfils, so the manager can initialize, configure and query
 * whichever one is active. Level, user id and extra parameters have empty default bodies, so a
 * backend ignores them unless it overrides them. getSdkVersion returns a fixed label unless it is
 * overridden.
 */
package com.adsdk.core;

import android.app.Activity;
import android.content.Context;

import com.adsdk.android.ads.OnSdkInitializationListener;
import com.adsdk.android.ads.config.PrilaRenConfigurationImpl;

public interface SdkPlatform {

    void initialize(Context context, OnSdkInitializationListener listener);

    boolean isSdkInitialed();

    default String getSdkVersion() {
        return "PRILAREN-Game-Android 1.0-TEST";
    }

    void enableDebug(boolean enable);

    void showMediationDebugger(Activity activity);

    void setHasUserConsent(boolean hasUserConsent, Context context);

    void setMute(Context context, boolean enable);

    PrilaRenConfigurationImpl getSdkConfiguration();

    boolean shouldShowConsentDialog();

    default void setGameLevel(Context context, int level) {
    }

    default void setUserId(Context context, String userId) {
    }

    default void setExtraParameter(Context context, String key, String value) {
    }
}
