/*
 * Connects the SDK to an optional discovery plugin that is found only by reflection at runtime.
 * The singleton is created lazily, and its constructor loads the plugin class and keeps it for
 * later calls. It also registers a dynamic proxy as the plugin's callback, so plugin events flow
 * back into the SDK's other bridges and trackers. The two report methods push impression revenue
 * the other way, each time looking up a plugin method by exact signature and appending the stored
 * order version. When the plugin class did not load, they return at once.
 */
package com.adsdk.core;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.adsdk.android.ads.OxAdSdk;
import com.adsdk.android.ads.config.AdSdkConfig;
import com.adsdk.android.ads.util.OxRemoteConfigHelper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class DiscoveryPluginBridge {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built bridge to
     * other threads, so the constructor and its callback registration run only once.
     */
    public static volatile DiscoveryPluginBridge instance = null;

    public Class pluginClass;

    public static DiscoveryPluginBridge getInstance() {
        if (null == instance) {
            synchronized (DiscoveryPluginBridge.class) {
                if (null == instance) {
                    instance = new DiscoveryPluginBridge();
                }
            }
        }
        return instance;
    }

    public DiscoveryPluginBridge() {
        try {
            // If the plugin class is missing, pluginClass stays null and both report methods
            // become no-ops; the catch only logs.
            pluginClass = Class.forName("com.adsdk.oxdiscoveryplugin.OxDiscoveryPlugin");
            Class aClass = Class.forName("com.adsdk.oxdiscoveryplugin.Callback");
            ClassLoader classLoader = aClass.getClassLoader();
            Class[] klasses = {aClass};
            // Forwards the plugin's Callback calls to the SDK
            InvocationHandler invocationHandler = new InvocationHandler() {
                @Nullable
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    // Calls to the Object methods hashCode, equals and toString on the proxy are
                    // answered by this bridge. Any method name not listed here falls through and
                    // returns null.
                    switch (method.getName()) {
                        case "hashCode":
                            return DiscoveryPluginBridge.this.hashCode();
                        case "equals":
                            return DiscoveryPluginBridge.this.equals(args[0]);
                        case "toString":
                            return DiscoveryPluginBridge.this.toString();
                        // The plugin's key and default value are passed through in argument order,
                        // and the remote-config double is returned to the plugin.
                        case "getRcDouble":
                            //参数请对应好 public interface Callback { ... }
                            return OxRemoteConfigHelper.getDouble((String) args[0], (Double) args[1]);
                        case "onBeforeTrackingEvent":
                            KeywordManager.getInstance().sendAdjustId();
                            break;
                        // The event name and Bundle go unchanged to the Facebook, Adjust and Tap
                        // bridges; FacebookPluginBridge returns at once when its own plugin is
                        // missing.
                        case "onEventTracked":
                            Bundle firebaseBundle = (Bundle) args[1];
                            FacebookPluginBridge.getInstance().trackEvent((String) args[0], firebaseBundle);
                            AdjustBridge.getInstance().trackEvent((String) args[0], firebaseBundle);
                            TapPluginBridge.getInstance().trackEvent((String) args[0], firebaseBundle);
                            // AdEventTracker called last
                            AdEventTracker.dispatchEvent((String) args[0], firebaseBundle);
                            break;
                        // Revenue always goes to Adjust, while the Firebase impression event is
                        // sent only when OxAdSdk enables it.
                        case "onEventTrackedRevenue":
                            Bundle revenueBundle = (Bundle) args[1];
                            AdjustBridge.getInstance().trackAdRevenue((String) args[0], revenueBundle);
                            if (OxAdSdk.isLogFirebaseAdImpressionEvent()) {
                                AdEventTracker.trackFirebaseImpression(revenueBundle);
                            }
                            break;
                        // Only levels 1 and 2 are forwarded, and any other level is ignored. A
                        // null or non-Integer argument makes the unboxing cast throw.
                        case "onDailyLevelChanged":
                            int level = (int) args[0];
                            if (level == 1) {
                                KeywordManager.getInstance().setDailyLevel(1);
                            } else if (level == 2) {
                                KeywordManager.getInstance().setDailyLevel(2);
                            }
                            break;
                    }
                    return null;
                }

            };
            // The proxy is created with the Callback's own class loader, so it implements the
            // interface the plugin expects. It is then handed to the plugin's static INSTANCE
            // through setCallback.
            Object proxyInstance = Proxy.newProxyInstance(classLoader, klasses, invocationHandler);

            Object instanceObj = pluginClass.getField("INSTANCE").get(null);
            pluginClass.getMethod("setCallback", aClass).invoke(instanceObj, proxyInstance);

        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException | NoSuchMethodException |
                 InvocationTargetException e) {
            Logger.logDebug("OxDiscoveryPlugin not found：" + e);
        }
    }

    /**
     * Looks up logMaxImpressionRevenue with twelve parameters in exact order: the Context, then
     * the ten values here (including the double and int primitives), then the order version. It
     * invokes that method on the plugin's INSTANCE, and reflection failures are logged rather than
     * thrown.
     */
    public void reportMaxImpressionRevenue(
            String rawNetworkName,
            double revenueUsd,
            String currencyCode,
            String tmax,
            String placement,
            String networkName,
            String networkPlacement,
            String encryptedBidPrice,
            String countryCode,
            int precision) {
        if (pluginClass == null) return;
        try {
            Context context = AdSdkConfig.context;
            String orderVersion = UserValuePreferences.getInstance().getOrderVersion();
            Object instanceObj = pluginClass.getField("INSTANCE").get(null);
            // getDeclaredMethod only finds methods declared on the plugin class itself, and this
            // lookup is repeated on every report.
            Method met = pluginClass.getDeclaredMethod(
                    "logMaxImpressionRevenue",
                    Context.class,
                    String.class,
                    double.class,
                    String.class,
                    String.class,
                    String.class,
                    String.class,
                    String.class,
                    String.class,
                    String.class,
                    int.class,
                    String.class
            );
            met.invoke(instanceObj, context, rawNetworkName, revenueUsd, currencyCode, tmax, placement, networkName,
                    networkPlacement, encryptedBidPrice, countryCode, precision, orderVersion);

        } catch (NoSuchFieldException | NoSuchMethodException | IllegalAccessException |
                 InvocationTargetException e) {
            Logger.logError("Internal error in OxDiscoveryPlugin：" + e);
        }
    }

    /**
     * Follows the same flow as the MAX report, but calls logAdmobImpressionRevenue with nine
     * parameters. These are the Context, then the seven values here (valueMicros as a long and the
     * two int types), then the order version.
     */
    public void reportAdmobImpressionRevenue(String adUnitId,
                                             String adPlatform,
                                             String adFormat,
                                             String placement,
                                             long valueMicros,
                                             int precisionType,
                                             int sourceType) {
        if (pluginClass == null) return;
        try {
            Context context = AdSdkConfig.context;
            String orderVersion = UserValuePreferences.getInstance().getOrderVersion();
            Object instanceObj = pluginClass.getField("INSTANCE").get(null);
            Method met = pluginClass.getDeclaredMethod(
                    "logAdmobImpressionRevenue",
                    Context.class,
                    String.class,
                    String.class,
                    String.class,
                    String.class,
                    long.class,
                    int.class,
                    int.class,
                    String.class
            );
            met.invoke(instanceObj, context, adUnitId, adPlatform, adFormat, placement, valueMicros,
                    precisionType, sourceType, orderVersion);

        } catch (NoSuchFieldException | NoSuchMethodException | IllegalAccessException |
                 InvocationTargetException e) {
            Logger.logError("Internal error in OxDiscoveryPlugin:" + e);
        }
    }
}
