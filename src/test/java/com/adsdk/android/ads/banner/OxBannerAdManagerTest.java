/*
 * Robolectric tests for OxBannerAdManager after the SDK has started, placing banners into a
 * FrameLayout set as an activity's content. The banner helper creates each manager, records its
 * listener callbacks as strings in events and keeps it so tearDown can destroy it. useRemoteUnit
 * installs a fetched config with a single unit and waits until version 9 is active. The tests
 * cover an AdMob banner's show, hide and destroy, a MAX banner's adaptive layout and auto refresh,
 * and the native fallback after a banner no-fill together with a missing unit.
 */
package com.adsdk.android.ads.banner;

import static com.adsdk.core.ConfigTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.config.adconfig.OxAdConfigManager;
import com.adsdk.core.ConfigTestSupport;
import com.applovin.impl.sdk.StandIn;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.nativeAds.MaxNativeAd;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.StandInAds;
import com.prilaren.core.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Banner: OxBannerAdManager from the SDK start into a host container. */
@RunWith(RobolectricTestRunner.class)
public class OxBannerAdManagerTest {
    /**
     * Callback names in order. Failures include the error text, so assertions compare exact
     * messages.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Every banner made through banner() is destroyed in tearDown, even when an assertion failed
     * earlier.
     */
    private final List<OxBannerAdManager> created = new ArrayList<>();
    private FrameLayout container;

    @Before
    public void setUp() {
        ConfigTestSupport.reset();
        StandIn.reset();
        ConfigTestSupport.startSdk();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        // The container is set as the content view, so ad views added to it sit in a real view
        // hierarchy.
        activity.setContentView(container);
    }

    @After
    public void tearDown() {
        created.forEach(OxBannerAdManager::destroyAd);
        OxAdConfigManager.release();
    }

    private OxBannerAdManager banner(String name) {
        OxBannerAdManager banner = OxBannerAdManager.createAd(container.getContext(), name);
        created.add(banner);
        banner.setAdListener(new BannerAdListener() {
            @Override public void onAdLoaded() { events.add("loaded"); }
            @Override public void onAdLoadFailed(String unit, String error) { events.add("failed: " + error); }
            @Override public void onAdDisplayed() { events.add("displayed"); }
            @Override public void onAdClosed() { events.add("closed"); }
        });
        return banner;
    }

    /** A remote config whose banner unit holds only the given ids (the fetched config wins). */
    static void useRemoteUnit(String format, String unit, String ids) {
        // The unit's JSON is built by string concatenation, so ids must be one or more complete id
        // objects separated by commas.
        ConfigTestSupport.setRemote(ConfigTestSupport.map("ADSDK_Config", "{\"version\":9,\"default\":{\""
                + format + "\":{\"" + unit + "\":{\"ids\":[" + ids + "]}}}}"));
        // The fetch-completed callback is called by hand. The wait for version 9 is what shows the
        // new config has replaced the shipped one.
        OxAdSdkManager.getInstance().onRemoteConfigFetchCompleted();
        await(() -> "9".equals(OxAdConfigManager.getInstance().getConfigVersion()));
    }

    @Test
    public void bannerLoadsShowsInTheContainerHidesAndIsDestroyed() {
        OxBannerAdManager banner = banner("main_banner");
        banner.loadAd();
        // The display is awaited rather than asserted at once, because the load finishes
        // asynchronously.
        banner.showAd(container);
        await(() -> events.contains("displayed"));

        // The shipped main_banner keeps its last enabled id: admob_banner_1.
        AdView adView = (AdView) container.getChildAt(0);
        // The ad view is taken as the container's first child.
        assertEquals("admob_banner_1", adView.getAdUnitId());
        assertEquals(View.VISIBLE, adView.getVisibility());
        assertEquals(List.of("loaded", "displayed"), events);
        assertTrue(banner.isReady());

        // Hiding both sets the view to GONE and pauses it.
        banner.hidAd();
        assertEquals(View.GONE, adView.getVisibility());
        assertTrue(adView.isPaused());

        banner.destroyAd();
        // After destroyAd, createAd for the same name returns a new manager rather than the
        // destroyed one.
        assertNotSame(banner, OxBannerAdManager.createAd(container.getContext(), "main_banner"));
        assertFalse(banner.isReady());
    }

    @Test
    public void maxBannerIsAdaptiveFollowsAutoRefreshAndShowsAgainAfterHide() {
        useRemoteUnit("banner", "max_only_banner",
                "{\"adType\":\"banner\",\"id\":\"max_banner_r\",\"mediation\":\"max\"}");
        OxBannerAdManager banner = banner("max_only_banner");
        // Auto refresh is stopped and showAd is called before loadAd, to check that both settings
        // carry over to the view loaded later.
        banner.stopAutoRefresh();
        banner.showAd(container, "home");
        banner.loadAd();
        await(() -> events.contains("displayed"));

        MaxAdView adView = (MaxAdView) container.getChildAt(0);
        assertEquals("max_banner_r", adView.getAdUnitId());
        // Full width plus the adaptive_banner extra is what these assertions take as adaptive.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, adView.getLayoutParams().width);
        assertEquals("true", adView.getExtraParameter("adaptive_banner"));
        // Stopped before the load, so the shown banner does not refresh until started again.
        assertFalse(adView.isAutoRefreshEnabled());
        // This extra is set even while refresh is off.
        assertEquals("true", adView.getExtraParameter("allow_pause_auto_refresh_immediately"));
        banner.startAutoRefresh();
        // Refresh changes are awaited, because the manager applies them asynchronously.
        await(adView::isAutoRefreshEnabled);

        banner.hidAd();
        // Hiding turns refresh off along with visibility, and the next show restores both.
        await(() -> adView.getVisibility() == View.GONE && !adView.isAutoRefreshEnabled());
        banner.showAd(container, "home");
        await(() -> adView.getVisibility() == View.VISIBLE && adView.isAutoRefreshEnabled());
    }

    @Test
    public void whenTheBannerFailsTheNativeFallbackFillsTheContainerAndAMissingUnitFails() {
        // The MAX native fill gets a title, and AdMob loads report this error; the finally resets
        // both so later tests see the defaults.
        MaxNativeAd.fillTitle = "Fallback title";
        MobileAds.loadErrorToReport = new LoadAdError(3, "No fill", StandInAds.DOMAIN, null);
        try {
            OxBannerAdManager banner = banner("main_banner");
            banner.loadAd();
            banner.showAd(container);
            // The wait ends once a MAX native view is the container's first child after the AdMob
            // banner has failed.
            await(() -> container.getChildAt(0) instanceof MaxNativeAdView);
        } finally {
            MobileAds.loadErrorToReport = null;
            MaxNativeAd.fillTitle = null;
        }
        MaxNativeAdView nativeView = (MaxNativeAdView) container.getChildAt(0);
        // The fallback comes from the max_banner_native_1 unit, and its title is bound into the
        // headline view of the SDK's layout.
        assertEquals("max_banner_native_1", nativeView.getRenderedAd().getAdUnitId());
        assertEquals("Fallback title", ((TextView) nativeView.findViewById(R.id.ad_headline)).getText().toString());

        // The banner's own load failure does not reach the host (see the report).
        events.clear();
        // A unit name absent from the config fails through onAdLoadFailed with the config-empty
        // error text.
        banner("no_such_banner").loadAd();
        await(() -> !events.isEmpty());
        assertEquals(List.of("failed: The configuration for this AdUnitName is empty"), events);
    }
}
