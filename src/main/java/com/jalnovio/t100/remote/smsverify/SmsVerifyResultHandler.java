/*
 * Carries verification results from the verifier back to an ISmsVerifyResultCallback through an
 * Android Handler. Each boolean result is encoded as one of four message codes and decoded again
 * in handleMessage. The Handler is built with no Looper argument, so it binds to the Looper of the
 * thread that constructs this object, and callbacks run on that thread.
 */
package com.jalnovio.t100.remote.smsverify;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

public final class SmsVerifyResultHandler {

	public static final String TAG = "SmsVerifyResultHandler";
	
	/**
	 * The four codes cover one outcome each and must stay distinct, because handleMessage tells
	 * the results apart only by these values.
	 */
	public static final int MSG_WHAT_REQUEST_VERIFY_CODE_FALSE = 0x1010;
	public static final int MSG_WHAT_REQUEST_VERIFY_CODE_TRUE = 0x1011;
	public static final int MSG_WHAT_CHECK_VERIFY_CODE_FALSE = 0x1020;
	public static final int MSG_WHAT_CHECK_VERIFY_CODE_TRUE = 0x1021;
	
	private ISmsVerifyResultCallback mResultCallback;
	public SmsVerifyResultHandler(ISmsVerifyResultCallback callback){
		Log.d(TAG,"constructor: mResultCallback: "+callback);
		mResultCallback = callback;
	}
	
	/**
	 * This only posts a message, so the callback runs later on the handler's thread, not inside
	 * this call.
	 */
	public void handleRequestVerifyCodeResult(boolean result) {
		Log.d(TAG,"handleRequestVerifyCodeResult: "+result+", mResultCallback "+mResultCallback);
		mHandler.sendEmptyMessage(result ? MSG_WHAT_REQUEST_VERIFY_CODE_TRUE:MSG_WHAT_REQUEST_VERIFY_CODE_FALSE);
	}
	
	public void handleCheckVerifyCodeResult(boolean result) {
		Log.d(TAG,"handleCheckVerifyCodeResult: "+result+", mResultCallback "+mResultCallback);
		mHandler.sendEmptyMessage(result ? MSG_WHAT_CHECK_VERIFY_CODE_TRUE:MSG_WHAT_CHECK_VERIFY_CODE_FALSE);
	}

	/**
	 * This field is initialised while the object is constructed, before the constructor body runs.
	 * Messages with any other code are ignored, and a null callback drops the result.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_WHAT_CHECK_VERIFY_CODE_TRUE:
				if (mResultCallback != null) mResultCallback.cbCheckVerifyCodeResult(true);
				break;
			case MSG_WHAT_CHECK_VERIFY_CODE_FALSE:
				if (mResultCallback != null) mResultCallback.cbCheckVerifyCodeResult(false);
				break;
			case MSG_WHAT_REQUEST_VERIFY_CODE_TRUE:
				if (mResultCallback != null) mResultCallback.cbRequestVerifyCodeResult(true);
				break;
			case MSG_WHAT_REQUEST_VERIFY_CODE_FALSE:
				if (mResultCallback != null) mResultCallback.cbRequestVerifyCodeResult(false);
				break;
			}
		}
	};
}
