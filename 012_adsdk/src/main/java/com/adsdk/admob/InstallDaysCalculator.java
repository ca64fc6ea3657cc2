/*
 * Computes how many calendar days have passed since the app was first installed, from the
 * package's firstInstallTime and the current clock. Both times are truncated to local midnight
 * before subtracting. A null context or a package lookup failure yields 0 after logging and
 * reporting the error.
 */
package com.adsdk.admob;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.adsdk.android.ads.events.AdEventUtil;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * <p>
 * Install Days calculation utility
 */

public abstract class InstallDaysCalculator {
    public static int getNaturalInstallDays(Context context) {
        try {
            if (context == null) {
                String msg = "DynamicConfigManager context is null";
                AdLogger.d(msg);
                AdEventUtil.trackGetInstallDaysErrorLog("getNaturalInstallDays : " + msg);
                return 0;
            }
            PackageManager manager = context.getPackageManager();
            PackageInfo packageInfo = manager.getPackageInfo(
                    context.getPackageName(), 0);
            // 获取自然安装时间
            long naturalInstallTimestamp = packageInfo.firstInstallTime;
            long currentTimestamp = System.currentTimeMillis();

            // 转换成 Calendar 处理
            Calendar naturalCalendar = Calendar.getInstance();
            naturalCalendar.setTimeInMillis(naturalInstallTimestamp);
            Calendar currentCalendar = Calendar.getInstance();
            currentCalendar.setTimeInMillis(currentTimestamp);

            // 设置时间为当天的0点，去除时间部分的影响
            clearTimeOfDay(naturalCalendar);
            // Only the dates count: an install at 23:50 checked at 00:10 two days later gives 2,
            // not 1.
            clearTimeOfDay(currentCalendar);

            // Adding each calendar's zone and DST offset keeps a daylight-saving change between
            // the two dates from losing an hour. Three midnights across a spring-forward shift are
            // 71 raw hours, which truncate to 2 days; the extra hour restores 72 hours, which
            // gives 3 days.
            long millisDiff = (currentCalendar.getTimeInMillis()
                    + currentCalendar.get(Calendar.ZONE_OFFSET) + currentCalendar.get(Calendar.DST_OFFSET))
                    - (naturalCalendar.getTimeInMillis()
                    + naturalCalendar.get(Calendar.ZONE_OFFSET) + naturalCalendar.get(Calendar.DST_OFFSET));

            int installDays = (int) TimeUnit.MILLISECONDS.toDays(millisDiff);
            AdLogger.log("Install Days " + installDays);

            // Clamps to 0 when the device clock is earlier than the install time.
            return Math.max(0, installDays);
        } catch (PackageManager.NameNotFoundException e) {
            AdLogger.log("Install Days Error : " + e.getMessage());
            AdEventUtil.trackGetInstallDaysErrorLog("getNaturalInstallDays : " + e.getMessage());
            return 0;
        }
    }

    public static void clearTimeOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }
}
