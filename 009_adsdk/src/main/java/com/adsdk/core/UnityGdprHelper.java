/*
 * A lazily created singleton that looks up a Unity adapter class by reflection. When that class
 * exists, setGdprConsent fetches its static INSTANCE and calls setUnityAdsGdprConsent with the
 * context.
 */
package com.adsdk.core;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class UnityGdprHelper {

  public static volatile UnityGdprHelper instance;

  public Class unityClass;

  public UnityGdprHelper() {
    try {
      // If the class is absent, unityClass stays null and every setGdprConsent call returns at
      // once.
      unityClass = Class.forName("com.prilaren.unity.adapter.OxUnitAdsGdprUtil");
    } catch (ClassNotFoundException exception) {
      AdLog.debug("OxTAPlugin not found");
    }
  }

  public static UnityGdprHelper getInstance() {
    // Double-checked locking on a volatile field creates the instance at most once across threads.
    if (instance == null) {
      synchronized (UnityGdprHelper.class) {
        if (instance == null) {
          instance = new UnityGdprHelper();
        }
      }
    }
    return instance;
  }

  public void setGdprConsent(Context context, boolean agreeGdprStatus) {
    if (unityClass == null) return;
    try {
      Object instance = unityClass.getField("INSTANCE").get(null);
      Method method = unityClass.getDeclaredMethod("setUnityAdsGdprConsent" , Context.class);
      method.invoke(instance , context);
    } catch (NoSuchFieldException | NoSuchMethodException | IllegalAccessException |
             InvocationTargetException noSuchFieldException) {
      // Reflection failures are logged and not rethrown, so callers continue.
      AdLog.error("Internal error in OxUnityClass:" + noSuchFieldException);
    }
  }
}
