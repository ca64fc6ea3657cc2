/*
 * Singleton entry point that selects one of two ad-manager delegates by an integer mediation
 * platform (0 or 1), persists that choice through MediationPlatformStore, and forwards SDK
 * settings to the chosen delegate while also updating shared helpers such as consent, game level
 * and logging. initialize must run first. It records the contexts and session ID, picks the
 * delegate, runs the one-time shared setup in initInternal, initializes Pangle and then may notify
 * the listener. Most forwarding methods check the delegate for null, so they do nothing before
 * that. switchMediationPlatform and its remote-config variant replace the delegate at runtime, and
 * the remote-config variant then notifies the registered FirebaseCallbacks.
 */
package com.adsdk.android.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.admob.ActivityCleaner;
import com.adsdk.admob.AdLogger;
import com.adsdk.admob.AdManager;
import com.adsdk.admob.AdRestrictManager;
import com.adsdk.admob.AdValueCalculator;
import com.adsdk.admob.AdConfigReader;
import com.adsdk.admob.AdmobAdManager;
import com.adsdk.admob.ConfigFetchManager;
import com.adsdk.admob.ConnectivityEngine;
import com.adsdk.admob.ConsentManager;
import com.adsdk.admob.DynamicConfigManager;
import com.adsdk.admob.FirebaseCallback;
import com.adsdk.admob.GameLevelTracker;
import com.adsdk.admob.MediationPlatformStore;
import com.adsdk.admob.PangleInitializer;
import com.adsdk.admob.PubMaticTestHelper;
import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.config.PrilaRenConfigurationImpl;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.util.AppUtils;
import com.adsdk.android.ads.util.KeywordsAndUserPropertiesManager;
import com.adsdk.android.ads.util.OxApsAdManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OxAdSdkManager implements AdManager {

    /**
     * volatile is required by the double-checked locking in getInstance so another thread never
     * sees a partly constructed instance.
     */
    private volatile static OxAdSdkManager instance;
    private static final String TAG = "AdSdkManager";
    private boolean mDebugEnabled = false;
    private boolean isLogTaEvent = false;
    private boolean isLogFirebaseAdImpressionEvent = true;
    private boolean isAdMute = false;
    /**
     * Set once and never reset, so initInternal's setup runs only on the first initialize call,
     * even if later calls pass another platform.
     */
    private boolean isinitInternal = false;
    /**
     * Only stored and returned; nothing in this class uses it to choose a platform.
     */
    private int mDefaultMediationPlatform = 0;
    /**
     * Millisecond timestamp taken on each initialize call; 0 until then.
     */
    private long mSessionID;
    /**
     * Delegate chosen by platform; null until initialize or switchMediationPlatform runs, which is
     * why most forwarding methods null-check it.
     */
    private AdManager mAdManager;
    private AdEventCallback mAdEventCallback;
    /**
     * Callbacks are notified in registration order after a remote-config platform switch; the list
     * is not synchronized.
     */
    private List<FirebaseCallback> mFirebaseCallbacks = new ArrayList<>();

    private Context mContext;
    /**
     * Holds the context passed to initialize unchanged, while mContext holds its application
     * context.
     */
    private Context mActivity;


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

    /**
     * Expects mAdManager to be assigned already, since the delegate's initialize is called here;
     * after the first call it returns at once, so a second initialize with a different platform
     * never initializes the new delegate through this path.
     */
    private void initInternal(@NonNull android.content.Context appContext,
                              @Nullable OnSdkInitializationListener listener) {
        if (isinitInternal) {
            return;
        }
        isinitInternal = true;
        DynamicConfigManager.getInstance().setContext(appContext);
        AppUtils.handleWebView(mContext);
        ConfigFetchManager.getInstance().init();
        mAdManager.initialize(appContext, listener);
        PubMaticTestHelper.getInstance().initSdk(appContext);
        GameLevelTracker.getInstance().init(appContext);
        KeywordsAndUserPropertiesManager.getInstance().initialize(appContext);
        ConnectivityEngine.getInstance().init(appContext);
        AdRestrictManager.getInstance().init(appContext);
    }

    @Override
    public void initialize(@NonNull android.content.Context appContext,
                           @Nullable OnSdkInitializationListener listener) {
        // Reuses whatever platform MediationPlatformStore last persisted.
        this.initialize(appContext,getMediationPlatform(appContext), listener);
    }

    /**
     * @param appContext context used to initialize the sdk
     * @param platform mediation platform
     * @param listener  initialize status
     *
     */
    public void initialize(@NonNull android.content.Context appContext, int platform,
                           @Nullable OnSdkInitializationListener listener) {
        mActivity = appContext;
        mContext = appContext.getApplicationContext();
        mSessionID = System.currentTimeMillis();

        // 0 selects ActivityCleaner and 1 selects AdmobAdManager; any other value throws before
        // the platform is saved, although the contexts and session ID were already overwritten.
        if (platform == 0) {
            mAdManager = ActivityCleaner.getInstance();
        } else if (platform == 1) {
            mAdManager = AdmobAdManager.getInstance();
        } else {
            throw new IllegalArgumentException("Unknown Platform");
        }
        // Saved before setup so later getMediationPlatform reads, such as
        // OxBannerAdHelper.createAd, see this platform.
        MediationPlatformStore.savePlatform(appContext, platform);

        initInternal(appContext, listener);

        PangleInitializer.getInstance().init(appContext, null);

        // The listener was also handed to the delegate during the first setup; here it is called
        // directly only if the delegate already reports initialized.
        if (isSdkInitialed() && listener != null) {
            listener.onInitializationComplete();
        }
    }

    /**
     * Runs three steps after remote config arrives: the GDPR tool setting is saved first, then the
     * config fetch manager and the restriction manager are notified.
     */
    public void onRemoteConfigFetchCompleted() {
        OxRemoteConfigHelper.saveGdprTool();
        ConfigFetchManager.getInstance().onRemoteConfigFetched(getContext());
        AdRestrictManager.getInstance().onRemoteConfigFetched();
    }

    public Context getContext() {
        return mContext;
    }

    public Context getActivity() {
        return mActivity;
    }

    @Override
    public boolean isSdkInitialed() {
        // false until a delegate has been chosen.
        return mAdManager != null && mAdManager.isSdkInitialed();
    }

    public boolean isDebugEnabled() {
        return mDebugEnabled;
    }

    public boolean isLogTaEvent() {
        return isLogTaEvent;
    }

    public void setIsLogTaEvent(boolean isLogTaEvent) {
        this.isLogTaEvent = isLogTaEvent;
    }

    public boolean isLogFirebaseAdImpressionEvent() {
        return isLogFirebaseAdImpressionEvent;
    }

    public void setIsLogFirebaseAdImpressionEvent(boolean isLogFirebaseAdImpressionEvent) {
        this.isLogFirebaseAdImpressionEvent = isLogFirebaseAdImpressionEvent;
    }

    /**
     * The flag, logger and APS debug are updated even before initialization; only the delegate
     * call depends on one existing.
     */
    @Override
    public void enableDebug(boolean enabled) {
        mDebugEnabled = enabled;
        AdLogger.setDebugEnabled(enabled);
        if (mAdManager != null) {
            mAdManager.enableDebug(enabled);
        }
        OxApsAdManager.getInstance().enableApsDebug(enabled);
    }

    public AdEventCallback getAdEventCallback() {
        return mAdEventCallback;
    }

    public void setAdEventCallback(AdEventCallback adEventCallback) {
        this.mAdEventCallback = adEventCallback;
    }

    /**
     * Launches the mediation debugger.
     *
     * @param activity an activity
     */
    @Override
    public void showMediationDebugger(Activity activity) {
        if (mAdManager != null) {
            mAdManager.showMediationDebugger(activity);
        }
    }

    @Override
    public void setHasUserConsent(boolean hasUserConsent, @NonNull Context context) {
        if (mAdManager != null) {
            mAdManager.setHasUserConsent(hasUserConsent, context);
        }
        ConsentManager.getInstance().setUserConsent(context, hasUserConsent);
    }

    @Override
    public PrilaRenConfigurationImpl getSdkConfiguration() {
        // Returns a new empty configuration before initialization instead of null.
        if (mAdManager == null) return new PrilaRenConfigurationImpl();
        return mAdManager.getSdkConfiguration();
    }

    /**
     * 设置是否静音
     * @param isMute 是否静默
     */
    @Override
    public void setMute(Context context,boolean isMute){
        // Kept even before initialization so getMute reflects it; this class does not replay it to
        // a delegate chosen later.
        isAdMute = isMute;
        if (mAdManager != null) {
            mAdManager.setMute(context,isMute);
        }
    }

    /**
     * 是否静音
     */
    public boolean getMute(){
        return isAdMute;
    }

    public void setDefaultMediationPlatform(int defaultMediationPlatform) {
        this.mDefaultMediationPlatform = defaultMediationPlatform;
    }

    public int getDefaultMediationPlatform() {
        return mDefaultMediationPlatform;
    }

    public int getMediationPlatform(Context context) {
        return MediationPlatformStore.loadPlatform(context);
    }

    /**
     * Switches the mediation platform; initializes the sdk when it is not initialized yet
     *
     * @param platform sdk integrate type
     * @param listener initialization callback
     */
    public void switchMediationPlatform(Context context,int platform, @Nullable OnSdkInitializationListener listener) {
        mContext = context.getApplicationContext();
        if (platform == 0) {
            mAdManager = ActivityCleaner.getInstance();
        } else if (platform == 1) {
            mAdManager = AdmobAdManager.getInstance();
        } else {
            throw new IllegalArgumentException("Unknown Platform");
        }
        // Read before any save, so it is the previously persisted platform, compared against the
        // delegate assigned just above.
        int lastPlatform = getMediationPlatform(context);
        // Same platform and already initialized: the listener is told at once.
        if (platform == lastPlatform && isSdkInitialed()) {
            if (listener != null) {
                listener.onInitializationComplete();
            }
            return;
        }
        if (platform != lastPlatform) {
            MediationPlatformStore.savePlatform(context, platform);
            if (isSdkInitialed()) {
                if (listener != null) {
                    listener.onInitializationComplete();
                }
                return;
            }
        }
        mAdManager.initialize(context, listener);
    }

    public int switchMediationPlatformByRemoteConfig(Context context, OnSdkInitializationListener listener) {
        // Only a remote value of exactly 1 selects platform 1; a missing key (default 0), 0, 2 or
        // any other value selects 0.
        int platform = AdConfigReader.getInstance().getInt("ad_md_style", 0) == 1 ? 1 : 0;
        switchMediationPlatform(context,platform, listener);
        // Callbacks fire as soon as switchMediationPlatform returns, whether or not the delegate
        // has finished initializing; adding or removing a callback during this loop would throw
        // ConcurrentModificationException.
        for (FirebaseCallback firebaseCallback : mFirebaseCallbacks) {
            firebaseCallback.onPlatformSwitched();
        }
        return platform;
    }

    @Override
    public boolean shouldShowConsentDialog() {
        return mAdManager != null && mAdManager.shouldShowConsentDialog();
    }

    @Override
    public void setGameLevel(Context context, int gameLevel) {
        if (mAdManager != null) {
            mAdManager.setGameLevel(context, gameLevel);
        }
        GameLevelTracker.getInstance().setGameLevel(gameLevel);
    }

    public int getFrequencyOfEvent(int ad_type){
        return AdEventUtil.getFrequencyOfEvent(ad_type);
    }

    public double getLtAdValue() {
        return AdValueCalculator.getLtValue();
    }

    @Override
    public void setUserId(Context context,String userId) {
        if (mAdManager != null) {
            mAdManager.setUserId(context,userId);
        }
    }

    @Override
    public void setExtraParameter(Context context, String key, String value) {
        if (mAdManager != null) {
            mAdManager.setExtraParameter(context, key, value);
        }
    }

    /**
     * 客户端自定义埋点事件
     *
     * @param eventName  事件名称
     * @param eventBundle 事件属性
     */
    public void trackEvent(@NonNull String eventName, @Nullable Bundle eventBundle) {
        AdEventUtil.trackClientEvent(eventName, eventBundle);
    }

    /**
     * 添加firebase回调,用于平台切换时回调
     */
    public void addFirebaseCallbacks(FirebaseCallback firebaseCallbacks) {
        // Duplicates are allowed: a callback added twice is notified twice, and each remove call
        // drops one occurrence.
        mFirebaseCallbacks.add(firebaseCallbacks);
    }

    public void removeFirebaseCallbacks(FirebaseCallback firebaseCallbacks) {
        mFirebaseCallbacks.remove(firebaseCallbacks);
    }

    /**
     * 设置额外参数
     */
    public void setOxExtraParameter(String key, String value) {
        OxExtraParameters.addExtraParameterMap(key, value);
    }

    /**
     * 获取额外参数
     */
    public Map<String, String> getOxExtraParameter() {
        return OxExtraParameters.getExtraParameterMap();
    }

    public long getSessionID() {
        return mSessionID;
    }

}
