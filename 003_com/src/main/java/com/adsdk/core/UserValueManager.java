/*
 * Lazily creates one synchronized singleton that picks an eCPM handler from the function name in
 * UserValueStore and caches it.
 */
package com.adsdk.core;

public class UserValueManager {
    public static UserValueManager instance;

    public static synchronized UserValueManager getInstance() {
        if (instance == null) {
            instance = new UserValueManager();
        }
        return instance;
    }

    public UserValueManager() {

    }

    public EcpmCallback ecpmHandler = null;

    /**
     * get ecpmHandler
     */
    public EcpmCallback getEcpmHandler() {
        // Once a handler is set, it is kept for the instance's lifetime, so later changes to the
        // stored function have no effect.
        if (ecpmHandler != null) {
            return ecpmHandler;
        }
        String function = UserValueStore.getInstance().getFunction();
        Logger.log("OxUserValueManager", "handleEcpm Function == " + function);
        // A value other than "latest" or "average" leaves the handler null, so the lookup repeats
        // on the next call.
        switch (function) {
            case "latest":
                ecpmHandler = new UserValueManager2();
                break;
            case "average":
                ecpmHandler = new AverageUserValueHandler();
                break;
        }
        return ecpmHandler;
    }
}
