/*
 * Connects the ad SDK to an optional Adjust plugin that is reached only through reflection, so the
 * SDK needs no compile-time link to it. The single shared bridge, created lazily by getInstance,
 * looks up the plugin class and registers a dynamic-proxy callback that hands the plugin the
 * configured Adjust token map. It keeps the class in pluginClass. Each later call reads the
 * plugin's static INSTANCE field and invokes one method by name. When pluginClass is null every
 * call returns at once, and the checked reflection failures it catches are logged rather than
 * thrown.
 */
package com.adsdk.core;

import android.content.Context;
import android.os.Bundle;

import com.adsdk.android.ads.config.AdSdkConfig;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

/**
 * 桥接层，连接OxAdjustPlugin
 */
public class AdjustBridge {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed bridge.
     */
    public volatile static AdjustBridge instance;
    /**
     * Stays null when the plugin class is absent, which makes every bridge method return early; it
     * is set before the callback wiring, so a later failure there still leaves it non-null.
     */
    public Class pluginClass;

    public AdjustBridge() {
        try {
            pluginClass = Class.forName("com.adsdk.oxadjustplugin.OxAdjustPlugin");
            Class<?> callbackClass = Class.forName("com.adsdk.oxadjustplugin.Callback");
            // callback handed to the plugin; supplies the Adjust token map on request
            Object callback = Proxy.newProxyInstance(
                    callbackClass.getClassLoader(),
                    new Class[]{callbackClass},
                    (proxy, method, args) -> {
                        // Only getAdjustTokenMap returns data; equals, hashCode and toString are
                        // answered by the enclosing bridge object, and any other Callback method
                        // returns null.
                        String methodName = method.getName();
                        switch (methodName) {
                            case "getAdjustTokenMap":
                                return AdSdkConfig.instance.getAdjustTokens();
                            case "equals":
                                return equals(args[0]);
                            case "hashCode":
                                return hashCode();
                            case "toString":
                                return toString();
                        }
                        return null;
                    }
            );
            // The plugin must expose a static INSTANCE field, which is why get is called with a
            // null receiver.
            Object instance = pluginClass.getField("INSTANCE").get(null);
            pluginClass.getMethod("setCallback", callbackClass).invoke(instance, callback);
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException |
                 NoSuchMethodException | InvocationTargetException e) {
            // Every reflection failure during setup ends here, so a missing plugin or callback
            // type only logs at info level.
            Logger.info("OxAdjustPlugin not found");
        }
    }

    public static AdjustBridge getInstance() {
        // The unsynchronized first check skips locking once the bridge exists; the second check
        // stops two threads that both saw null from building two bridges.
        if (instance == null) {
            synchronized (AdjustBridge.class) {
                if (instance == null) {
                    instance = new AdjustBridge();
                }
            }
        }
        return instance;
    }

    /**
     * 用于连接的是OxAdjustPlugin-trackEvent方法
     */
    public void trackEvent(String event, Bundle params) {
        if (pluginClass == null) {
            return;
        }
        try {
            Object instance = pluginClass.getField("INSTANCE").get(null);
            // getDeclaredMethod finds only a method declared on the plugin class itself, taking
            // exactly a String and a Bundle.
            pluginClass.getDeclaredMethod("trackEvent", String.class, Bundle.class)
                    .invoke(instance, event, params);
        } catch (NoSuchFieldException | NoSuchMethodException | IllegalAccessException |
                 InvocationTargetException e) {
            // The failure is logged and swallowed, so the caller cannot tell whether the event
            // reached the plugin.
            Logger.error("Internal error in OxAdjustPlugin：" + e);
        }
    }

    /**
     * 用于连接的是OxAdjustPlugin-trackAdRevenue方法
     */
    public void trackAdRevenue(String adRevenueKey, Bundle params) {
        if (pluginClass == null) {
            return;
        }
        try {
            Object instance = pluginClass.getField("INSTANCE").get(null);
            // Uses the same lookup as trackEvent, passing the revenue key as the first argument.
            pluginClass.getDeclaredMethod("trackAdRevenue", String.class, Bundle.class)
                    .invoke(instance, adRevenueKey, params);
        } catch (NoSuchFieldException | NoSuchMethodException | IllegalAccessException |
                 InvocationTargetException e) {
            Logger.error("Internal error in OxAdjustPlugin：" + e);
        }
    }

    /**
     * 用于连接的是OxAdjustPlugin-getNetworkByAttribution方法
     */
    public String getNetwork() {
        if (pluginClass == null) {
            return null;
        }
        try {
            Context context = AdSdkConfig.context;
            // A missing context gives an empty string, while an absent plugin, a null result or a
            // caught reflection failure gives null, so callers can tell these cases apart.
            if (null == context) {
                return "";
            }
            Object instance = pluginClass.getField("INSTANCE").get(null);
            Object result = pluginClass.getDeclaredMethod("getNetworkByAttribution", Context.class)
                    .invoke(instance, context);

            return result != null ? result.toString() : null;
        } catch (NoSuchFieldException | NoSuchMethodException | IllegalAccessException |
                 InvocationTargetException e) {
            Logger.error("Internal error in OxAdjustPlugin：" + e);
        }
        return null;
    }

    /**
     * 用于连接的是OxAdjustPlugin-getCampaignByAttribution方法
     */
    public String getCampaign() {
        if (pluginClass == null) {
            return null;
        }
        try {
            Context context = AdSdkConfig.context;
            if (null == context) {
                return "";
            }
            Object instance = pluginClass.getField("INSTANCE").get(null);
            // Follows the same pattern as getNetwork, passing the context from AdSdkConfig to the
            // attribution call.
            Object result = pluginClass.getDeclaredMethod("getCampaignByAttribution", Context.class)
                    .invoke(instance, context);

            return result != null ? result.toString() : null;
        } catch (NoSuchFieldException | NoSuchMethodException | IllegalAccessException |
                 InvocationTargetException e) {
            Logger.error("Internal error in OxAdjustPlugin：" + e);
        }
        return null;
    }

    /**
     * 用于连接的是OxAdjustPlugin-getAdidByAttribution
     */
    public String getAdid() {
        if (pluginClass == null) {
            return null;
        }
        try {
            Context context = AdSdkConfig.context;
            if (null == context) {
                return "";
            }
            Object instance = pluginClass.getField("INSTANCE").get(null);
            Object result = pluginClass.getDeclaredMethod("getAdidByAttribution", Context.class)
                    .invoke(instance, context);

            // Whatever object the plugin returns is converted with toString.
            return result != null ? result.toString() : null;
        } catch (NoSuchFieldException | NoSuchMethodException | IllegalAccessException |
                 InvocationTargetException e) {
            Logger.error("Internal error in OxAdjustPlugin：" + e);
        }
        return null;
    }
}
