/*
 * Hosts the client's main screen: a three-item menu switches one content pane at a time among an
 * info page, a user-centre page and a device list, and the user-centre items open login,
 * registration, account-edit and password-reset views or dialogs. Every background result comes
 * back through mMainHandler on the main thread as a numbered message: LAN scan progress, login
 * state changes and update check and download progress each have their own message. onCreate
 * builds the views, signs in to the push service, creates the recorder and update singletons and
 * posts an auto-login. Push messages of type "client" add, change or remove WAN device rows.
 * onDestroy undoes the setup: it logs out, closes both data connections and clears the shared
 * session.
 */
package com.jalnovio.t100.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnovio.t100.remote.Account;
import com.jalnovio.t100.remote.Association;
import com.jalnovio.t100.remote.ClientInteractive;
import com.jalnovio.t100.remote.DataSession;
import com.jalnovio.t100.remote.Device;
import com.jalnovio.t100.remote.RemoteCamRecorder;
import com.jalnovio.t100.remote.RemoteMicRecorder;
import com.jalnovio.t100.remote.lan.LanClientDataConnection;
import com.jalnovio.t100.remote.push.baidu.FormatMessage;
import com.jalnovio.t100.remote.push.baidu.IPushMessageHandler;
import com.jalnovio.t100.remote.push.baidu.Pusher;
import com.jalnovio.t100.remote.smsverify.ISmsVerify;
import com.jalnovio.t100.remote.smsverify.ISmsVerifyResultCallback;
import com.jalnovio.t100.remote.smsverify.MobSmsVerify;
import com.jalnovio.t100.remote.smsverify.SmsVerifyResultHandler;
import com.jalnovio.t100.remote.smsverify.VerifyCodeButton;
import com.jalnovio.t100.util.Misc;
import com.jalnovio.t100.util.TextUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientMainActivity extends Activity implements IPushMessageHandler {

	private static final String TAG = "ClientMainActivity2";
	
	public static final boolean DISABLE_USER_CENTER = false;

	/**
	 * Runs a LAN scan from a Timer thread; onPause cancels the Timer that would run it, so no scan
	 * starts while the activity is paused.
	 */
	public class MyScanLanTimerTask extends TimerTask {
		@Override
		public void run() {
			scanLanDevices();
		}
	}

	/**
	 * Set to null after cancel in onPause, because a cancelled java.util.Timer cannot schedule
	 * again and a new one must be created.
	 */
	private Timer mScanLanTimer = null;
	private TimerTask mScanLanTimerTask = null;

	/**
	 * Chooses the scan method in scanLanDevices: true uses UDP broadcast, false uses the TCP scan
	 * that is handed this phone's own Wi-Fi address.
	 */
	private boolean mUdpBroadcastScan = true;

	public static final String WLAN_SCAN_DEVICE_NO_DEVICE = "没有找到机器人";
	public static final String WLAN_SCAN_DEVICE_CONNECTION_INVALID = "WLAN连接不可用";
	public static final String WLAN_SCAN_DEVICE_FAIL = "寻找机器人失败，请重试";

	private static final int MENU_TEXT_COLOR_DEFAULT = Color.BLACK;
	private static final int MENU_TEXT_COLOR_SELECTED = 0xffff1493;
	private static final String MENU_MAIN_TEXT = "示例科技";
	private static final String MENU_USER_TEXT = "用户中心";
	private static final String MENU_DEVICE_TEXT = "我的机器人";
	
	private static final int TITLE_TEXT_COLOR_DEFAULT = Color.WHITE;

	/**
	 * Scan messages: START clears the LAN rows and shows the busy state; RESULT uses arg1 == 2 for
	 * one found device in obj, and arg1 == 1 for scan end with the device count in arg2.
	 */
	public static final int MSG_SCAN_LAN_DEVICE_START = 1001;
	public static final int MSG_SCAN_LAN_DEVICE_RESULT = 1002;

	/**
	 * Login messages rebuild or clear the WAN rows; AUTO_LOGIN tries a login with the saved
	 * username and password.
	 */
	public static final int MSG_USER_LOGINED = 2001;
	public static final int MSG_USER_UNLOGINED = 2002;
	public static final int MSG_AUTO_LOGIN = 2003;
	/**
	 * Update messages: CHECK uses arg1 0 for no version, 1 for checking and 2 for found; DOWNLOAD
	 * carries progress in arg1, below 0 for failure and 100 or more for done.
	 */
	public static final int MSG_CHECK_NEW_VERSION = 3001;
	public static final int MSG_DOWNLOAD_NEW_VERSION = 3002;

	private Context mContext;

	/**
	 * Static, so the session is shared by every instance of this class and outlives any one of
	 * them; onDestroy sets it back to null.
	 */
	private static DataSession mActiveDataSession;

	private LinearLayout mMainInfoView;
	private LinearLayout mUserCenterView;
	private MyDeviceView mMyDeviceView;
	private UserCenterLoginView mUserCenterLoginView;
	private UserCenterRegisterView2 mUserCenterRegisterView2;
	private UserCenterBindView mUserCenterBindView;
	private UserCenterDataView mUserCenterDataView;
	public IPushMessageHandler mPushMessageHandler;

	private View mCheckNewVersion;
	private View mHelp;
	private View mBuy;
	private TextView mCurrentVersion;

	private TextView mUserForgetPassword;
	private TextView mUserResetPassword;

	private TextView mMenuMainInfo;
	private TextView mMenuUserCenter;
	private TextView mMenuMyDevice;

	/**
	 * Set on every non-null showContentArea call, so enableLastView can bring back whichever pane
	 * was shown last.
	 */
	private View mLastView; // 上一次显示的控件
	private LinearLayout mMenuArea;
	private RelativeLayout mHeaderArea;
	private RelativeLayout mHeader;// 主菜单页面title
	private RelativeLayout mSimpleHeader;// 子菜单页面title
	private TextView mTitle;

	private TextView mUserStateText;
	private View mUserUnlogin;
	private View mUserLogin;
	private TextView mUserRegister;
	private TextView mUserModifyPassword;
	private TextView mUserModifyEmail;

	private ProgressDialog mProgressDialog;
	private ProgressDialog mDownloadDialog;

	/**
	 * Time of the first back press in milliseconds; 0 means no exit is pending.
	 */
	private long first_click = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate ++");
		
		// Window features have to be requested before any content is added, so this runs before
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);

		mContext = this;
		
		setContentView(R.layout.client_main_activity);
		
		// The views must exist before the handler runs, because the MSG_AUTO_LOGIN posted below
		// leads to MSG_USER_LOGINED, which fills mMyDeviceView.
		initView();

		Pusher.createPusher(mContext, ClientApplication.getInstance(), this, false);
		Pusher.getPusher().loginClient();
		
		RemoteMicRecorder.createInstance();
		RemoteCamRecorder.createInstance();

		// UpdateClient is given mMainHandler; update check and download progress are handled in
		// its MSG_CHECK_NEW_VERSION and MSG_DOWNLOAD_NEW_VERSION cases.
		UpdateClient.createInstance(mContext, mMainHandler);

		// Posted rather than called, so the login attempt runs only after onCreate returns and the
		// first layout is in place.
		mMainHandler.sendEmptyMessage(MSG_AUTO_LOGIN);
		
		Log.d(TAG, "onCreate --");
	}

	public void showProgressDialog(String text) {
		// One dialog is created and reused. A null text keeps whatever message the dialog showed
		// last time.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(mContext);
		}
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		if (text != null) {
			mProgressDialog.setMessage(text);
		}
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	private void cancelProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.cancel();
		}
	}

	private void showDownloadDialog() {
		// Title, style and cancel rules are set only when the dialog is first created; each later
		// call only resets the bar to 0 before showing it.
		if (mDownloadDialog == null) {
			mDownloadDialog = new ProgressDialog(mContext);
			mDownloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mDownloadDialog.setTitle("下载新版本");
			mDownloadDialog.setMessage("正在下载，请稍后 ...");
			mDownloadDialog.setIndeterminate(false);
			mDownloadDialog.setCancelable(false);
		}

		mDownloadDialog.setProgress(0);

		mDownloadDialog.show();
	}

	/**
	 * Created as a field on the thread that builds the activity, so it is bound to that thread's
	 * looper and every case below can touch views. Background threads reach the UI only through
	 * this handler.
	 */
	public Handler mMainHandler = new Handler() {
		// Progress from the last download message; -1 means no download dialog is open yet, so
		// only the first 0 after that opens one.
		int mLastDownloadProgress = -1;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SCAN_LAN_DEVICE_START:
				mMyDeviceView.updateScanLanUI(true);
				mMyDeviceView.clearDevices(Device.DEVICE_TYPE_LAN);
				break;
			case MSG_SCAN_LAN_DEVICE_RESULT: {
				// At scan end the busy state is cleared first, so it goes away even when nothing
				// was found.
				if (msg.arg1 == 1) { // scan complete
					mMyDeviceView.updateScanLanUI(false);

					// When mRefreshScanCompleteDevices is true, rows added one at a time by arg1
					// == 2 messages are dropped and rebuilt from the connection's full device
					// list. When it is false, those rows are kept and only the count is shown.
					if (mRefreshScanCompleteDevices) {
						mMyDeviceView.clearDevices(Device.DEVICE_TYPE_LAN);
					}

					int n = msg.arg2;
					Log.d(TAG, "MSG_LAN_DEVICE_RESULT: " + n + " devices");
					if (n > 0) {
						if (mRefreshScanCompleteDevices) {
							ArrayList<Device> dl = ((LanClientDataConnection) ClientInteractive.getInstance()
									.getLanDataConnection()).getDeviceList2();
							if (dl != null && dl.size() > 0) {
								for (int i = 0; i < dl.size(); ++i) {
									Device device = dl.get(i);
									mMyDeviceView.addDevice(device);
								}
							}
						}

						// The toast reports arg2 as the count even when the list is not rebuilt;
						// for example arg2 = 3 shows the message with 3.
						Toast.makeText(mContext, "找到" + n + "个机器人", Toast.LENGTH_SHORT).show();
					} else {
						Log.d(TAG, "scan no lan device found");
						Toast.makeText(mContext, "没有找到机器人", Toast.LENGTH_SHORT).show();
					}
				} else if (msg.arg1 == 2) { // get one device
					Device d = (Device) msg.obj;
					mMyDeviceView.addDevice(d);
				}
			}
				break;
			case MSG_USER_LOGINED:
				// WAN rows are always cleared first, so repeated login notices rebuild the list
				// and do not add duplicate rows. Associations with a null mDevice are skipped.
				mMyDeviceView.clearDevices(Device.DEVICE_TYPE_WAN);
				if (ClientInteractive.getInstance().isLogined()) {
					ArrayList<Association> al = ClientInteractive.getInstance().getBoundDevices();
					if (al != null) {
						for (int i = 0; i < al.size(); ++i) {
							Device d = al.get(i).mDevice;
							if (d != null) {
								mMyDeviceView.addDevice(d);
							}
						}
					}
				}
				break;
			case MSG_USER_UNLOGINED:
				mMyDeviceView.clearDevices(Device.DEVICE_TYPE_WAN);
				break;
			case MSG_AUTO_LOGIN: {
				// Runs only when remember-password is set; a negative result from
				// loginAutoUserType leaves the user logged out and sends no message.
				if (ClientSettings.getRememberPassword()) {
					String username = ClientSettings.getUsername();
					String password = ClientSettings.getPassword();
					int ret = ClientInteractive.getInstance().loginAutoUserType(username, password, Config.OEM,
							ClientSettings.getPushUserId(), ClientSettings.getPushChannelId());
					if (ret >= 0) {
						notifyLogined(true);
					}
				}
			}
				break;

			case MSG_DOWNLOAD_NEW_VERSION: {
				Log.d(TAG, "MSG_DOWNLOAD_NEW_VERSION: progress " + msg.arg1);
				// A negative value ends the download: the dialog closes and the update button is
				// enabled again so the user can retry.
				if (msg.arg1 < 0) { // download failed
					if (mDownloadDialog != null) {
						mDownloadDialog.dismiss();
					}
					Toast.makeText(mContext, "新版本下载错误", Toast.LENGTH_SHORT).show();
					mCheckNewVersion.setEnabled(true);
				} else { // downloading
					// Only a 0 arriving while mLastDownloadProgress is still -1 opens the dialog,
					// so a repeated 0 in the same download does not reset the bar.
					if (msg.arg1 == 0 && mLastDownloadProgress < 0) {
						showDownloadDialog();
						if (mDownloadDialog == null) {
							Toast.makeText(mContext, "新版本下载开始", Toast.LENGTH_SHORT).show();
						}
					} else if (msg.arg1 > 0 && msg.arg1 < 100) {
						if (mDownloadDialog != null) {
							mDownloadDialog.setProgress(msg.arg1);
						} else {
							Toast.makeText(mContext, "新版本下载" + msg.arg1 + "%", Toast.LENGTH_SHORT).show();
						}
					}
				}

				mLastDownloadProgress = msg.arg1;

				// 100 or more means done. Resetting to -1 lets the next download's first 0 open
				// the dialog again, for example after a second check.
				if (msg.arg1 >= 100) { // download complete
					mLastDownloadProgress = -1;

					if (mDownloadDialog != null) {
						mDownloadDialog.setProgress(100);
					} else {
						Toast.makeText(mContext, "新版本下载完成", Toast.LENGTH_SHORT).show();
					}

					mCheckNewVersion.setEnabled(true);
					if (mDownloadDialog != null) {
						mDownloadDialog.dismiss();
					}

					// Logs out before the package installer is started with the downloaded file,
					// using the installer MIME type.
					ClientInteractive.getInstance().unlogin();

					Log.d(TAG, "MSG_DOWNLOAD_NEW_VERSION: md5: " + Misc.getFileMD5(UpdateClient.getDownloadFilePath()));
					
					Intent intent = new Intent(Intent.ACTION_VIEW);  
					intent.setDataAndType(Uri.fromFile(new File(UpdateClient.getDownloadFilePath())), "application/vnd.android.package-archive");
					ClientMainActivity.this.startActivity(intent);
				}
			}
				break;

			// Only arg1 0 enables the button again; after 2 the button stays off until the
			// download reports failure or completion.
			case MSG_CHECK_NEW_VERSION:
				switch (msg.arg1) {
				case 0:
					Toast.makeText(mContext, "没有新版本", Toast.LENGTH_SHORT).show();
					mCheckNewVersion.setEnabled(true);
					break;
				case 1:
					Toast.makeText(mContext, "正在检查新版本", Toast.LENGTH_SHORT).show();
					break;
				case 2:
					Toast.makeText(mContext, "发现新版本，准备下载 ...", Toast.LENGTH_SHORT).show();
					break;
				}
				break;
			default:
				break;
			}
		}
	};

	private void initView() {
		Log.d(TAG, "initView ++");

		mHeaderArea = (RelativeLayout) findViewById(R.id.header_area);
		mMenuArea = (LinearLayout) findViewById(R.id.menu_area);
		mHeader = (RelativeLayout) findViewById(R.id.header);
		mSimpleHeader = (RelativeLayout) findViewById(R.id.header_simple);
		mTitle = (TextView) findViewById(R.id.title_name);
		mTitle.setTextColor(TITLE_TEXT_COLOR_DEFAULT);

		MyOnClickListener myOnClickListener = new MyOnClickListener();
		mMenuMainInfo = (TextView) findViewById(R.id.menu_main_info);
		mMenuUserCenter = (TextView) findViewById(R.id.menu_user_center);
		mMenuMyDevice = (TextView) findViewById(R.id.menu_my_device);
		mMenuMainInfo.setOnClickListener(myOnClickListener);
		mMenuUserCenter.setOnClickListener(myOnClickListener);
		mMenuMyDevice.setOnClickListener(myOnClickListener);
		mMenuMainInfo.setText(MENU_MAIN_TEXT);
		mMenuUserCenter.setText(MENU_USER_TEXT);
		mMenuMyDevice.setText(MENU_DEVICE_TEXT);

		mUserCenterView = (LinearLayout) findViewById(R.id.user_center);
		mUserCenterLoginView = (UserCenterLoginView) findViewById(R.id.user_center_login);
		mUserStateText = (TextView) findViewById(R.id.user_state_text);
		mUserCenterBindView = (UserCenterBindView) findViewById(R.id.user_center_bind);
		mUserCenterRegisterView2 = (UserCenterRegisterView2) findViewById(R.id.user_center_register);
		mUserCenterDataView = (UserCenterDataView) findViewById(R.id.user_center_data);
		mMyDeviceView = (MyDeviceView) findViewById(R.id.my_device);

		mMainInfoView = (LinearLayout) findViewById(R.id.main_info);
		mCheckNewVersion = findViewById(R.id.check_new_version);
		mCheckNewVersion.setOnClickListener(myOnClickListener);
		mCurrentVersion = (TextView) findViewById(R.id.current_version);
		mCurrentVersion.setText(ClientSettings.getVersion());
		mHelp = findViewById(R.id.help);
		mHelp.setOnClickListener(myOnClickListener);
		mBuy = findViewById(R.id.buy);
		mBuy.setOnClickListener(myOnClickListener);

		mUserLogin = findViewById(R.id.user_login);
		mUserUnlogin = findViewById(R.id.user_unlogin);
		mUserRegister = (TextView) findViewById(R.id.user_register);
		mUserLogin.setOnClickListener(myOnClickListener);
		mUserUnlogin.setOnClickListener(myOnClickListener);
		mUserRegister.setOnClickListener(myOnClickListener);

		mUserModifyPassword = (TextView) findViewById(R.id.user_modify_password);
		mUserModifyPassword.setOnClickListener(myOnClickListener);
		mUserModifyEmail = (TextView) findViewById(R.id.user_modify_email);
		mUserModifyEmail.setOnClickListener(myOnClickListener);

		mUserForgetPassword = (TextView) findViewById(R.id.user_forget_password);
		mUserForgetPassword.setOnClickListener(myOnClickListener);
		mUserResetPassword = (TextView) findViewById(R.id.user_reset_password);
		mUserResetPassword.setOnClickListener(myOnClickListener);
		findViewById(R.id.user_data).setOnClickListener(myOnClickListener);

		// Starts on the info page, which also sets the title and header for it.
		selectMenuItem(mMenuMainInfo);
		
		Log.d(TAG, "initView --");
	}

	/**
	 * Shared click handler: menu ids go to selectMenuItem, user-centre ids go to selectUserItem,
	 * and the update, help and buy actions are handled here.
	 */
	public class MyOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.menu_main_info:
			case R.id.menu_my_device:
			case R.id.menu_user_center:
				selectMenuItem(v);
				break;
			case R.id.check_new_version:
				// Disabled so a second tap cannot start a second check thread while this one runs;
				// the handler enables it again.
				mCheckNewVersion.setEnabled(false);
				new Thread() {
					public void run() {
						mMainHandler
								.sendMessage(mMainHandler.obtainMessage(ClientMainActivity.MSG_CHECK_NEW_VERSION, 1, 0));
						// one attempt plus up to three retries
						int tries = 3;
						// For example, four null results in a row: after the first, tries goes 3
						// to 2, then 2 to 1, then 1 to 0, and the fourth null sees 0 and stops the
						// loop.
						String config;
						while (true) {
							config = UpdateClient.getInstance().checkNewVersion(30000);
							if (config != null) {
								break;
							}
							if (tries-- <= 0) {
								break;
							}
						}
						if (config != null) {
							Log.d(TAG, "config: " + config);
							mMainHandler.sendMessage(mMainHandler.obtainMessage(ClientMainActivity.MSG_CHECK_NEW_VERSION,
									2, 0));
							// Only mPath from the parsed config is used; the download writes to
							// UpdateClient.getDownloadFilePath(), the same path the handler later
							// opens.
							UpdateClient.UpdateConfig uc = UpdateClient.UpdateConfig.buildUpdateConfig(config);
							UpdateClient.getInstance().downloadNewVersion(uc.mPath, UpdateClient.getDownloadFilePath(),
									30000);
						} else {
							Log.d(TAG, "config null");
							mMainHandler.sendMessage(mMainHandler.obtainMessage(ClientMainActivity.MSG_CHECK_NEW_VERSION,
									0, 0));
						}
					}
				}.start();
				break;
			case R.id.help:
				Intent i = new Intent();
				// Opens BrowserActivity by class name and passes the page address and title as the
				// extras "url" and "title".
				i.setClassName(getPackageName(), "com.jalnovio.t100.client.BrowserActivity");
				i.putExtra("url", "http://www.vendor.example/sms/J01.htm");
				i.putExtra("title", "示例科技：帮助");
				mContext.startActivity(i);
				break;
			case R.id.buy:
				{
					Log.d(TAG, "url: " + Config.URL_TO_BUY);
					// A null Config.URL_TO_BUY turns the item into a toast instead of opening a
					// browser.
					if (Config.URL_TO_BUY == null) {
						Toast.makeText(mContext, "暂不支持此项功能", Toast.LENGTH_SHORT).show();
					} else {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Config.URL_TO_BUY));
						mContext.startActivity(intent);
					}
				}
				break;
			case R.id.user_login:
			case R.id.user_unlogin:
			case R.id.user_modify_password:
			case R.id.user_modify_email:
			case R.id.user_forget_password:
			case R.id.user_reset_password:
			case R.id.user_register:
			case R.id.user_data:
				selectUserItem(v.getId());
				break;
			default:
				break;
			}
		}

	}

	// 显示当前界面
	private void showContentArea(View v) {
		// Hides all three main panes and all four user-centre sub-views before showing v, so
		// exactly one of them is visible afterwards. A null v changes nothing and leaves mLastView
		// as it was.
		if (v != null) {
			mUserCenterView.setVisibility(View.GONE);
			mMyDeviceView.setVisibility(View.GONE);
			mMainInfoView.setVisibility(View.GONE);

			mUserCenterLoginView.setVisibility(View.GONE);
			mUserCenterBindView.setVisibility(View.GONE);
			mUserCenterRegisterView2.setVisibility(View.GONE);
			mUserCenterDataView.setVisibility(View.GONE);

			v.setVisibility(View.VISIBLE);
			mLastView = v;
		}
	}

	// 选择菜单项
	private void selectMenuItem(View v) {
		// Every item is reset to the default colour before the chosen one is highlighted, so only
		// one item is highlighted at a time.
		mMenuMainInfo.setTextColor(MENU_TEXT_COLOR_DEFAULT);
		mMenuUserCenter.setTextColor(MENU_TEXT_COLOR_DEFAULT);
		mMenuMyDevice.setTextColor(MENU_TEXT_COLOR_DEFAULT);
		((TextView) v).setTextColor(MENU_TEXT_COLOR_SELECTED);
		switch (v.getId()) {
		case R.id.menu_main_info:
			mTitle.setText(MENU_MAIN_TEXT);
			mHeader.setVisibility(View.VISIBLE);
			showContentArea(mMainInfoView);
			break;
		case R.id.menu_user_center:
			mTitle.setText(MENU_USER_TEXT);
			// The user-centre page hides the main header, and its login text and login/logout
			// buttons are refreshed from the current login state each time it opens.
			mHeader.setVisibility(View.GONE);
			if (ClientInteractive.getInstance().isLogined()) {
				mUserStateText.setText("已登录 | " + ClientInteractive.getInstance().getLoginedUsername());
				mUserLogin.setVisibility(View.GONE);
				mUserUnlogin.setVisibility(View.VISIBLE);
			} else {
				mUserStateText.setText("未登录");
				mUserLogin.setVisibility(View.VISIBLE);
				mUserUnlogin.setVisibility(View.GONE);
			}
			showContentArea(mUserCenterView);
			break;
		case R.id.menu_my_device:
			mTitle.setText(MENU_DEVICE_TEXT);
			mHeader.setVisibility(View.VISIBLE);
			showContentArea(mMyDeviceView);
			break;
		}
	}

	// 选择我的个人中心界面的菜单
	public void selectUserItem(int resId) {
		// Login and user data show sub-views inside the content area. Logout takes effect at once,
		// password and email changes and password reset use dialogs, and registration and
		// forgotten passwords go through their own methods.
		switch (resId) {
		case R.id.user_login:
			mTitle.setText("登录");
			showContentArea(mUserCenterLoginView);
			break;
		case R.id.user_unlogin:
			// The text and buttons are set from isLogined after unlogin rather than assumed.
			// notifyLogined(false) then posts MSG_USER_UNLOGINED, which clears the WAN rows once
			// more after the direct clear.
			ClientInteractive.getInstance().unlogin();
			mMyDeviceView.clearDevices(Device.DEVICE_TYPE_WAN);

			if (ClientInteractive.getInstance().isLogined()) {
				mUserStateText.setText("已登录 | " + ClientInteractive.getInstance().getLoginedUsername());
				mUserLogin.setVisibility(View.GONE);
				mUserUnlogin.setVisibility(View.VISIBLE);
			} else {
				mUserStateText.setText("未登录");
				mUserLogin.setVisibility(View.VISIBLE);
				mUserUnlogin.setVisibility(View.GONE);
			}
			notifyLogined(false);
			break;
		case R.id.user_modify_password:
			// Editing needs a login, because the dialog uses the session id and username of the
			// logged-in user.
			if (!ClientInteractive.getInstance().isLogined()) {
				Toast.makeText(mContext, "您还没有登录", Toast.LENGTH_SHORT).show();
			} else {
				final LinearLayout layout = (LinearLayout) LayoutInflater.from(mContext)
						.inflate(R.layout.client_user_modify_password_view, null);
				new AlertDialog.Builder(mContext).setTitle("修改密码").setView(layout)
						.setPositiveButton("修改", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								String sid = ClientInteractive.getInstance().getLoginedSessionId();
								String user = ClientInteractive.getInstance().getLoginedUsername();
								String old_pass = ((EditText) layout.findViewById(R.id.edit_old_pass)).getText()
										.toString();
								String new_pass = ((EditText) layout.findViewById(R.id.edit_new_pass)).getText()
										.toString();
								String new_pass_confirm = ((EditText) layout.findViewById(R.id.edit_new_pass_confirm))
										.getText().toString();
								Log.d(TAG, "modify password: user " + user);
								// Only the two new-password fields are compared here; the old
								// password is sent to Account.modifyAccount unchecked and the
								// email argument is null.
								if (new_pass == null || new_pass_confirm == null
										|| !new_pass.equals(new_pass_confirm)) {
									Toast.makeText(mContext, "新密码不正确", Toast.LENGTH_SHORT).show();
								} else {
									if (Account.modifyAccount(sid, user, old_pass, new_pass, null) >= 0) {
										Toast.makeText(mContext, "修改密码成功", Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(mContext, "修改密码失败", Toast.LENGTH_SHORT).show();
									}
								}
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
			}
			break;

		case R.id.user_modify_email:
			Log.d(TAG, "++++++++++" + "R.id.user_modify_email----------");
			if (!ClientInteractive.getInstance().isLogined()) {
				Toast.makeText(mContext, "您还没有登录", Toast.LENGTH_SHORT).show();
			} else {
				final LinearLayout layout = (LinearLayout) LayoutInflater.from(mContext)
						.inflate(R.layout.client_user_modify_email_view, null);
				new AlertDialog.Builder(mContext).setTitle("修改电子邮件").setView(layout)
						.setPositiveButton("修改", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								String sid = ClientInteractive.getInstance().getLoginedSessionId();
								String user = ClientInteractive.getInstance().getLoginedUsername();
								String old_email = ((EditText) layout.findViewById(R.id.edit_old_email)).getText()
										.toString();
								String new_email = ((EditText) layout.findViewById(R.id.edit_new_email)).getText()
										.toString();

								Log.d(TAG, "modify password: user " + user + ", old_email " + old_email + ", new_email "
										+ new_email);

								// A new email equal to the old one is rejected without a request;
								// the password arguments are null so only the email is sent.
								if (new_email == null || new_email.equals(old_email)) {
									Toast.makeText(mContext, "新邮件地址不正确", Toast.LENGTH_SHORT).show();
								} else {
									if (Account.modifyAccount(sid, user, null, null, new_email) >= 0) {
										Toast.makeText(mContext, "修改电子邮件成功", Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(mContext, "修改电子邮件失败", Toast.LENGTH_SHORT).show();
									}
								}
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
			}
			break;

		case R.id.user_data:
			mTitle.setText("用户信息");
			showContentArea(mUserCenterDataView);
			break;
		case R.id.user_register:
			processAgreement();
			break;
		case R.id.user_forget_password:
			processForgetPassword();
			break;
		case R.id.user_reset_password: {
			final LinearLayout layout = (LinearLayout) LayoutInflater.from(mContext)
					.inflate(R.layout.client_user_reset_password_view, null);
			new AlertDialog.Builder(mContext).setTitle("重置密码").setView(layout)
					.setPositiveButton("重置密码", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String user = ((EditText) layout.findViewById(R.id.edit_user_name)).getText().toString();
							String scode = ((EditText) layout.findViewById(R.id.edit_security_code)).getText()
									.toString();
							String password = ((EditText) layout.findViewById(R.id.edit_new_password)).getText()
									.toString();
							String confirm_password = ((EditText) layout.findViewById(R.id.edit_confirm_new_password))
									.getText().toString();
							Log.d(TAG, "reset password: user " + user);

							// All three fields must be non-empty and the two passwords equal
							// before Account.resetPassword is called; any gap gives the same
							// failure toast as a server refusal.
							if (user == null || user.length() <= 0 || scode == null || scode.length() <= 0
									|| password == null || password.length() <= 0
									|| !password.equals(confirm_password)) {
								Toast.makeText(mContext, "密码重置失败", Toast.LENGTH_SHORT).show();
							} else {
								if (Account.resetPassword(user, scode, password) >= 0) {
									Toast.makeText(mContext, "密码重置成功", Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(mContext, "密码重置失败", Toast.LENGTH_SHORT).show();
								}
							}
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
		}
			break;
		}
	}

	/**
	 * Two-step SMS reset: VerifyCodeButton sends a code request for the mobile number, and the
	 * dialog's OK button sends the typed code for checking. The callback first drives the button
	 * countdown; after a successful check it validates the number and the two passwords before
	 * asking the server to reset.
	 */
	public void processForgetPassword() {
		final LinearLayout layout = (LinearLayout) LayoutInflater.from(mContext)
				.inflate(R.layout.client_user_forget_password_view2, null);
		final Button btnGetVerifyCode = (Button) layout.findViewById(R.id.btn_get_verify_code);
		final EditText editMobile = (EditText) layout.findViewById(R.id.edit_user_name);
		final VerifyCodeButton listener = new VerifyCodeButton(this, btnGetVerifyCode, editMobile);

		ISmsVerifyResultCallback callback = new ISmsVerifyResultCallback() {
			@Override
			public void cbRequestVerifyCodeResult(boolean success) {
				if (success) {
					listener.startButtonCountdown();
				} else {
					listener.resetButton();
				}
			}

			@Override
			public void cbCheckVerifyCodeResult(boolean success) {
				if (success) {
					String user = ((EditText) layout.findViewById(R.id.edit_user_name)).getText().toString();
					String pass = ((EditText) layout.findViewById(R.id.edit_pass)).getText().toString();
					String pass2 = ((EditText) layout.findViewById(R.id.edit_pass_again)).getText().toString();
					// Local checks run only after the code is accepted, so a wrong code never
					// reaches them; the reset itself is only sent when they pass.
					if (TextUtil.isInvalidMobileNumber(user)) {
						Toast.makeText(mContext, "手机号无效", Toast.LENGTH_SHORT).show();
					} else {
						if (TextUtil.isInvalidPassword(pass) || TextUtil.isInvalidPassword(pass2)
								|| !pass.equals(pass2)) {
							Toast.makeText(mContext, "密码无效", Toast.LENGTH_SHORT).show();
						} else {
							if (Account.resetPasswordByMobile(user, pass, null, false) >= 0) {
								Toast.makeText(mContext, "密码重置成功，请重新登录", Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(mContext, "密码重置失败", Toast.LENGTH_SHORT).show();
							}
						}
					}
				} else {
					Toast.makeText(mContext, "验证码无效", Toast.LENGTH_SHORT).show();
				}
			}
		};
		SmsVerifyResultHandler handler = new SmsVerifyResultHandler(callback);

		JSONObject json;
		final ISmsVerify smsVerify = MobSmsVerify.getSmsVerify();
		// If the key JSON cannot be built the method returns before the verifier is set up, and no
		// dialog is shown.
		try {
			json = new JSONObject();
			json.put("app_key", Config.VERIFY_APP_KEY);
			json.put("app_secret", Config.VERIFY_APP_KEY2);
		} catch (JSONException e1) {
			e1.printStackTrace();
			return;
		}
		// The verifier is set up and given the result handler before the button listener gets it,
		// so callbacks can be delivered for the first code request.
		smsVerify.initSmsVerify(mContext, json.toString());
		smsVerify.setResultHandler(handler);

		listener.setSmsVerify(smsVerify);

		btnGetVerifyCode.setOnClickListener(listener);

		new AlertDialog.Builder(mContext).setTitle("使用手机号重设密码").setView(layout)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final String code = ((EditText) layout.findViewById(R.id.edit_verify_code)).getEditableText()
								.toString();
						// The dialog closes on OK, so the check result is only shown by toast. The
						// zone argument is always "86" and the number is read from the same field
						// the code was requested for.
						smsVerify.checkVerifyCode("86",editMobile.getEditableText().toString(), code);
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

	public void processAgreement() {
		final RelativeLayout layout = (RelativeLayout) LayoutInflater.from(mContext)
				.inflate(R.layout.client_user_agreement_view, null);
		// The agreement text is a page bundled in the app's assets, shown in a WebView with
		// JavaScript and zoom enabled.
		WebView webview = (WebView) layout.findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setSupportZoom(true);
		webview.loadUrl("file:///android_asset/custom/agreement/agreement.htm");
		new AlertDialog.Builder(mContext).setTitle("用户注册协议").setView(layout)
				.setPositiveButton("同意", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The registration view is shown only after the user agrees; declining
						// just closes the dialog.
						mTitle.setText("注册新用户");
						showContentArea(mUserCenterRegisterView2);
					}
				}).setNegativeButton("不同意", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

	@Override
	public void onResume() {
		if (ClientInteractive.getInstance().isLogined()) {
			Log.d(TAG, "logined: " + ClientInteractive.getInstance().getLoginedUsername());
		}
		super.onResume();
		Log.d(TAG, "onResume ++");
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "onStart ++");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(TAG, "onStop ++");
	}

	@Override
	public void onPause() {
		// Stops any scheduled LAN scan while the activity is not in front; every field is cleared
		// so the next use has to build a new Timer and task.
		if (mScanLanTimer != null) {
			mScanLanTimer.cancel();
			mScanLanTimer = null;
			mScanLanTimerTask = null;
		}
		super.onPause();
		Log.d(TAG, "onPause ++");
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy ++");
		
		// Tears down what onCreate and later use set up: login, both data connections, the static
		// session and the push sign-in.
		ClientInteractive.getInstance().unlogin();
		ClientInteractive.getInstance().closeLanDataConnection();
		ClientInteractive.getInstance().closeWanDataConnection();
		setActiveDataSession(null);
		Pusher.getPusher().unlogin();
		
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed()");
		// Exit needs two presses within 1000 ms. For example, presses at 5000 and 5600 give 600,
		// so the activity finishes; a second press at 6200 gives 1200, which starts a new window
		// instead.
		if (first_click == 0) {
			first_click = System.currentTimeMillis();
			Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
		} else if (System.currentTimeMillis() - first_click > 1000) {
			first_click = System.currentTimeMillis();
			Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
		} else {
			// Reset so that a new instance does not begin with a pending press.
			first_click = 0;
			finish();
		}
	}

	public void setTitle(String t) {
		mTitle.setText(t);
	}

	public void enableLastView() {
		// Goes back to the pane recorded by the last showContentArea call; if none was recorded,
		// showContentArea's null check leaves the screen unchanged.
		showContentArea(mLastView);

	}

	public void setSubViewBack(String t) {
	}

	public void enableMenuArea(boolean enable) {
		// Hides or shows the whole bottom menu row; GONE also gives its space back to the content.
		if (enable) {
			mMenuArea.setVisibility(View.VISIBLE);
		} else {
			mMenuArea.setVisibility(View.GONE);
		}
	}

	/**
	 * Static setter and getter, so other screens can reach the current session without a reference
	 * to this activity.
	 */
	public static void setActiveDataSession(DataSession ds) {
		mActiveDataSession = ds;
	}

	public static DataSession getActiveDataSession() {
		return mActiveDataSession;
	}

	public static void onLogined() {
	}

	public void scanLanDevices() {
		// mUdpBroadcastScan is the only thing that chooses between the two scan methods.
		if (!mUdpBroadcastScan) {
			scanLanDevicesTcp();
		} else {
			scanLanDevicesUdpBroadcast();
		}
	}

	/**
	 * Starts a TCP scan: it needs Wi-Fi CONNECTED and a non-zero IP from WifiInfo, opens the LAN
	 * data connection if there is none, and reports START only after scanDevices accepts the
	 * request. Results then arrive as MSG_SCAN_LAN_DEVICE_RESULT.
	 */
	public void scanLanDevicesTcp() {
		Log.d(TAG, "scan: lan devices");

		boolean connection_ok = false;

		ConnectivityManager connectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State wifi_state = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		// When Wi-Fi is not connected this toast is shown and the connection_ok check below is
		// skipped, so the user sees only one message.
		if (wifi_state != NetworkInfo.State.CONNECTED) {
			Toast.makeText(mContext, WLAN_SCAN_DEVICE_CONNECTION_INVALID, Toast.LENGTH_SHORT).show();
		} else {
			WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifi_info = wifi.getConnectionInfo();
			if (wifi_info != null) {
				int my_ip = wifi_info.getIpAddress();
				// An address of 0 counts as no usable connection, even though the Wi-Fi state
				// reports connected.
				if (my_ip != 0) {
					connection_ok = true;

					Log.d(TAG, "scan: got wifi connection, my ip is " + Misc.nint2ip(my_ip));

					LanClientDataConnection ldc = (LanClientDataConnection) ClientInteractive.getInstance()
							.getLanDataConnection();
					// The connection is opened lazily and then read again, because
					// openLanDataConnection returns nothing here and the new connection must be
					// fetched.
					if (ldc == null) {
						ClientInteractive.getInstance().openLanDataConnection();
					}

					ldc = (LanClientDataConnection) ClientInteractive.getInstance().getLanDataConnection();
					if (ldc != null) {
						if (ldc.scanDevices(my_ip, mMainHandler, MSG_SCAN_LAN_DEVICE_RESULT)) {
							Log.d(TAG, "scan: start scanning success");
							mMainHandler.sendEmptyMessage(MSG_SCAN_LAN_DEVICE_START);
						} else {
							Log.d(TAG, "scan: start scanning fail");
							Toast.makeText(mContext, WLAN_SCAN_DEVICE_FAIL, Toast.LENGTH_SHORT).show();
						}
					} else {
						Log.d(TAG, "scan: fail to get lan data connection");
						Toast.makeText(mContext, WLAN_SCAN_DEVICE_FAIL, Toast.LENGTH_SHORT).show();
					}
				}
			}

			if (!connection_ok) {
				Log.d(TAG, "scan: no wifi connection");
				Toast.makeText(mContext, WLAN_SCAN_DEVICE_CONNECTION_INVALID, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Same checks as scanLanDevicesTcp; only the scan call differs. It is given the context
	 * instead of the phone's IP, and START is posted at the front of the queue instead of the end.
	 */
	public void scanLanDevicesUdpBroadcast() {
		Log.d(TAG, "scan: lan devices with udp broadcast");

		boolean connection_ok = false;

		ConnectivityManager connectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State wifi_state = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		if (wifi_state != NetworkInfo.State.CONNECTED) {
			Toast.makeText(mContext, WLAN_SCAN_DEVICE_CONNECTION_INVALID, Toast.LENGTH_SHORT).show();
		} else {
			WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifi_info = wifi.getConnectionInfo();
			if (wifi_info != null) {
				int my_ip = wifi_info.getIpAddress();
				if (my_ip != 0) {
					connection_ok = true;

					Log.d(TAG, "scan: got wifi connection, my ip is " + Misc.nint2ip(my_ip));

					LanClientDataConnection ldc = (LanClientDataConnection) ClientInteractive.getInstance()
							.getLanDataConnection();
					if (ldc == null) {
						ClientInteractive.getInstance().openLanDataConnection();
					}

					ldc = (LanClientDataConnection) ClientInteractive.getInstance().getLanDataConnection();
					if (ldc != null) {
						if (ldc.scanDevicesUdpBroadcast(mContext, mMainHandler, MSG_SCAN_LAN_DEVICE_RESULT)) {
							Log.d(TAG, "scan: start scanning success");
							// ahead of the answers the scan may have queued already: START clears the rows
							mMainHandler.sendMessageAtFrontOfQueue(mMainHandler.obtainMessage(MSG_SCAN_LAN_DEVICE_START));
						} else {
							Log.d(TAG, "scan: start scanning fail");
							Toast.makeText(mContext, WLAN_SCAN_DEVICE_FAIL, Toast.LENGTH_SHORT).show();
						}
					} else {
						Log.d(TAG, "scan: fail to get lan data connection");
						Toast.makeText(mContext, WLAN_SCAN_DEVICE_FAIL, Toast.LENGTH_SHORT).show();
					}
				}
			}

			if (!connection_ok) {
				Log.d(TAG, "scan: no wifi connection");
				Toast.makeText(mContext, WLAN_SCAN_DEVICE_CONNECTION_INVALID, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Read by the scan-complete case of mMainHandler to decide whether the LAN rows are rebuilt
	 * from the connection's device list.
	 */
	private boolean mRefreshScanCompleteDevices = false;

	/**
	 * Always false in this class.
	 */
	public boolean isDevice() {
		return false;
	}

	public void notifyLogined(boolean logined) {
		// Posts instead of calling, so both login paths update the device list on the handler's
		// thread, in order with the other messages.
		if (logined) {
			mMainHandler.sendMessage(mMainHandler.obtainMessage(MSG_USER_LOGINED));
		} else {
			mMainHandler.sendMessage(mMainHandler.obtainMessage(MSG_USER_UNLOGINED));
		}
	}

	public void selectUserCenterMenu() {
		// Lets other views switch to the user-centre page exactly as if its menu item had been
		// tapped.
		selectMenuItem(mMenuUserCenter);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menu_item) {
		Log.d(TAG, "onContextItemSelected: item id " + menu_item.getItemId());
		// The five device context-menu ids go to mMyDeviceView, which builds that menu; any other
		// id is left to the default handling.
		switch (menu_item.getItemId()) {
		case MyDeviceView.CONTEXT_MENU_BIND_MAIN_USER:
		case MyDeviceView.CONTEXT_MENU_BIND_OTHER_USER:
		case MyDeviceView.CONTEXT_MENU_UNBIND_USER:
		case MyDeviceView.CONTEXT_MENU_MONITOR_DEVICE:
		case MyDeviceView.CONTEXT_MENU_MANAGE_USERS:
			return mMyDeviceView.onContextItemSelected(menu_item);
		default:
			return super.onContextItemSelected(menu_item);
		}
	}

	@Override
	public void processPushMessage(Context context, String message, String customContentString) {
		Log.d(TAG, "message: " + message + ", custom_message: " + customContentString);
		// Empty or unparsable messages are dropped, as is any type other than "client" (case is
		// ignored). The action then picks how the device list changes.
		if (TextUtils.isEmpty(message)) {
			return;
		}
		FormatMessage formatMessage = FormatMessage.buildFormatMessage(message);
		if (null == formatMessage) {
			return;
		}
		String type = formatMessage.getType();
		String action = formatMessage.getAction();
		Log.d(TAG, "type: " + type + ", action: " + action);
		if (!type.equalsIgnoreCase("client")) {
			return;
		}
		if (action.equalsIgnoreCase("bind_main_user_success")) {
			// "绑定主用户成功"
			try {
				JSONObject json = formatMessage.getContent();
				String did = json.getString("did");
				String did2 = json.has("did2") ? json.getString("did2") : null;
				String name = json.has("name") ? json.getString("name") : null;
				String status = json.has("status") ? json.getString("status") : null;
				String cid = json.getString("cid");
				// A cid longer than 20 characters is passed through Account.decryptCid; one of 20
				// or fewer is used as it is.
				if (cid.length() > 20) {
					cid = Account.decryptCid(cid);
				}
				String time = json.getString("time");

				// The row is added directly, and the bound-device and user lists are refreshed
				// afterwards in ClientInteractive.
				Device d = Device.buildWanDevice(did, did2, cid, status, name, time);
				mMyDeviceView.addDevice(d);

				ClientInteractive.getInstance().refreshDevices();
				ClientInteractive.getInstance().refreshAllDeviceUsers();

				Toast.makeText(this, "绑定用户成功", Toast.LENGTH_SHORT).show();
			} catch (JSONException je) {
				// A payload that fails to parse still shows the success toast, but no row is added
				// and no refresh is done.
				Toast.makeText(this, "绑定用户成功", Toast.LENGTH_SHORT).show();
				je.printStackTrace();
			}
		} else if (action.equalsIgnoreCase("bind_main_user_fail")) {
			// "绑定主用户失败"
			Toast.makeText(this, "绑定用户失败", Toast.LENGTH_SHORT).show();
		} else if (action.equalsIgnoreCase("bind_other_user_success")) {
			// "被绑定到别的设备"
			try {
				// Same parsing as the main-user case; did, cid and time are required, and a
				// missing one ends this action in the catch with no row added.
				JSONObject json = formatMessage.getContent();
				String did = json.getString("did");
				String did2 = json.has("did2") ? json.getString("did2") : null;
				String name = json.has("name") ? json.getString("name") : null;
				String status = json.has("status") ? json.getString("status") : null;
				String cid = json.getString("cid");
				if (cid.length() > 20) {
					cid = Account.decryptCid(cid);
				}
				String time = json.getString("time");

				Device d = Device.buildWanDevice(did, did2, cid, status, name, time);
				mMyDeviceView.addDevice(d);

				ClientInteractive.getInstance().refreshDevices();
				ClientInteractive.getInstance().refreshAllDeviceUsers();

				Toast.makeText(this, "被绑定到设备" + did, Toast.LENGTH_SHORT).show();
			} catch (JSONException je) {
				je.printStackTrace();
			}
		} else if (action.equalsIgnoreCase("device_status_change")) {
			try {
				JSONObject json = formatMessage.getContent();

				String did = json.getString("did");
				// Missing optional fields default to empty strings here, except status, which
				// stays null; only did is required. The row is then updated in place through
				// changeDevice.
				String did2 = json.has("did2") ? json.getString("did2") : "";
				String name = json.has("name") ? json.getString("name") : "";
				String status = json.has("status") ? json.getString("status") : null;
				String cid = json.has("cid") ? json.getString("cid") : "";
				if (cid.length() > 20) {
					cid = Account.decryptCid(cid);
				}

				mMyDeviceView.changeDevice(did, did2, String.valueOf(Device.DEVICE_TYPE_WAN), status, name);
			} catch (JSONException je) {
				je.printStackTrace();
			}
		} else if (action.equalsIgnoreCase("unbind_device_user")) {
			try {
				JSONObject json = formatMessage.getContent();
				// did is required and did2 defaults to an empty string. The WAN row is removed
				// first, then the device and user lists are refreshed.
				String did = json.getString("did");
				String did2 = json.has("did2") ? json.getString("did2") : "";

				mMyDeviceView.removeDevice(did, did2, String.valueOf(Device.DEVICE_TYPE_WAN));

				ClientInteractive.getInstance().refreshDevices();
				ClientInteractive.getInstance().refreshAllDeviceUsers();
			} catch (JSONException je) {
				je.printStackTrace();
			}
		}
	}
}
