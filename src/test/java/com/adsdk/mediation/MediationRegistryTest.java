/*
 * Checks that MediationRegistry.initializePlatforms reports exactly one outcome for a run. A
 * platform named in names but not in gates cannot change the result, while a failing gated
 * platform fails the run with its message. A run with no registered platform fails as well. Each
 * fake platform reports twice, a failure followed by completion, so a single entry in heard shows
 * the registry reports once.
 */
package com.adsdk.mediation;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.adsdk.android.ads.OnSdkInitializationListener;
import com.adsdk.android.ads.config.PrilaRenConfigurationImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MediationRegistryTest {

    /** A platform that answers its initialize with the given error, or success when null. */
    private static MediationPlatform platform(String error) {
        return new MediationPlatform() {
            @Override public void initialize(Context context, String appId, OnSdkInitializationListener l) {
                if (error == null) l.onInitializationComplete(); else l.onInitializationFailed(error);
                // Always reports completion again after the first answer, so a single outcome in
                // heard proves duplicates are ignored.
                l.onInitializationComplete();
            }
            @Override public boolean isReady() { return true; }
            @Override public void setTestMode(boolean enabled) { }
            @Override public void setActivity(Activity activity) { }
            @Override public void setConsent(boolean hasConsent, Context context) { }
            @Override public void setAgeRestricted(Context context, boolean isAgeRestricted) { }
            @Override public PrilaRenConfigurationImpl getConfiguration() { return new PrilaRenConfigurationImpl(); }
            @Override public boolean isAvailable() { return false; }
        };
    }

    private static Set<String> names(String... n) {
        return new LinkedHashSet<>(Arrays.asList(n));
    }

    private static List<String> run(MediationRegistry registry, Set<String> names, Set<String> gates) {
        List<String> heard = new ArrayList<>();
        registry.initializePlatforms(RuntimeEnvironment.getApplication(), "app", names, gates,
                new OnSdkInitializationListener() {
                    @Override public void onInitializationComplete() { heard.add("complete"); }
                    @Override public void onInitializationFailed(String msg) { heard.add("failed:" + msg); }
                });
        // Read right after the call, which works because these platforms answer inside initialize.
        return heard;
    }

    @Test
    public void gatedPlatformsDecideTheOutcomeOnce() {
        MediationRegistry registry = new MediationRegistry()
                .register("max", platform(null))
                .register("admob", platform(null))
                .register("other", platform("ignored"));
        // "other" fails with "ignored" but is not in gates, so the run still completes.
        assertEquals(List.of("complete"), run(registry, names("max", "admob", "other"), names("max", "admob")));

        // Registering under an existing name replaces the platform, so the next run sees admob
        // fail.
        registry.register("admob", platform("admob down"));
        assertEquals(List.of("failed:admob down"), run(registry, names("max", "admob"), names("max", "admob")));

        // "unknown" has no registered platform, so the run fails with this message instead of
        // completing.
        assertEquals(List.of("failed:No registered mediation platform to initialize"),
                run(registry, names("unknown"), names("unknown")));
    }
}
