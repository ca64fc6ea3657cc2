package com.adsdk.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.android.ads.FullScreenAdHelperActivity;
import com.adsdk.android.ads.OnSdkInitializationListener;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.banner.OxBannerAdManager;
import com.adsdk.android.ads.config.adconfig.OxAdConfigManager;
import com.adsdk.android.ads.interstitial.OxInterstitialAdManager;
import com.adsdk.android.ads.nativead.OxNativeAdManager;
import com.adsdk.android.ads.rewarded.OxRewardedAdManager;
import com.adsdk.android.ads.util.KeywordsAndUserPropertiesManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 *  Composition-based implementation that delegates ad loading and configuration to separate managers.
 */
public abstract class AdHelper {
    private static final String TAG = "OxAdHelper";
    // Core components

    protected Activity mActivity;
    protected AdEventListener mInternalAdListener;
    protected AdListener2 mAdListener;
    protected final ReloadStrategy mOxStrategy = new ReloadStrategy();
    protected AdTaskBase mShowingAd;
    protected final Handler mAdDisplayCallbackCheckHandler = new Handler();
    /**
     * This holds the last value per key set through setExtraParametersForMax.
     */
    protected final HashMap<String, String> mMaxExtraParameterMap = new HashMap<>(2);
    protected boolean isAllFailed = false;


    // Composed components
    protected AdLoadManager mAdLoadManager;
    protected AdConfigHelper mConfigManager;
    protected PlacementParams mBaseInfo;

    /**
     * Constructor with AdUnitBaseConfig.
     *
     * @param activity The activity context
     * @param adUnitConfig The ad unit configuration
     * @param adUnitName The ad unit name
     * @param adFormat The ad format
     */
    public AdHelper(Activity activity, AdUnitBaseConfig adUnitConfig, String adUnitName, String adFormat) {
        // mBaseInfo must exist before initConfig and before any failure report, because
        // getOxPlacementParams falls back to it.
        initBaseInfo(activity, adUnitName, adFormat);
        adUnitConfig.setAdUnitName(adUnitName);
        // This passes false because the caller supplied the configuration, while the lookup
        // constructor passes true.
        initConfig(adUnitConfig, mBaseInfo, false);

    }

    /**
     * The configuration is looked up by format and name. When none exists, construction stops
     * after reporting and leaves mConfigManager and mAdLoadManager null, so later loads report the
     * missing configuration again and shows fail.
     */
    public AdHelper(Activity activity, String adUnitName, String adFormat) {
        initBaseInfo(activity, adUnitName, adFormat);
        AdUnitBaseConfig adUnitConfig = OxAdConfigManager.getInstance().getAdUnitBaseConfig(mBaseInfo.getAdFormat(), adUnitName);
        if (adUnitConfig == null) {
            callAdLoadFail("The configuration for this AdUnitName is empty");
            return;
        }
        adUnitConfig.setAdUnitName(adUnitName);
        initConfig(adUnitConfig, mBaseInfo, true);
    }


    public final void initBaseInfo(Activity activity, String adUnitName, String adFormat) {
        this.mActivity = activity;
        mBaseInfo = new PlacementParams(adFormat, adUnitName);
    }

    public final void initConfig(AdUnitBaseConfig adUnitConfig, PlacementParams baseInfo, boolean requestIfEmpty) {
        mConfigManager = new AdConfigHelper(mActivity, mOxStrategy, new ArrayList<>(), adUnitConfig, baseInfo, requestIfEmpty);
        mConfigManager.initialize();

        // Set listener to handle config changes
        mConfigManager.setListener(this::handleConfigChange);

        // Store the config in base info if provided
        if (adUnitConfig != null) {
            baseInfo.setAdUnitConfig(adUnitConfig);
        }

        // Register connectivity listener for interstitial, rewarded and native ads
        registerConnectivityListener();

        // Create AdLoadManager with the processed config
        mAdLoadManager = new AdLoadManager(this, adUnitConfig, mConfigManager.getIdConfigs());

        // Log initialization
        logInitialized(baseInfo, adUnitConfig);
    }

    /**
     * Forwards a configuration change to the ad load manager.
     *
     * @param config The new AdUnitBaseConfig
     * @param list The new ID configurations
     */
    public final void handleConfigChange(AdUnitBaseConfig config, List<IdConfig> list) {
        AdLog.debug(TAG, "Handling configuration change in OxAdHelper");
        // mAdLoadManager is created after this listener is registered in initConfig, so a change
        // delivered before that point is dropped.
        if (mAdLoadManager != null) {
            mAdLoadManager.updateConfig(config, list);
        }
    }

    public final void registerConnectivityListener() {
        if (isConnectivityReloadAd()) {
            AdLog.debug(TAG, "ConnectivityEngine registerNetworkChangeListener");
            // mConnectivityCallback comes from a field initializer, so it is already set here even
            // though it is declared after the constructors.
            NetworkChangeNotifier.getInstance().addListener(mConnectivityCallback);
        }
    }

    public final boolean isConnectivityReloadAd() {
        // Banners are left out, so network changes never trigger a banner reload here.
        return this instanceof OxInterstitialAdManager
                || this instanceof OxRewardedAdManager
                || this instanceof OxNativeAdManager;
    }
    
    /**
     * Logs the initialization of the ad helper.
     *
     * @param baseInfo The placement parameters
     * @param adUnitConfig The ad unit configuration
     */
    public final void logInitialized(PlacementParams baseInfo, AdUnitBaseConfig adUnitConfig) {
        AdLog.debug(TAG, String.format(
            "OxAdHelper initialized - AdUnit: %s, Format: %s, Config: %s",
            baseInfo.getAdUnit(), baseInfo.getAdFormat(),
            (adUnitConfig != null ? "Provided" : "Auto-fetched")
        ));
    }

    /**
     * Reloads the ad when network connectivity changes.
     */
    private final BooleanCallback mConnectivityCallback = (networkChange) ->
            reload(ReloadStrategy.ReloadType.NETWORK_RELOAD);



    /**
     *  Display and reload state flags.
     */
    protected boolean mDisplayCalled;
    protected boolean mIsReloadingInLoadFailed = false;
    protected boolean mIsReloadingInDisplayFailed = false;
    protected boolean mIsReturn = false;

    /**
     * Only full-screen ads clear these flags, and other formats keep their values.
     */
    public final void resetReloadFlags() {
        if (isFullScreenAd()) {
            mIsReloadingInLoadFailed = false;
            mIsReloadingInDisplayFailed = false;
            mDisplayCalled = false;
        }
    }

    /**
     * Initializes the SDK and loads an ad.
     * This method ensures the SDK is properly initialized before loading ads.
     *
     * @param adUnitName The ad unit name
     */
    public final void initSdkAndLoad(String adUnitName) {
        OxAdSdkManager.getInstance().initialize(mActivity, new OnSdkInitializationListener() {
            @Override
            public void onInitializationComplete() {
                // false marks a first load rather than a reload.
                loadAdInternal(adUnitName, false);
            }

            @Override
            public void onInitializationFailed(String message) {
                // The SDK's own message is dropped, so the listener only sees "SDK init fail".
                callAdLoadFail("SDK init fail");
            }
        });
    }

    /**
     * Checks if an ad can be shown.
     * Asks the reload strategy whether showing is blocked.
     *
     * @return true if the ad can be shown, false otherwise
     */
    public final boolean canShow() {
        return !mOxStrategy.isShowBlocked(getOxPlacementParams(), null, isReady(), mAdListener, mInternalAdListener);
    }

    /**
     * Shows a cached ad for display.
     * It selects the first ad from the cached ads list and sets up its activity.
     *
     * @param activity The activity to display the ad
     * @param customData Custom data for tracking(User-Defined Custom Data.)
     */
    public final void showCachedAd(Activity activity, String customData) {
        if (mAdLoadManager == null) {
            callOnAdDisplayFailedForCheck("Please create an OxAdHelper first");
            return;
        }
        CopyOnWriteArrayList<AdTaskBase> oxProduct = mAdLoadManager.getCachedAds();
        AdLog.debug(TAG, "show start,cacheAds size is " + oxProduct.size());
        // The show request is recorded before the empty check, so it counts even when nothing is
        // cached.
        mOxStrategy.onShowRequested(null, getOxPlacementParams(), isReady());

        if(oxProduct.isEmpty()) {
            callOnAdDisplayFailedForCheck("No cached ads available");
            return;
        }

        // Removing the entry before showing keeps the same task from being shown twice. The first
        // cached task is also the one callAdLoadSuccess reports.
        mShowingAd = oxProduct.remove(0);
        mShowingAd.setActivity(activity);
        mShowingAd.setLoadTimeout(getOxPlacementParams().getLoadStartTime());
        // onAdShow starts the helper activity and the 10 s display check before the task is asked
        // to display.
        onAdShow(customData, mShowingAd.getMetrics2());
        AdLog.debug(TAG, "show end,cacheAds size is " + oxProduct.size()
                + ", Revenue ==" + mShowingAd.getScore() + ", AdUnitId " + mShowingAd.getAdUnitId());
        mShowingAd.loadAd(customData);
    }

    public void updateActivity(Activity activity) {
        // A null activity is ignored, so the previous one is kept.
        if (activity != null){
            this.mActivity = activity;
        }
    }

    public PlacementParams getOxPlacementParams() {
        // This falls back to mBaseInfo when the lookup failed or after destroyAd, so callers still
        // get parameters.
        if (mConfigManager == null || mConfigManager.getAdUnitInfo() == null) {
            return mBaseInfo;
        }
        return mConfigManager.getAdUnitInfo();
    }

    public AdUnitBaseConfig getAdUnitConfig() {
        return mConfigManager != null ? mConfigManager.getAdUnitConfig() : null;
    }

    public String getFloorID() {
        // This returns an empty string when there is no configuration.
        return mConfigManager != null ? mConfigManager.getFloorId() : "";
    }

    /**
     * This is true only when the floor needs updating and the current floor ID is not already
     * among the dynamic IDs.
     */
    public boolean isOpenDynamic() {
        return mConfigManager != null && mConfigManager.needsFloorUpdate() &&
            !mConfigManager.getDynamicIds2().contains(mConfigManager.getFloorId());
    }

    public String getAdUnitName() {
        if (mConfigManager == null) {
            return mBaseInfo.getAdUnit();
        }
        return mConfigManager.getAdUnitName();
    }

    /**
     * Loads an ad.
     * Checks the configuration and reload strategy, initializes the SDK if needed
     * and then loads through the ad load manager.
     */
    public void loadAd(String adUnitName) {
        // Early return if configuration is missing
        if (mConfigManager == null) {
            // This is set before reporting so that handleAdLoadFailed, which requires isAllFailed,
            // treats this as a final failure.
            isAllFailed = true;
            callAdLoadFail("The configuration for this AdUnitName is empty");
            return;
        }

        // Check reload strategy
        if (mOxStrategy.shouldSkipLoad(mActivity, mConfigManager, mAdListener)) {
            return;
        }

        // Reset reload flags including mIsReloadingInLoadFailed
        resetReloadFlags();

        // Configure Applovin keywords
        KeywordsAndUserPropertiesManager.getInstance().configApplovinKeywords();

        // Reset retry and reloading flags
        mOxStrategy.resetRetry();
        // This is cleared here as well because resetReloadFlags only touches full-screen ads, so
        // other formats would otherwise keep a stale FAIL_RELOAD flag.
        mIsReloadingInLoadFailed = false;

        // Initialize SDK if needed and load ad
        if (OxAdSdkManager.getInstance().isSdkInitialed()) {
            loadAdInternal(adUnitName, false);
        } else {
            initSdkAndLoad(adUnitName);
        }
    }

    /**
     * Shows a full-screen ad.
     * This template method handles common operations:
     * 1. Validates ad state
     * 2. Shows the cached ad
     *
     * @param activity  The activity to display the ad
     * @param customData Custom data for tracking
     */
    public void showAd(Activity activity, String customData) {
        // Only full-screen ads are shown here
        if(!isFullScreenAd()) {
            AdLog.warn(TAG, "showAd called on non-fullscreen ad helper");
            return;
        }
        if (!canShow()) {
            return;
        }
        showCachedAd(activity, customData);
    }

    /**
     * Convenience method to show an ad using the current activity.
     * Delegates to the main showAd method.
     *
     * @param customData Custom data for tracking
     */
    public void showAd(String customData) {
        // This uses the activity last given to the constructor or to updateActivity.
        showAd(mActivity, customData);
    }

    /**
     * Destroys the ad and cleans up resources,
     * including the ad load manager and the config manager.
     */
    public void destroyAd() {
        AdLog.debug(TAG, "destroy ad for " + getAdUnitName());
        // The name is read before mConfigManager is released, because after that it falls back to
        // mBaseInfo.
        String adUnitName = getAdUnitName();
        // The listener is cleared first so that callbacks raised during teardown are logged as
        // listener interrupts instead of reaching the app.
        mAdListener = null;
        removeFromAdHelpers(adUnitName);
        if (mConfigManager != null) {
            mConfigManager.getAdUnitInfo().setStatusMessage("Ad is idle");
        }
        if (mShowingAd != null) {
            mShowingAd.release();
            mShowingAd = null;
        }
        NetworkChangeNotifier.getInstance().removeListener(mConnectivityCallback);
        mOxStrategy.destroy();
        cancelCheckTimer();
        if (mAdLoadManager != null) {
            mAdLoadManager.destroy();
        }

        // Clean up config manager
        if (mConfigManager != null) {
            // The config manager is released last because the steps above still read through it.
            mConfigManager.release();
            mConfigManager = null;
        }
    }

    public abstract void removeFromAdHelpers(String adUnitName);

    /**
     * Sets whether to reload after failed.
     * This is a common method used by all ad types.
     *
     * @param reloadAfterFailed true to enable reload after failed, false to disable
     */
    public void setReloadAfterFailed(boolean reloadAfterFailed) {
        if (mConfigManager == null) {
            return;
        }
        AdUnitBaseConfig config = mConfigManager.getAdUnitConfig();
        // A locked configuration ignores the caller, and with no configuration the call does
        // nothing.
        if (config != null && config.isReloadAfterFailedLocked()) {
            return;
        }
        if (config != null) {
            config.setReloadAfterFailed(reloadAfterFailed);
        }

    }


    /**
     * Sets extra parameters for MAX SDK.
     * This is a common method used by all ad types.
     *
     * @param key The parameter key
     * @param value The parameter value
     */
    public void setExtraParametersForMax(@NonNull String key, @Nullable String value) {
        if (mAdLoadManager == null) {
            return;
        }
        CopyOnWriteArrayList<AdTaskBase> ads = mAdLoadManager.getCachedAds();
        // This only applies under MAX mediation. The value goes to every cached task now and is
        // kept in mMaxExtraParameterMap, where a repeated key replaces the earlier value and null
        // is stored as given.
        if (isNotMaxAd()) { return; }
        if (!ads.isEmpty()) {
            for (AdTaskBase ad : ads) {
                ad.notifyEvent(key, value);
            }
        }
        mMaxExtraParameterMap.put(key, value);
    }


    /**
     * Checks if the current ad is not a MAX ad.
     *
     * @return true if the mediation platform is not MAX, false otherwise
     */
    public boolean isNotMaxAd() {
        // This is a case-sensitive match on "max", and a null mediation counts as not MAX.
        return !Objects.equals(OxAdConfigManager.getInstance().getMediation(), "max");
    }

    /**
     * Logs the occurrence of ad display limitations.
     *
     * @param reason a {@link String} describing the reason for the ad display limitation.
     */
    public void onClientShowingLimitation(@NonNull String reason) {
        onClientShowingLimitation(null, reason);
    }

    /**
     * Logs the occurrence of ad display limitations.
     *
     * @param customData an optional custom data {@link String} to be logged.
     * @param reason a {@link String} describing the reason for the ad display limitation.
     */
    public void onClientShowingLimitation(@Nullable String customData, @NonNull String reason) {
        final PlacementParams oxPlacementParams = getOxPlacementParams();
        // The failure reason is only appended when nothing is ready to show.
        if (!isReady()) {
            reason = AdHelperUtil.appendFailureReason(oxPlacementParams, reason);
        }
        // This overwrites any earlier custom data, with null in the one-argument form.
        oxPlacementParams.setCustomData(customData);
        oxPlacementParams.setPreloadFlags(isReady(), false);
        AdEventLogger.logAdShow(oxPlacementParams, reason);
    }


    /**
     * Abstract method to check if an ad is ready.
     * Must be implemented by subclasses to provide ad format-specific logic.
     *
     * @return true if an ad is ready to be shown, false otherwise
     */
    public abstract boolean isReady();

    /**
     * Abstract method to create an ad instance.
     * Must be implemented by subclasses to provide ad format-specific logic.
     *
     * @param adUnit The ad unit ID
     * @param idConfig The ID configuration
     * @return The created ad instance
     */
    public abstract AdTaskBase createOxAd(String adUnit, IdConfig idConfig);

    /**
     * Internal method to load an ad.
     * Called after checks and initialization are done.
     *
     * @param adUnitName The ad unit name
     * @param isPreload Whether this is a reload operation
     */
    public void loadAdInternal(String adUnitName, boolean isPreload) {
        AdLog.debug(TAG, "Loading ad for " + getAdUnitName());
        if (mAdLoadManager == null) {
            return;
        }
        mAdLoadManager.loadAd(isPreload);
    }


    /**
     * Reloads the ad based on the specified reload type.
     * The reload strategy decides whether and when the ad is loaded again.
     *
     * @param type The reload type (CLOSE_RELOAD, FAIL_RELOAD, etc.)
     */
    public void reload(final ReloadStrategy.ReloadType type) {
        AdLog.debug(TAG, "reload type : " + type);
        if (type == ReloadStrategy.ReloadType.FAIL_RELOAD) {
            // This flag suppresses the load-failed callback in handleAdLoadFailed until loadAd
            // clears it again.
            mIsReloadingInLoadFailed = true;
        }
        // The strategy decides whether to reload. A reload goes straight to loadAdInternal as a
        // preload and skips loadAd's checks, the retry reset and SDK initialization.
        mOxStrategy.checkReload(mActivity, mConfigManager, type, isNotMaxAd(),
                () -> loadAdInternal(getAdUnitName(), true),
                this.isReady());
    }

    public void setRetryAttempt() {
        // This resets the strategy's retry state.
        mOxStrategy.resetRetry();
    }

    public boolean isReadyForCacheAd() {
        return mAdLoadManager != null && mAdLoadManager.isCacheReady();
    }



    /**
     * Handles ad load success events.
     * Updates status, notifies listeners, and logs the event.
     *
     * @param adInfo The loaded ad information
     */
    public void handleAdLoaded(AdInfo2 adInfo) {
        AdLog.debug(TAG, "Ad loaded for " + adInfo.getUnitId());

        final PlacementParams oxPlacementParams = getOxPlacementParams();
        oxPlacementParams.setStatus("", "", "Ad load success");

        // mIsReturn lets only the first load result of a cycle reach the listener, and later
        // successes are logged as idle. The flag is set even when no listener is attached.
        if (!mIsReturn) {
            setReturnFlag(true);
            if (mAdListener != null) {
                AdEventLogger.logAdLoaded(oxPlacementParams, adInfo);
                mAdListener.onAdLoaded();
            } else {
                AdEventLogger.logListenerInterrupt(oxPlacementParams, "Ad_Loaded", "listener is null");
            }
        } else {
            AdEventLogger.logListenerInterrupt(oxPlacementParams, "Ad_Loaded", "load status idle");
        }
    }

    /**
     * Handles ad load failure events.
     * Updates status, notifies listeners, and logs the event.
     *
     * @param adInfo The failed ad information
     * @param errorCode The error code
     * @param errorMessage The error message
     */
    public void handleAdLoadFailed(AdInfo2 adInfo, int errorCode, String errorMessage) {
        AdLog.debug(TAG, "Ad failed to load for " + (adInfo != null ? adInfo.getUnitId() : "") + ", error: " + errorMessage 
                + ", loadStatus = " + isAllFailed + ", isReturn: " + mIsReturn);
        final PlacementParams oxPlacementParams = mConfigManager != null ? mConfigManager.getAdUnitInfo() : mBaseInfo;
        // The error code is stored as text, for example -1 becomes "-1".
        oxPlacementParams.setStatus(errorCode + "", errorMessage, "Ad load failed");
        
        // A load failure reaches the app listener at most once per load cycle. It must be the
        // final failure (isAllFailed), must not come from a FAIL_RELOAD retry, and no result may
        // have been delivered yet (mIsReturn). Every other case is only logged.
        if (mAdListener != null && !mIsReloadingInLoadFailed && isAllFailed && !mIsReturn) {
            setReturnFlag(true);
            AdEventLogger.logAdFailed(oxPlacementParams, adInfo);
            mAdListener.onAdLoadFailed(adInfo != null ? adInfo.getUnitId() : "", errorMessage);
        } else if (mAdListener == null) {
            AdEventLogger.logListenerInterrupt(oxPlacementParams, "Ad_Failed", "listener is null");
        } else {
            AdEventLogger.logListenerInterrupt(oxPlacementParams, "Ad_Failed", "load status idle");
        }
    }

    /**
     * Handles ad displayed events.
     * Updates status, notifies listeners, and logs the event.
     *
     * @param adInfo The displayed ad information
     */
    public void handleAdDisplayed(AdInfo2 adInfo) {
        AdLog.debug(TAG, "Ad displayed for " + (adInfo != null ? adInfo.getUnitId() : ""));
        final PlacementParams oxPlacementParams = getOxPlacementParams();
        oxPlacementParams.markShown();
        if (mAdListener != null) {
            AdEventLogger.logAdImpression(oxPlacementParams, adInfo);
            mAdListener.onAdDisplayed();
        } else {
            AdEventLogger.logListenerInterrupt(oxPlacementParams, "Ad_Show", "listener is null");
        }
    }

    /**
     * Handles ad display failure events.
     * Updates status, reloads the ad if needed, notifies listeners, and logs the event.
     *
     * @param adInfo The ad that failed to display
     * @param errorCode The error code
     * @param errorMessage The error message
     */
    public void handleAdDisplayFailed(AdInfo2 adInfo, int errorCode, String errorMessage) {
        AdLog.debug(TAG, "Ad display failed for " + (adInfo != null ? adInfo.getUnitId() : "") 
                + ", error info: " + errorMessage);
        final PlacementParams oxPlacementParams = getOxPlacementParams();
        
        // The display error message is stored in the networkName field.
        oxPlacementParams.setNetworkName(errorMessage);
        if(this.mAdListener != null && !mIsReloadingInDisplayFailed) {
            AdEventLogger.logAdShowFailed(oxPlacementParams, adInfo);
            mAdListener.onAdDisplayFailed(adInfo != null ? adInfo.getUnitId() :
                    getAdUnitName(), errorMessage);
        } else {
            AdEventLogger.logListenerInterrupt(oxPlacementParams, "Ad_Show_Failed", "listener is null");
        }
        // The listener is told first, and then full-screen ads reload.
        if(isFullScreenAd()) {
            reload(ReloadStrategy.ReloadType.SHOW_FAIL_RELOAD);
        }
    }

    /**
     * Handles ad clicked events and logging this event.
     */
    public void handleAdClicked(AdInfo2 adInfo) {
        if(mAdListener != null) {
            AdEventLogger.logAdClick(getOxPlacementParams(), adInfo);
            mAdListener.onAdClicked();
        } else {
            AdEventLogger.logListenerInterrupt(getOxPlacementParams(), "Ad_Click", "listener is null");
        }
    }

    /**
     * Handles ad closed events.
     * Reloads the ad if needed, notifies listeners, and logs the event.
     *
     * @param ad The closed ad
     */
    public void handleAdClosed(AdInfo2 ad) {
        // ad must not be null, since unlike the other handlers this one dereferences it unguarded.
        AdLog.debug(TAG, "Ad closed for " + ad.getUnitId());
        final PlacementParams oxPlacementParams = getOxPlacementParams();
        oxPlacementParams.setStatusMessage("Ad is close");
        if (mAdListener != null) {
            AdEventLogger.logAdClose(oxPlacementParams, ad);
            mAdListener.onAdClosed();
        } else {
            AdEventLogger.logListenerInterrupt(oxPlacementParams, "Ad_Close", "listener is null");
        }
        if(isFullScreenAd()) {
            reload(ReloadStrategy.ReloadType.CLOSE_RELOAD);
        }
    }

    public void handleAdOpened() {
        if(mAdListener != null) {
            mAdListener.onAdOpened();
        }
    }

    /**
     * Sets the return flag to control callback behavior.
     *
     * @param isReturn Whether the load result has already been delivered to the listener
     */
    public void setReturnFlag(boolean isReturn) {
        this.mIsReturn = isReturn;
    }

    /**
     * Sets the all failed flag to control callback behavior.
     *
     * @param isAllFailed Whether all ads failed to load
     */
    public void setAllFailed(boolean isAllFailed) {
        this.isAllFailed = isAllFailed;
    }

    /**
     * Call the relevant callback when all ads fail to load.
     *
     * @param msg Error message describing the load failure
     */
    public void callAdLoadFail(String msg) {
        AdLog.debug(msg);
        if (mInternalAdListener != null && mActivity != null) {
            // The callback is posted to the UI thread with code -1, and nothing happens without an
            // internal listener or an activity.
            mActivity.runOnUiThread(() -> mInternalAdListener.onAdLoadFailed(null, -1, msg));
        }
    }
    /**
     * Call the relevant callback when all ads fail to load.
     *
     * @param msg Error message describing the load failure
     * @param adInfo The failed ad information
     */
    public void callAdLoadFail(String msg, AdInfo2 adInfo) {
        AdLog.debug(msg);
        // Unlike the one-argument form, this one skips banners.
        if (mInternalAdListener != null && mActivity != null && !(this instanceof OxBannerAdManager)) {
            mActivity.runOnUiThread(() -> mInternalAdListener.onAdLoadFailed(adInfo, -1, msg));
        }
    }

    public boolean isAllFailed() {
        return isAllFailed;
    }

    /**
     * Call the relevant callback when the ad loads successfully.
     * Passes the first cached ad's information to the internal listener.
     */
    public void callAdLoadSuccess() {
        // Banners and empty caches report nothing. The first cached task is captured before
        // posting, so the callback carries its metrics even if the cache changes meanwhile.
        if (mAdLoadManager == null || mAdLoadManager.getCachedAds().isEmpty() || this instanceof OxBannerAdManager) {
            return;
        }
        AdTaskBase oxAdInfo = mAdLoadManager.getCachedAds().get(0);
        if (mInternalAdListener != null && mActivity != null) {
            mActivity.runOnUiThread(() -> {
                mInternalAdListener.onAdLoaded(oxAdInfo.getMetrics2());
            });
        }
    }

    /**
     * Intercept in downstream classes.
     *
     * @param adTask The ad task handed back
     */
    public void onBackOxAd(AdTaskBase adTask) {
    }


    /**
     * This is empty here, so without an override the failures sent from showCachedAd and the
     * display check go unreported.
     */
    public void callOnAdDisplayFailedForCheck(String message) {
    }

    public boolean isFullScreenAd() {
        // Full-screen means implementing AdEventCallback2. This gates the helper activity, the
        // display check, and reloads after a close or display failure.
        return this instanceof AdEventCallback2;
    }

    public void startHelperActivity() {
        if (!isFullScreenAd()) return;
        // The helper activity is keyed by this class's simple name.
        AdHelperUtil.startHelperActivity(mActivity, this.getClass().getSimpleName());
    }

    public void finishHelperActivity() {
        if (!isFullScreenAd()) return;
        AdHelperUtil.finishHelperActivity(mActivity, this.getClass().getSimpleName());
    }


    /**
     * Called when the ad is shown.
     */
    public void onAdShow(String customData, AdInfo2 adInfo) {
        if(!isFullScreenAd()) return;
        startHelperActivity();
        checkAdDisplayCallback();
        final PlacementParams oxPlacementParams = getOxPlacementParams();
        oxPlacementParams.setCustomData(customData);
        AdEventLogger.logAdShowing(oxPlacementParams, adInfo);
    }

    /**
     * Check if the callback was received after startTime, if not then consider it as black or white screen.
     */
    public void checkAdDisplayCallback() {
        if (!isFullScreenAd()) return;
        // Cancelling first keeps at most one check pending, so a second show restarts the 10 s
        // window instead of adding a second check.
        cancelCheckTimer();
        long delayTime = 10000; // Delay time in milliseconds
        AdLog.debug(TAG, "Check if ads are black or white after " + delayTime + " ms");
        // The no-argument Handler binds to the Looper of the thread that constructed this helper,
        // so construction must happen on a thread that has one, and this check runs there. If no
        // display callback has set mDisplayCalled within 10000 ms (10 s), the helper activity is
        // told to finish and the show is reported as failed.
        mAdDisplayCallbackCheckHandler.postDelayed(() -> {
            AdLog.debug(TAG, "mDisplayCalled: " + mDisplayCalled);
            if (!mDisplayCalled && mActivity != null) {
                // Check if there is a callback; if not, consider it a black or white screen.
                Intent intent = new Intent(mActivity, FullScreenAdHelperActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("is_finish", true);
                mActivity.startActivity(intent);
                AdLog.debug(TAG,"Ad display failed for " + getAdUnitName() + ", error: "
                        + "Ads black screen or white screen, forced to close.");
                callOnAdDisplayFailedForCheck("Ads black screen or white screen, forced to close.");
                MaxSdkWrapper.disableSdkInternalLogging(mActivity);
            }
        }, delayTime);
    }


    public void finishHelperActivityAndCancelTimer() {
        finishHelperActivity();
        cancelCheckTimer();
    }

    /**
     * Cancel the ad display callback check timer.
     */
    public void cancelCheckTimer() {
        // Passing null clears every callback and message on this handler, which is used only for
        // the display check.
        mAdDisplayCallbackCheckHandler.removeCallbacksAndMessages(null);
        AdLog.debug(TAG, "cancel ads display check timer.");
    }


}
