package com.adsdk.mediation;

import android.content.Context;
import android.text.TextUtils;

import com.adsdk.android.ads.OnSdkInitializationListener;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Registry for mediation platforms.
 * This class maintains a collection of registered mediation platforms and provides
 * methods to initialize platforms and check their readiness status.
 */
public final class MediationRegistry {
    /**
     * Listener that ignores the initialization results of platforms that do not gate completion.
     */
    public static final OnSdkInitializationListener NO_OP_LISTENER =
            new OnSdkInitializationListener() {
                @Override public void onInitializationComplete() { }
                @Override public void onInitializationFailed(String error) { }
            };

    /**
     * ConcurrentHashMap rejects null keys and values, so a null name or platform throws
     * NullPointerException.
     */
    public final Map<String, MediationPlatform> platforms = new ConcurrentHashMap<>();

    /**
     * Registers a mediation platform.
     *
     * @param name     The name of the platform.
     * @param platform The mediation platform to register.
     * @return This registry for method chaining.
     */
    public MediationRegistry register(String name, MediationPlatform platform) {
        // A second registration under the same name replaces the earlier platform.
        platforms.put(name, platform);
        return this;
    }

    /**
     * Gets a registered mediation platform.
     *
     * @param name The name of the platform.
     * @return The mediation platform, or null if not registered.
     */
    public MediationPlatform getPlatform(String name) {
        return platforms.get(name);
    }

    /**
     * Checks if a mediation platform is registered.
     *
     * @param name The name of the platform.
     * @return {@code true} if the platform is registered, {@code false} otherwise.
     */
    public boolean isRegistered(String name) {
        return platforms.containsKey(name);
    }

    /**
     * Checks if all specified mediation platforms are ready.
     *
     * @param platformNames Set of platform names to check.
     * @return {@code true} if all platforms are ready, {@code false} otherwise.
     */
    public boolean areAllReady(Set<String> platformNames) {
        // A null or empty set returns false, so "nothing to check" never counts as ready.
        if (platformNames == null || platformNames.isEmpty()) return false;
        for (String name : platformNames) {
            MediationPlatform p = getPlatform(name);
            if (p == null || !p.isReady()) return false;
        }
        return true;
    }

    /**
     * Initializes the mediation platforms and reports overall completion.
     *
     * <p>All requested registered platforms are initialized. The
     * {@code listener} completes only once every gated platform (per {@code gatePlatformNames},
     * i.e. the configured platforms allowed to open the gate) has finished initializing, success
     * or failure. When gating is not applicable (empty {@code gatePlatformNames}), the
     * listener completes immediately while all platforms still initialize in the background.</p>
     *
     * @param appContext        Application context.
     * @param prilaRenId           SDK ID.
     * @param platformNames     Set of platform names to initialize.
     * @param gatePlatformNames Set of platform names that may gate {@code listener} completion.
     * @param listener          Overall listener invoked when initialization completes or fails.
     */
    public void initializePlatforms(Context appContext,String prilaRenId, Set<String> platformNames, Set<String> gatePlatformNames, OnSdkInitializationListener listener) {
        // Only consider platforms that are actually registered.
        Set<String> initializableNames = new LinkedHashSet<>();
        // platformNames must be non-null. The LinkedHashSet drops duplicates and keeps the
        // caller's order for initialization.
        for (String name : platformNames) {
            if (isRegistered(name)) initializableNames.add(name);
        }

        // Failure: no registered platform to initialize for this configuration.
        if (initializableNames.isEmpty()) {
            if (listener != null) {
                listener.onInitializationFailed("No registered mediation platform to initialize");
            }
            return;
        }

        // Restrict the completion gate to configured AND registered platforms.
        Set<String> gateNames = new LinkedHashSet<>();
        // gatePlatformNames must be non-null. Gate names that are unregistered or not requested
        // are ignored, so they can never block completion.
        for (String gate : gatePlatformNames) {
            if (initializableNames.contains(gate)) gateNames.add(gate);
        }

        // Ungated: initialize every requested platform in the background, resolve now.
        if (gateNames.isEmpty()) {
            // The listener completes right after these calls are made, before any platform reports
            // back.
            for (String name : initializableNames) {
                MediationPlatform p = getPlatform(name);
                if (p != null) p.initialize(appContext, prilaRenId, NO_OP_LISTENER);
            }
            if (listener != null) listener.onInitializationComplete();
            return;
        }

        // Countdown over the gated platforms only.
        // Non-gated platforms still initialize but never block resolution.
        Set<String> backgroundNames = new LinkedHashSet<>();
        for (String name : initializableNames) {
            if (!gateNames.contains(name)) backgroundNames.add(name);
        }

        // Non-gated platforms are started before the gated ones, and their results are discarded.
        for (String name : backgroundNames) {
            MediationPlatform p = getPlatform(name);
            if (p != null) p.initialize(appContext, prilaRenId, NO_OP_LISTENER);
        }

        // The count starts at the number of gated platforms, for example 3. It reaches zero only
        // after each gated platform has reported once.
        AtomicInteger remaining = new AtomicInteger(gateNames.size());
        AtomicReference<String> firstError = new AtomicReference<>();

        for (String name : gateNames) {
            MediationPlatform platform = getPlatform(name);
            // Each gated platform gets its own flag, so repeated callbacks, or both success and
            // failure, decrement the count only once. Without it, the listener could fire before
            // the other gated platforms have finished.
            AtomicBoolean done = new AtomicBoolean();

            platform.initialize(appContext,
                    prilaRenId,
                    new OnSdkInitializationListener() {
                        @Override
                        public void onInitializationComplete() {
                            if (done.compareAndSet(false, true)) {
                                reportPlatformResult(remaining, firstError, null, listener);
                            }
                        }

                        @Override
                        public void onInitializationFailed(String error) {
                            if (done.compareAndSet(false, true)) {
                                reportPlatformResult(remaining, firstError, error, listener);
                            }
                        }
                    }
            );
        }
    }
    /**
     * The overall listener fires exactly once, on the thread that delivers the last gated result.
     * Example: three gated platforms where the second fails with "x". After the third reports, the
     * count hits 0 and onInitializationFailed("x") is called.
     */
    public final void reportPlatformResult(AtomicInteger remaining, AtomicReference<String> firstError, String error, OnSdkInitializationListener listener) {

        // A null or empty error string counts as success. Only the first non-empty error is kept.
        if (!TextUtils.isEmpty(error)) {
            firstError.compareAndSet(null, error);
        }
        // The count is still decremented when the listener is null, so the rule stays one
        // decrement per gated platform.
        if (remaining.decrementAndGet() != 0 || listener == null) {
            return;
        }
        String err = firstError.get();
        if (TextUtils.isEmpty(err)) {
            listener.onInitializationComplete();
        } else { listener.onInitializationFailed(err);
        }
    }
}
