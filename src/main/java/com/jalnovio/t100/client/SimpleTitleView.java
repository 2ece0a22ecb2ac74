/*
 * A title bar view that inflates its own layout, shows a text title, and closes a chosen activity
 * when its back button is pressed. setActivity must be called before the button does anything.
 */
package com.jalnovio.t100.client;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SimpleTitleView extends RelativeLayout implements View.OnClickListener {
	private Context mContext;
	private TextView mTitleView;
	private Button mBackView;
	private String mTitle;
	private Activity mActivity;
	
	public SimpleTitleView(Context context) {
		super(context);
		mContext = context;
		initView();
	}

	public SimpleTitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initView();
	}
	
	private void initView() {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching the inflated layout to this view makes its children this view's own, which is
		// why the findViewById calls below find them.
		inflater.inflate(R.layout.simple_title_view, this, true);

		mTitleView = (TextView) findViewById(R.id.middle_title);		
		mBackView = (Button) findViewById(R.id.left_back);
		mBackView.setOnClickListener(this);
	}
	
	/**
	 * A null title is ignored, and the previous text stays.
	 */
	public void setTitle(String title) {
		if (title != null) {
			mTitle = title;
			mTitleView.setText(mTitle);
		}
	}
	
	public void setActivity(Activity activity) {
		mActivity = activity;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {			
			case R.id.left_back:
				// Without an activity set, a click on the back button is ignored.
				if (mActivity != null)
					mActivity.finish();
				break;
			default:
				break;
		}
	}

}
