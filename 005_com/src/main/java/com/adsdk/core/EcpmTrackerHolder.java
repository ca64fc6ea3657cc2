/*
 * Lazily creates one shared holder. On the first getStrategy call it chooses an EcpmTracker
 * implementation from the order value in UserValuePreferences and caches it.
 */
package com.adsdk.core;

public class EcpmTrackerHolder {

    public static EcpmTrackerHolder instance;

    public static synchronized EcpmTrackerHolder getInstance() {
        if (null == instance) {
            instance = new EcpmTrackerHolder();
        }
        return instance;
    }

    public EcpmTracker strategy = null;

    // Picks the tracker once, based on the configured order
    public EcpmTracker getStrategy() {
        if (null != strategy) {
            return strategy;
        }
        // Any order other than the three cases leaves strategy null, so null is returned and the
        // switch runs again on the next call.
        switch (UserValuePreferences.getInstance().getOrder()) {
            case "duration":
                strategy = new UserValueManager();
                break;
            case "summary":
                strategy = new UserValueManager2();
                break;
            case "quantity":
                strategy = new UserValueEcpmTracker();
                break;
        }
        return strategy;
    }
}
