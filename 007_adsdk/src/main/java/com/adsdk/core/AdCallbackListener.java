/*
 * Callback contract for an ad's lifecycle, adding load success and failure to the close callback
 * it inherits.
 */
package com.adsdk.core;

public interface AdCallbackListener extends BaseCallbackListener {
    void onFailed();

    void onLoaded();
}
