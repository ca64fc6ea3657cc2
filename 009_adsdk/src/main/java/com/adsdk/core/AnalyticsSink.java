/*
 * Contract for an analytics backend that logs events, sets default parameters and user properties,
 * and returns a session id.
 */
package com.adsdk.core;

import android.content.Context;
import android.os.Bundle;

public interface AnalyticsSink {
    void logEvent(Context context, String event, Bundle params);

    void setDefaultParams(Context context, Bundle params);

    void setUserProperty(Context context, String key, String value);

    String getSessionId(Context context);
}
