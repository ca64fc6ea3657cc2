/*
 * Sets up the AppLovin MAX SDK and forwards SDK-wide settings to it. initialize3 uses the
 * inherited state to run once, passes configured ad unit ids and a segment collection, and on
 * completion records consent applicability and hands off to ConsentManager. The list of
 * cache-disabled ad units lives in the SDK extra parameter "disable_b2b_ad_unit_ids". It is
 * written from config right after initialization starts and appended one id at a time by
 * disableAdCache. The overrides route debug mode to muting, messages to the user identifier and
 * error codes to the depth-user flag.
 */
package com.adsdk.core;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.adsdk.android.ads.config.AdSdkConfig;
import com.adsdk.android.ads.config.Mediation;
import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.OxFirebaseEventTracker;
import com.adsdk.android.ads.util.KeywordsAndUserPropertiesManager;
import com.applovin.mediation.MaxSegment;
import com.applovin.mediation.MaxSegmentCollection;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.applovin.sdk.AppLovinSdkSettings;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MaxSdkInitializer extends SdkComponent {
    public static volatile MaxSdkInitializer instance;
    /**
     * Filled in only by the initialization callback; it holds whatever the default StatusHolder
     * state is until then.
     */
    public final StatusHolder consentState = new StatusHolder();

    public static MaxSdkInitializer getInstance() {
        if (instance == null) {
            synchronized (MaxSdkInitializer.class) {
                if (instance == null) {
                    instance = new MaxSdkInitializer();
                }
            }
        }
        return instance;
    }

    public void initialize3(final Context context) {
        InitState initState = this.state;
        InitState initState2 = InitState.INITIALIZING;
        // State stays INITIALIZING until the SDK callback, so calls made while the SDK is still
        // starting return here as well.
        if (initState == initState2 || initState == InitState.INITIALIZED) {
            return;
        }
        this.state = initState2;
        Log.i("OxAdSdk", " (MAX) start initializing...");
        AppLovinSdkSettings appLovinSdkSettings = new AppLovinSdkSettings(context);
        // A failure while reading the preload ids is reported as an "ox_sdk_error" event with a
        // truncated message, and initialization continues without them.
        try {
            if (AdSdkConfig.INSTANCE.getMaxIds().size() > 0) {
                appLovinSdkSettings.setInitializationAdUnitIds(new ArrayList<>(AdSdkConfig.INSTANCE.getMaxIds()));
            }
        } catch (Exception e) {
            Bundle bundle = new Bundle();
            bundle.putString("error", AdEventReporter.truncateParam(e.getMessage()));
            OxFirebaseEventTracker.getInstance().trackEvent("ox_sdk_error", bundle);
        }
        String applovinSdkKey = AdSdkConfig.INSTANCE.getApplovinSdkKey();
        if (TextUtils.isEmpty(applovinSdkKey)) {
            throw new IllegalStateException("Max's Appkey is empty, please configure it in the AndroidManifest.xml");
        }
        AppLovinSdkInitializationConfiguration appLovinSdkInitializationConfigurationBuild = AppLovinSdkInitializationConfiguration.builder(applovinSdkKey, context).setMediationProvider("max").setSegmentCollection(buildSegmentCollection(context).build()).build();
        AppLovinSdk.getInstance(context).setMediationProvider("max");
        // The callback runs when the SDK finishes, which is the only place state becomes
        // INITIALIZED.
        AppLovinSdk.getInstance(context).initialize(appLovinSdkInitializationConfigurationBuild, sdkConfiguration -> {
            this.state = InitState.INITIALIZED;
            Log.i("OxAdSdk", " (MAX) initialize completed.");
            SdkInitializer.INSTANCE.clearMediationListeners(Mediation.MAX);
            AppLovinSdkConfiguration.ConsentFlowUserGeography state = sdkConfiguration.getConsentFlowUserGeography();
            Log.i("OxAdSdk", "state" + state);
            // GDPR geography maps to APPLIES, OTHER to DOES_NOT_APPLY, and anything else to
            // UNKNOWN.
            if (state == AppLovinSdkConfiguration.ConsentFlowUserGeography.GDPR) {
                this.consentState.setStatus(Applicability.APPLIES);
            } else if (state == AppLovinSdkConfiguration.ConsentFlowUserGeography.OTHER) {
                this.consentState.setStatus(Applicability.DOES_NOT_APPLY);
            } else {
                this.consentState.setStatus(Applicability.UNKNOWN);
            }
            ConsentManager.INSTANCE.prepareMaxManager(context);
        });
        // Runs right after initialize is requested, not in the callback, and overwrites the
        // parameter with the configured list.
        applyDisabledAdUnits(context);
    }

    /**
     * Segment 100 carries the app version; example: no version number and version code 45 gives
     * 100:[45], while version code 40000 or -1 gives 100:[1].
     */
    public final MaxSegmentCollection.Builder buildSegmentCollection(Context context) {
        Map<Integer, List<Integer>> segment = SdkInitializer.INSTANCE.getSegment();
        List<String> keywords = KeywordsAndUserPropertiesManager.getInstance().configKeywords(Mediation.MAX);
        MaxSegmentCollection.Builder builder = MaxSegmentCollection.builder();
        try {
            int versionNumber = AppUtils.getVersionNumber(context);
            if (versionNumber == -1) {
                int versionCode = AppUtils.getVersionCode(context);
                if (versionCode == -1 || versionCode > 32000) {
                    builder.addSegment(new MaxSegment(100, Collections.singletonList(1)));
                } else {
                    builder.addSegment(new MaxSegment(100, Collections.singletonList(Integer.valueOf(versionCode))));
                }
            } else {
                builder.addSegment(new MaxSegment(100, Collections.singletonList(Integer.valueOf(versionNumber))));
            }
            // Each configured segment id becomes a MaxSegment with its list of values.
            if (!segment.isEmpty()) {
                for (Map.Entry<Integer, List<Integer>> entry : segment.entrySet()) {
                    builder.addSegment(new MaxSegment(entry.getKey().intValue(), entry.getValue()));
                }
            }
            // Keywords of the form "key:value" become extra segments
            if (keywords != null && !keywords.isEmpty()) {
                // Example: keyword "5:2" adds segment 5 with value [2]; the first keyword with a
                // non-numeric part returns the builder with only the segments added so far.
                for (String str : keywords) {
                    String[] strArrSplit = str.split(":");
                    if (!AppUtils.isNumeric(strArrSplit[0])) {
                        return builder;
                    }
                    if (!AppUtils.isNumeric(strArrSplit[1])) {
                        return builder;
                    }
                    if (strArrSplit.length == 2) {
                        builder.addSegment(new MaxSegment(Integer.parseInt(strArrSplit[0]), Collections.singletonList(Integer.valueOf(Integer.parseInt(strArrSplit[1])))));
                    }
                }
            }
        } catch (Throwable th) {
            AdLog.debug(th.getMessage());
        }
        return builder;
    }

    public void disableAdCache(String id) {
        if (TextUtils.isEmpty(id)) {
            AdLog.warnTagged("OxAdSdk", "disableAdCache: id is null or empty");
            return;
        }
        AppLovinSdk appLovinSdk = AppLovinSdk.getInstance(AdSdkConfig.context);
        if (appLovinSdk == null) {
            AdLog.errorTagged("OxAdSdk", "disableAdCache: AppLovinSdk instance is null");
            return;
        }
        AppLovinSdkSettings settings = appLovinSdk.getSettings();
        if (settings == null) {
            AdLog.errorTagged("OxAdSdk", "disableAdCache: AppLovinSdkSettings is null");
            return;
        }
        try {
            // Reads the current comma list so the id is appended rather than replacing the ids
            // already there.
            String str = settings.getExtraParameters().get("disable_b2b_ad_unit_ids");
            if (containsAdUnitId(str, id)) {
                AdLog.debugTagged("OxAdSdk", "disableAdCache: id " + id + " is already disabled");
            } else {
                // Example: existing "a,b" and id "c" become "a,b,c".
                settings.setExtraParameter("disable_b2b_ad_unit_ids", appendAdUnitId(str, id));
                AdLog.debugTagged("OxAdSdk", "disableAdCache: successfully disabled cache for id: " + id);
            }
        } catch (Exception e) {
            AdLog.errorTagged("OxAdSdk", "disableAdCache: error disabling cache for id: " + id + ", Error: " + e);
        }
    }

    public final void applyDisabledAdUnits(Context context) {
        String cacheDisabledIds = AdSdkConfig.INSTANCE.getCacheDisabledIds();
        if (TextUtils.isEmpty(cacheDisabledIds)) {
            return;
        }
        AppLovinSdkSettings settings = AppLovinSdk.getInstance(context).getSettings();
        if (settings != null) {
            settings.setExtraParameter("disable_b2b_ad_unit_ids", cacheDisabledIds);
        }
    }

    /**
     * Pieces are trimmed before comparing, so "a, b" contains "b"; an empty list or id never
     * matches.
     */
    public final boolean containsAdUnitId(String str, String str2) {
        if (TextUtils.isEmpty(str) || TextUtils.isEmpty(str2)) {
            return false;
        }
        for (String str3 : str.split(",")) {
            if (str2.equals(str3.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * With no existing list the id alone becomes the value, which avoids a leading comma.
     */
    public final String appendAdUnitId(String str, String str2) {
        if (TextUtils.isEmpty(str)) {
            return str2;
        }
        return str + "," + str2;
    }

    @Override // com.adsdk.core.SdkComponent
    public void initialize2(Activity activity) {
        // Opens the AppLovin mediation debugger on the given activity.
        AppLovinSdk.getInstance(activity).showMediationDebugger();
    }

    @Override // com.adsdk.core.SdkComponent
    public void onErrorCode(int code) {
        // Sets the depth-user flag once the code reaches the remote threshold; nothing here ever
        // sets it back to false.
        if (code >= OxRemoteConfigHelper.getDepthUserLevel()) {
            KeywordsAndUserPropertiesManager.getInstance().setDepthUser(true);
        }
    }

    @Override // com.adsdk.core.SdkComponent
    public void onDebugModeChanged(boolean enable) {
        // Passing true mutes SDK ads and passing false unmutes them.
        AppLovinSdk.getInstance(AdSdkConfig.context).getSettings().setMuted(enable);
    }

    @Override // com.adsdk.core.SdkComponent
    public void onMessage(String userId) {
        // The received string is passed to the SDK as the user identifier.
        AppLovinSdk.getInstance(AdSdkConfig.context).setUserIdentifier(userId);
    }

    /** Reflectively reaches the AppLovin core SDK object and calls into its internals. */
    public static void disableCoreSdkDebug(Context context) {
        try {
            AppLovinSdk appLovinSdkSdkInstance = AppLovinSdk.getInstance(context);
            Field declaredField = appLovinSdkSdkInstance.getClass().getDeclaredField("coreSdk");
            declaredField.setAccessible(true);
            Object obj = declaredField.get(appLovinSdkSdkInstance);
            if (obj instanceof com.applovin.impl.sdk.j) {
                ((com.applovin.impl.sdk.j) obj).B().a(false);
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
