/*
 * Callback pair that receives a context and a Bundle when an event starts and when it ends.
 */
package com.adsdk.core;

import android.content.Context;
import android.os.Bundle;

public interface BundleEventListener {

    void onEventStart(Context context, Bundle bundle);
    void onEventEnd(Context context, Bundle bundle);
}
