/*
 * Starts the SDK the way an app with plugin modules does, and checks what reaches outside it: the
 * host AdEventCallback, a Firebase analytics service, a revenue service and an Adjust attribution
 * service. Creating the TestPlugins content provider fills the PluginRegistry before initialize
 * runs. The services and the host callback write into static lists that startSdk clears, so each
 * test begins with empty records. Work is queued on the main looper and on the IO handler's
 * looper, and idle drains both so that assertions see finished work.
 */
package com.adsdk.android.ads.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.android.ads.AdEventCallback;
import com.adsdk.android.ads.OxAdSdkInitOptions;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.plugin.AdjustService;
import com.adsdk.android.ads.plugin.DiscoveryService;
import com.adsdk.android.ads.plugin.FirebaseAnalyticsService;
import com.adsdk.android.ads.plugin.PluginInitializerProvider;
import com.adsdk.android.ads.plugin.PluginRegistry;
import com.adsdk.android.ads.util.KeywordsAndUserPropertiesManager;
import com.adsdk.core.AdEventParams;
import com.adsdk.core.AdEvents;
import com.adsdk.core.AdLtvTracker;
import com.adsdk.core.HandlerHub;
import com.adsdk.core.IdConfig;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.nativeAds.MaxNativeAd;
import com.applovin.sdk.AppLovinSdkUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Events, revenue/LTV and keywords, each run from the program's start with analytics plugins
 * registered the way a plugin module does it: a PluginInitializerProvider subclass.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsAndLtvTest {

    /** What the fake plugins heard: "name|key=value" lines. */
    static final List<String> firebaseEvents = new ArrayList<>();
    /**
     * key=value strings from setUserProperty, in call order.
     */
    static final List<String> userProperties = new ArrayList<>();
    /**
     * Revenue bundles passed to logMaxImpressionRevenue, one per impression, in order.
     */
    static final List<Bundle> maxRevenues = new ArrayList<>();

    /** The plugin module's provider: registers Firebase, Discovery and Adjust services. */
    public static class TestPlugins extends PluginInitializerProvider {
        /**
         * Registers all three services; startSdk creates this provider before initialize, so they
         * are in the registry when the SDK starts.
         */
        @Override
        public void registerPlugins() {
            PluginRegistry.registerFirebaseAnalyticsService(new FirebaseAnalyticsService() {
                @Override public void trackEvent(@Nullable Context context, @NonNull String token, @Nullable Bundle params) {
                    // Only the event token is kept and params are ignored, so Firebase checks can
                    // test names only.
                    firebaseEvents.add(token);
                }
                @Override public void setUserProperty(@Nullable Context context, @Nullable String key, @Nullable String value) {
                    userProperties.add(key + "=" + value);
                }
                @Override public void logFirebaseAdImp(@Nullable Context context, @Nullable Bundle bundle) { }
                @NonNull @Override public String getFirebaseId(@Nullable Context context) { return "fid"; }
            });
            PluginRegistry.registerDiscoveryService(new DiscoveryService() {
                @Override public void logMaxImpressionRevenue(@Nullable Context context, @Nullable Bundle bundle) {
                    // Keeps the whole bundle so tests can read the unit id, revenue and placement
                    // name it carries.
                    maxRevenues.add(bundle);
                }
                @Override public void logAdmobImpressionRevenue(@Nullable Context context, @Nullable Bundle bundle) { }
            });
            PluginRegistry.registerAdjustService(new AdjustService() {
                @Override public void trackEvent(@NonNull String token, @Nullable Bundle params) { }
                @Override public void trackAdRevenue(@NonNull String source, @Nullable Bundle params) { }
                // Fixed attribution answers, which the keywords test expects to see as channel,
                // campaign and adjust_id.
                @Nullable @Override public String getNetworkByAttribution() { return "facebook"; }
                @Nullable @Override public String getCampaignByAttribution() { return "summer"; }
                @Nullable @Override public String getAdidByAttribution() { return "adid-1"; }
            });
        }
    }

    /** The host app's callback. */
    static final List<String> hostEvents = new ArrayList<>();
    /**
     * Properties bundles, index-aligned with hostEvents.
     */
    static final List<Bundle> hostBundles = new ArrayList<>();

    @Before
    public void startSdk() {
        firebaseEvents.clear();
        userProperties.clear();
        maxRevenues.clear();
        hostEvents.clear();
        hostBundles.clear();
        // Creating the provider registers the plugins; it has to come before initialize.
        Robolectric.buildContentProvider(TestPlugins.class).create();
        // The callback is set before initialize, so it is already in place when the SDK starts
        // tracking.
        OxAdSdkManager.getInstance().setAdEventCallback(new AdEventCallback() {
            @Override public void onTrackEvent(@NonNull String eventName, @Nullable Bundle properties) {
                hostEvents.add(eventName);
                hostBundles.add(properties);
            }
            @Override public int getDayCountSinceInstall() { return 3; }
        });
        OxAdSdkManager.getInstance().initialize(RuntimeEnvironment.getApplication(),
                new OxAdSdkInitOptions.Builder("app").build());
        // Drains the work initialize queued, so each test starts from a finished start.
        idle();
    }

    /**
     * Drains main, then IO, then main again, so that work posted from main to IO and results
     * posted back from IO to main both finish; one pass over a single looper would leave the
     * other's tasks pending.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(HandlerHub.getInstance().getIoHandler().getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void trackEventReachesHostCallbackAndFirebasePlugin() {
        Bundle params = new Bundle();
        params.putInt("level", 7);
        OxAdSdkManager.getInstance().trackEvent("Level_Up", params);
        idle();

        // The event is found by its index because the SDK may send events of its own to the host
        // too.
        int at = hostEvents.indexOf("Level_Up");
        assertTrue("host heard " + hostEvents, at >= 0);
        Bundle heard = hostBundles.get(at);
        assertEquals(7, heard.getInt("level"));
        // Common info added on the way.
        assertEquals(OxAdSdkManager.getInstance().getSessionID(), heard.getLong("Session_ID"));
        assertTrue(heard.containsKey("NetworkState"));
        assertTrue("firebase heard " + firebaseEvents, firebaseEvents.contains("Level_Up"));
    }

    @Test
    public void revenueAddsUpAndLtvPropertyFiresAtTheNextStep() {
        // LTV is read first and compared as a difference, since revenue from earlier work may
        // already be stored.
        double before = OxAdSdkManager.getInstance().getLtAdValue();
        IdConfig unit = new IdConfig();
        unit.setAdId("inter-unit-1");
        AdEventParams params = new AdEventParams(unit, "level_end", "inter", System.currentTimeMillis());

        // The MAX revenue listener of an interstitial, twice 0.06.
        AdEvents.trackMaxAdRevenue(maxAd("inter-unit-1", 0.06), params);
        // Idling after each call puts the first impression's revenue in the total before the
        // second one arrives.
        idle();
        AdEvents.trackMaxAdRevenue(maxAd("inter-unit-1", 0.06), params);
        idle();

        double ltv = OxAdSdkManager.getInstance().getLtAdValue();
        // 0.06 + 0.06 = 0.12 on top of the starting value; the 1e-5 tolerance absorbs
        // floating-point addition.
        assertEquals(before + 0.12, ltv, 1e-5);
        // Each impression reached the revenue plugin with its unit and value.
        assertEquals(2, maxRevenues.size());
        // Index 1 is the second impression, so both calls reached the plugin with the same unit.
        assertEquals("inter-unit-1", maxRevenues.get(1).getString("adUnitIdentifier"));
        assertEquals(0.06, maxRevenues.get(1).getDouble("revenue"), 1e-9);
        assertEquals("level_end", maxRevenues.get(1).getString("AdUnitName"));
        // The lt_ad_value user property follows the truncated LTV step ("0.1" for 0.12 from 0).
        assertTrue("properties " + userProperties,
                userProperties.contains("lt_ad_value=" + AdLtvTracker.formatLtv(ltv)));
    }

    @Test
    public void keywordsTakeChannelAndCampaignFromAdjustAttribution() throws Exception {
        KeywordsAndUserPropertiesManager keywords = KeywordsAndUserPropertiesManager.getInstance();
        // configApplovinKeywords builds the keywords and stores them as JSON in the preferences
        // file read below.
        assertNotNull(keywords.configApplovinKeywords());

        String json = OxAdSdkManager.getInstance().getContext()
                .getSharedPreferences("PrilaRen_keywords_and_user_properties", Context.MODE_PRIVATE)
                .getString("keywords_json", null);
        assertNotNull(json);
        JSONObject stored = new JSONObject(json);
        // channel and campaign come from the Adjust service's getNetworkByAttribution and
        // getCampaignByAttribution.
        assertEquals("facebook", stored.getString("channel"));
        assertEquals("summer", stored.getString("campaign"));
        // The formatted campaign of "summer" comes back unchanged.
        assertEquals("summer", keywords.getFormattedCampaign());

        // A Firebase event with user properties first hands the Adjust id on as a user property.
        OxFirebaseEventTracker.getInstance().logEventWithUserProperties("Ad_Revenue_Check", new Bundle());
        assertTrue(userProperties.contains("adjust_id=adid-1"));
        assertTrue(firebaseEvents.contains("Ad_Revenue_Check"));
    }

    /**
     * An interstitial MaxAd with a fixed network, creative and placement; only the unit id and
     * revenue vary per call, and size, waterfall and native ad are null.
     */
    private static MaxAd maxAd(String unitId, double revenue) {
        return new MaxAd() {
            @Override public String getAdUnitId() { return unitId; }
            @Override public MaxAdFormat getFormat() { return MaxAdFormat.INTERSTITIAL; }
            @Override public AppLovinSdkUtils.Size getSize() { return null; }
            @Override public String getNetworkName() { return "AppLovin"; }
            @Override public String getNetworkPlacement() { return "np"; }
            @Override public String getCreativeId() { return "c1"; }
            @Override public String getPlacement() { return "level_end"; }
            @Override public double getRevenue() { return revenue; }
            @Override public MaxAdWaterfallInfo getWaterfall() { return null; }
            @Override public MaxNativeAd getNativeAd() { return null; }
        };
    }
}
