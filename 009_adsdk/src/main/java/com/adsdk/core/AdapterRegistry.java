/*
 * Process-wide registry of six pluggable hooks, covering config lookup, ad reporting, event
 * tracking, event logging, analytics and start/end notifications. Each hook is held in a public
 * static volatile field that starts at a no-op default. Other code swaps a hook by assigning the
 * field and reads it through the matching getter. The default constants stay reachable, so a hook
 * can be reset to do nothing. The class has only static members.
 */
package com.adsdk.core;

import android.content.Context;
import android.os.Bundle;

// 注册中心
public abstract class AdapterRegistry {

    /**
     * The default reader ignores the key and hands back the caller's fallback, so getInt("any", 5)
     * yields 5; until a real reader is installed, every lookup depends on the defaults the callers
     * pass.
     */
    public static final ConfigReader defaultSettings = new ConfigReader() {
        @Override
        public int getInt(String key, int defaultValue) {
            return defaultValue;
        }

        @Override
        public String getString(String key, String defaultValue) {
            return defaultValue;
        }

        @Override
        public double getDouble(String key, double defaultValue) {
            return defaultValue;
        }

        @Override
        public boolean getBoolean(String key, boolean defaultValue) {
            return defaultValue;
        }
    };
    /**
     * Until replaced, getId, getName and getVersion return null, so code reading them through
     * getEvents() must cope with null.
     */
    public static final AdReporter defaultEvents = new AdReporter() {

        @Override
        public String getId() {
            return null;
        }

        @Override
        public String getName() {
            return null;
        }

        @Override
        public String getVersion() {
            return null;
        }

        @Override
        public void onEventSent(String eventType, Bundle eventParams) {

        }

        @Override
        public void onEventReceived(String eventType, Bundle eventParams) {
        }
    };
    public static final EventTracker defaultInitializer = new EventTracker() {
        @Override
        public void track(Context context, String eventName, Bundle eventParams) {
        }
    };
    public static final EventLogger defaultReporter = new EventLogger() {
        @Override
        public void logEvent(Context context, String eventName, Bundle eventParams) {

        }
    };
    /**
     * Here getInstanceId returns an empty string, not null, unlike the identity getters of the
     * default reporter above.
     */
    public static final AnalyticsSink defaultPrivacy = new AnalyticsSink() {
        @Override
        public String getInstanceId(Context context) {
            return "";
        }

        @Override
        public void trackEvent(Context context, String eventName, Bundle eventParams) {

        }

        @Override
        public void setUserProperty(Context context, String propertyName, String propertyValue) {

        }

        @Override
        public void logBundle(Context context, Bundle params) {

        }
    };
    public static final BundleEventListener defaultLifecycle = new BundleEventListener() {
        @Override
        public void onEventStart(Context context, Bundle info) {

        }

        @Override
        public void onEventEnd(Context context, Bundle info) {

        }
    };
    /**
     * volatile makes a replacement assigned on one thread visible to later reads on any other
     * thread. The six fields are set independently, so a reader may see some hooks replaced and
     * others still at their defaults.
     */
    public static volatile ConfigReader settings = defaultSettings;
    public static volatile AdReporter events = defaultEvents;
    public static volatile EventTracker initializer = defaultInitializer;
    public static volatile EventLogger reporter = defaultReporter;
    public static volatile AnalyticsSink privacy = defaultPrivacy;
    public static volatile BundleEventListener lifecycle = defaultLifecycle;

    public static ConfigReader getSettings() {
        return settings;
    }

    public static AdReporter getEvents() {
        return events;
    }

    public static EventTracker getInitializer() {
        return initializer;
    }

    public static EventLogger getReporter() {
        return reporter;
    }

    public static AnalyticsSink getPrivacy() {
        return privacy;
    }

    public static BundleEventListener getLifecycle() {
        return lifecycle;
    }
}
