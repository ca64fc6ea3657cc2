/*
 * Forwards tracking events to an optional plugin class found by name at runtime. The lazily
 * created singleton looks the class up once. If the class is absent, pluginClass stays null and
 * every trackEvent call returns at once. Otherwise each call invokes the plugin's trackEvent
 * through reflection.
 */
package com.adsdk.core;

import android.content.Context;
import android.os.Bundle;

import com.adsdk.android.ads.config.AdSdkConfig;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * TapPlugin 브리지 클래스
 * OxTAPlugin 클래스의 존재 여부에 따라 동적으로 처리합니다.
 */

public class TapPluginBridge {
    public Class pluginClass;
    /**
     * Volatile so that the double-checked lock in getInstance publishes a fully constructed
     * object.
     */
    public volatile static TapPluginBridge instance;

    public TapPluginBridge() {
        try {
            // OxTAPlugin 클래스를 동적으로 로드 시도
            pluginClass = Class.forName("com.adsdk.oxtaplugin.OxTAPlugin");
        } catch (ClassNotFoundException e) {
            // The failure is only logged; pluginClass stays null, which turns tracking off.
            Logger.log("OxTAPlugin not found");
        }
    }

    public static TapPluginBridge getInstance() {
        if(instance == null) {
            synchronized (TapPluginBridge.class) {
                if(instance == null) {
                    instance = new TapPluginBridge();
                }
            }
        }
        return instance;
    }

    /**
     * 이벤트를 추적합니다.
     * OxTAPlugin이 존재하는 경우에만 실제로 이벤트를 추적합니다.
     */
    public void trackEvent(String type, Bundle bundle) {
        if(pluginClass == null) return;
        try {
            Context context = AdSdkConfig.context;
            // get(null) reads INSTANCE as a static field, and the method is looked up again on
            // every call rather than cached.
            Object obj = pluginClass.getField("INSTANCE").get(null);
            Method m = pluginClass.getDeclaredMethod("trackEvent", Context.class, String.class, Bundle.class);
            m.invoke(obj, context, type, bundle);
        } catch (NoSuchFieldException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            // Reflection failures, including exceptions thrown inside the plugin, are logged
            // rather than rethrown.
            Logger.logError("Internal error in OxTAPlugin:" + e);
        }
    }
}
