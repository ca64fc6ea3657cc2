/*
 * Static entry point for the ad SDK that forwards each call to singletons in the core package:
 * configuration, the mediation manager, the event tracker, local storage and the LTV helper.
 * initialize must run first, because it hands the context to AdSdkConfig before MediationManager
 * starts. Calls that act on ads go through currentAdManager, which asks MediationManager for its
 * adapter on every call, so they reach whichever mediation is current at that moment. The only
 * state held in this class is the Firebase impression-logging flag.
 */
package com.adsdk.android.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.core.AdEventTracker;
import com.adsdk.core.EventTracker;
import com.adsdk.core.AdLtvUtil;
import com.adsdk.core.Logger;
import com.adsdk.core.LocalStore;
import com.adsdk.core.ApsAdManager;
import com.adsdk.core.MediationAdapter;
import com.adsdk.core.MediationManager;
import com.adsdk.android.ads.config.Mediation;
import com.adsdk.android.ads.config.AdSdkConfig;
import com.adsdk.android.ads.events.EventType;

import java.util.List;
import java.util.Map;

public class OxAdSdk {

    public static String getSdkVersion() {
        return "PrilaRen-Core 3.0-MO-AdmobMDImp-202605111700";
    }

    /**
     * Same as the three-argument form with an async delay of 0 ms.
     */
    public static void initialize(@NonNull Context context, @Nullable OnSdkInitializationListener listener) {
        initialize(context, 0, listener);
    }

    public static void initialize(@NonNull Context context, @IntRange(from = 0) int admobAsyncInitDelayMs, @Nullable OnSdkInitializationListener listener) {

        // The context is stored before the mediation manager starts, so the manager's setup can
        // read configuration built from it.
        AdSdkConfig.instance.initContext(context);
        MediationManager.instance.init(admobAsyncInitDelayMs, listener);
    }

    public static void switchMediation(Mediation mediation) {
        MediationManager.instance.switchMediation(mediation);
    }

    public static void onRemoteConfigFetchCompleted() {
        MediationManager.instance.onRemoteConfigFetched();
    }

    public static boolean isSdkInitialed() {
        return MediationManager.instance.isInitialized();
    }

    /**
     * One switch sets three separate flags: event tracking, logging and the APS debug mode.
     */
    public static void enableDebug(boolean enabled) {
        EventTracker.INSTANCE.setEnabled(enabled);
        Logger.setDebug(enabled);
        ApsAdManager.setDebug(enabled);
    }

    /**
     * Reports only the event tracker's flag; it agrees with the other two only when all three were
     * last set through enableDebug.
     */
    public static boolean isDebugEnabled() {
        return EventTracker.INSTANCE.getEnabled();
    }

    /**
     * 注册事件上报回调。
     *
     * @param callback 上报回调实现，可为 {@code null}
     */
    public static void setAdEventCallback(@Nullable AdEventCallback callback) {
        EventTracker.INSTANCE.setEventCallback(callback);
    }

    /**
     * 显示当前聚合平台的广告调试器
     */
    public static void showMediationDebugger(@NonNull Activity activity) {
        currentAdManager().showDebugger(activity);
    }

    @Deprecated
    public static void setHasUserConsent(boolean hasUserConsent) {
        currentAdManager().setUserConsent(hasUserConsent);
    }

    //mute广告声音
    public static void setMute(boolean isMuted) {
        currentAdManager().setMuted2(isMuted);
    }

    public static Mediation getMediation() {
        return MediationManager.instance.getMediation();
    }

    public static void setUserId(String uerId) {
        currentAdManager().setUserId(uerId);
    }

    public static void setDayCountSinceInstall(int dayCount) {
        // The day count is handed to the event tracker through its status setter.
        EventTracker.INSTANCE.setStatus(dayCount);
    }

    /**
     * core游戏停留的level等级
     */
    public static void setCoreLevel(int level) {
        // The level goes to the current mediation's adapter and is also saved through LocalStore.
        currentAdManager().updateUserLevel(level);
        LocalStore.getInstance().saveCoreLevel(level);
    }

    /**
     *  获取广告事件频次
     *  @param eventId  事件 id
     */
    public static  int getFrequencyOfEvent(int eventId) {
        return AdEventTracker.getEventFrequency(eventId);
    }

    /**
     *
     *  @param eventName -打点name
     *  @param  eventProperties 打点入参。
     */
    public static void trackEvent(@NonNull String eventName, @Nullable Bundle eventProperties) {
        AdEventTracker.trackEventWithMediation(eventName, eventProperties);
    }

    /**
     *
     *  @param eventName    运营关卡事件打点
     *  @param  eventProperties       打点入参
     */
    public static void trackCustomEvent(@NonNull EventType type, @NonNull String eventName, @Nullable Bundle eventProperties) {
        AdEventTracker.handleCustomEvent(type,eventName,eventProperties);
    }

    /**
     * 返回广告 LTV 价值。
     */
    public static double getLtAdValue() {
        return AdLtvUtil.getLtv();
    }

    /**
     * Looked up on each call rather than cached, so after switchMediation later calls reach
     * whichever adapter MediationManager then returns.
     */
    private static MediationAdapter currentAdManager() {
        return MediationManager.instance.getAdManager();
    }

    /**
     * Process-wide flag, false until setIsLogFirebaseAdImpressionEvent changes it; inside this
     * class only its getter reads it.
     */
    private static boolean isLogFirebaseAdImpressionEvent = false;

    public static boolean isLogFirebaseAdImpressionEvent() {
        return isLogFirebaseAdImpressionEvent;
    }

    public static void setIsLogFirebaseAdImpressionEvent(boolean isLogFirebaseAdImpressionEvent) {
        OxAdSdk.isLogFirebaseAdImpressionEvent = isLogFirebaseAdImpressionEvent;
    }

    public static void addSegments(Map<Integer, List<Integer>> segments) {
        MediationManager.instance.addSegments(segments);
    }

}
