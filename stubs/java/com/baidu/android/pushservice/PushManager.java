package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Random;

/**
 * Stand-in for the push service SDK (com.baidu.android.pushservice.PushManager), written from its
 * callers: Pusher binds and unbinds the app, the account server stand-in pushes messages.
 *
 * startWork gives the app's package a user id and a numeric channel id and answers with a bind
 * broadcast (ACTION_RECEIVE, method "bind"); stopWork drops them and answers with method
 * "unbind"; pushMessage delivers a text to the app bound to a channel (ACTION_MESSAGE). The
 * broadcasts go to the app's package from the main looper, where PushMessageReceiver turns them
 * into its onBind / onUnbind / onMessage calls.
 */
public class PushManager {
    private static final String TAG = "PushManager";

    static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
    static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";

    static final String EXTRA_METHOD = "method";
    static final String EXTRA_ERROR_CODE = "error_code";
    static final String EXTRA_APP_ID = "app_id";
    static final String EXTRA_USER_ID = "user_id";
    static final String EXTRA_CHANNEL_ID = "channel_id";
    static final String EXTRA_REQUEST_ID = "request_id";
    static final String EXTRA_MESSAGE = "message";
    static final String EXTRA_CUSTOM_CONTENT = "custom_content";

    static final String METHOD_BIND = "bind";
    static final String METHOD_UNBIND = "unbind";

    /** Error code of an unbind for a package that was not bound. */
    private static final int ERROR_NOT_BOUND = 1;

    private static final Random sRandom = new Random();
    private static final HashMap<String, Binding> sByPackage = new HashMap<String, Binding>();
    private static final HashMap<String, Binding> sByChannel = new HashMap<String, Binding>();
    private static long sRequestId = 0;

    private static class Binding {
        String userId;
        String channelId;
        Context context;
    }

    /**
     * loginType is never read. The app id is a hash of apiKey, and the user and channel ids are
     * drawn at random and kept only in this process. The real startWork gets all three from the
     * push server.
     */
    public static void startWork(Context context, int loginType, String apiKey) {
        if (context == null) {
            Log.d(TAG, "startWork: no context");
            return;
        }
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        String appId = String.valueOf((apiKey == null ? 0 : apiKey.hashCode()) & 0x7fffffff);
        Binding b;
        String requestId;
        synchronized (PushManager.class) {
            b = sByPackage.get(app.getPackageName());
            if (b == null) {
                b = new Binding();
                b.userId = String.valueOf(1000000000L + (sRandom.nextLong() & 0x7fffffffffL));
                do {
                    b.channelId = String.valueOf(1000000000000000000L + (sRandom.nextLong() & 0x3fffffffffffffffL) % 8000000000000000000L);
                } while (sByChannel.containsKey(b.channelId));
                sByPackage.put(app.getPackageName(), b);
                sByChannel.put(b.channelId, b);
            }
            b.context = app;
            requestId = String.valueOf(++sRequestId);
        }
        Log.d(TAG, "startWork: " + app.getPackageName() + " user " + b.userId + ", channel " + b.channelId);

        Intent intent = new Intent(ACTION_RECEIVE);
        intent.putExtra(EXTRA_METHOD, METHOD_BIND);
        intent.putExtra(EXTRA_ERROR_CODE, 0);
        intent.putExtra(EXTRA_APP_ID, appId);
        intent.putExtra(EXTRA_USER_ID, b.userId);
        intent.putExtra(EXTRA_CHANNEL_ID, b.channelId);
        intent.putExtra(EXTRA_REQUEST_ID, requestId);
        deliver(app, intent);
    }

    public static void stopWork(Context context) {
        if (context == null) {
            Log.d(TAG, "stopWork: no context");
            return;
        }
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Binding b;
        String requestId;
        synchronized (PushManager.class) {
            b = sByPackage.remove(app.getPackageName());
            if (b != null) {
                sByChannel.remove(b.channelId);
            }
            requestId = String.valueOf(++sRequestId);
        }
        Log.d(TAG, "stopWork: " + app.getPackageName() + (b != null ? " channel " + b.channelId : " not bound"));

        Intent intent = new Intent(ACTION_RECEIVE);
        intent.putExtra(EXTRA_METHOD, METHOD_UNBIND);
        intent.putExtra(EXTRA_ERROR_CODE, b != null ? 0 : ERROR_NOT_BOUND);
        intent.putExtra(EXTRA_REQUEST_ID, requestId);
        deliver(app, intent);
    }

    /**
     * Server side, for the account server stand-in (any thread): delivers message to the app bound
     * to channelId. Returns false when no app is bound to it.
     */
    public static boolean pushMessage(String channelId, String message) {
        // The real PushManager has no such call on the device; real pushes are sent through the
        // service's server side.
        Context app;
        synchronized (PushManager.class) {
            Binding b = channelId != null ? sByChannel.get(channelId) : null;
            if (b == null) {
                Log.d(TAG, "pushMessage: unknown channel " + channelId);
                return false;
            }
            app = b.context;
        }
        Log.d(TAG, "pushMessage: channel " + channelId + ": " + message);

        Intent intent = new Intent(ACTION_MESSAGE);
        intent.putExtra(EXTRA_MESSAGE, message);
        deliver(app, intent);
        return true;
    }

    private static void deliver(final Context app, final Intent intent) {
        intent.setPackage(app.getPackageName());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                app.sendBroadcast(intent);
            }
        });
    }
}
