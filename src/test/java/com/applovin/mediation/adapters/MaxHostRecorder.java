/*
 * Plays the MAX host in adapter tests. params builds the response parameters an adapter reads. The
 * recorder implements all four adapter listener types, so one object fits any load or show call.
 * Each callback appends a fixed string to events, and tests compare the whole list, so these
 * strings and their order are what the tests check; changing one breaks every test expecting it.
 */
package com.applovin.mediation.adapters;

import android.os.Bundle;
import android.view.View;

import com.applovin.mediation.MaxReward;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.mediation.nativeAds.MaxNativeAd;

import java.util.ArrayList;
import java.util.List;

/** The MAX side of a custom network adapter in tests: the parameters it passes and the listeners it hears. */
final class MaxHostRecorder implements MaxInterstitialAdapterListener, MaxRewardedAdapterListener,
        MaxAdViewAdapterListener, MaxNativeAdAdapterListener {
    /**
     * Arrival order of all callbacks, shared across formats so cross-format ordering is checked
     * too.
     */
    final List<String> events = new ArrayList<>();
    /**
     * The view from the latest onAdViewAdLoaded; null until one arrives.
     */
    View adView;

    /**
     * Returns the placement id and custom bundle exactly as given, null or empty included, which
     * the failure tests rely on. Server parameters are always an empty Bundle.
     */
    static MaxAdapterResponseParameters params(String placementId, Bundle custom) {
        return new MaxAdapterResponseParameters() {
            @Override public String getThirdPartyAdPlacementId() { return placementId; }
            @Override public Bundle getServerParameters() { return new Bundle(); }
            @Override public Bundle getCustomParameters() { return custom; }
        };
    }

    private void failed(String format, MaxAdapterError error) {
        // Logs the MAX code, then the third-party code, for example inter load failed -5202/503.
        events.add(format + " failed " + error.getCode() + "/" + error.getThirdPartyErrorCode());
    }

    @Override public void onInterstitialAdLoaded() { events.add("inter loaded"); }
    @Override public void onInterstitialAdLoadFailed(MaxAdapterError error) { failed("inter load", error); }
    @Override public void onInterstitialAdDisplayed() { events.add("inter displayed"); }
    @Override public void onInterstitialAdDisplayFailed(MaxAdapterError error) { failed("inter display", error); }
    @Override public void onInterstitialAdClicked() { events.add("inter clicked"); }
    @Override public void onInterstitialAdHidden() { events.add("inter hidden"); }

    @Override public void onRewardedAdLoaded() { events.add("rewarded loaded"); }
    @Override public void onRewardedAdLoadFailed(MaxAdapterError error) { failed("rewarded load", error); }
    @Override public void onRewardedAdDisplayed() { events.add("rewarded displayed"); }
    @Override public void onRewardedAdDisplayFailed(MaxAdapterError error) { failed("rewarded display", error); }
    @Override public void onRewardedAdClicked() { events.add("rewarded clicked"); }
    @Override public void onRewardedAdHidden() { events.add("rewarded hidden"); }
    /**
     * Logs only the amount, so an amount of 1 gives reward 1; a null reward would throw here.
     */
    @Override public void onUserRewarded(MaxReward reward) { events.add("reward " + reward.getAmount()); }

    @Override public void onAdViewAdLoaded(View view) { adView = view; events.add("adview loaded"); }
    @Override public void onAdViewAdLoadFailed(MaxAdapterError error) { failed("adview load", error); }
    @Override public void onAdViewAdDisplayed() { events.add("adview displayed"); }
    @Override public void onAdViewAdDisplayFailed(MaxAdapterError error) { failed("adview display", error); }
    @Override public void onAdViewAdClicked() { events.add("adview clicked"); }
    @Override public void onAdViewAdHidden() { events.add("adview hidden"); }
    @Override public void onAdViewAdExpanded() { events.add("adview expanded"); }
    @Override public void onAdViewAdCollapsed() { events.add("adview collapsed"); }

    @Override public void onNativeAdLoaded(MaxNativeAd nativeAd, Bundle extraInfo) {
        // Two booleans: whether an ad object came, and whether extraInfo holds a creative_id; a
        // null extraInfo throws.
        events.add("native loaded " + (nativeAd != null) + " " + (extraInfo.getString("creative_id") != null));
    }
    @Override public void onNativeAdLoadFailed(MaxAdapterError error) { failed("native load", error); }
    @Override public void onNativeAdClicked() { events.add("native clicked"); }
}
