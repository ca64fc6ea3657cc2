package com.applovin.mediation.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.applovin.impl.sdk.j;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.adapter.MaxAdViewAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.MaxInterstitialAdapter;
import com.applovin.mediation.adapter.MaxNativeAdAdapter;
import com.applovin.mediation.adapter.MaxRewardedAdapter;
import com.applovin.mediation.adapter.MaxSignalProvider;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxSignalCollectionListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterSignalCollectionParameters;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkUtils;

import java.lang.reflect.Field;

/**
 * Serves every format by delegating to the AppLovin MAX SDK's own ad objects, keyed by the
 * third-party placement id. One instance per format is kept in the fields below and is released in
 * onDestroy().
 */
public class CustomMaxAdapter
        extends MediationAdapterBase
        implements MaxInterstitialAdapter, MaxRewardedAdapter, MaxNativeAdAdapter, MaxAdViewAdapter, MaxSignalProvider {

    MaxInterstitialAd interstitialAd = null;
    MaxRewardedAd rewardedAd = null;

    private MaxNativeAdLoader maxNativeAdLoader;
    private MaxAdView maxAdView;

    public CustomMaxAdapter(AppLovinSdk sdk) {
        super(sdk);
    }

    /**
     * The ad is shown only if the reflection step succeeds. On any exception the listener gets
     * onInterstitialAdDisplayFailed and showAd() is never called.
     */
    private void forceToShowInterstitialAd(MaxInterstitialAd interstitalAd, final Activity activity, final MaxInterstitialAdapterListener adapterListener) {
        try {
            setFullscreenShowingToFalse(activity);
        } catch (Exception e) {
            e.printStackTrace();
            adapterListener.onInterstitialAdDisplayFailed(createInternalError(e));
            return;
        }
        interstitalAd.showAd();
    }

    /**
     * Same rule as the interstitial path: a reflection failure becomes onRewardedAdDisplayFailed
     * and the ad is not shown.
     */
    private void forceToShowRewardedAd(MaxRewardedAd rewardedAd, final Activity activity, final MaxRewardedAdapterListener listener) {
        try {
            setFullscreenShowingToFalse(activity);
        } catch (Exception e) {
            e.printStackTrace();
            listener.onRewardedAdDisplayFailed(createInternalError(e));
            return;
        }
        rewardedAd.showAd();
    }


    /**
     * Maps a MaxError onto an adapter error category and keeps the original code and message as
     * the third-party fields. For example, 503 gives SERVER_ERROR with 503 kept, 404 gives
     * UNSPECIFIED, and -1009 gives NO_CONNECTION.
     */
    private static MaxAdapterError toMaxAdapterError(MaxError maxError) {
        final int errorCode = maxError.getCode();
        final MaxAdapterError adapterError;
        if (errorCode == -1009) {
            adapterError = MaxAdapterError.NO_CONNECTION;
        } else if (errorCode == 204) {
            adapterError = MaxAdapterError.NO_FILL;
        } else if (errorCode == -1) {
            adapterError = MaxAdapterError.INTERNAL_ERROR;
        } else if (errorCode >= 500) {
            adapterError = MaxAdapterError.SERVER_ERROR;
        } else {
            adapterError = MaxAdapterError.UNSPECIFIED;
        }

        return new MaxAdapterError(adapterError.getCode(), adapterError.getErrorMessage(), errorCode, maxError.getMessage());
    }

    /**
     * Reads the private "coreSdk" field of the SDK instance by reflection and calls a(false)
     * through it. If the library renames that field, this throws a RuntimeException, which the
     * show helpers catch and report as a display failure. If the field holds anything other than a
     * j, nothing happens and the show goes ahead.
     */
    private void setFullscreenShowingToFalse(Context context) {
        try {
            AppLovinSdk sdk = AppLovinSdk.getInstance(context);
            Field coreSdkField = sdk.getClass().getDeclaredField("coreSdk");
            coreSdkField.setAccessible(true);
            Object coreSdkObject = coreSdkField.get(sdk);

            if (coreSdkObject instanceof j) {
                j coreSdk = (j) coreSdkObject;
                coreSdk.D().a(false);
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Uses the INTERNAL_ERROR code for both the adapter code and the third-party code. The message
     * comes from the exception and may be null.
     */
    private MaxAdapterError createInternalError(Exception e) {
        final int errorCode = MaxAdapterError.INTERNAL_ERROR.getCode();
        return new MaxAdapterError(errorCode, e.getMessage(), errorCode, "");
    }

    @Override
    public String getSdkVersion() {
        return AppLovinSdk.VERSION;
    }

    @Override
    public String getAdapterVersion() {
        return getSdkVersion();
    }

    @Override
    public void onDestroy() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }

        if (rewardedAd != null) {
            rewardedAd.destroy();
            rewardedAd = null;
        }

        if (maxNativeAdLoader != null) {
            maxNativeAdLoader.destroy();
            maxNativeAdLoader = null;
        }

        if (maxAdView != null) {
            maxAdView.destroy();
            maxAdView = null;
        }
    }

    /**
     * Completes synchronously with DOES_NOT_APPLY and does no setup of its own.
     */
    @Override
    public void initialize(MaxAdapterInitializationParameters parameters, Activity activity, OnCompletionListener onCompletionListener) {
        onCompletionListener.onCompletion(InitializationStatus.DOES_NOT_APPLY, null);
    }

    @Override
    public void collectSignal(MaxAdapterSignalCollectionParameters parameters, Activity activity, MaxSignalCollectionListener callback) {
        log("Collecting signal...");
        // The bid token comes from the wrapping SDK's ad service and is passed through as-is.
        String bidToken = getWrappingSdk().getAdService().getBidToken();

        callback.onSignalCollected(bidToken);
    }

    @Override
    public void loadInterstitialAd(final MaxAdapterResponseParameters parameters, final Activity activity, final MaxInterstitialAdapterListener maxInterstitialAdapterListener) {

        String placementId = parameters.getThirdPartyAdPlacementId();
        // Null and "" are both rejected here, before any ad object is created. The listener is
        // called without a null check on this path.
        if (TextUtils.isEmpty(placementId)) {
            maxInterstitialAdapterListener.onInterstitialAdLoadFailed(new MaxAdapterError(-1, "Placement id is empty", -1, ""));
            return;
        }

        if (interstitialAd == null) {
            interstitialAd = new MaxInterstitialAd(placementId, activity);
        }
        interstitialAd.setListener(new MaxAdListener() {
            @Override
            public void onAdLoaded(MaxAd ad) {
                if (maxInterstitialAdapterListener != null) {
                    maxInterstitialAdapterListener.onInterstitialAdLoaded();
                }
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
                if (maxInterstitialAdapterListener != null) {
                    maxInterstitialAdapterListener.onInterstitialAdDisplayed();
                }
            }

            @Override
            public void onAdHidden(MaxAd ad) {
                if (maxInterstitialAdapterListener != null) {
                    maxInterstitialAdapterListener.onInterstitialAdHidden();
                }

            }

            @Override
            public void onAdClicked(MaxAd ad) {
                if (maxInterstitialAdapterListener != null) {
                    maxInterstitialAdapterListener.onInterstitialAdClicked();
                }
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                if (maxInterstitialAdapterListener != null) {
                    maxInterstitialAdapterListener.onInterstitialAdLoadFailed(toMaxAdapterError(error));
                }
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                if (maxInterstitialAdapterListener != null) {
                    maxInterstitialAdapterListener.onInterstitialAdDisplayFailed(toMaxAdapterError(error));
                }
            }
        });
        interstitialAd.loadAd();
    }

    @Override
    public void showInterstitialAd(MaxAdapterResponseParameters maxAdapterResponseParameters, Activity activity, MaxInterstitialAdapterListener maxInterstitialAdapterListener) {
        forceToShowInterstitialAd(interstitialAd, activity, maxInterstitialAdapterListener);
    }

    @Override
    public void loadRewardedAd(MaxAdapterResponseParameters parameters, final Activity activity, final MaxRewardedAdapterListener maxRewardedAdapterListener) {

        String placementId = parameters.getThirdPartyAdPlacementId();
        if (TextUtils.isEmpty(placementId)) {
            maxRewardedAdapterListener.onRewardedAdLoadFailed(new MaxAdapterError(-1, "Placement id is empty", -1, ""));
            return;
        }

        if (rewardedAd == null) {
            rewardedAd = MaxRewardedAd.getInstance(placementId, activity);
        }
        rewardedAd.setListener(new MaxRewardedAdListener() {
            @Override
            public void onUserRewarded(MaxAd ad, MaxReward reward) {
                if (maxRewardedAdapterListener != null) {
                    maxRewardedAdapterListener.onUserRewarded(reward);
                }
            }

            @Override
            public void onAdLoaded(MaxAd ad) {
                if (maxRewardedAdapterListener != null) {
                    maxRewardedAdapterListener.onRewardedAdLoaded();
                }
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
                if (maxRewardedAdapterListener != null) {
                    maxRewardedAdapterListener.onRewardedAdDisplayed();
                }
            }

            @Override
            public void onAdHidden(MaxAd ad) {
                if (maxRewardedAdapterListener != null) {
                    maxRewardedAdapterListener.onRewardedAdHidden();
                }
            }

            @Override
            public void onAdClicked(MaxAd ad) {
                if (maxRewardedAdapterListener != null) {
                    maxRewardedAdapterListener.onRewardedAdClicked();
                }
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                if (maxRewardedAdapterListener != null) {
                    maxRewardedAdapterListener.onRewardedAdLoadFailed(toMaxAdapterError(error));
                }
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                if (maxRewardedAdapterListener != null) {
                    maxRewardedAdapterListener.onRewardedAdDisplayFailed(toMaxAdapterError(error));
                }
            }
        });
        rewardedAd.loadAd();
    }

    @Override
    public void showRewardedAd(MaxAdapterResponseParameters maxAdapterResponseParameters, Activity activity, MaxRewardedAdapterListener maxRewardedAdapterListener) {
        forceToShowRewardedAd(rewardedAd, activity, maxRewardedAdapterListener);
    }

    @Override
    public void loadNativeAd(MaxAdapterResponseParameters parameters, Activity activity, final MaxNativeAdAdapterListener maxNativeAdAdapterListener) {
        if (maxNativeAdLoader == null) {
            maxNativeAdLoader = new MaxNativeAdLoader(parameters.getThirdPartyAdPlacementId(), activity);
        }

        maxNativeAdLoader.setNativeAdListener(new MaxNativeAdListener() {
            @Override
            public void onNativeAdLoaded(@Nullable MaxNativeAdView nativeAdView, MaxAd ad) {
                super.onNativeAdLoaded(nativeAdView, ad);
                if (maxNativeAdAdapterListener != null) {
                    // The creative id is passed alongside the native ad as the only extra.
                    Bundle extraInfo = new Bundle(1);
                    extraInfo.putString("creative_id", ad.getCreativeId());
                    maxNativeAdAdapterListener.onNativeAdLoaded(ad.getNativeAd(), extraInfo);
                }
            }

            @Override
            public void onNativeAdLoadFailed(String adUnitId, MaxError error) {
                super.onNativeAdLoadFailed(adUnitId, error);

                if (maxNativeAdAdapterListener != null) {
                    maxNativeAdAdapterListener.onNativeAdLoadFailed(toMaxAdapterError(error));
                }
            }

            @Override
            public void onNativeAdClicked(MaxAd ad) {
                super.onNativeAdClicked(ad);
                if (maxNativeAdAdapterListener != null) {
                    maxNativeAdAdapterListener.onNativeAdClicked();
                }
            }
        });
        maxNativeAdLoader.loadAd();
    }

    @Override
    public void loadAdViewAd(MaxAdapterResponseParameters parameters, final MaxAdFormat adFormat, Activity activity, final MaxAdViewAdapterListener maxAdViewAdapterListener) {
        String placementId = parameters.getThirdPartyAdPlacementId();
        if (TextUtils.isEmpty(placementId)) {
            maxAdViewAdapterListener.onAdViewAdLoadFailed(new MaxAdapterError(-1, "Placement id is empty", -1, ""));
            return;
        }
        // A view from an earlier load is released before it is replaced.
        if (maxAdView != null) {
            maxAdView.destroy();
        }
        final MaxAdView adView = new MaxAdView(placementId, adFormat, activity);
        maxAdView = adView;
        // The height comes from the adaptive size of the adFormat passed. That size is in dp and
        // is converted to pixels; for example, 50 dp at density 2.0 gives 100 px.
        int height = AppLovinSdkUtils.dpToPx(activity, adFormat.getAdaptiveSize(activity).getHeight());
        maxAdView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height));
        maxAdView.setExtraParameter("adaptive_banner", "true");
        // Auto-refresh is stopped before loadAd(), so the loaded ad is not refreshed on its own.
        stopAutoRefresh(maxAdView);
        maxAdView.setListener(new MaxAdViewAdListener() {
            @Override
            public void onAdExpanded(MaxAd ad) {
                if (maxAdViewAdapterListener != null) {
                    maxAdViewAdapterListener.onAdViewAdExpanded();
                }
            }

            @Override
            public void onAdCollapsed(MaxAd ad) {
                if (maxAdViewAdapterListener != null) {
                    maxAdViewAdapterListener.onAdViewAdCollapsed();
                }
            }

            @Override
            public void onAdLoaded(MaxAd ad) {
                if (maxAdViewAdapterListener != null) {
                    // The view that loaded is handed over, even if a later load replaced the field.
                    maxAdViewAdapterListener.onAdViewAdLoaded(adView);
                }
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
                if (maxAdViewAdapterListener != null) {
                    maxAdViewAdapterListener.onAdViewAdDisplayed();
                }
            }

            @Override
            public void onAdHidden(MaxAd ad) {
                if (maxAdViewAdapterListener != null) {
                    maxAdViewAdapterListener.onAdViewAdHidden();
                }
            }

            @Override
            public void onAdClicked(MaxAd ad) {
                if (maxAdViewAdapterListener != null) {
                    maxAdViewAdapterListener.onAdViewAdClicked();
                }
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                if (maxAdViewAdapterListener != null) {
                    maxAdViewAdapterListener.onAdViewAdLoadFailed(toMaxAdapterError(error));
                }
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                if (maxAdViewAdapterListener != null) {
                    maxAdViewAdapterListener.onAdViewAdDisplayFailed(toMaxAdapterError(error));
                }
            }
        });
        maxAdView.loadAd();
    }

    private void stopAutoRefresh(MaxAdView instance) {
        if (instance != null) {
            // The extra parameter is set before stopAutoRefresh() so that the call already sees
            // it. Null views are ignored.
            instance.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
            instance.stopAutoRefresh();
        }
    }
}
