/*
 * Registration form that checks the username, password and email with TextUtil and confirms that
 * both password entries match. It then calls Account.logon with these values, where 0 or more
 * means success. Only a toast follows, with no login or navigation.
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
import com.jalnovio.t100.util.TextUtil;

public class UserCenterRegisterView extends SubViewTypeA {
	public static final String TAG = "UserCenterLoginView";

	private EditText mEditUser;
	private EditText mEditPass;
	private EditText mEditPassAgain;
	private EditText mEditEmail;
	private Button mBtnRegister;

	public UserCenterRegisterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UserCenterRegisterView(Context context) {
		super(context);
	}

	@Override
	public void initView() {
		LayoutInflater layoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.client_user_center_register_view,
				this, true);
		mEditUser = (EditText)findViewById(R.id.reg_edit_user);
		mEditPass = (EditText)findViewById(R.id.reg_edit_pass);
		mEditPassAgain = (EditText)findViewById(R.id.reg_edit_pass_again);
		mEditEmail = (EditText)findViewById(R.id.reg_edit_email);
		mBtnRegister = (Button)findViewById(R.id.reg_btn_register);
		mBtnRegister.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.reg_btn_register:
			String u = mEditUser.getEditableText().toString();
			String p = mEditPass.getEditableText().toString();
			String pa = mEditPassAgain.getEditableText().toString();
			String e = mEditEmail.getEditableText().toString();
			// A failure of any check, including mismatched passwords, produces the same generic
			// error toast with no detail.
			if (!TextUtil.isInvalidUsername(u) &&
					!TextUtil.isInvalidPassword(p) &&
					!TextUtil.isInvalidEmail(e) &&
					p.equals(pa)) {
				if (0 <= Account.logon(u, p, e)) {
					Log.d(TAG, "Registration success");
					Toast.makeText(mContext, "注册成功", 1000).show();
				} else {
					Log.d(TAG, "Registration fail");
					Toast.makeText(mContext, "注册失败", 1000).show();
				}
			} else {
				Toast.makeText(mContext, "参数错误", 1000).show();
			}
			break;
		}
	}

}
