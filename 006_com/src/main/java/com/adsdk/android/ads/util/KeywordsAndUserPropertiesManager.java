/*
 * Keeps the user facts behind AppLovin targeting keywords (acquisition channel and campaign,
 * today's ad level, a deep-user flag) and stores them as one JSON string in private
 * SharedPreferences. initialize loads that JSON once; configApplovinKeywords then refreshes
 * attribution, resets the daily level on the first load of each day and turns the state plus
 * remote-config thresholds into keyword strings such as "101:1". Each setter writes to preferences
 * only when the value actually changes. The class also pushes the Adjust id and lifetime ad value
 * to Firebase as user properties.
 */
package com.adsdk.android.ads.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.core.AdEventTracker;
import com.adsdk.core.LtvTracker;
import com.adsdk.core.AdLog;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.OxAdjustEventTracker;
import com.adsdk.android.ads.events.OxFirebaseEventTracker;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class KeywordsAndUserPropertiesManager {
	/**
	 * UAC campaign value treated as "no campaign", so attribution falls back to Adjust.
	 */
	public static final String DEFAULT_UAC_CAMPAIGN = "default_campaign";

	private static final String SP_NAME = "PrilaRen_keywords_and_user_properties";
	private static final String SP_KEY_KEYWORDS_JSON = "keywords_json";
	/**
	 * Holds a day index since the epoch, not a millisecond time, under this key.
	 */
	private static final String SP_KEY_LAST_LOAD_TIMESTAMP = "last_load_timestamp";

	/**
	 * Lazily created singleton; volatile pairs with the double-checked lock in getInstance.
	 */
	public volatile static KeywordsAndUserPropertiesManager instance;

	public boolean initialized;

	// acquisition info for appLovin keywords
	public String channel = null;
	public String campaign = null;

	// daily level for appLovin keywords
	public int dailyLevel = 0;

	// deep user flag for appLovin keywords
	public boolean deepUser = false;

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
		// Repeat calls are ignored, so values already in memory are not overwritten by stored
		// ones.
		if(initialized) {
			return;
		}

		SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		loadFromPreferences(sp);
		initialized = true;
	}

	@Nullable
	public String getFormattedChannel() {
		return sanitize(channel);
	}

	@Nullable
	public String getFormattedCampaign() {
		return sanitize(campaign);
	}

	/**
	 * Returns null without a context or when the mediation platform is not 0, otherwise the
	 * keyword list. Attribution is refreshed before the day check, and the day check runs before
	 * building, so a new day's reset of dailyLevel is seen by buildApplovinKeywords.
	 */
	public List<String> configApplovinKeywords() {
		Context context = OxAdSdkManager.getInstance().getContext();
		if(context == null) {
			return null;
		}

		int mediationPlatform = OxAdSdkManager.getInstance().getMediationPlatform(context);
		if(mediationPlatform != 0) {
			return null;
		}

		updateAttribution();

		boolean isNewDay = refreshLoadTimestamp(context);
		return buildApplovinKeywords(context, isNewDay);
	}

	public void setDailyLevel(int dailyLevel) {
		if(dailyLevel == this.dailyLevel) {
			return;
		}

		this.dailyLevel = dailyLevel;
		persistKeywords();
	}

	public void setDepthUser(boolean deepUser) {
		if(this.deepUser == deepUser) {
			return;
		}

		this.deepUser = deepUser;
		persistKeywords();
	}

	public void checkPropAdId() {
		String adid = OxAdjustEventTracker.getInstance().getAdidByAttribution();

		if (TextUtils.isEmpty(adid)) {
			return;
		}

		OxFirebaseEventTracker.getInstance().setUserProperty("adjust_id", adid);
		AdLog.logDebugOptional("Setting Analytics User Property:adjust_id," + adid);
	}

	public void setPropLtAdValue(@NonNull String ltvValue) {
		OxFirebaseEventTracker.getInstance().setUserProperty("lt_ad_value", ltvValue);
		AdLog.logDebugOptional("Setting Analytics User Property:lt_ad_value," + ltvValue);
	}

	/**
	 * Only keys present in the JSON overwrite fields; if parsing fails part way, fields read
	 * before the error keep their new values.
	 */
	public final void loadFromPreferences(SharedPreferences sharedPreferences) {
		String keywordsJson = sharedPreferences.getString(SP_KEY_KEYWORDS_JSON, null);
		if (!TextUtils.isEmpty(keywordsJson)) {
			AdLog.logDebugOptional("Applovin Keywords Initialize:" + keywordsJson);
			try {
				JSONObject jsonObject = new JSONObject(keywordsJson);
				if (jsonObject.has("channel")) {
					channel = jsonObject.getString("channel");
				}
				if (jsonObject.has("campaign")) {
					campaign = jsonObject.getString("campaign");
				}
				if (jsonObject.has("daily_level")) {
					dailyLevel = jsonObject.getInt("daily_level");
				}
				if (jsonObject.has("deep_user")) {
					deepUser = jsonObject.getBoolean("deep_user");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 除字母数字下划线外的字符替换成下划线
	 */
	public final String sanitize(String src) {
		// Null and empty input are returned unchanged; otherwise the length is kept and every char
		// outside ASCII letters and digits becomes '_', so "Ads-Net 2" becomes "Ads_Net_2".
		if (TextUtils.isEmpty(src)) {
			return src;
		}

		char[] out = new char[src.length()];
		for (int i = 0; i < src.length(); i++) {
			char ch = src.charAt(i);
			if (ch >= 'a' && ch <= 'z') {
				out[i] = ch;
			} else if (ch >= 'A' && ch <= 'Z') {
				out[i] = ch;
			} else if (ch >= '0' && ch <= '9') {
				out[i] = ch;
			} else {
				out[i] = '_';
			}
		}

		return new String(out);
	}

	public final boolean refreshLoadTimestamp(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		long lastLoadTimestamp = sharedPreferences.getLong(SP_KEY_LAST_LOAD_TIMESTAMP, 0);
		// Whole UTC days since the epoch: 172,800,000 ms gives 2. A stored 0 never matches the
		// current day, so the first call ever counts as a new day.
		long day = (System.currentTimeMillis() / 1000 / 60 / 60 / 24);
		if (lastLoadTimestamp == day) {
			return false;
		}

		// The daily level need to reset at first ad load every day.
		setDailyLevel(0);
		sharedPreferences.edit().putLong(SP_KEY_LAST_LOAD_TIMESTAMP, day).apply();
		return true;
	}

	public final void updateAttribution() {
		String channel = null;
		String campaign = null;

		// utm_campaign of UAC.
		String utmCampaign = OxRemoteConfigHelper.getUacCampaign();

		// A UAC campaign other than the default wins and is reported as channel "google";
		// otherwise Adjust's network and campaign are used if either is set; else both stay null
		// and become "unknown".
		if (!TextUtils.isEmpty(utmCampaign) && !TextUtils.equals(utmCampaign, DEFAULT_UAC_CAMPAIGN)) {
			channel = "google";
			campaign = utmCampaign;
		} else if (!TextUtils.isEmpty(OxAdjustEventTracker.getInstance().getNetworkByAttribution()) ||
				!TextUtils.isEmpty(OxAdjustEventTracker.getInstance().getCampaignByAttribution())) {
			channel = OxAdjustEventTracker.getInstance().getNetworkByAttribution();
			campaign = OxAdjustEventTracker.getInstance().getCampaignByAttribution();
		}

		// Compares after mapping empties to "unknown", so an unchanged result skips the write.
		if (TextUtils.equals(valueOrUnknown(channel), this.channel)
				&& TextUtils.equals(valueOrUnknown(campaign), this.campaign)) {
			return;
		}

		this.channel = valueOrUnknown(channel);
		this.campaign = valueOrUnknown(campaign);

		persistKeywords();
	}

	public final String valueOrUnknown(String value) {
		if (TextUtils.isEmpty(value)) {
			return "unknown";
		} else {
			return value;
		}
	}

	public final void persistKeywords() {
		Context context = OxAdSdkManager.getInstance().getContext();
		if(context == null) {
			return;
		}

		try {
			JSONObject keywordsJsonObject = new JSONObject();
			// org.json drops a key whose value is null, so a null channel or campaign is left out
			// and loadFromPreferences later keeps whatever the field holds.
			keywordsJsonObject.put("channel", channel);
			keywordsJsonObject.put("campaign", campaign);
			keywordsJsonObject.put("daily_level", dailyLevel);
			keywordsJsonObject.put("deep_user", deepUser);

			String keywordsJson = keywordsJsonObject.toString();
			SharedPreferences sharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
			sharedPreferences.edit().putString(SP_KEY_KEYWORDS_JSON, keywordsJson).apply();
			AdLog.logDebugOptional("Applovin Keywords Changing:" + keywordsJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public final List buildApplovinKeywords(Context context, boolean isNewDay) {
		// Keywords are appended to the list returned here, so that list must accept add.
		List keywords = OxRemoteConfigHelper.getKeywords();

		// keyword type flags: 4 = daily level, 8 = deep user, 32 = new user, 16 = ltv
		if(isKeywordTypeAllowed(4)) {
			String adLevelStr = "unknown";
			// Level 0 maps to "1" on a new day and "0" otherwise, 1 and 2 map to themselves, and
			// any other level gives "unknown". Because refreshLoadTimestamp zeroes the level on a
			// new day, a new day always yields "101:1".
			switch (dailyLevel) {
				case 0:
					if(isNewDay){
						adLevelStr = "1";
					}
					else {
						adLevelStr = "0";
					}
					break;
				case 1:
					adLevelStr = "1";
					break;
				case 2:
					adLevelStr = "2";
					break;
			}
			keywords.add("101:" + adLevelStr);
		}

		if(deepUser && isKeywordTypeAllowed(8)) {
			keywords.add("102" + ":1");
		}

		if (isKeywordTypeAllowed(32) && isNewUser()) {
			keywords.add("103" + ":1");
		}

		if (isKeywordTypeAllowed(16)) {
			double ltv = LtvTracker.getLtv();
			double mediumAdLtv = OxRemoteConfigHelper.getAdLtvMedium();
			double highAdLtv = OxRemoteConfigHelper.getAdLtvHigh();
			// Tiers need medium below high; with medium 0.5 and high 2.0, an LTV of 0.3 gives
			// "104:1", 1.0 gives "104:2" and 2.0 gives "104:3". Otherwise the LTV keyword is
			// skipped.
			if(mediumAdLtv >= highAdLtv) {
				AdLog.logError("High ltv should be bigger than medium ltv");
			} else {
				String ltvStr;
				if (ltv < mediumAdLtv) {
					ltvStr = "104" + ":1";
				} else if (ltv < highAdLtv) {
					ltvStr = "104" + ":2";
				} else {
					ltvStr = "104" + ":3";
				}
				keywords.add(ltvStr);
			}
		}

		AdLog.logDebugOptional("ApplovinKeywords:" + keywords);
		return keywords;
	}

	public final boolean isKeywordTypeAllowed(int targetType) {
		int keywordTypeFlag = OxRemoteConfigHelper.getAllowedKeywordType();
		// All bits of targetType must be set: a flag of 20 (16 + 4) allows types 4 and 16 but not
		// 8.
		if((keywordTypeFlag & targetType) == targetType){
			return true;
		}
		else {
			return false;
		}
	}

	public final boolean isNewUser() {
		int day = AdEventTracker.getDayCountSinceInstall();
		if (day < 0) {
			return false;
		}

		// The limit is inclusive: with 3 days configured, days 0 through 3 count as new, and a
		// negative day count never does.
		if(day > OxRemoteConfigHelper.getDaysOfNewUser()) {
			return false;
		}

		return true;
	}
}
