/*
 * Runs one interstitial unit through load, show and close after the SDK starts from the bundled
 * config. It checks the revenue the shown ad adds to LTV and the show-interval rule that refuses
 * an immediate second show. Listener callbacks are recorded in calls, whose whole order is
 * compared. setUp resets config, StandIn and MobileAds state before starting the SDK, so loads see
 * a fresh ad state.
 */
package com.adsdk.android.ads.interstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.adsdk.android.ads.FullScreenAdHelperActivity;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.config.adconfig.OxAdConfigManager;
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
public class InterstitialJobTest {
    /**
     * Listener events in arrival order; failures include the unit and reason.
     */
    private final List<String> calls = new ArrayList<>();
    private Activity activity;
    private OxInterstitialAdManager ad;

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
        if (ad != null) {
            // Destroyed only if the test created a unit.
            ad.destroyAd();
        }
        OxAdConfigManager.release();
    }

    private OxInterstitialAdManager create(String unit) {
        // Kept in the field so tearDown can destroy it.
        ad = OxInterstitialAdManager.createAd(activity, unit);
        ad.setAdListener(new InterstitialAdListener() {
            @Override public void onAdLoaded() {
                calls.add("loaded");
                // The unit loaded first (max_inter_1, highest weight) pays the most, so it is shown.
                StandIn.fillRevenue = 0.0005;
            }
            @Override public void onAdLoadFailed(String unit, String error) { calls.add("loadFailed " + error); }
            @Override public void onAdDisplayed() { calls.add("displayed"); }
            @Override public void onAdDisplayFailed(String unit, String error) { calls.add("displayFailed " + unit + " " + error); }
            @Override public void onAdClosed() { calls.add("closed"); }
        });
        return ad;
    }

    private void show() {
        ad.showAd(activity, "level_end");
        // Advances the main looper by 2 s so display and close can happen; that is well under the
        // 30 s interval, so the second show still falls inside it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void loadShowCloseAndTheIntervalLimitFromStart() {
        // Revenue each loaded ad reports; the first loaded ad, the one shown, keeps 0.002 because
        // onAdLoaded lowers it only afterwards.
        StandIn.fillRevenue = 0.002;

        create("main_inter").loadAd();
        ConfigTestSupport.await(() -> !calls.isEmpty());
        assertEquals(Arrays.asList("loaded"), calls);
        assertTrue(ad.isReady());
        // The loads' revenue (the native id pays at load) is added on the IO thread before the reading.
        shadowOf(HandlerHub.getInstance().getIoHandler().getLooper()).idle();
        // LTV baseline taken after the load revenue, so the show's contribution can be measured
        // alone.
        double ltv = OxAdSdkManager.getInstance().getLtAdValue();

        show();
        // Showing starts FullScreenAdHelperActivity from the host activity.
        Intent helper = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullScreenAdHelperActivity.class.getName(), helper.getComponent().getClassName());
        assertEquals(Arrays.asList("loaded", "displayed", "closed"), calls);
        shadowOf(HandlerHub.getInstance().getIoHandler().getLooper()).idle();
        // One impression adds the shown ad's 0.002: a baseline L becomes L + 0.002.
        assertEquals(ltv + 0.002, OxAdSdkManager.getInstance().getLtAdValue(), 1e-6);

        // showInterval 30 s refuses the next show, with the reason.
        calls.clear();
        show();
        // The refusal names the unit and then the reason.
        assertEquals(Arrays.asList("displayFailed main_inter frequency_interval_limit"), calls);
    }
}
