/*
 * Implements ISmsVerify on top of the SMSSDK library through one lazily created shared instance.
 * initSmsVerify reads the app key and secret from a JSON string, starts the SDK and registers one
 * event handler. requestVerifyCode and checkVerifyCode only start SDK calls. Their outcomes arrive
 * later in that event handler, which passes them to the SmsVerifyResultHandler set by
 * setResultHandler. deinitSmsVerify unregisters the event handler.
 */
package com.jalnovio.t100.remote.smsverify;

import android.content.Context;
import android.util.Log;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MobSmsVerify implements ISmsVerify{

	public static final String TAG = "MobSmsVerify";

	private SmsVerifyResultHandler mResultHandler;
	private String APP_KEY, APP_SECRET;
	private EventHandler mMainEventHandler;
	private Context mContext;
	/**
	 * Because the constructor is private, getSmsVerify is the only way to get an instance.
	 */
	private static MobSmsVerify mMobSmsVerify = null;
	private MobSmsVerify() {
		
	}
	public static MobSmsVerify getSmsVerify() {
		if (mMobSmsVerify == null) {
			mMobSmsVerify = new MobSmsVerify();
		}
		return mMobSmsVerify;
	}
	
	/**
	 * Returns true as soon as the request starts. Whether the code was sent arrives later as a GET
	 * event in the registered handler, which matches isAsyncRequest returning true.
	 */
	public boolean requestVerifyCode(String country, String mobile){
		Log.d(TAG, "requestVerifyCode: country("+country+"), mobile("+mobile+")");
    	SMSSDK.getVerificationCode(country, mobile);
    	return true;
	}
	
	/**
	 * Returns true at once; the actual check result arrives later as a SUBMIT event.
	 */
	public boolean checkVerifyCode(String country, String mobile, String code) {
		Log.d(TAG, "checkVerifyCode: country("+country+"), mobile("+mobile+")");
		SMSSDK.submitVerificationCode(country, mobile, code);
		return true;
	}
	
	/**
	 * params must be a JSON object with the string fields app_key and app_secret. If either is
	 * missing or the text does not parse, the catch runs and the method returns false. The SDK is
	 * initialised on every call, but the event handler is built and registered only while
	 * mMainEventHandler is null, so repeated calls without deinitSmsVerify never register a second
	 * handler.
	 */
	public boolean initSmsVerify(Context context, String params) {
		boolean ret = false;
		mContext = context;
		try {
			JSONObject o = new JSONObject(params);
        	APP_KEY = o.getString("app_key");
        	APP_SECRET = o.getString("app_secret");
            SMSSDK.initSDK(context, APP_KEY, APP_SECRET);
            if (mMainEventHandler == null) {
	            mMainEventHandler = new EventHandler(){
	                // A SUBMIT event becomes a check result and a GET event becomes a request
	                // result. Each is true only when result equals RESULT_COMPLETE. Other events
	                // are ignored, and every result is dropped while no result handler is set.
	                public void afterEvent(int event, int result, Object data){
	                	Log.d(TAG, "afterEvent: event("+event+"), result("+result+"), mResultHandler("+ mResultHandler +")");
	                    if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
	                    	if (result == SMSSDK.RESULT_COMPLETE){
	                    		if (data != null){
	                    			// On a completed submit, data is read as a map with country
	                    			// and phone, which are used only for logging.
	                    			HashMap<String, Object> map = (HashMap<String, Object>) data;
	                    			Log.d(TAG, "afterEvent: SUBMIT: country("+map.get("country")+"), phone("+map.get("phone")+")");
	                    		}
		                    	if (mResultHandler != null) mResultHandler.handleCheckVerifyCodeResult(true);

	                    	} else {
		                    	if (mResultHandler != null) mResultHandler.handleCheckVerifyCodeResult(false);
	                    	}
	                    	
	                    } else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE){
	                    	if (result == SMSSDK.RESULT_COMPLETE){
		                    	if (mResultHandler != null) mResultHandler.handleRequestVerifyCodeResult(true);
	                    	} else {
		                    	if (mResultHandler != null) mResultHandler.handleRequestVerifyCodeResult(false);
	                    	}
	                    }
	                    
	              }
            	};
	            SMSSDK.registerEventHandler(mMainEventHandler);
            }
            ret = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Clearing the field lets a later initSmsVerify create and register a fresh handler.
	 */
	public void deinitSmsVerify() {
		SMSSDK.unregisterEventHandler(mMainEventHandler);
		mMainEventHandler = null;
	}
	
	public boolean isAsyncRequest() {
		return true;
	}
	
	public boolean isAsyncCheck() {
		return true;
	}
	
	/**
	 * VerifyCodeButton counts down from this value plus one, one step per second.
	 */
	public int getRequestIntervalLimit() {
		return 60;
	}
	
	public void setResultHandler(SmsVerifyResultHandler resultHandler){
		Log.d(TAG, "setResultHandler: "+resultHandler);
		mResultHandler = resultHandler;
	}
}
