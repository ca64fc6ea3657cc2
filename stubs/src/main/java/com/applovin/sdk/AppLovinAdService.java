// Stand-in for the AppLovin SDK class of this name, written for this project from how its code
// calls it; not the real AppLovin SDK.
package com.applovin.sdk;

import java.util.UUID;

/** Gives the bid token passed along by mediation adapters; one random token per SDK instance. */
public final class AppLovinAdService {
    private final String bidToken = UUID.randomUUID().toString();

    public String getBidToken() {
        return bidToken;
    }
}
