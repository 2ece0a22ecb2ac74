/*
 * Extracts plain text from the speech recognizer's JSON results.
 */
package com.jalnovio.t100.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the text out of the speech recognizer's JSON results.
 */
public class JsonParser {

	/**
	 * A dictation result holds its words in ws[]; each word's best candidate is cw[0].w. The words
	 * are joined in order.
	 */
	public static String parseIatResult(String json) {
		StringBuilder ret = new StringBuilder();
		try {
			JSONArray words = new JSONObject(json).getJSONArray("ws");
			for (int i = 0; i < words.length(); i++) {
				JSONArray items = words.getJSONObject(i).getJSONArray("cw");
				// Only cw[0] is read. For example, ws [{cw:[{w:"a"},{w:"b"}]},{cw:[{w:"c"}]}]
				// gives "ac".
				ret.append(items.getJSONObject(0).getString("w"));
			}
		} catch (JSONException e) {
			// A missing field or malformed input ends the loop but keeps the words read so far, so
			// a partial or empty string comes back instead of an exception.
			e.printStackTrace();
		}
		return ret.toString();
	}
}
