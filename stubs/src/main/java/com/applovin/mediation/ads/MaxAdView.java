// Stand-in for the AppLovin SDK class of this name, written for this project from how its code
// calls it; not the real AppLovin SDK.
package com.applovin.mediation.ads;

import android.content.Context;
import android.widget.FrameLayout;

import com.applovin.impl.mediation.AdUnitCore;
import com.applovin.impl.sdk.StandIn;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinSdk;

/**
 * Banner (or MREC) view. A load reports onAdLoaded and then revenue paid; the loaded ad reports
 * onAdDisplayed once the view is attached to a window. There is no refresh timer, the
 * auto-refresh state is only stored.
 */
public class MaxAdView extends FrameLayout {
    private final AdUnitCore core;
    private volatile MaxAdViewAdListener listener;
    private volatile boolean autoRefresh = true;
    private MaxAd displayedAd;

    /** Uses the application context known to the SDK. */
    public MaxAdView(String adUnitId) {
        this(adUnitId, AppLovinSdk.getDefaultInstance().getApplicationContext());
    }

    public MaxAdView(String adUnitId, Context context) {
        this(adUnitId, MaxAdFormat.BANNER, context);
    }

    public MaxAdView(String adUnitId, MaxAdFormat adFormat) {
        this(adUnitId, adFormat, AppLovinSdk.getDefaultInstance().getApplicationContext());
    }

    public MaxAdView(String adUnitId, MaxAdFormat adFormat, Context context) {
        super(StandIn.appContext(context));
        this.core = new AdUnitCore(adUnitId, adFormat);
    }

    public String getAdUnitId() {
        return core.getAdUnitId();
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        core.setRevenueListener(listener);
    }

    public void setPlacement(String placement) {
        core.setPlacement(placement);
    }

    public String getPlacement() {
        return core.getPlacement();
    }

    public void setExtraParameter(String key, String value) {
        core.setExtraParameter(key, value);
    }

    public String getExtraParameter(String key) {
        return core.getExtraParameter(key);
    }

    public void setLocalExtraParameter(String key, Object value) {
        core.setLocalExtraParameter(key, value);
    }

    public Object getLocalExtraParameter(String key) {
        return core.getLocalExtraParameter(key);
    }

    public void loadAd() {
        core.load(new AdUnitCore.LoadCallback() {
            @Override
            public void loaded(MaxAd ad) {
                // No ad content is added to this view on load, whereas the real SDK renders the
                // loaded creative inside it.
                MaxAdViewAdListener l = listener;
                if (l != null) {
                    l.onAdLoaded(ad);
                }
                // Revenue is paid here at load, before any display, whereas the real SDK reports
                // revenue on the ad's impression.
                core.payRevenue(ad);
                reportDisplayIfAttached();
            }

            @Override
            public void failed(String adUnitId, MaxError error) {
                MaxAdViewAdListener l = listener;
                if (l != null) {
                    l.onAdLoadFailed(adUnitId, error);
                }
            }
        });
    }

    public void startAutoRefresh() {
        autoRefresh = true;
    }

    public void stopAutoRefresh() {
        autoRefresh = false;
    }

    public boolean isAutoRefreshEnabled() {
        return autoRefresh;
    }

    public void destroy() {
        core.destroy();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        reportDisplayIfAttached();
    }

    /** Each loaded ad reports displayed once, when it is loaded and the view is in a window. */
    private void reportDisplayIfAttached() {
        final MaxAd ad = core.getLoadedAd();
        if (ad == null || ad == displayedAd || !isAttachedToWindow()) {
            return;
        }
        displayedAd = ad;
        StandIn.post(() -> {
            MaxAdViewAdListener l = listener;
            if (l != null && !core.isDestroyed()) {
                l.onAdDisplayed(ad);
            }
        });
    }
}
