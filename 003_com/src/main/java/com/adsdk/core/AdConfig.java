/*
 * Holds a parsed ad configuration: one adapter, one app-level config, and a raw untyped Map for
 * each ad format (banner, native, medium rectangle, interstitial, rewarded and app-open). Every
 * field is public and the accessors do no validation or copying, so callers may also read and
 * write the fields directly.
 */
package com.adsdk.core;

import java.util.Map;

public class AdConfig {
    public AdAdapter adapter;
    public AppConfig app;
    /**
     * Raw Map, so key and value types are not checked here, and readers of any format map must
     * cast its entries themselves.
     */
    public Map banner;
    public Map nativeAd;
    public Map mrec;
    public Map interstitial;
    public Map rewarded;
    public Map openAds;

    public AdAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(AdAdapter adapter) {
        this.adapter = adapter;
    }

    public AppConfig getApp() {
        return app;
    }

    public void setApp(AppConfig app) {
        this.app = app;
    }

    public Map getBanner() {
        return banner;
    }

    public void setBanner(Map banner) {
        this.banner = banner;
    }

    public Map getNativeAd() {
        return nativeAd;
    }

    public void setNativeAd(Map nativeAd) {
        this.nativeAd = nativeAd;
    }

    public Map getMrec() {
        return mrec;
    }

    public void setMrec(Map mrec) {
        this.mrec = mrec;
    }

    public Map getInterstitial() {
        return interstitial;
    }

    public void setInterstitial(Map interstitial) {
        this.interstitial = interstitial;
    }

    public Map getRewarded() {
        return rewarded;
    }

    public void setRewarded(Map rewarded) {
        this.rewarded = rewarded;
    }

    public Map getOpenAds() {
        return openAds;
    }

    public void setOpenAds(Map openAds) {
        this.openAds = openAds;
    }

    @Override
    public String toString() {
        // adapter and app are null-checked before toString() is called on them, so a partly filled
        // config prints "null" for missing parts instead of throwing.
        return "AdConfig{" +
                "adapter=" + (adapter != null ? adapter.toString() : "null") +
                ", app=" + (app != null ? app.toString() : "null") +
                ", banner=" + (banner != null ? banner.toString() : "null") +
                ", nativeAd=" + (nativeAd != null ? nativeAd.toString() : "null") +
                ", mrec=" + (mrec != null ? mrec.toString() : "null") +
                ", interstitial=" + (interstitial != null ? interstitial.toString() : "null") +
                ", rewarded=" + (rewarded != null ? rewarded.toString() : "null") +
                ", openAds=" + (openAds != null ? openAds.toString() : "null") +
                '}';
    }
}
