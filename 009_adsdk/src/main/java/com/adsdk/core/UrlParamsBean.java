/*
 * Holds six string parameters taken from a map. fromMap copies the values under the keys campaign,
 * channel, banner_days, banner_level, inter_days and inter_level into the fields. A null map or an
 * absent key leaves the field null, and a non-String value throws ClassCastException. toString
 * prints the fields under shortened labels.
 */
package com.adsdk.core;

import java.util.Map;

public class UrlParamsBean {

    public String campaign;   //广告系列名称
    public String channel;    // 渠道名称

    public String bannerDays;
    public String bannerLevel;
    public String interDays;
    public String interLevel;

 public static UrlParamsBean fromMap(Map urlParams) {
     UrlParamsBean urlParamsBean = new UrlParamsBean();
     if (urlParams == null) {
         return urlParamsBean;
     }
   urlParamsBean.campaign=(String) urlParams.get("campaign");
   urlParamsBean.channel=(String) urlParams.get("channel");
   urlParamsBean.bannerDays=(String) urlParams.get("banner_days");
   urlParamsBean.bannerLevel=(String) urlParams.get("banner_level");
   urlParamsBean.interDays=(String) urlParams.get("inter_days");
   urlParamsBean.interLevel=(String) urlParams.get("inter_level");
    return urlParamsBean;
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
        // The labels cam, cha, bDays, bLevel, iDays and iLevel follow the fields in declaration
        // order.
        return "UrlParamsBean{" +
        "cam='" + campaign + '\'' +
                "cha='" + channel + '\'' +
                ", bDays='" +bannerDays+'\''+ ", bLevel='" + bannerLevel + '\'' +
                ", iDays='" + interDays+ '\'' + ", iLevel='" + interLevel + '\'' +
                '}';
    }
}
