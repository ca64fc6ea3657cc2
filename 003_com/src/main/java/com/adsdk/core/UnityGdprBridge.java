/*
 * Calls an optional adapter class through reflection, so the SDK runs whether or not that class is
 * on the classpath. The singleton resolves the class once in its constructor; if it is absent,
 * both methods return at once, and reflection failures are logged rather than thrown.
 */
package com.adsdk.core;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;

/**
 * Unity Ads GDPR 同意设置的反射桥接
 */
public class UnityGdprBridge {
    public static volatile UnityGdprBridge instance;
    /**
     * Null when the class failed to load; it is set only in the constructor, so each method's null
     * check is the only gate.
     */
    public Class unityClass;


    /**
     * Double-checked locking; the volatile field lets other threads see a fully constructed
     * instance.
     */
    public static UnityGdprBridge getInstance() {
        if (instance == null) {
            synchronized (UnityGdprBridge.class) {
                if (instance == null) {
                    instance = new UnityGdprBridge();
                }
            }
        }
        return instance;
    }

    public UnityGdprBridge() {
        try {
            unityClass = Class.forName("com.prilaren.unity.adapter.OxUnitAdsGdprUtil");
        } catch (ClassNotFoundException e) {
            Logger.info("OxTAPlugin not found");
        }
    }

    public void initGdprConsent(Context context) {
        if (unityClass == null) {
            return;
        }
        try {
            // INSTANCE is read as a static field, so get(null) needs no receiver; an exception
            // thrown by the target method arrives wrapped in InvocationTargetException and is
            // logged.
            Object clazzObj = unityClass.getField("INSTANCE").get(null);
            unityClass.getDeclaredMethod("initUnityAdsGdprConsentIfShould", Context.class).invoke(clazzObj, context);
        } catch (NoSuchFieldException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            Logger.error("Internal error in OxUnityClass:" + e);
        }
    }

    /**
     * Uses the same INSTANCE lookup and error handling as initGdprConsent, with a different method
     * name.
     */
    public void setGdprConsent(Context context, boolean consent) {
        if (unityClass == null) {
            return;
        }
        try {
            Object clazzObj = unityClass.getField("INSTANCE").get(null);
            unityClass.getDeclaredMethod("setUnityAdsGdprConsent", Context.class).invoke(clazzObj, context);
        } catch (NoSuchFieldException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            Logger.error("Internal error in OxUnityClass:" + e);
        }
    }

}
