/*
 * Registers one set of activity lifecycle callbacks on the application and reports each activity's
 * creation and destruction to AdEventUtil. FullScreenAdHelperActivity is excluded from the
 * reports. getInstance is synchronized, so only one instance exists.
 */
package com.adsdk.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.adsdk.android.ads.events.AdEventUtil;

public class ReliableAdCloser {
    public boolean started = false;
    public static ReliableAdCloser instance;

    public static synchronized ReliableAdCloser getInstance() {
        if (instance == null) {
            instance = new ReliableAdCloser();
        }
        return instance;
    }

    public void registerLifecycleCallbacks(Application application) {
        // Only the first call registers; later calls return at once, even with a different
        // Application.
        if (started) {
            return;
        }
        started = true;
        String TAG = "ReliableAdCloser";
        AdLog.logDebug(TAG, "beginAdFlow");


        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                final String name = activity.getClass().getName();
                AdLog.logDebug(TAG, "onActivityCreated: " + name);
                // The match uses contains on the fully qualified class name, so any activity whose
                // name includes this text is left out of the events.
                if (name.contains("FullScreenAdHelperActivity")){
                    return;
                }
                // Logging happens before the filter, so helper activities still appear in the
                // debug log even though no event is sent.
                AdEventUtil.trackActivityRecordTest(name,"Create");
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                final String name = activity.getClass().getName();
                AdLog.logDebug(TAG, "onActivityDestroyed: " + name);
                // The same name filter as in onActivityCreated applies, so create and destroy
                // events are always reported for the same set of activities.
                if (name.contains("FullScreenAdHelperActivity")){
                    return;
                }
                AdEventUtil.trackActivityRecordTest(name,"Destroy");
            }
        });
    }
}
