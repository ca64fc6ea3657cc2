/*
 * Static helpers for ad units. They cancel pending delayed work or resume a load when connectivity
 * changes, compute capped exponential retry delays, start and close the full-screen helper
 * activity, and append placement status to a failure message. The methods share no state and can
 * be called in any order.
 */
package com.adsdk.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.adsdk.android.ads.FullScreenAdHelperActivity;

import java.util.concurrent.TimeUnit;

public abstract class AdHelperUtil {
    public static void onNetworkChanged(boolean hasConnectedNetwork,
                                         boolean isThroughCellular,
                                         boolean readyRequested,
                                         Runnable continueRunnable,
                                         Handler delayedHandler) {
        // bit 1 from isThroughCellular, bit 0 from hasConnectedNetwork
        int state = (isThroughCellular ? (1 << 1) : 0) | (hasConnectedNetwork ? 1 : 0);
        AdLog.debug("BaseAdHelperUtil", "Network Change, connectivity: " + hasConnectedNetwork + ", state: " + state);
        // state is 0 for no network and 1 for connected without cellular. States 2 and 3, where
        // cellular is set, match no case, so pending handler callbacks are kept and nothing
        // resumes.
        switch (state) {
            case 0:
                if (delayedHandler != null) {
                    delayedHandler.removeCallbacksAndMessages(null);
                }
                break;
            case 1:
                if (delayedHandler != null) {
                    delayedHandler.removeCallbacksAndMessages(null);
                }
                // The load only resumes if one was requested before the network came back.
                if (readyRequested && continueRunnable != null) {
                    continueRunnable.run();
                }
                break;
        }
    }

    public static long calculateRetryDelay(int retryCount, int delayRange) {
        // The exponent is capped at delayRange, so the delay is 2^min(delayRange, retryCount)
        // seconds. For example, retryCount 3 and delayRange 5 give 8 s, or 8000 ms, and retryCount
        // 7 is capped at 2^5 = 32 s.
        long delay = (long) Math.pow(2, Math.min(delayRange, retryCount));
        return TimeUnit.SECONDS.toMillis(delay);
    }

    public static void startHelperActivity(Activity currentActivity, String adTag) {
        try {
            AdLog.debug(adTag, "start fullscreen ad helper activity.");
            Intent intent = new Intent(currentActivity, FullScreenAdHelperActivity.class);
            intent.putExtra("tag", adTag);
            currentActivity.startActivity(intent);
        } catch (Exception e) {
            AdLog.error("BaseAdHelperUtil", "Start helper activity failed" + e.getMessage());
        }
    }

    public static void finishHelperActivity(Activity currentActivity, String adTag) {
        try {
            AdLog.debug(adTag, "finish fullscreen ad helper activity.");
            // Closing is a broadcast with this action rather than a call on an activity reference,
            // so it needs no handle to the helper activity.
            currentActivity.sendBroadcast(new Intent("com.prilaren.intent.ACTION_FINISH"));
        } catch (Exception e) {
            AdLog.error("BaseAdHelperUtil", "Finish helper activity failed" + e.getMessage());
        }
    }

    public static String appendFailureReason(PlacementParams params, String failureReason) {
        // A null reason returns null and leaves params untouched, so no load finish time is
        // stamped.
        if (failureReason == null) return null;

        failureReason = failureReason + ", Reason: " + params.getStatusMessage();
        // This stamps the finish time as a side effect of building the message.
        params.setLoadFinishTime(System.currentTimeMillis());
        return failureReason;
    }
}
