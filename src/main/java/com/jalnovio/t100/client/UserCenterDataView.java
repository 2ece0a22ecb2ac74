/*
 * Form for changing the logged-in account's password and email. initView prefills the username
 * when a login exists. The modify button validates the fields locally and sends them with the
 * current session id through Account.modifyAccount, where 0 or more means success.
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
import com.jalnovio.t100.remote.ClientInteractive;

public class UserCenterDataView extends SubViewTypeA {
	public static final String TAG = "UserCenterDataView";

	private EditText mEditUser;
	private EditText mEditPass;
	private EditText mEditNewPass;
	private EditText mEditNewPassAgain;
	private EditText mEditEmail;
	private Button mBtnModify;
	private Button mBtnCancel;

	public UserCenterDataView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UserCenterDataView(Context context) {
		super(context);
	}

	@Override
	public void initView() {
		LayoutInflater layoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.client_user_center_data_view,
				this, true);
		mEditUser = (EditText)findViewById(R.id.reg_edit_user);
		// Without a login the username field starts blank and must be typed by hand.
		if (ClientInteractive.getInstance().isLogined()) {
			String username = ClientInteractive.getInstance().getLoginedUsername();
			mEditUser.setText(username);
		}
		mEditPass = (EditText)findViewById(R.id.reg_edit_pass);
		mEditNewPass = (EditText)findViewById(R.id.reg_edit_new_pass);
		mEditNewPassAgain = (EditText)findViewById(R.id.reg_edit_new_pass_again);
		mEditEmail = (EditText)findViewById(R.id.reg_edit_email);
		mBtnModify = (Button)findViewById(R.id.reg_btn_modify);
		mBtnModify.setOnClickListener(this);
		mBtnCancel = (Button)findViewById(R.id.reg_btn_cancel);
		mBtnCancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.reg_btn_modify:
			String u = mEditUser.getEditableText().toString();
			String p = mEditPass.getEditableText().toString();
			String np = mEditNewPass.getEditableText().toString();
			String npa = mEditNewPassAgain.getEditableText().toString();
			String e = mEditEmail.getEditableText().toString();
			// The current and new passwords must be non-empty and the two new entries must match.
			// The email may be empty, because only null is rejected and toString never yields
			// null.
			if (u != null && p != null && !p.isEmpty()
					&& np != null && !np.isEmpty()
					&& np.equals(npa)
					&& e != null) {
				if (0 <= Account.modifyAccount(ClientInteractive.getInstance().getLoginedSessionId(),
						u, p, np, e)) {
					Log.d(TAG, "Modify account success");
					Toast.makeText(mContext, "修改用户信息成功", 1000).show();
				} else {
					Log.d(TAG, "Modify account fail");
					Toast.makeText(mContext, "修改用户信息失败", 1000).show();
				}
			} else {
				Toast.makeText(mContext, "参数错误", 1000).show();
			}
			break;
		// Cancel is routed here but does nothing.
		case R.id.reg_btn_cancel:
			break;
		}
	}

}
