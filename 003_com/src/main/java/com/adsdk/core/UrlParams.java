/*
 * Holds six string values read from a map, with getters and a toString for logging.
 */
package com.adsdk.core;

import java.util.Map;

public class UrlParams {

	public String campaign;
	public String channel;
	public String bannerDays;
	public String bannerLevel;
	public String interDays;
	public String interLevel;

	public static UrlParams fromMap(Map m) {
		UrlParams entity = new UrlParams();
		// A null map gives an object with every field null; missing keys also leave their fields
		// null.
		if (m == null) {
			return entity;
		}
		// Each value is cast to String, so a non-String value throws ClassCastException; keys use
		// snake_case, such as banner_days filling bannerDays.
		entity.campaign = (String) m.get("campaign");
		entity.channel = (String) m.get("channel");
		entity.bannerDays = (String) m.get("banner_days");
		entity.bannerLevel = (String) m.get("banner_level");
		entity.interDays = (String) m.get("inter_days");
		entity.interLevel = (String) m.get("inter_level");
		return entity;
	}

	public String getCampaign() {
		return campaign;
	}

	public String getChannel() {
		return channel;
	}


	public String getBannerDays() {
		return bannerDays;
	}

	public String getBannerLevel() {
		return bannerLevel;
	}

	public String getInterDays() {
		return interDays;
	}

	public String getInterLevel() {
		return interLevel;
	}

    @Override
	public String toString() {
		return "UrlParamsBean{" +
				"cam='" + campaign + '\'' +
				"cha='" + channel + '\'' +
				", bDays='" + bannerDays + '\'' +
				", bLevel='" + bannerLevel + '\'' +
				", iDays='" + interDays + '\'' +
				", iLevel='" + interLevel + '\'' +
				'}';
	}
}
