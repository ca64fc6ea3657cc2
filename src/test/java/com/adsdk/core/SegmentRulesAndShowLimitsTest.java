/*
 * Covers three pieces of config logic. ConfigSegment matches rules against game state in
 * SdkPreferences, and SegmentConfigResolver merges a segment over the default config.
 * AdShowStrategy refuses shows and reports a named reason through onAdShowFailed.
 * ConfigTestSupport.reset runs before each test and OxAdConfigManager.release after, so no state
 * carries over.
 */
package com.adsdk.core;

import static com.adsdk.core.ConfigTestSupport.startSdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.adsdk.android.ads.config.adconfig.OxAdConfigManager;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SegmentRulesAndShowLimitsTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ConfigTestSupport.reset();
    }

    @After
    public void tearDown() {
        OxAdConfigManager.release();
    }

    @Test
    public void rulesAreAndedWithinAPriorityOredAcrossPrioritiesAndThresholdsAreAtLeast() throws Exception {
        SdkPreferences state = SdkPreferences.getInstance();
        state.init(app);
        // Priority 1 needs level at least 10 and minutes at least 30. Priority 2 needs payCounts
        // at least 2.
        ConfigSegment segment = new ConfigSegment(new JSONArray("["
                + "{\"priority\":1,\"gameCore\":\"and\",\"passLevels\":10,\"playMinutes\":30},"
                + "{\"priority\":2,\"gameCore\":\"or\",\"payCounts\":2}]"), null, "s");

        state.setGameLevel(10);
        // Level 10 with 29 minutes fails priority 1, and payCounts is not yet 2, so nothing
        // matches. At 30 minutes priority 1 matches, showing the threshold includes equality.
        state.setGamePlayMinutes(29);
        assertFalse(segment.isMatched(app));
        state.setGamePlayMinutes(30);
        assertTrue(segment.isMatched(app));
        // Level 9 breaks priority 1 again. Pay count 2 then satisfies priority 2 alone, so one
        // passing priority is enough.
        state.setGameLevel(9);
        assertFalse(segment.isMatched(app));
        state.setGamePayCounts(2);
        assertTrue(segment.isMatched(app));
    }

    @Test
    public void aSegmentOverridesOnlyItsSetFieldsUpdatesIdsAndDropsDisabledOnes() {
        ConfigParser.RemoteConfig parsed = ConfigParser.parseConfig("{\"version\":1,\"default\":{"
                + "\"interstitial\":{\"u\":{\"cacheSize\":1,\"showInterval\":30,\"ids\":["
                + "{\"adType\":\"interstitial\",\"id\":\"a\",\"mediation\":\"max\"},"
                + "{\"adType\":\"interstitial\",\"id\":\"b\",\"mediation\":\"admob\",\"weight\":2}]}}},"
                + "\"segments\":[{\"version\":\"s1\",\"rules\":[{\"installDay\":0,\"rule\":\">=\"}],"
                + "\"interstitial\":{\"u\":{\"showInterval\":5,\"ids\":[{\"id\":\"a\",\"weight\":7},"
                + "{\"id\":\"b\",\"enable\":false},{\"id\":\"c\"},"
                + "{\"adType\":\"interstitial\",\"id\":\"d\",\"mediation\":\"max\"}]}}}]}", false);

        // Merges the single segment s1 over the default. Its rule installDay >= 0 holds, so the
        // segment applies.
        AdConfig merged = new SegmentConfigResolver(app).resolve(parsed.getDefaultConfig(), parsed.getSegments(), null);
        AdUnitConfig unit = (AdUnitConfig) merged.getInterstitial().get("u");

        // showInterval takes the segment's 5. cacheSize keeps the default's 1 because the segment
        // does not set it.
        assertEquals(5, unit.getShowIntervalSeconds());
        assertEquals(1, unit.getCacheSize());
        List<String> ids = new ArrayList<>();
        for (IdConfig id : unit.getIdConfigs()) {
            ids.add(id.getAdId() + ":" + id.getWeight() + ":" + id.getMediation());
        }
        // a: updated in place; b: enable false drops it; c: a new id without adType/mediation is
        // skipped; d: a complete new id is added.
        assertEquals(Arrays.asList("a:7:max", "d:1:max"), ids);
    }

    @Test
    public void showLimitsRefuseAShowWithTheReasonTheCodeGives() {
        OxAdConfigManager config = startSdk();
        List<String> reasons = new ArrayList<>();
        AdEventListener listener = new AdEventListener() {
            @Override public void onAdLoaded(AdEventParams params) { }
            @Override public void onAdLoadFailed(AdEventParams params, int errorCode, String message) { }
            @Override public void onAdClosed(AdEventParams params) { }
            @Override public void onAdShowFailed(AdEventParams params, int errorCode, String message) { reasons.add(message); }
            @Override public void onAdClicked(AdEventParams params) { }
            @Override public void onAdImpression(AdEventParams params) { }
        };

        // main_inter: showInterval 30 s; main_rewarded: showCountHour 1 (both shown once just now).
        AdInstance inter = new AdInstance("interstitial", "main_inter");
        AdShowStrategy interStrategy = strategy(config, "interstitial", "main_inter");
        // tryLoad returns false when nothing blocks it and true when it refused and reported a
        // reason. Nothing has been shown yet, so no reason is added.
        assertFalse(interStrategy.tryLoad(inter, null, true, null, listener));
        interStrategy.handleShowResult(null, inter, true);
        // After one show, a second attempt within 30 s is refused with frequency_interval_limit.
        assertTrue(interStrategy.tryLoad(inter, null, true, null, listener));

        AdInstance rewarded = new AdInstance("rewarded", "main_rewarded");
        AdShowStrategy rewardedStrategy = strategy(config, "rewarded", "main_rewarded");
        rewardedStrategy.handleShowResult(null, rewarded, true);
        // One show uses up the hourly count of 1, giving frequency_hourly_limit.
        assertTrue(rewardedStrategy.tryLoad(rewarded, null, true, null, listener));

        // main_open (type 2, group 1) waits 60 s after a main_inter show (type 1, group 1).
        AdInstance open = new AdInstance("openAds", "main_open");
        AdShowStrategy openStrategy = strategy(config, "openAds", "main_open");
        // With the third argument false the refusal reason is "Ad Not Ready", before any global
        // limit is checked.
        assertTrue(openStrategy.tryLoad(open, null, false, null, listener));
        // Records a main_inter show in the global strategy, so main_open in the same group must
        // now wait 60 s.
        GlobalStrategy.getInstance().recordShow("main_inter");
        assertTrue(openStrategy.tryLoad(open, null, true, null, listener));

        // One reason per refusing call, in call order. The first call refused nothing, so it adds
        // none.
        assertEquals(Arrays.asList("frequency_interval_limit", "frequency_hourly_limit", "Ad Not Ready",
                "global_interval_limit"), reasons);
    }

    /** As AdHelper sets it up: the unit's config, named by its unit name. */
    private static AdShowStrategy strategy(OxAdConfigManager config, String format, String unitName) {
        AdUnitConfig unit = config.getAdUnitBaseConfig(format, unitName);
        // The name is set on the config before setConfig, so the strategy holds a config that
        // carries its unit name.
        unit.setAdUnitName(unitName);
        AdShowStrategy strategy = new AdShowStrategy();
        strategy.setConfig(unit);
        return strategy;
    }
}
