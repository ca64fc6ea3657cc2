// Stand-in for the Google Mobile Ads SDK class of this name, written for this project from how its code calls it; not the real SDK.
package com.google.android.gms.ads;

public interface OnAdInspectorClosedListener {
    /** @param error null when the inspector closed without error */
    void onAdInspectorClosed(AdInspectorError error);
}
