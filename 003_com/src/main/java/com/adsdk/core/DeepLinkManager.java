/*
 * Parses a deep-link URL's query parameters, including those of a URL nested in its deep_link
 * parameter, into a UrlParams held by one shared instance, and uses them to decide whether banner
 * or interstitial ads are held back. setUrl fills adConfig; before that it is an empty UrlParams.
 * canShowAd compares the configured campaign or channel, minimum install days and minimum tier
 * with values read from DeviceInfoUtils.
 */
package com.adsdk.core;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * URL 配置参数管理器
 */
public class DeepLinkManager {

    public String url = null;
    public UrlParams adConfig = new UrlParams();

    public DeepLinkManager() {}

    /**
     * The holder's static field is created when the holder class is first initialized, which
     * happens on the first getInstance call.
     */
    public static abstract class InstanceHolder {
        public static final DeepLinkManager instance = new DeepLinkManager();

        public static DeepLinkManager getInstance() {
            return instance;
        }
    }

    // 提供全局唯一实例
    public static DeepLinkManager getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * 设置URL并解析参数
     */
    public void setUrl(String url) {
        // 设置当前处理的URL
        this.url = url;

        // Null or empty input clears earlier parameters by installing a fresh empty UrlParams,
        // while url keeps the value passed in.
        if (url == null || url.isEmpty()){
            this.adConfig = new UrlParams();
            return;
        }

        // 解析参数并更新 adConfig
        Map<String, String> params = parseDeepLinkParams(url);
        this.adConfig = UrlParams.fromMap(params);
    }

    public String getUrl() {
        return this.url;
    }

    public UrlParams getAdConfig() {
        return this.adConfig;
    }

    /**
     * 判断 DeepLink 参数是否限制展示广告，返回 true 表示受限
     * 1、campaign 或 channel 与当前设备信息一致时才做判断
     * 2、xxx_days 代表安装天数下限
     * 3、xxx_layer 代表层级下限
     */
    public boolean canShowAd(Context context,String adType) {

        if (getAdConfig() == null){
            // 广告参数不能为空
            return false;
        }

        UrlParams deepLinkPars = getAdConfig();
        String campaign = deepLinkPars.getCampaign();
        String channel = deepLinkPars.getChannel();

        int installDays = DeviceInfoUtils.getInstallDays(context);
        int layer = DeviceInfoUtils.getDeviceTier(context);

        // A match on either campaign or channel is enough to apply limits; a null configured value
        // never matches.
        boolean campaignCheck = campaign != null && campaign.equals(DeviceInfoUtils.getCampaign(context));
        boolean channelCheck = channel != null && channel.equals(DeviceInfoUtils.getChannel(context));

        // Despite the method name, true means the ad is restricted. Example: banner days "3",
        // banner level "2", device installed 1 day at tier 5: 1 < 3, so the limit event is logged
        // and true returned.
        if (campaignCheck || channelCheck) {

            // 定义 adDays 和 adLayer
            String adDays;
            String adLayer;

            // 根据广告类型获取相应的 days 和 layer 参数
            if (AdFormat.BANNER.getPrilaRenCase().equals(adType)) {
                adDays = deepLinkPars.getBannerDays();
                adLayer = deepLinkPars.getBannerLevel();
            } else if (AdFormat.INTERSTITIAL.getPrilaRenCase().equals(adType)) {
                adDays = deepLinkPars.getInterDays();
                adLayer = deepLinkPars.getInterLevel();
            }else{
                // Ad types other than banner and interstitial are never restricted here.
                return false;
            }

            // Missing or non-numeric thresholds become 0.
            int daysValue = parseIntOrDefault(adDays, 0);
            int layerValue = parseIntOrDefault(adLayer, 0);

            if (installDays < daysValue || layer < layerValue) {
                AdEvents.logDeepLinkLimit(context, adType, getAdConfig(), url);
                return true; // 不能展示广告
            }

        }

        return false; // 可以展示广告
    }

    /**
     * 辅助方法：将字符串转换为 int，若转换失败或为 null 则返回默认值
     */
    public final int parseIntOrDefault(String value, int defaultValue) {
        if (value != null && !value.isEmpty()) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * 解析 DeepLink 参数，包括一级参数和嵌套的 deep_link 参数
     */
    public final Map<String, String> parseDeepLinkParams(String deepLink) {
        Map<String, String> params = new HashMap<>();

        Map<String, String> deepLinkParams = parseQueryParams(deepLink);
        if (deepLinkParams.isEmpty()) {
            return params;
        }

        params.putAll(deepLinkParams);
        // Nested parameters are merged after the top-level ones, so a key present in both takes
        // the nested value, and the deep_link entry itself is then dropped. Example:
        // ?a=1&deep_link=app%3A%2F%2Fy%3Fa%3D2%26b%3D3 gives a=2, b=3.
        String nestedDeepLink = deepLinkParams.get("deep_link");
        if (nestedDeepLink != null && !nestedDeepLink.isEmpty()) {
            params.putAll(parseDeepLinkQuery(nestedDeepLink));
            params.remove("deep_link");
        }

        return params;
    }

    /**
     * 手动解析 URL 查询参数
     */
    public final Map<String, String> parseQueryParams(String fullUrl) {
        Map<String, String> queryParams = new HashMap<>();

        // Everything after the first '?' is the query, cut at the first '#'. A pair without '='
        // maps its key to an empty string, a repeated key keeps its last value, and URLDecoder
        // turns '+' into a space.
        int queryStart = fullUrl.indexOf('?');
        if (queryStart == -1) return queryParams; // 没有查询参数

        String queryString = fullUrl.substring(queryStart + 1);

        // 防止 Fragment 干扰
        int fragmentIndex = queryString.indexOf('#');
        if (fragmentIndex != -1) {
            queryString = queryString.substring(0, fragmentIndex);
        }

        String[] pairs = queryString.split("&");
        for (String pair : pairs) {
            if (pair.isEmpty()) continue;

            int idx = pair.indexOf('=');
            String key = idx == -1 ? pair : pair.substring(0, idx);
            String value = idx == -1 ? "" : pair.substring(idx + 1);

            // A pair whose decoding throws is logged and skipped; the remaining pairs are still
            // read.
            try {
                queryParams.put(
                        URLDecoder.decode(key, "UTF-8"),
                        URLDecoder.decode(value, "UTF-8")
                );
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                Logger.log("URL 解码失败 --> " + e.getMessage());
                AdEvents.logSdkExceptionFallback("UrlParamsManager.parseQueryParams", "RuntimeException", "URL decode failed: " + e.getMessage(), "skip invalid query pair");
            }
        }

        return queryParams;
    }

    /**
     * 使用手动方式解析查询字符串（适用于嵌套的 deep_link）
     */
    public final Map<String, String> parseDeepLinkQuery(String deepLink) {
        Map<String, String> dlParams = new HashMap<>();
        try {
            URI uri = new URI(deepLink);
            // The raw query keeps percent escapes, so a '&' inside an encoded value does not split
            // a pair before decoding; an unparsable URI yields an empty map.
            String query = uri.getRawQuery();

            if (query == null) return dlParams;
            if (query.isEmpty()) return dlParams;

            String[] pairs = query.split("&");
            for (String pair : pairs) {
                if (pair.isEmpty()) continue;

                int idx = pair.indexOf('=');
                String key = idx == -1 ? pair : pair.substring(0, idx);
                String value = idx == -1 ? "" : pair.substring(idx + 1);

                try {
                    key = URLDecoder.decode(key, "UTF-8");
                    value = URLDecoder.decode(value, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // 简单忽略解码错误
                }
                dlParams.put(key, value);
            }
        } catch (URISyntaxException e) {
            System.err.println("无法解析 deep_link URI: " + e.getMessage());
        }

        return dlParams;
    }
}
