// Stand-in for the AppLovin SDK class of this name, written for this project from how its code
// calls it; not the real AppLovin SDK.
package com.applovin.mediation.adapter;

import android.app.Activity;

import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;

public interface MaxAdapter {
    String getSdkVersion();

    String getAdapterVersion();

    void onDestroy();

    void initialize(MaxAdapterInitializationParameters parameters, Activity activity, OnCompletionListener onCompletionListener);

    interface OnCompletionListener {
        void onCompletion(InitializationStatus status, String errorMessage);
    }

    enum InitializationStatus {
        NOT_INITIALIZED,
        DOES_NOT_APPLY,
        INITIALIZING,
        INITIALIZED_UNKNOWN,
        INITIALIZED_FAILURE,
        INITIALIZED_SUCCESS
    }
}
