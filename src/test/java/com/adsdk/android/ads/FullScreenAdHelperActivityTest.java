/*
 * Robolectric tests for FullScreenAdHelperActivity. The first drives a real interstitial show from
 * a remote config with one MAX id. It checks that the helper started by the show finishes once the
 * ad reports display and close. The second drives the is_finish extra directly, both at creation
 * and through new intents. It also checks that an unrelated broadcast and is_finish false leave
 * the screen open, and that destroy drops the receiver.
 */
package com.adsdk.android.ads;

import static com.adsdk.core.ConfigTestSupport.await;
import static com.adsdk.core.ConfigTestSupport.map;
import static com.adsdk.core.ConfigTestSupport.setRemote;
import static com.adsdk.core.ConfigTestSupport.startSdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.adsdk.android.ads.config.adconfig.OxAdConfigManager;
import com.adsdk.android.ads.interstitial.InterstitialAdListener;
import com.adsdk.android.ads.interstitial.OxInterstitialAdManager;
import com.adsdk.core.ConfigTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The helper screen an interstitial show puts under the ad, closed again when the ad reports back. */
@RunWith(RobolectricTestRunner.class)
public class FullScreenAdHelperActivityTest {

    /**
     * Listener callbacks in order; they are compared as a whole list, so both order and count are
     * checked.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        // Each test starts from a reset config state, and tearDown releases the config manager the
        // test built.
        ConfigTestSupport.reset();
    }

    @After
    public void tearDown() {
        OxAdConfigManager.release();
    }

    @Test
    public void anInterstitialShowStartsTheHelperScreenAndTheAdsDisplayFinishesIt() {
        // A version 5 config whose main_inter holds a single MAX interstitial id, so the load has
        // only that one id to try.
        setRemote(map("ADSDK_Config", "{\"version\":5,\"default\":{\"interstitial\":{\"main_inter\":{\"ids\":["
                + "{\"adType\":\"interstitial\",\"id\":\"max_inter_1\",\"mediation\":\"max\"}]}}}}"));
        startSdk();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        OxInterstitialAdManager inter = OxInterstitialAdManager.createAd(game, "main_inter");
        inter.setAdListener(new InterstitialAdListener() {
            @Override public void onAdDisplayed() { events.add("displayed"); }
            @Override public void onAdClosed() { events.add("closed"); }
        });
        inter.loadAd();
        await(inter::isReady);

        inter.showAd(game, "level_end");
        // Robolectric records the started intent instead of launching it, so the test builds the
        // helper itself from that intent.
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(FullScreenAdHelperActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<FullScreenAdHelperActivity> helper =
                Robolectric.buildActivity(FullScreenAdHelperActivity.class, started).setup();
        // Right after setup the helper stays open, because the ad has not reported yet.
        assertFalse(helper.get().isFinishing());
        // Running one second of main-looper time lets the ad report display and close, which
        // finishes the helper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(helper.get().isFinishing());
        assertEquals(Arrays.asList("displayed", "closed"), events);
        inter.destroyAd();
    }

    @Test
    public void isFinishAtStartOrOnAReStartFinishesItAndOtherBroadcastsDoNot() {
        // is_finish true at creation finishes the screen at once.
        FullScreenAdHelperActivity finished = Robolectric.buildActivity(FullScreenAdHelperActivity.class,
                new Intent().putExtra("is_finish", true)).setup().get();
        assertTrue(finished.isFinishing());

        ActivityController<FullScreenAdHelperActivity> helper =
                Robolectric.buildActivity(FullScreenAdHelperActivity.class, new Intent().putExtra("tag", "t")).setup();
        helper.get().sendBroadcast(new Intent("com.prilaren.intent.OTHER"));
        helper.newIntent(new Intent().putExtra("is_finish", false));
        // Idling delivers the pending broadcast, so the assertion below also covers the receiver's
        // reaction to it.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(helper.get().isFinishing());
        helper.newIntent(new Intent().putExtra("is_finish", true));
        assertTrue(helper.get().isFinishing());
        helper.destroy();
        // The test reads finishReceiver directly, expecting destroy to have set it to null.
        assertEquals(null, helper.get().finishReceiver);
    }
}
