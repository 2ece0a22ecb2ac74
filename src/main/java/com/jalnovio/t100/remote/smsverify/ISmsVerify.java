/*
 * Contract for an SMS verification-code service: set it up with a context and a parameter string,
 * request and check codes, report whether each step is asynchronous, and send results to a result
 * handler.
 */
package com.jalnovio.t100.remote.smsverify;

import android.content.Context;

public interface ISmsVerify {
	public boolean requestVerifyCode(String country, String mobile);
	public boolean checkVerifyCode(String country, String mobile, String code);
	public boolean initSmsVerify(Context context, String params);
	public void deinitSmsVerify();
	public boolean isAsyncRequest();
	public boolean isAsyncCheck();
	public int getRequestIntervalLimit();
	public void setResultHandler(SmsVerifyResultHandler resultHandler);
}
