/*
 * Counts whole calendar days since the app's first install, from PackageManager's firstInstallTime
 * and the current clock, with both moved to local midnight. A null context or an unknown package
 * is logged and tracked, and yields 0.
 */
package com.adsdk.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.adsdk.android.ads.events.AdEventUtil;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public abstract class InstallDays {
    public static int getNaturalInstallDays(Context context) {
        try {
            if (null == context) {
                String str = "DynamicConfigManager context is null";
                AdLog.logWarn("DynamicConfigManager context is null");
                AdEventUtil.trackGetInstallDaysErrorLog("getNaturalInstallDays : "+str);
                return 0;
            } else {
                PackageManager packageManager = context.getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName()
                        , 0);
                long firstInstallTime = packageInfo.firstInstallTime;
                long currentTimeMillis = System.currentTimeMillis();
                Calendar installCalendar = Calendar.getInstance();
                installCalendar.setTimeInMillis(firstInstallTime);
                Calendar nowCalendar = Calendar.getInstance();
                nowCalendar.setTimeInMillis(currentTimeMillis);
                resetToStartOfDay(installCalendar);
                resetToStartOfDay(nowCalendar);
                long diffMillis = nowCalendar.getTimeInMillis() - installCalendar.getTimeInMillis();
                // Math.round absorbs daylight-saving days of 23 or 25 hours: a 23-hour gap gives
                // 0.96, which rounds to 1. Example: installed at 22:00 yesterday, now 01:00, gives
                // 1 day.
                int days = (int) Math.round((double) diffMillis / TimeUnit.DAYS.toMillis(1));
                AdLog.logDebug("Install Days "+ days);
                // A clock set before the install time gives a negative count, which is clamped to
                // 0.
                return Math.max(0, days);
            }
        } catch (PackageManager.NameNotFoundException e)  {
            AdLog.logDebug("Install Days Error : "+ e.getMessage());
            AdEventUtil.trackGetInstallDaysErrorLog("getNaturalInstallDays : "+e.getMessage());
        }
        return 0;
    }



    public static void resetToStartOfDay(Calendar calendar) {
        // Calendar fields 11 to 14 are HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND, so zeroing
        // them moves the time to local midnight of the same date.
        calendar.set(11, 0);
        calendar.set(12, 0);
        calendar.set(13, 0);
        calendar.set(14, 0);
    }



}
