/*
 * Base for an initialisable SDK module: state starts NOT_INITIALIZED and isInitialized checks for
 * INITIALIZED, while the GDPR, debug, error and message hooks do nothing unless overridden.
 */
package com.adsdk.core;

import android.app.Activity;

public abstract class SdkComponent {
    public InitState state = InitState.NOT_INITIALIZED;

    public boolean isInitialized() {
        return state == InitState.INITIALIZED;
    }

    public void onGdprChanged(boolean enabled) {
    }

    public abstract void initialize2(Activity activity);

    public void onDebugModeChanged(boolean enabled) {
    }

    public void onErrorCode(int errCode){

    }

    public void onMessage(String msg){

    }
}
