/*
 * Keeps account, push and identity values in static fields for the whole process, and persists the
 * user-editable ones through ClientApplication's setting store. initSettings must run first to
 * load the username, password, remember flag and both push ids, and each setter for those writes
 * through to the store at once. Device and custom ids prefer the stored values but switch to test
 * ids whenever a test pair is available. Those test ids come either from the fixed values in
 * Config or from a key=value file on external storage.
 */
package com.jalnovio.t100.client;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.jalnovio.t100.util.PropertiesUtil;

import java.util.HashMap;

public class ClientSettings {

	public static final String TAG = "AccountInfo";

	public static final String KEY_USERNAME = "username";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_REMEMBER_PASSWORD = "remember_password";

	public static final String KEY_PUSHUSERID = "pushuserid";
	public static final String KEY_PUSHCHANNELID = "pushchannelid";

	public static String TEST_ID_CFG = "/mnt/sdcard/jalnovio/config/testid.cfg";
	private static HashMap<String, String> mTestIdMap = null;

	private static String mDeviceId = "";
	private static String mCustomId = "";
	private static String mTestDeviceId = "";
	private static String mTestCustomId = "";
	private static String mPushUserId = "";
	private static String mPushChannelId = "";

	private static String mUsername = "";
	private static String mPassword = "";
	private static String mLoginedUser = "";
	private static boolean mRememberPassword = false;

	private static String mPresetMainUser = "";
	private static String mMainUser = "";

	/**
	 * These are copied once, when this class is initialized, so Config values changed afterwards,
	 * for example by Config.initConfigs, are not seen here.
	 */
	private static boolean FIX_TEST_ID = Config.FIX_TEST_ID;
	private static String FIX_TEST_DEVICE_ID = Config.FIX_TEST_DEVICE_ID;
	private static String FIX_TEST_CUSTOM_ID = Config.FIX_TEST_CUSTOM_ID;

	public static void initSettings() {
		/* load settings */
		mUsername = ClientApplication.getSettingString(KEY_USERNAME, "");
		mPassword = ClientApplication.getSettingString(KEY_PASSWORD, "");
		mRememberPassword = ClientApplication.getSettingBoolean(
				KEY_REMEMBER_PASSWORD, false);
		mPushUserId = ClientApplication.getSettingString(KEY_PUSHUSERID, "");
		mPushChannelId = ClientApplication.getSettingString(KEY_PUSHCHANNELID,
				"");
	}

	/**
	 * Reads the versionName of this app's own package; on NameNotFoundException the result stays
	 * empty.
	 */
	public static String getVersion() {
		String mVersion = "";

		PackageManager mPackageMgr = ClientApplication.getInstance()
				.getPackageManager();
		try {
			PackageInfo mPackageInfo = mPackageMgr.getPackageInfo(
					ClientApplication.getInstance().getPackageName(), 0);
			mVersion = mPackageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return mVersion;
	}

	/**
	 * Uses the same lookup as getVersion but returns versionCode as text, so 12 becomes "12". If
	 * any exception occurs it returns "0".
	 */
	public static String getVersionNumber() {
		String versionNumber = "0";
		PackageManager mPackageMgr = ClientApplication.getInstance()
				.getPackageManager();

		try {
			PackageInfo mPackageInfo = mPackageMgr.getPackageInfo(
					ClientApplication.getInstance().getPackageName(), 0);
			versionNumber = String.valueOf(mPackageInfo.versionCode);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return versionNumber;
	}

	public static String getDeviceId() {
		// The stored id is used only when no test pair is available and it is non-empty. Otherwise
		// the test device id is returned, and that may itself be empty.
		if (!isTestIdAvailable() && mDeviceId != null && !mDeviceId.isEmpty()
				&& mDeviceId.length() != 0) {
			return mDeviceId;
		}
		return getTestDeviceId();
	}

	public static String getCustomId() {
		if (!isTestIdAvailable() && mCustomId != null && !mCustomId.isEmpty()
				&& mCustomId.length() != 0) {
			return mCustomId;
		}
		return getTestCustomId();
	}

	/**
	 * null is stored as the empty string, which getCustomId treats like an unset id.
	 */
	public static void setCustomId(String _cid) {
		if (_cid == null) {
			mCustomId = "";
		} else {
			mCustomId = _cid;
		}
	}

	// Debug mode, get stable Test ID being DeviceId and CustomId
	public static String getTestDeviceId() {
		initTestId();
		return mTestDeviceId;
	}

	public static String getTestCustomId() {
		initTestId();
		return mTestCustomId;
	}

	public static String getUsername() {
		return mUsername;
	}

	public static String getPassword() {
		return mPassword;
	}

	public static String getLoginedUser() {
		return mLoginedUser;
	}

	public static void setLoginedUser(String user) {
		mLoginedUser = user;
	}

	public static String getPushUserId() {
		return mPushUserId;
	}

	public static String getPushChannelId() {
		return mPushChannelId;
	}

	public static void setPushUserId(String id) {
		mPushUserId = id == null ? "" : id;
		ClientApplication.setSettingString(KEY_PUSHUSERID, mPushUserId);
	}

	public static void setPushChannelId(String id) {
		mPushChannelId = id == null ? "" : id;
		ClientApplication.setSettingString(KEY_PUSHCHANNELID, mPushChannelId);
	}

	/**
	 * Unlike the push id setters, this stores and persists the value as given, without turning
	 * null into an empty string.
	 */
	public static void setUsername(String username) {
		mUsername = username;
		ClientApplication.setSettingString(KEY_USERNAME, mUsername);
	}

	public static void setPassword(String password) {
		mPassword = password;
		ClientApplication.setSettingString(KEY_PASSWORD, mPassword);
	}

	public static void setRememberPassword(boolean remember) {
		mRememberPassword = remember;
		ClientApplication.setSettingBoolean(KEY_REMEMBER_PASSWORD, remember);
	}

	public static boolean getRememberPassword() {
		return mRememberPassword;
	}

	private static void initTestId() {
		// The file map is cached once it loads. While the load yields null, it is retried on every
		// call.
		if (mTestIdMap == null) {
			mTestIdMap = PropertiesUtil.getPropertiesMap(TEST_ID_CFG);
		}
		// Fixed ids from Config take priority. Otherwise the file's deviceid and customid keys are
		// used, and a missing key yields null. An absent or empty file leaves the previous test
		// ids unchanged.
		if (FIX_TEST_ID) {
			mTestDeviceId = FIX_TEST_DEVICE_ID;
			mTestCustomId = FIX_TEST_CUSTOM_ID;
		} else if (mTestIdMap != null && mTestIdMap.size() > 0) {
			mTestDeviceId = mTestIdMap.get("deviceid");
			mTestCustomId = mTestIdMap.get("customid");
		}
	}

	/**
	 * Builds a fresh map from a four-row table. Row i's first column goes under "did"+i and its
	 * second under the bare index, so the keys run did0 to did3 and 0 to 3.
	 */
	public static HashMap<String, String> getTestIdMap() {
		HashMap<String, String> id_map = new HashMap<String, String>();
		String[][] ids = {
				{ "", "" }, { "", "" }, { "", "" }, { "", "" }, };
		for (int i = 0; i < ids.length; i++) {
			id_map.put("did" + i, ids[i][0]);
			id_map.put("" + i, ids[i][1]);
		}
		return id_map;
	}

	/**
	 * Both test ids must be non-null and non-empty. Each getter call reruns initTestId, so this
	 * check also refreshes them.
	 */
	public static boolean isTestIdAvailable() {
		boolean ret = false;
		if (getTestDeviceId() != null && getTestDeviceId().length() > 0
				&& getTestCustomId() != null && getTestCustomId().length() > 0) {
			ret = true;
		}
		return ret;
	}

	public static String getPresetMainUser() {
		return mPresetMainUser;
	}

	public static void setPresetMainUser(String user) {
		mPresetMainUser = user;
	}

	public static void setMainUser(String user) {
		mMainUser = user;
	}

	public static String getMainUser() {
		return mMainUser;
	}
}
