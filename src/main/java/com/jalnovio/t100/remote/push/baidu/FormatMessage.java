/*
 * Wraps one push message as five parts, a type, domain, target, action and optional JSON content,
 * and converts it to and from JSON text. Instances come only from the two buildFormatMessage
 * factories: one takes the parts directly, and the other parses a JSON string and then calls the
 * first. toJSONObject goes the other way, writing the same keys that the parser reads. Parse
 * failures and serialization failures both give null rather than an exception.
 */
package com.jalnovio.t100.remote.push.baidu;

import org.json.JSONException;
import org.json.JSONObject;

public class FormatMessage {

	public static final String TYPE_CLIENT = "client";	
	public static final String TYPE_DEVICE = "device";
	public static final String KEY_TYPE = "type";
	public static final String KEY_DOMAIN = "domain";
	public static final String KEY_TARGET = "target";
	public static final String KEY_ACTION = "action";
	public static final String KEY_CONTENT = "content";
	public static final String ACTION_BIND_MAIN_USER_SUCCESS = "bind_main_user_success";
	public static final String ACTION_BIND_MAIN_USER_FAIL = "bind_main_user_fail";
	public static final String ACTION_REQUEST_BIND_MAIN_USER = "request_bind_main_user";	
	public static final String ACTION_BIND_OTHER_USER_SUCCESS = "bind_other_user_success";
	public static final String ACTION_BIND_OTHER_USER_FAIL = "bind_other_user_fail";
	public static final String ACTION_UNBIND_DEVICE_USER = "unbind_device_user";
	public static final String ACTION_DEVICE_STATUS_CHANGE = "device_status_change";
	
	/**
	 * None of these fields is reassigned after the private constructor sets them, and the class
	 * offers only getters.
	 */
	private String mType;
	private String mDomain;
	private String mTarget;
	private String mAction;
	private JSONObject mContent;

	public String getType() {
		return mType;
	}
	public String getDomain() {
		return mDomain;
	}
	public String getTarget() {
		return mTarget;
	}
	public String getAction() {
		return mAction;
	}
	public JSONObject getContent() {
		return mContent;
	}

	private FormatMessage(String type, String domain, String target, String action, JSONObject content) {
		mType = type;
		mDomain = domain;
		mTarget = target;
		mAction = action;
		mContent = content;
	}
	
	public static FormatMessage buildFormatMessage(String type, String domain, String target, String action, JSONObject content) {
		return new FormatMessage(type, domain, target, action, content);
	}
	
	/**
	 * Returns null instead of throwing when json_str is not a JSON object or has no type or
	 * action, because getString throws JSONException and the catch swallows it. A domain or target
	 * that is absent or JSON null becomes an empty string, and missing content stays null. For
	 * example, {"type":"device","action":"device_status_change"} gives domain "", target "" and
	 * content null.
	 */
	public static FormatMessage buildFormatMessage(String json_str) {
		FormatMessage fm = null;

		try {
			JSONObject o = new JSONObject(json_str);
			String type = o.getString(KEY_TYPE);
			String domain = "";
			if (!o.isNull(KEY_DOMAIN)) {
				domain = o.getString(KEY_DOMAIN);
			}
			String target = "";
			if (!o.isNull(KEY_TARGET)) {
				target = o.getString(KEY_TARGET);
			}
			String action = o.getString(KEY_ACTION);
			JSONObject content = null;
			if (!o.isNull(KEY_CONTENT)) {
				content = o.getJSONObject(KEY_CONTENT);
			}
			
			fm = FormatMessage.buildFormatMessage(type, domain, target, action, content);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return fm;
	}
	
	/**
	 * A null domain or target is written as an empty string and null content is left out, so the
	 * parser above reads back the same values. The method returns null if a put fails.
	 */
	public JSONObject toJSONObject() {
		JSONObject o = null;
		try {
			o = new JSONObject();
			o.put(KEY_TYPE, mType);
			o.put(KEY_DOMAIN, mDomain != null ? mDomain : "");
			o.put(KEY_TARGET, mTarget != null ? mTarget : "");
			o.put(KEY_ACTION, mAction);
			if (mContent != null) {
				o.put(KEY_CONTENT, mContent);
			}
		} catch(JSONException e) {
			e.printStackTrace();
			o = null;
		}
		return o;
	}
}
