// Stand-in for the AppLovin SDK class of this name, written for this project from how its code
// calls it; not the real AppLovin SDK.
package com.applovin.mediation;

/**
 * The real interface also reports the mediated network's error code and message; this stub has
 * neither.
 */
public interface MaxError {
    int getCode();

    String getMessage();

    /** May be null. */
    MaxAdWaterfallInfo getWaterfall();
}
