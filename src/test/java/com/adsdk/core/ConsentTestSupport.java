/*
 * Starts the SDK as a host app would for the consent tests, with the consent inputs set on the UMP
 * and AppLovin StandIn classes before each start. A test calls reset, then setRegion, then start,
 * which initializes with a resumed Activity and waits for the consent result. idleUntil and idle
 * run the main looper's clock, and delayed retries with it, while the config loads on real
 * threads.
 */
package com.adsdk.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.adsdk.android.ads.OnSdkInitializationListener;
import com.adsdk.android.ads.OxAdSdkInitOptions;
import com.adsdk.android.ads.OxAdSdkManager;
import com.applovin.impl.sdk.StandIn;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.google.android.ump.UserMessagingPlatform;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the SDK as a host app does, with the consent inputs of the stand-ins set per test. */
final class ConsentTestSupport {
    /**
     * Handed to the init options and compared with the intent data when the privacy-policy span is
     * clicked.
     */
    static final String PRIVACY_LINK = "https://example.com/privacy";

    private ConsentTestSupport() {
    }

    /** Singletons outlive a test in Robolectric's sandbox; each test starts the program afresh. */
    static void reset() throws Exception {
        // The StandIn and UMP error fields are cleared before the config reset, so no earlier
        // test's error reaches the next start.
        StandIn.reset();
        UserMessagingPlatform.requestErrorToReport = null;
        UserMessagingPlatform.formErrorToReport = null;
        ConfigTestSupport.reset();
        ConsentDialogController.INSTANCE = null;
        // The field is private and static, so it is set through setStatic.
        setStatic(GdprConsentManager.class, "region", 0);
    }

    /** umpInEea: the UMP answer; platformGdpr: AppLovin's consent-flow geography. */
    static void setRegion(boolean umpInEea, boolean platformGdpr) {
        UserMessagingPlatform.userInEea = umpInEea;
        // Only the GDPR and OTHER geographies are used: true selects GDPR.
        StandIn.consentFlowUserGeography = platformGdpr
                ? AppLovinSdkConfiguration.ConsentFlowUserGeography.GDPR
                : AppLovinSdkConfiguration.ConsentFlowUserGeography.OTHER;
    }

    /** OxAdSdkManager.initialize with a started Activity; returns once the consent check answered. */
    static Activity start(List<Boolean> results) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Results from onConsentCheckResult go into the caller's list; the other two callbacks are
        // left empty.
        OxAdSdkManager.getInstance().initialize(activity, new OxAdSdkInitOptions.Builder("consent-test-app")
                .setPrivacyPolicyLink(PRIVACY_LINK)
                .setFallbackMediationPlatform("max")
                .setInitializationListener(new OnSdkInitializationListener() {
                    @Override
                    public void onInitializationComplete() {
                    }

                    @Override
                    public void onInitializationFailed(String msg) {
                    }

                    @Override
                    public void onConsentCheckResult(boolean subjectToGdpr) {
                        results.add(subjectToGdpr);
                    }
                })
                .build());
        idleUntil(() -> !results.isEmpty());
        return activity;
    }

    /** Runs the main looper (and its delayed retries) while the config loads on its own threads. */
    static void idleUntil(BooleanSupplier done) {
        // Each of up to 400 rounds advances the looper 500 ms and sleeps 5 ms, so a result can
        // wait 200 s of looper time and at least 2 s of real time; on timeout it returns quietly
        // and the caller's assertions fail.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            idle(Duration.ofMillis(500));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Sets the interrupt flag again and stops waiting, instead of swallowing the
                // interrupt.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
