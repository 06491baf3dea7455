/*
 * Reads and writes two boolean settings in the private "setting" SharedPreferences file, fetching
 * the preferences again on every call. Auto-download off WiFi defaults to false, and the guide
 * flag defaults to true. The setters use commit, which writes synchronously. NeedShowGuide is the
 * getter with no argument and the setter with one.
 */
package com.jallemex.xuegao.config;

import android.content.Context;
import android.content.SharedPreferences;

public class AppConfig {
    private static final String SETTING = "setting";
    
	private final Context mContext;
	
	public AppConfig(Context context) {
        mContext = context;
    }
	
	/**
	 * MainActivity applies this value only when the active network is not WiFi.
	 */
	public boolean isAutoDownloadOnNotWiFi() {
        SharedPreferences settings = mContext.getSharedPreferences(SETTING, Context.MODE_PRIVATE);
        return settings.getBoolean("auto_download_on_not_wifi", false);
    }
	
	public void setAutoDownloadOnNotWiFi(boolean bAuto) {
	    SharedPreferences settings = mContext.getSharedPreferences(SETTING, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putBoolean("auto_download_on_not_wifi", bAuto);
	    editor.commit();
	}
	
	public boolean NeedShowGuide() {
        SharedPreferences settings = mContext.getSharedPreferences(SETTING, Context.MODE_PRIVATE);
        return settings.getBoolean("need_show_guide", true);
    }
    
    public void NeedShowGuide(boolean bNeed) {
        SharedPreferences settings = mContext.getSharedPreferences(SETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("need_show_guide", bNeed);
        editor.commit();
    }
}
