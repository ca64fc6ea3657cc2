/*
 * Loads AdmobMediationAdapter by class name, as the mobile ads SDK would, and calls its Adapter
 * methods directly with the unit id in the "sdkKey" server parameter. Load records the ad or error
 * and returns an Events object. Both append to the shared events list, so load, open, impression,
 * reward and close are asserted in one ordered list. Work posted to the main looper runs only at
 * idle(), so loads and shows finish at those points. MobileAds test state is reset after each test
 * so a queued load error or native fill cannot leak.
 */
package com.adsdk.customadapters.admob.admob2admob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;
import com.google.android.gms.ads.mediation.MediationNativeAdCallback;
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.rewarded.RewardItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** AdMob loads the custom event by its class name and drives it through the mediation API. */
@RunWith(RobolectricTestRunner.class)
public class AdmobMediationAdapterTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> events = new ArrayList<>();

    @After
    public void tearDown() {
        // Clears MobileAds static state such as loadErrorToReport between tests.
        MobileAds.resetStandIn();
    }

    @Test
    public void adMobLoadsTheAdapterByNameAndHearsEveryFormatLoadShowAndReward() throws Exception {
        Adapter adapter = create();
        adapter.initialize(activity, new InitializationCompleteCallback() {
            @Override public void onInitializationSucceeded() { events.add("init"); }
            @Override public void onInitializationFailed(String errorMessage) { events.add("init failed"); }
        }, Collections.emptyList());

        Load<MediationInterstitialAd> inter = new Load<>();
        // cast adapts Load to the callback type each load method expects.
        adapter.loadInterstitialAd(new MediationInterstitialAdConfiguration(activity, key("inter_1")), cast(inter));
        Load<MediationRewardedAd> rewarded = new Load<>();
        adapter.loadRewardedAd(new MediationRewardedAdConfiguration(activity, key("rewarded_1")), cast(rewarded));
        Load<Object> banner = new Load<>();
        adapter.loadBannerAd(new MediationBannerAdConfiguration(activity, key("banner_1"), AdSize.BANNER), cast(banner));
        Load<Object> nativeAd = new Load<>();
        adapter.loadNativeAd(new MediationNativeAdConfiguration(activity, key("native_1")), cast(nativeAd));
        // Runs the four posted loads, which add the four "loaded" entries.
        idle();
        inter.ad.showAd(activity);
        idle();
        rewarded.ad.showAd(activity);
        idle();

        // Worked order: init, four loads, then the interstitial's opened, impression, closed. The
        // rewarded ad adds opened, impression, a reward of amount 1 and type "reward", then
        // closed.
        assertEquals(Arrays.asList("init", "loaded", "loaded", "loaded", "loaded",
                "opened", "impression", "closed", "opened", "impression", "reward 1 reward", "closed"), events);
        // The banner's view is an AdView whose unit id is the sdkKey it was loaded with.
        AdView bannerView = (AdView) ((com.google.android.gms.ads.mediation.MediationBannerAd) banner.ad).getView();
        assertEquals("banner_1", bannerView.getAdUnitId());
        assertNotNull(nativeAd.ad);
    }

    @Test
    public void aNativeLoadHandsAdMobAMapperWithTheLoadedAdsAssets() throws Exception {
        ColorDrawable drawable = new ColorDrawable();
        // Assets to be filled into the next native ad.
        NativeAd.fillHeadline = "Headline";
        NativeAd.fillBody = "Body";
        NativeAd.fillCallToAction = "Install";
        NativeAd.fillIcon = new NativeAd.Image() {
            @Override public Drawable getDrawable() { return drawable; }
            @Override public Uri getUri() { return Uri.parse("https://example.com/icon.png"); }
            @Override public double getScale() { return 1; }
        };
        Load<UnifiedNativeAdMapper> nativeAd = new Load<>();
        create().loadNativeAd(new MediationNativeAdConfiguration(activity, key("native_1")), cast(nativeAd));
        idle();
        // Cleared before the assertions, so the values checked must already be held by the mapper
        // built during the load.
        NativeAd.fillHeadline = NativeAd.fillBody = NativeAd.fillCallToAction = null;
        NativeAd.fillIcon = null;

        assertEquals(Arrays.asList("Headline", "Body", "Install"),
                Arrays.asList(nativeAd.ad.getHeadline(), nativeAd.ad.getBody(), nativeAd.ad.getCallToAction()));
        // assertSame shows the mapper hands back the very drawable object, not a copy.
        assertSame(drawable, nativeAd.ad.getIcon().getDrawable());
    }

    @Test
    public void anEmptyKeyOrANoFillFailsTheLoadAndAShowWithoutAnActivityReportsNothing() throws Exception {
        Adapter adapter = create();
        List<Load<?>> loads = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            loads.add(new Load<>());
        }
        // The rewarded load uses a Bundle with no sdkKey at all, while the other three pass an
        // empty one.
        adapter.loadInterstitialAd(new MediationInterstitialAdConfiguration(activity, key("")), cast(loads.get(0)));
        adapter.loadRewardedAd(new MediationRewardedAdConfiguration(activity, new Bundle()), cast(loads.get(1)));
        adapter.loadBannerAd(new MediationBannerAdConfiguration(activity, key(""), AdSize.BANNER), cast(loads.get(2)));
        adapter.loadNativeAd(new MediationNativeAdConfiguration(activity, key("")), cast(loads.get(3)));
        // No idle() ran, so these failures with code -1 are reported during the load call itself.
        for (Load<?> load : loads) {
            assertEquals(-1, load.error.getCode());
        }

        // A no-fill error from MobileAds reaches the callback with its own code 3.
        MobileAds.loadErrorToReport = new LoadAdError(3, "No fill.", "com.google.android.gms.ads", null);
        Load<MediationInterstitialAd> noFill = new Load<>();
        adapter.loadInterstitialAd(new MediationInterstitialAdConfiguration(activity, key("inter_1")), cast(noFill));
        idle();
        assertEquals(3, noFill.error.getCode());

        MobileAds.loadErrorToReport = null;
        Load<MediationInterstitialAd> inter = new Load<>();
        adapter.loadInterstitialAd(new MediationInterstitialAdConfiguration(activity, key("inter_1")), cast(inter));
        idle();
        // Shown with the Application rather than an Activity, so no open, impression or close
        // arrives. The earlier loads failed, so only this load's "loaded" is in events.
        inter.ad.showAd(activity.getApplication());
        idle();
        assertEquals(Collections.singletonList("loaded"), events);
    }

    /**
     * Built through Class.forName and the no-arg constructor, the same way the class would be
     * reached by its name.
     */
    private static Adapter create() throws Exception {
        return (Adapter) Class.forName("com.adsdk.customadapters.admob.admob2admob.AdmobMediationAdapter")
                .getDeclaredConstructor().newInstance();
    }

    /**
     * Puts the id under "sdkKey", the server parameter the adapter reads its unit id from.
     */
    private static Bundle key(String sdkKey) {
        Bundle bundle = new Bundle();
        bundle.putString("sdkKey", sdkKey);
        return bundle;
    }

    /**
     * Runs everything queued on the main looper, including anything posted by earlier queued
     * tasks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static <A, C> MediationAdLoadCallback<A, C> cast(Load<?> load) {
        // Goes through a wildcard type because Load<A> implements MediationAdLoadCallback<A,
        // Object> and cannot be cast straight to an arbitrary <A, C>.
        return (MediationAdLoadCallback<A, C>) (MediationAdLoadCallback<?, ?>) load;
    }

    /** What AdMob hands the adapter: it records the ad or error and returns the event callback. */
    private class Load<A> implements MediationAdLoadCallback<A, Object> {
        /**
         * Null until onSuccess. Tests read it after idle() to reach the loaded ad.
         */
        A ad;
        AdError error;

        @Override
        public Object onSuccess(A mediationAd) {
            ad = mediationAd;
            events.add("loaded");
            // A new Events per success, all appending to the same outer events list.
            return new Events();
        }

        @Override
        public void onFailure(AdError adError) {
            error = adError;
        }
    }

    /**
     * One class implements every format's callback interface, so any load can return it. Each
     * callback appends a fixed label.
     */
    private class Events implements MediationInterstitialAdCallback, MediationRewardedAdCallback,
            MediationBannerAdCallback, MediationNativeAdCallback {
        @Override public void reportAdClicked() { events.add("clicked"); }
        @Override public void reportAdImpression() { events.add("impression"); }
        @Override public void onAdOpened() { events.add("opened"); }
        @Override public void onAdClosed() { events.add("closed"); }
        @Override public void onAdFailedToShow(AdError adError) { events.add("show failed"); }
        @Override public void onUserEarnedReward(RewardItem item) { events.add("reward " + item.getAmount() + " " + item.getType()); }
    }
}
