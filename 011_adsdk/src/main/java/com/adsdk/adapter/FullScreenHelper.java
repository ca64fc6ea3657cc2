/*
 * Default methods that open a full-screen helper activity tagged with the ad tag and later close
 * it through a broadcast; both do nothing when context is null.
 */
package com.adsdk.adapter;

import android.content.Context;
import android.content.Intent;

import com.adsdk.android.ads.FullScreenAdHelperActivity;
import com.adsdk.core.AdLog;

public interface FullScreenHelper {
    default void startHelperActivity(Context context, String adTag) {
        if (context != null) {
            AdLog.debug(adTag, "start fullscreen ad helper activity.");
            Intent intent = new Intent(context, FullScreenAdHelperActivity.class);
            intent.putExtra("tag", adTag);
            context.startActivity(intent);
        }
    }

    default void finishHelperActivity(Context context,String adTag) {
        if (context != null) {
            AdLog.debug(adTag, "finish fullscreen ad helper activity.");
            // The finish broadcast carries no tag, so adTag only labels the log line here.
            Intent intent = new Intent("com.prilaren.intent.ACTION_FINISH");
            context.sendBroadcast(intent);
        }
    }
}
