/*
 * Receives the load result for one PangleBannerAdapter and writes it back into that adapter's
 * fields. On success it stores the ad, sets loaded and derives price; on error it clears loaded.
 * Both paths cancel the pending timeout, track the event, then notify the adapter's load listener.
 */
package com.adsdk.cache;

import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.util.AppUtils;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdLoadListener;

public class PangleBannerLoadListener implements PAGBannerAdLoadListener {

    public final PangleBannerAdapter adapter;

    public PangleBannerLoadListener(PangleBannerAdapter pangleBannerAdapter) {
        this.adapter = pangleBannerAdapter;
    }

    @Override
    public void onError(int code, String message) {
        Logger.log("OxPangleBannerAd onError, " + message);
        adapter.loaded = false;
        AdEventUtil.trackAdAdapterLoadFailedEvent(adapter.adType, adapter.adUnitId, adapter.placementId, message, adapter.elapsedSince(adapter.requestTime), adapter.floor_sec);

        // Clearing the handler keeps the timeout from reporting a second failure for this request.
        adapter.handler.removeCallbacksAndMessages(null);
        if (adapter.listener != null) {
            adapter.listener.onAdLoadFailed(adapter, message);
        }
    }

    @Override
    public void onAdLoaded(PAGBannerAd mBannerAd) {
        Logger.log("OxPangleBannerAd onAdLoaded, " + adapter.adUnitId);
        adapter.loaded = true;

        adapter.handler.removeCallbacksAndMessages(null);
        adapter.bannerAd = mBannerAd;

        // The price extra is divided by 1000, so 1500 becomes 1.5; a missing or non-numeric value
        // gives 0.
        Object priceObj = mBannerAd.getExtraInfo("price");
        if (priceObj != null && AppUtils.isDouble(priceObj.toString())) {
            double micros = Double.parseDouble(priceObj.toString());
            double usd = micros / 1000.0;
            adapter.price = usd;
        } else {
            adapter.price = 0.0;
        }

        // 上报
        AdEventUtil.trackAdAdapterLoadedEvent(adapter.adType, adapter.adUnitId, adapter.placementId, adapter.elapsedSince(adapter.requestTime), "", adapter.networkName, "", 0, 0L, adapter.adSource, adapter.price, adapter.floor_sec);

        // 加载成功回调
        if (adapter.listener != null) {
            // Runs after bannerAd and price are set, so the listener can show the ad or compare
            // its price at once.
            adapter.listener.onAdLoaded(adapter);
        }
    }

}
