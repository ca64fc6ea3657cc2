// Stand-in for the AppLovin SDK class of this name, written for this project from how its code
// calls it; not the real AppLovin SDK.
package com.applovin.mediation.adapter;

import android.app.Activity;

import com.applovin.mediation.adapter.listeners.MaxSignalCollectionListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterSignalCollectionParameters;

public interface MaxSignalProvider {
    void collectSignal(MaxAdapterSignalCollectionParameters parameters, Activity activity, MaxSignalCollectionListener callback);
}
