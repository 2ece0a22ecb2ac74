/*
 * Receives callbacks from the push service and hands them to the app. Bind results are stored
 * through ClientSettings and Utils, and messages go to the current Pusher's handler. Only a zero
 * errorCode changes stored state. A failed bind or unbind leaves the earlier ids and bind flag as
 * they were.
 */
package com.jalnovio.t100.remote.push.baidu;

import android.content.Context;
import android.util.Log;

import com.jalnovio.t100.client.ClientSettings;

/**
 * The app's push receiver (declared in the manifest). A successful bind stores the push user and
 * channel ids and sets the bound flag, a successful unbind clears the flag, and a message goes to
 * the handler of the Pusher, if one has been created.
 */
public class PushMessageReceiver extends com.baidu.android.pushservice.PushMessageReceiver {
	public static final String TAG = "PushMessageReceiver";

	@Override
	public void onBind(Context context, int errorCode, String appid, String userId, String channelId, String requestId) {
		Log.d(TAG, "onBind: errorCode " + errorCode + ", appid " + appid + ", userId " + userId
				+ ", channelId " + channelId + ", requestId " + requestId);
		if (errorCode == 0) {
			ClientSettings.setPushUserId(userId);
			ClientSettings.setPushChannelId(channelId);
			Utils.setBind(context, true);
		}
	}

	@Override
	public void onUnbind(Context context, int errorCode, String requestId) {
		Log.d(TAG, "onUnbind: errorCode " + errorCode + ", requestId " + requestId);
		if (errorCode == 0) {
			Utils.setBind(context, false);
		}
	}

	@Override
	public void onMessage(Context context, String message, String customContentString) {
		Log.d(TAG, "onMessage: " + message + ", custom content " + customContentString);
		Pusher pusher = Pusher.getPusher();
		// A message that arrives while no Pusher or no handler exists is only logged, and nothing
		// else is done with it.
		if (pusher != null && pusher.getHandler() != null) {
			pusher.getHandler().processPushMessage(context, message, customContentString);
		}
	}
}
