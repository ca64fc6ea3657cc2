/*
 * Adapts the MediationPlatform calls onto this interface's own methods through default overrides,
 * so an implementation supplies init, activity binding, consent and status methods and inherits
 * the MediationPlatform side.
 */
package com.adsdk.core;

import android.app.Activity;
import android.content.Context;

import com.adsdk.android.ads.OnSdkInitializationListener;
import com.adsdk.android.ads.config.PrilaRenConfigurationImpl;
import com.adsdk.mediation.MediationPlatform;

/**
 * The platform contract, which the mediation package names MediationPlatform: each member of
 * that name maps onto the one here.
 */
public interface AdSdkFacade extends MediationPlatform {

    @Override
    default void initialize(Context context, String appId, OnSdkInitializationListener initListener) {
        init(context, appId, initListener);
    }

    @Override
    default void setActivity(Activity activity) {
        bindActivity(activity);
    }

    @Override
    default void setConsent(boolean hasConsent, Context context) {
        setPrivacyConsent(hasConsent, context);
    }

    /**
     * Passes the age flag straight through as setChildDirected's boolean, with no inversion.
     */
    @Override
    default void setAgeRestricted(Context context, boolean isAgeRestricted) {
        setChildDirected(context, isAgeRestricted);
    }

    /**
     * Availability means initialized; isReady is not consulted.
     */
    @Override
    default boolean isAvailable() {
        return isSdkInitialized();
    }

    /**
     * The three configure forms reach hooks that default to doing nothing, so implementations
     * override only the ones they use.
     */
    @Override
    default void configure(Context context, int position) {
        onIntConfig(context, position);
    }

    @Override
    default void configureWithId(Context context, String appId) {
        onStringConfig(context, appId);
    }

    @Override
    default void configureWithIds(Context context, String appId, String publisherId) {
        onPairConfig(context, appId, publisherId);
    }

    void init(Context context, String initKey, OnSdkInitializationListener onInitializationListener);

    void setTestMode(boolean isTestMode);

    void bindActivity(Activity activity);

    boolean isSdkInitialized();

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
     * Fixed string returned by every implementation that does not override it.
     */
    default String getSdkVersion() {
        return "PRILAREN-Game-Android 2.0-PR-AdmobLastCall-202609141800";
    }

}
