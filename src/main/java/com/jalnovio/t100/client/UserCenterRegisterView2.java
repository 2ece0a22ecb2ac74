/*
 * Shows the registration form and ties it to SMS verification. Pressing register checks the
 * username, password, repeated password and mobile number, caches the number and asks the verifier
 * to check the SMS code. Only a positive check result calls register(), which checks the fields
 * again and creates the account through Account.logonMobile, mapping each error code to a toast.
 * The verifier's result handler is installed at init and again each time this view becomes
 * visible.
 */
package com.jalnovio.t100.client;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jalnovio.t100.remote.Account;
import com.jalnovio.t100.remote.smsverify.ISmsVerify;
import com.jalnovio.t100.remote.smsverify.ISmsVerifyResultCallback;
import com.jalnovio.t100.remote.smsverify.MobSmsVerify;
import com.jalnovio.t100.remote.smsverify.SmsVerifyResultHandler;
import com.jalnovio.t100.remote.smsverify.VerifyCodeButton;
import com.jalnovio.t100.util.TextUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCenterRegisterView2 extends SubViewTypeA
{
	public static final String TAG = "UserCenterLoginView2";
	
	private EditText mEditUser;
	private EditText mEditPass;
	private EditText mEditPassAgain;
	private EditText mEditMobile;
	private EditText mEditVerifyCode;
	private Button mBtnRegister;
	private Button mBtnGetVerifyCode;
	private ISmsVerify mSmsVerify;
	private VerifyCodeButton mVerifyCodeButton;
	private SmsVerifyResultHandler mResultHandler;
	
	/**
	 * Mobile number captured when the code check is sent; register() uses this copy, not the
	 * field's current text, so the account gets the number whose code was checked.
	 */
	private String mMobileCache;

	public UserCenterRegisterView2(Context context) {
		super(context);
	}
	
	public UserCenterRegisterView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void initView() {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.client_user_center_register_view2, this, true);
		
		mEditUser = (EditText) findViewById(R.id.reg_edit_user);
		mEditPass = (EditText) findViewById(R.id.reg_edit_pass);
		mEditPassAgain = (EditText) findViewById(R.id.reg_edit_pass_again);
		mEditMobile = (EditText) findViewById(R.id.reg_edit_mobile);
		mEditVerifyCode = (EditText) findViewById(R.id.reg_edit_sms_code);
		mBtnGetVerifyCode = (Button) findViewById(R.id.reg_btn_get_sms_code);
		mBtnRegister = (Button) findViewById(R.id.reg_btn_register);
		mBtnRegister.setOnClickListener(this);
		
		// Key and secret go to initSmsVerify as one JSON string; if building it throws, mSmsVerify
		// is cleared, and the register button then validates the fields but never sends a check.
		JSONObject smsVerifyInfo = new JSONObject();
		try {
			smsVerifyInfo.put("app_key", Config.VERIFY_APP_KEY);
			smsVerifyInfo.put("app_secret", Config.VERIFY_APP_KEY2);
			mSmsVerify = MobSmsVerify.getSmsVerify();
			mSmsVerify.initSmsVerify(mContext, smsVerifyInfo.toString());
			// The handler is kept in mResultHandler so onVisibilityChanged can put it back after
			// another screen has replaced it on the shared verifier.
			mSmsVerify.setResultHandler(mResultHandler = new SmsVerifyResultHandler(new ISmsVerifyResultCallback() {
				
				@Override
				public void cbRequestVerifyCodeResult(boolean result) {
					if(result) {
						Toast.makeText(mContext, "发送短信验证码成功", Toast.LENGTH_SHORT).show();
						// On success the get-code button starts its countdown; on failure it is
						// reset so the user can ask for a code again.
						mVerifyCodeButton.startButtonCountdown();
					}
					else {
						Toast.makeText(mContext, "发送短信验证码失败", Toast.LENGTH_SHORT).show();
						mVerifyCodeButton.resetButton();
					}
				}

				@Override
				public void cbCheckVerifyCodeResult(boolean result) {
					if(result) {
						// A valid code leads straight to register(), which reads and checks the
						// fields again because they may have been edited while the check was
						// pending.
						register();;
					}
					else {
						Toast.makeText(mContext, "注册失败：验证码无效", Toast.LENGTH_SHORT).show();
					}
				}
			}));
			mVerifyCodeButton = new VerifyCodeButton(mContext, mBtnGetVerifyCode, mEditMobile);
			mVerifyCodeButton.setSmsVerify(mSmsVerify);
			mBtnGetVerifyCode.setOnClickListener(mVerifyCodeButton);
		}
		catch(JSONException e) {
			e.printStackTrace();
			mSmsVerify = null;
		}
	}
	
	/**
	 * The verifier is shared: the forgot-password dialog takes its results when it opens, so the
	 * form takes them back whenever it is shown.
	 */
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// Android also calls this when an ancestor's visibility changes, so only changes to this
		// view itself reinstall the handler.
		if (changedView == this && visibility == VISIBLE && mSmsVerify != null) {
			mSmsVerify.setResultHandler(mResultHandler);
		}
	}

	private void register()
	{
		String user = mEditUser.getEditableText().toString();
		String pass = mEditPass.getEditableText().toString();
		String pass_again = mEditPassAgain.getEditableText().toString();
		
		if (TextUtil.isInvalidUsername(user)) {
		    Toast.makeText(mContext, "用户名不符合要求", 1000).show();
		} else if (TextUtil.isInvalidPassword(pass)) {
		    Toast.makeText(mContext, "密码不符合要求", 1000).show();
		} else if (!pass.equals(pass_again)) {
		    Toast.makeText(mContext, "确认密码不相同", 1000).show();
		} else {
		    // Runs on the caller's thread with the cached mobile; a result of 0 or more is
		    // success, each listed negative code gets its own message, and any other code is shown
		    // as a busy-service error.
		    int result = Account.logonMobile(user, pass, mMobileCache, Config.OEM);
		    if (result >= 0) {
		    	Log.d(TAG, "Registration success");
		    	Toast.makeText(mContext, "注册成功，请使用用户名或手机号登录", 1000).show();
		    } else {
		    	Log.d(TAG, "Registration fail");
		    	if (result == Account.ERROR_MOBILE_ALREADY_EXISTED) {
		    		Toast.makeText(mContext, "注册失败：该手机号已被注册", 1000).show();
		    	} else if (result == Account.ERROR_USERNAME_ALREADY_EXISTED) {
		    		Toast.makeText(mContext, "注册失败：该用户名已被注册", 1000).show();
		    	} else if (result == Account.ERROR_USERNAME_FORMAT_INVALID) {
		    		Toast.makeText(mContext, "注册失败：用户名格式错误", 1000).show();
		    	} else if (result == Account.ERROR_MOBILE_FORMAT_INVALID) {
		    		Toast.makeText(mContext, "注册失败：手机号格式错误", 1000).show();
		    	} else if (result == Account.ERROR_PASSWORD_FORMAT_INVALID) {
		    		Toast.makeText(mContext, "注册失败：密码格式错误", 1000).show();
		    	} else {
		    		Toast.makeText(mContext, "注册失败：服务忙，请稍后再试", 1000).show();
		    	}
		    }
		}
	}
	
	@Override
	public void onClick(View v) {
		// Only the register button reaches this method; the get-code button has its own listener.
		switch(v.getId()) {
		case R.id.reg_btn_register:
		{
			String user = mEditUser.getEditableText().toString();
			String pass = mEditPass.getEditableText().toString();
			String pass_again = mEditPassAgain.getEditableText().toString();
			String mobile = mEditMobile.getEditableText().toString();
			String sms_code = mEditVerifyCode.getEditableText().toString();
			// Checks stop at the first failure, so a bad username together with mismatched
			// passwords shows only the username message.
			if(TextUtil.isInvalidUsername(user))
				Toast.makeText(mContext, "用户名不符合要求", 1000).show();
			else if(TextUtil.isInvalidPassword(pass))
				Toast.makeText(mContext, "密码不符合要求", 1000).show();
			else if(!pass.equals(pass_again))
				Toast.makeText(mContext, "确认密码不相同", 1000).show();
			else if(TextUtil.isInvalidMobileNumber(mobile))
				Toast.makeText(mContext, "手机号码不符合要求", 1000).show();
			else
			{				
				// Cache the number before the check so that the callback registers exactly this
				// number; with no verifier nothing further happens.
				mMobileCache = mobile;
				if(mSmsVerify != null)
					mSmsVerify.checkVerifyCode("86", mobile, sms_code);
			}
			break;
		}
		}
	}

}
