/*
 * Reads a Java properties file, from a path or from the app's assets, into a HashMap. Both methods
 * load through Properties, copy every key from propertyNames with its value, log each pair, and
 * return null when the source can't be opened or parsed.
 */
package com.jalnovio.t100.util;

import android.content.Context;
import android.util.Log;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

public class PropertiesUtil {
	public final static String TAG = "PropertiesUtil";

	private PropertiesUtil() {

	}

	/**
	 * 读取properties的全部信息
	 * 
	 * @param config_file
	 * @return Map 存放properties键值对
	 */
	public static HashMap<String, String> getPropertiesMap(String config_file) {
		Log.d(TAG, "getPropertiesMap(" + config_file + ")");
		HashMap<String, String> mapProperties = new HashMap<String, String>();

		File cfg_file = new File(config_file);
		// A directory also passes this check; FileInputStream then fails on it, the catch runs,
		// and the method returns null.
		if (cfg_file != null && cfg_file.exists()) {
			Properties props = new Properties();
			InputStream ins = null;
			try {
				ins = new FileInputStream(cfg_file);
				props.load(ins);

				@SuppressWarnings("unchecked")
				Enumeration<String> en = (Enumeration<String>) props
						.propertyNames();

				if (en.hasMoreElements()) {
					String key;
					while (en.hasMoreElements()) {
						key = en.nextElement();
						String Property = props.getProperty(key);
						Log.d(TAG, "prop " + key + "=" + Property);
						mapProperties.put(key, Property);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A failure discards any partial map, so callers get all pairs or null. An
				// existing file with no keys gives an empty map, not null.
				mapProperties = null;
			}
			// closeQuietly also covers the case where opening failed and ins is still null.
			IOUtils.closeQuietly(ins);
		} else {
			Log.d(TAG, "file not found");
			mapProperties = null;
		}
		return mapProperties;
	}

	/**
	 * 读取Assets目录下面的properties文件
	 * Usage: HashMap map = PropertiesUtil.getPropertiesMapFromAsset(MainActivity.this, "amlvoutabs.cfg");
	 * @param context
	 * @param asset_file
	 * @return
	 */
	public static HashMap<String, String> getPropertiesMapFromAsset(
			Context context, String asset_file) {
		Log.d(TAG, "getPropertiesMapFromAsset(" + asset_file + ")");
		HashMap<String, String> mapProperties = new HashMap<String, String>();

		InputStream ins = null;
		try {
			// A missing asset throws here, so the method returns null.
			ins = context.getResources().getAssets()
					.open(asset_file);
			Properties props = new Properties();
			props.load(ins);
			Enumeration<String> en = (Enumeration<String>) props
					.propertyNames();

			if (en.hasMoreElements()) {
				String key;
				while (en.hasMoreElements()) {
					key = en.nextElement();
					String Property = props.getProperty(key);
					// Null values become empty strings, so this map never holds a null value.
					if (Property == null)
						Property = "";
					Log.d(TAG, key + "=" + Property);
					mapProperties.put(key, Property);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			mapProperties = null;
		}
		IOUtils.closeQuietly(ins);
		return mapProperties;
	}
}
