/*
 * Holds keyword state (channel, campaign, a daily level and a deep-user flag) in memory and as one
 * JSON string in a private SharedPreferences file, and turns that state into keyword strings for
 * MAX ad requests. Until initialize runs, adjustSdkPresent stays false and the stored values are
 * not loaded. getKeywordsFor refreshes the campaign from remote config or Adjust, resets the daily
 * level on a new UTC day, and appends coded keywords to the remote-config list, each gated by a
 * bit in a remote-config mask. The setters and updateCampaign persist changes through
 * saveKeywords, which rewrites the whole JSON. The Adjust ID and an LTV value are also pushed to
 * Firebase Analytics as user properties.
 */
package com.adsdk.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.adsdk.android.ads.config.AdSdkConfig;
import com.adsdk.android.ads.config.Mediation;
import com.adsdk.android.ads.util.OxRemoteConfigHelper;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class KeywordManager {

    /**
     * Declared volatile so that the unsynchronized first check in getInstance sees a fully
     * constructed instance published by another thread.
     */
    public static volatile KeywordManager instance;

    public static KeywordManager getInstance() {
        if (instance != null) return instance;
        synchronized (KeywordManager.class) {
            if (instance == null) {
                instance = new KeywordManager();
            }
        }
        return instance;
    }

    /**
     * Set at the end of initialize, after which later calls return at once, so the preferences are
     * read only once per instance.
     */
    public boolean initialized;
    public boolean adjustSdkPresent = false;

    public String channel = null;
    public String campaign = null;
    public boolean deepUser = false;

    /**
     * Values 0, 1 and 2 map to their own keyword values; any other number becomes "unknown" in
     * buildKeywords.
     */
    public int dailyLevel = 0;

    public void initialize(Context context) {
        if (initialized) {
            return;
        }
        // resetDailyIfNewDay and saveKeywords use the same file name, and changing it in only one
        // place would split the stored state.
        SharedPreferences sharedPreferences = context.getSharedPreferences("PrilaRen_keywords_and_user_properties",
                Context.MODE_PRIVATE);
        checkAdjustSdk();
        loadKeywords(sharedPreferences);
        initialized = true;
    }

    /**
     * Returns the channel with every character that is not an ASCII letter or digit replaced by
     * '_'; null stays null.
     */
    public String getChannel() {
        return sanitize(channel);
    }

    public String getCampaign() {
        return sanitize(campaign);
    }

    /**
     * Builds the keyword list for MAX; returns null for other mediations or when no context is set.
     */
    public List<String> getKeywordsFor(Mediation mediation) {

        Context context = AdSdkConfig.context;
        if (context == null) return null;

        if (mediation != Mediation.MAX) {
            return null;
        }
        updateCampaign();
        // Runs before buildKeywords so that a new day has already zeroed dailyLevel; its result
        // lets level 0 produce "101:1" on the first request of the day.
        boolean firstOfDay = resetDailyIfNewDay(context);
        return buildKeywords(context, firstOfDay);
    }

    /**
     * Stores the daily level and persists the keywords when it changes.
     */
    public void setDailyLevel(int dailyLevel) {
        // Skipping equal values avoids rewriting preferences; for example, resetDailyIfNewDay
        // setting 0 when the level is already 0 writes nothing.
        if (dailyLevel == this.dailyLevel) {
            return;
        }
        this.dailyLevel = dailyLevel;
        saveKeywords();
    }

    /**
     * Stores the deep user flag and persists the keywords when it changes.
     */
    public void setDeepUser(boolean deepUser) {
        if (this.deepUser == deepUser) {
            return;
        }
        this.deepUser = deepUser;
        saveKeywords();
    }

    /**
     * The Adjust ID is only forwarded when the Adjust class was found, the ID is non-empty and a
     * context is set; any unmet condition returns silently.
     */
    public void sendAdjustId() {
        if (!adjustSdkPresent) {
            return;
        }
        String adid = AdjustBridge.getInstance().getAdid();
        if (TextUtils.isEmpty(adid)) {
            return;
        }
        Context context = AdSdkConfig.context;
        if (context == null) {
            return;
        }
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        setAdjustIdProperty(adid, firebaseAnalytics);
    }

    /**
     * The currency argument is written as-is as the "lt_ad_value" user property.
     */
    public void setLtvUserProperty(Context context, String currency) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.setUserProperty("lt_ad_value", currency);
    }

    /**
     * Probes for the Adjust class by name so that the Adjust SDK stays optional; if it is absent,
     * the flag is set false and the absence is logged.
     */
    public final void checkAdjustSdk() {
        try {
            Class.forName("com.adjust.sdk.Adjust");
            adjustSdkPresent = true;
        } catch (ClassNotFoundException e) {
            adjustSdkPresent = false;
            Logger.log("Adjust sdk not included");
        }
    }

    /**
     * Missing keys leave the current fields unchanged. Malformed JSON or a wrong value type is
     * caught after any earlier fields have been assigned, so a partial load is possible.
     */
    public final void loadKeywords(SharedPreferences sharedPreferences) {
        String keywordsJson = sharedPreferences.getString("keywords_json", null);
        if (TextUtils.isEmpty(keywordsJson)) {
            return;
        }

        Logger.log("Applovin Keywords Initialize:" + keywordsJson);

        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(keywordsJson);

            if (jsonObject.has("channel")) {
                this.channel = jsonObject.getString("channel");
            }
            if (jsonObject.has("campaign")) {
                this.campaign = jsonObject.getString("campaign");
            }
            if (jsonObject.has("daily_level")) {
                this.dailyLevel = jsonObject.getInt("daily_level");
            }
            if (jsonObject.has("deep_user")) {
                this.deepUser = jsonObject.getBoolean("deep_user");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces every character that is not an ASCII letter or digit with '_'.
     */
    public final String sanitize(String t) {
        // Null and empty input is returned unchanged, and the output always has the input's
        // length. Example: "my-camp 1" becomes "my_camp_1", and accented letters are replaced too,
        // since only ASCII ranges are kept.
        if (TextUtils.isEmpty(t)) {
            return t;
        }
        char[] chs = new char[t.length()];
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if (c >= 'a' && c <= 'z') {
                chs[i] = c;
                continue;
            }
            if (c >= 'A' && c <= 'Z') {
                chs[i] = c;
                continue;
            }
            if (c >= '0' && c <= '9') {
                chs[i] = c;
                continue;
            }
            chs[i] = '_';
        }
        return new String(chs);
    }

    public final boolean resetDailyIfNewDay(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("PrilaRen_keywords_and_user_properties",
                Context.MODE_PRIVATE);
        // Day numbers are whole days since the Unix epoch, so a new day starts at UTC midnight.
        // The default of 0 never equals a current day number, so the very first call returns true.
        long lastTimestamp = sharedPreferences.getLong("last_load_timestamp", 0);
        long currentTimestamp = (System.currentTimeMillis() / 1000 / 60 / 60 / 24);
        if (lastTimestamp == currentTimestamp) {
            return false;
        }
        setDailyLevel(0);
        // The new day number is stored only after the reset, so a second call on the same day
        // returns false.
        sharedPreferences.edit().putLong("last_load_timestamp", currentTimestamp).apply();
        return true;
    }

    /**
     * A remote-config UAC campaign other than "default_campaign" wins, with channel "google".
     * Otherwise Adjust's network and campaign are used if either is non-empty, and failing that
     * both become "unknown". Example: UAC "default_campaign", network "Organic" and an empty
     * campaign give "Organic" and "unknown".
     */
    public final void updateCampaign() {
        if (!adjustSdkPresent) {
            return;
        }
        String adjustChannel = null;
        String adjustCampaign = null;
        String uacCampaign = OxRemoteConfigHelper.getUacCampaign();
        String defaultCampaign = "default_campaign";
        if (!TextUtils.isEmpty(uacCampaign) && !TextUtils.equals(uacCampaign,
                defaultCampaign)) {
            adjustChannel = "google";
            adjustCampaign = uacCampaign;
        } else if (!TextUtils.isEmpty(AdjustBridge.getInstance().getNetwork()) || !TextUtils.isEmpty(AdjustBridge.getInstance().getCampaign())) {
            adjustChannel = AdjustBridge.getInstance().getNetwork();
            adjustCampaign = AdjustBridge.getInstance().getCampaign();
        }
        // Compares the normalized values, so an unchanged attribution does not rewrite preferences
        // on every keyword request.
        if (TextUtils.equals(orUnknown(adjustChannel), this.channel) && TextUtils.equals(orUnknown(adjustCampaign), this.campaign)) {
            return;
        }
        this.channel = orUnknown(adjustChannel);
        this.campaign = orUnknown(adjustCampaign);
        saveKeywords();
    }

    public final String orUnknown(String s) {
        if (TextUtils.isEmpty(s)) {
            return "unknown";
        }
        return s;
    }

    /**
     * Writes all four values together; without a context it returns without persisting, and
     * changes stay only in memory. JSONObject.put drops a key whose value is null, so a null
     * channel or campaign is simply absent when loadKeywords reads the JSON back.
     */
    public final void saveKeywords() {
        Context context = AdSdkConfig.context;
        if (context == null) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("channel", this.channel);
            jsonObject.put("campaign", this.campaign);
            jsonObject.put("daily_level", this.dailyLevel);
            jsonObject.put("deep_user", this.deepUser);

            String keywordsJson = jsonObject.toString();

            SharedPreferences sharedPreferences = context.getSharedPreferences("PrilaRen_keywords_and_user_properties",
                    Context.MODE_PRIVATE);
            sharedPreferences.edit().putString("keywords_json", keywordsJson).apply();

            Logger.log("Applovin Keywords Changing:" + keywordsJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * newUser receives the first-of-day flag from getKeywordsFor. The codes are 101 for daily
     * level, 102 for deep user, 103 for new user and 104 for the LTV bucket, appended in that
     * order after the remote-config keywords.
     */
    public final List<String> buildKeywords(Context context, boolean newUser) {
        List<String> keywords = OxRemoteConfigHelper.getKeywords();

        // Allowed keyword type flags: 4 daily level, 8 deep user, 32 new user, 16 ltv
        if (isKeywordTypeAllowed(4)) {
            String level;
            switch (this.dailyLevel) {
                case 0:
                    // Level 0 reports "1" on the first build of a day, right after
                    // resetDailyIfNewDay has zeroed it, and "0" on later builds.
                    level = newUser ? "1" : "0";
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

        if (this.deepUser && isKeywordTypeAllowed(8)) {
            keywords.add("102:1");
        }

        if (isKeywordTypeAllowed(32) && isNewUser()) {
            keywords.add("103:1");
        }

        if (isKeywordTypeAllowed(16)) {

            double ltv = AdLtvUtil.getLtv();
            double medium = OxRemoteConfigHelper.getAdLtvMedium();
            double high = OxRemoteConfigHelper.getAdLtvHigh();

            // LTV is bucketed against two remote-config thresholds. With medium 0.5 and high 2.0,
            // an LTV of 0.3 gives "104:1", 1.0 gives "104:2" and 2.0 gives "104:3". When medium is
            // not below high, the LTV keyword is left out.
            if (medium >= high) {
                Logger.error("High ltv should be bigger than medium ltv");
            } else {
                String s;
                if (ltv < medium) {
                    s = "104:1";
                } else if (ltv < high) {
                    s = "104:2";
                } else {
                    s = "104:3";
                }
                keywords.add(s);
            }
        }

        Logger.log("ApplovinKeywords:" + keywords);
        return keywords;
    }

    /**
     * Checks one bit of the remote-config mask. Example: a mask of 20 (16 + 4) allows flags 4 and
     * 16 but not 8 or 32.
     */
    public final boolean isKeywordTypeAllowed(int flag) {
        int allowedKeywordType = OxRemoteConfigHelper.getAllowedKeywordType();
        return (allowedKeywordType & flag) == flag;
    }

    public final boolean isNewUser() {
        int status = EventTracker.INSTANCE.getStatus();
        // A negative tracker status never counts as new; otherwise a status up to and including
        // the remote-config day count is new, for example 3 with a limit of 7.
        if (status < 0) {
            return false;
        }
        int daysOfNewUser = OxRemoteConfigHelper.getDaysOfNewUser();
        return status <= daysOfNewUser;
    }

    public final void setAdjustIdProperty(String adid, FirebaseAnalytics firebaseAnalytics) {
        // Empty IDs are skipped, so the property is never set to a blank value.
        if (TextUtils.isEmpty(adid)) {
            return;
        }
        firebaseAnalytics.setUserProperty("adjust_id", adid);
    }

}
