// Stand-in for the AppLovin SDK class of this name, written for this project from how its code
// calls it; not the real AppLovin SDK.
package com.applovin.mediation.adapters;

import android.util.Log;

import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.sdk.AppLovinSdk;

/** Base of mediation adapters: keeps the wrapping SDK and logs under the adapter class name. */
public abstract class MediationAdapterBase implements MaxAdapter {
    private final AppLovinSdk wrappingSdk;

    public MediationAdapterBase(AppLovinSdk wrappingSdk) {
        this.wrappingSdk = wrappingSdk;
    }

    public AppLovinSdk getWrappingSdk() {
        return wrappingSdk;
    }

    protected void log(String message) {
        Log.d(getClass().getSimpleName(), message);
    }
}
