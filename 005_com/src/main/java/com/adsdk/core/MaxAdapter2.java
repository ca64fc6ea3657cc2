/*
 * Connects the ad SDK's shared configuration to the AppLovin MAX SDK. initialize2 reads the SDK
 * key and the cache-disabled ad unit ids from AdSdkConfig. It builds targeting segments from the
 * app version, the MediationManager segments and the KeywordManager keywords, then starts the
 * AppLovin SDK. The completion callback sets the inherited state to INITIALIZED and reports MAX to
 * ConsentManager. The other overrides forward consent, mute, user id and debugger requests to the
 * AppLovin SDK, most of them through AdSdkConfig.context.
 */
package com.adsdk.core;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.adsdk.android.ads.config.AdSdkConfig;
import com.adsdk.android.ads.config.Mediation;
import com.adsdk.android.ads.util.OxRemoteConfigHelper;
import com.applovin.mediation.MaxSegment;
import com.applovin.mediation.MaxSegmentCollection;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.applovin.sdk.AppLovinSdkSettings;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class MaxAdapter2 extends MediationAdapter {
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * constructed adapter.
     */
    public static volatile MaxAdapter2 instance;

    // thread-safe singleton
    public static MaxAdapter2 getInstance() {
        if (instance == null) {
            synchronized (MaxAdapter2.class) {
                if (instance == null) {
                    instance = new MaxAdapter2();
                }
            }
        }
        return instance;
    }

    /**
     * Reads the private coreSdk field of the AppLovin instance by reflection and, when the object
     * held there has the expected type, passes false to a call on it; a missing or inaccessible
     * field is rethrown as a RuntimeException.
     */
    public static void disableVerboseLogging(Context context) {
        try {
            AppLovinSdk sdk = AppLovinSdk.getInstance(context);
            Field sdkField = sdk.getClass().getDeclaredField("coreSdk");
            sdkField.setAccessible(true);
            Object core = sdkField.get(sdk);
            if (core instanceof com.applovin.impl.sdk.j) {
                ((com.applovin.impl.sdk.j) core).D().a(false);
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public void initialize2(Context context) {
        // Calls made while a start is pending or already complete return without doing anything.
        if (state == InitState.INITIALIZING || state == InitState.INITIALIZED) return;

        // State is set before the asynchronous start, so a second call that arrives before the
        // callback is also ignored.
        state = InitState.INITIALIZING;
        Log.i("OxAdSdk", " (MAX) start initializing...");

        String applovinSdkKey = AdSdkConfig.instance.getApplovinSdkKey();
        // A null or empty key throws, and state is left at INITIALIZING, so later calls return at
        // the guard above.
        if (TextUtils.isEmpty(applovinSdkKey)) {
            throw new IllegalStateException("Max's Appkey is empty, please configure it in the AndroidManifest.xml");
        }

        // The cache-disabled ids are copied into a fresh list, which becomes the ad unit ids of
        // the init configuration.
        List<String> list = new ArrayList<>(AdSdkConfig.instance.getCacheDisabledIds());
        MaxSegmentCollection.Builder maxBuilder = buildSegmentCollection(context);
        AppLovinSdkInitializationConfiguration config = AppLovinSdkInitializationConfiguration
                .builder(applovinSdkKey)
                .setMediationProvider("max")
                .setAdUnitIds(list)
                .setSegmentCollection(maxBuilder.build())
                .build();

        // This callback runs when AppLovin finishes; only then does isInitialized report true and
        // ConsentManager learn that the mediation is MAX.
        AppLovinSdk.getInstance(context).initialize(config, sdkConfiguration -> {
            state = InitState.INITIALIZED;
            Log.i("OxAdSdk", " (MAX) initialize completed.");
            ConsentManager.instance.setMediation(Mediation.MAX);
        });

        // Runs right after the initialize call is issued, without waiting for its callback.
        applyB2bDisableIds(context);
    }

    @Override
    public void showDebugger(Activity activity) {
        AppLovinSdk.getInstance(activity).showMediationDebugger();
    }

    @Override
    public void setUserConsent(boolean consent) {
        AppLovinPrivacySettings.setHasUserConsent(consent, AdSdkConfig.context);
    }

    @Override
    public void setMuted2(boolean muted) {
        AppLovinSdk.getInstance(AdSdkConfig.context).getSettings().setMuted(muted);
    }

    @Override
    public void updateUserLevel(int level) {
        // Only raises the deep-user flag; with a threshold of 10, level 10 sets it, level 9 does
        // nothing, and no level ever clears it.
        if (level >= OxRemoteConfigHelper.getDepthUserLevel()) {
            KeywordManager.getInstance().setDeepUser(true);
        }
    }

    @Override
    public void setUserId(String userId) {
        AppLovinSdk.getInstance(AdSdkConfig.context).getSettings().setUserIdentifier(userId);
    }

    /**
     * Passes the cache-disabled ids string to AppLovin as the disable_b2b_ad_unit_ids extra
     * parameter; a null or empty string adds nothing.
     */
    public final void applyB2bDisableIds(Context context) {
        String ids = AdSdkConfig.instance.getCacheDisabledIdsString();
        if (TextUtils.isEmpty(ids)) return;

        AppLovinSdkSettings settings = AppLovinSdk.getInstance(context).getSettings();
        if (settings != null) {
            settings.setExtraParameter("disable_b2b_ad_unit_ids", ids);
        }
    }

    /**
     * Builds segments in three passes: the app version under key 100, then every MediationManager
     * segment as given, then each numeric key:value keyword. Any Throwable is logged, and the
     * builder comes back holding only the segments added before the failure.
     */
    public final MaxSegmentCollection.Builder buildSegmentCollection(Context context) {

        Map<Integer, List<Integer>> segments = MediationManager.instance.getSegments();
        List<String> keywords = KeywordManager.getInstance().getKeywordsFor(Mediation.MAX);
        MaxSegmentCollection.Builder maxSegmentCollection = MaxSegmentCollection.builder();

        try {
            // 앱버전
            int versionNumber = SdkUtils.getVersionNumber(context);
            // Falls back from the version number to the version code, and then to 1 when the code
            // is missing or above 32000. For example, number -1 with code 45 gives segment 100 =
            // [45], while code 40000 gives [1].
            if (versionNumber == -1) {
                int versionCode = SdkUtils.getVersionCode(context);
                if (versionCode != -1 && versionCode <= 32000) {
                    maxSegmentCollection.addSegment(new MaxSegment(100, Collections.singletonList(versionCode)));
                } else {
                    maxSegmentCollection.addSegment(new MaxSegment(100, Collections.singletonList(1)));
                }
            } else {
                maxSegmentCollection.addSegment(new MaxSegment(100, Collections.singletonList(versionNumber)));
            }

            if (!segments.isEmpty()) {
                Iterator<Entry<Integer, List<Integer>>> iterator = segments.entrySet().iterator();

                while (iterator.hasNext()) {
                    Entry<Integer, List<Integer>> entry = iterator.next();
                    Integer segmentKey = (Integer) entry.getKey();
                    List<Integer> segmentValues = (List) entry.getValue();
                    maxSegmentCollection.addSegment(new MaxSegment(segmentKey, segmentValues));
                }
            }

            if (keywords != null && !keywords.isEmpty()) {
                Iterator<String> keywordIterator = keywords.iterator();

                while (keywordIterator.hasNext()) {
                    String keyword = (String) keywordIterator.next();
                    // Each keyword is read as key:value, so "5:2" adds segment 5 = [2]. The first
                    // keyword whose key or value is not numeric ends the loop, and the keywords
                    // after it are skipped.
                    String[] split = keyword.split(":");
                    if (!SdkUtils.isNumeric(split[0])) {
                        break;
                    }

                    if (!SdkUtils.isNumeric(split[1])) {
                        break;
                    }

                    if (split.length == 2) {
                        maxSegmentCollection.addSegment(new MaxSegment(Integer.parseInt(split[0]), Collections.singletonList(Integer.parseInt(split[1]))));
                    }
                }
            }
        } catch (Throwable throwable) {
            Log.e("OxAdSdk", " (MAX) building segments failed", throwable);
        }

        return maxSegmentCollection;
    }
}
