/*
 * Robolectric tests that build the custom MAX adapter by reflection, drive interstitial, rewarded,
 * banner, MREC and native requests through it, and compare the ordered event strings gathered by
 * MaxHostRecorder. A call whose callbacks are posted to the main looper is followed by idle(), so
 * events land before the next step and the recorded order is fixed. StandIn failure fields are set
 * inside tests and cleared in tearDown.
 */
package com.applovin.mediation.adapters;

import static com.applovin.mediation.adapters.MaxHostRecorder.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.applovin.impl.sdk.StandIn;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** MAX creates the custom network adapter by class name and drives every format through it. */
@RunWith(RobolectricTestRunner.class)
public class CustomMaxAdapterTest {

    /**
     * JUnit builds a new test object for each test method, so every test gets its own activity and
     * recorder.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final MaxHostRecorder host = new MaxHostRecorder();

    @After
    public void tearDown() {
        // Without this reset, failNextLoad and loadErrorCode set in one test would carry into the
        // next.
        StandIn.reset();
    }

    @Test
    public void maxLoadsTheAdapterByNameAndHearsEveryFormatLoadShowAndReward() throws Exception {
        CustomMaxAdapter adapter = create();
        // The init callback writes the first event, which the assertion expects to carry
        // DOES_NOT_APPLY.
        adapter.initialize(null, activity, (status, message) -> host.events.add("init " + status));

        adapter.loadInterstitialAd(params("inter_1", null), activity, host);
        idle();
        adapter.showInterstitialAd(params("inter_1", null), activity, host);
        idle();
        adapter.loadRewardedAd(params("rewarded_1", null), activity, host);
        idle();
        adapter.showRewardedAd(params("rewarded_1", null), activity, host);
        idle();
        // Banner and native share one idle(), so the expected order shows the adview load reported
        // before the native load.
        adapter.loadAdViewAd(params("banner_1", null), MaxAdFormat.BANNER, activity, host);
        adapter.loadNativeAd(params("native_1", null), activity, host);
        idle();

        assertEquals(Arrays.asList("init " + MaxAdapter.InitializationStatus.DOES_NOT_APPLY,
                "inter loaded", "inter displayed", "inter hidden",
                "rewarded loaded", "rewarded displayed", "reward 1", "rewarded hidden",
                "adview loaded", "native loaded true true"), host.events);
        // host.adView is the view handed over on load, and its ad unit must equal the placement
        // passed in.
        assertEquals("banner_1", ((MaxAdView) host.adView).getAdUnitId());
    }

    @Test
    public void anMrecRequestGetsAnMrecHighView() throws Exception {
        create().loadAdViewAd(params("mrec_1", null), MaxAdFormat.MREC, activity, host);
        idle();

        // The expected height is 250 dp converted to pixels for this activity.
        assertEquals(AppLovinSdkUtils.dpToPx(activity, 250), host.adView.getLayoutParams().height);
    }

    @Test
    public void aSecondBannerLoadReleasesTheFirstViewAndHandsOverOnlyItsOwn() throws Exception {
        CustomMaxAdapter adapter = create();
        adapter.loadAdViewAd(params("banner_1", null), MaxAdFormat.BANNER, activity, host);
        // The second load starts before idle(), yet only one load event arrives and the view
        // handed over belongs to banner_2.
        adapter.loadAdViewAd(params("banner_2", null), MaxAdFormat.BANNER, activity, host);
        idle();

        assertEquals(Arrays.asList("adview loaded"), host.events);
        assertEquals("banner_2", ((MaxAdView) host.adView).getAdUnitId());
    }

    @Test
    public void emptyPlacementsAndMaxErrorsFailTheLoadAndAStuckFullScreenFlagIsCleared() throws Exception {
        CustomMaxAdapter adapter = create();
        // Empty or null placements fail at once without idle() and report -1/-1; the rewarded call
        // passes null to show both cases.
        adapter.loadInterstitialAd(params("", null), activity, host);
        adapter.loadRewardedAd(params(null, null), activity, host);
        adapter.loadAdViewAd(params("", null), MaxAdFormat.MREC, activity, host);

        StandIn.failNextLoad = true;
        adapter.loadInterstitialAd(params("inter_1", null), activity, host);
        idle();
        StandIn.failNextLoad = true;
        // With loadErrorCode -1009, the expected event reads -5201/-1009, while the default
        // failure above reads 204/204.
        StandIn.loadErrorCode = -1009;
        adapter.loadRewardedAd(params("rewarded_1", null), activity, host);
        idle();

        // A retry reuses the interstitial; the show goes ahead although MAX still thinks a
        // full-screen ad is showing, because the adapter clears that flag first.
        adapter.loadInterstitialAd(params("inter_1", null), activity, host);
        idle();
        AppLovinSdk.getInstance(activity);
        StandIn.core().D().a(true);
        adapter.showInterstitialAd(params("inter_1", null), activity, host);
        idle();

        assertEquals(Arrays.asList("inter load failed -1/-1", "rewarded load failed -1/-1", "adview load failed -1/-1",
                "inter load failed 204/204", "rewarded load failed -5201/-1009",
                "inter loaded", "inter displayed", "inter hidden"), host.events);
        // After the show, the flag that was set to true before it reads back false.
        assertFalse(StandIn.core().D().get());
    }

    @Test
    public void aReloadFromANewMaxRequestAnswersThatRequestsListener() throws Exception {
        CustomMaxAdapter adapter = create();
        MaxHostRecorder first = new MaxHostRecorder();
        StandIn.failNextLoad = true;
        adapter.loadInterstitialAd(params("inter_1", null), activity, first);
        idle();
        StandIn.failNextLoad = true;
        adapter.loadRewardedAd(params("rewarded_1", null), activity, first);
        idle();
        // The reload goes to host, so first keeps only its two failures and host gets both load
        // successes.
        adapter.loadInterstitialAd(params("inter_1", null), activity, host);
        idle();
        adapter.loadRewardedAd(params("rewarded_1", null), activity, host);
        idle();

        assertEquals(Arrays.asList("inter load failed 204/204", "rewarded load failed 204/204"), first.events);
        assertEquals(Arrays.asList("inter loaded", "rewarded loaded"), host.events);
    }

    private CustomMaxAdapter create() throws Exception {
        // Creation goes by fully qualified class name and needs a public constructor that takes
        // AppLovinSdk, or getConstructor throws and the test fails.
        return (CustomMaxAdapter) Class.forName("com.applovin.mediation.adapters.CustomMaxAdapter")
                .getConstructor(AppLovinSdk.class).newInstance(AppLovinSdk.getInstance(activity));
    }

    private static void idle() {
        // Runs every task queued on the main looper, so posted adapter callbacks finish before the
        // test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
