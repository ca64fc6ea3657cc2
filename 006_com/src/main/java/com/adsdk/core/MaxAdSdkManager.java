/*
 * Singleton that starts the AppLovin MAX SDK and forwards app settings to it. initialize reads the
 * SDK key from manifest meta-data and builds a segment collection from the app version, configured
 * keywords and user segments. When the SDK finishes, it applies cache-disabled unit IDs, records
 * the consent geography, notifies queued listeners and tracks the init time. Listeners passed
 * before completion wait in initListeners, and once sdkInitialized is true a new caller with a
 * listener is answered at once. appContext is set only by initialize and is read by getSdkKey,
 * enableDebug, disableAdCache and applyCacheDisabledIds, so initialize must run before them.
 */
package com.adsdk.core;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.adsdk.android.ads.OnSdkInitializationListener;
import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.config.PrilaRenConfiguration;
import com.adsdk.android.ads.config.PrilaRenConfigurationImpl;
import com.adsdk.android.ads.events.AdEventUtil;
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

public class MaxAdSdkManager implements PrilaRenFacade {

    /**
     * Double-checked locking; volatile makes the fully built instance visible to threads that skip
     * the lock.
     */
    public static volatile MaxAdSdkManager instance;
    public Context appContext;
    public static MaxAdSdkManager getInstance(){
        if (instance == null) {
            synchronized (MaxAdSdkManager.class) {
                if (instance == null) instance = new MaxAdSdkManager();
            }
        }
        return instance;
    }

    // Reaches into the AppLovin core SDK via reflection and switches the flag off.
    public static void disableCoreCache(Context context) {
        try {
            AppLovinSdk sdkInstance = AppLovinSdk.getInstance(context);
            // The field is looked up on the SDK's runtime class, so a missing field or blocked
            // access ends as a RuntimeException wrapping the cause.
            Field coreSdkField = sdkInstance.getClass().getDeclaredField("coreSdk");
            coreSdkField.setAccessible(true);

            Object coreSdkInstance = coreSdkField.get(sdkInstance);
            // The call is made only when the field holds an object of that type; otherwise the
            // method does nothing.
            if (coreSdkInstance instanceof com.applovin.impl.sdk.j) {
                com.applovin.impl.sdk.j coreSdk = (com.applovin.impl.sdk.j) coreSdkInstance;

                coreSdk.D().a(false);
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void initialize(Context ctx, OnSdkInitializationListener listener) {
        // The application context is kept rather than ctx, so an Activity passed in is not held by
        // the singleton.
        this.appContext = ctx.getApplicationContext();
        final String nameSDK = "MAX";

        // Already initialized: the listener is answered at once and not queued.
        if (isSdkInitialed() && listener != null){
            listener.onInitializationComplete();
            return;
        }

        initStartTime = System.currentTimeMillis();
        AdLog.logInfo("OxAdSdk", getSdkVersion() + " (" + nameSDK+ ") is initializing...");
        sdkInitialized = false;

        // Queued listeners are all called and then cleared by the completion callback, so each
        // caller before completion is notified once.
        if (listener!= null) initListeners.add(listener);

        String appKey = getSdkKey();
        // Without a key the method throws IllegalStateException after the listener has been
        // queued.
        if (!TextUtils.isEmpty(getSdkKey())) {
            AppLovinSdkInitializationConfiguration initConfig = AppLovinSdkInitializationConfiguration.builder(appKey, ctx)
                    .setMediationProvider("max")
                    .setSegmentCollection(buildSegmentCollection(ctx).build())
                    .build();


            AppLovinSdk.getInstance(ctx).initialize(initConfig, initializationConfiguration -> {
                // Cache-disabled IDs from meta-data are applied before the listeners hear of
                // completion.
                applyCacheDisabledIds();
                sdkInitialized = true;
                AdLog.logInfo("OxAdSdk", getSdkVersion() + " (" + nameSDK+ ") initialization completed.");

                AppLovinSdkConfiguration.ConsentFlowUserGeography state = initializationConfiguration.getConsentFlowUserGeography();
                AdLog.logInfo("OxAdSdk", "state: (" + nameSDK+ ")" + state);
                // GDPR maps to APPLIES, OTHER to DOES_NOT_APPLY, and any other value, null
                // included, to UNKNOWN; shouldShowConsentDialog reads this state.
                if (state == AppLovinSdkConfiguration.ConsentFlowUserGeography.GDPR) {
                    sdkConfiguration.setConsentDialogState(PrilaRenConfiguration.ConsentDialogState.APPLIES);
                } else if (state== AppLovinSdkConfiguration.ConsentFlowUserGeography.OTHER) {
                    sdkConfiguration.setConsentDialogState(PrilaRenConfiguration.ConsentDialogState.DOES_NOT_APPLY);
                } else {
                    sdkConfiguration.setConsentDialogState(PrilaRenConfiguration.ConsentDialogState.UNKNOWN);
                }

                for (OnSdkInitializationListener listener1: initListeners) {
                    if (listener1!=null) listener1.onInitializationComplete();
                }
                initListeners.clear();

                SdkContext.keywordsManager.refreshLoadTimestamp(ctx);
                // Measured from initStartTime, which each new initialization resets.
                long initTime = System.currentTimeMillis() - initStartTime;
                AdEventUtil.trackInitSdkEvent(ctx, initTime, AppUtils.isWebViewInstalled(ctx));
            });

            // APS setup starts right after the MAX call without waiting for it, and only when ctx
            // is an Activity; an application context skips it.
            if (ctx instanceof Activity){
                initApsSdk((Activity) ctx);
            }
        } else {
            throw new IllegalStateException(
                    "Max's Appkey is empty, please configure it in the AndroidManifest.xml");
        }
    }

    /**
     * Adds id to the comma-separated list kept under SEGMENT_CACHE_DISABLED_IDS in the SDK's extra
     * parameters. Example: stored "a,b" with id "c" becomes "a,b,c", while id "b" leaves it
     * unchanged. Errors while reading or writing are logged, not thrown.
     */
    public void disableAdCache(String id) {

        if (TextUtils.isEmpty(id)) {
            AdLog.logWarn("OxAdSdk", "disableAdCache: id is null or empty");
            return;
        }


        AppLovinSdk appLovinSdk = AppLovinSdk.getInstance(appContext);
        if (appLovinSdk == null) {
            AdLog.logError("OxAdSdk", "disableAdCache: AppLovinSdk instance is null");
            return;
        }

        AppLovinSdkSettings settings = appLovinSdk.getSettings();
        if (settings == null) {
            AdLog.logError("OxAdSdk", "disableAdCache: AppLovinSdkSettings is null");
            return;
        }

        try {
            // A stored value that is not a String fails this cast, and the catch below logs it.
            String existing = (String) settings.getExtraParameters().get(SEGMENT_CACHE_DISABLED_IDS);
            if (containsId(existing, id)) {
                AdLog.logDebug("OxAdSdk", "disableAdCache: id " + id + " is already disabled");
                return;
            }

            String newValue = appendId(existing, id);
            settings.setExtraParameter(SEGMENT_CACHE_DISABLED_IDS, newValue);
            AdLog.logDebug("OxAdSdk", "disableAdCache: successfully disabled cache for id: " + id);

        } catch (Exception e) {
            AdLog.logError("OxAdSdk", "disableAdCache: error disabling cache for id: " + id + ", Error: " + e);
        }
    }


    @Override
    public boolean isSdkInitialed() {
        return sdkInitialized;
    }

    @Override
    public void enableDebug(boolean enable) {
        debugEnabled = enable;
        AppLovinSdk.getInstance(appContext).getSettings().setVerboseLogging(enable);
    }

    @Override
    public void showMediationDebugger(Activity activity) {
        AppLovinSdk.getInstance(activity).showMediationDebugger();
    }

    @Override
    public void setHasUserConsent(boolean hasUserConsent, Context context) {
        AppLovinPrivacySettings.setHasUserConsent(hasUserConsent);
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
        return getSdkConfiguration().getConsentDialogState() == PrilaRenConfiguration.ConsentDialogState.APPLIES;
    }

    @Override
    public void setGameLevel(Context context, int level) {
        // Only sets the depth-user flag once the level reaches the remote threshold; a lower level
        // never clears it.
        if (level >= OxRemoteConfigHelper.getDepthUserLevel()){
            KeywordsAndUserPropertiesManager.getInstance().setDepthUser(true);
        }
    }

    @Override
    public void setUserId(Context context,String userId) {
        AppLovinSdk.getInstance(context).getSettings().setUserIdentifier(userId);
    }

    @Override
    public void setExtraParameter(Context context,String key, String value) {
        AppLovinSdkSettings setting = AppLovinSdk.getInstance(context).getSettings();
        if (setting!= null){
            setting.setExtraParameter(key,value);
        }
    }



    /**
     * Filled by initialize and drained by the completion callback; the list itself is not
     * synchronized.
     */
    public final ArrayList<OnSdkInitializationListener> initListeners = new ArrayList<>();
    public boolean debugEnabled = false;
    public volatile boolean sdkInitialized;
    public long initStartTime = 0;
    /**
     * Extra-parameter key shared by applyCacheDisabledIds and disableAdCache.
     */
    private final static String SEGMENT_CACHE_DISABLED_IDS = "disable_b2b_ad_unit_ids";


    public final String getSdkKey() {
        return AppUtils.getStringMeta(appContext, "max.sdk.key");
    }


    public final PrilaRenConfigurationImpl sdkConfiguration = new PrilaRenConfigurationImpl();

    /**
     * Adds segment 100 with the version name, or, when that reads -1, with the version code, using
     * 1 if the code is -1 or above 32000. Example: name -1 and code 45000 give 100:[1]; name -1
     * and code 120 give 100:[120]. Any Throwable is logged and the builder is returned with the
     * segments added so far.
     */
    public final MaxSegmentCollection.Builder buildSegmentCollection(Context context) {
        List<String> keywords = KeywordsAndUserPropertiesManager.getInstance().configApplovinKeywords();
        MaxSegmentCollection.Builder segmentCollectionBuilder = MaxSegmentCollection.builder();
        try {
            int versionName = AppUtils.getVersionName(context);
            if (versionName == -1) {
                int versionCode = AppUtils.getVersionCode(context);
                if (versionCode == -1 || versionCode > 32000) {
                    segmentCollectionBuilder.addSegment(new MaxSegment(100, Collections.singletonList(1)));
                } else {
                    segmentCollectionBuilder.addSegment(new MaxSegment(100, Collections.singletonList(versionCode)));
                }
            } else {
                segmentCollectionBuilder.addSegment(new MaxSegment(100, Collections.singletonList(versionName)));
            }
            if (keywords != null && !keywords.isEmpty()) {

                // Each keyword is "key:value" with both parts numeric, e.g. "5:3" becomes segment
                // 5 with [3]; the first keyword whose key or value is not numeric ends the loop,
                // e.g. "x:3".
                for (String keyWord : keywords) {
                    String[] split = keyWord.split(":");
                    if (AppUtils.isNumeric(split[0])) {
                        if (AppUtils.isNumeric(split[1])) {
                            if (split.length == 2) {
                                segmentCollectionBuilder.addSegment(new MaxSegment(Integer.parseInt(split[0]), Collections.singletonList(Integer.parseInt(split[1]))));
                            }
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                }
            }

            // The user segment values are added last, under the default target key, and only when
            // no earlier step threw.
            segmentCollectionBuilder.addSegment(new MaxSegment(SegmentConstants.DEFAULT_TARGET_VALUE, UserSegmentManager.getInstance().getSegmentValues()));

        } catch (Throwable e) {
            AdLog.logDebug(e.getMessage());
        }
        return segmentCollectionBuilder;
    }

    /**
     * Sets the value outright instead of appending, so it replaces whatever list was stored under
     * the key; empty meta-data leaves the setting untouched.
     */
    public final void applyCacheDisabledIds() {
        String cacheIds = AppUtils.getStringMeta(appContext, "ox.cache.disabled.ids");
        if (TextUtils.isEmpty(cacheIds)) return;

        AppLovinSdkSettings settings =  AppLovinSdk.getInstance(appContext).getSettings();
        if (settings != null) {
            settings.setExtraParameter(SEGMENT_CACHE_DISABLED_IDS, cacheIds);
        }
    }

    public final boolean containsId(String existingIds, String targetId) {
        if (TextUtils.isEmpty(existingIds) || TextUtils.isEmpty(targetId)) return false;
        String[] ids = existingIds.split(",");
        for (String id : ids) {
            // Entries are trimmed before comparing, so "a, b" contains "b"; an empty list or empty
            // id gives false.
            if (targetId.equals(id.trim())) {
                return true;
            }
        }
        return false;
    }

    public final String appendId(String existingIds, String newId) {
        if (TextUtils.isEmpty(existingIds)) {
            // Example: null or empty plus "c" gives "c"; "a,b" plus "c" gives "a,b,c".
            return newId;
        }
        return existingIds + "," + newId;
    }

    public final void initApsSdk(Activity activity){
        OxApsAdManager.getInstance().initApsSdk(activity);
    }

}
