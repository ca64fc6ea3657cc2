/*
 * Keeps the attribution channel and campaign, a daily level and a deep-user flag as a JSON string
 * in SharedPreferences, and turns them into ad keywords for the MAX mediation. initialize checks
 * whether the Adjust SDK class is present and restores the saved JSON once. configKeywords first
 * refreshes the channel and campaign from remote config or Adjust attribution. It then resets the
 * daily level when the UTC day number has moved on, and builds keywords from the remote base list
 * plus the tier entries that the remote bit mask allows. Each setter saves only when a value
 * really changes. The class also sets two Firebase user properties.
 */
package com.adsdk.android.ads.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.core.AdEventDispatcher;
import com.adsdk.core.AdLog;
import com.adsdk.core.LtvCalculator;
import com.adsdk.android.ads.config.AdSdkConfig;
import com.adsdk.android.ads.config.Mediation;
import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.OxAdjustEventTracker;
import com.adsdk.android.ads.events.OxFirebaseEventTracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于applovin的关键词&事件用户属性配置
 */
public class KeywordsAndUserPropertiesManager {
    public static final String DEFAULT_UAC_CAMPAIGN = "default_campaign";

    /**
     * Lazily created by getInstance with double-checked locking; volatile makes a fully built
     * instance visible to other threads.
     */
    public static volatile KeywordsAndUserPropertiesManager instance;
    public boolean initialized;
    public boolean adjustAvailable = false;

    public String channel = null;
    public String campaign = null;
    public boolean deepUser = false;
    /**
     * Expected to be 0, 1 or 2; buildKeywords reports any other value as "unknown".
     */
    public int dailyLevel = 0;

    public static KeywordsAndUserPropertiesManager getInstance() {
        if (instance == null) {
            synchronized (KeywordsAndUserPropertiesManager.class) {
                if (instance == null) {
                    instance = new KeywordsAndUserPropertiesManager();
                }
            }
        }
        return instance;
    }

    public void initialize(@NonNull Context context) {
        // Later calls return at once, so the stored JSON is read only on the first call.
        if (initialized) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("PrilaRen_keywords_and_user_properties", Context.MODE_PRIVATE);
        detectAdjust();
        loadSavedKeywords(prefs);
        initialized = true;
    }

    /**
     * @return 经过格式化的channel
     */
    @Nullable
    public String getFormattedChannel() {
        return sanitizeKeyword(channel);
    }

    /**
     * @return 经过格式化的campaign
     */
    @Nullable
    public String getFormattedCampaign() {
        return sanitizeKeyword(campaign);
    }

    /**
     * Generate keywords manually.
     *
     * @param mediation current mediation
     */
    public List<String> configKeywords(Mediation mediation) {
        Context context = AdSdkConfig.context;
        // Returns null, not an empty list, when no context is set or the mediation is not MAX.
        if (context == null) {
            return null;
        }

        // 目前局限AppLovin
        if (mediation != Mediation.MAX) {
            return null;
        }

        refreshAttribution();
        // The day reset runs before building, so a new day's level 0 is reported as "1" through
        // the changed flag.
        boolean changed = resetDailyLevelIfNewDay(context);
        return buildKeywords(context, changed);
    }

    public void setDailyLevel(int level) {
        // Saving happens only on a real change; an unchanged level skips the preference write.
        if (level == dailyLevel) {
            return;
        }

        dailyLevel = level;
        saveKeywords();
    }

    public void setDepthUser(boolean depth) {
        if (deepUser == depth) {
            return;
        }

        deepUser = depth;
        saveKeywords();
    }

    public void checkPropAdId() {
        // The property is skipped while Adjust has no attribution id.
        String adjustId = OxAdjustEventTracker.getInstance().getAdidByAttribution();
        if (TextUtils.isEmpty(adjustId)) {
            return;
        }

        OxFirebaseEventTracker.getInstance().setUserProperty("adjust_id", adjustId);
        AdLog.debug("Setting Analytics User Property:adjust_id," + adjustId);
    }

    public void setPropLtAdValue(Context context, @NonNull String value) {
        FirebaseAnalytics.getInstance(context).setUserProperty("lt_ad_value", value);
    }

    public final void detectAdjust() {
        try {
            // Only the presence of the class is checked; refreshAttribution returns early when it
            // is absent.
            Class.forName("com.adjust.sdk.Adjust");
            adjustAvailable = true;
        } catch (ClassNotFoundException e) {
            adjustAvailable = false;
            AdLog.debug("Adjust sdk not included");
        }
    }

    public final void loadSavedKeywords(SharedPreferences prefs) {
        String keywordsJson = prefs.getString("keywords_json", null);
        if (TextUtils.isEmpty(keywordsJson)) {
            return;
        }

        AdLog.debug("Applovin Keywords Initialize:" + keywordsJson);
        try {
            // A key missing from the JSON leaves the current field value; malformed JSON is logged
            // and all fields stay as they were.
            JSONObject obj = new JSONObject(keywordsJson);
            if (obj.has("channel")) {
                channel = obj.getString("channel");
            }
            if (obj.has("campaign")) {
                campaign = obj.getString("campaign");
            }
            if (obj.has("daily_level")) {
                dailyLevel = obj.getInt("daily_level");
            }
            if (obj.has("deep_user")) {
                deepUser = obj.getBoolean("deep_user");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public final String sanitizeKeyword(String str) {
        // Null and empty input is returned unchanged. Each character other than an ASCII letter or
        // digit becomes an underscore and the length is kept, e.g. "ab-c 1" becomes "ab_c_1".
        if (TextUtils.isEmpty(str)) {
            return str;
        }
        char[] buffer = new char[str.length()];
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            if ((ch >= 'a') && (ch <= 'z')) {
                buffer[i] = ch;
            } else if ((ch >= 'A') && (ch <= 'Z')) {
                buffer[i] = ch;
            } else if ((ch >= '0') && (ch <= '9')) {
                buffer[i] = ch;
            } else {
                buffer[i] = '_';
            }
        }
        return new String(buffer);
    }

    /**
     * 如果检测到跨天，重置dailyLevel
     *
     * @param context context
     * @return 是否跨天
     */
    public final boolean resetDailyLevelIfNewDay(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("PrilaRen_keywords_and_user_properties", Context.MODE_PRIVATE);
        long lastTs = prefs.getLong("last_load_timestamp", 0);
        // Whole days since the epoch in UTC: 1,700,000,000,000 ms gives 1,700,000,000 s, then
        // 28,333,333 min, then 472,222 h, then day 19,675. Two times in the same UTC day give the
        // same value.
        long currentTs = System.currentTimeMillis() / 1000 / 60 / 60 / 24;
        // When nothing is stored, the default 0 never equals the current day, so the first call
        // always resets and returns true.
        if (lastTs == currentTs) {
            return false;
        }

        setDailyLevel(0);
        prefs.edit().putLong("last_load_timestamp", currentTs).apply();
        return true;
    }

    public final void refreshAttribution() {
        if (!adjustAvailable) {
            return;
        }

        String newChannel = null;
        String newCampaign = null;
        String uacUrl = OxRemoteConfigHelper.getUacCampaign();
        // A remote UAC value that is set and differs from the default sentinel wins, with channel
        // "google"; otherwise Adjust network and campaign are used when either is non-empty.
        if (!TextUtils.isEmpty(uacUrl) && !TextUtils.equals(uacUrl, DEFAULT_UAC_CAMPAIGN)) {
            newChannel = "google";
            newCampaign = uacUrl;
        } else {
            if (!TextUtils.isEmpty(OxAdjustEventTracker.getInstance().getNetworkByAttribution())
                    || !TextUtils.isEmpty(OxAdjustEventTracker.getInstance().getCampaignByAttribution())) {
                newChannel = OxAdjustEventTracker.getInstance().getNetworkByAttribution();
                newCampaign = OxAdjustEventTracker.getInstance().getCampaignByAttribution();
            }
        }

        // Empty values are compared as "unknown", so an unchanged attribution causes no preference
        // write.
        if (TextUtils.equals(orUnknown(newChannel), channel)
                && TextUtils.equals(orUnknown(newCampaign), campaign)) {
            return;
        }

        channel = orUnknown(newChannel);
        campaign = orUnknown(newCampaign);
        saveKeywords();
    }

    public final String orUnknown(String str) {
        return TextUtils.isEmpty(str) ? "unknown" : str;
    }

    public final void saveKeywords() {
        final Context context = AdSdkConfig.context;
        // Without a context nothing is written, and the changes stay in memory only.
        if (context == null) {
            return;
        }

        try {
            JSONObject obj = new JSONObject();
            obj.put("channel", channel);
            obj.put("campaign", campaign);
            obj.put("daily_level", dailyLevel);
            obj.put("deep_user", deepUser);
            String val = obj.toString();
            SharedPreferences prefs =
                    context.getSharedPreferences("PrilaRen_keywords_and_user_properties", Context.MODE_PRIVATE);
            prefs.edit().putString("keywords_json", val).apply();
            AdLog.debug("Applovin Keywords Changing:" + val);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Keyword type bits: 4 -> 101 (daily level), 8 -> 102 (deep user), 32 -> 103 (new user), 16 -> 104 (ltv tier)
    public final List buildKeywords(Context context, boolean dailyLevelChanged) {
        // Entries are added straight to the list that remote config returns. Example: medium 0.5,
        // high 2.0 and ltv 1.0 add "104:2"; if medium is not below high, no LTV entry is added.
        List keywords = OxRemoteConfigHelper.getKeywords();

        if (isKeywordTypeAllowed(4)) {
            String dailyStatusName = "unknown";
            switch (dailyLevel) {
                case 0:
                    dailyStatusName = dailyLevelChanged ? "1" : "0";
                    break;
                case 1:
                    dailyStatusName = "1";
                    break;
                case 2:
                    dailyStatusName = "2";
                    break;
            }
            keywords.add("101:" + dailyStatusName);
        }
        if (deepUser && isKeywordTypeAllowed(8)) {
            keywords.add("102:1");
        }
        if (isKeywordTypeAllowed(32)) {
            if (isNewUser()) {
                keywords.add("103:1");
            }
        }
        if (isKeywordTypeAllowed(16)) {
            String ltvStatus = null;
            double ltv = LtvCalculator.getLtv();
            double mediumLtv = OxRemoteConfigHelper.getAdLtvMedium();
            double highLtv = OxRemoteConfigHelper.getAdLtvHigh();
            if (mediumLtv >= highLtv) {
                AdLog.error("High ltv should be bigger than medium ltv");
            } else {
                if (ltv < mediumLtv) {
                    ltvStatus = "104:1";
                } else if (ltv < highLtv) {
                    ltvStatus = "104:2";
                } else {
                    ltvStatus = "104:3";
                }
                keywords.add(ltvStatus);
            }
        }

        AdLog.debug("ApplovinKeywords:" + keywords);
        return keywords;
    }

    public final boolean isKeywordTypeAllowed(int keywordType) {
        // The type counts as allowed only when all of its bits are set, e.g. a mask of 20 allows 4
        // and 16 but not 8 or 32.
        return (OxRemoteConfigHelper.getAllowedKeywordType() & keywordType) == keywordType;
    }

    public final boolean isNewUser() {
        int code = AdEventDispatcher.INSTANCE.getEventCode();
        // A negative event code never counts as new; otherwise a code up to and including the
        // remote day limit counts as new.
        if (code < 0) {
            return false;
        }

        return code <= OxRemoteConfigHelper.getDaysOfNewUser();
    }
}
