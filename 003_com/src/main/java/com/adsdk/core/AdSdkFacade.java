package com.adsdk.core;

import android.app.Activity;
import android.content.Context;

import com.adsdk.android.ads.OnSdkInitializationListener;
import com.adsdk.android.ads.config.PrilaRenConfigurationImpl;

public interface AdSdkFacade {

    void init(Context context, String initKey, OnSdkInitializationListener onInitializationListener);

    void setTestMode(boolean isTestMode);

    void bindActivity(Activity activity);

    boolean isSdkInitialized();

    /**
     * These hooks default to doing nothing, so implementations override only the ones they use.
     */
    default void onIntConfig(Context context, int priority) {
    }

    default void onStringConfig(Context context, String channel) {
    }

    default void onPairConfig(Context context, String key, String value) {
    }

    void setPrivacyConsent(boolean hasConsent, Context context);

    boolean isReady();

    void setChildDirected(Context context, boolean hasTPConsent);

    PrilaRenConfigurationImpl getConfiguration();

    /**
     * Implementations reporting a different version override this.
     */
    default String getSdkVersion() {
        return "PRILAREN-Game-Android 2.0-PR-AdmobLastCall-202609141800";
    }

}
