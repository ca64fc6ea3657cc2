package com.adsdk.android.ads.nativead;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.a.N;
import com.adsdk.a.O;
import com.adsdk.a.Y;
import com.adsdk.a.g0;
import com.adsdk.a.h;
import com.adsdk.a.i;
import com.adsdk.a.k0;
import com.adsdk.a.v;
import com.adsdk.a.x0;
import com.adsdk.android.ads.config.Mediation;
import com.adsdk.android.ads.config.a;
import com.adsdk.android.ads.config.b;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads and shows native ads through the mediation configured for the ad unit.
 */
public class OxNativeAd {
    private static final String TAG = "OxNativeAd";
    private final Context context;
    private final i adUnit;
    /**
     * One helper per mediation, created on the first load of that mediation and reused by later
     * loads of it. Only destroyAd empties the map.
     */
    private final HashMap<Mediation, v> mAdHelpers =
            new HashMap<>(1);
    private OxNativeAdContainerView adContainerView;
    private NativeAdListener mAdListener;
    private ViewBinder mViewBinder;
    private Mediation currentMediation;

    protected final HashMap<String, String> mExtraParameterMap =
            new HashMap<>(2);
    /**
     * Stays IDEL until setReloadAfterFailed is called. It is read only when a helper is created.
     */
    private x0 mReloadState;

    /**
     * Creates an {@code OxNativeAd} that loads ads for the given {@code adUnitId}.
     *
     * @param adUnitId ad unit id
     */
    public OxNativeAd(@NonNull Context context, @NonNull String adUnitId) {
        this.context = context;
        adUnit = b.a_3.a(adUnitId, a.NATIVE);
        mReloadState = x0.IDEL;
    }

    private boolean isReady(Mediation mediation) {
        g0 helper = mAdHelpers.get(mediation);
        return helper != null && helper.k();
    }

    /**
     * Returns the cached helper of the mediation or creates one, and applies the current
     * listener, view binder and extra parameters to it. Returns null if the ad unit has no id
     * for the mediation.
     */
    @Nullable
    private v getAdHelper(Mediation mediation) {
        String adUnitId;
        if (TextUtils.isEmpty(adUnitId = adUnit.a(mediation))) {
            h.b(TAG, "Failed to get adUnitId of "
                    + mediation);
            return null;
        }
        v helper = mAdHelpers.get(mediation);
        if (helper == null) {
            helper = v.a(context, mediation, adUnitId);
            // The reload state is given to a helper only at creation, so later changes reach only
            // helpers created afterwards.
            helper.a(mReloadState);
        }
        mAdHelpers.put(mediation, helper);
        // Listener, view binder, container view and extra parameters are reapplied on every call,
        // so changes made since the last load reach a cached helper here.
        helper.a(mAdListener);
        helper.a(mViewBinder);
        helper.a(adContainerView);
        // Entries are only added or replaced, never removed, so a key set once is passed on every
        // later load. A null value is passed as is.
        for (Map.Entry<String, String> entry :
                mExtraParameterMap.entrySet()) {
            helper.b(entry.getKey(), entry.getValue());
        }
        return helper;
    }

    /**
     * Load ad
     */
    public void loadAd() {
        loadAd(null);
    }

    /**
     * @param adm Could use this extra ad parameter get ad response.
     */
    public void loadAd(String adm) {
        // The mediation is chosen anew on every load. If it changes, the previous helper stays
        // cached but is no longer reached by the show, hide or info calls.
        currentMediation = adUnit.b();
        g0 helper = getAdHelper(currentMediation);
        // Null when the ad unit has no id for this mediation. The load is then skipped, with only
        // a log entry.
        if (helper != null) {
            helper.a(adm, currentMediation);
        }
    }

    /**
     * Set the layout for this native ad.
     */
    public void setOxNativeAdContainerView(OxNativeAdContainerView adContainerView) {
        this.adContainerView = adContainerView;
        // Only the current helper gets the container. A helper created by a later loadAd is not
        // given it here.
        v helper = mAdHelpers.get(currentMediation);
        if (helper != null) {
            helper.a(adContainerView);
        }
    }

    public OxNativeAdInfo getAdInfo() {
        // No helper exists before the first loadAd or after destroyAd, so null is returned then.
        v helper = mAdHelpers.get(currentMediation);
        if (helper != null) {
            return helper.q();
        }
        return null;
    }
    /**
     * Set custom clickable view with this view binder
     */
    public void setViewBinder(ViewBinder viewBinder) {
        this.mViewBinder = viewBinder;
        v helper = mAdHelpers.get(currentMediation);
        if (helper != null) {
            helper.a(viewBinder);
        }
    }

    /**
     * Show the ad in the given container.
     */
    public void showAd(ViewGroup adContainer) {
        // Only this overload makes this call. The two-argument overload goes straight to the
        // helper.
        k0.a_3.f();
        showAd(adContainer, null);
    }

    /**
     * Stop tracking the visibility of the current native ad
     */
    public void stopTrackingVisible(){
        N helper = mAdHelpers.get(currentMediation);
        if (helper != null) {
            helper.c();
        }
    }

    /**
     * @param adParameter Parameter to inject ads in app ad
     */
    public void showAd(ViewGroup adContainer, String adParameter) {
        v helper = mAdHelpers.get(currentMediation);
        if (helper != null) {
            helper.a(adContainer, adParameter);
        }
    }

    /**
     * Hide native ad
     */
    public void hidAd() {
        O helper = mAdHelpers.get(currentMediation);
        if (helper != null) {
            helper.b();
        }
    }

    /**
     * Set native ad listener
     */
    public void setAdListener(NativeAdListener listener) {
        // Stored only. It reaches a helper at the next loadAd, not the helper already loaded.
        mAdListener = listener;
    }

    /**
     * To confirm whether or not current ad is ready
     *
     * @return true: ready, opposite: not ready
     */
    public boolean isReady() {
        return isReady(currentMediation);
    }
    
    /**
     * To confirm whether current ad is loading
     */
    public boolean isLoading() {
        v helper = mAdHelpers.get(currentMediation);
        if (helper != null) {
            boolean result = helper.r();
            if (helper instanceof Y) {
                ((Y) helper).a(result);
            }
            return result;
        }
        return false;
    }

    /**
     * Sets whether ad helpers created after this call may load again after a failed load
     */
    public void setReloadAfterFailed(boolean reload) {
        if (reload) {
            mReloadState = x0.ALLOW;
        } else {
            mReloadState = x0.REFUSE;
        }
    }

    /**
     * Clean all the resources
     */
    public void destroyAd() {
        // Every cached helper is released, not just the current one. The map is then emptied, so
        // the next loadAd creates fresh helpers.
        for (Mediation networkMediation : mAdHelpers.keySet()) {
            v helper = mAdHelpers.get(networkMediation);
            if (helper != null) {
                helper.e();
            }
        }
        mAdHelpers.clear();
    }

    /**
     * Set extra parameters to ad mediation
     */
    public void setExtraParameters(@NonNull String key, @Nullable String value) {
        // Reaches helpers only at the next loadAd, where all stored entries are applied.
        mExtraParameterMap.put(key, value);
    }

    /**
     * Tell the SDK that the client limited the showing of this ad
     */
    public void onClientShowingLimitation(@NonNull String reason) {
        onClientShowingLimitation(null, reason);
    }

    /**
     * Tell the SDK that the client limited the showing of this ad
     */
    public void onClientShowingLimitation(@Nullable String adContext, @NonNull String reason) {
        g0 adHelper = mAdHelpers.get(currentMediation);
        if (adHelper != null) {
            adHelper.a(a.NATIVE, adContext, reason);
        }
    }

}
