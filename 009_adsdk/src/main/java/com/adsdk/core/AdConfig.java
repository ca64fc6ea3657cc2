/*
 * Holds one ad configuration: network channel settings, app-wide parameters, and one raw map per
 * ad format (banner, native, mrec, interstitial, rewarded, open). It is a plain mutable bean whose
 * getters hand back the stored objects themselves, so changing a returned map changes this config,
 * while ConfigCopier.copyAdConfig builds a detached copy.
 */
package com.adsdk.core;

import java.util.Map;

public class AdConfig {

    public AdapterConfig adapter; // 全局网络渠道配置
    public AdapterConfig2 app; // 全局应用参数配置
    /**
     * The per-format maps are raw types; ConfigCopier.copyMap casts each value to
     * AdUnitBaseConfig, so putting any other value type in these maps makes copying throw
     * ClassCastException.
     */
    public Map banner;
    public Map nativeAd;
    public Map mrec;
    public Map interstitial;
    public Map rewarded;
    public Map openAds;

    public AdapterConfig getAdapter() {
        return adapter;
    }

    public void setAdapter(AdapterConfig adapter) {
        this.adapter = adapter;
    }

    public AdapterConfig2 getApp() {
        return app;
    }

    public void setApp(AdapterConfig2 app) {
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

    public Map getInterstitial() {
        return interstitial;
    }

    public void setInterstitial(Map interstitial) {
        this.interstitial = interstitial;
    }

    public Map getMrec() {
        return mrec;
    }

    public void setMrec(Map mrec) {
        this.mrec = mrec;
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
        // Null fields print as the literal "null" instead of throwing; non-null ones delegate to
        // their own toString, so a map prints every entry it holds.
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
