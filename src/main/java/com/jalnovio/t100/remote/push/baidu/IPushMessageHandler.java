/*
 * Callback that receives a pushed message, its custom content string and a context.
 */
package com.jalnovio.t100.remote.push.baidu;

import android.content.Context;

public interface IPushMessageHandler {
	public void processPushMessage(Context context, String message, final String customContentString);
}
