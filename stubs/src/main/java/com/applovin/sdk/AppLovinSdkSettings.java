// Stand-in for the AppLovin SDK class of this name, written for this project from how its code
// calls it; not the real AppLovin SDK.
package com.applovin.sdk;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Stores every setting so it can be read back. */
public final class AppLovinSdkSettings {
    private volatile boolean verboseLogging;
    private volatile boolean muted;
    private volatile String userIdentifier;
    private final Map<String, String> extraParameters = new HashMap<>();

    public void setVerboseLogging(boolean verboseLogging) {
        this.verboseLogging = verboseLogging;
    }

    public boolean isVerboseLoggingEnabled() {
        return verboseLogging;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setUserIdentifier(String userIdentifier) {
        this.userIdentifier = userIdentifier;
    }

    public String getUserIdentifier() {
        return userIdentifier;
    }

    /** A null value removes the key. */
    public synchronized void setExtraParameter(String key, String value) {
        if (key == null) {
            return;
        }
        if (value == null) {
            extraParameters.remove(key);
        } else {
            extraParameters.put(key, value);
        }
    }

    /** A read-only copy. */
    public synchronized Map<String, String> getExtraParameters() {
        return Collections.unmodifiableMap(new HashMap<>(extraParameters));
    }
}
