/*
 * Holds one implementation of each of six plugin interfaces in static volatile fields. Each field
 * starts as a do-nothing fallback. A `register*` call swaps in the given implementation, or
 * restores the fallback when passed null. Because the fields are never assigned null, every getter
 * returns a usable object. Callers can therefore use a service without checking whether a plugin
 * was registered, and calls made before registration are silently absorbed.
 */
package com.adsdk.android.ads.plugin;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 插件的注册类
 *
 */
public final class PluginRegistry {
    /**
     * Private constructor: the class offers only static members and is never instantiated.
     */
    private PluginRegistry() {
    }

    /**
     * Fallback config echoes each caller's default, so `getInt("x", 5)` returns 5 and `getBool(k,
     * false)` returns false until a real provider is registered.
     */
    private static final ConfigProvider EMPTY_CONFIG_PROVIDER = new ConfigProvider() {
        @Override
        public int getInt(@NonNull String key, int defValue) {
            return defValue;
        }

        @Override
        public String getString(@NonNull String key, @Nullable String defValue) {
            return defValue;
        }

        @Override
        public double getDouble(@NonNull String key, double defValue) {
            return defValue;
        }

        @Override
        public boolean getBool(@NonNull String key, boolean defValue) {
            return defValue;
        }
    };

    /**
     * Fallback Adjust service ignores event and revenue tracking, and all three attribution
     * getters return null.
     */
    private static final AdjustService EMPTY_ADJUST_SERVICE = new AdjustService() {
        @Override
        public void trackEvent(@NonNull String token, @Nullable Bundle params) {

        }

        @Override
        public void trackAdRevenue(@NonNull String source, @Nullable Bundle params) {

        }

        @Nullable
        @Override
        public String getNetworkByAttribution() {
            return null;
        }

        @Nullable
        @Override
        public String getCampaignByAttribution() {
            return null;
        }

        @Nullable
        @Override
        public String getAdidByAttribution() {
            return null;
        }
    };

    /**
     * Fallback Facebook service drops every event.
     */
    private static final FacebookEventService EMPTY_FACEBOOK_EVENT_SERVICE = new FacebookEventService() {
        @Override
        public void trackEvent(@Nullable Context context,@NonNull String eventId,@Nullable  Bundle bundle) {

        }
    };

    /**
     * Fallback ThinkingAnalytics service drops every event.
     */
    private static final ThinkingAnalyticsService EMPTY_THINKING_ANALYTICS_SERVICE = new ThinkingAnalyticsService() {
        @Override
        public void trackEvent(@Nullable Context context,@NonNull String eventId,@Nullable Bundle bundle) {

        }
    };

    private static final FirebaseAnalyticsService EMPTY_FIREBASE_ANALYTICS_SERVICE = new FirebaseAnalyticsService() {
        @Override
        public void trackEvent(@Nullable Context context,@NonNull String token,@Nullable Bundle params) {

        }

        @Override
        public void setUserProperty(@Nullable Context context,@Nullable String key,@Nullable String value) {

        }

        @Override
        public void logFirebaseAdImp(@Nullable Context context, @Nullable Bundle bundle) {

        }

        @NonNull
        @Override
        public String getFirebaseId(@Nullable Context context) {
            return "";
        }
    };

    /**
     * Fallback revenue-reporting service ignores both the AppLovin and the AdMob impression calls.
     */
    private static final DiscoveryService EMPTY_DISCOVERY_SERVICE = new DiscoveryService() {
        @Override
        public void logMaxImpressionRevenue(@Nullable Context context, @Nullable Bundle bundle) {

        }

        @Override
        public void logAdmobImpressionRevenue(@Nullable Context context, @Nullable Bundle bundle) {

        }
    };

    /**
     * Volatile, so a provider registered on one thread is seen by getters on other threads without
     * locking. Each field is replaced as a whole, never mutated.
     */
    private static volatile ConfigProvider sConfigProvider = EMPTY_CONFIG_PROVIDER;

    private static volatile AdjustService sAdjustService = EMPTY_ADJUST_SERVICE;

    private static volatile FacebookEventService sFacebookEventService = EMPTY_FACEBOOK_EVENT_SERVICE;

    private static volatile ThinkingAnalyticsService sThinkingAnalyticsService = EMPTY_THINKING_ANALYTICS_SERVICE;

    private static volatile FirebaseAnalyticsService sFirebaseAnalyticsService = EMPTY_FIREBASE_ANALYTICS_SERVICE;

    private static volatile DiscoveryService sDiscoveryService = EMPTY_DISCOVERY_SERVICE;

    /**
     * 注册配置
     *
     * @param provider ConfigProvider 对象
     */
    public static void registerConfigProvider(@Nullable final ConfigProvider provider) {
        // Passing null resets to the fallback, so calling with null unregisters the current
        // provider instead of storing a null.
        PluginRegistry.sConfigProvider = provider != null ? provider : EMPTY_CONFIG_PROVIDER;
    }

    /**
     * 注册 Adjust
     *
     * @param service AdjustService 对象
     */
    public static void registerAdjustService(@Nullable final AdjustService service) {
        // Same null-to-fallback rule as for the config provider.
        PluginRegistry.sAdjustService = service != null ? service : EMPTY_ADJUST_SERVICE;
    }

    /**
     * 注册 FaceBook
     *
     * @param service FacebookEventService 对象
     */
    public static void registerFacebookEventService(@Nullable final FacebookEventService service) {
        PluginRegistry.sFacebookEventService = service != null ? service : EMPTY_FACEBOOK_EVENT_SERVICE;
    }

    /**
     * 注册 ThinkingAnalytics
     *
     * @param service ThinkingAnalyticsService 对象
     */
    public static void registerThinkingAnalyticsService(@Nullable final ThinkingAnalyticsService service) {
        // Same null-to-fallback rule; a null argument reinstates the do-nothing ThinkingAnalytics
        // service.
        PluginRegistry.sThinkingAnalyticsService = service != null ? service : EMPTY_THINKING_ANALYTICS_SERVICE;
    }

    /**
     * 注册 FirebaseAnalytics
     *
     * @param service FirebaseAnalyticsService 对象
     */
    public static void registerFirebaseAnalyticsService(@Nullable final FirebaseAnalyticsService service) {
        PluginRegistry.sFirebaseAnalyticsService = service != null ? service : EMPTY_FIREBASE_ANALYTICS_SERVICE;
    }

    /**
     * 注册 DiscoveryService
     *
     * @param service DiscoveryService 对象
     */
    public static void registerDiscoveryService(@Nullable final DiscoveryService service) {
        // Same null-to-fallback rule for the revenue-reporting service.
        PluginRegistry.sDiscoveryService = service != null ? service : EMPTY_DISCOVERY_SERVICE;
    }

    /**
     * 获取 ConfigProvider，通过此对象获取配置
     *
     * @return ConfigProvider 对象
     */
    @NonNull
    public static ConfigProvider getConfigProvider() {
        // Never null: only the fallback or a non-null registered provider can be stored here.
        return sConfigProvider;
    }

    /**
     * 获取 AdjustService
     *
     * @return AdjustService 对象
     */
    @NonNull
    public static AdjustService getAdjustService() {
        return sAdjustService;
    }

    /**
     * 获取 FacebookEventService
     *
     * @return FacebookEventService 对象
     */
    @NonNull
    public static FacebookEventService getFacebookEventService() {
        return sFacebookEventService;
    }

    /**
     * 获取 ThinkingAnalyticsService
     *
     * @return ThinkingAnalyticsService 对象
     */
    @NonNull
    public static ThinkingAnalyticsService getThinkingAnalyticsService() {
        return sThinkingAnalyticsService;
    }

    /**
     * 获取 FirebaseAnalyticsService
     *
     * @return FirebaseAnalyticsService 对象
     */
    @NonNull
    public static FirebaseAnalyticsService getFirebaseAnalyticsService() {
        return sFirebaseAnalyticsService;
    }

    /**
     * 获取 DiscoveryService
     *
     * @return DiscoveryService 对象
     */
    @NonNull
    public static DiscoveryService getDiscoveryService() {
        return sDiscoveryService;
    }
}
