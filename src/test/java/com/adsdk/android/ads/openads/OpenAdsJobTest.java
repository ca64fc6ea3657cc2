/*
 * Runs the app-open ad unit "main_open" from SDK start through load, show and close, and checks
 * what else follows: the lifetime ad value grows, the AdMob source serves when MAX fails, and an
 * interstitial close blocks the next app-open show through a shared interval group. setUp resets
 * the singletons and the StandIn and MobileAds state and starts the SDK; loadMainOpen creates the
 * manager, records its callbacks and waits for the first one. show then advances the main looper
 * two seconds so the display and close callbacks run. tearDown dereferences the ad field, so every
 * test has to call loadMainOpen first.
 */
package com.adsdk.android.ads.openads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.config.adconfig.OxAdConfigManager;
import com.adsdk.android.ads.interstitial.InterstitialAdListener;
import com.adsdk.android.ads.interstitial.OxInterstitialAdManager;
import com.adsdk.core.ConfigTestSupport;
import com.adsdk.core.HandlerHub;
import com.applovin.impl.sdk.StandIn;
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

@RunWith(RobolectricTestRunner.class)
public class OpenAdsJobTest {
    /**
     * Callback names in arrival order; the failure callbacks append their error string.
     */
    private final List<String> calls = new ArrayList<>();
    private Activity activity;
    private OxOpenAdsManager ad;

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
        ad.destroyAd();
        OxAdConfigManager.release();
    }

    /**
     * Returns after the first callback of any kind, so the caller must check whether it was
     * "loaded".
     */
    private void loadMainOpen() {
        ad = OxOpenAdsManager.createAd(activity, "main_open");
        ad.setAdListener(new OpenAdsListener() {
            @Override public void onAdLoaded() { calls.add("loaded"); }
            @Override public void onAdLoadFailed(String unit, String error) { calls.add("loadFailed " + error); }
            @Override public void onAdDisplayed() { calls.add("displayed"); }
            @Override public void onAdDisplayFailed(String unit, String error) { calls.add("displayFailed " + error); }
            @Override public void onAdClosed() { calls.add("closed"); }
        });
        ad.loadAd();
        ConfigTestSupport.await(() -> !calls.isEmpty());
    }

    /**
     * idleFor moves the main looper's clock forward two seconds, which runs the delayed display
     * and close steps before the test reads calls.
     */
    private void show() {
        ad.showAd(activity, "splash");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void loadShowCloseFromStart() {
        loadMainOpen();
        assertTrue(ad.isReady());
        // The value is read before the show, so the later assertion can check the increase from
        // this one show.
        double ltv = OxAdSdkManager.getInstance().getLtAdValue();
        show();
        assertEquals(Arrays.asList("loaded", "displayed", "closed"), calls);
        // The revenue update runs on the IO handler's looper, so that looper is idled before the
        // value is read.
        shadowOf(HandlerHub.getInstance().getIoHandler().getLooper()).idle();
        // Expects an increase of exactly 0.001, within a tolerance of 1e-6.
        assertEquals(ltv + 0.001, OxAdSdkManager.getInstance().getLtAdValue(), 1e-6);
    }

    @Test
    public void admobSourceServesWhenMaxFailsAndAnInterstitialCloseBlocksTheNextShow() throws Exception {
        // MAX fails its next load, so the ad that loads and shows comes from the AdMob source.
        StandIn.failNextLoad = true;
        loadMainOpen();
        Thread.sleep(1000); // the reload after close passes the 1 s load spacing
        show();
        assertEquals(Arrays.asList("loaded", "displayed", "closed"), calls);
        // Ready again after close because closing started a reload.
        assertTrue(ad.isReady());

        // Interstitial units (intervalType 1, group 1) hold app-open ads (type 2, group 1) for 60 s.
        OxInterstitialAdManager inter = OxInterstitialAdManager.createAd(activity, "main_inter");
        List<String> interCalls = new ArrayList<>();
        StandIn.fillRevenue = 0.002; // the MAX interstitial loaded first is shown
        inter.setAdListener(new InterstitialAdListener() {
            // Units that load after the first pay less, so the first interstitial, filled at
            // 0.002, is the one shown.
            @Override public void onAdLoaded() { interCalls.add("loaded"); StandIn.fillRevenue = 0.0005; }
            @Override public void onAdClosed() { interCalls.add("closed"); }
        });
        inter.loadAd();
        ConfigTestSupport.await(() -> !interCalls.isEmpty());
        inter.showAd(activity, "level_end");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Arrays.asList("loaded", "closed"), interCalls);
        // Destroyed here because tearDown only destroys the app-open manager.
        inter.destroyAd();

        // Cleared so the list holds only the refusal of the next show.
        calls.clear();
        show();
        assertEquals(Arrays.asList("displayFailed global_interval_limit"), calls);
    }
}
