/*
 * Abstract base for panels hosted by ClientMainActivity. Both constructors call initView, so a
 * subclass's initView runs before that subclass's own field initializers.
 */
package com.jalnovio.t100.client;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public abstract class SubViewTypeA extends RelativeLayout implements View.OnClickListener {
	public static final String TAG = "UserCenterLoginView";

	public Context mContext;

	public SubViewTypeA(Context context) {
		super(context);
		mContext = context;
		initView();
	}

	public SubViewTypeA(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initView();
	}

	public abstract void initView();

	public Context getMain() {
		return mContext;
	}

	/**
	 * The context must be a ClientMainActivity; any other context throws ClassCastException here
	 * and in backToUserCenter.
	 */
	public void setTitle(String title) {
		((ClientMainActivity) mContext).setTitle(title);
	}

	public void backToUserCenter() {
		((ClientMainActivity) mContext).selectUserCenterMenu();
	}

}
