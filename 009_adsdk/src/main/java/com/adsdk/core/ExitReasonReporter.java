/*
 * On Android 11 and later, reads the app's recorded process exits on a background thread. ANRs and
 * crashes are reported through AdEvents.logAnrCrash with up to 50 trace lines. The timestamp of
 * every exit seen is saved in SharedPreferences, so a later call skips exits already handled. The
 * class holds only static methods.
 */
package com.adsdk.core;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class ExitReasonReporter {

    public static void reportExitReasons(Context context) {
        // ApplicationExitInfo and getHistoricalProcessExitReasons exist only from API level 30
        // (R), so older devices return at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }
        // Each call starts its own thread.
        new Thread(() -> {
            try {
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                // A null package with pid 0 and maxNum 0 asks for all recorded exits of this app's
                // own package.
                List<ApplicationExitInfo> exitInfos = activityManager.getHistoricalProcessExitReasons(null, 0, 0);
                if (exitInfos.isEmpty()) {
                    return;
                }
                SharedPreferences prefs = context.getSharedPreferences("exit_reporter", Context.MODE_PRIVATE);
                Set<String> reportedTimestamps = prefs.getStringSet("reported_timestamps", new HashSet<>());
                // Additions go into a copy, because the set returned by getStringSet must not be
                // modified in place.
                Set<String> updatedTimestamps = new HashSet<>(reportedTimestamps);

                for (ApplicationExitInfo info : exitInfos) {
                    long ts = info.getTimestamp();
                    // The exit timestamp in milliseconds is the dedupe key, so two exits with the
                    // same timestamp count as one.
                    String key = String.valueOf(ts);
                    if (reportedTimestamps.contains(key)) {
                        continue;
                    }
                    int reason = info.getReason();
                    AdLog.debug("ExitReasonReporter reason " + info);

                    // Only record specific crash types: ANR, NATIVE_CRASH, CRASH
                    if (reason == ApplicationExitInfo.REASON_ANR
                            || reason == ApplicationExitInfo.REASON_CRASH_NATIVE
                            || reason == ApplicationExitInfo.REASON_CRASH) {
                        AdLog.info("ExitReasonReporter", "New exit reason found: " + exitReasonName(reason)
                                + " at " + ts);
                        AdEvents.logAnrCrash(exitReasonName(reason), readTraceInfo(info));
                    }

                    // Every new exit is marked, including ones with other reasons, so those are
                    // not re-examined either.
                    updatedTimestamps.add(key);
                }

                // Saved only after the loop. An exception partway through skips the save, and
                // every unsaved exit is examined again next time.
                prefs.edit().putStringSet("reported_timestamps", updatedTimestamps).apply();
            } catch (Exception e) {
                AdLog.error("ExitReasonReporter", "Failed to report exit reasons : " + e);
            }
        }).start();
    }

    /**
     * Codes not listed fall through to a generic label; for example, a reason of 42 gives
     * "OTHER(42)".
     */
    public static String exitReasonName(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_ANR:
                return "ANR";
            case ApplicationExitInfo.REASON_CRASH:
                return "CRASH";
            case ApplicationExitInfo.REASON_CRASH_NATIVE:
                return "NATIVE_CRASH";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                return "EXCESSIVE_RESOURCE_USAGE";
            case ApplicationExitInfo.REASON_LOW_MEMORY:
                return "LOW_MEMORY";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED:
                return "DEPENDENCY_DIED";
            case ApplicationExitInfo.REASON_EXIT_SELF:
                return "EXIT_SELF";
            case ApplicationExitInfo.REASON_SIGNALED:
                return "SIGNALED";
            default:
                return "OTHER(" + reason + ")";
        }
    }

    /**
     * Returns "" when the exit has no trace stream or reading fails. Otherwise returns at most 50
     * lines, each ending in '\n'.
     */
    public static String readTraceInfo(ApplicationExitInfo info) throws IOException {
        AdLog.debug("ExitReasonReporter readTraceInfo");
        InputStream traceStream = info.getTraceInputStream();
        if (traceStream == null) {
            return "";
        }
        // try-with-resources closes the reader, and with it the trace stream, on every path.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(traceStream))) {
            StringBuilder traceContent = new StringBuilder();
            String line;
            int lineCount = 0;
            // readLine runs before the count check, so once 50 lines are kept, a 51st line is read
            // and discarded before the loop stops.
            while ((line = reader.readLine()) != null && lineCount < 50) {
                traceContent.append(line).append('\n');
                lineCount++;
            }
            AdLog.debug("ExitReasonReporter", "ANR trace:\n" + traceContent);
            return traceContent.toString();
        } catch (IOException e) {
            AdLog.error("ExitReasonReporter", "Failed to read trace + " + e);
        }
        return "";
    }
}
