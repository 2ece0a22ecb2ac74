/*
 * Shows one web page in a WebView under a custom title bar whose back button closes the activity.
 * onCreate reads the url, title, html and focus strings from the launching intent into static
 * fields, then initBrowserView attaches the WebView clients, sets the title text and starts
 * loading the url. The WebViewClient reports each page start and finish by posting a message to
 * mHandler and then updating the refresh state.
 */
package com.jalnovio.t100.client;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

public class BrowserActivity extends Activity implements View.OnClickListener {

	private static String TAG = "BrowserActivity";
	private Context mContext;

	// UI
	private WebView mWebView;
	private ImageView mTitleBack;
	private TextView mTitleContent;
	private ProgressDialog mProgressDialog;

	// PARAMS
	private static String mUrl = "";
	private static String mTitle = "";
	private static String mHtml = "";
	private static String mFocus = "";

	// STATUS
	private static boolean isLoadFinished = false;

	// WEBVIEW STATUS
	private static final int PROGRESS_SHOW = 1;
	private static final int PROGRESS_HIDE = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		setContentView(R.layout.browser_activity);

		// 获取intent数据
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// getExtras() returns null when the intent carries no extras, so the launcher must supply
		// them, and a missing key yields null. The target fields are static, so a later instance
		// overwrites these values for every instance.
		mUrl = bundle.getString("url"); // URL
		mTitle = bundle.getString("title"); // 标题
		mHtml = bundle.getString("html"); // 源码
		mFocus = bundle.getString("focus"); // focusTag

		// Held for switchToOtherBrowser, which starts the outside viewer from this activity.
		mContext = this;

		initBrowserView();

	}

	private void initBrowserView() {
		// UI
		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Both clients are attached before loadUrl so that the first page's start and finish
		// callbacks already reach them.
		mWebView.setWebChromeClient(new MyWebChromeClient());
		mWebView.setWebViewClient(new MyWebViewClient());

		mTitleContent = (TextView) findViewById(R.id.title_content);
		mTitleContent.setTextColor(getResources().getColor(R.color.black));
		mTitleContent.setText(mTitle);

		mTitleBack = (ImageView) findViewById(R.id.title_left_btn);
		mTitleBack.setOnClickListener(this);

		// 载入网页
		mWebView.loadUrl(mUrl);
	}

	private void reload(String url) {
		mWebView.loadUrl(url);
	}

	private void OnLoadStatus() {
		setBtnRefreshVisible(false);
	}

	private void OnFinishStatus() {
		setBtnRefreshVisible(true);
		Boolean canGoBack = mWebView.canGoBack();
		Boolean canGoForward = mWebView.canGoForward();
	}

	private void setBtnRefreshVisible(boolean val) {
	}

	// 转到用户安装的默认浏览器
	private void switchToOtherBrowser(String url) {
		Uri uri = Uri.parse(url);
		// The VIEW action lets whichever installed app handles the URI's scheme open it. Because
		// it is started from an activity context, no new-task flag is needed.
		Intent viewIntent = new Intent("android.intent.action.VIEW", uri);
		mContext.startActivity(viewIntent);
	}

	/**
	 * Built while the activity is constructed, normally on the main thread, so messages posted
	 * from the WebView callbacks are handled on that thread.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Dispatch uses arg1, which carries PROGRESS_SHOW or PROGRESS_HIDE rather than a what
			// code. With only a default case, every message goes to the base handler.
			int action = msg.arg1;

			switch (action) {
			default:
				super.handleMessage(msg);
				break;
			}
		}

	};

	private class MyWebChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			// Only the final step, 100, is logged, and intermediate progress values pass through
			// silently.
			if (100 == newProgress) {
				Log.d(TAG, "onProgressChanged 100");
			}
		}

	}

	private class MyWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d(TAG, "onPageFinished");
			// The handler is told to hide progress before the refresh state is updated.
			Message msg = new Message();
			msg.arg1 = PROGRESS_HIDE;
			mHandler.sendMessage(msg);
			OnFinishStatus();
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d(TAG, "onPageStarted");
			Message msg = new Message();
			msg.arg1 = PROGRESS_SHOW;
			mHandler.sendMessage(msg);
			OnLoadStatus();
			super.onPageStarted(view, url, favicon);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void finish() {

		super.finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_btn:
			finish();
			break;
		}
	}

	/**
	 * Example: focus "home", url "u" and time 120 give "Browser  Timecost:  120,Focus: home, URL
	 * --> u" followed by a newline.
	 */
	private String rebuildlog(String focus, String url, long time) {
		return "Browser  Timecost:  " + time + ",Focus: " + focus
				+ ", URL --> " + url + "\n";
	}

}
