/*
 * Adds the adListener slot and postIfActive, which runs a task on the main thread about 100 ms
 * later. The activity is checked as alive both before posting and again just before running. A
 * null task or a dead activity drops the task silently.
 */
package com.adsdk.core;

import android.app.Activity;

import java.util.HashMap;

public abstract class MainThreadAdUnit extends AdTaskBase {

    public AdTaskListener adListener;

    public MainThreadAdUnit(PlacementParams params, IdConfig idConfig, Activity activity,
                            HashMap<String, Object> extraParams) {
        super(params, idConfig, activity, extraParams);
    }

    public void postIfActive(Runnable runner) {
        if (runner == null) {
            return;
        }
        if (!isActivityAlive()) {
            return;
        }
        runOnMain(() -> {
            runDelayed(() -> {
                if (isActivityAlive()) {
                    runner.run();
                }
            }, 100);
        });
    }
}
