/*
 * Holds one shared Pusher that carries a context, a message handler, a device flag and an optional
 * Application. Other code reaches it through getPusher. login and loginClient start Baidu push
 * work with the configured app key only when Utils.hasBind reports no binding. unlogin marks the
 * application unbound and stops push work.
 */
package com.jalnovio.t100.remote.push.baidu;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.baidu.android.pushservice.PushManager;
import com.jalnovio.t100.client.Config;

/**
 * Process-wide singleton. Each createPusher call makes it anew for the arguments passed, so that
 * a screen opened again after an exit gets the pushes.
 */
public class Pusher {
	public static final String TAG = "Pusher";
	
	/**
	 * getPusher returns null until the first createPusher call.
	 */
	private static Pusher mInstance = null;
	
	private Context mContext;
	private Application mApplication;	//For applicaton context
	private IPushMessageHandler mHandler;
	private boolean mIsDevice;	//is device
	
	private Pusher(Context context, IPushMessageHandler handler, boolean is_device) {
		mContext = context;
		mHandler = handler;
		mIsDevice = is_device;
		mApplication = null;
	}
	
	/**
	 * This is the only constructor that supplies the Application which login, loginClient and
	 * unlogin pass to Utils and PushManager.
	 */
	private Pusher(Context context, Application application, IPushMessageHandler handler, boolean is_device) {
		mContext = context;
		mHandler = handler;
		mIsDevice = is_device;
		mApplication = application;
	}
	
	public static void createPusher(Context context, IPushMessageHandler handler, boolean is_device) {
		mInstance = new Pusher(context, handler, is_device);
	}
	
	public static void createPusher(Context context, Application application, IPushMessageHandler handler, boolean is_device) {
		mInstance = new Pusher(context, application, handler, is_device);
	}
	
	public static Pusher getPusher() {
		return mInstance;
	}
	
	public Context getContext() {
		return mContext;
	}
	
	public IPushMessageHandler getHandler() {
		return mHandler;
	}
	
	public boolean isDevice() {
		return mIsDevice;
	}
	
	/**
	 * PushManager.startWork is called with Config.PUSH_APP_KEY only when Utils.hasBind returns
	 * false; otherwise the method only logs.
	 */
	public void login() {
		if (Utils.hasBind(mApplication) == false) {
			PushManager.startWork(mApplication, 0, Config.PUSH_APP_KEY);
			Log.d(TAG, "login: has bind false");
		} else {
			Log.d(TAG, "login: has bind true");
		}
	}
	
	/**
	 * Takes the same steps as login and differs only in its log text.
	 */
	public void loginClient() {
		if (Utils.hasBind(mApplication) == false) {
			PushManager.startWork(mApplication, 0, Config.PUSH_APP_KEY);
			Log.d(TAG, "login client: has bind false");
		} else {
			Log.d(TAG, "login client: has bind true");
		}
	}
	
	/**
	 * Clears the bind flag through Utils.setBind before stopping push work.
	 */
	public void unlogin() {
		Log.d(TAG, "unlogin");
		Utils.setBind(mApplication, false);
		PushManager.stopWork(mApplication);
	}
	
	public void setNotification() {
	}
}
