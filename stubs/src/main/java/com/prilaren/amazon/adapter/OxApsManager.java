/*
 * Stand-in for the optional Amazon APS adapter module (com.prilaren.amazon.adapter.OxApsManager),
 * written for this project from its callers; the APS bidding service itself is not rebuilt.
 * A bid request for a slot succeeds once APS is initialized with an app id and the slot id is
 * non-empty; the answer is posted on the main looper like the real SDK's.
 */
package com.prilaren.amazon.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.adsdk.android.ads.util.ApsAdCallback;

public final class OxApsManager {

    public static final OxApsManager INSTANCE = new OxApsManager();

    static {
        // The module lives beside the MAX SDK: a test's reset of the MAX stand-in clears it too.
        com.applovin.impl.sdk.StandIn.addResetHook(() -> {
            INSTANCE.appId = null;
            INSTANCE.bidSlots.clear();
        });
    }

    /** A test may set this to make every bid request fail. */
    public static volatile boolean failBids;

    private String appId;
    private boolean debug;
    /** The slots bid for, in order. */
    public final java.util.List<String> bidSlots = new java.util.ArrayList<>();

    /** What a successful bid answers with: the slot it was made for. */
    public static final class Bid {
        public final String slotId;
        public final int delaySeconds;

        Bid(String slotId, int delaySeconds) {
            this.slotId = slotId;
            this.delaySeconds = delaySeconds;
        }
    }

    public void initApsSdk(Activity activity, String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public void enableApsDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean isDebug() {
        return debug;
    }

    private boolean canBid(String slotId) {
        return !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(slotId);
    }

    public boolean shouldLoadApsBanner(String slotId) {
        return canBid(slotId);
    }

    public boolean shouldLoadApsMrec(String slotId) {
        return canBid(slotId);
    }

    public boolean shouldLoadApsInterstitial(String slotId) {
        return canBid(slotId);
    }

    public boolean shouldLoadApsRewarded(String slotId) {
        return canBid(slotId);
    }

    private void bid(ApsAdCallback callback, String slotId, int delaySeconds) {
        bidSlots.add(slotId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback == null) return;
            if (!failBids && canBid(slotId)) {
                callback.onSuccess(new Bid(slotId, delaySeconds));
            } else {
                callback.onFailure("APS bid failed for slot '" + slotId + "'");
            }
        });
    }

    public void loadApsBannerAd(Context context, ApsAdCallback callback, String slotId) {
        bid(callback, slotId, 0);
    }

    public void loadApsMrecAd(Context context, ApsAdCallback callback, String slotId) {
        bid(callback, slotId, 0);
    }

    public void loadApsInterstitialAd(Context context, ApsAdCallback callback, String slotId, int delaySeconds) {
        bid(callback, slotId, delaySeconds);
    }

    public void loadApsRewardAd(Context context, ApsAdCallback callback, String slotId) {
        bid(callback, slotId, 0);
    }
}
