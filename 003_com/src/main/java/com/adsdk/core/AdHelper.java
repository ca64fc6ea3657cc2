/*
 * Base class for ad unit managers. The constructor builds a config helper and a load manager.
 * loadAd checks the strategy, initializes the SDK if needed and starts loading. showAd hands the
 * best cached ad to its adapter. The handle* methods turn adapter events into listener callbacks
 * and analytics events, gated by the shared flags mIsReturn, isAllFailed and the two reload flags.
 * Full-screen subclasses also get a helper activity and a 10-second display check on the
 * main-thread handler; interstitial, rewarded and native subclasses also reload when connectivity
 * changes.
 */
package com.adsdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.android.ads.FullScreenAdHelperActivity;
import com.adsdk.android.ads.OnSdkInitializationListener;
import com.adsdk.android.ads.OxAdSdkInitOptions;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.banner.OxBannerAdManager;
import com.adsdk.android.ads.config.adconfig.OxAdConfigManager;
import com.adsdk.android.ads.interstitial.OxInterstitialAdManager;
import com.adsdk.android.ads.mrec.OxMrecAdManager;
import com.adsdk.android.ads.nativead.OxNativeAdManager;
import com.adsdk.android.ads.rewarded.OxRewardedAdManager;
import com.adsdk.android.ads.util.KeywordsAndUserPropertiesManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Neither listener field is assigned in this class, so until a subclass sets them, listener calls
 * are skipped or logged as interrupted. Subclasses must supply isReady and removeFromAdHelpers.
 */
public abstract class AdHelper {
    private static final String TAG = "OxAdHelper";
    private static final String ERROR_ACTIVITY_INVALID = "Activity is invalid";
    /**
     * Holds only the application context, so the helper never keeps an Activity alive through this
     * field.
     */
    private Context mAppContext;
    /**
     * Weak, so a finished Activity can be collected; getActivity then returns null.
     */
    private WeakReference<Activity> mActivityRef;

    protected AdConfigHelper mConfigManager;
    protected AdEventListener mInternalAdListener;
    protected OxAdListener mAdListener;
    protected AdInstance mBaseInfo;
    /**
     * Applied to every adapter that createOxAd builds for MAX mediation, and updated together with
     * cached ads in setExtraParametersForMax.
     */
    protected final HashMap<String, String> mMaxExtraParameterMap = new HashMap<>(2);
    /**
     * The ad removed from the ready list by showCachedAd; destroyed and cleared in destroyAd.
     */
    protected AbstractAd mShowingAd;

    /**
     * Read by the display check timer; if still false after the delay, the helper activity is
     * force-closed. Cleared by resetFullScreenFlags.
     */
    protected boolean mDisplayCalled;
    /**
     * Set by a FAIL_RELOAD. While it is true, handleAdLoadFailed does not pass failures to the
     * listener. Cleared again by loadAd.
     */
    protected boolean mIsReloadingInLoadFailed = false;
    /**
     * While true, handleAdDisplayFailed does not call the listener's onAdDisplayFailed.
     */
    protected boolean mIsReloadingInDisplayFailed = false;
    /**
     * Once true, later loaded or failed events are only logged as "load status idle" until
     * setReturnFlag(false) is called. This gives the listener at most one load result.
     */
    protected boolean mIsReturn = false;
    /**
     * Must be true for handleAdLoadFailed to reach the listener. Set by loadAd on its early
     * failures and by setAllFailed.
     */
    protected boolean isAllFailed = false;

    /**
     * One strategy instance, shared by the config helper, load restriction, show gating and reload
     * scheduling.
     */
    protected final AdShowStrategy mOxStrategy = new AdShowStrategy();
    /**
     * Main-looper handler used both for runOnMainThread posts and the display check timer.
     * cancelCheckTimer clears everything queued on it, both kinds.
     */
    protected final Handler mAdDisplayCallbackCheckHandler = new Handler(Looper.getMainLooper());
    protected AdLoadManager mAdLoadManager;

    /**
     * Looks up the config by placement id and name, with auto-fetch enabled. If none is found, it
     * returns early and leaves mConfigManager and mAdLoadManager null. Subclass fields, including
     * mInternalAdListener, are not yet set during this constructor, so the base callAdLoadFail
     * only logs here.
     */
    public AdHelper(Context context, String adUnitName, String adType) {
        initContextAndInfo(context, adUnitName, adType);

        final AdUnitConfig adUnitBaseConfig = OxAdConfigManager.getInstance().getAdUnitBaseConfig(mBaseInfo.getPlacementId(), adUnitName);
        if (adUnitBaseConfig == null) {
            callAdLoadFail("The configuration for this AdUnitName is empty");
            return;
        }
        adUnitBaseConfig.setAdUnitName(adUnitName);
        initConfigManager(adUnitBaseConfig, mBaseInfo, true);
    }

    /**
     * Uses a caller-supplied config with auto-fetch off. adUnitConfig must be non-null because
     * setAdUnitName is called on it directly.
     */
    public AdHelper(Context context, AdUnitConfig adUnitConfig, String adUnitName, String adType) {
        initContextAndInfo(context, adUnitName, adType);

        adUnitConfig.setAdUnitName(adUnitName);
        initConfigManager(adUnitConfig, mBaseInfo, false);
    }

    public final void initContextAndInfo(Context context, String adUnitName, String adType) {
        this.mAppContext = context.getApplicationContext();
        this.mBaseInfo = new AdInstance(adType, adUnitName);
    }

    /**
     * Steps run in order: build and load the config, register for changes, attach the config to
     * the info, then register connectivity. The load manager is built last, from the id configs
     * present now; later changes reach it only through handleConfigChange.
     */
    public final void initConfigManager(AdUnitConfig adUnitConfig, AdInstance oxAdInfo, boolean needAutoFetch) {
        this.mConfigManager = new AdConfigHelper(getAppContext(), mOxStrategy,
                new ArrayList<>(), adUnitConfig, oxAdInfo, needAutoFetch);
        mConfigManager.loadConfig();
        mConfigManager.setChangeCallback(this::handleConfigChange);

        // A null config leaves whatever config the info object already had.
        if (adUnitConfig != null) {
            oxAdInfo.setConfig(adUnitConfig);
        }

        registerConnectivityCallback();
        this.mAdLoadManager = new AdLoadManager(this, adUnitConfig, mConfigManager.getIdConfigs());
        logInitialized(oxAdInfo, adUnitConfig);
    }

    /**
     * A null activity is ignored and the previous reference is kept.
     */
    public final void setActivity(Activity activity) {
        if (activity != null) {
            mActivityRef = new WeakReference<>(activity);
        }
    }

    /**
     * Runs inline when already on the main thread. Otherwise it posts to the shared handler, where
     * a later cancelCheckTimer can drop it before it runs.
     */
    public final void runOnMainThread(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mAdDisplayCallbackCheckHandler.post(runnable);
        }
    }

    /**
     * Called by the config helper. A null newConfig keeps the current config on the info object,
     * but null is still passed to the load manager.
     */
    public final void handleConfigChange(AdUnitConfig newConfig, List<IdConfig> newAdUnits) {
        Logger.log(TAG, "Handling configuration change in OxAdHelper");
        if (newConfig != null) {
            newConfig.setAdUnitName(mBaseInfo.getAdType());
            mBaseInfo.setConfig(newConfig);
        }
        if (mAdLoadManager != null) {
            mAdLoadManager.updateConfig(newConfig, newAdUnits);
        }
    }

    /**
     * Only the three subclasses checked in needsConnectivityCallback are registered; destroyAd
     * removes the listener again.
     */
    public final void registerConnectivityCallback() {
        if (needsConnectivityCallback()) {
            Logger.log(TAG, "ConnectivityEngine registerNetworkChangeListener");
            ConnectivityHub.getInstance().addListener(mConnectivityCallback);
        }
    }

    public final boolean needsConnectivityCallback() {
        return this instanceof OxInterstitialAdManager ||
                this instanceof OxRewardedAdManager ||
                this instanceof OxNativeAdManager;
    }

    /**
     * Every connectivity event requests a NETWORK_RELOAD, whatever the connected value. As a field
     * initializer it is already set when the constructor body calls registerConnectivityCallback.
     */
    private final ResultCallback mConnectivityCallback = connected -> reload(AdShowStrategy.ReloadType.NETWORK_RELOAD);

    /**
     * The "Provided" or "Auto-fetched" label depends only on whether adUnitConfig is null.
     */
    public final void logInitialized(AdInstance baseInfo, AdUnitConfig adUnitConfig) {
        Logger.log(TAG, String.format(
                "OxAdHelper initialized - AdUnit: %s, Format: %s, Config: %s",
                baseInfo.getAdType(),
                baseInfo.getPlacementId(),
                (adUnitConfig != null) ? "Provided" : "Auto-fetched"));
    }

    /**
     * Non-full-screen helpers keep their flags. Full-screen ones start each load with no reload
     * suppression and no display recorded.
     */
    public final void resetFullScreenFlags() {
        if (this.isFullScreenAd()) {
            mIsReloadingInLoadFailed = false;
            mIsReloadingInDisplayFailed = false;
            mDisplayCalled = false;
        }
    }

    /**
     * An app id that is null or empty, or a missing context, reports "SDK init fail" without
     * initializing. On success it loads as a fresh, non-reload request.
     */
    public final void initSdkAndLoad(String adUnitName) {
        String appId = OxAdSdkManager.getInstance().getAppId();
        if (appId == null || appId.isEmpty()) {
            callAdLoadFail("SDK init fail");
            return;
        }
        Context context = getAppContext();
        if (context == null) {
            callAdLoadFail("SDK init fail");
            return;
        }
        OxAdSdkInitOptions initOptions = new OxAdSdkInitOptions.Builder(appId)
                .setInitializationListener(new OnSdkInitializationListener() {
                    @Override
                    public void onInitializationComplete() {
                        loadAdInternal(adUnitName, false);
                    }

                    @Override
                    public void onInitializationFailed(String errorMessage) {
                        callAdLoadFail("SDK init fail");
                    }
                }).build();
        OxAdSdkManager.getInstance().initialize(context, initOptions);
    }

    /**
     * Returns an empty set when there is no config. loadAd uses this set to decide whether SDK
     * initialization is needed first.
     */
    public final Set<String> getRequiredSdks() {
        if (mConfigManager == null) {
            return new LinkedHashSet<>();
        }
        return mConfigManager.getEnabledAdUnitIds();
    }

    /**
     * A true result from tryLoad means showing is refused, so it is negated. No ad is passed, only
     * the current readiness.
     */
    public final boolean canShowAd() {
        return !mOxStrategy.tryLoad(
                getOxPlacementParams(),
                null,
                isReady(),
                mAdListener,
                mInternalAdListener
        );
    }

    /**
     * The show result is reported to the strategy before the emptiness check, so an empty cache is
     * still counted. The first entry of the sorted list is taken. onAdShow runs before showAd, so
     * the helper activity and display timer are already active when the adapter shows.
     */
    public final void showCachedAd(Activity activity, String adTag) {
        if (mAdLoadManager == null) {
            callOnAdDisplayFailedForCheck("Please create an OxAdHelper first");
            return;
        }

        final CopyOnWriteArrayList<AbstractAd> cacheAds = mAdLoadManager.getReadyAdsSorted();
        Logger.log(TAG, "show start,cacheAds size is " + cacheAds.size());

        mOxStrategy.handleShowResult(null, getOxPlacementParams(), isReady());

        if (cacheAds.isEmpty()) {
            callOnAdDisplayFailedForCheck("No cached ads available");
            return;
        }

        mShowingAd = cacheAds.remove(0);
        // The ad's tag comes from the placement's last load time; the caller's adTag goes to
        // onAdShow and showAd instead.
        mShowingAd.setAdTag(getOxPlacementParams().getLastLoadTime());
        onAdShow(activity, adTag, mShowingAd.getAdEventParams());
        Logger.log(TAG, "show end,cacheAds size is " + cacheAds.size() + ", Revenue ==" + mShowingAd.getRevenue() + ", AdUnitId " + mShowingAd.getAdUnitId());

        mShowingAd.showAd(activity, adTag);
    }

    /**
     * Pushes the new activity to the helper, the ad being shown and the load manager; null is
     * ignored.
     */
    public void updateActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        setActivity(activity);
        if (mShowingAd != null) {
            mShowingAd.setActivity(activity);
        }
        if (mAdLoadManager != null) {
            mAdLoadManager.setActivity(activity);
        }
    }

    public Activity getActivity() {
        return mActivityRef == null ? null : mActivityRef.get();
    }

    /**
     * Rejects null, finishing and destroyed activities; used before showing and before the forced
     * close.
     */
    public boolean isActivityValid(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Falls back to the SDK manager's context when none was stored.
     */
    public Context getAppContext() {
        return mAppContext != null ? mAppContext : OxAdSdkManager.getInstance().getContext();
    }

    /**
     * Prefers the config helper's info. After destroyAd nulls mConfigManager, this returns
     * mBaseInfo.
     */
    public AdInstance getOxPlacementParams() {
        return (mConfigManager != null && mConfigManager.getAdUnitInfo() != null)
                ? mConfigManager.getAdUnitInfo() : mBaseInfo;
    }

    public AdUnitConfig getAdUnitConfig() {
        return (mConfigManager != null) ? mConfigManager.getAdUnitConfig() : null;
    }

    /**
     * Empty string when there is no config.
     */
    public String getFloorID() {
        return (mConfigManager != null) ? mConfigManager.getFloorId() : "";
    }

    /**
     * True only when the floor id is marked invalid and is not one of the dynamic id configs.
     */
    public boolean isOpenDynamic() {
        return mConfigManager != null
                && mConfigManager.isFloorIdInvalid()
                && !mConfigManager.getDynamicIdConfigs().contains(mConfigManager.getFloorId());
    }

    public String getAdUnitName() {
        return (mConfigManager != null) ? mConfigManager.getAdUnitName() : mBaseInfo.getAdType();
    }

    /**
     * Banner mode is switched on before any check, for every subclass. A missing config or context
     * sets isAllFailed, so the failure can reach the listener. When the strategy restricts the
     * load, it returns with nothing reset.
     */
    public void loadAd(String adUnitName) {
        if (mAdLoadManager != null) {
            mAdLoadManager.setBannerMode(true);
        }

        if (mConfigManager == null) {
            isAllFailed = true;
            callAdLoadFail("The configuration for this AdUnitName is empty");
            return;
        }

        Context context = getAppContext();
        if (context == null) {
            isAllFailed = true;
            callAdLoadFail("SDK init fail");
            return;
        }

        if (mOxStrategy.shouldRestrictLoad(context, mConfigManager, mAdListener)) {
            return;
        }
        resetFullScreenFlags();
        KeywordsAndUserPropertiesManager.getInstance().configApplovinKeywords();
        mOxStrategy.resetRetry();
        mIsReloadingInLoadFailed = false;

        // Loads directly when every required SDK is initialized; otherwise it initializes first
        // and loads from the init callback.
        if (OxAdSdkManager.getInstance().areSdkInitialized(getRequiredSdks())) {
            loadAdInternal(adUnitName, false);
        } else {
            initSdkAndLoad(adUnitName);
        }
    }

    /**
     * Only MAX ids get the shared extra-parameter map. For a non-null idConfig, getMediation()
     * must not be null.
     */
    public AbstractAd createOxAd(String adUnitName, IdConfig idConfig) {
        AbstractAd oxAd = AdHelperUtil.createAdapter(
                adUnitName, idConfig, getOxPlacementParams(),
                getAppContext(), mInternalAdListener
        );

        if ((oxAd != null) && (idConfig != null) && idConfig.getMediation().equals("max")) {
            oxAd.setMaxExtraParameterMap(mMaxExtraParameterMap);
        }

        return oxAd;
    }

    /**
     * Checks run in order: full-screen type, activity validity, then strategy. The first two
     * report through callOnAdDisplayFailedForCheck; a strategy refusal returns here silently.
     */
    public void showAd(Activity activity, String adTag) {
        if (!isFullScreenAd()) {
            Logger.warn(TAG, "showAd called on non-fullscreen ad helper");
            callOnAdDisplayFailedForCheck("showAd called on non-fullscreen ad helper");
            return;
        }

        if (!isActivityValid(activity)) {
            callOnAdDisplayFailedForCheck(ERROR_ACTIVITY_INVALID);
            return;
        }
        updateActivity(activity);

        if (!canShowAd()) {
            return;
        }

        showCachedAd(activity, adTag);
    }

    /**
     * The listener is cleared first, so events arriving during teardown are only logged.
     * cancelCheckTimer also drops any queued runOnMainThread work. The config manager is released
     * last and nulled, so later lookups fall back to mBaseInfo.
     */
    public void destroyAd() {
        Logger.log(TAG, "destroy ad for " + getAdUnitName());

        final String adHelperId = getAdUnitName();
        mAdListener = null;
        removeFromAdHelpers(adHelperId);

        if (mConfigManager != null) {
            mConfigManager.getAdUnitInfo().setStatus("Ad is idle");
        }

        if (mShowingAd != null) {
            mShowingAd.destroyAd();
            mShowingAd = null;
        }

        ConnectivityHub.getInstance().removeListener(mConnectivityCallback);
        mOxStrategy.destroy();
        cancelCheckTimer();

        if (mAdLoadManager != null) {
            mAdLoadManager.destroy();
        }

        if (mConfigManager != null) {
            mConfigManager.release();
            mConfigManager = null;
        }
    }

    /**
     * Called by destroyAd with getAdUnitName(), read before any teardown.
     */
    public abstract void removeFromAdHelpers(String adUnitName);

    /**
     * Does nothing when there is no config, or when the config's reload-after-failed value is
     * fixed.
     */
    public void setReloadAfterFailed(boolean z) {
        if (mConfigManager == null) {
            return;
        }
        AdUnitConfig adUnitConfig = mConfigManager.getAdUnitConfig();
        if (adUnitConfig != null && adUnitConfig.hasFixedReloadAfterFailed()) {
            return;
        }
        if (adUnitConfig != null) {
            adUnitConfig.setReloadAfterFailed(z);
        }
    }

    /**
     * Only acts when the configured mediation is "max". It updates ads that are already cached and
     * stores the pair for adapters created later; a null value is stored as given.
     */
    public void setExtraParametersForMax(@NonNull String key, @Nullable String value) {
        if (mAdLoadManager == null) {
            return;
        }
        final CopyOnWriteArrayList<AbstractAd> cacheAds = mAdLoadManager.getReadyAdsSorted();
        if (!isNotMaxAd()) {
            if (!cacheAds.isEmpty()) {
                for (AbstractAd oxAd : cacheAds) {
                    oxAd.setExtraParameter(key, value);
                }
            }
            this.mMaxExtraParameterMap.put(key, value);
        }
    }

    /**
     * Same as the two-argument form with no ad tag.
     */
    public void onClientShowingLimitation(@NonNull String status) {
        onClientShowingLimitation(null, status);
    }

    /**
     * When no ad is ready, the status gets the placement's fail reason appended before the show
     * event is logged.
     */
    public void onClientShowingLimitation(@Nullable String adTag, @NonNull String status) {
        AdInstance params = getOxPlacementParams();
        if (!isReady()) {
            status = AdHelperUtil.appendFailReason(params, status);
        }
        params.setExtraInfo(adTag);
        params.setLoadState(isReady(), false);
        AdEvents.logAdShow(params, status);
    }

    public abstract boolean isReady();

    /**
     * adUnitName is only part of the signature; loading is handed to the load manager with the
     * reload flag.
     */
    public void loadAdInternal(String adUnitName, boolean isReload) {
        Logger.log(TAG, "Loading ad for " + getAdUnitName());
        if (mAdLoadManager == null) {
            return;
        }
        mAdLoadManager.load(isReload);
    }

    /**
     * A FAIL_RELOAD sets the flag that keeps the next load failure from the listener. The strategy
     * decides whether the reload runs; when it does, it loads with isReload true.
     */
    public void reload(AdShowStrategy.ReloadType type) {
        Logger.log(TAG, "reload type : " + type);
        if (type == AdShowStrategy.ReloadType.FAIL_RELOAD) {
            mIsReloadingInLoadFailed = true;
        }
        Context context = getAppContext();
        if (context == null) {
            callAdLoadFail("SDK init fail");
            return;
        }
        mOxStrategy.onReloadRequested(
                context, mConfigManager, type, isNotMaxAd(),
                () -> loadAdInternal(getAdUnitName(), true), isReady()
        );
    }

    /**
     * Despite the name, this resets the strategy's retry state.
     */
    public void setRetryAttempt() {
        mOxStrategy.resetRetry();
    }

    /**
     * False when there is no load manager.
     */
    public boolean isReadyForCacheAd() {
        return mAdLoadManager != null && mAdLoadManager.hasReadyAd();
    }

    /**
     * Empty hook for subclasses.
     */
    public void onBackOxAd(AbstractAd ad) {

    }

    /**
     * Empty hook for subclasses.
     */
    public void cancelShow() {

    }

    /**
     * Empty in this class, so display failures from showCachedAd, showAd and the display timer
     * reach callers only through a subclass override.
     */
    public void callOnAdDisplayFailedForCheck(String errorInfo) {

    }

    /**
     * The adapter error fields are cleared to empty strings. Only the first load result reaches
     * the listener; for example, if a failure already set mIsReturn, a later success is logged as
     * "load status idle".
     */
    public void handleAdLoaded(AdEventParams params) {
        Logger.log(TAG, "Ad loaded for " + params.getAdUnitName());
        AdInstance baseInfo = getOxPlacementParams();
        baseInfo.setAdapterInfo("", "", "Ad load success");

        if (!mIsReturn) {
            setReturnFlag(true);
            if (mAdListener != null) {
                AdEvents.logAdLoaded(baseInfo, params);
                mAdListener.onAdLoaded();
            } else {
                AdEvents.logListenerInterrupt(baseInfo, "Ad_Loaded", "listener is null");
            }
        } else {
            AdEvents.logListenerInterrupt(baseInfo, "Ad_Loaded", "load status idle");
        }
    }

    /**
     * All four conditions must hold to notify the listener: listener set, no fail-reload,
     * isAllFailed true and mIsReturn false. For example, after reload(FAIL_RELOAD) with the
     * listener set, the failure is logged as "load status idle". The placement is "" when no
     * params are given.
     */
    public void handleAdLoadFailed(AdEventParams adEventParams, int errorCode, String errorInfo) {
        Logger.log(TAG, "Ad failed to load for " + (adEventParams != null ? adEventParams.getAdUnitName() : "") +
                ", error: " + errorInfo + ", loadStatus = " + isAllFailed + ", isReturn: " + mIsReturn);
        AdInstance baseInfo = mConfigManager != null
                ? mConfigManager.getAdUnitInfo() : mBaseInfo;

        baseInfo.setAdapterInfo(errorCode + "", errorInfo, "Ad load failed");
        if ((mAdListener != null) && !mIsReloadingInLoadFailed && isAllFailed && !mIsReturn) {
            setReturnFlag(true);
            AdEvents.logAdFailed(baseInfo, adEventParams);
            mAdListener.onAdLoadFailed(adEventParams != null ? adEventParams.getPlacement() : "", errorInfo);
        } else if (mAdListener == null) {
            AdEvents.logListenerInterrupt(baseInfo, "Ad_Failed", "listener is null");
        } else {
            AdEvents.logListenerInterrupt(baseInfo, "Ad_Failed", "load status idle");
        }
    }

    /**
     * The info is marked shown before the impression is logged and the listener is called.
     */
    public void handleAdDisplayed(AdEventParams adEventParams) {
        Logger.log(TAG, "Ad displayed for "
                + (adEventParams == null ? "" : adEventParams.getAdUnitName()));
        AdInstance baseInfo = getOxPlacementParams();
        baseInfo.markShown();
        if (mAdListener != null) {
            AdEvents.logAdImpression(baseInfo, adEventParams);
            mAdListener.onAdDisplayed();
        } else {
            AdEvents.logListenerInterrupt(baseInfo, "Ad_Show", "listener is null");
        }
    }

    /**
     * Full-screen helpers request a SHOW_FAIL_RELOAD whether or not the listener was notified.
     */
    public void handleAdDisplayFailed(AdEventParams adEventParams, int errorCode, String errorInfo) {
        Logger.log(TAG, "Ad display failed for " + (adEventParams != null ? adEventParams.getAdUnitName() : "")
                + ", error info: " + errorInfo);
        AdInstance baseInfo = getOxPlacementParams();
        baseInfo.setErrorMessage(errorInfo);
        if ((mAdListener != null) && !mIsReloadingInDisplayFailed) {
            AdEvents.logAdShowFailed(baseInfo, adEventParams);
            mAdListener.onAdDisplayFailed(adEventParams != null ? adEventParams.getPlacement() : getAdUnitName(), errorInfo);
        } else {
            AdEvents.logListenerInterrupt(baseInfo, "Ad_Show_Failed", "listener is null");
        }
        if (isFullScreenAd()) {
            reload(AdShowStrategy.ReloadType.SHOW_FAIL_RELOAD);
        }
    }

    /**
     * Logs the click with the current placement info before calling the listener.
     */
    public void handleAdClicked(AdEventParams adEventParams) {
        if (mAdListener != null) {
            AdEvents.logAdClick(getOxPlacementParams(), adEventParams);
            mAdListener.onAdClicked();
        } else {
            AdEvents.logListenerInterrupt(getOxPlacementParams(), "Ad_Click", "listener is null");
        }
    }

    /**
     * adEventParams must be non-null because its unit name is logged first. The show is recorded
     * globally by ad type before the listener runs; full-screen helpers then reload with
     * CLOSE_RELOAD.
     */
    public void handleAdClosed(AdEventParams adEventParams) {
        Logger.log(TAG, "Ad closed for " + adEventParams.getAdUnitName());
        AdInstance baseInfo = getOxPlacementParams();
        baseInfo.setStatus("Ad is close");
        GlobalStrategy.getInstance().recordShow(baseInfo.getAdType());
        if (mAdListener != null) {
            AdEvents.logAdClose(baseInfo, adEventParams);
            mAdListener.onAdClosed();
        } else {
            AdEvents.logListenerInterrupt(baseInfo, "Ad_Close", "listener is null");
        }
        if (isFullScreenAd()) {
            reload(AdShowStrategy.ReloadType.CLOSE_RELOAD);
        }
    }

    /**
     * Only forwards to the listener; nothing is logged.
     */
    public void handleAdOpened() {
        if (mAdListener != null) {
            mAdListener.onAdOpened();
        }
    }

    /**
     * Setting it to false lets the next load result reach the listener again.
     */
    public void setReturnFlag(boolean isReturn) {
        mIsReturn = isReturn;
    }

    public void setAllFailed(boolean isAllFailed) {
        this.isAllFailed = isAllFailed;
    }

    /**
     * Posts to the main thread with null event params and code -1; the banner and MREC filter of
     * the two-argument form is not applied here.
     */
    public void callAdLoadFail(String errorInfo) {
        Logger.logError(errorInfo);
        if (mInternalAdListener != null) {
            runOnMainThread(() -> mInternalAdListener.onAdLoadFailed(null, -1, errorInfo));
        }
    }

    /**
     * Skipped for banner and MREC helpers.
     */
    public void callAdLoadFail(String errorInfo, AdEventParams eventParams) {
        Logger.logError(errorInfo);
        if (mInternalAdListener != null && !isBannerOrMrec()) {
            runOnMainThread(() -> mInternalAdListener.onAdLoadFailed(eventParams, -1, errorInfo));
        }
    }

    /**
     * Decided only by whether the subclass implements FullScreenAdType.
     */
    public boolean isFullScreenAd() {
        return this instanceof FullScreenAdType;
    }

    /**
     * Null-safe comparison, so an unset mediation counts as not MAX.
     */
    public boolean isNotMaxAd() {
        return !Objects.equals(OxAdConfigManager.getInstance().getMediation(), "max");
    }

    public boolean isAllFailed() {
        return isAllFailed;
    }

    /**
     * The first ready ad is captured before posting, so its params are read on the main thread.
     * Banner and MREC helpers do not report here.
     */
    public void callAdLoadSuccess() {
        if (mAdLoadManager != null && !mAdLoadManager.getReadyAdsSorted().isEmpty() && !isBannerOrMrec()) {
            AbstractAd ad = mAdLoadManager.getReadyAdsSorted().get(0);
            if (mInternalAdListener != null) {
                runOnMainThread(() -> mInternalAdListener.onAdLoaded(ad.getAdEventParams()));
            }
        }
    }

    public boolean isBannerOrMrec() {
        return this instanceof OxBannerAdManager || this instanceof OxMrecAdManager;
    }

    /**
     * The helper activity is identified by this subclass's simple class name.
     */
    public void startHelperActivity(Activity activity) {
        if (!isFullScreenAd()) {
            return;
        }
        AdHelperUtil.startHelperActivity(activity, getClass().getSimpleName());
    }

    /**
     * Uses the weakly held activity, which may already be null.
     */
    public void finishHelperActivity() {
        if (!isFullScreenAd()) {
            return;
        }
        AdHelperUtil.finishHelperActivity(getActivity(), getClass().getSimpleName());
    }

    /**
     * Order: start the helper activity, arm the display check, then tag the placement and log the
     * showing event.
     */
    public void onAdShow(Activity activity, String adTag, AdEventParams params) {
        if (!isFullScreenAd()) {
            return;
        }
        startHelperActivity(activity);
        checkAdDisplayCallback(activity);
        getOxPlacementParams().setExtraInfo(adTag);
        AdEvents.logAdShowing(getOxPlacementParams(), params);
    }

    // Force-closes the helper activity if the ad has not reported being displayed after the delay.
    public void checkAdDisplayCallback(Activity activity) {
        if (!isFullScreenAd()) {
            return;
        }
        // Any earlier check is cancelled first, so at most one is pending; this also drops queued
        // main-thread work.
        cancelCheckTimer();
        // Delay of 10000 ms, which is 10 seconds.
        long m = 10000;
        Logger.log(TAG, "Check if ads are black or white after " + m + " ms");
        // Held weakly, so the pending check does not keep the activity alive for the whole delay.
        WeakReference<Activity> activityRef = new WeakReference<>(activity);
        mAdDisplayCallbackCheckHandler.postDelayed(() -> {
            Logger.log(TAG, "mDisplayCalled: " + mDisplayCalled);
            Activity act = activityRef.get();
            if (!mDisplayCalled && isActivityValid(act)) {
                Intent intent = new Intent(act, FullScreenAdHelperActivity.class);
                // CLEAR_TOP closes any activities above an existing helper activity instance in
                // the task, and the is_finish extra is sent along with it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("is_finish", true);
                act.startActivity(intent);
                String errorInfo = "Ads black screen or white screen, forced to close.";
                Logger.log(TAG, "Ad display failed for " + getAdUnitName() + ", error: " + errorInfo);
                callOnAdDisplayFailedForCheck(errorInfo);
                MaxSdkManager.resetFullscreenAdShowing(act);
            }
        }, m);
    }

    /**
     * Finishes the helper activity, then stops any pending display check.
     */
    public void finishHelperActivityAndCancelTimer() {
        finishHelperActivity();
        cancelCheckTimer();
    }

    public void cancelCheckTimer() {
        // A null token removes every pending callback and message on this handler, not only the
        // display check.
        mAdDisplayCallbackCheckHandler.removeCallbacksAndMessages(null);
        Logger.log(TAG, "cancel ads display check timer.");
    }
}
