/*
 * Collects the event tokens for one-day top-percent and ad-revenue events and exposes them as a
 * single map keyed by event name. Callers set tokens on Builder, and build() hands the builder to
 * the private constructor. The constructor logs a warning for every token left empty, then copies
 * all eleven into the map. The map is filled once, and getAdjustTokenMap returns that same
 * instance on every call.
 */
package com.adsdk.android.ads;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.adsdk.core.AdLog;

import java.util.HashMap;
import java.util.Map;

public class OxAdjustTokens {
    /**
     * After construction this always holds the same eleven keys; a token that was never set is
     * stored as a null value rather than left out.
     */
    private final Map<String, String> adjustTokenMap;

    /**
     * Missing tokens only produce warnings, so construction never fails; for example, setting only
     * tokenOfTop10 logs ten warnings and yields a map with one non-null value.
     */
    private OxAdjustTokens(Builder builder) {
        if (TextUtils.isEmpty(builder.top10Token)) {
            AdLog.warn("Lack of token for event:AdLTV_OneDay_Top10Percent");
        }
        if (TextUtils.isEmpty(builder.top20Token)) {
            AdLog.warn("Lack of token for event:AdLTV_OneDay_Top20Percent");
        }
        if (TextUtils.isEmpty(builder.top30Token)) {
            AdLog.warn("Lack of token for event:AdLTV_OneDay_Top30Percent");
        }
        if (TextUtils.isEmpty(builder.top40Token)) {
            AdLog.warn("Lack of token for event:AdLTV_OneDay_Top40Percent");
        }
        if (TextUtils.isEmpty(builder.top50Token)) {
            AdLog.warn("Lack of token for event:AdLTV_OneDay_Top50Percent");
        }
        if (TextUtils.isEmpty(builder.top60Token)) {
            AdLog.warn("Lack of token for event:AdLTV_OneDay_Top60Percent");
        }
        if (TextUtils.isEmpty(builder.adImpressionRevenueToken)) {
            AdLog.warn("Lack of token for event:Ad_Impression_Revenue");
        }
        if (TextUtils.isEmpty(builder.totalAdsRevenue001Token)) {
            AdLog.warn("Lack of token for event:Total_Ads_Revenue_001");
        }
        if (TextUtils.isEmpty(builder.totalAdsRevenueMToken)) {
            AdLog.warn("Lack of token for event:Total_Ads_Revenue_m");
        }
        if (TextUtils.isEmpty(builder.totalAdsRevenueNToken)) {
            AdLog.warn("Lack of token for event:Total_Ads_Revenue_n");
        }
        if (TextUtils.isEmpty(builder.totalAdsRevenueFBToken)) {
            AdLog.warn("Lack of token for event:total_ads_revenue_fb");
        }
        // Each key here must match the event name used in the corresponding warning above, since
        // callers look tokens up by that name.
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

    /**
     * Returns the internal map itself, so any change a caller makes to it is seen by every later
     * caller.
     */
    @NonNull
    public Map<String, String> getAdjustTokenMap() {
        return adjustTokenMap;
    }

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

        public Builder tokenOfTop10(@NonNull String token) {
            top10Token = token;
            return this;
        }

        public Builder tokenOfTop20(@NonNull String token) {
            top20Token = token;
            return this;
        }

        public Builder tokenOfTop30(@NonNull String token) {
            top30Token = token;
            return this;
        }

        public Builder tokenOfTop40(@NonNull String token) {
            top40Token = token;
            return this;
        }

        public Builder tokenOfTop50(@NonNull String token) {
            top50Token = token;
            return this;
        }

        public Builder tokenOfTop60(@NonNull String token) {
            top60Token = token;
            return this;
        }

        public Builder tokenOfAdImpressionRevenue(@NonNull String token) {
            adImpressionRevenueToken = token;
            return this;
        }

        public Builder tokenOfTotalAdsRevenue001(@NonNull String token) {
            totalAdsRevenue001Token = token;
            return this;
        }

        public Builder tokenOfTotalAdsRevenueFB(@NonNull String token) {
            totalAdsRevenueFBToken = token;
            return this;
        }

        public Builder tokenOfTotalAdsRevenueM(@NonNull String token) {
            totalAdsRevenueMToken = token;
            return this;
        }

        public Builder tokenOfTotalAdsRevenueN(@NonNull String token) {
            totalAdsRevenueNToken = token;
            return this;
        }


        /**
         * Can be called more than once; each call builds a new object from the builder's current
         * field values.
         */
        public OxAdjustTokens build() {
            return new OxAdjustTokens(this);
        }
    }
}
