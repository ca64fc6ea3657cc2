package com.adsdk.android.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.core.AdConfigManager;
import com.adsdk.core.AdLog;
import com.adsdk.core.AdMobSdk;
import com.adsdk.core.AdRestrictManager;
import com.adsdk.core.ConnectivityEngine;
import com.adsdk.core.DynamicConfigManager;
import com.adsdk.core.GameSettings;
import com.adsdk.core.LtvTracker;
import com.adsdk.core.MaxAdSdkManager;
import com.adsdk.core.MediationPrefs;
import com.adsdk.core.PrilaRenFacade;
import com.adsdk.core.PangleInitializer;
import com.adsdk.core.PubMaticBridge;
import com.adsdk.core.StartupManager;
import com.adsdk.core.Task;
import com.adsdk.core.UnityGdprBridge;
import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.config.PrilaRenConfigurationImpl;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.util.AppUtils;
import com.adsdk.android.ads.util.KeywordsAndUserPropertiesManager;
import com.adsdk.android.ads.util.OxApsAdManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Process-wide singleton that forwards calls to the selected mediation manager: type 0 selects
 * MaxAdSdkManager, type 1 selects AdMobSdk.
 */
public class OxAdSdkManager implements PrilaRenFacade
{
    private static volatile OxAdSdkManager instance;
    private static final String TAG = "AdSdkManager";

    private boolean mDebugEnabled = false;
    private boolean isLogTaEvent = false;
    private boolean isLogFirebaseAdImpressionEvent = true;
    private boolean isAdMute = false;
    private boolean isinitInternal = false;

    private Context mContext;
    private Context mActivity;
    private PrilaRenFacade mAdManager;
    private AdEventCallback mAdEventCallback;

    private int mDefaultMediationPlatform = 0;
    private List<Task> mFirebaseCallbacks = new ArrayList<>();

    private long mSessionID;

    private OxAdSdkManager() { }

    /**
     * Double-checked locking; the volatile field makes sure the lock-free first read never sees a
     * half-built instance.
     */
    public static OxAdSdkManager getInstance()
    {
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
     * Runs at most once per process. Later initialize calls skip all of it, including
     * mAdManager.initialize, so a manager selected by a later call is not initialised here.
     */
    private void initInternal(@NonNull final Context context, @Nullable final OnSdkInitializationListener listener)
    {
        if (isinitInternal) return;
        isinitInternal = true;

        DynamicConfigManager.getInstance().initialize(context);
        // Uses mContext, the application context, which initialize sets before calling this
        // method.
        AppUtils.handleWebView(mContext);
        StartupManager.getInstance().initStartup();
        // mAdManager must already be set, which Step1 of initialize does.
        mAdManager.initialize(context, listener);
        PubMaticBridge.getInstance().initManager(context);
        GameSettings.getInstance().init(context);
        KeywordsAndUserPropertiesManager.getInstance().initialize(context);
        ConnectivityEngine.getInstance().startListening(context);
        AdRestrictManager.getInstance().loadLocalRestrict(context);
    }

    /**
     * Initializes the SDK with the stored mediation platform.
     *
     * @param context The context.
     * @param listener the listener for completion
     */
    @Override
    public void initialize(@NonNull final Context context, @Nullable final OnSdkInitializationListener listener) {
        // The stored type goes to the overload, which throws IllegalArgumentException for any
        // value other than 0 or 1.
        final int type = getMediationPlatform(context);
        initialize(context, type, listener);
    }

    public void initialize(@NonNull final Context context, final int type, @Nullable final OnSdkInitializationListener listener) {
        // mActivity keeps the context exactly as passed (it may be an Activity); mContext keeps
        // its application context.
        mActivity = context;
        mContext = context.getApplicationContext();
        // The session ID is the wall-clock time in ms of the latest initialize call, so every call
        // starts a new session.
        mSessionID = System.currentTimeMillis();

        // Step1: select adManager
        switch (type) {
            case 0:
                mAdManager = MaxAdSdkManager.getInstance();
                break;
            case 1:
                mAdManager = AdMobSdk.getInstance();
                break;
            default:
                // Thrown before the type is saved, so the stored platform stays unchanged.
                // mActivity, mContext and mSessionID have already been overwritten by then.
                throw new IllegalArgumentException("Unknown Platform");
        }

        // Step2: save adManager.
        MediationPrefs.setMediationType(context, type);

        // Step3: initialize adManager
        initInternal(context, listener);

        // Step4: initialize Pangle
        PangleInitializer.getInstance().initialize(context, null);

        // the SDK may already have been initialized by an earlier call
        if (isSdkInitialed()) {
            // On a repeat call initInternal returns early, so this is where the listener hears
            // that the manager is already initialised.
            if (listener != null) {
                listener.onInitializationComplete();
            }
            return;
        }
    }

    public void onRemoteConfigFetchCompleted() {
        OxRemoteConfigHelper.saveGdprTool();
        StartupManager.getInstance().refresh(getContext());

        // load ad restrictions from remote config
        AdRestrictManager.getInstance().loadRemoteRestrict();
    }

    /**
     * Null until initialize or switchMediationPlatform has run.
     */
    public Context getContext() {
        return mContext;
    }

    public Context getActivity() {
        return mActivity;
    }

    @Override
    public boolean isSdkInitialed() {
        // False before any manager has been selected.
        return mAdManager != null && mAdManager.isSdkInitialed();
    }

    public boolean isDebugEnabled()
    {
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
     * Enables or disables debug mode for logging, the ad manager and APS.
     * @param debugEnabled whether debug mode is enabled
     */
    @Override
    public void enableDebug(final boolean debugEnabled)
    {
        mDebugEnabled = debugEnabled;
        AdLog.setDebugEnabled((debugEnabled));

        if (mAdManager != null)
            mAdManager.enableDebug(debugEnabled);

        OxApsAdManager.getInstance().enableApsDebug(debugEnabled);
    }

    public AdEventCallback getAdEventCallback() {
        return mAdEventCallback;
    }

    public void setAdEventCallback(AdEventCallback adEventCallback) {
        this.mAdEventCallback = adEventCallback;
    }

    @Override
    public void showMediationDebugger(Activity activity) {
        if (mAdManager != null)
            mAdManager.showMediationDebugger(activity);
    }

    /**
     * Passes the user's consent to the ad manager and the GDPR bridge.
     * @param hasConsent whether the user gave consent
     */
    @Override
    public void setHasUserConsent(boolean hasConsent, @NonNull final Context context)
    {
        if (mAdManager != null)
            mAdManager.setHasUserConsent(hasConsent, context);

        UnityGdprBridge.getInstance().setGdprConsent(context, hasConsent);
    }

    /**
     * Returns the SDK configuration, or an empty one if no ad manager is set.
     */
    @Override
    public PrilaRenConfigurationImpl getSdkConfiguration() {
        // Returns a new, empty configuration on every call while no manager is set.
        return (mAdManager == null) ? new PrilaRenConfigurationImpl() : mAdManager.getSdkConfiguration();
    }

    /**
     * Mutes or unmutes the ad sound.
     * @param context
     * @param enabled
     */
    @Override
    public void setMute(final Context context, final boolean enabled)
    {
        // getMute reports this value even when no manager received it.
        isAdMute = enabled;
        if (mAdManager != null)
            mAdManager.setMute(context, enabled);
    }

    public boolean getMute()
    {
        return isAdMute;
    }

    /**
     * Sets the default mediation platform.
     *
     * @param platform
     */
    public void setDefaultMediationPlatform(int platform) {
        // Stored only; getMediationPlatform reads MediationPrefs, not this value.
        mDefaultMediationPlatform = platform;
    }

    public int getDefaultMediationPlatform() {
        return mDefaultMediationPlatform;
    }

    /**
     * Returns the stored mediation platform.
     *
     * @param context
     */
    public int getMediationPlatform(final Context context) {
        return MediationPrefs.getMediationType(context);
    }

    public void switchMediationPlatform(final Context context, final int type, @Nullable final OnSdkInitializationListener listener) {
        // Only mContext is updated; mActivity and the session ID keep their values from
        // initialize.
        mContext = context.getApplicationContext();
        switch (type) {
            case 0:
                mAdManager = MaxAdSdkManager.getInstance();
                break;
            case 1:
                mAdManager = AdMobSdk.getInstance();
                break;
            default:
                throw new IllegalArgumentException("Unknown Platform");
        }

        // getMediationPlatform reads the saved type, so this checks whether the requested type is
        // the one already saved. If it is and the manager is initialised, the method notifies
        // the listener and returns.
        if (type == getMediationPlatform(context) && isSdkInitialed()) {
            // The same platform and it has been initialized
            if (listener != null) {
                listener.onInitializationComplete();
            }
            return;
        }

        // Different platform or it isn't initialized before
        if (type != getMediationPlatform(context)) {
            // The new type is saved before any initialisation, so it stays saved even if
            // initialisation later fails.
            MediationPrefs.setMediationType(context, type);

            // The target manager was initialised earlier, so the listener is notified directly
            // instead of initialising again.
            if (isSdkInitialed()) {
                if (listener != null) {
                    listener.onInitializationComplete();
                }
                return;
            }
        }

        // Reached when the manager is not yet initialised, whether or not the type changed.
        mAdManager.initialize(context, listener);
    }

    /**
     * Picks the mediation platform from remote config and switches to it.
     * @return the selected mediation platform
     */
    public int switchMediationPlatformByRemoteConfig(final Context context, final OnSdkInitializationListener listener) {
        final int mediation;
        // A remote value of 1 selects type 1; any other value, including a missing key (default
        // 0), selects type 0.
        if (AdConfigManager.getInstance().getInt("ad_md_style", 0) == 1L) {
            mediation = 1;
        } else {
            mediation = 0;
        }
        switchMediationPlatform(context, mediation, listener);

        // Callbacks stay in the list, so every call to this method runs all of them again.
        for (Task task : mFirebaseCallbacks) {
            task.execute();
        }

        return mediation;
    }

    /**
     * Need to show GDPR dialog
     * @return
     */
    @Override
    public boolean shouldShowConsentDialog()
    {
        return (mAdManager != null && mAdManager.shouldShowConsentDialog());
    }

    /**
     * Sets the game level.
     * @param context
     * @param level
     */
    @Override
    public void setGameLevel(final Context context, final int level)
    {
        if (mAdManager != null)
            mAdManager.setGameLevel(context, level);
        // GameSettings gets the level even when no manager is set.
        GameSettings.getInstance().setGameLevel(level);
    }

    public int getFrequencyOfEvent(int level) {
        return AdEventUtil.getFrequencyOfEvent(level);
    }

    public double getLtAdValue() {
        return LtvTracker.getLtv();
    }

    /**
     * Set the game user id
     * @param context
     * @param userId
     */
    @Override
    public void setUserId(final Context context, final String userId)
    {
        if (mAdManager != null)
            mAdManager.setUserId(context, userId);
    }

    /**
     * Sets an extra parameter on the ad manager.
     * @param context
     * @param key
     * @param gameId
     */
    @Override
    public void setExtraParameter(final Context context, final String key, final String gameId)
    {
        if (mAdManager != null) {
            mAdManager.setExtraParameter(context, key, gameId);
        }
    }

    /**
     * Tracks a client event.
     *
     * @param eventId
     */
    public void trackEvent(@NonNull final String eventId, @Nullable final Bundle params)
    {
        AdEventUtil.trackClientEvent(eventId, params);
    }

    /**
     * Duplicates are allowed; removeFirebaseCallbacks drops only the first matching entry.
     */
    public void addFirebaseCallbacks(Task callback) {
        mFirebaseCallbacks.add(callback);
    }

    public void removeFirebaseCallbacks(Task callback) {
        mFirebaseCallbacks.remove(callback);
    }

    public void setOxExtraParameter(String key, String value) {
        OxExtraParameters.addExtraParameterMap(key, value);
    }

    public Map<String, String> getOxExtraParameter() {
        return OxExtraParameters.getExtraParameterMap();
    }

    public long getSessionID() {
        return mSessionID;
    }
}
