/*
 * Process-wide singleton that starts the ad SDK and routes app settings to the chosen mediation
 * facade. initialize picks a fallback platform and hands off to SdkBootstrap, which stores the app
 * id, arranges a one-time consent start on the first available Activity, starts the session and
 * loads the ad config. When the config parses, PlatformResolver initializes the platform it names
 * (or the fallback) plus each supported platform used by full-screen id configs, and
 * ComponentRegistry starts supporting services. RuntimeSession holds the values the setters
 * change; calls that reach the facade skip it until one is chosen.
 */
package com.adsdk.android.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.core.AdEvents;
import com.adsdk.core.AdLtvTracker;
import com.adsdk.core.AdMobInitializer;
import com.adsdk.core.AdSdkFacade;
import com.adsdk.core.AdUnit;
import com.adsdk.core.AdViewInspector;
import com.adsdk.core.ConnectivityHub;
import com.adsdk.core.DeepLinkManager;
import com.adsdk.core.AdFormat;
import com.adsdk.core.IdConfig;
import com.adsdk.core.Logger;
import com.adsdk.core.MaxSdkManager;
import com.adsdk.core.MediationRegistry;
import com.adsdk.core.RemoteConfigManager;
import com.adsdk.core.RuleMonitor;
import com.adsdk.core.SdkPreferences;
import com.adsdk.core.UnityGdprBridge;
import com.adsdk.core.UserValueTracker;
import com.adsdk.core.WebViewInitializer;
import com.adsdk.android.ads.config.PrilaRenConfigurationImpl;
import com.adsdk.android.ads.config.adconfig.OxAdConfigManager;
import com.adsdk.android.ads.gdpr.ConsentCheckResultListener;
import com.adsdk.android.ads.gdpr.OxConsentManager;
import com.adsdk.android.ads.util.AppUtils;
import com.adsdk.android.ads.util.KeywordsAndUserPropertiesManager;
import com.adsdk.android.ads.util.OxApsAdManager;
import com.adsdk.a.PrilaRenApi;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OxAdSdkManager implements PrilaRenApi {
    private final RuntimeSession mRuntimeSession;
    private final ComponentRegistry mComponentRegistry;
    private final PlatformResolver mPlatformResolver;
    private final SdkBootstrap mSdkBootstrap;
    /**
     * Application context, set by SdkBootstrap.attachAppContext at the start of every initialize,
     * even one that then fails; null before the first call.
     */
    private Context mContext;

    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile OxAdSdkManager instance;

    public static OxAdSdkManager getInstance() {
        if (instance == null) {
            synchronized (OxAdSdkManager.class) {
                if (instance == null) {
                    instance = new OxAdSdkManager();
                }
            }
        }
        return instance;
    }

    /**
     * The four helpers are created once with the singleton; SdkBootstrap is an inner class so it
     * can write mContext and use the other three.
     */
    private OxAdSdkManager() {
        mRuntimeSession = new RuntimeSession();
        mComponentRegistry = new ComponentRegistry();
        mPlatformResolver = new PlatformResolver();
        mSdkBootstrap = new SdkBootstrap();
    }

    public void initialize(@NonNull Context context, @NonNull OxAdSdkInitOptions options) {
        // A null or empty fallback is replaced by getMediationPlatform, which gives the parsed
        // config's mediation when OxAdConfigManager is already initialized and the session default
        // otherwise.
        String fallback = options.getFallbackMediationPlatform();
        if (TextUtils.isEmpty(fallback)) {
            fallback = getMediationPlatform(context);
        }
        // A null link leaves the stored one in place. The link is stored before initialize2
        // because consent start-up reads it at once when the context is an Activity.
        if (options.getPrivacyPolicyLink() != null) {
            mRuntimeSession.setPrivacyPolicyLink2(options.getPrivacyPolicyLink());
        }
        mSdkBootstrap.initialize2(context, options.getAppId(), fallback, options.getInitializationListener());
    }

    /**
     * Starts again with the app id of the last initialize, handing the result to the listener.
     */
    @Override
    public void initialize(@NonNull Context context, OnSdkInitializationListener listener) {
        // Until a call has got past the app-id check, the stored id is null, so this reports the
        // missing-app-id failure to the listener. Afterwards the once-only consent and session
        // steps are not repeated.
        initialize(context, new OxAdSdkInitOptions.Builder(getAppId()).setInitializationListener(listener).build());
    }

    public void onRemoteConfigFetchCompleted() {
        mComponentRegistry.refreshRemoteConfig();
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * True only after initializePlatform has chosen a facade and that facade reports isReady.
     */
    public boolean isSdkInitialed() {
        return mPlatformResolver.isCurrentInitialized();
    }

    public boolean areSdkInitialized(Set<String> platforms) {
        return mPlatformResolver.areInitialized(platforms);
    }

    public boolean isMediationSupported(String platform) {
        return mPlatformResolver.isPlatformSupported(platform);
    }

    /**
     * The session id is the wall-clock start time in milliseconds. It stays 0 until the first
     * initialize with an app id starts the session.
     */
    public long getSessionID() {
        return mRuntimeSession.getSessionStartTime();
    }

    public int getSessionCount() {
        return mRuntimeSession.getSessionCount2();
    }

    public String getSdkVersion() {
        return "PRILAREN-Game-Android 2.0-PR-AdmobLastCall-202609141800";
    }

    public boolean isDebugEnabled() {
        return mRuntimeSession.isDebugEnabled2();
    }

    public boolean isLogTaEvent() {
        return mRuntimeSession.isLogTaEvent2();
    }

    public void setIsLogTaEvent(boolean logTaEvent) {
        mRuntimeSession.setLogTaEvent(logTaEvent);
    }

    public boolean isLogFirebaseAdImpressionEvent() {
        return mRuntimeSession.isLogFirebaseAdImpressionEvent2();
    }

    public void setIsLogFirebaseAdImpressionEvent(boolean logFirebaseAdImpressionEvent) {
        mRuntimeSession.setLogFirebaseAdImpressionEvent(logFirebaseAdImpressionEvent);
    }

    public String getAppId() {
        return mRuntimeSession.getAppId2();
    }

    /**
     * Unlike initialize, which only stores the link in the session, this also passes it on to
     * OxConsentManager; a null link is stored in the session as an empty string.
     */
    public void setPrivacyPolicyLink(@Nullable String privacyPolicyLink) {
        mRuntimeSession.setPrivacyPolicyLink2(privacyPolicyLink);
        OxConsentManager.getInstance().setPrivacyPolicyLink(privacyPolicyLink);
    }

    /**
     * Debug state fans out to the session flag, Logger, the current facade's test mode when a
     * facade exists, and APS debugging.
     */
    public void enableDebug(boolean enable) {
        mRuntimeSession.setDebugEnabled(enable);
        Logger.setEnabled(enable);
        if (mPlatformResolver.getCurrentAdManager() != null) {
            mPlatformResolver.getCurrentAdManager().setTestMode(enable);
        }
        OxApsAdManager.getInstance().enableApsDebug(enable);
    }

    public AdEventCallback getAdEventCallback() {
        return mRuntimeSession.getAdEventCallback2();
    }

    public void setAdEventCallback(AdEventCallback adEventCallback) {
        mRuntimeSession.setAdEventCallback2(adEventCallback);
    }

    public void showMediationDebugger(Activity activity) {
        AdSdkFacade adSdkFacade = mPlatformResolver.getCurrentAdManager();
        if (adSdkFacade != null) {
            adSdkFacade.bindActivity(activity);
        }
    }

    /**
     * The facade is told only if one has been chosen, but the Unity GDPR bridge is updated on
     * every call.
     */
    public void setHasUserConsent(boolean hasUserConsent, @NonNull Context context) {
        AdSdkFacade adSdkFacade = mPlatformResolver.getCurrentAdManager();
        if (adSdkFacade != null) {
            adSdkFacade.setPrivacyConsent(hasUserConsent, context);
        }

        UnityGdprBridge.getInstance().setGdprConsent(context, hasUserConsent);
    }

    /**
     * Before a facade is chosen, a new default configuration object is returned instead of null.
     */
    public PrilaRenConfigurationImpl getSdkConfiguration() {
        AdSdkFacade adSdkFacade = mPlatformResolver.getCurrentAdManager();
        return adSdkFacade == null ? new PrilaRenConfigurationImpl() : adSdkFacade.getConfiguration();
    }

    /**
     * The flag is stored in the session even when no facade exists yet; otherwise it is also
     * forwarded through the facade's setChildDirected.
     */
    public void setMute(Context context, boolean muted) {
        mRuntimeSession.setMute2(muted);
        AdSdkFacade adSdkFacade = mPlatformResolver.getCurrentAdManager();
        if (adSdkFacade != null) {
            adSdkFacade.setChildDirected(context, muted);
        }
    }

    public boolean getMute() {
        return mRuntimeSession.getMute2();
    }

    /**
     * Affects getMediationPlatform, and so the fallback of later initialize calls, only while
     * OxAdConfigManager is not yet initialized; the default starts as max.
     */
    public void setDefaultMediationPlatform(String platform) {
        mRuntimeSession.setDefaultMediation(platform);
    }

    public String getDefaultMediationPlatform() {
        return mRuntimeSession.getDefaultMediation();
    }

    /**
     * Returns the parsed config's mediation once OxAdConfigManager is initialized, otherwise the
     * session default.
     */
    public String getMediationPlatform(Context context) {
        return OxAdConfigManager.isInitialized() ?
                OxAdConfigManager.getInstance().getMediation() :
                getDefaultMediationPlatform();
    }

    /**
     * True only when a facade has been chosen and it reports isSdkInitialized.
     */
    public boolean shouldShowConsentDialog() {
        AdSdkFacade adSdkFacade = mPlatformResolver.getCurrentAdManager();
        return adSdkFacade != null && adSdkFacade.isSdkInitialized();
    }

    public void addConsentResultListener(@NonNull ConsentCheckResultListener consentCheckResultListener) {
        OxConsentManager.getInstance().addConsentResultListener(consentCheckResultListener);
    }

    public void removeConsentResultListener(@NonNull ConsentCheckResultListener consentCheckResultListener) {
        OxConsentManager.getInstance().removeConsentResultListener(consentCheckResultListener);
    }

    public void setGameLevel(Context context, int level) {
        AdSdkFacade adSdkFacade = mPlatformResolver.getCurrentAdManager();
        if (adSdkFacade != null) {
            adSdkFacade.onIntConfig(context, level);
        }
        // As in setGamePlay and setPayCounts, the value is saved to SdkPreferences before
        // activeRefresh re-runs every rule through RuleMonitor.
        SdkPreferences.getInstance().setGameLevel(level);
        activeRefresh(context);
    }

    /**
     * Does nothing until OxAdConfigManager is initialized. It prefers the stored application
     * context and falls back to the caller's application context when initialize has never run.
     */
    public void activeRefresh(Context context) {
        if (OxAdConfigManager.isInitialized()) {
            Context appContext = mContext;
            if (appContext == null) {
                appContext = context.getApplicationContext();
            }
            RuleMonitor.getInstance(appContext).checkAllRules();
        }
    }

    public void setGamePlay(Context context, int time) {
        SdkPreferences.getInstance().setGamePlayMinutes(time);
        activeRefresh(context);
    }

    public void setPayCounts(Context context, int count) {
        SdkPreferences.getInstance().setGamePayCounts(count);
        activeRefresh(context);
    }

    public void setUserId(Context context, String userId) {
        AdSdkFacade adSdkFacade = mPlatformResolver.getCurrentAdManager();
        if (adSdkFacade != null) {
            adSdkFacade.onStringConfig(context, userId);
        }
        mRuntimeSession.setUserId2(userId);
    }

    public String getUserId() {
        return mRuntimeSession.getUserId2();
    }

    /**
     * Forwarded only when a facade exists, and nothing is stored here, so a value set before a
     * facade is chosen is not sent to it later.
     */
    public void setExtraParameter(Context context, String key, String value) {
        AdSdkFacade adSdkFacade = mPlatformResolver.getCurrentAdManager();
        if (adSdkFacade != null) {
            adSdkFacade.onPairConfig(context, key, value);
        }
    }

    public int getFrequencyOfEvent(int format) {
        return AdEvents.getEventFrequency(format);
    }

    public double getLtAdValue() {
        return AdLtvTracker.getLtv();
    }

    public void trackEvent(@NonNull String eventName, @Nullable Bundle params) {
        AdEvents.logEventWithCommonInfo(eventName, params);
    }

    public void setOxExtraParameter(String key, String value) {
        OxExtraParameters.addExtraParameterMap(key, value);
    }

    public Map<String, String> getOxExtraParameter() {
        return OxExtraParameters.getExtraParameterMap();
    }

    public void setDeepLinkUrl(String deepLink) {
        DeepLinkManager.getInstance().setUrl(deepLink);
    }

    public String getDeepLinkUrl() {
        return DeepLinkManager.getInstance().getUrl();
    }

    /**
     * Plain holder for per-process settings. Fields start with debug off, TA logging off, Firebase
     * impression logging on, sound unmuted, default mediation max and an empty privacy link.
     */
    public static class RuntimeSession {
        public boolean debugEnabled = false;
        public boolean logTaEvent = false;
        public boolean logFirebaseAdImpressionEvent = true;
        /**
         * Zero means no session has started; startSession sets it once and leaves it unchanged
         * afterwards.
         */
        public long sessionStartMillis;
        public int sessionCount;

        public boolean mute = false;
        public String defaultMediation = "max";
        public AdEventCallback adEventCallback;
        /**
         * Static, so the user id is shared by every RuntimeSession instance rather than held per
         * session object.
         */
        public static String userId;
        public String appId;
        public String privacyPolicyLink = "";

        public RuntimeSession() {
        }

        public String getUserId2() {
            return userId;
        }

        public void setUserId2(String userId) {
            RuntimeSession.userId = userId;
        }

        public String getAppId2() {
            return appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public String getPrivacyPolicyLink() {
            return privacyPolicyLink;
        }

        public void setPrivacyPolicyLink2(String privacyPolicyLink) {
            // Null is normalized to an empty string, the same value the field starts with.
            this.privacyPolicyLink = privacyPolicyLink == null ? "" : privacyPolicyLink;
        }

        public long getSessionStartTime() {
            return sessionStartMillis;
        }

        public int getSessionCount2() {
            return sessionCount;
        }

        /**
         * The first call initializes SdkPreferences, records the start time and stores the count
         * returned by increaseSessionCount. Later calls return at once because the start time is
         * then above zero.
         */
        public void startSession(Context context) {
            if (sessionStartMillis > 0L) {
                return;
            }
            SdkPreferences.getInstance().init(context);
            sessionStartMillis = System.currentTimeMillis();
            sessionCount = SdkPreferences.getInstance().increaseSessionCount();
        }

        public boolean isDebugEnabled2() {
            return debugEnabled;
        }

        public void setDebugEnabled(boolean debugEnabled) {
            this.debugEnabled = debugEnabled;
        }

        public boolean isLogTaEvent2() {
            return logTaEvent;
        }

        public void setLogTaEvent(boolean logTaEvent) {
            this.logTaEvent = logTaEvent;
        }

        public boolean isLogFirebaseAdImpressionEvent2() {
            return logFirebaseAdImpressionEvent;
        }

        public void setLogFirebaseAdImpressionEvent(boolean logFirebaseAdImpressionEvent) {
            this.logFirebaseAdImpressionEvent = logFirebaseAdImpressionEvent;
        }

        public boolean getMute2() {
            return mute;
        }

        public void setMute2(boolean mute) {
            this.mute = mute;
        }

        public String getDefaultMediation() {
            return defaultMediation;
        }

        public void setDefaultMediation(String defaultMediation) {
            this.defaultMediation = defaultMediation;
        }

        public AdEventCallback getAdEventCallback2() {
            return adEventCallback;
        }

        public void setAdEventCallback2(AdEventCallback adEventCallback) {
            this.adEventCallback = adEventCallback;
        }
    }

    public static class PlatformResolver {
        /**
         * Registered here with max and admob; max also serves as the fallback for any other name.
         */
        public final MediationRegistry adManagers;
        /**
         * Null until initializePlatform runs; each facade-dependent call on OxAdSdkManager checks
         * for that.
         */
        public AdSdkFacade currentAdManager;

        public PlatformResolver() {
            adManagers = new MediationRegistry()
                    .register("max", MaxSdkManager.getInstance())
                    .register("admob", AdMobInitializer.getInstance());
        }

        /**
         * An unregistered name is logged as an SDK exception and answered with the max adapter;
         * for example, admob returns its own adapter, while foo returns max's.
         */
        public AdSdkFacade getAdManager(String platform) {
            AdSdkFacade adManager = adManagers.getAdapter(platform);
            if (adManager != null) {
                return adManager;
            }

            AdEvents.logSdkExceptionFallback(
                    "OxAdSdkManager.PlatformResolver.createAdManager",
                    "IllegalArgumentException",
                    "Unknown Platform: " + platform,
                    "fallback to MAX"
            );
            return adManagers.getAdapter("max");
        }

        public void initializePlatform(
                Context context,
                String platform,
                Set<String> configuredPlatforms,
                OnSdkInitializationListener listener
        ) {
            String normalizedPlatform = normalizePlatform(platform);
            Set<String> platforms = new LinkedHashSet<>();
            for (String configuredPlatform : configuredPlatforms) {
                if (adManagers.isRegistered(configuredPlatform)) {
                    platforms.add(configuredPlatform);
                }
            }
            // Example: platform foo with configured {foo, admob} keeps only admob, then adds max,
            // giving {admob, max} with max as the current facade. Platform admob with {admob}
            // stays {admob}, because the set ignores repeats.
            platforms.add(normalizedPlatform);
            // The current facade is set before initializeAdapters runs, so isSdkInitialed and the
            // setters already see it while the adapters are starting.
            currentAdManager = getAdManager(normalizedPlatform);
            // The app id is read back from the singleton; SdkBootstrap stored it in the session
            // before config loading began.
            adManagers.initializeAdapters(context, OxAdSdkManager.getInstance().getAppId(), platforms, listener);
        }

        public AdSdkFacade getCurrentAdManager() {
            return currentAdManager;
        }

        public boolean isCurrentInitialized() {
            return currentAdManager != null && currentAdManager.isReady();
        }

        /**
         * A null or empty set checks only the current facade; otherwise the registry decides
         * whether every listed platform is initialized.
         */
        public boolean areInitialized(Set<String> platforms) {
            if (platforms == null || platforms.isEmpty()) {
                return isCurrentInitialized();
            }
            return adManagers.areAllInitialized(platforms);
        }

        public boolean isPlatformSupported(String platform) {
            return adManagers.isRegistered(platform);
        }

        public final String normalizePlatform(String platform) {
            return adManagers.isRegistered(platform) ? platform : "max";
        }
    }

    public static class ComponentRegistry {
        /**
         * Called with the stored application context after platform start-up has been requested.
         */
        public void initComponents(Context context) {
            AppUtils.handleWebView(context);
            initServices(context);
            ConnectivityHub.getInstance().startListening(context);
            WebViewInitializer.init(context);
        }

        public void refreshRemoteConfig() {
            RemoteConfigManager.getInstance().loadFromRemote();
            // The ad config reloads too; it takes a remote ADSDK_Config only when its version is
            // newer.
            if (OxAdConfigManager.isInitialized()) {
                OxAdConfigManager.getInstance().onRemoteConfigFetchCompleted();
            }
        }

        public final void initServices(Context context) {
            SdkPreferences.getInstance().init(context);
            KeywordsAndUserPropertiesManager.getInstance().initialize(context);
            AdViewInspector.getInstance().init(context);
            RemoteConfigManager.getInstance().init(context);
        }
    }

    public class SdkBootstrap {
        /**
         * Non-null only while waiting for the first Activity start; initConsent unregisters and
         * clears it.
         */
        public Application.ActivityLifecycleCallbacks activityLifecycleCallbacks;
        /**
         * Set once by initConsent and not reset anywhere here, so consent start-up runs at most
         * once even across repeated initialize calls.
         */
        public boolean initStarted;

        public void initialize2(Context context, String appId, String fallback, OnSdkInitializationListener listener) {
            attachAppContext(context);

            // The app context is attached before this check, so getContext returns it even after a
            // call that fails here.
            if (TextUtils.isEmpty(appId)) {
                String errorMessage = "OxAdSdk appId is required";
                Logger.error(errorMessage);
                if (listener != null) {
                    listener.onInitializationFailed(errorMessage);
                }
                return;
            }

            mRuntimeSession.setAppId(appId);

            // Consent start-up is arranged before the config load begins and does not depend on
            // the config's result.
            registerStartupCallback(context, listener);

            loadAdConfig(context, fallback, listener);
        }

        public final void attachAppContext(Context context) {
            mContext = context.getApplicationContext();
        }

        /**
         * The parameter named appId carries the fallback platform from initialize2: it is logged
         * as the start-of-init value and handed to resolveMediation as its fallback.
         */
        public final void loadAdConfig(Context context, String appId, OnSdkInitializationListener listener) {
            // The session starts with the stored application context rather than the caller's
            // context.
            mRuntimeSession.startSession(mContext);
            AdEvents.logStartInitSdk(appId);
            Logger.debug("OxAdConfig init");
            final long initStartMillis = System.currentTimeMillis();
            OxAdConfigManager.init(mContext, new OxAdConfigManager.ConfigParseListener() {
                @Override
                public void onConfigReady2() {
                    Logger.debug("OxAdConfig Parsed Success");
                    resolveMediation(context, appId, listener);
                    // The elapsed time is taken after resolveMediation returns, so it includes the
                    // synchronous part of platform and component start-up.
                    AdEvents.logInitConfig(System.currentTimeMillis() - initStartMillis, OxAdConfigManager.getInstance().getConfigVersion(), OxAdConfigManager.getInstance().getConfigSource(), "", true);
                }

                @Override
                public void onConfigFailed2(String errorMsg) {
                    Logger.debug("OxAdConfig Parsed Failed");
                    // On failure the version is logged as -1 and no platform is initialized, so
                    // this call chooses no facade.
                    AdEvents.logInitConfig(System.currentTimeMillis() - initStartMillis, "-1", "", errorMsg, false);
                    if (listener != null) {
                        listener.onInitializationFailed(errorMsg);
                    }
                }
            });
        }

        public final void resolveMediation(Context context, String fallback, OnSdkInitializationListener listener) {
            String mediation = OxAdConfigManager.getInstance().getMediation();
            // The parsed config wins, and the fallback is used only when the config names no
            // mediation; for example, an empty config mediation with fallback admob gives admob.
            String platform = TextUtils.isEmpty(mediation) ? fallback : mediation;
            initializePlatformAndComponents(context, platform, listener);
        }

        public final void initializePlatformAndComponents(Context context, String platform, OnSdkInitializationListener listener) {
            // User values are refreshed before the platforms start. Components start only after
            // platform initialization has been requested.
            UserValueTracker.getInstance().refreshUserValues();
            mPlatformResolver.initializePlatform(context, platform, collectAdPlatforms(platform), listener);
            mComponentRegistry.initComponents(mContext);
        }

        // 收集配置中全屏广告位用到且已支持的聚合平台
        public final Set<String> collectAdPlatforms(String defaultPlatform) {
            // The default platform goes in first without a support check, and initializePlatform
            // later drops it if unregistered. LinkedHashSet keeps insertion order and ignores
            // repeats, so ten full-screen admob ids add admob once.
            Set<String> platforms = new LinkedHashSet<>();
            platforms.add(defaultPlatform);
            for (AdFormat adFormat : AdFormat.values()) {
                List<AdUnit> adUnits = OxAdConfigManager.getInstance().getAdUnits(adFormat.getPrilaRenCase());
                for (AdUnit adUnit : adUnits) {
                    // Units without a config or without id configs are skipped, as are null id
                    // configs and those that are not full-screen.
                    List<IdConfig> idConfigs = null == adUnit.getConfig() ? null : adUnit.getConfig().getIdConfigs();
                    if (null == idConfigs) {
                        continue;
                    }
                    for (IdConfig idConfig : idConfigs) {
                        if (idConfig == null) {
                            continue;
                        }
                        if (idConfig.isFullScreen() && mPlatformResolver.isPlatformSupported(idConfig.getMediation())) {
                            platforms.add(idConfig.getMediation());
                        }
                    }
                }
            }
            return platforms;
        }

        public final void registerStartupCallback(Context context, OnSdkInitializationListener listener) {
            // Once consent has started, nothing more is registered.
            if (initStarted) {
                return;
            }
            // 检查上下文是否为Activity，如果不是则注册ActivityLifecycleCallbacks，监听Activity的启动，在 onActivityStarted 回调中初始化 OxConsentManager
            if (context instanceof Activity) {
                initConsent((Activity) context, listener);
                return;
            }

            // registerActivityLifecycleCallbacks is an Application method, hence the cast of the
            // application context.
            Application application = (Application) context.getApplicationContext();
            // A second initialize before any Activity starts returns here, so the callback
            // registered first, with the listener it captured, is the one that runs.
            if (activityLifecycleCallbacks != null) {
                return;
            }
            activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

                }

                @Override
                public void onActivityStarted(Activity activity) {
                    // Fires for whichever Activity starts first after registration; initConsent
                    // then unregisters this callback.
                    initConsent(activity, listener);
                }

                @Override
                public void onActivityResumed(Activity activity) {

                }

                @Override
                public void onActivityPaused(Activity activity) {

                }

                @Override
                public void onActivityStopped(Activity activity) {

                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {

                }
            };
            application.registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
            Logger.info("OxConsentManager will initialize when an Activity is started");
        }

        public final void initConsent(Activity activity, OnSdkInitializationListener listener) {
            if (initStarted) {
                return;
            }
            // The flag is set first, so whichever of the direct Activity path or the lifecycle
            // callback arrives second does nothing.
            initStarted = true;

            Application application = activity.getApplication();
            if (activityLifecycleCallbacks != null) {
                application.unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
                activityLifecycleCallbacks = null;
            }

            // The listener is wrapped only to forward the consent result, and a null listener
            // becomes a null consent listener.
            OxConsentManager.getInstance().initialize(
                    activity,
                    mRuntimeSession.getPrivacyPolicyLink(),
                    listener == null ? null : new ConsentCheckResultListener() {
                        @Override
                        public void onConsentCheckResult(boolean hasDialog) {
                            listener.onConsentCheckResult(hasDialog);
                        }
                    }
            );
        }
    }
}
