/*
 * Stores one boolean, the push bind state, under the key bind in the private preferences file
 * push. PushMessageReceiver writes it after successful bind and unbind results. A key that was
 * never written reads as false.
 */
package com.jalnovio.t100.remote.push.baidu;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps whether the push service has bound this app, in SharedPreferences. A null context (Pusher
 * built without an Application) reads as not bound and stores nothing.
 */
public class Utils {
	public static final String TAG = "Utils";

	private static final String PREFS_NAME = "push";
	private static final String KEY_BIND = "bind";

	public static boolean hasBind(Context context) {
		if (context == null) {
			return false;
		}
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return sp.getBoolean(KEY_BIND, false);
	}

	public static void setBind(Context context, boolean flag) {
		if (context == null) {
			return;
		}
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// commit() writes to storage before returning.
		sp.edit().putBoolean(KEY_BIND, flag).commit();
	}
}
