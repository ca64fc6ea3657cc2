/*
 * Holds one shared set of parameters parsed from the link that opened the app, and decides whether
 * an ad of a given type may show. setConfigString keeps the raw link and rebuilds config from
 * parseQueryWithDeepLink, which merges the outer query with the query of a nested deep_link
 * parameter. tryShowAd reads campaign, channel and per-type day and level thresholds from config
 * and compares them with values from DeviceInfoUtils. When it allows the ad, it logs an event
 * through AdEvents. The shared instance is the static field of InstanceHolder, created when that
 * holder class is first loaded.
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
 * 用于管理Adconfig
 */
public class AdConfigManager {
    // config保存了从链接跳转到应用带入的参数，保存在UrlParams，一些与广告展示相关的行为配置
    public UrlParams config=new UrlParams();
    /**
     * Callers reach the shared instance here, but config and configString are public fields and
     * can also be read or replaced directly.
     */
    public static AdConfigManager getInstance() {
        return InstanceHolder.getInstance();
    }

    // 持有外部类的实例
    public abstract static class InstanceHolder {
        // 创建外部类实例
        public static final AdConfigManager instance = new AdConfigManager();

        // 提供获取外部类实例的方法
        public static AdConfigManager getInstance() {
            return instance;
        }
    }

    public String configString=null;// 原始跳转链接

    /**
     * Null or empty input resets config to an empty UrlParams instead of keeping the old one, so a
     * later empty link clears the values from an earlier link.
     */
    public void setConfigString(String configString) {
        this.configString = configString;
        if(configString!=null&&!configString.isEmpty()){
            config =UrlParams.fromMap(parseQueryWithDeepLink(configString));
        }else{
            config =new UrlParams();
        }
    }


    public AdConfigManager() {
        configString = null;
    }

    public String getConfigString() {
        return configString;
    }

    public UrlParams getConfig() {
        return config;
    }

    /**
     * 检测链接投放的campaign或channel是否与本机一致，并且天数和启动次数是否尚未都达到配置值，
     * 满足时记录事件并返回true
     * @param context 应用上下文
     * @param type_name 广告类型，banner或者interstitial
     * @return 是否能够展示广告
     */
    public boolean tryShowAd(Context context, String type_name){
        if(this.getConfig()==null)return false;
        UrlParams config_bean=this.getConfig();
        String campaign=config_bean.getCampaign();
        String channel=config_bean.getChannel();
        int days = DeviceInfoUtils.getInstallDays(context);
        int count = DeviceInfoUtils.getDeviceTier(context);
        boolean is_go_campaign=false;
        // Campaign is tried first, and channel decides only when campaign is null or differs from
        // the device value. A match on either one is enough.
        if(campaign!=null&&campaign.equals(DeviceInfoUtils.getCampaign(context))){
            is_go_campaign=true;
        }else if(channel!=null&&channel.equals(DeviceInfoUtils.getChannel(context))){
            is_go_campaign=true;
        }
        if(is_go_campaign){//投放生效
            String need_days="0";
            String need_level="0";
            if("banner".equals(type_name)){
                need_days=config_bean.getBannerDays();
                need_level=config_bean.getBannerLevel();
            }else if ("interstitial".equals(type_name)){
                need_days=config_bean.getInterDays();
                need_level=config_bean.getInterLevel();
            }else {return false;}
            // Missing or non-numeric thresholds count as 0, because parseIntOrDefault turns them
            // into the default.
            int needDays = parseIntOrDefault(need_days, 0);
            int needLevel = parseIntOrDefault(need_level, 0);
            // The ad is refused only once both limits are reached. Example: banner days 3, level
            // 5, install days 4, tier 2 gives 4 >= 3 but 2 < 5, so the method goes on to log and
            // return true. With install days 4 and tier 6 it returns false.
            if (days >= needDays && count >= needLevel) {
                return false;
            }
            // The event is logged only on the path that returns true, together with the parsed
            // config and the raw link.
            AdEvents.logDeepLinkLimit(context,type_name,this.getConfig(),this.getConfigString());
            return true;
        }
        return false;
    }


    /**
     * Null, empty and unparsable strings all yield default_value. For example, " 7" with a leading
     * space fails Integer.parseInt and falls back.
     */
    public final int parseIntOrDefault(String value,int default_value){
        if(value==null||value.isEmpty()){
            return default_value;
        }
        try{
            return Integer.parseInt(value);
        }catch (NumberFormatException e){
            return default_value;
        }
    }
    /**
     * 解析完整跳转链接的参数，包括深跳转链接解析
     */
    public final Map parseQueryWithDeepLink(String url) {
        Map<String, String> params = new HashMap<>();
        Map<String, String> query_param=parseQuery(url);
        // An outer link with no parameters returns an empty map at once.
        if(query_param.isEmpty()){
            return params;
        }else {
            params.putAll(query_param);
        }
        String deep_link=query_param.get("deep_link");//深跳转
        if (deep_link!=null&&!deep_link.isEmpty()) {
            // Deep link parameters are added after the outer ones, so on a shared key the deep
            // link's value wins. The deep_link entry itself is then dropped.
            params.putAll(parseDeepLink(deep_link));
            params.remove("deep_link");
        }
        return params;
    }

    /**
     * 解析链接的参数
     */
    public final Map parseQuery(String url) {
        Map<String, String> params = new HashMap<>();
        // Everything after the first '?' is treated as the query, and a link without '?' gives an
        // empty map.
        int queryStartIndex = url.indexOf('?');
        if (queryStartIndex == -1) {
            return params;
        }
        String query = url.substring(queryStartIndex + 1);
        int hashIndex = query.indexOf('#');// 去掉 # 后面的片段
        if (hashIndex != -1) {
            query = query.substring(0, hashIndex);
        }
        // Only the first '=' splits a pair, so a=b=c maps a to b=c. A pair without '=' maps to an
        // empty value, and a repeated key keeps its last value.
        for (String param :
                query.split("&")) {
            if(param.isEmpty()){continue;}
            int separatorIndex = param.indexOf('=');
            String key;
            String value;
            if (separatorIndex == -1) {
                key = param;
                value = "";
            } else {
                key = param.substring(0, separatorIndex);
                value = param.substring(separatorIndex + 1);
            }
            try {
                // URLDecoder also turns '+' into a space. A malformed percent escape makes it
                // throw IllegalArgumentException, which is not caught here.
                key = URLDecoder.decode(key, "UTF-8");
                value = URLDecoder.decode(value, "UTF-8");
                params.put(key, value);
            } catch (UnsupportedEncodingException e) {
                // A decoding failure is rethrown unchecked here, whereas parseDeepLink keeps the
                // raw text.
                throw new RuntimeException("URL 解码失败", e);
            }
        }
        return params;
    }
    /**
     * 解析深跳转链接的查询参数
     * @param deepLink 深跳转链接
     * @return 查询参数
     */
    public final Map parseDeepLink(String deepLink) {
        Map<String, String> params = new HashMap<>();
        try {
            // java.net.URI checks the syntax. getRawQuery returns the query still percent-encoded
            // and without any fragment, so each part is decoded exactly once below.
            URI uri = new URI(deepLink);
            String query = uri.getRawQuery();
            // A deep link with no query, or an empty one, contributes nothing.
            if (query == null) {
                return params;
            }
            if(query.isEmpty()){
                return params;
            }
            String[] param_list = query.split("&");
            for (String param : param_list) {
                if(param.isEmpty()){continue;}
                int separatorIndex = param.indexOf('=');
                String key;
                String value;
                if (separatorIndex != -1) {
                    key = param.substring(0, separatorIndex);
                    value = param.substring(separatorIndex + 1);
                } else {
                    key = param;
                    value = "";
                }
                try {
                    key = URLDecoder.decode(key, "UTF-8");
                    value = URLDecoder.decode(value, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // 解码失败时保留未解码的值
                }
                params.put(key, value);
            }
        }catch (URISyntaxException e) {
            // A deep link that is not a valid URI is only reported on standard error, and the
            // empty map is returned.
            System.err.println("无法解析 deep_link URI: " + e.getMessage());
        }
        return params;
    }
}
