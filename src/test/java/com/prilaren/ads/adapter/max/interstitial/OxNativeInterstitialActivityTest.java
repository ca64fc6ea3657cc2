/*
 * End-to-end Robolectric test of a MAX native id configured in an interstitial unit. A remote
 * config is set, the SDK starts, and OxInterstitialAdManager loads and shows the main_inter unit.
 * The show must start OxNativeInterstitialActivity, whose root view holds the MAX native ad view
 * first and a CountdownView second. The main looper clock is advanced by hand to check that clicks
 * on the countdown close nothing until it ends. setUp resets ConfigTestSupport, and tearDown
 * releases OxAdConfigManager and clears StandIn so no state carries over.
 */
package com.prilaren.ads.adapter.max.interstitial;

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
import android.view.ViewGroup;

import com.adsdk.android.ads.config.adconfig.OxAdConfigManager;
import com.adsdk.android.ads.interstitial.InterstitialAdListener;
import com.adsdk.android.ads.interstitial.OxInterstitialAdManager;
import com.adsdk.core.ConfigTestSupport;
import com.adsdk.core.CountdownView;
import com.applovin.impl.sdk.StandIn;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.prilaren.core.R;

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

/** A MAX native id in an interstitial unit: the ad shows full screen with a countdown before close. */
@RunWith(RobolectricTestRunner.class)
public class OxNativeInterstitialActivityTest {

    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        ConfigTestSupport.reset();
    }

    @After
    public void tearDown() {
        OxAdConfigManager.release();
        StandIn.reset();
    }

    @Test
    public void aNativeInterstitialShowsFullScreenAndClosesThroughTheCountdown() {
        // One id of adType native with max mediation under main_inter, which is what should send
        // the show to the native screen.
        setRemote(map("ADSDK_Config", "{\"version\":5,\"default\":{\"interstitial\":{\"main_inter\":{\"ids\":["
                + "{\"adType\":\"native\",\"id\":\"max_native_inter_1\",\"mediation\":\"max\"}]}}}}"));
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
        // 200 ms of main-looper time lets the show's posted work start the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(OxNativeInterstitialActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<OxNativeInterstitialActivity> screen =
                Robolectric.buildActivity(OxNativeInterstitialActivity.class, started).setup();
        ViewGroup root = screen.get().findViewById(R.id.root_view);
        MaxNativeAdView adView = (MaxNativeAdView) root.getChildAt(0);
        assertEquals("max_native_inter_1", adView.getRenderedAd().getAdUnitId());
        CountdownView countdown = (CountdownView) root.getChildAt(1);
        // An immediate click must not close the screen while the countdown runs.
        countdown.performClick();
        assertFalse(screen.get().isFinishing());
        // The close stays locked for the whole five seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        // 4.5 s into the five seconds, one second is still reported left, and a click still must
        // not close.
        assertEquals(1, countdown.remainingSeconds);
        countdown.performClick();
        assertFalse(screen.get().isFinishing());
        // Past the end of the countdown, the same click now finishes the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        countdown.performClick();
        assertTrue(screen.get().isFinishing());
        // Taking the screen through its lifecycle and idling lets the close reach the app
        // listener, which is checked next.
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("displayed", "closed"), events);
        inter.destroyAd();
    }
}
