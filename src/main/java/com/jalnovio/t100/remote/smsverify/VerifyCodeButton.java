/*
 * Turns a Button and a mobile-number EditText into a verification-code sender with a resend
 * countdown. A click validates the number, asks the ISmsVerify for a code and disables the button.
 * startButtonCountdown then runs a one-second Timer whose ticks are posted to an Android Handler.
 * The Handler updates the label and re-enables the button when the count reaches zero. resetButton
 * stops the countdown early.
 */
package com.jalnovio.t100.remote.smsverify;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jalnovio.t100.util.TextUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class VerifyCodeButton implements View.OnClickListener {

	public static final int MSG_SMS_VERIFY = 0x1001;
	public static final int MSG_UPDATE_BUTTON_TEXT = 0x1002;
	public static final int SMS_VERIFY_REQUEST = 1;
	public static final int SMS_VERIFY_CHECK = 2;
    private Context mContext;
    private Button mButton;
    private Timer mSendVerifyCodeTimer;
    private EditText mEditText;
	private ISmsVerify mSmsVerify;
	/**
	 * startButtonCountdown sets this value from the verifier's interval, and handleMessage puts it
	 * back to 61 when it runs out.
	 */
	private int mResendVerifyCodeSeconds = 61;
	
	public VerifyCodeButton(Context context, Button button, EditText editText) {
		mContext = context;
		mButton = button;
		mEditText = editText;
	}
	
	public void setSmsVerify(ISmsVerify smsVerify){
		mSmsVerify = smsVerify;
	}
	
	@Override
	public void onClick(View v) {
		// The listener reacts only to clicks on the button it wraps.
		if(mButton != null && v.getId() == mButton.getId()) {
			String mobile = mEditText.getEditableText().toString();

			if (TextUtil.isInvalidMobileNumber(mobile) == false){
				//Mobile number is valid, sending verify code request.
				JSONObject o = new JSONObject();
				try{
					if (mSmsVerify != null){
						// The country code is fixed at 86. The button is disabled only when a
						// verifier is set; without one, a click does nothing.
						mSmsVerify.requestVerifyCode("86", mobile);
						mButton.setEnabled(false);
						mButton.setText("正在发送");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
						
			} else {
				Toast.makeText(mContext, "手机号码错误", 1000).show();
			}
		}
	}
	
    /**
     * Call setSmsVerify first, because this method calls mSmsVerify directly. With a limit of 60
     * the count starts at 61. The first tick fires at once and shows 60, and the 61st tick, about
     * 60 seconds later, reaches 0 and restores the button. A new Timer is created only when none
     * is running, so a call during a countdown just restarts the count.
     */
    public void startButtonCountdown(){
    	
		mResendVerifyCodeSeconds = mSmsVerify.getRequestIntervalLimit()+1;
		

    	if (mSendVerifyCodeTimer == null){
			mSendVerifyCodeTimer = new Timer();
			mSendVerifyCodeTimer.schedule(new TimerTask(){
				
				public void run(){
					// The task runs on the Timer's own thread, so it only posts a message and
					// leaves all view changes to mHandler.
					mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_BUTTON_TEXT, 0, 0, null));
				}
			}, 0, 1000);
    	}
	}
    
    /**
     * Leaves mResendVerifyCodeSeconds as it is, because startButtonCountdown sets it again before
     * the next countdown.
     */
    public void resetButton() {
	  	if (mSendVerifyCodeTimer!= null){
			mSendVerifyCodeTimer.cancel();
			mSendVerifyCodeTimer = null;
		}
		
		mButton.setText("获取验证码");
		mButton.setEnabled(true);
    }

	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
			case MSG_UPDATE_BUTTON_TEXT:
				// The timer task always posts arg1 as 0.
				if (msg.arg1 == 0){
					mResendVerifyCodeSeconds--;

					// When the count reaches zero, the timer is stopped and the button gets back
					// its original label and enabled state.
					if (mResendVerifyCodeSeconds <= 0){
						mResendVerifyCodeSeconds = 61;
					  	if (mSendVerifyCodeTimer!= null){
							mSendVerifyCodeTimer.cancel();
							mSendVerifyCodeTimer = null;
						}
						
						mButton.setText("获取验证码");
						mButton.setEnabled(true);
					} else {
						mButton.setText(mResendVerifyCodeSeconds+" 秒");
					}
				}
				break;
			}
		}
	};
}
