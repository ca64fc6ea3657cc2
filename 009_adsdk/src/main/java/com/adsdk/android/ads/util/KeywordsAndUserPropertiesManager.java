/*
 * Holds the channel, campaign, daily level and deep-user flag in one shared instance, persists
 * them as a single JSON string in shared preferences, and turns them into the keyword list passed
 * to the mediation platform. initialize must run once to load saved values before the fields are
 * read. Each setter and refreshAttribution writes the whole JSON back through saveKeywords, but
 * only when a value really changes. configApplovinKeywords is the main path: it returns null
 * unless the platform is "max", refreshes channel and campaign, resets the daily level once per
 * day, then builds keywords gated by a remote bitmask.
 */
package com.adsdk.android.ads.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.core.AdEventTracker;
import com.adsdk.core.AdLtvTracker;
import com.adsdk.core.Logger;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.config.adconfig.OxAdConfigManager;
import com.adsdk.android.ads.events.OxAdjustEventTracker;
import com.adsdk.android.ads.events.OxFirebaseEventTracker;

import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the Applovin keywords (channel, campaign, daily level, deep user) in shared preferences
 * and sets related analytics user properties.
 */
public class KeywordsAndUserPropertiesManager {
    /**
     * Double-checked lazy singleton; volatile makes the fully built instance visible to other
     * threads.
     */
    public static volatile KeywordsAndUserPropertiesManager instance;

    /**
     * A remote config value that refreshAttribution treats the same as having no campaign.
     */
    public static final String DEFAULT_UAC_CAMPAIGN = "default_campaign";

    /**
     * Set after the first load so later initialize calls do not overwrite in-memory values with
     * stored ones.
     */
    public boolean initialized;
    public String channel = null;
    public String campaign = null;
    public boolean deepUser = false;
    /**
     * Levels 0, 1 and 2 map to keyword levels; any other value becomes "unknown" in buildKeywords.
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
        if (initialized) {
            return;
        }
        // resetDailyLevelIfNeeded and saveKeywords use the same preferences file, so its name must
        // stay identical in all three places.
        loadFromPreferences(context.getSharedPreferences("PrilaRen_keywords_and_user_properties", Context.MODE_PRIVATE));
        initialized = true;
    }

    @Nullable
    public String getFormattedChannel() {
        return sanitizeKey(channel);
    }

    @Nullable
    public String getFormattedCampaign() {
        return sanitizeKey(campaign);
    }

    public List<String> configApplovinKeywords() {
        Context context = OxAdSdkManager.getInstance().getContext();
        if (context == null) {
            return null;
        }

        // Keywords apply only to the "max" mediation platform; any other platform, or no SDK
        // context, returns null rather than an empty list.
        if (!Objects.equals(OxAdSdkManager.getInstance().getMediationPlatform(context), "max")) {
            return null;
        }
        // update source
        refreshAttribution();
        // Attribution is refreshed first so the keywords use the latest channel and campaign; the
        // reset flag then selects level "1" when the daily level is 0.
        boolean resetDailyLevel = resetDailyLevelIfNeeded(context);
        return buildKeywords(context, resetDailyLevel);
    }

    public void setDailyLevel(int newValue) {
        // An unchanged value skips the preferences write.
        if (newValue == dailyLevel) {
            return;
        }
        dailyLevel = newValue;
        saveKeywords();
    }

    public void setDepthUser(boolean deepUser) {
        if (this.deepUser == deepUser) {
            return;
        }
        this.deepUser = deepUser;
        saveKeywords();
    }

    /**
     * get adjust id and set to user property of firebase
     */
    public void checkPropAdId() {
        String adjustId = OxAdjustEventTracker.getInstance().getAdidByAttribution();
        // Nothing is set until the attribution tracker has an id.
        if (TextUtils.isEmpty(adjustId)) {
            return;
        }
        OxFirebaseEventTracker.getInstance().setUserProperty("adjust_id", adjustId);
        Logger.debug("Setting Analytics User Property:adjust_id," + adjustId);
    }

    /**
     * set user property of firebase about lt_ad_value
     */
    public void setPropLtAdValue(@NonNull String value) {
        OxFirebaseEventTracker.getInstance().setUserProperty("lt_ad_value", value);
        Logger.debug("Setting Analytics User Property:lt_ad_value," + value);
    }

    public final void loadFromPreferences(SharedPreferences preferences) {
        String keywordsJson = preferences.getString("keywords_json", null);
        // With no saved JSON, the field defaults stay in place.
        if (TextUtils.isEmpty(keywordsJson)) {
            return;
        }
        Logger.debug("Applovin Keywords Initialize:" + keywordsJson);
        try {
            JSONObject json = new JSONObject(keywordsJson);
            // Keys absent from the JSON keep their current values; a JSONException from a wrongly
            // typed value stops reading, keeping only the keys read before it.
            if (json.has("channel")) {
                channel = json.getString("channel");
            }
            if (json.has("campaign")) {
                campaign = json.getString("campaign");
            }

            if (json.has("daily_level")) {
                dailyLevel = json.getInt("daily_level");
            }

            if (json.has("deep_user")) {
                deepUser = json.getBoolean("deep_user");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * remove the invalid chars contained in keyword, only letters, digits and underline(_) are allowed.
     */
    public final String sanitizeKey(String key) {
        if (TextUtils.isEmpty(key)) {
            return key;
        }
        // The output keeps the input length: each character outside ASCII letters and digits,
        // including non-ASCII letters, becomes '_', so "my-camp 1" becomes "my_camp_1".
        char[] keyChars = new char[key.length()];
        for (int i = 0; i < key.length(); ++i) {
            char c = key.charAt(i);
            if (c >= 'a' && c <= 'z') {
                keyChars[i] = c;
            } else if (c >= 'A' && c <= 'Z') {
                keyChars[i] = c;
            } else if (c >= '0' && c <= '9') {
                keyChars[i] = c;
            } else {
                keyChars[i] = '_';
            }
        }
        return new String(keyChars);
    }

    public final boolean resetDailyLevelIfNeeded(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("PrilaRen_keywords_and_user_properties", Context.MODE_PRIVATE);
        long lastLoadTime = preferences.getLong("last_load_timestamp", 0);
        // Days since the epoch in UTC by integer division; the stored default 0 never matches, so
        // the first call ever resets, and so does the first call of each new UTC day.
        long now = System.currentTimeMillis() / 1000 / 60 / 60 / 24;
        if (lastLoadTime == now) {
            return false;
        }
        // setDailyLevel saves only if the level was not already 0, but the timestamp is written
        // every time.
        setDailyLevel(0);
        preferences.edit().putLong("last_load_timestamp", now).apply();
        return true;
    }

    /**
     * 1. If uac_campaign is valid, uac_campaign is used as the new campaign and channel is "google".
     * 2. If uac_campaign is invalid, adjust attribution is used to calculate campaign and channel.
     */
    public final void refreshAttribution() {
        String tempChannel = null;
        String tempCampaign = null;

        String uacCampaign = OxRemoteConfigHelper.getUacCampaign();
        // A remote uac campaign other than the placeholder wins and fixes the channel to "google".
        if (!TextUtils.isEmpty(uacCampaign) && !TextUtils.equals(uacCampaign, DEFAULT_UAC_CAMPAIGN)) {
            tempChannel = "google";
            tempCampaign = uacCampaign;
        } else if (!TextUtils.isEmpty(OxAdjustEventTracker.getInstance().getNetworkByAttribution())
                || !TextUtils.isEmpty(OxAdjustEventTracker.getInstance().getCampaignByAttribution())) {
            // It is enough for either attribution field to be non-empty; the other may still be
            // empty and becomes "unknown" below.
            tempChannel = OxAdjustEventTracker.getInstance().getNetworkByAttribution();
            tempCampaign = OxAdjustEventTracker.getInstance().getCampaignByAttribution();
        }

        boolean changed = false;
        // The comparison uses the "unknown" fallback, so an attribution that is still empty after
        // an earlier save does not count as a change: a stored "unknown" against null compares
        // equal.
        if (!TextUtils.equals(orUnknown(tempChannel), channel)) {
            changed = true;
        }
        if (!TextUtils.equals(orUnknown(tempCampaign), campaign)) {
            changed = true;
        }
        if (!changed) {
            return;
        }

        // When neither source is available, both fields become "unknown".
        channel = orUnknown(tempChannel);
        campaign = orUnknown(tempCampaign);

        saveKeywords();
    }

    public final String orUnknown(String text) {
        return TextUtils.isEmpty(text) ? "unknown" : text;
    }

    public final void saveKeywords() {
        Context context = OxAdSdkManager.getInstance().getContext();
        // Without the SDK context the change stays in memory only and is not persisted.
        if (context == null) {
            return;
        }
        try {

            // All four fields are written together, so every save replaces the whole stored state;
            // a null channel or campaign is left out because JSONObject.put with null removes the
            // key.
            JSONObject json = new JSONObject();
            json.put("channel", channel);
            json.put("campaign", campaign);
            json.put("daily_level", dailyLevel);
            json.put("deep_user", deepUser);
            String keywordsJson = json.toString();
            context.getSharedPreferences("PrilaRen_keywords_and_user_properties", Context.MODE_PRIVATE)
                    .edit()
                    .putString("keywords_json", keywordsJson)
                    .apply();

            Logger.debug("Applovin Keywords Changing:" + keywordsJson);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the allowed daily level, deep user, new user and ltv keywords to the remote keywords.
     */
    public final List buildKeywords(Context context, boolean isScreenOff) {
        // Extra keywords are appended to the list from remote config, and that same list is
        // returned.
        List keywords = OxRemoteConfigHelper.getKeywords();

        // daily level keywords
        if (isKeywordTypeAllowed(4)) {

            String level;
            switch (dailyLevel) {
                case 0:
                    // For level 0, the isScreenOff flag, which configApplovinKeywords fills with
                    // the daily reset result, selects "1" instead of "0".
                    if (isScreenOff) {
                        level = "1";
                    } else {
                        level = "0";
                    }
                    break;
                case 1:
                    level = "1";
                    break;
                case 2:
                    level = "2";
                    break;
                default:
                    level = "unknown";
                    break;
            }
            keywords.add("101:" + level);
        }

        // deep user keywords
        if (deepUser && isKeywordTypeAllowed(8)) {
            keywords.add("102:1");
        }
        // new user keywords
        if (isKeywordTypeAllowed(32) &&
                isNewUser()) {
            keywords.add("103:1");
        }
        // ltv keywords
        if (isKeywordTypeAllowed(16)) {
            double ltv = AdLtvTracker.getLtv();
            final double adLtvMedium = OxRemoteConfigHelper.getAdLtvMedium();
            final double adLtvHigh = OxRemoteConfigHelper.getAdLtvHigh();
            // The tiers need medium below high; otherwise an error is logged and no ltv keyword is
            // added.
            if (adLtvMedium >= adLtvHigh) {
                Logger.error("High ltv should be bigger than medium ltv");
            } else {
                String ltvKeywords;
                // With medium 0.5 and high 2.0, an ltv of 0.3 gives "104:1", 1.0 gives "104:2" and
                // 2.0 gives "104:3".
                if (ltv < adLtvMedium) {
                    ltvKeywords = "104:1";
                } else if (ltv < adLtvHigh) {
                    ltvKeywords = "104:2";
                } else {
                    ltvKeywords = "104:3";
                }
                keywords.add(ltvKeywords);
            }
        }


        Logger.debug("ApplovinKeywords:" + keywords);
        return keywords;
    }

    public final boolean isKeywordTypeAllowed(int keywordsType) {
        // Every bit of keywordsType must be set in the remote mask: with mask 20 (16+4), types 4
        // and 16 pass while 8 and 32 do not.
        return (OxRemoteConfigHelper.getAllowedKeywordType() & keywordsType) == keywordsType;
    }

    public final boolean isNewUser() {
        int daysSinceInstall = AdEventTracker.getDaysSinceInstall();
        // A negative day count is treated as not new; day counts up to and including the
        // configured limit count as new.
        if (daysSinceInstall < 0) {
            return false;
        } else {
            return daysSinceInstall <= OxAdConfigManager.getInstance().getDaysOfNewUser();
        }
    }
}
