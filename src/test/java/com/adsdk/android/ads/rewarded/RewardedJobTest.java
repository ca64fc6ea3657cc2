/*
 * Runs the rewarded unit "main_rewarded" from SDK start through load, show, reward and close, and
 * checks the AdMob fallback and the hourly show limit. setUp clears the singletons and the StandIn
 * and MobileAds state and starts the SDK; loadMainRewarded builds the manager, stores it in the
 * field, records every callback as text and waits for the first one. show(ad) shows at the
 * "double_coins" placement and advances the main looper two seconds so the reward and close
 * callbacks are delivered. A reward is recorded as "reward", then its amount and label, so the
 * expected lists show which source paid it.
 */
package com.adsdk.android.ads.rewarded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.config.adconfig.OxAdConfigManager;
import com.adsdk.core.ConfigTestSupport;
import com.adsdk.core.HandlerHub;
import com.applovin.impl.sdk.StandIn;
import com.applovin.mediation.MaxReward;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardedAd;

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
public class RewardedJobTest {
    /**
     * Callback records in arrival order; the reward entry comes between "displayed" and "closed".
     */
    private final List<String> calls = new ArrayList<>();
    private Activity activity;
    private OxRewardedAdManager ad;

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
     * Also assigns the field, which tearDown relies on; it returns after the first callback,
     * whether that was a success or a failure.
     */
    private OxRewardedAdManager loadMainRewarded() {
        ad = OxRewardedAdManager.createAd(activity, "main_rewarded");
        ad.setAdListener(new RewardedAdListener() {
            @Override public void onAdLoaded() { calls.add("loaded"); }
            @Override public void onAdLoadFailed(String unit, String error) { calls.add("loadFailed " + error); }
            @Override public void onAdDisplayed() { calls.add("displayed"); }
            @Override public void onAdDisplayFailed(String unit, String error) { calls.add("displayFailed " + error); }
            @Override public void onAdClosed() { calls.add("closed"); }
            @Override public void onUserRewarded(AdReward reward) { calls.add("reward " + reward.getAmount() + " " + reward.getLabel()); }
        });
        ad.loadAd();
        ConfigTestSupport.await(() -> !calls.isEmpty());
        return ad;
    }

    private void show(OxRewardedAdManager ad) {
        ad.showAd(activity, "double_coins");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void loadShowRewardCloseFromStart() {
        // The MAX reward, so the expected record is "reward 5 coins".
        StandIn.reward = MaxReward.create(5, "coins");
        double ltv = OxAdSdkManager.getInstance().getLtAdValue();

        loadMainRewarded();
        assertTrue(ad.isReady());
        show(ad);

        assertEquals(Arrays.asList("loaded", "displayed", "reward 5 coins", "closed"), calls);
        // Idles the IO looper so the revenue update has run before the lifetime value is compared.
        shadowOf(HandlerHub.getInstance().getIoHandler().getLooper()).idle();
        assertEquals(ltv + 0.001, OxAdSdkManager.getInstance().getLtAdValue(), 1e-6);
    }

    @Test
    public void admobSourceServesWhenMaxFailsAndTheHourlyLimitRefusesTheNextShow() throws Exception {
        StandIn.failNextLoad = true;
        // MAX fails its next load, so the reward comes from the AdMob source's static amount and
        // type: "reward 20 gems".
        RewardedAd.fillRewardAmount = 20;
        RewardedAd.fillRewardType = "gems";
        try {
            loadMainRewarded();
            // A user watches for a while: the reload after close passes the 1 s load spacing.
            Thread.sleep(1000);
            show(ad);
            assertEquals(Arrays.asList("loaded", "displayed", "reward 20 gems", "closed"), calls);

            // The close reloaded MAX; showCountHour 1 for main_rewarded refuses the next show.
            assertTrue(ad.isReady());
            calls.clear();
            show(ad);
            // The manager is ready, but the hourly show count for this unit is already used, so
            // the show is refused with this reason and nothing else.
            assertEquals(Arrays.asList("displayFailed frequency_hourly_limit"), calls);
        } finally {
            // Restored in finally, so later tests in the process see the static reward fields with
            // these values.
            RewardedAd.fillRewardAmount = 1;
            RewardedAd.fillRewardType = "reward";
        }
    }
}
