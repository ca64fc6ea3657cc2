/*
 * Registers one set of activity lifecycle callbacks on the application and reports an event each
 * time an activity is created or destroyed. Activities whose class name contains
 * FullScreenAdHelperActivity are only logged, not reported. The other lifecycle callbacks are left
 * empty.
 */
package com.adsdk.admob;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.adsdk.android.ads.events.AdEventUtil;

public class ReliableAdCloser {

    public static ReliableAdCloser instance;
    public boolean started = false;

    /**
     * Lazily creates the single instance under the class lock.
     */
    public static synchronized ReliableAdCloser getInstance() {
        if (instance == null) {
            instance = new ReliableAdCloser();
        }
        return instance;
    }

    public void start(Application application) {
        // A second start is ignored, so the callbacks are never registered twice and events are
        // never doubled.
        if (started) {
            return;
        }
        started = true;
        AdLogger.debugWithTag("ReliableAdCloser","beginAdFlow");
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle bundle) {
                // The fully qualified class name is both logged and sent as the event key.
                String key = activity.getClass().getName();
                AdLogger.debugWithTag("ReliableAdCloser","onActivityCreated: "+key);
                // A substring match, so any class whose name contains this text is skipped.
                if (key.contains("FullScreenAdHelperActivity")) return;
                AdEventUtil.trackActivityRecordTest(key,"Create");
            }
            @Override public void onActivityDestroyed(Activity activity) {
                String key = activity.getClass().getName();
                AdLogger.debugWithTag("ReliableAdCloser","onActivityDestroyed: "+key);
                if (key.contains("FullScreenAdHelperActivity")) return;
                AdEventUtil.trackActivityRecordTest(key,"Destroy");
            }
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

        });
    }
}
