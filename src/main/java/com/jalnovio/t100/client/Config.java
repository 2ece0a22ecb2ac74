/*
 * Holds process-wide configuration as static fields with built-in defaults, and lets a key=value
 * file override them. initConfigs loads that file once, trying external storage first and then the
 * app assets. setCustomConfigs then walks every declared field by reflection and matches each
 * field name, in lower case, to a key. Fields listed in ENCRYPTED_FIELDS are stored in M1 form in
 * the file and are decoded with decryptM1 before assignment. getUpdateConfigUriForClient combines
 * the update base paths with BOARD, OEM and MODEL into one config URI per server.
 */
package com.jalnovio.t100.client;

import android.content.Context;
import android.util.Log;

import com.jalnovio.t100.util.PropertiesUtil;

import java.lang.reflect.Field;
import java.util.HashMap;

public class Config {
    public final static String TAG = "Config";

    /*
     * OEM必须指定
     * 不同机型型号通过MODEL配置文件定义, 具体参照文档
     * 通过OEM和MODEL加载对应的特定参数和代码逻辑
     */
    public static String OEM = "jalnovio";
    public static String MODEL = "";

    public static String PUSH_APP_KEY = "";
    public static String SPEECH_APP_ID = "";
    public static String VERIFY_APP_KEY = "";
    public static String VERIFY_APP_KEY2 = "";

    public static boolean FIX_TEST_ID = false;
    public static String FIX_TEST_DEVICE_ID = "";
    public static String FIX_TEST_CUSTOM_ID = "";

    public static final String CUSTOM_CFG_ASSET_PATH = "custom.cfg";
    public static final String CUSTOM_CFG_SDCARD_PATH = "/sdcard/jalnovio/custom.cfg";
    private static HashMap<String, String> mCustomPropertiesMap = null;

    // Keys for the M1 encoded fields below
    private final static String _DECRYPT_KEY = "";
    private final static String _ENCRYPT_KEY = "";

    private static String[] ENCRYPTED_FIELDS = {"PUSH_APP_KEY", "SPEECH_APP_ID", "VERIFY_APP_KEY", "VERIFY_APP_KEY2"};

    public static final String SDCARD_DIR = "/sdcard/jalnovio";
    public static final String DEVICE_SDCARD_DIR = SDCARD_DIR;
    public static final String CLIENT_SDCARD_DIR = SDCARD_DIR;

    public static final String[][] CLIENT_TEST_IDS = {
    };

    // 端侧更新打开
    public static final boolean CLIENT_UPDATE_TEST = false;
    // 端侧更新中心
    public static final String[] CLIENT_UPDATE_PATH = new String[]{
    		"http://update.example:8080/update",
            "http://update2.example:8080/update",
            "http://update3.example:8080/update",
            "http://update4.example:8080/update",
            "http://update5.example:8080/update",
    };
    // 禁止访问用户中心
    public static final boolean CLIENT_DISABLE_USER_CENTER = false;

    public static String BOARD = "";

    // 购买页面, custom.cfg: url_to_buy
    public static String URL_TO_BUY = null;
    // 局域网扫描的广播地址, custom.cfg: lan_broadcast_address
    public static String LAN_BROADCAST_ADDRESS = "255.255.255.255";

    public static void initConfigs(Context context) {
        // Once a map is loaded the files are not read again, but each call still reapplies the map
        // to the fields.
        if (mCustomPropertiesMap == null) {
            Log.d(TAG, "loadCustomConfigs: from " + Config.CUSTOM_CFG_SDCARD_PATH);
            mCustomPropertiesMap = PropertiesUtil.getPropertiesMap(Config.CUSTOM_CFG_SDCARD_PATH);
        }

        // The asset copy is only a fallback, used when the external file yields no map.
        if (mCustomPropertiesMap == null) {
            Log.d(TAG, "loadCustomConfigs: from assets " + Config.CUSTOM_CFG_ASSET_PATH);
            mCustomPropertiesMap = PropertiesUtil.getPropertiesMapFromAsset(context, Config.CUSTOM_CFG_ASSET_PATH);
        }

        if (mCustomPropertiesMap != null) {
            Log.d(TAG, "loadCustomConfigs: setting custom configs");
            setCustomConfigs();
        }
    }
    
    /**
     * Names in ENCRYPTED_FIELDS receive the decrypted value, and any other String field gets the
     * raw text. The object argument to set is ignored because every field of this class is static.
     */
    private static void setStringField(Field f, String name, String value) {
    	int i = 0;
    	for (i = 0; i < ENCRYPTED_FIELDS.length; i++) {
    		if (name.equals(ENCRYPTED_FIELDS[i])) {
    			try {
					f.set(name, decryptM1(value));
				} catch (IllegalAccessException e1) {
					e1.printStackTrace();
				} catch (IllegalArgumentException e1) {
					e1.printStackTrace();
				}
    			break;
    		}
    	}
    	// The loop leaves i equal to the array length only when no encrypted name matched, because
    	// a match breaks out early.
    	if (i == ENCRYPTED_FIELDS.length) {
    		try {
				f.set(name, value);
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
			} catch (IllegalArgumentException e1) {
				e1.printStackTrace();
			}
    	}
    }

    private static void setCustomConfigs() {
        Log.d(TAG, "setCustomConfigs: ++");
        Class cls = Config.class;
        Field[] fields = cls.getDeclaredFields();// 得到所有的fields
        for (Field f : fields) {
            String name = f.getName();// 字段的名称
            // Keys are the lower-cased field names, so the file key model overrides MODEL. A
            // missing or empty value keeps the default.
            String value = mCustomPropertiesMap.get(name.toLowerCase());
            if (value == null || value.isEmpty()) {
                continue;// 没有自定义配置,使用默认
            }
            // Only String, int and boolean fields are handled, so arrays and maps are skipped.
            // Final fields reject the write with IllegalAccessException, which is caught, so they
            // keep their values.
            String type = f.getGenericType().toString();// 字段的类型
            Log.d(TAG, "setCustomConfigs: name "
                    + name + ", type " + type);

            try {
                if (type.equals("class java.lang.String")) {
                	Log.d(TAG, "String " + name + " = " + value);
                    setStringField(f, name, value);
                } else if (type.equals("int")) {
                    Log.d(TAG, "int " + name + " = " + value);
                    // A non-numeric value throws NumberFormatException, a subclass of
                    // IllegalArgumentException, so it is caught below and the default remains.
                    f.setInt(name, Integer.parseInt(value));
                } else if (type.equals("boolean")) {
                    Log.d(TAG, "boolean " + name + " = " + value);
                    // parseBoolean gives true only for "true" in any letter case; any other text
                    // sets false.
                    f.setBoolean(name, Boolean.parseBoolean(value));
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        Log.d(TAG, "setCustomConfigs: --");
    }

    // M1: XOR with the key, each char written as two hex digits
    public static String encryptM1(String content) {
        // null or empty input yields null rather than an empty string.
        if (content == null || content.length() == 0) {
            return null;
        }
        String ret = "";
        String key = _ENCRYPT_KEY;
        char c;
        int k = 0;
        // The key index k wraps to 0 at the end of the key, so the key repeats across the content.
        // Example: 'A' (0x41) XOR a key char of 0x03 is 0x42, which is written "42". A result
        // below 0x10, such as 0x0a, gets a leading zero and becomes "0a".
        for (int j = 0; j < content.length(); j++, k++) {
            if (k >= key.length()) {
                k = 0;
            }
            c = (char) (content.charAt(j) ^ key.charAt(k));
            String t = "";
            if (c < 0x10)
                t += "0";
            t += Integer.toHexString(c);
            ret += t;
        }

        return ret;
    }

    public static String decryptM1(String content) {
        if (content == null || content.length() == 0) {
            return null;
        }

        String key = _DECRYPT_KEY;
        // The input must be pairs of hex digits, and each pair becomes one char, so "4243" gives
        // two chars. An odd length or a non-hex pair throws.
        char[] c = new char[content.length() / 2];
        int k = 0;
        int t = 0;
        for (int j = 0; j < content.length(); j += 2, k++) {
            if (k >= key.length()) {
                k = 0;
            }
            t = Integer.parseInt(content.substring(j, j + 2), 16);
            // The pair's byte is XORed with the cycling key char, which undoes encryptM1 when both
            // keys hold the same text.
            c[j / 2] = (char) ((char) (t & 0xff) ^ key.charAt(k));
        }

        return new String(c);
    }

    public static String[] getUpdateConfigUriForClient() {
        // Returns null when no base paths are configured.
        if (CLIENT_UPDATE_PATH == null || CLIENT_UPDATE_PATH.length <= 0) {
            return null;
        }
        String[] ret = new String[CLIENT_UPDATE_PATH.length];
        // The relative part is built once. With BOARD "b", OEM "o" and MODEL "m" it is
        // b/client/o/m.cfg, and each base path becomes base + "/b/client/o/m.cfg".
        StringBuilder sb = new StringBuilder("");
    	sb.append(Config.BOARD).append("/");
    	sb.append("client").append("/");
        sb.append(Config.OEM).append("/");
        sb.append(Config.MODEL).append(".cfg");
        for (int i = 0; i < Config.CLIENT_UPDATE_PATH.length; i++) {
        	StringBuilder uri = new StringBuilder(Config.CLIENT_UPDATE_PATH[i]);
        	uri.append("/").append(sb.toString());
            ret[i] = uri.toString();
        }
        return ret;
    }
}
