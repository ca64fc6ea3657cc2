/*
 * Static helpers that gather app and device values: version name, attribution channel and
 * campaign, days and hours since first install, device model, and numbers read from SdkPreferences
 * or AppUtils. Install days compare calendar dates at local midnight. Install hours use raw
 * elapsed time and are cached for 30 seconds in shared static fields. Two formatter methods join
 * several of these numbers into underscore-separated keys.
 */
package com.adsdk.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.events.OxAdjustEventTracker;
import com.adsdk.android.ads.util.AppUtils;

import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public abstract class DeviceInfoUtils {
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package name yields an empty version string rather than null.
            return "";
        }
    }

    public static String getChannel(Context context) {
        // In debug mode, fixed placeholder strings are returned in place of attribution values, so
        // results do not depend on attribution data.
        if (OxAdSdkManager.getInstance().isDebugEnabled()) {
            return "PrilaRenChannel";
        }
        return OxAdjustEventTracker.getInstance().getNetworkByAttribution();
    }

    public static String getCampaign(Context context) {
        if (OxAdSdkManager.getInstance().isDebugEnabled()) {
            return "PrilaRenCampaign";
        }
        return OxAdjustEventTracker.getInstance().getCampaignByAttribution();
    }

    public static int getInstallDays(Context context) {
        try {
            long firstInstallTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            long currentTimeMillis = System.currentTimeMillis();

            Calendar cal1 = Calendar.getInstance();
            cal1.setTimeInMillis(firstInstallTime);
            Calendar cal2 = Calendar.getInstance();
            cal2.setTimeInMillis(currentTimeMillis);

            // Truncating both times to midnight makes the difference count calendar days. For
            // example, installed at 23:50 and checked at 00:10 the next day gives one day, not
            // zero.
            truncateToDay(cal1);
            truncateToDay(cal2);

            long diffMillis = cal2.getTimeInMillis() - cal1.getTimeInMillis();
            // Rounding instead of flooring absorbs 23- or 25-hour daylight-saving days. For
            // example, 23h / 24h = 0.958, which rounds to 1.
            int installedDays = (int) Math.round((double) diffMillis / TimeUnit.DAYS.toMillis(1));
            Logger.log("Install Days " + installedDays);
            // Clamped so that a first-install time ahead of the device clock never yields a
            // negative count.
            return Math.max(0, installedDays);
        } catch (PackageManager.NameNotFoundException ignored) {
            Logger.log("Install Days Error : " + ignored.getMessage());
            return 0;
        } catch (Exception ignored) {
            return 0;
        }
    }

    public static void truncateToDay(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getEmptyValue(Context context) {
        return "";
    }

    public static int getDeviceTier(Context context) {
        // Returns the stored game level from SdkPreferences, which is the first segment of
        // getDeviceStateKey.
        return SdkPreferences.getInstance().getGameLevel();
    }

    public static double getFreeMemoryScore(Context context) {
        return SdkPreferences.getInstance().getGamePlayMinutes();
    }

    public static double getFreeStorageScore(Context context) {
        return SdkPreferences.getInstance().getGamePayCounts();
    }

    public static double getAppAvailableMemory() {
        return AppUtils.getAppAvailableMemory();
    }

    public static double getDeviceAvailableMemory() {
        return AppUtils.getDeviceAvailableMemory();
    }

    public static String getDeviceStateKey(Context context) {
        // Joins game level, stored play minutes and pay counts. For example, 3, 42.6 and 1.0 give
        // "3_43_1", since %.0f rounds to whole numbers. Locale.ENGLISH keeps digits and separators
        // the same whatever the device locale.
        return String.format(Locale.ENGLISH, "%d_%.0f_%.0f", getDeviceTier(context), getFreeMemoryScore(context), getFreeStorageScore(context));
    }

    public static String getMemoryStateKey() {
        // Same rounding and locale rule, applied to the app and device available-memory values in
        // whatever unit AppUtils reports.
        return String.format(Locale.ENGLISH, "%.0f_%.0f", getAppAvailableMemory(), getDeviceAvailableMemory());
    }

    /**
     * Static and unsynchronized, so every caller of getInstallHoursCached shares one cache entry.
     */
    public static long lastCheckTime = 0;
    public static int cachedInstallHours = -1;

    public static int getInstallHoursCached(Context context) {
        long now = System.currentTimeMillis();
        // The cache is reused only within 30 seconds of the last computation and only once a
        // non-negative value exists; the initial -1 forces the first call to compute.
        if (now - lastCheckTime < 30_000 && cachedInstallHours >= 0) {
            return cachedInstallHours;
        }
        cachedInstallHours = calculateInstallHours(context);
        lastCheckTime = now;
        return cachedInstallHours;
    }

    public static int getLaunchCount(Context context) {
        return SdkPreferences.getInstance().getSessionCount();
    }

    public static int calculateInstallHours(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            long firstInstallTime = packageInfo.firstInstallTime;
            long now = System.currentTimeMillis();
            long installDurationMillis = now - firstInstallTime;
            // Integer division floors, so 59 minutes gives 0 and 119 minutes gives 1. There is no
            // clamp here, so a negative result is returned as is and the cache check never reuses
            // it.
            return (int) (installDurationMillis / (1000 * 60 * 60));
        } catch (PackageManager.NameNotFoundException e) {
            Logger.log("calculateInstallHours error: " + e.getMessage());
            return 0;
        }
    }
}
