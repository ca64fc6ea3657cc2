/*
 * Single-method interface for sending a named event with Bundle parameters through a Context.
 */
package com.adsdk.core;

import android.content.Context;
import android.os.Bundle;

public interface EventLogger {

        void logEvent(Context context, String eventName, Bundle params);

}
