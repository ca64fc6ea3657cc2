/*
 * Forwards tracked events to an optional Facebook plugin that is reached only through reflection.
 * The lazily created singleton tries to load the plugin class once, and when the class is missing
 * trackEvent does nothing.
 */
package com.adsdk.core;

import android.content.Context;
import android.os.Bundle;

import com.adsdk.android.ads.config.AdSdkConfig;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FacebookPluginBridge {
    public static volatile FacebookPluginBridge instance;

    public Class pluginClass;

    public static FacebookPluginBridge getInstance() {
        if (null == instance) {
            synchronized (FacebookPluginBridge.class) {
                if (null == instance) {
                    instance = new FacebookPluginBridge();
                }
            }
        }
        return instance;
    }

    public FacebookPluginBridge() {
        try {
            pluginClass = Class.forName("com.adsdk.oxfbplugin.OxFBPlugin");
        } catch (ClassNotFoundException e) {
            Logger.logDebug("OxFBPlugin not found");
        }
    }

    /**
     * Each call looks up the plugin's INSTANCE and its trackEvent(Context, String, Bundle) method
     * again and passes AdSdkConfig.context. Reflection failures are logged without any details.
     */
    public void trackEvent(String eventName, Bundle parameters) {
        if (pluginClass == null) return;
        try {
            Context context = AdSdkConfig.context;
            Object instanceObj = pluginClass.getField("INSTANCE").get(null);
            // 获取 trackEvent 方法
            Method met = pluginClass.getDeclaredMethod("trackEvent", Context.class, String.class, Bundle.class);
            met.invoke(instanceObj, context, eventName, parameters);

        } catch (NoSuchFieldException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            Logger.logError("Internal error in OxFBPlugin");
        }
    }
}
