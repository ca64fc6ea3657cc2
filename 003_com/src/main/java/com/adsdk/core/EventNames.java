/*
 * Defines the event-name strings the SDK logs and sorts them into groups: SDK events and the GDPR
 * event literals are listed and indexed in eventsByCategory under the Type codes, while LTV
 * events, including six one-day percentile tiers, form a separate list behind isLtvEvent.
 * getLtvEventName turns a LtvPercentType code into its tier name. Every lookup uses exact,
 * case-sensitive string equality, so a name counts in a group only when spelled exactly as listed.
 */
package com.adsdk.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 统一的事件名称管理类
 */
public abstract class EventNames {

    // 是否是 LTV 事件
    public static boolean isLtvEvent(String name) {
        // Membership test on ltvEvents with equals: the six tier names, the revenue and total
        // names, AD_MEMORY_LIMITED, LISTENER_INTERRUPT and the literal "Start_Init_Sdk" count, SDK
        // events such as AD_IMPRESSION do not, and null returns false. ltvEvents is declared
        // further down, but static initialization completes before any outside call, so the list
        // is ready.
        return ltvEvents.contains(name);
    }

    /* -------------------- LTV 事件分档管理 ---------------------- */

    // LTV 事件百分位类型
    public static final class LtvPercentType {
        /**
         * Codes 1 to 6, in the same order as the tier names in getLtvEventName and
         * ltvPercentEvents.
         */
        public static final int T10     = 1;  // 前 10%
        public static final int T20     = 2;  // 前 20%
        public static final int T30     = 3;  // 前 30%
        public static final int T40     = 4;  // 前 40%
        public static final int T50     = 5;  // 前 50%
        public static final int T60     = 6;  // 前 60%
    }

    // 对应档位的事件名
    public static String getLtvEventName(int type) {
        // Example: LtvPercentType.T30 (3) returns "AdLTV_OneDay_Top30Percent"; 0, 7 or any other
        // code returns null.
        switch (type) {
            case LtvPercentType.T10: return LTV_ONE_DAY_TOP10;
            case LtvPercentType.T20: return LTV_ONE_DAY_TOP20;
            case LtvPercentType.T30: return LTV_ONE_DAY_TOP30;
            case LtvPercentType.T40: return LTV_ONE_DAY_TOP40;
            case LtvPercentType.T50: return LTV_ONE_DAY_TOP50;
            case LtvPercentType.T60: return LTV_ONE_DAY_TOP60;
            default: return null;
        }
    }

    // SDK内部事件
    public static final String INIT_SDK = "Init_Sdk";  // 广告SDK初始化
    public static final String DEEP_LINK_LIMIT = "Deep_Link_Limit";  // DeepLink 参数限制返回
    public static final String AD_REQUEST = "Ad_Request";  // 广告请求
    public static final String SKIP_AD_REQUEST = "Skip_Ad_Request";  // 跳过广告请求
    /**
     * Eight ad events have an adapter counterpart (request, loaded, failed, impression, show
     * failed, click, close, gotten credit), and both forms are in sdkEvents; AD_SHOW and
     * AD_SHOWING have none.
     */
    public static final String AD_ADAPTER_REQUEST = "Ad_Adapter_Request";  // 广告子请求
    public static final String AD_LOADED = "Ad_Loaded";  // 广告加载成功
    public static final String AD_ADAPTER_LOADED = "Ad_Adapter_Loaded";  // 广告子加载成功
    public static final String AD_FAILED = "Ad_Failed";  // 广告加载失败
    public static final String AD_ADAPTER_FAILED = "Ad_Adapter_Failed";  // 广告子加载失败
    public static final String AD_SHOW = "Ad_Show";  // 广告开始显示
    public static final String AD_SHOWING = "Ad_Showing";  // 广告进行中显示
    public static final String AD_IMPRESSION = "Ad_Impression";  // 广告展示成功
    public static final String AD_ADAPTER_IMPRESSION = "Ad_Adapter_Impression";  // 广告子展示成功
    public static final String AD_SHOW_FAILED = "Ad_Show_Failed";  // 广告展示失败
    public static final String AD_ADAPTER_SHOW_FAILED = "Ad_Adapter_Show_Failed";  // 广告子展示失败
    public static final String AD_CLICK = "Ad_Click";  // 广告点击
    public static final String AD_ADAPTER_CLICK = "Ad_Adapter_Click";  // 广告子点击
    public static final String AD_CLOSE = "Ad_Close";  // 广告关闭
    public static final String AD_ADAPTER_CLOSE = "Ad_Adapter_Close";  // 广告子关闭
    public static final String AD_GOTTEN_CREDIT = "Ad_GottenCredit";  // 广告获得奖励
    public static final String AD_ADAPTER_GOTTEN_CREDIT = "Ad_Adapter_GottenCredit";  // 广告子获得奖励
    public static final String APS_FINISH = "Aps_Finish";  // Aps 请求流程完成
    public static final String APS_REQUEST = "Aps_Request";  // Aps 请求
    public static final String AD_USER_VALUE_ERROR = "Ad_User_Value_Error";  // 广告用户价值错误
    public static final String AD_USER_VALUE = "Ad_User_Value";  // 广告用户价值
    public static final String AD_USER_VALUE_SEGMENT = "Ad_User_Value_Segment";  // 广告用户价值分层
    public static final String DELETE_EXPIRE_AD = "Delete_Expire_Ad";  // 删除过期广告
    public static final String DELETE_REPLACE_AD = "Delete_Replace_Ad";  // 删除替换广告
    /**
     * This and INIT_AD_CONFIG_PARSE_FAILED share a description but are different strings, so they
     * are logged and matched as separate events.
     */
    public static final String OX_CONFIG_PARSE_FAILED = "OxConfigParseFailed";  // 配置解析失败
    public static final String INIT_AD_CONFIG_PARSE_FAILED = "Parse_Config_Error";  // 配置解析失败
    public static final String INIT_AD_CONFIG = "Init_Config";  // 广告配置初始化
    public static final String AD_CONFIG_VERSION_STATE = "Config_Version_State";  // 配置版本状态
    public static final String AD_CLOSE_DESTROY_TEST = "Ad_Close_Destroy_Test";  // 广告关闭测试日志
    public static final String AD_CONFIG_CHANGE_TIPS = "Config_Change_Tips";  // 配置变更提示
    public static final String ANR_CRASH = "ANR_Crash";                         // 处理ANR崩溃
    public static final String AD_USER_VALUE_HIT = "Ad_User_Value_Hit";              // 对应数值已命中
    public static final String SDK_EXCEPTION_FALLBACK = "Sdk_Exception_Fallback";   // SDK 异常兜底命中
    public static final String BANNER_SHOW_STATE = "Banner_Show_State";   // 横幅展示状态

    /**
     * Category codes used as keys of eventsByCategory; NONE maps to the empty unusedEvents list.
     */
    public static final class Type {
        public static final int SDK    = 1;  // SDK
        public static final int GDPR   = 2;  // GDPR
        public static final int NONE = 3;  // 不使用
    }

    // LTV 分档事件
    public static final String LTV_ONE_DAY_TOP10  = "AdLTV_OneDay_Top10Percent";
    public static final String LTV_ONE_DAY_TOP20  = "AdLTV_OneDay_Top20Percent";
    public static final String LTV_ONE_DAY_TOP30  = "AdLTV_OneDay_Top30Percent";
    public static final String LTV_ONE_DAY_TOP40  = "AdLTV_OneDay_Top40Percent";
    public static final String LTV_ONE_DAY_TOP50  = "AdLTV_OneDay_Top50Percent";
    public static final String LTV_ONE_DAY_TOP60  = "AdLTV_OneDay_Top60Percent";
    /**
     * LISTENER_INTERRUPT belongs to ltvEvents only.
     */
    public static final String LISTENER_INTERRUPT = "Listener_Interrupt";

    /**
     * The string is "Ad_Impression_Revenue" whatever the constant's name says, and it counts as an
     * LTV event.
     */
    public static final String AD_IMPRESSION_SHOW = "Ad_Impression_Revenue"; // 广告展示收入

    // 总广告收入
    public static final String AD_LTV_TOTAL001 = "Total_Ads_Revenue_001";
    /**
     * The three total-revenue names are LTV events, not SDK events.
     */
    public static final String AD_LTV_TOTALM   = "Total_Ads_Revenue_m";
    public static final String AD_LTV_TOTALN   = "Total_Ads_Revenue_n";

    /**
     * AD_MEMORY_LIMITED is likewise only in ltvEvents.
     */
    public static final String AD_MEMORY_LIMITED = "Ad_Memory_Limited";

    // SDK 事件集合
    public static final List<String> sdkEvents = Arrays.asList(
            INIT_SDK, // 广告SDK初始化
            DEEP_LINK_LIMIT, // DeepLink 参数限制返回
            AD_REQUEST, // 广告请求
            SKIP_AD_REQUEST, // 跳过广告请求
            AD_ADAPTER_REQUEST, // 广告子请求
            AD_LOADED, // 广告加载成功
            AD_ADAPTER_LOADED, // 广告子加载成功
            AD_FAILED, // 广告加载失败
            AD_ADAPTER_FAILED, // 广告子加载失败
            AD_SHOW, // 广告开始显示
            AD_SHOWING, // 广告进行中显示
            AD_IMPRESSION, // 广告展示成功
            AD_ADAPTER_IMPRESSION, // 广告子展示成功
            AD_SHOW_FAILED, // 广告展示失败
            AD_ADAPTER_SHOW_FAILED, // 广告子展示失败
            AD_CLICK, // 广告点击
            AD_ADAPTER_CLICK, // 广告子点击
            AD_CLOSE, // 广告关闭
            AD_ADAPTER_CLOSE, // 广告子关闭
            AD_GOTTEN_CREDIT, // 广告获得奖励
            AD_ADAPTER_GOTTEN_CREDIT, // 广告子获得奖励
            APS_FINISH , // Aps 请求流程完成
            APS_REQUEST, // Aps 请求
            AD_USER_VALUE_ERROR, // 广告用户价值错误
            AD_USER_VALUE, // 广告用户价值
            AD_USER_VALUE_SEGMENT, // 广告用户价值分层
            DELETE_EXPIRE_AD, // 删除过期广告
            DELETE_REPLACE_AD, // 删除替换广告
            OX_CONFIG_PARSE_FAILED, // 配置解析失败
            INIT_AD_CONFIG_PARSE_FAILED, // 配置解析失败
            INIT_AD_CONFIG, // 广告配置初始化
            AD_CONFIG_VERSION_STATE, // 配置版本状态
            AD_CLOSE_DESTROY_TEST, // 广告关闭测试日志
            AD_CONFIG_CHANGE_TIPS, // 配置变更提示
            ANR_CRASH, // 处理ANR崩溃
            AD_USER_VALUE_HIT, // 对应数值已命中
            SDK_EXCEPTION_FALLBACK,
            BANNER_SHOW_STATE
    );

    // 为 gdpr 事件创建的集合
    public static final List<String> gdprEvents = Arrays.asList(
            "adsdk_gdpr_begin_init", // gdpr 初始化
            "adsdk_gdpr_end_init", // gdpr 初始化完成
            "adsdk_get_is_subject_to_gdpr", // gdpr 获取 IsSubjectToGDPR
            "adsdk_gdpr_show", // gdpr 开始展示
            "adsdk_gdpr_showing", // gdpr 展示中
            "adsdk_gdpr_dismiss", // gdpr 关闭
            "adsdk_gdpr_cmp_show_privacy", // cmp 隐私政策请求开始展示
            "adsdk_gdpr_cmp_privacy_more", // cmp 点击了“更多选择”
            "adsdk_gdpr_cmp_privacy_accept", // cmp 点击了“全部同意”
            "adsdk_gdpr_cmp_show_option", // cmp 同意开始展示
            "adsdk_gdpr_cmp_change_consent_state", // cmp 选择项目同意状态
            "adsdk_gdpr_cmp_option_back", // cmp 点击返回
            "adsdk_gdpr_cmp_option_save" // cmp 点击保存
    );

    // 不使用的事件集合
    public static final List<String> unusedEvents = Collections.emptyList();

    // 按类型分类的事件集合
    public static final Map<Integer, List<String>> eventsByCategory = new HashMap<>(3);
    static {
        // The map holds the same List objects as the fields; the Arrays.asList lists allow set but
        // throw UnsupportedOperationException on add or remove, and unusedEvents is immutable. A
        // new constant is only categorized once it is added to one of these lists.
        eventsByCategory.put(Type.SDK, sdkEvents);
        // GDPR events exist only as string literals inside gdprEvents, with no named constants.
        eventsByCategory.put(Type.GDPR, gdprEvents);
        eventsByCategory.put(Type.NONE, unusedEvents);
    }

    // 全量的 LTV 事件集合
    public static final List<String> ltvEvents = Arrays.asList(
            LTV_ONE_DAY_TOP10,
            LTV_ONE_DAY_TOP20,
            LTV_ONE_DAY_TOP30,
            LTV_ONE_DAY_TOP40,
            LTV_ONE_DAY_TOP50,
            LTV_ONE_DAY_TOP60,
            AD_IMPRESSION_SHOW,
            AD_LTV_TOTAL001,
            AD_LTV_TOTALM,
            AD_LTV_TOTALN,
            AD_MEMORY_LIMITED,
            LISTENER_INTERRUPT,
            "Start_Init_Sdk"
    );

    // LTV 分档事件集合
    public static final List<String> ltvPercentEvents = Arrays.asList(
            LTV_ONE_DAY_TOP10,
            LTV_ONE_DAY_TOP20,
            LTV_ONE_DAY_TOP30,
            LTV_ONE_DAY_TOP40,
            LTV_ONE_DAY_TOP50,
            LTV_ONE_DAY_TOP60
    );
}
