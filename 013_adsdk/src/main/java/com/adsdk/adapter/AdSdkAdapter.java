/*
 * Declares the contract an ad SDK adapter implements: initialization with a completion listener,
 * an initialized check, debug and mediation-debugger controls, consent, mute and configuration
 * access. getSdkVersion returns a fixed string by default, and the game level, user id and extra
 * parameter setters do nothing unless an implementation overrides them.
 */
package com.adsdk.adapter;

import android.app.Activity;
import android.content.Context;

import com.adsdk.android.ads.OnSdkInitializationListener;
import com.adsdk.android.ads.config.PrilaRenConfigurationImpl;

public interface AdSdkAdapter {

    void initialize(Context activity, OnSdkInitializationListener listener);

    boolean isSdkInitialed();

    default String getSdkVersion() {
        return "PRILAREN-Game-Android 1.2-PR-ShowRateBooster-202608201900";
    }

    void enableDebug(boolean isDebug);

    void showMediationDebugger(Activity activity);

    void setHasUserConsent(boolean hasUserConsent, Context context);

    void setMute(Context context, boolean isMute);

    boolean shouldShowConsentDialog();

    PrilaRenConfigurationImpl getSdkConfiguration();

    default void setGameLevel(Context context, int gameLevel) {
    }

    default void setUserId(Context context, String userId) {
    }

    default void setExtraParameter(Context context, String key, String value) {
    }
}
