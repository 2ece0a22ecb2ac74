/*
 * Receives the boolean outcomes of a verification-code request and of a code check.
 */
package com.jalnovio.t100.remote.smsverify;

public interface ISmsVerifyResultCallback {
	
    public void cbRequestVerifyCodeResult(boolean result);
    public void cbCheckVerifyCodeResult(boolean result);
}
