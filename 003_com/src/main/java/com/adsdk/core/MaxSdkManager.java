/*
 * Wraps AppLovin MAX setup behind the AdSdkFacade interface as a process-wide singleton. init
 * builds an initialization configuration from the MAX app ID and audience segments and queues
 * listeners. Once AppLovin reports completion, it applies the cache-disabled unit IDs, records the
 * consent geography, notifies and clears the queued listeners and logs timing. Other facade
 * methods forward settings such as verbose logging, user consent, muting, user ID and extra
 * parameters to the AppLovin settings object. Several later calls use the appContext that init
 * stores, so they expect init to have run first.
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

public class MaxSdkManager implements AdSdkFacade {

    /**
     * Being volatile, together with the double-checked lock in getInstance, lets one instance be
     * created and seen fully built by other threads.
     */
    public static volatile MaxSdkManager instance;
    /**
     * Set false at the start of init and true only inside AppLovin's completion callback; isReady
     * reports it.
     */
    public volatile boolean initialized;
    public Context appContext;
    public boolean verboseLogging = false;
    /**
     * Start time of the latest init call, used to report how long initialization took.
     */
    public long initStartTime = 0;
    public final PrilaRenConfigurationImpl configuration = new PrilaRenConfigurationImpl();
    /**
     * Listeners waiting for completion; each init call with a listener adds one, and when
     * completion fires all are notified once and the list is emptied.
     */
    public final ArrayList<OnSdkInitializationListener> initListeners = new ArrayList<>();

    public static MaxSdkManager getInstance() {
        if (instance == null) {
            synchronized (MaxSdkManager.class) {
                if (instance == null) {
                    instance = new MaxSdkManager();
                }
            }
        }
        return instance;
    }

    public static void resetFullscreenAdShowing(Context context) {
        try {
            //Reflectively access the coreSdk
            AppLovinSdk instance = AppLovinSdk.getInstance(context);
            Class<? extends AppLovinSdk> instanceClass = instance.getClass();
            Field coreSdkField = instanceClass.getDeclaredField("coreSdk");
            coreSdkField.setAccessible(true);
            Object coreSdk = coreSdkField.get(instance);

            if (coreSdk instanceof com.applovin.impl.sdk.j) {
                ((com.applovin.impl.sdk.j) coreSdk).D().a(false);
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            Logger.log("setFullscreenAdShowingToFalse error --> " + e.getMessage());
            AdEvents.logSdkExceptionFallback("MaxAdSdkManager.setFullscreenAdShowingToFalse", e.getClass().getSimpleName(), e.getMessage(), "ignore fullscreen showing reset failure");
        }
    }

    @Override
    public void init(android.content.Context context, String sdkKey, OnSdkInitializationListener listener) {
        this.appContext = context.getApplicationContext();
        final String sdkType = "MAX";
        // The early return needs both a ready SDK and a listener; a ready SDK with a null listener
        // runs the whole init again.
        if (isReady() && listener != null) {
            listener.onInitializationComplete();
            return;
        }
        initStartTime = System.currentTimeMillis();
        Logger.info("OxAdSdk", getSdkVersion() + " (" + sdkType + ") is initializing...");
        // Clearing the flag makes isReady false until this new initialization completes.
        this.initialized = false;

        if (listener != null) {
            initListeners.add(listener);
        }

        // buildSegmentCollection returns a builder, which is built here into the segment
        // collection attached to the init configuration.
        AppLovinSdkInitializationConfiguration initConfig =
                AppLovinSdkInitializationConfiguration.builder(getMaxAppId(), context)
                        .setMediationProvider("max")
                        .setSegmentCollection(buildSegmentCollection(context)
                                .build()
                        )
                        .build();
        AppLovinSdk appLovinSdk = AppLovinSdk.getInstance(context);
        appLovinSdk.initialize(initConfig, configuration -> {
            // Runs before listeners are notified, so they observe the disabled-ID setting already
            // applied. It replaces the setting outright, so a non-empty config string drops IDs
            // that disableAdCache appended earlier.
            applyDisabledCacheIds();
            initialized = true;
            Logger.info("OxAdSdk", getSdkVersion() + " (" + sdkType + ") initialization completed.");
            // Maps GDPR to APPLIES and OTHER to DOES_NOT_APPLY. Every other value, null included,
            // maps to UNKNOWN. isSdkInitialized reads this state.
            AppLovinSdkConfiguration.ConsentFlowUserGeography state = configuration.getConsentFlowUserGeography();
            Logger.info("OxAdSdk", "state: (" + sdkType + ")" + state);
            if (state == AppLovinSdkConfiguration.ConsentFlowUserGeography.GDPR) {
                this.configuration.setConsentDialogState(PrilaRenConfiguration.ConsentDialogState.APPLIES);
            } else if (state == AppLovinSdkConfiguration.ConsentFlowUserGeography.OTHER) {
                this.configuration.setConsentDialogState(PrilaRenConfiguration.ConsentDialogState.DOES_NOT_APPLY);
            } else {
                this.configuration.setConsentDialogState(PrilaRenConfiguration.ConsentDialogState.UNKNOWN);
            }

            for (OnSdkInitializationListener lis : initListeners) {
                if (lis != null) {
                    lis.onInitializationComplete();
                }
            }
            // Emptying the queue lets a later init call start with only its own listener.
            initListeners.clear();

            GdprConsentManager.INSTANCE.onResume(context);
            AdEvents.logInitSdk(System.currentTimeMillis() - initStartTime, AppUtils.isWebViewInstalled(context));
        });

        // APS setup starts right away and does not wait for the MAX completion callback.
        initApsSdk(context);
    }

    public void disableAdCache(String id) {
        // 1. Parameter validation
        if (TextUtils.isEmpty(id)) {
            Logger.warn("OxAdSdk", "disableAdCache: id is null or empty");
            return;
        }

        // 2. Get the SDK instance
        AppLovinSdk sdk = AppLovinSdk.getInstance(appContext);
        if (sdk == null) {
            Logger.error("OxAdSdk", "disableAdCache: AppLovinSdk instance is null");
            return;
        }

        // 3. Get the settings object
        AppLovinSdkSettings settings = sdk.getSettings();
        if (settings == null) {
            Logger.error("OxAdSdk", "disableAdCache: AppLovinSdkSettings is null");
            return;
        }

        try {
            // 4. Get the current list of disabled IDs
            //    AppLovinSdkSettings.getExtraParameters() returns a Map<String, String>,
            //    so we can retrieve the value explicitly as a String.
            String key = "disable_b2b_ad_unit_ids";
            // A missing key gives null, which containsId treats as no IDs and appendId turns into
            // just the new ID.
            String disabledIds = settings.getExtraParameters().get(key);

            // 5. Check if the ID is already disabled
            if (containsId(disabledIds, id)) {
                Logger.debug("OxAdSdk", "disableAdCache: id " + id + " is already disabled");
                return;
            }

            // 6. Append the new ID to the existing set of disabled IDs
            String newDisabledIds = appendId(disabledIds, id);

            // 7. Update the AppLovin SDK settings
            settings.setExtraParameter("disable_b2b_ad_unit_ids", newDisabledIds);

            Logger.debug("OxAdSdk", "disableAdCache: successfully disabled cache for id: " + id);

        } catch (Exception ex) {
            // Any exception while reading or writing the settings is logged and not rethrown.
            Logger.error("OxAdSdk", "disableAdCache: error disabling cache for id: " + id + ", Error: " + ex);
        }
    }

    @Override
    public boolean isReady() {
        return initialized;
    }

    @Override
    public void setTestMode(boolean verboseLogging) {
        this.verboseLogging = verboseLogging;
        // Uses appContext, which only init sets.
        AppLovinSdk.getInstance(appContext).getSettings().setVerboseLogging(verboseLogging);
    }

    @Override
    public void bindActivity(Activity activity) {
        // Opens the AppLovin mediation debugger for the given activity; no activity reference is
        // kept.
        AppLovinSdk.getInstance(activity).showMediationDebugger();
    }

    @Override
    public void setPrivacyConsent(boolean hasUserConsent, Context context) {
        AppLovinPrivacySettings.setHasUserConsent(hasUserConsent);
    }

    @Override
    public PrilaRenConfigurationImpl getConfiguration() {
        return configuration;
    }

    @Override
    public void setChildDirected(Context context, boolean muted) {
        // The flag is forwarded to AppLovin's muted setting.
        AppLovinSdk.getInstance(context).getSettings().setMuted(muted);
    }

    @Override
    public boolean isSdkInitialized() {
        // Returns true only for APPLIES; DOES_NOT_APPLY and UNKNOWN both give false.
        return getConfiguration().getConsentDialogState() == PrilaRenConfiguration.ConsentDialogState.APPLIES;
    }

    @Override
    public void onIntConfig(Context context, int level) {
        // Marks the user as a depth user once the level reaches the remote threshold: with
        // threshold 5, a level of 5 or 7 sets it. A lower level never clears a flag set earlier.
        if (level >= OxRemoteConfigHelper.getDepthUserLevel()) {
            KeywordsAndUserPropertiesManager.getInstance().setDepthUser(true);
        }
    }

    @Override
    public void onStringConfig(Context context, String userId) {
        AppLovinSdk.getInstance(context).getSettings().setUserIdentifier(userId);
    }

    @Override
    public void onPairConfig(Context context, String key, String value) {
        AppLovinSdkSettings settings = AppLovinSdk.getInstance(context).getSettings();
        if (settings != null) {
            settings.setExtraParameter(key, value);
        }
    }

    public final String getMaxAppId() {
        return OxAdConfigManager.getInstance().getMaxAppId();
    }

    public final MaxSegmentCollection.Builder buildSegmentCollection(Context context) {
        List<String> keywords = KeywordsAndUserPropertiesManager.getInstance().configApplovinKeywords();
        MaxSegmentCollection.Builder builder = MaxSegmentCollection.builder();
        try {
            // Segment 100: version name, else version code (up to 32000), else 1
            int versionName = AppUtils.getVersionName(context);
            // -1 means no value here: with no version name and version code 40000, segment 100
            // gets 1, while version code 123 gives 123.
            if (versionName == -1) {
                int versionCode = AppUtils.getVersionCode(context);
                if (versionCode != -1 && versionCode <= 32000) {
                    builder.addSegment(new MaxSegment(100, Collections.singletonList(versionCode)));
                } else {
                    builder.addSegment(new MaxSegment(100, Collections.singletonList(1)));
                }
            } else {
                builder.addSegment(new MaxSegment(100, Collections.singletonList(versionName)));
            }
            if (keywords != null && !keywords.isEmpty()) {
                // Each keyword is "key:value" with numeric parts; stop at the first invalid one
                for (String keyword : keywords) {
                    // A keyword without ":" has no parts[1], so the exception is caught below and
                    // the builder returns with the segments added so far. A keyword such as
                    // "1:2:3" passes the checks on its first two parts but adds no segment.
                    String[] parts = keyword.split(":");
                    if (!AppUtils.isNumeric(parts[0])) {
                        return builder;
                    }
                    if (!AppUtils.isNumeric(parts[1])) {
                        return builder;
                    }
                    if (parts.length == 2) {
                        // If parseInt throws, for instance on a value beyond int range, the catch
                        // below returns the builder with what it held so far.
                        builder.addSegment(new MaxSegment(Integer.parseInt(parts[0]),
                                Collections.singletonList(Integer.parseInt(parts[1]))));
                    }
                }
                return builder;
            }
            return builder;
        } catch (Throwable t) {
            Logger.log(t.getMessage());
            return builder;
        }
    }

    public final void applyDisabledCacheIds() {
        // Config supplies a ready comma-separated list that is written as it is; a null or empty
        // string leaves the current setting alone.
        String disabledCacheIds = OxAdConfigManager.getInstance().getDisabledCacheIdsString();
        Logger.log("cacheDisabledIds : " + disabledCacheIds);
        if (TextUtils.isEmpty(disabledCacheIds)) {
            return;
        }
        AppLovinSdkSettings settings = AppLovinSdk.getInstance(appContext).getSettings();
        if (settings != null) {
            settings.setExtraParameter("disable_b2b_ad_unit_ids", disabledCacheIds);
        }
    }

    /**
     * Checks whether the comma separated list contains the given id.
     */
    public final boolean containsId(String idList, String id) {
        // Example: the list "a, b,c" contains "b" and "c" but not "d"; a null or empty list or id
        // always gives false.
        if (!TextUtils.isEmpty(idList) && !TextUtils.isEmpty(id)) {
            String[] ids = idList.split(",");
            for (int i = 0; i < ids.length; i++) {
                if (id.equals(ids[i].trim())) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public final String appendId(String idList, String id) {
        // Example: a null or empty list with "c" gives "c", and "a,b" with "c" gives "a,b,c"; the
        // id is neither trimmed nor checked for commas.
        if (TextUtils.isEmpty(idList)) {
            return id;
        }
        return idList + "," + id;
    }

    public final void initApsSdk(Context context) {
        // APS is initialized only when init received an Activity; an application context skips it.
        if (context instanceof Activity) {
            OxApsAdManager.getInstance().initApsSdk((Activity) context);
        }
    }
}
