/*
 * Serves a MAX native ad as an interstitial through the MAX mediation adapter interfaces.
 * loadInterstitialAd builds a native ad view from a layout chosen by the ui_style custom
 * parameter, stores it in a field and has a reused loader fill it, forwarding load, failure and
 * click events to the interstitial listener. showInterstitialAd hands the stored view and listener
 * to ApplovinNativeAdHolder and starts ApplovinNativeInterstitialActivity, which displays them, so
 * a load must come before a show. collectSignal returns a bid token from the wrapping SDK.
 */
package com.applovin.mediation.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.MaxInterstitialAdapter;
import com.applovin.mediation.adapter.MaxSignalProvider;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxSignalCollectionListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterSignalCollectionParameters;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder;
import com.applovin.sdk.AppLovinSdk;
import com.union.core.R;

public class ApplovinNativeInterstitialAdapter extends MediationAdapterBase
        implements MaxSignalProvider, MaxInterstitialAdapter {

    // Keep a strong reference to the native ad view
    private MaxNativeAdView maxNativeAdView;
    /**
     * Created on the first load with that call's placement id, reused by later loads, and
     * destroyed in onDestroy.
     */
    private MaxNativeAdLoader maxNativeAdLoader;

    public ApplovinNativeInterstitialAdapter(final AppLovinSdk appLovinSdk) {
        super(appLovinSdk);
    }

    @Override
    public void initialize(final MaxAdapterInitializationParameters parameters, final Activity activity, final MaxAdapter.OnCompletionListener onCompletionListener) {
        // No separate setup is done, so initialization completes at once with DOES_NOT_APPLY.
        onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.DOES_NOT_APPLY, null);
    }

    @Override
    public String getSdkVersion() {
        return AppLovinSdk.VERSION;
    }

    @Override
    public String getAdapterVersion() {
        return "11.4.4.1";
    }

    @Override
    public void onDestroy() {
        if (maxNativeAdView != null) {
            maxNativeAdView = null;
        }
        if (maxNativeAdLoader != null) {
            maxNativeAdLoader.destroy();
        }
    }

    @Override
    public void collectSignal(final MaxAdapterSignalCollectionParameters parameters, final Activity activity, final MaxSignalCollectionListener callback) {
        log("Collecting signal...");
        // The bid token comes from the ad service of the wrapping SDK and is passed to the
        // callback synchronously.
        final String biddingSignal = getWrappingSdk().getAdService().getBidToken();
        callback.onSignalCollected(biddingSignal);
    }

    @Override
    public void loadInterstitialAd(final MaxAdapterResponseParameters parameters, final Activity activity, final MaxInterstitialAdapterListener listener) {
        if (null == maxNativeAdLoader)
            maxNativeAdLoader = new MaxNativeAdLoader(parameters.getThirdPartyAdPlacementId(), activity);

        // Each load sets a new listener on the shared loader, so events go to the listener of the
        // most recent load call.
        maxNativeAdLoader.setNativeAdListener(new MaxNativeAdListener() {
            @Override
            public void onNativeAdLoaded(@Nullable MaxNativeAdView nativeAdView, final MaxAd ad) {
                super.onNativeAdLoaded(nativeAdView, ad);
                if (listener != null) listener.onInterstitialAdLoaded();
            }

            @Override
            public void onNativeAdLoadFailed(final String s, final MaxError maxError) {
                super.onNativeAdLoadFailed(s, maxError);
                // The native error code is translated by toMaxError before it reaches the
                // interstitial listener.
                if (listener != null) listener.onInterstitialAdLoadFailed(toMaxError(maxError.getCode()));
            }

            @Override
            public void onNativeAdClicked(final MaxAd ad) {
                super.onNativeAdClicked(ad);
                if (listener != null) listener.onInterstitialAdClicked();
            }
        });
        Bundle logParams = parameters.getCustomParameters();
        // Bundle.getInt returns 0 for a missing key, so if custom parameters exist but lack
        // ui_style, the style is 0, which getLayoutId maps to the default layout just like 1.
        int uiStyle = 1;
        if (null != logParams)
            uiStyle = logParams.getInt("ui_style");

        // createMaxNativeAdView also stores the new view in maxNativeAdView, replacing any view
        // from an earlier load.
        maxNativeAdLoader.loadAd(createMaxNativeAdView(activity, uiStyle));
    }

    @Override
    public void showInterstitialAd(final MaxAdapterResponseParameters parameters, final Activity activity, final MaxInterstitialAdapterListener listener) {
        // A missing or finishing activity cannot start the interstitial activity, so the display
        // failure is reported at once.
        if (activity == null || activity.isFinishing()) {
            if (listener != null) listener.onInterstitialAdDisplayFailed(MaxAdapterError.UNSPECIFIED);
            return;
        }

        activity.runOnUiThread(() -> {
            if (maxNativeAdView != null) {
                // The holder must be set before startActivity, because the new activity reads the
                // view and listener from it in onCreate.
                ApplovinNativeAdHolder.getInstance().setNativeAdAndListener(maxNativeAdView, listener);
                activity.startActivity(new Intent(activity, ApplovinNativeInterstitialActivity.class));
            } else if (listener != null) {
                listener.onInterstitialAdDisplayFailed(MaxAdapterError.AD_NOT_READY);
            }
        });
    }

    private MaxNativeAdView createMaxNativeAdView(final Context context, int uiStyle) {
        // The binder maps view ids in the chosen layout to the ad's title, body, icon, media,
        // options and call-to-action assets.
        final MaxNativeAdViewBinder binder = new MaxNativeAdViewBinder.Builder(getLayoutId(uiStyle))
                .setTitleTextViewId(R.id.tvTitle)
                .setBodyTextViewId(R.id.tvDesc)
                .setIconImageViewId(R.id.ivIcon)
                .setMediaContentViewGroupId(R.id.flMedia)
                .setOptionsContentViewGroupId(R.id.rlLogo)
                .setCallToActionButtonId(R.id.btnCreative)
                .build();
        maxNativeAdView = new MaxNativeAdView(binder, context);
        return maxNativeAdView;
    }

    @LayoutRes
    private int getLayoutId(int uiStyle) {
        // Styles 2, 3 and 4 each pick their own layout; 1 and any other value fall back to the
        // default layout.
        switch (uiStyle) {
            case 2: return R.layout.layout_native_interstitial_applovin2;
            case 3: return R.layout.layout_native_interstitial_applovin3;
            case 4: return R.layout.layout_native_interstitial_applovin4;
            case 1:
            default:
                return R.layout.layout_native_interstitial_applovin;
        }
    }

    /**
     * Example: -1009 gives NO_CONNECTION, 204 NO_FILL, -1 INTERNAL_ERROR, 503 SERVER_ERROR and 404
     * UNSPECIFIED. The result keeps the mapped code and message and carries the original code as
     * its mediated error code.
     */
    private static MaxAdapterError toMaxError(int applovinErrorCode) {
        final MaxAdapterError adapterError;

        if (applovinErrorCode == -1009) {
            adapterError = MaxAdapterError.NO_CONNECTION;
        } else if (applovinErrorCode == 204) {
            adapterError = MaxAdapterError.NO_FILL;
        } else if (applovinErrorCode == -1) {
            adapterError = MaxAdapterError.INTERNAL_ERROR;
        } else if (applovinErrorCode >= 500) {
            adapterError = MaxAdapterError.SERVER_ERROR;
        } else {
            adapterError = MaxAdapterError.UNSPECIFIED;
        }

        return new MaxAdapterError(adapterError.getCode(), adapterError.getErrorMessage(), applovinErrorCode, "");
    }
}
