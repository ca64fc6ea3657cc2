/*
 * Receives an ad unit config with its list of loaded ad tasks.
 */
package com.adsdk.core;

import java.util.List;

public interface WaterfallCallback {
    void onLoaded(AdUnitBaseConfig config, List<AdTaskBase> list);
}
