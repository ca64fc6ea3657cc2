/*
 * Counts calendar days since the app was first installed, from the package's firstInstallTime.
 * Both instants are moved to midnight in the device's default time zone before subtracting, so the
 * count goes up at local midnight rather than every 24 hours. A null context or a missing package
 * returns 0 and is reported as an install-day error.
 */
package com.adsdk.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public abstract class InstallDaysCalculator {

    public static int getInstallDays(Context context) {
        if (context == null) {
            String msg = "DynamicConfigManager context is null";
            AdLog.warn(msg);
            AdEventReporter.reportInstallDayError("getNaturalInstallDays : " + msg);
            return 0;
        }

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(
                    context.getPackageName(),
                    0
            );

            long installTime = info.firstInstallTime;
            long now = System.currentTimeMillis();

            Calendar installCal = Calendar.getInstance();
            installCal.setTimeInMillis(installTime);

            Calendar nowCal = Calendar.getInstance();
            nowCal.setTimeInMillis(now);

            // 归零时间
            clearTimeOfDay(installCal);
            clearTimeOfDay(nowCal);

            long diffMillis = nowCal.getTimeInMillis() - installCal.getTimeInMillis();
            // Rounding instead of truncating absorbs days of 23 or 25 hours around daylight saving
            // changes. Example: installed at 23:50 and checked at 00:10 the next day gives 1.
            int days = (int) Math.round(diffMillis / (double) TimeUnit.DAYS.toMillis(1));

            AdLog.debug("Install Days " + days);
            // Clamped to 0 when the device clock is earlier than the install time.
            return Math.max(0, days);
        } catch (PackageManager.NameNotFoundException e) {
            AdLog.debug("Install Days Error : " + e.getMessage());
            AdEventReporter.reportInstallDayError("getNaturalInstallDays : " + e.getMessage());
            return 0;
        }
    }

    /**
     * Changes the given Calendar in place, keeping its date and time zone.
     */
    public static void clearTimeOfDay(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }
}
