/*
 * Shared test helpers that start the ad SDK as a host app would and undo its process-wide state
 * between tests. reset clears the singleton fields, some by reflection and the package-visible
 * ones directly, and installs an empty remote config; startSdk then initializes the SDK and blocks
 * until the platform, the ad config and the rule monitor are ready. await polls a condition while
 * idling Robolectric's main looper, because the config work runs on real worker threads that need
 * wall time. Tests call reset before startSdk.
 */
package com.adsdk.core;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.adsdk.android.ads.OxAdSdkInitOptions;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.config.adconfig.OxAdConfigManager;
import com.adsdk.android.ads.plugin.ConfigProvider;
import com.adsdk.android.ads.plugin.PluginRegistry;

import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Starts the SDK as an app does and waits for the config worker threads; resets the singletons. */
public final class ConfigTestSupport {

    private ConfigTestSupport() {
    }

    /** Drops what an earlier test left in the process-wide SDK, platform and config singletons. */
    public static void reset() {
        try {
            // Each listed class must declare a static field named "instance"; if one does not, the
            // NoSuchFieldException becomes an AssertionError.
            for (Class<?> type : new Class<?>[] {OxAdSdkManager.class, MaxSdkManager.class, AdMobInitializer.class}) {
                java.lang.reflect.Field instance = type.getDeclaredField("instance");
                instance.setAccessible(true);
                // A null target sets the static field.
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        OxAdConfigManager.release();
        // These fields are set directly because this class is in the same package as they are.
        SdkPreferences.instance = null;
        RuleMonitor.instance = null;
        RemoteConfigManager.instance = null;
        GlobalStrategy.getInstance().lastShowTimes.clear();
        DeviceInfoUtils.cachedInstallHours = -1;
        // An empty map makes every provider lookup return the caller's default.
        setRemote(new HashMap<>());
    }

    /**
     * The host's remote values, handed to the SDK the way a plugin module does: a ConfigProvider
     * registered with PluginRegistry (a host backs it with its remote config, e.g. Firebase).
     */
    public static void setRemote(Map<String, String> values) {
        // The provider keeps a reference to the map, not a copy, so entries put into it later are
        // seen by later lookups.
        PluginRegistry.registerConfigProvider(new ConfigProvider() {
            @Override public int getInt(String key, int defValue) {
                // A key that is present but not an integer throws NumberFormatException instead of
                // falling back to defValue; getDouble behaves the same way.
                return values.containsKey(key) ? Integer.parseInt(values.get(key)) : defValue;
            }
            @Override public String getString(String key, String defValue) {
                return values.containsKey(key) ? values.get(key) : defValue;
            }
            @Override public double getDouble(String key, double defValue) {
                return values.containsKey(key) ? Double.parseDouble(values.get(key)) : defValue;
            }
            @Override public boolean getBool(String key, boolean defValue) {
                // Boolean.parseBoolean gives true only for "true" in any case, so any other stored
                // text reads as false.
                return values.containsKey(key) ? Boolean.parseBoolean(values.get(key)) : defValue;
            }
        });
    }

    /**
     * Pairs alternate key and value: map("a", "1", "b", "2") gives {a=1, b=2}; a repeated key
     * keeps its last value, and an odd count throws ArrayIndexOutOfBoundsException on the last
     * key.
     */
    public static Map<String, String> map(String... keysAndValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * OxAdSdkManager.initialize as a host calls it, then waits until the platform and components
     * have started, the ad config is ready and the rule monitor holds its first game-state reading
     * (the bundled segments watch "gameCore").
     */
    public static OxAdConfigManager startSdk() {
        OxAdSdkManager.getInstance().initialize(RuntimeEnvironment.getApplication(),
                new OxAdSdkInitOptions.Builder("app").build());
        // The null check on RuleMonitor.instance comes before ruleCache because && stops at the
        // first false.
        await(() -> OxAdSdkManager.getInstance().isSdkInitialed()
                && OxAdConfigManager.isInitialized() && OxAdConfigManager.getInstance().isValid()
                && RuleMonitor.instance != null && RuleMonitor.instance.ruleCache.containsKey("gameCore"));
        return OxAdConfigManager.getInstance();
    }

    /** Idles the main looper until the condition holds (the config work runs on real threads). */
    public static void await(BooleanSupplier condition) {
        // A 5 s wall-clock deadline, since the worker threads run in real time and not on the
        // looper's clock.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked before the deadline, so a condition that holds on the last
            // pass still passes.
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the config worker");
            }
            try {
                // The 10 ms sleep gives the worker threads time to run between looper idles.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
