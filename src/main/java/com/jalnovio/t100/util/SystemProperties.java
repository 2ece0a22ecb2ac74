/*
 * Reads an Android system property by reflection on the hidden android.os.SystemProperties class,
 * and returns null if loading or invoking fails.
 */
package com.jalnovio.t100.util;

import android.content.Context;

import java.lang.reflect.Method;

public class SystemProperties {
	public static String get(Context context, String property) {
		String str = null;
		try {
			ClassLoader cl = context.getClassLoader();

			@SuppressWarnings("rawtypes")
			Class SystemProperties = cl
					.loadClass("android.os.SystemProperties");

			@SuppressWarnings({ "rawtypes", "unchecked" })
			Method method = SystemProperties.getMethod("get",
					new Class[] { String.class });

			Object[] params = new Object[] { new String(property) };
			// The Class object is passed as the receiver, which invoke ignores for a static
			// method.
			str = (String) method.invoke(SystemProperties, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return str;
	}
}
