/*
 * Callback that receives an ad unit configuration together with an untyped list.
 */
package com.adsdk.core;

import java.util.List;

public interface DataCallback {
    void onResult(AdUnitConfig config, List list);
}
