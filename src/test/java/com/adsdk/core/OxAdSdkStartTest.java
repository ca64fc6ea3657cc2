/*
 * Drives the SDK's public start path through OxAdSdkManager under Robolectric. It checks what
 * follows from a start: the listener outcome, which platforms and components come up, session
 * bookkeeping, and how host settings reach the AppLovin SDK. Every test goes through start, which
 * blocks until the initialization listener has reported, so assertions run only after the
 * asynchronous start is done. The heard list is shared by the start listener and the ad listeners,
 * so it is cleared before each new outcome is awaited. Consent state is reset before every test so
 * one test's consent does not carry into the next.
 */
package com.adsdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;

import com.adsdk.android.ads.OnSdkInitializationListener;
import com.adsdk.android.ads.OxAdSdkInitOptions;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.config.PrilaRenConfiguration;
import com.adsdk.android.ads.interstitial.InterstitialAdListener;
import com.adsdk.android.ads.interstitial.OxInterstitialAdManager;
import com.applovin.impl.sdk.StandIn;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkSettings;
import com.google.android.gms.ads.MobileAds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The start a host app makes, and the SDK settings it hands to the chosen platform. */
@RunWith(RobolectricTestRunner.class)
public class OxAdSdkStartTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Callbacks in arrival order. start waits only until this list is non-empty, so it must be
     * empty or cleared before any start or load whose outcome a test awaits.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ConsentTestSupport.reset();
    }

    /**
     * Builds init options for appId with a listener that records "complete" or "failed: " plus the
     * message, then blocks until one outcome arrives. The returned manager comes from getInstance,
     * so every test works on what getInstance hands out rather than a fresh object.
     */
    private OxAdSdkManager start(Context context, String appId) {
        OxAdSdkManager sdk = OxAdSdkManager.getInstance();
        sdk.initialize(context, new OxAdSdkInitOptions.Builder(appId)
                .setInitializationListener(new OnSdkInitializationListener() {
                    @Override public void onInitializationComplete() { heard.add("complete"); }
                    @Override public void onInitializationFailed(String msg) { heard.add("failed: " + msg); }
                }).build());
        ConfigTestSupport.await(() -> !heard.isEmpty());
        return sdk;
    }

    @Test
    public void startCompletesOnTheShippedConfigAndStartsThePlatformsAndComponents() {
        OxAdSdkManager sdk = start(app, "app");

        assertEquals(List.of("complete"), heard);
        assertTrue(sdk.isSdkInitialed());
        // The shipped config picks "max", and the AppLovin initialization configuration carries
        // that provider together with the SDK key from the same config.
        assertEquals("max", sdk.getMediationPlatform(app));
        assertEquals("max", AppLovinSdk.getInstance(app).getInitializationConfiguration().getMediationProvider());
        assertEquals("max-demo-sdk-key", AppLovinSdk.getInstance(app).getInitializationConfiguration().getSdkKey());
        // The config's full-screen units also use AdMob, so it starts too.
        assertNotNull(MobileAds.getInitializationStatus());
        assertTrue(sdk.areSdkInitialized(java.util.Set.of("max", "admob")));
        // Start assigns a positive session id, and the count the manager reports equals what was
        // persisted under "session_count", so the counter is written to preferences during start.
        assertTrue(sdk.getSessionID() > 0);
        assertEquals(sdk.getSessionCount(), SdkPreferences.getInstance().prefs.getInt("session_count", 0));

        // Connectivity watching started with the components: a lost network reaches a listener.
        List<Boolean> connected = new ArrayList<>();
        // The broadcast carries EXTRA_NO_CONNECTIVITY true. Only the last value heard is checked,
        // so any value delivered before the broadcast does not affect the result.
        ConnectivityHub.getInstance().addListener(connected::add);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        ConfigTestSupport.await(() -> !connected.isEmpty());
        assertFalse(connected.get(connected.size() - 1));
    }

    /** A host whose bundled ad config is not JSON. */
    public static class BrokenConfigHost extends Activity {
        private Context appContext;

        @Override
        public Context getApplicationContext() {
            if (appContext == null) {
                appContext = new ContextWrapper(super.getApplicationContext()) {
                    private final AssetManager assets = brokenAssets();

                    @Override public Context getApplicationContext() { return this; }
                    @Override public AssetManager getAssets() { return assets; }
                };
            }
            return appContext;
        }

        /**
         * Writes a zip with a single assets/ad_sdk_config entry and opens it through
         * AssetManager's no-arg constructor and addAssetPath, both reached by reflection. Any
         * failure becomes an AssertionError, so the test stops instead of running against the real
         * assets.
         */
        private static AssetManager brokenAssets() {
            try {
                File apk = File.createTempFile("broken-config", ".apk");
                try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
                    zip.putNextEntry(new ZipEntry("assets/ad_sdk_config"));
                    // The JSON ends right after "default":, so it can never parse.
                    zip.write("{\"version\": 3, \"default\": ".getBytes());
                }
                AssetManager assets = AssetManager.class.getConstructor().newInstance();
                AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
                return assets;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void startFailsWithoutAnAppIdOrOnAConfigThatDoesNotParse() {
        // An empty appId is refused before any config is read, and the message names the missing
        // appId.
        start(app, "");
        assertEquals(List.of("failed: OxAdSdk appId is required"), heard);

        heard.clear();
        // heard was cleared, so the wait sees only this start's outcome. The message says every
        // cache level failed, so no level supplied a usable config for this host.
        start(Robolectric.buildActivity(BrokenConfigHost.class).setup().get(), "app");
        assertEquals(List.of("failed: Failed to load config from all cache levels"), heard);
        assertFalse(OxAdSdkManager.getInstance().isSdkInitialed());
    }

    @Test
    public void settingsReachTheChosenPlatform() {
        // Set before start so the configuration read afterwards reports the consent dialog as
        // APPLIES and shouldShowConsentDialog as true.
        StandIn.consentFlowUserGeography = AppLovinSdkConfiguration.ConsentFlowUserGeography.GDPR;
        OxAdSdkManager sdk = start(app, "app");
        AppLovinSdk appLovin = AppLovinSdk.getInstance(app);
        AppLovinSdkSettings settings = appLovin.getSettings();

        sdk.enableDebug(true);
        sdk.setMute(app, true);
        sdk.setUserId(app, "user-7");
        sdk.setExtraParameter(app, "key", "value");
        sdk.setHasUserConsent(true, app);
        sdk.showMediationDebugger(Robolectric.buildActivity(Activity.class).setup().get());
        sdk.setOxExtraParameter("prilaren_ddl", "campaign");
        sdk.setDeepLinkUrl("https://example.com/open?source=ad");

        // Each setting is checked on both sides: the manager's own getter and the AppLovin
        // settings or privacy state it forwards to.
        assertTrue(sdk.isDebugEnabled() && settings.isVerboseLoggingEnabled());
        assertTrue(sdk.getMute() && settings.isMuted());
        assertEquals("user-7", sdk.getUserId());
        assertEquals("user-7", settings.getUserIdentifier());
        assertEquals("value", settings.getExtraParameters().get("key"));
        assertTrue(AppLovinPrivacySettings.hasUserConsent(app));
        // One showMediationDebugger call gives a count of exactly 1.
        assertEquals(1, appLovin.mediationDebuggerShows);
        assertEquals(PrilaRenConfiguration.ConsentDialogState.APPLIES, sdk.getSdkConfiguration().getConsentDialogState());
        assertTrue(sdk.shouldShowConsentDialog());
        assertEquals("campaign", sdk.getOxExtraParameter().get("prilaren_ddl"));
        assertEquals("https://example.com/open?source=ad", sdk.getDeepLinkUrl());
    }

    @Test
    public void aDeepLinkForTheDevicesCampaignHoldsInterstitialsBackBelowItsLevel() {
        OxAdSdkManager sdk = start(app, "app");
        // In debug mode the device reports the campaign "PrilaRenCampaign".
        sdk.enableDebug(true);
        // inter_level=5 in the link holds interstitials back while the game level is below 5.
        sdk.setDeepLinkUrl("https://example.com/open?campaign=PrilaRenCampaign&inter_level=5");

        OxInterstitialAdManager ad = OxInterstitialAdManager.createAd(
                Robolectric.buildActivity(Activity.class).setup().get(), "main_inter");
        ad.setAdListener(new InterstitialAdListener() {
            @Override public void onAdLoaded() { heard.add("loaded"); }
            @Override public void onAdLoadFailed(String unit, String error) { heard.add(unit + " " + error); }
        });
        // Cleared because the start outcome is still in heard, and the wait below would otherwise
        // return at once.
        heard.clear();
        ad.loadAd();
        ConfigTestSupport.await(() -> !heard.isEmpty());
        // The first load is refused with "URL restrict", because the game level has not yet been
        // raised to 5.
        assertEquals(List.of("main_inter URL restrict"), heard);

        heard.clear();
        // Level 5 equals inter_level, so the hold lifts: the same ad object now loads.
        sdk.setGameLevel(app, 5);
        ad.loadAd();
        ConfigTestSupport.await(() -> !heard.isEmpty());
        // Called only after the outcome arrives, so the loaded ad is released before the
        // assertion.
        ad.destroyAd();
        assertEquals(List.of("loaded"), heard);
    }
}
