/*
 * Adapts the AppLovin MAX SDK to the SdkPlatform interface as a lazily created singleton.
 * initialize checks the app key, builds segment targeting from the app version and configured
 * keywords, and starts the MAX SDK. Its completion callback applies disabled-cache unit ids, sets
 * the initialized flag, maps the user's consent geography to a consent dialog state and calls each
 * queued init listener once. Other methods forward settings such as mute, user id, consent and
 * extra parameters to the MAX SDK. disableCacheForAdUnit keeps a comma-separated list of unit ids
 * under one settings extra parameter, and several methods use the application context saved by
 * initialize.
 */
package com.adsdk.core;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.adsdk.android.ads.OnSdkInitializationListener;
import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.config.PrilaRenConfiguration;
import com.adsdk.android.ads.config.PrilaRenConfigurationImpl;
import com.adsdk.android.ads.config.adconfig.OxAdConfigManager;
import com.adsdk.android.ads.util.AppUtils;
import com.adsdk.android.ads.util.KeywordsAndUserPropertiesManager;
import com.adsdk.android.ads.util.OxApsAdManager;
import com.applovin.mediation.MaxSegment;
import com.applovin.mediation.MaxSegmentCollection;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.applovin.sdk.AppLovinSdkSettings;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MaxSdkWrapper implements SdkPlatform {
    /**
     * Volatile so the double-checked locking in getInstance hands a fully constructed object to
     * other threads.
     */
    public static volatile MaxSdkWrapper instance;
    public boolean verboseLogging = false;
    /**
     * Volatile because the MAX completion callback sets it and other threads read it through
     * isSdkInitialed; initialize resets it to false at the start of each run.
     */
    public volatile boolean initialized;
    public Context context;
    public long initStartTime = 0;
    public final PrilaRenConfigurationImpl sdkConfiguration = new PrilaRenConfigurationImpl();
    /**
     * Listeners waiting for initialization; filled by initialize and emptied by the completion
     * callback after each one is called.
     */
    public final ArrayList<OnSdkInitializationListener> initListeners = new ArrayList<>();

    public static MaxSdkWrapper getInstance() {
        if (instance == null) {
            synchronized (MaxSdkWrapper.class) {
                if (instance == null) {
                    instance = new MaxSdkWrapper();
                }
            }
        }
        return instance;
    }

    @Override
    public void initialize(Context context, OnSdkInitializationListener listener) {

        // Only the application context is stored, so the singleton does not hold an Activity; the
        // original argument is still used for the Activity check that starts APS.
        this.context = context.getApplicationContext();
        String mediationName = "MAX";
        // 如果AppLovinSdk已初始化，直接调用listener
        if (isSdkInitialed() && listener != null) {
            listener.onInitializationComplete();
            return;
        }

        initStartTime = System.currentTimeMillis();

        AdLog.info("OxAdSdk", getSdkVersion() + " (" + mediationName + ") is initializing...");

        // Reset before queuing so isSdkInitialed reports false until the new completion callback
        // runs.
        initialized = false;
        if (listener != null) {
            initListeners.add(listener);
        }

        String maxAppKey = getMaxAppId2();
        // An empty or null app key stops initialization with IllegalStateException before any MAX
        // call, and a listener already queued stays in the list.
        if (TextUtils.isEmpty(getMaxAppId2())) {
            throw new IllegalStateException("Max's Appkey is empty, please configure it in the AndroidManifest.xml");
        }

        AppLovinSdkInitializationConfiguration.Builder builder =
                AppLovinSdkInitializationConfiguration.builder(maxAppKey, context);
        AppLovinSdkInitializationConfiguration initConfig = builder
                .setMediationProvider("max")
                .setSegmentCollection(buildSegmentCollection(context).build())
                .build();

        // Initialize the AppLovin SDK
        AppLovinSdk.getInstance(context).initialize(initConfig, (AppLovinSdkConfiguration config) -> {
            // Runs before initialized is set, so the configured disabled-cache ids are in the
            // settings before listeners are told the SDK is ready.
            applyDisabledCacheIds();
            initialized = true;
            AdLog.info("OxAdSdk", getSdkVersion() + " (" + mediationName + ") initialization completed.");

            AppLovinSdkConfiguration.ConsentFlowUserGeography state = config.getConsentFlowUserGeography();
            AdLog.info("OxAdSdk", "state: (" + mediationName + ")" + state);
            // GDPR geography maps to APPLIES, OTHER maps to DOES_NOT_APPLY, and any other value
            // maps to UNKNOWN; shouldShowConsentDialog is true only for APPLIES.
            if (state == AppLovinSdkConfiguration.ConsentFlowUserGeography.GDPR) {
                sdkConfiguration.setConsentDialogState(PrilaRenConfiguration.ConsentDialogState.APPLIES);
            } else if (state == AppLovinSdkConfiguration.ConsentFlowUserGeography.OTHER) {
                sdkConfiguration.setConsentDialogState(PrilaRenConfiguration.ConsentDialogState.DOES_NOT_APPLY);
            } else {
                sdkConfiguration.setConsentDialogState(PrilaRenConfiguration.ConsentDialogState.UNKNOWN);
            }

            // 回调所有注册的监听器
            for (OnSdkInitializationListener l : initListeners) {
                if (l != null) l.onInitializationComplete();
            }
            // Clearing after the loop keeps a listener from being called again by a later
            // completion.
            initListeners.clear();
            ConsentManager.INSTANCE.setContext(context);

            // Measured from initStartTime, which initialize sets just before the MAX setup, so it
            // covers the SDK's own initialization time.
            long initSpendTime = System.currentTimeMillis() - initStartTime;
            AdEvents.logInitSdk(initSpendTime, AppUtils.isWebViewInstalled(context));
        });

        // APS setup runs only when the passed context is an Activity; with an application context
        // it is skipped.
        if (context instanceof Activity) {
            initApsSdk2((Activity) context);
        }
    }

    /**
     * Adds the unit id to the comma-separated disable_b2b_ad_unit_ids setting, skipping empty ids
     * and ids already listed. For example, a current value 'a1,a2' with id 'a3' becomes
     * 'a1,a2,a3', while id 'a2' leaves it unchanged. Any exception, such as a non-String value
     * under that key failing the cast, is logged rather than thrown.
     */
    public void disableCacheForAdUnit(String adUnitId) {
        if (TextUtils.isEmpty(adUnitId)) {
            AdLog.warn("OxAdSdk", "disableAdCache: id is null or empty");
            return;
        }
        AppLovinSdk sdkInstance = AppLovinSdk.getInstance(context);
        if (sdkInstance == null) {
            AdLog.error("OxAdSdk", "disableAdCache: AppLovinSdk instance is null");
            return;
        }

        AppLovinSdkSettings sdkSettings = sdkInstance.getSettings();
        if (sdkSettings == null) {
            AdLog.error("OxAdSdk", "disableAdCache: AppLovinSdkSettings is null");
            return;
        }
        try {
            String currentIds = (String) sdkSettings.getExtraParameters().get("disable_b2b_ad_unit_ids");
            if (isIdInList(currentIds, adUnitId)) {
                AdLog.debug("OxAdSdk", "disableAdCache: id " + adUnitId + " is already disabled");
                return;
            }
            String newIds = appendId(currentIds, adUnitId);
            sdkSettings.setExtraParameter("disable_b2b_ad_unit_ids", newIds);
            AdLog.debug("OxAdSdk", "disableAdCache: successfully disabled cache for id: " + adUnitId);
        } catch (Exception e) {
            AdLog.error("OxAdSdk", "disableAdCache: error disabling cache for id: " + adUnitId + ", Error: " + e);
        }
    }

    @Override
    public boolean isSdkInitialed() {
        return initialized;
    }

    @Override
    public void enableDebug(boolean debug) {
        this.verboseLogging = debug;
        // Relies on the application context stored by initialize.
        AppLovinSdk.getInstance(context).getSettings().setVerboseLogging(debug);
    }

    @Override
    public void showMediationDebugger(Activity activity) {
        AppLovinSdk.getInstance(activity).showMediationDebugger();
    }

    @Override
    public void setHasUserConsent(boolean consented, Context context) {
        AppLovinPrivacySettings.setHasUserConsent(consented);
    }

    @Override
    public PrilaRenConfigurationImpl getSdkConfiguration() {
        return sdkConfiguration;
    }

    @Override
    public void setMute(Context context, boolean mute) {
        AppLovinSdk.getInstance(context).getSettings().setMuted(mute);
    }

    @Override
    public boolean shouldShowConsentDialog() {

        // If the user is in the EEA region:
        return getSdkConfiguration().getConsentDialogState() == PrilaRenConfiguration.ConsentDialogState.APPLIES;
    }

    /**
     * 设置用户深度
     *
     * @param level 游戏关卡
     */
    @Override
    public void setGameLevel(Context context, int level) {
        // Once the level reaches the remote depth threshold, the user is marked as a depth user;
        // lower levels leave the flag as it is, so it is never cleared here.
        int depthLevel = OxRemoteConfigHelper.getDepthUserLevel();
        if (level >= depthLevel) {
           KeywordsAndUserPropertiesManager.getInstance().setDepthUser(true);
        }
    }

    @Override
    public void setUserId(Context context, String userId) {
        AppLovinSdk.getInstance(context).getSettings().setUserIdentifier(userId);
    }

    @Override
    public void setExtraParameter(Context context, String key, String value) {
        // The null-check means a missing settings object drops the parameter without any log.
        AppLovinSdkSettings settings = AppLovinSdk.getInstance(context).getSettings();
        if (settings != null) {
            settings.setExtraParameter(key, value);
        }
    }

    public final String getMaxAppId2() {
        return OxAdConfigManager.getInstance().getMaxAppId();
    }

    /**
     * Segment key 100 gets one value: the number returned by getVersionName, or, if that is -1,
     * the version code when it is not -1 and at most 32000, otherwise 1. For example, a result of
     * -1 with version code 45000 gives segment 100 = [1]. Keywords of the form 'key:value' with
     * numeric parts then add one segment each, so '200:3' gives key 200 with value 3.
     */
    public final MaxSegmentCollection.Builder buildSegmentCollection(Context context) {
        List<String> keys = KeywordsAndUserPropertiesManager.getInstance().configApplovinKeywords();
        MaxSegmentCollection.Builder collection = MaxSegmentCollection.builder();
        try {
            int userLevel = AppUtils.getVersionName(context);
            if (userLevel == -1) {
                //如果没有拿到版本号的情况下，则用versionCode来设置
                //versionCode无效或大于32000时，默认设置为1
                int versionCode = AppUtils.getVersionCode(context);
                if (versionCode != -1 && versionCode <= 32000) {
                    collection.addSegment(new MaxSegment(100, Collections.singletonList(versionCode)));
                } else {
                    collection.addSegment(new MaxSegment(100, Collections.singletonList(1)));
                }
            } else {
                collection.addSegment(new MaxSegment(100, Collections.singletonList(userLevel)));
            }
            if (keys != null && !keys.isEmpty()) {
                //开始处理自定义keywords
                for (String keyword : keys) {
                    String[] splitKeywords = keyword.split(":");
                    // The first keyword with a non-numeric part ends parsing and returns the
                    // segments built so far; later keywords are not read.
                    if (!AppUtils.isNumeric(splitKeywords[0])) {
                        return collection;
                    }
                    if (!AppUtils.isNumeric(splitKeywords[1])) {
                        return collection;
                    }
                    if (splitKeywords.length == 2) {
                        collection.addSegment(new MaxSegment(Integer.parseInt(splitKeywords[0]), Collections.singletonList(Integer.parseInt(splitKeywords[1]))));
                    }
                }
            }
        } catch (Throwable ex) {
            AdLog.debug(ex.getMessage());
        }
        return collection;
    }

    /**
     * 应用禁止缓存的广告单元ID设置
     */
    public final void applyDisabledCacheIds() {
        String cacheDisabledIds = OxAdConfigManager.getInstance().getDisabledCacheIdsString();
        AdLog.debug("cacheDisabledIds : " + cacheDisabledIds);
        if (TextUtils.isEmpty(cacheDisabledIds)) {
            return;
        }
        AppLovinSdkSettings settings = AppLovinSdk.getInstance(context).getSettings();
        if (settings != null) {
            settings.setExtraParameter("disable_b2b_ad_unit_ids", cacheDisabledIds);
        }
    }

    /**
     * 检查 ID 是否已在列表中
     *
     * @param currentIds 当前已设置的 ID 列表
     * @param newId      要检查的新 ID
     * @return 如果 ID 已存在于列表中，返回 true；否则返回 false
     */
    public final boolean isIdInList(String currentIds, String newId) {
        // Entries are trimmed before comparing but the new id is not, so 'a1, a2' contains 'a2';
        // an empty list or an empty id gives false.
        if (TextUtils.isEmpty(currentIds) || TextUtils.isEmpty(newId)) {
            return false;
        }

        String[] existingIds = currentIds.split(",");
        for (String id : existingIds) {
            if (newId.equals(id.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 将新 ID 添加到现有列表中
     *
     * @param currentIds 当前已设置的 ID 列表
     * @param newId      要添加的新 ID
     * @return 更新后的 ID 列表
     */
    public final String appendId(String currentIds, String newId) {
        // An empty or null list becomes just the new id, so no leading comma is written.
        if (TextUtils.isEmpty(currentIds)) {
            return newId;
        }
        return currentIds + "," + newId;
    }


    /**
     * Reads the SDK's private coreSdk field by reflection and, when it has the expected internal
     * type, calls into it with false. A missing field or denied access is rethrown as an unchecked
     * RuntimeException, and other failures also reach the caller.
     */
    public static void disableSdkInternalLogging(Context context) {
        try {
            AppLovinSdk sdkInstance = AppLovinSdk.getInstance(context);

            Field coreSdkField = sdkInstance.getClass().getDeclaredField("coreSdk");
            coreSdkField.setAccessible(true);
            Object coreSdkObject = coreSdkField.get(sdkInstance);

            if (coreSdkObject instanceof com.applovin.impl.sdk.j) {
                com.applovin.impl.sdk.j coreSdk = (com.applovin.impl.sdk.j) coreSdkObject;

                coreSdk.D().a(false);
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new RuntimeException(e);

        }
    }

    /**
     * Delegates APS setup to the APS manager with the Activity passed to initialize.
     */
    public final void initApsSdk2(Activity activity) {
        OxApsAdManager.getInstance().initApsSdk(activity);
    }
}
