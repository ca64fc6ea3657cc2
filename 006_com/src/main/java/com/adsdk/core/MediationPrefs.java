/*
 * Persists the chosen mediation type as an int in one private SharedPreferences file.
 * getMediationType returns the saved value, or OxAdSdkManager's default platform when nothing has
 * been saved.
 */
package com.adsdk.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.adsdk.android.ads.OxAdSdkManager;

public abstract class MediationPrefs {

    public static void saveInt(Context mContext, String key, int value) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("PrilaRen_switchMediation", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        // apply writes to disk asynchronously, but later reads in the same process see the new
        // value at once.
        editor.apply();
    }

    public static int getInt2(Context mContext, String key, int defaultValue) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("PrilaRen_switchMediation", Context.MODE_PRIVATE);
        int value = sharedPreferences.getInt(key, defaultValue);
        return value;
    }

    public static  int getMediationType(Context mContext){
        return getInt2(mContext,"mediationTypeKey",OxAdSdkManager.getInstance().getDefaultMediationPlatform());
    }

    public  static  void setMediationType(Context mContext,int mediationType){
        saveInt(mContext,"mediationTypeKey",mediationType);
    }
}
