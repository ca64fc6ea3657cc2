/*
 * Static entry point through which the host app drives the ad SDK. initialize stores the context
 * in AdSdkConfig and then hands the parallel count and listener to SdkInitializer. Many later
 * calls go to the mediation handler that SdkInitializer holds, so they act on whichever handler is
 * current when they are made. Debug state, event tracking and lifetime ad value are passed to core
 * singletons and reporters. Two logging switches are kept here as static fields and read back
 * through OxAdSdkManager.
 */
package com.adsdk.android.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.android.ads.config.AdSdkConfig;
import com.adsdk.android.ads.config.Mediation;
import com.adsdk.android.ads.events.EventType;
import com.adsdk.core.AdEventDispatcher;
import com.adsdk.core.AdEventReporter;
import com.adsdk.core.AdLog;
import com.adsdk.core.ApsAdManager;
import com.adsdk.core.LtvCalculator;
import com.adsdk.core.SdkComponent;
import com.adsdk.core.SdkInitializer;
import com.adsdk.core.SharedPrefs;
import com.applovin.sdk.AppLovinPrivacySettings;

import java.util.List;
import java.util.Map;

/**
 * The main adsdk entry point. Use to initialize the SDK, change SDK settings and track events.
 */
public class OxAdSdk {

    /**
     * @return The version of this SDK.
     */
    public static String getSdkVersion() {
        return "PrilaRen-Core 1.0-MO-NextGen-202604271600";
    }

    /**
     * Initializes the SDK
     *
     * @param context  An Android context.
     */
    public static void initialize(@NonNull final Context context, @Nullable final OnSdkInitializationListener listener){
        // Passes a parallel count of 0, the lowest value the other overload's @IntRange allows.
        initialize(context, 0, listener);
    }

    /**
     * Initializes the SDK
     *
     * @param context  An Android context.
     */
    public static void initialize(@NonNull final Context context, @IntRange(from = 0) final int parallel,
            @Nullable final OnSdkInitializationListener listener) {
        AdSdkConfig.INSTANCE.initContext(context);
        SdkInitializer.INSTANCE.initialize(parallel, listener);
    }

    /**
     * 用于切换mediation
     */
    public static void switchMediation(Mediation mediation) {
        // Existing OxBannerAd instances keep using the mediation recorded at their last loadAd for
        // show, hide and refresh calls until loadAd runs again.
        SdkInitializer.INSTANCE.applyMediation(mediation);
    }

    public static void onRemoteConfigFetchCompleted() {
        SdkInitializer.INSTANCE.refreshRemoteConfig();
    }

    public static boolean isSdkInitialed() {
        return SdkInitializer.INSTANCE.isInitialized();
    }

    /**
     *
     * Enables or disables debug mode.
     *
     * @param enabled true to show debug log
     */
    public static void enableDebug(boolean enabled) {
        // Three switches change together: event dispatch, AdLog output and the APS manager's debug
        // mode. isDebugEnabled reads only the dispatcher's flag, and while that flag is on,
        // OxRemoteConfigHelper.getEventLevel returns 2 whatever the manifest or remote config say.
        AdEventDispatcher.INSTANCE.setEnabled(enabled);
        AdLog.setEnabled(enabled);
        ApsAdManager.getInstance().enableDebug(enabled);
    }

    public static boolean isDebugEnabled() {
        return AdEventDispatcher.INSTANCE.isEnabled();
    }

    public static void setAdEventCallback(@Nullable AdEventCallback callback) {
        AdEventDispatcher.INSTANCE.setEventCallback(callback);
    }

    public static void showMediationDebugger(@NonNull final Activity activity){
        currentAdManager().showMediationDebugger(activity);
    }

    /**
     *
     * Sets whether or the user has provided consent for information sharing.
     *
     * @param hasUserConsent A boolean indicating whether or not the user has provided consent for information sharing.
     */
    @Deprecated
    public static void setHasUserConsent(final boolean hasUserConsent) {
        // Consent goes straight to the AppLovin privacy settings with the stored context, not
        // through the mediation handler.
        AppLovinPrivacySettings.setHasUserConsent( hasUserConsent, AdSdkConfig.context );
    }

    public static void setMute(boolean mute){
        currentAdManager().setMute(mute);
    }

    public static Mediation getMediation() {
        return SdkInitializer.INSTANCE.getConfigMediation();
    }

    public static void setUserId(String userId){
        // The user id is passed to the handler's onMessage method and is not stored here.
        currentAdManager().onMessage(userId);
    }

    public static void setDayCountSinceInstall(int dayCountSinceInstall){
        // The day count is stored on the dispatcher through setEventCode.
        AdEventDispatcher.INSTANCE.setEventCode(dayCountSinceInstall);
    }

    public static void setCoreLevel(int newLevel){
        // The level is sent to the active handler's onErrorCode and is also saved in SharedPrefs
        // as the game level.
        currentAdManager().onErrorCode(newLevel);
        SharedPrefs.getInstance().setGameLevel(newLevel);
    }

    public static int getFrequencyOfEvent(final int type) {
        return AdEventReporter.getEventFrequency(type);
    }

    public static void trackEvent(@NonNull String key, @Nullable Bundle bundle) {
        AdEventReporter.logEventWithMediationInfo(key, bundle);
    }

    public static void trackCustomEvent(@NonNull EventType eventType, @NonNull String adType, @Nullable Bundle bundle) {
        AdEventReporter.trackEventByType(eventType, adType, bundle);
    }

    public static double getLtAdValue(){
        return LtvCalculator.getAdValue();
    }


    /**
     * Looked up on each call and not cached here, so every caller reaches whatever handler
     * SdkInitializer holds at that moment.
     */
    private static SdkComponent currentAdManager(){
        return SdkInitializer.INSTANCE.getMediationHandler();
    }

    public static boolean isLogFirebaseAdImpressionEvent() {
        return isLogFirebaseAdImpressionEvent;
    }

    /**
     * Off by default; OxAdSdkManager.isLogFirebaseAdImpressionEvent reads this flag.
     */
    private static boolean isLogFirebaseAdImpressionEvent = false;

    public static void setIsLogFirebaseAdImpressionEvent(boolean isLogFirebaseAdImpressionEvent) {
        OxAdSdk.isLogFirebaseAdImpressionEvent = isLogFirebaseAdImpressionEvent;
    }

    public static boolean isLogTaEvent() {
        return isLogTaEvent;
    }

    /**
     * On by default; OxAdSdkManager.isLogTaEvent reads this flag.
     */
    private static boolean isLogTaEvent = true;

    public static void setIsLogTaEvent(boolean isLogTaEvent) {
        OxAdSdk.isLogTaEvent = isLogTaEvent;
    }

    public static void addSegments(Map<Integer, List<Integer>> segments){
        SdkInitializer.INSTANCE.setSegment(segments);
    }
}
