// Stand-in for the Google Mobile Ads SDK mediation class of this name, written for this project from how its code calls it; not the real SDK.
package com.google.android.gms.ads.mediation;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.ads.formats.NativeAd;

/** A mediated native ad: an adapter fills its assets from the loaded ad and passes it to onSuccess. */
public class UnifiedNativeAdMapper {
    private Bundle extras = new Bundle();
    private String headline;
    private String body;
    private String callToAction;
    private NativeAd.Image icon;
    private Double starRating;
    private String advertiser;
    private String price;
    private String store;
    private View mediaView;
    private float mediaContentAspectRatio;
    private View adChoicesContent;
    private boolean overrideClickHandling;
    private boolean overrideImpressionRecording;

    public UnifiedNativeAdMapper() {
    }

    public Bundle getExtras() { return extras; }
    public void setExtras(Bundle extras) { this.extras = extras; }
    public String getHeadline() { return headline; }
    public void setHeadline(String headline) { this.headline = headline; }
    public String getBody() { return body; }
    public void setBody(String body) { this.body = body; }
    public String getCallToAction() { return callToAction; }
    public void setCallToAction(String callToAction) { this.callToAction = callToAction; }
    public NativeAd.Image getIcon() { return icon; }
    public void setIcon(NativeAd.Image icon) { this.icon = icon; }
    public Double getStarRating() { return starRating; }
    public void setStarRating(Double starRating) { this.starRating = starRating; }
    public String getAdvertiser() { return advertiser; }
    public void setAdvertiser(String advertiser) { this.advertiser = advertiser; }
    public String getPrice() { return price; }
    public void setPrice(String price) { this.price = price; }
    public String getStore() { return store; }
    public void setStore(String store) { this.store = store; }
    public View getMediaView() { return mediaView; }
    public void setMediaView(View mediaView) { this.mediaView = mediaView; }
    public float getMediaContentAspectRatio() { return mediaContentAspectRatio; }
    public void setMediaContentAspectRatio(float ratio) { this.mediaContentAspectRatio = ratio; }
    public View getAdChoicesContent() { return adChoicesContent; }
    public void setAdChoicesContent(View adChoicesContent) { this.adChoicesContent = adChoicesContent; }
    public boolean getOverrideClickHandling() { return overrideClickHandling; }
    public void setOverrideClickHandling(boolean override) { this.overrideClickHandling = override; }
    public boolean getOverrideImpressionRecording() { return overrideImpressionRecording; }
    public void setOverrideImpressionRecording(boolean override) { this.overrideImpressionRecording = override; }
}
