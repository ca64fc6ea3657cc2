/*
 * Exercises the paths where full-screen managers fail or refuse: load failures from every source,
 * silent retry, and the refusal reasons a show can give. setUp resets the SDK and the StandIn and
 * MobileAds state and starts the SDK; every manager a test creates goes into helpers, so tearDown
 * destroys all of them. Callbacks are stored as text with unit and reason, so the expected lists
 * show each reason word for word.
 */
package com.adsdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.adsdk.android.ads.config.adconfig.OxAdConfigManager;
import com.adsdk.android.ads.interstitial.InterstitialAdListener;
import com.adsdk.android.ads.interstitial.OxInterstitialAdManager;
import com.adsdk.android.ads.openads.OpenAdsListener;
import com.adsdk.android.ads.openads.OxOpenAdsManager;
import com.applovin.impl.sdk.StandIn;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Load-failure, retry and show-refusal paths of the full-screen managers (AdHelper, AdLoadManager). */
@RunWith(RobolectricTestRunner.class)
public class FullScreenAdRulesTest {
    private final List<String> calls = new ArrayList<>();
    /**
     * tearDown destroys every manager added here, even when a test fails part way.
     */
    private final List<AdHelper> helpers = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        ConfigTestSupport.reset();
        StandIn.reset();
        MobileAds.resetStandIn();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConfigTestSupport.startSdk();
    }

    @After
    public void tearDown() {
        for (AdHelper helper : helpers) {
            helper.destroyAd();
        }
        // Reset again so a load error set by a test cannot reach the next one.
        MobileAds.resetStandIn();
        OxAdConfigManager.release();
    }

    private static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void failureOfEverySourceReachesTheHostOnceAndTheRetryRefillsSilently() throws Exception {
        // MAX and AdMob both fail, so every source of "main_open" fails.
        StandIn.failNextLoad = true;
        MobileAds.loadErrorToReport = new LoadAdError(3, "No fill.", "com.google.android.gms.ads", null);
        OxOpenAdsManager open = OxOpenAdsManager.createAd(activity, "main_open");
        helpers.add(open);
        open.setAdListener(new OpenAdsListener() {
            @Override public void onAdLoaded() { calls.add("loaded"); }
            @Override public void onAdLoadFailed(String unit, String error) { calls.add("loadFailed " + unit + " " + error); }
        });
        open.loadAd();
        ConfigTestSupport.await(() -> !calls.isEmpty());
        // One more second of looper time, still short of the first retry, to show that no second
        // failure is reported.
        idle(1);
        assertEquals(1, calls.size());
        assertTrue(calls.get(0).startsWith("loadFailed"));
        assertFalse(open.isReady());

        MobileAds.loadErrorToReport = null;
        Thread.sleep(1000); // real time between loads (1 s load spacing)
        idle(3);            // first retry after 2^1 s
        assertTrue(open.isReady());
        // The retry filled the ad without a second callback: the host heard only the first
        // failure.
        assertEquals(1, calls.size());
    }

    @Test
    public void showsAreRefusedWithTheReasonTheCodeGives() {
        // A unit name with no config entry; its load fails with the empty-configuration message.
        OxInterstitialAdManager unknown = OxInterstitialAdManager.createAd(activity, "no_such_unit");
        OxInterstitialAdManager inter = OxInterstitialAdManager.createAd(activity, "main_inter");
        helpers.add(unknown);
        helpers.add(inter);
        InterstitialAdListener recorder = new InterstitialAdListener() {
            // The unit loaded first (MAX max_inter_1) pays the most, so it is the one shown.
            @Override public void onAdLoaded() { calls.add("loaded"); StandIn.fillRevenue = 0.0005; }
            @Override public void onAdLoadFailed(String unit, String error) { calls.add("loadFailed " + error); }
            @Override public void onAdDisplayed() { calls.add("displayed"); }
            @Override public void onAdDisplayFailed(String unit, String error) { calls.add("displayFailed " + unit + " " + error); }
        };
        unknown.setAdListener(recorder);
        inter.setAdListener(recorder);

        unknown.loadAd();
        idle(1);
        // Not loaded yet: refused, and the refusal starts a load that the host hears.
        StandIn.fillRevenue = 0.002;
        // Showing before any load is refused with "Ad Not Ready" and starts a load, whose "loaded"
        // is recorded after the refusal.
        inter.showAd(activity, "level_end");
        ConfigTestSupport.await(() -> calls.contains("loaded"));
        assertEquals(Arrays.asList("loadFailed The configuration for this AdUnitName is empty",
                "displayFailed main_inter Ad Not Ready", "loaded"), calls);

        calls.clear();
        // The next show fails with "Display failed".
        StandIn.failNextShow = true;
        inter.showAd(activity, "level_end");
        idle(2);
        Activity finished = Robolectric.buildActivity(Activity.class).setup().get();
        finished.finish();
        // A finished Activity is refused with "Activity is invalid"; no idle follows, so this
        // refusal is reported before the call returns.
        inter.showAd(finished, "level_end");
        assertEquals(Arrays.asList("displayFailed main_inter Display failed",
                "displayFailed main_inter Activity is invalid"), calls);
    }
}
