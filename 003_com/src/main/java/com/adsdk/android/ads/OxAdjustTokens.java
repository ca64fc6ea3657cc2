/*
 * Collects the tokens for eleven fixed event names through a builder and exposes them as a map
 * from event name to token. build passes the builder to the private constructor, which logs a
 * warning for each token that is null or empty but does not reject it. The constructor then stores
 * all eleven entries, so a missing token shows up as a key with a null value rather than as an
 * absent key. The setters can be called in any order, and a later call for the same event replaces
 * the earlier value.
 */
package com.adsdk.android.ads;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.adsdk.core.Logger;

import java.util.HashMap;
import java.util.Map;

public class OxAdjustTokens {
    /**
     * Filled once in the constructor. getAdjustTokenMap returns this same HashMap instance, so a
     * change made through the returned map is seen by every holder of this object.
     */
    private final Map<String, String> adjustTokenMap;

    private OxAdjustTokens(Builder builder) {
        // TextUtils.isEmpty treats null and "" alike, so a setter that was never called and one
        // given an empty string both produce the warning.
        if (TextUtils.isEmpty(builder.top10Token)) {
            Logger.warn("Lack of token for event:AdLTV_OneDay_Top10Percent");
        }
        if (TextUtils.isEmpty(builder.top20Token)) {
            Logger.warn("Lack of token for event:AdLTV_OneDay_Top20Percent");
        }
        if (TextUtils.isEmpty(builder.top30Token)) {
            Logger.warn("Lack of token for event:AdLTV_OneDay_Top30Percent");
        }
        if (TextUtils.isEmpty(builder.top40Token)) {
            Logger.warn("Lack of token for event:AdLTV_OneDay_Top40Percent");
        }
        if (TextUtils.isEmpty(builder.top50Token)) {
            Logger.warn("Lack of token for event:AdLTV_OneDay_Top50Percent");
        }
        if (TextUtils.isEmpty(builder.top60Token)) {
            Logger.warn("Lack of token for event:AdLTV_OneDay_Top60Percent");
        }
        if (TextUtils.isEmpty(builder.adImpressionRevenueToken)) {
            Logger.warn("Lack of token for event:Ad_Impression_Revenue");
        }
        if (TextUtils.isEmpty(builder.totalAdsRevenue001Token)) {
            Logger.warn("Lack of token for event:Total_Ads_Revenue_001");
        }
        if (TextUtils.isEmpty(builder.totalAdsRevenueMToken)) {
            Logger.warn("Lack of token for event:Total_Ads_Revenue_m");
        }
        if (TextUtils.isEmpty(builder.totalAdsRevenueNToken)) {
            Logger.warn("Lack of token for event:Total_Ads_Revenue_n");
        }
        if (TextUtils.isEmpty(builder.totalAdsRevenueFBToken)) {
            Logger.warn("Lack of token for event:total_ads_revenue_fb");
        }
        // The keys here must match the event names used in the warnings above. Each put stores the
        // builder value even when it is null, which HashMap allows.
        adjustTokenMap = new HashMap<>();
        adjustTokenMap.put("AdLTV_OneDay_Top10Percent", builder.top10Token);
        adjustTokenMap.put("AdLTV_OneDay_Top20Percent", builder.top20Token);
        adjustTokenMap.put("AdLTV_OneDay_Top30Percent", builder.top30Token);
        adjustTokenMap.put("AdLTV_OneDay_Top40Percent", builder.top40Token);
        adjustTokenMap.put("AdLTV_OneDay_Top50Percent", builder.top50Token);
        adjustTokenMap.put("AdLTV_OneDay_Top60Percent", builder.top60Token);
        adjustTokenMap.put("Ad_Impression_Revenue", builder.adImpressionRevenueToken);
        adjustTokenMap.put("Total_Ads_Revenue_001", builder.totalAdsRevenue001Token);
        adjustTokenMap.put("total_ads_revenue_fb", builder.totalAdsRevenueFBToken);
        adjustTokenMap.put("Total_Ads_Revenue_m", builder.totalAdsRevenueMToken);
        adjustTokenMap.put("Total_Ads_Revenue_n", builder.totalAdsRevenueNToken);
    }

    public @NonNull
    Map<String, String> getAdjustTokenMap() {
        return adjustTokenMap;
    }

    /**
     * Plain holder of one token per event. Each build call creates a new OxAdjustTokens with its
     * own map, so the same builder can be changed and built again without touching earlier
     * results.
     */
    public static class Builder {
        private String top10Token;
        private String top20Token;
        private String top30Token;
        private String top40Token;
        private String top50Token;
        private String top60Token;
        private String adImpressionRevenueToken;
        private String totalAdsRevenue001Token;
        private String totalAdsRevenueFBToken;
        private String totalAdsRevenueMToken;
        private String totalAdsRevenueNToken;

        public Builder tokenOfTop10(@NonNull String top10Token) {
            this.top10Token = top10Token;
            return this;
        }

        public Builder tokenOfTop20(@NonNull String top20Token) {
            this.top20Token = top20Token;
            return this;
        }

        public Builder tokenOfTop30(@NonNull String top30Token) {
            this.top30Token = top30Token;
            return this;
        }

        public Builder tokenOfTop40(@NonNull String top40Token) {
            this.top40Token = top40Token;
            return this;
        }

        public Builder tokenOfTop50(@NonNull String top50Token) {
            this.top50Token = top50Token;
            return this;
        }

        public Builder tokenOfTop60(@NonNull String top60Token) {
            this.top60Token = top60Token;
            return this;
        }

        public Builder tokenOfAdImpressionRevenue(@NonNull String adImpressionRevenueToken) {
            this.adImpressionRevenueToken = adImpressionRevenueToken;
            return this;
        }

        public Builder tokenOfTotalAdsRevenue001(@NonNull String totalAdsRevenue001Token) {
            this.totalAdsRevenue001Token = totalAdsRevenue001Token;
            return this;
        }

        public Builder tokenOfTotalAdsRevenueFB(@NonNull String totalAdsRevenueFBToken) {
            this.totalAdsRevenueFBToken = totalAdsRevenueFBToken;
            return this;
        }

        public Builder tokenOfTotalAdsRevenueM(@NonNull String totalAdsRevenueMToken) {
            this.totalAdsRevenueMToken = totalAdsRevenueMToken;
            return this;
        }

        public Builder tokenOfTotalAdsRevenueN(@NonNull String totalAdsRevenueNToken) {
            this.totalAdsRevenueNToken = totalAdsRevenueNToken;
            return this;
        }

        public OxAdjustTokens build() {
            return new OxAdjustTokens(this);
        }
    }
}
