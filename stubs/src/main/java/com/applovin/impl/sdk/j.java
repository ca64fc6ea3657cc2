// Stand-in for the AppLovin SDK class of this name, written for this project from how its code
// calls it; not the real AppLovin SDK.
package com.applovin.impl.sdk;

/** Core SDK object read reflectively from AppLovinSdk.coreSdk; holds two boolean flags. */
public final class j {
    private final Flag fullscreenAdShowing = new Flag();
    private final Flag otherFlag = new Flag();

    /** Flag set while a full-screen ad is showing; a show is refused while it is true. */
    public Flag D() {
        return fullscreenAdShowing;
    }

    public Flag B() {
        return otherFlag;
    }

    public static final class Flag {
        private volatile boolean value;

        public void a(boolean value) {
            this.value = value;
        }

        public boolean get() {
            return value;
        }
    }
}
