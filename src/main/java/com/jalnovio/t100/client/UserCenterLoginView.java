/*
 * Login form that keeps its entries in ClientSettings. The username is always saved, and the
 * password only while "remember" is checked. Saving happens on three paths: toggling the checkbox,
 * a field losing focus, and tapping login. A successful login tells the host ClientMainActivity
 * and returns to the user center. The host Context must be a ClientMainActivity, since it is cast
 * without a check.
 */
package com.jalnovio.t100.client;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnovio.t100.remote.Account;
import com.jalnovio.t100.remote.ClientInteractive;

public class UserCenterLoginView extends SubViewTypeA {
	public static final String TAG = "UserCenterLoginView";
	
	private EditText mEditUser;
	private EditText mEditPass;
	private Button mBtnLogin;
	private TextView mForgetPassword;
	
	private CheckBox mRememberPassword;
	private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener;
	private View.OnFocusChangeListener mOnFocusChangeListener;
	
	public UserCenterLoginView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UserCenterLoginView(Context context) {
		super(context);
	}

	@Override
	public void initView() {
		LayoutInflater layoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.client_user_center_login_view,
				this, true);
		mEditUser = (EditText)findViewById(R.id.login_edit_user);
		mEditPass = (EditText)findViewById(R.id.login_edit_pass);
		mBtnLogin = (Button)findViewById(R.id.login_btn_login);
		
		mRememberPassword = (CheckBox)findViewById(R.id.login_remember_password);
		
		mEditUser.setText(ClientSettings.getUsername());
		// The stored password is shown only when the remember flag is set; otherwise the field
		// starts empty.
		if (ClientSettings.getRememberPassword()) {
			mEditPass.setText(ClientSettings.getPassword());
			mRememberPassword.setChecked(true);
		} else {
			mEditPass.setText("");
			mRememberPassword.setChecked(false);
		}
		
		// Checking the box stores whatever is typed now. Unchecking erases the stored password,
		// not just the flag.
		mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					ClientSettings.setPassword(mEditPass.getEditableText().toString());
					ClientSettings.setRememberPassword(true);
				} else {
					ClientSettings.setPassword("");
					ClientSettings.setRememberPassword(false);
				}
			}
		};
		
		// Only focus loss saves. The password is saved only while the box is checked, so an
		// unchecked box never writes it.
		mOnFocusChangeListener = new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus) {
					switch (view.getId()) {
					case R.id.login_edit_user:
						ClientSettings.setUsername(mEditUser.getEditableText().toString());
						break;
					case R.id.login_edit_pass:
						if (mRememberPassword.isChecked()) {
							ClientSettings.setPassword(mEditPass.getEditableText().toString());
						}
						break;
					}
				}
			}};
		
		mBtnLogin.setOnClickListener(this);
		// Attached only after setChecked above, so setting up the initial state does not fire the
		// listener and rewrite the settings.
		mRememberPassword.setOnCheckedChangeListener(mOnCheckedChangeListener);
		mEditUser.setOnFocusChangeListener(mOnFocusChangeListener);
		mEditPass.setOnFocusChangeListener(mOnFocusChangeListener);
		mForgetPassword=(TextView) findViewById(R.id.login_txt_forget);
		mForgetPassword.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.login_btn_login:
			String u = mEditUser.getEditableText().toString();
			String p = mEditPass.getEditableText().toString();
			// Kept as a focus change keeps them: the fields need not lose the focus before the tap.
			ClientSettings.setUsername(u);
			if (mRememberPassword.isChecked()) {
				ClientSettings.setPassword(p);
			}
			// The push ids from settings are passed along with the login.
			String puid = ClientSettings.getPushUserId();
			String pcid = ClientSettings.getPushChannelId();
			// toString never gives null, so empty fields are still sent to the server.
			if (u != null && p != null) {
				int ret = ClientInteractive.getInstance(
						).loginAutoUserType(u, p, Config.OEM, puid, pcid);
				// Only ERROR_USER_ALREADY_LOGINED gets its own message; every other negative
				// result is reported as a wrong name or password.
				if (0 <= ret) {
					((ClientMainActivity)mContext).notifyLogined(true);
					backToUserCenter();
					Log.d(TAG, "Login success");
				} else {
					Log.d(TAG, "Login fail");
					if (ret == Account.ERROR_USER_ALREADY_LOGINED) {
						Toast.makeText(mContext, "登录失败：该用户未正常退出，请稍后重新登录", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(mContext, "登录失败：用户名或密码错误", Toast.LENGTH_SHORT).show();
					}
				}
			}
			break;
		case R.id.login_txt_forget:
			// Handling of forgotten passwords is left to the host activity.
			if (mContext!=null) {
				((ClientMainActivity)mContext).processForgetPassword();
			}
			break;
		}
	}
}
