/*
 * Runs the ad configuration manager end to end under Robolectric. Each test resets shared config
 * state, starts the SDK through ConfigTestSupport, then drives it with game-state setters,
 * remote-config values or a remote fetch, and checks what the manager answers. Segment switches
 * are awaited rather than read at once, so tests register a change listener that records segment
 * ids into heard and poll that list before asserting. OxAdConfigManager is a singleton, so
 * tearDown releases it; without that, the next test would start from the previous test's merged
 * config.
 */
package com.adsdk.android.ads.config;

import static com.adsdk.core.ConfigTestSupport.await;
import static com.adsdk.core.ConfigTestSupport.map;
import static com.adsdk.core.ConfigTestSupport.setRemote;
import static com.adsdk.core.ConfigTestSupport.startSdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.config.adconfig.OxAdConfigManager;
import com.adsdk.core.ConfigTestSupport;
import com.adsdk.core.IdConfig;
import com.adsdk.core.SdkPreferences;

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
public class AdConfigFlowTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Segment ids in the order the change listener heard them; a null segment is recorded as
     * "none", so a switch back to the default still leaves an entry.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        // Clears state carried over from earlier tests, so every test's startSdk begins from the
        // bundled config.
        ConfigTestSupport.reset();
    }

    @After
    public void tearDown() {
        OxAdConfigManager.release();
    }

    private OxAdConfigManager startListening() {
        OxAdConfigManager config = startSdk();
        // Registered after startSdk, so heard holds only the changes the test's own actions cause,
        // which is why later assertions can compare the whole list.
        config.addConfigChangeListener((segment, adConfig) -> heard.add(segment == null ? "none" : segment.getSegmentId()));
        return config;
    }

    /**
     * Keeps the order of the id configs, so one list comparison checks both the ids and their
     * ranking; an empty input gives an empty list.
     */
    private static List<String> ids(List<IdConfig> list) {
        List<String> ids = new ArrayList<>();
        for (IdConfig id : list) {
            ids.add(id.getAdId());
        }
        return ids;
    }

    @Test
    public void startLoadsTheBundledConfigWithEveryFormatOnBothPlatforms() {
        OxAdConfigManager config = startSdk();

        // Without a fetch, the effective version equals the bundled one and no remote version has
        // been recorded.
        assertEquals("3", config.getConfigVersion());
        assertEquals("3", config.getDefaultConfigVersion());
        assertEquals("", config.getRemoteConfigVersion());
        assertEquals("max", config.getMediation());
        assertEquals("max-demo-sdk-key", config.getMaxAppId());
        // No segment matches a fresh start, so every answer below comes from the default section
        // alone.
        assertNull(config.getCurrentMatchedSegment());
        // Each pair is a format and the name of its first unit; every such unit must hold ids for
        // both the max and the admob mediation.
        String[][] units = {{"banner", "main_banner"}, {"mrec", "main_mrec"}, {"native", "main_native"},
                {"interstitial", "main_inter"}, {"rewarded", "main_rewarded"}, {"openAds", "main_open"}};
        for (String[] unit : units) {
            assertEquals(unit[0], unit[1], config.getAdUnits(unit[0]).get(0).getName());
            assertFalse(unit[0], config.getIdsByPlatform(unit[0], unit[1], "max").isEmpty());
            assertFalse(unit[0], config.getIdsByPlatform(unit[0], unit[1], "admob").isEmpty());
        }
        // Heaviest first; an interstitial query by type also takes the native-type id.
        assertEquals(Arrays.asList("max_inter_1", "max_native_inter_1", "max_inter_2"),
                ids(config.getIdsByPlatform("interstitial", "main_inter", "max")));
        // Only the total over both mediations, 4, is pinned here, so the split between max and
        // admob is free to change.
        assertEquals(4, config.getIdsByAdConfigQuery("interstitial", "main_inter", "interstitial", "max").size()
                + config.getIdsByAdConfigQuery("interstitial", "main_inter", "interstitial", "admob").size());
    }

    @Test
    public void gameStateRulesSwitchTheSegmentAndAnswerFromTheMergedConfig() {
        OxAdConfigManager config = startListening();
        OxAdSdkManager sdk = OxAdSdkManager.getInstance();

        // engaged_v1 needs level >= 10 AND play minutes >= 30.
        sdk.setGamePlay(app, 30);
        sdk.setGameLevel(app, 10);
        // await blocks until the listener has heard engaged_v1; only then is the merged segment
        // config readable.
        await(() -> heard.contains("engaged_v1"));
        // The level setter also stores the value under game_level in SdkPreferences.
        assertEquals(10, SdkPreferences.getInstance().prefs.getInt("game_level", 0));
        assertEquals("engaged_v1", config.getCurrentMatchedSegment().getSegmentId());
        // In the engaged_v1 merge, the segment's own id max_inter_engaged leads, and the default
        // ids follow in a new order: max_inter_2 now comes before max_inter_1.
        assertEquals(Arrays.asList("max_inter_engaged", "max_inter_2", "max_inter_1", "max_native_inter_1"),
                ids(config.getIdsByPlatform("interstitial", "main_inter", "max")));
        // Segment overrides reach unit configs as well as id lists: the interstitial show interval
        // reads 20 s here.
        assertEquals(20, config.getAdUnits("interstitial").get(0).getConfig().getShowIntervalSeconds());
        assertEquals(3, config.getAdUnitBaseConfig("rewarded", "main_rewarded").getHourlyShowLimit());

        // payer_v1 comes first in the list and drops the AdMob interstitial id.
        sdk.setPayCounts(app, 1);
        await(() -> heard.contains("payer_v1"));
        // Exactly two notifications, one per switch, in the order the rules were met.
        assertEquals(Arrays.asList("engaged_v1", "payer_v1"), heard);
        assertTrue(config.getIdsByPlatform("interstitial", "main_inter", "admob").isEmpty());
        // payer_v1's interval of 120 s replaces engaged_v1's 20 s.
        assertEquals(120, config.getAdUnitBaseConfig("interstitial", "main_inter").getShowIntervalSeconds());
    }

    @Test
    public void remoteConfigGettersReadTheHostConfigWithTheirDefaults() {
        startSdk();
        // Keys missing from this map fall back to the getters' defaults. Blank entries in the
        // keyword array are dropped, so travel, blank and food yield travel and food.
        setRemote(map("adsdk_ltv_medium", "0.8", "adsdk_keyword_type", "12",
                "adsdk_keywords", "[\"travel\",\"\",\"food\"]"));

        assertEquals(0.8, OxRemoteConfigHelper.getAdLtvMedium(), 1e-9);
        assertEquals(2.0, OxRemoteConfigHelper.getAdLtvHigh(), 1e-9);
        assertEquals(12, OxRemoteConfigHelper.getAllowedKeywordType());
        assertEquals(Arrays.asList("travel", "food"), OxRemoteConfigHelper.getKeywords());
        assertEquals("default_campaign", OxRemoteConfigHelper.getUacCampaign());
        assertEquals(1, OxRemoteConfigHelper.getEventLevel());
        assertFalse(OxRemoteConfigHelper.isAdSdkReviewing());
    }

    @Test
    public void remoteFetchWithANewerConfigVersionReloadsAndNotifies() {
        OxAdConfigManager config = startListening();
        // Version 5 is above the bundled 3, which is what lets this fetch replace the config.
        setRemote(map("ADSDK_Config", "{\"version\":5,\"default\":{\"interstitial\":{\"main_inter\":{\"ids\":["
                + "{\"adType\":\"interstitial\",\"id\":\"max_inter_remote\",\"mediation\":\"max\"}]}}}}"));

        // Signals that a fetch finished; the reload is only known to be done once the listener
        // fires.
        OxAdSdkManager.getInstance().onRemoteConfigFetchCompleted();
        await(() -> !heard.isEmpty());

        assertEquals("5", config.getConfigVersion());
        assertEquals("5", config.getRemoteConfigVersion());
        assertEquals("remote", config.getConfigSource());
        // The remote unit replaces the default ids entirely: only max_inter_remote remains.
        assertEquals(Arrays.asList("max_inter_remote"), ids(config.getAdUnitIds("interstitial", "main_inter")));
        // adapter and app come from the local default when the remote one has none.
        assertEquals("max-demo-sdk-key", config.getMaxAppId());
    }

    @Test
    public void aSegmentMergedAfterARemoteConfigKeepsTheLocalAdapterAndApp() {
        OxAdConfigManager config = startListening();
        setRemote(map("ADSDK_Config", "{\"version\":5,\"default\":{\"interstitial\":{\"main_inter\":{\"ids\":["
                + "{\"adType\":\"interstitial\",\"id\":\"max_inter_remote\",\"mediation\":\"max\"}]}}}}"));
        OxAdSdkManager.getInstance().onRemoteConfigFetchCompleted();
        await(() -> !heard.isEmpty());

        // A segment merged over the remote config must still find the app key and event level,
        // neither of which the remote JSON carries.
        OxAdSdkManager.getInstance().setPayCounts(app, 1);
        await(() -> heard.contains("payer_v1"));
        assertEquals("max-demo-sdk-key", config.getMaxAppId());
        assertEquals(1, config.getEventLevel());
    }

    @Test
    public void reviewingSwitchesToTheReviewConfig() {
        OxAdConfigManager config = startListening();
        // An ADSDK_Reviewing value of "1" makes the next fetch switch the source to assets_review
        // instead of reading ADSDK_Config.
        setRemote(map("ADSDK_Reviewing", "1"));

        OxAdSdkManager.getInstance().onRemoteConfigFetchCompleted();
        await(() -> !heard.isEmpty());

        assertEquals("assets_review", config.getConfigSource());
        assertEquals(Arrays.asList("max_inter_review"), ids(config.getAdUnitIds("interstitial", "main_inter")));
        // The assets_review config has no banner units, and the banner list comes back empty
        // instead of falling back to the bundled default.
        assertTrue(config.getAdUnits("banner").isEmpty());
    }
}
