/*
 * Default helpers that open and close the fullscreen ad helper screen. Start launches
 * FullScreenAdHelperActivity with the tag as an extra. Finish sends a broadcast carrying a fixed
 * action string. A null context makes either call do nothing.
 */
package com.adsdk.core;

import android.content.Context;
import android.content.Intent;

import com.adsdk.android.ads.FullScreenAdHelperActivity;

public interface HelperActivityLauncher {

    default void startHelperActivity(Context context, String tag) {
        if (context != null) {
            AdLog.debug(tag, "start fullscreen ad helper activity.");

            Intent intent = new Intent(context, FullScreenAdHelperActivity.class);
            intent.putExtra("tag", tag);
            context.startActivity(intent);
        }
    }

    default void finishHelperActivity(Context context, String tag) {
        if (context != null) {
            AdLog.debug(tag, "finish fullscreen ad helper activity.");
            context.sendBroadcast(new Intent("com.prilaren.intent.ACTION_FINISH"));
        }
    }
}
