package com.adsdk.core;

import android.content.Context;
import android.content.Intent;

import com.adsdk.android.ads.FullScreenAdHelperActivity;

/**
 * Interface for starting and finishing the fullscreen ad helper activity.
 */
public interface FullScreenHelper {

    /**
     * Start FullScreenAdHelperActivity for fullscreen ad display.
     */
    default void startHelperActivity(Context context, String param) {
        if (context != null) {
            Logger.log(param, "start fullscreen ad helper activity.");
            // param serves both as the log tag and as the "tag" extra passed to the activity.
            Intent intent = new Intent(context, FullScreenAdHelperActivity.class);
            intent.putExtra("tag", param);
            context.startActivity(intent);
        }
    }

    /**
     * Broadcast finish intent to FullScreenAdHelperActivity to close itself.
     */
    default void finishHelperActivity(Context context, String param) {
        if (context != null) {
            Logger.log(param, "finish fullscreen ad helper activity.");
            // The broadcast carries no tag extra. Every receiver of this action gets it, not only
            // the activity started with the same param.
            context.sendBroadcast(new Intent("com.prilaren.intent.ACTION_FINISH"));
        }
    }
}
