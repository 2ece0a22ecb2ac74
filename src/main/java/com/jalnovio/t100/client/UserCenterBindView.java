/*
 * Form for two binding requests made with the current login. One binds a device id to the
 * logged-in session as its main user; the other binds another named user to a device. Each button
 * checks login state through ClientInteractive before calling Account, and a return value of 0 or
 * more counts as success.
 */
package com.jalnovio.t100.client;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.jalnovio.t100.remote.Account;
import com.jalnovio.t100.remote.ClientInteractive;

public class UserCenterBindView extends SubViewTypeA {
	public static final String TAG = "UserCenterBindView";
	
	private EditText mEditMainId;
	private EditText mEditOtherId;
	private EditText mEditUser;
	private Button mBindMain;
	private Button mBindOther;
	
	private LinearLayout mBindMainContainer;
	private LinearLayout mBindOtherContainer;

	public UserCenterBindView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UserCenterBindView(Context context) {
		super(context);
	}

	/**
	 * Inflates the layout into this view; both buttons are routed to onClick below.
	 */
	@Override
	public void initView() {
		LayoutInflater layoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.client_user_center_bind_view,
				this, true);
		
		mEditMainId = (EditText)findViewById(R.id.bind_edit_id_main);
		mEditOtherId = (EditText)findViewById(R.id.bind_edit_id_other);
		mEditUser = (EditText)findViewById(R.id.bind_edit_user);
		mBindMain = (Button)findViewById(R.id.bind_main_user);
		mBindOther = (Button)findViewById(R.id.bind_other_user);
		mBindMain.setOnClickListener(this);
		mBindOther.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Login is judged by a non-empty session id. An empty device-id field does nothing, with
		// no message.
		case R.id.bind_main_user:
			String sid = ClientInteractive.getInstance().getLoginedSessionId();
			if (sid == null || sid.length() == 0) {
				Toast.makeText(mContext, "您还没有登录。", Toast.LENGTH_SHORT).show();
				break;
			}
			String did = mEditMainId.getEditableText().toString();
			if (sid != null && sid.length() > 0
					&& did != null && did.length() > 0) {
				// The success toast only confirms that the request was sent; the device still has
				// to answer.
				if (0 <= Account.bindMainUser(sid, did)) {
					Toast.makeText(mContext, "已申请绑定，请等待设备回复", Toast.LENGTH_SHORT).show();
					
				} else {
					Toast.makeText(mContext, "申请绑定失败", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		// This branch checks login by username rather than session id, then fetches the session id
		// again for the call.
		case R.id.bind_other_user:
			String username = ClientInteractive.getInstance().getLoginedUsername();
			if (username == null || username.length() == 0) {
				Toast.makeText(mContext, "您还没有登录。", Toast.LENGTH_SHORT).show();
				break;
			}
			// did is the variable declared in the first case; switch cases share one scope, so it
			// is only assigned here. Both the device id and the user name must be non-empty.
			did = mEditOtherId.getEditableText().toString();
			String user = mEditUser.getEditableText().toString();
			if (user != null && user.length() > 0
					&& did != null && did.length() > 0) {
				if (0 <= Account.bindOtherUser(ClientInteractive.getInstance().getLoginedSessionId(), user, did)) {
					Toast.makeText(mContext, "绑定成功", Toast.LENGTH_SHORT).show();
					
				} else {
					Toast.makeText(mContext, "绑定失败", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		}
	}

}
