/*
 * Sets itself as the static instance first, then loads the configuration and the saved settings,
 * in that order, before any activity runs. The static setting helpers all read and write one
 * private preferences file, so they work only after onCreate has set mInstance; each setter uses
 * commit(), which writes before it returns.
 */
package com.jalnovio.t100.client;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * The app's start: loads custom.cfg and the saved settings before any screen shows, and keeps the
 * settings in SharedPreferences.
 */
public class ClientApplication extends Application {
	public static final String TAG = "ClientApplication";
	public static final String SETTINGS_NAME = "settings";

	private static ClientApplication mInstance = null;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate ++");
		// Must come before the two init calls, because they may already use the setting helpers,
		// and getSettings() dereferences mInstance.
		mInstance = this;
		Config.initConfigs(this);
		ClientSettings.initSettings();
	}

	public static ClientApplication getInstance() {
		return mInstance;
	}

	private static SharedPreferences getSettings() {
		return mInstance.getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
	}

	public static String getSettingString(String key, String def) {
		return getSettings().getString(key, def);
	}

	public static boolean getSettingBoolean(String key, boolean def) {
		return getSettings().getBoolean(key, def);
	}

	public static void setSettingString(String key, String value) {
		getSettings().edit().putString(key, value).commit();
	}

	public static void setSettingBoolean(String key, boolean value) {
		getSettings().edit().putBoolean(key, value).commit();
	}
}
