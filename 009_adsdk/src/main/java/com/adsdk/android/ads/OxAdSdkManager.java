/*
 * Process-wide entry point that starts the ad SDK and passes settings on to the chosen mediation
 * platform. initialize stores the context, starts a session and parses remote config through
 * OxAdConfigManager. Only after parsing succeeds does SdkBootstrap pick the mediation key,
 * preferring the config value over the passed one. It then creates and initializes the matching
 * SdkPlatform and starts the other modules. Several setters both record the value locally and
 * forward it to the platform if one has been chosen; before that, only the local copy is kept. The
 * listener hears of success or failure from the config step, the platform lookup or the platform's
 * own initialize.
 */
package com.adsdk.android.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.android.ads.config.PrilaRenConfigurationImpl;
import com.adsdk.android.ads.config.adconfig.OxAdConfigManager;
import com.adsdk.android.ads.util.AppUtils;
import com.adsdk.android.ads.util.KeywordsAndUserPropertiesManager;
import com.adsdk.android.ads.util.OxApsAdManager;
import com.adsdk.core.AdConfigManager;
import com.adsdk.core.AdEventLogger;
import com.adsdk.core.AdLog;
import com.adsdk.core.AdLtvTracker;
import com.adsdk.core.AdMobSdkImpl;
import com.adsdk.core.AdRestrictManager;
import com.adsdk.core.ExitReasonReporter;
import com.adsdk.core.GameStateStore;
import com.adsdk.core.MaxSdkWrapper;
import com.adsdk.core.NetworkChangeNotifier;
import com.adsdk.core.PubMaticBridge;
import com.adsdk.core.SdkPlatform;
import com.adsdk.core.UnityGdprHelper;
import com.adsdk.core.UserValueManager2;

import java.util.Map;

public class OxAdSdkManager implements SdkPlatform {

    /**
     * Volatile so that the double-checked lock in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile OxAdSdkManager instance;

    // 上下文引用
    private Context mContext;
    /**
     * Holds the context exactly as passed to initialize, which may be an activity; mContext holds
     * its application context.
     */
    private Context mActivity;

    // 核心会话状态
    private final RuntimeSession mRuntimeSession = new RuntimeSession();

    // 组件注册与生命周期
    private final ComponentRegistry mComponentRegistry = new ComponentRegistry();

    // 平台初始化
    private final PlatformResolver mPlatformResolver = new PlatformResolver();

    // 启动流程
    private final SdkBootstrap mSdkBootstrap = new SdkBootstrap();

    private OxAdSdkManager() {
    }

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

    @Override
    public void initialize(@NonNull Context context, @Nullable OnSdkInitializationListener listener) {
        // Uses the config's mediation once OxAdConfigManager is initialized, otherwise the
        // default; SdkBootstrap later replaces it with the config value anyway whenever that value
        // is non-empty.
        initialize(context, getMediationPlatform(context), listener);
    }

    public void initialize(@NonNull Context context, String mediationPlatform, @Nullable OnSdkInitializationListener listener) {
        mSdkBootstrap.start(context, mediationPlatform, listener);
    }

    public void onRemoteConfigFetchCompleted() {
        mComponentRegistry.onRemoteConfigReady();
    }

    public Context getContext() {
        return mContext;
    }

    public Context getActivity() {
        return mActivity;
    }

    @Override
    public boolean isSdkInitialed() {
        // True only after a platform has been chosen and reports itself initialized. It is false
        // while config is parsing, after a parse failure, or for an unknown mediation key.
        return mPlatformResolver.isPlatformInitialized();
    }

    public long getSessionID() {
        return mRuntimeSession.getSessionID2();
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
        return mRuntimeSession.isLogFirebaseImpression();
    }

    public void setIsLogFirebaseAdImpressionEvent(boolean logFirebaseAdImpressionEvent) {
        mRuntimeSession.setLogFirebaseImpression(logFirebaseAdImpressionEvent);
    }

    @Override
    public void enableDebug(boolean enable) {
        mRuntimeSession.setDebugEnabled(enable);
        AdLog.setEnabled(enable);
        // A null platform means start-up has not reached the platform step; the flag is still kept
        // in RuntimeSession and AdLog.
        if (mPlatformResolver.getPlatform() != null) {
            mPlatformResolver.getPlatform().enableDebug(enable);
        }
        OxApsAdManager.getInstance().enableApsDebug(enable);
    }

    public AdEventCallback getAdEventCallback() {
        return mRuntimeSession.getEventCallback();
    }

    public void setAdEventCallback(AdEventCallback adEventCallback) {
        mRuntimeSession.setEventCallback(adEventCallback);
    }

    @Override
    public void showMediationDebugger(Activity activity) {
        SdkPlatform platform = mPlatformResolver.getPlatform();
        if (platform != null) {
            platform.showMediationDebugger(activity);
        }
    }

    @Override
    public void setHasUserConsent(boolean hasUserConsent, @NonNull Context context) {
        final SdkPlatform platform = mPlatformResolver.getPlatform();
        if (platform != null) {
            platform.setHasUserConsent(hasUserConsent, context);
        }

        // The consent is handed to UnityGdprHelper whether or not a platform exists.
        UnityGdprHelper.getInstance().setGdprConsent(context, hasUserConsent);
    }

    @Override
    public PrilaRenConfigurationImpl getSdkConfiguration() {
        SdkPlatform platform = mPlatformResolver.getPlatform();
        if (platform == null) {
            // Before a platform exists, callers get a fresh default configuration object rather
            // than null.
            return new PrilaRenConfigurationImpl();
        }
        return platform.getSdkConfiguration();
    }

    @Override
    public void setMute(Context context, boolean enable) {
        // Stored first so getMute reflects the request even when no platform exists yet.
        mRuntimeSession.setMute2(enable);
        final SdkPlatform platform = mPlatformResolver.getPlatform();
        if (platform != null) {
            platform.setMute(context, enable);
        }
    }

    public boolean getMute() {
        return mRuntimeSession.isMute();
    }

    public void setDefaultMediationPlatform(String mediationPlatform) {
        mRuntimeSession.setDefaultMediation(mediationPlatform);
    }

    public String getDefaultMediationPlatform() {
        return mRuntimeSession.getDefaultMediation();
    }

    public String getMediationPlatform(Context context) {
        // Falls back to the default key, "max" unless changed, until the config manager reports
        // itself initialized.
        if (OxAdConfigManager.isInitialized()) {
            return OxAdConfigManager.getInstance().getMediation();
        }
        return getDefaultMediationPlatform();
    }

    @Override
    public boolean shouldShowConsentDialog() {
        final SdkPlatform platform = mPlatformResolver.getPlatform();
        // False whenever no platform has been chosen.
        return platform != null && platform.shouldShowConsentDialog();
    }

    @Override
    public void setGameLevel(Context context, int level) {
        final SdkPlatform platform = mPlatformResolver.getPlatform();
        if (platform != null) {
            platform.setGameLevel(context, level);
        }
        GameStateStore.getInstance().setGameLevel(level);
    }

    public void setGamePlay(Context context, int onlineMinutes) {
        // Play minutes and pay counts go only to GameStateStore; no platform call is made for
        // them.
        GameStateStore.getInstance().setGamePlayMinutes(onlineMinutes);
    }

    public void setPayCounts(Context context, int payCount) {
        GameStateStore.getInstance().setGamePayCounts(payCount);
    }

    @Override
    public void setUserId(Context context, String userId) {
        final SdkPlatform platform = mPlatformResolver.getPlatform();
        if (platform != null) {
            platform.setUserId(context, userId);
        }
        // Stored in RuntimeSession's static field, so every session object reads the same id.
        mRuntimeSession.setUserId2(userId);
    }

    public String getUserId() {
        return mRuntimeSession.getUserId2();
    }

    @Override
    public void setExtraParameter(Context context, String key, String value) {
        SdkPlatform platform = mPlatformResolver.getPlatform();
        if (platform != null) {
            platform.setExtraParameter(context, key, value);
        }
    }

    public int getFrequencyOfEvent(int value) {
        return AdEventLogger.getEventFrequency(value);
    }

    public double getLtAdValue() {
        return AdLtvTracker.getTotalLtv();
    }

    public void trackEvent(@NonNull String eventName, @Nullable Bundle bundle) {
        AdEventLogger.logEventWithDeviceInfo(eventName, bundle);
    }

    public void setOxExtraParameter(String key, String value) {
        OxExtraParameters.addExtraParameterMap(key, value);
    }

    public Map<String, String> getOxExtraParameter() {
        return OxExtraParameters.getExtraParameterMap();
    }

    public void setDeepLinkUrl(String url) {
        AdConfigManager.getInstance().setConfigString(url);
    }

    public String getDeepLinkUrl() {
        return AdConfigManager.getInstance().getConfigString();
    }

    /**
     * 组件注册与生命周期
     */
    public static class ComponentRegistry {

        /**
         * Runs in this order: WebView handling, core stores via initCore, network listener
         * registration, then exit-reason reporting. SdkBootstrap calls it right after starting
         * platform initialization, not after that initialization completes.
         */
        public void initModules(Context context) {
            AppUtils.handleWebView(context);
            initCore(context);
            NetworkChangeNotifier.getInstance().registerNetworkListener(context);
            ExitReasonReporter.reportExitReasons(context);
        }

        /**
         * Entry point for the host to call once remote config has been fetched; it asks
         * AdRestrictManager to load that config.
         */
        public void onRemoteConfigReady() {
            AdRestrictManager.getInstance().loadFirebaseConfig();
        }

        /**
         * Initializes GameStateStore, keyword and user-property handling, PubMaticBridge and
         * AdRestrictManager in that order, each with the application context.
         */
        public final void initCore(Context context) {
            GameStateStore.getInstance().init(context);
            KeywordsAndUserPropertiesManager.getInstance().initialize(context);
            PubMaticBridge.getInstance().initialize(context);
            AdRestrictManager.getInstance().init(context);
        }
    }

    /**
     * 核心会话状态
     */
    public static class RuntimeSession {
        /**
         * Zero until startSession sets it to a start timestamp in milliseconds; after that it does
         * not change for the life of this object.
         */
        public long sessionId;
        /**
         * Static, so the user id is shared by every RuntimeSession in the process, unlike the
         * other fields.
         */
        public static String userId;
        public boolean debugEnabled = false;
        public boolean logTaEvent = false;
        public boolean logFirebaseImpression = true;
        public boolean mute = false;
        /**
         * Default mediation key, read by getMediationPlatform while the config manager is not yet
         * initialized.
         */
        public String defaultMediation = "max";
        public AdEventCallback eventCallback;

        public RuntimeSession() {
        }

        public String getUserId2() {
            return userId;
        }

        public void setUserId2(String userId) {
            RuntimeSession.userId = userId;
        }

        public long getSessionID2() {
            return sessionId;
        }

        /**
         * Only the first positive timestamp takes effect. For example, startSession(5000) on a
         * fresh session stores 5000, and a later startSession(9000) leaves it at 5000.
         */
        public void startSession(long timestamp) {
            if (sessionId <= 0) {
                sessionId = timestamp;
            }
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

        public boolean isLogFirebaseImpression() {
            return logFirebaseImpression;
        }

        public void setLogFirebaseImpression(boolean logFirebaseImpression) {
            this.logFirebaseImpression = logFirebaseImpression;
        }

        public boolean isMute() {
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

        public AdEventCallback getEventCallback() {
            return eventCallback;
        }

        public void setEventCallback(AdEventCallback eventCallback) {
            this.eventCallback = eventCallback;
        }
    }

    /**
     * 平台初始化
     */
    public static class PlatformResolver {

        public SdkPlatform current;

        @Nullable
        public SdkPlatform createPlatform(String mediation) {
            switch (mediation) {
                case "max":
                    return MaxSdkWrapper.getInstance();
                case "admob":
                    return AdMobSdkImpl.getInstance();
                default:
                    AdLog.debug("Unknown Platform: " + mediation);
                    return null;
            }
        }

        public void initPlatform(Context context, String mediation, @Nullable OnSdkInitializationListener listener) {

            // Replaces the previous platform even when the new key is unknown, so an unknown key
            // leaves getPlatform returning null.
            current = createPlatform(mediation); // 工厂切换
            // A platform that is already initialized is reported complete at once instead of being
            // initialized a second time.
            if (current != null && current.isSdkInitialed()) {
                if (listener != null) {
                    listener.onInitializationComplete();
                }
                return;
            }
            if (current != null) {
                // The listener is passed on to the platform's own initialize.
                current.initialize(context, listener);
            } else if (listener != null) {
                listener.onInitializationFailed("Unknown Platform: " + mediation);
            }
        }

        @Nullable
        public SdkPlatform getPlatform() {
            return current;
        }

        public boolean isPlatformInitialized() {
            return current != null && current.isSdkInitialed();
        }
    }

    /**
     * 启动流程
     */
    public class SdkBootstrap {

        /**
         * Stores the context before loading config because the parse callbacks, platform setup and
         * module start all read mContext.
         */
        public void start(Context context, String mediation, @Nullable OnSdkInitializationListener listener) {
            storeContext(context);
            loadConfig(mediation, listener);
        }

        public final void storeContext(Context context) {
            mActivity = context;
            // mContext receives the application context; it is the one handed to config parsing,
            // platform initialization and module start-up.
            mContext = context.getApplicationContext();
        }

        public final void loadConfig(String defaultMediation, @Nullable OnSdkInitializationListener listener) {
            // The session id is fixed at the first initialize call, and later calls keep it.
            mRuntimeSession.startSession(System.currentTimeMillis());

            AdEventLogger.logInitStart(defaultMediation);

            AdLog.debug("OxAdConfig init");

            // Start time for the parse duration logged in both callbacks.
            final long start = System.currentTimeMillis();
            OxAdConfigManager.init(mContext, new OxAdConfigManager.ConfigParseListener() {
                @Override
                public void onConfigReady2() {
                    AdLog.debug("OxAdConfig Parsed Success");
                    // Platform and module set-up run before the success event is logged, so the
                    // logged duration also includes the synchronous part of initAfterConfig.
                    initAfterConfig(defaultMediation, listener);
                    AdEventLogger.logInitConfig(System.currentTimeMillis() - start,
                            OxAdConfigManager.getInstance().getConfigVersion(), "", true
                    );
                }

                @Override
                public void onConfigFailed2(String errorMessage) {
                    AdLog.debug("OxAdConfig Parsed Failed");
                    // On failure the config version is logged as "-1", and no platform or module
                    // is started, so isSdkInitialed stays false.
                    AdEventLogger.logInitConfig(System.currentTimeMillis() - start, "-1", errorMessage, false);
                    if (listener != null) {
                        listener.onInitializationFailed(errorMessage);
                    }
                }
            });
        }

        public final void applyMediation(String defaultMediation, @Nullable OnSdkInitializationListener listener) {
            // A non-empty config value wins over the caller's key. If "admob" is passed and the
            // config says "max", "max" is initialized; if the config is empty, "admob" is kept.
            String mediation = OxAdConfigManager.getInstance().getMediation();
            if (!TextUtils.isEmpty(mediation)) {
                defaultMediation = mediation;
            }
            initPlatform(defaultMediation, listener);
        }

        public void initAfterConfig(String defaultMediation, @Nullable OnSdkInitializationListener listener) {
            applyMediation(defaultMediation, listener);
        }

        public final void initPlatform(String mediationPlatform, @Nullable OnSdkInitializationListener listener) {
            // User values are refreshed before the platform starts.
            UserValueManager2.getInstance().refreshUserValues();
            mPlatformResolver.initPlatform(mContext, mediationPlatform, listener);
            // Modules start as soon as the platform's initialize call returns, whether or not
            // initialization has finished, and even when the key was unknown.
            mComponentRegistry.initModules(mContext);
        }
    }
}
