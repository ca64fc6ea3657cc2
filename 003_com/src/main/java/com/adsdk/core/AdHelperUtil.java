package com.adsdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.adsdk.android.ads.FullScreenAdHelperActivity;

import java.util.concurrent.TimeUnit;

/**
 * @name AdHelperUtil
 * @description Utility helpers for ad operations — network change handling,
 *   retry delays, fail reason formatting, helper Activity lifecycle and
 *   adapter instantiation via reflection.
 *   This class provides standalone static utilities.
 */
public abstract class AdHelperUtil {

    /**
     * React to a network change: clears pending handler work when disconnected and,
     * when connected without wifi, clears it and runs the load task if retry is enabled.
     *
     * @param isConnected Is the network connected?
     * @param isWifi      Is the network connected to wifi?
     * @param isConfigRetryOnInternet Is config IsRetryOnInternet needed?
     * @param loadTask    Runnable for network loading mode
     */
    public static void onNetworkChanged(
            boolean isConnected,    // Is the network connected?
            boolean isWifi,         // Is the network connected to wifi?
            boolean isConfigRetryOnInternet,       // Is config IsRetryOnInternet needed?
            Runnable loadTask,       // Runnable for network loading mode
            Handler handler) {          // Handler whose pending work is cancelled
        // Bit 0 is connected and bit 1 is wifi. Example: connected on wifi gives 0b11 = 3, which
        // matches neither branch, so pending work is kept.
        int state = (isWifi ? 1 : 0) << 1 | (isConnected ? 1 : 0);
        Logger.info("BaseAdHelperUtil", "Network Change, connectivity: " + isConnected + ", state: " + state);

        // bit 0: connected, bit 1: wifi; other states are left alone
        if (state == 0) {
            // disconnected: cancel pending work
            if (handler != null) {
                // A null token removes every pending callback and message on this handler, not
                // only those posted from here.
                handler.removeCallbacksAndMessages(null);
            }
        } else if (state == 1) {
            // connected without wifi: cancel pending work
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            // The task runs synchronously on the calling thread, after the pending work is
            // cancelled.
            if (isConfigRetryOnInternet && loadTask != null) {
                // Retry on connection is enabled, so load again now
                loadTask.run();
            }
        }
    }

    /**
     * Get the delay time for retries
     *
     * @return Delayed milliseconds
     */
    public static long getRetryDelayMillis(int retryCount, int maxCount) {
        // 2^min(maxCount, retryCount) seconds. Example: retry 3, max 5 gives 8 s = 8000 ms; retry
        // 9 is capped at 2^5 = 32000 ms. A negative exponent truncates to 0 ms.
        long delay = (long) Math.pow(2, Math.min(maxCount, retryCount));
        return TimeUnit.SECONDS.toMillis(delay);
    }

    public static void startHelperActivity(Activity activity, String identifier) {
        // A finishing or destroyed activity is skipped. Start failures are logged, not thrown.
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            try {
                Logger.info(identifier, "start fullscreen ad helper activity.");
                Intent intent = new Intent(activity, FullScreenAdHelperActivity.class);
                intent.putExtra("tag", identifier);
                activity.startActivity(intent);
            } catch (Exception e) {
                Logger.error("BaseAdHelperUtil", "Start helper activity failed" + e.getMessage());
            }
        }
    }

    public static void finishHelperActivity(Activity activity, String identifier) {
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            try {
                Logger.info(identifier, "finish fullscreen ad helper activity.");
                // The identifier is not sent, so every receiver registered for this action reacts.
                // The activity is used only to send the broadcast.
                Intent intent = new Intent("com.prilaren.intent.ACTION_FINISH");
                activity.sendBroadcast(intent);
            } catch (Exception e) {
                Logger.error("BaseAdHelperUtil", "Finish helper activity failed" + e.getMessage());
            }
        }
    }

    public static String appendFailReason(AdInstance AdInstance, String errorMessage) {
        // A null message gives null with no side effect. Otherwise the status is appended and the
        // show start time is stamped, so the first argument must be non-null.
        if (errorMessage == null) {
            return null;
        }
        errorMessage = errorMessage
                + ", Reason: "
                + AdInstance.getStatus();
        AdInstance.setShowStartTime(System.currentTimeMillis());
        return errorMessage;
    }

    /**
     * Create ad adapter instance via reflection.
     * <p>
     * Adapter class naming convention:
     * <ul>
     *   <li>Base: com.prilaren.ads.adapter.{network?lower}.{adFormat}.Ox{Network}{Type}Ad</li>
     *   <li>Format-specific (adType != suffix): .Ox{Network}{Type}{Suffix}Ad</li>
     * </ul>
     *
     * @param adFormat suffix used to differentiate format variants
     * @param idConfig ad configuration containing network, adType template
     * @param ad       ad data instance
     * @param context  application context
     * @param listener event listener for the adapter
     * @return adapter instance, or null if reflection fails
     */
    public static AbstractAd createAdapter(String adFormat, IdConfig idConfig, AdInstance ad, Context context, AdEventListener listener) {
        try {
            // Example: mediation "max", type "native", format "interstitial" gives
            // com.prilaren.ads.adapter.max.interstitial.OxMaxNativeInterstitialAd.
            String suffix = buildAdapterClassName(idConfig.getMediation(), idConfig.getAdType(), adFormat);
            String className = "com.prilaren.ads.adapter"
                    + "." + idConfig.getMediation().toLowerCase()
                    + "." + toAdapterPackage(adFormat)
                    + "." + suffix;
            Class<?> clazz = Class.forName(className);
            // The adapter must have a public constructor taking exactly these four types in this
            // order.
            return (AbstractAd) clazz.getConstructor(
                    AdInstance.class, IdConfig.class, Context.class, AdEventListener.class
            ).newInstance(ad, idConfig, context, listener);
        } catch (ClassNotFoundException e) {
            Logger.info("Not Found OxAd --> " + e.getMessage() + e);
        } catch (NoSuchMethodException e) {
            Logger.info("The constructor method does not exist --> " + e);
        } catch (Exception e) {
            Logger.info("Reflection OxAd Fail --> " + e);
        }
        // Every failure, including a null mediation or type, ends here as null with only an info
        // log.
        return null;
    }

    /**
     * Build adapter class name. If adFormat differs from adType, inserts capitalized suffix.
     * <p>
     * Examples:
     * <ul>
     *   <li>("tryunt", "native", "native")   -> "OxTryuntNativeAd"      (adFormat == adType)</li>
     *   <li>("tryunt", "native", "mrec")     -> "OxTryuntNativeMrecAd"   (adFormat != adType)</li>
     *   <li>("admob", "interstitial", "mrec") -> "OxAdmobInterstitialMrecAd"</li>
     *   <li>("admob", "banner", "rect")       -> "OxAdmobBannerRectAd"</li>
     * </ul>
     */
    public static String buildAdapterClassName(String network, String adType, String adFormat) {
        String base = "Ox" + capitalize(network) + capitalize(adType);
        // The comparison ignores case, so "mrec" and "MREC" both count as the same format.
        if (adFormat.equalsIgnoreCase(adType)) {
            return base + "Ad";
        }
        return base + capitalize(adFormat) + "Ad";
    }

    public static String toAdapterPackage(String adType) {
        // "native" is a reserved word in Java and cannot be a package name segment.
        if ("native".equalsIgnoreCase(adType)) {
            return "nativeads";
        }
        return adType.toLowerCase();
    }

    public static String capitalize(String s) {
        // Null or empty input is returned unchanged.
        if (s == null || s.isEmpty()) {
            return s;
        }
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

}
