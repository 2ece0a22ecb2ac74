/*
 * Shows the user's robot devices in a list, lets them open a device's live view, and lets them
 * manage which accounts are bound to it. Each device is held twice: mDeviceMap maps a key built
 * from id, id2 and type to the Device, and mDeviceList holds one row of display strings per device
 * for the SimpleAdapter. Taps and context-menu picks rebuild the key from the row's "device_id",
 * "device_id2" and "device_type_value" to find the Device. They then either connect
 * (monitorDeviceAsync, then connectToDevice, then ClientMonitorActivity) or call Account
 * bind/unbind with the session held by ClientInteractive. The add, remove, change and clear
 * methods keep the list and the map in step and notify the adapter after each change.
 */
package com.jalnovio.t100.client;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.jalnovio.t100.remote.Account;
import com.jalnovio.t100.remote.ClientInteractive;
import com.jalnovio.t100.remote.DataSession;
import com.jalnovio.t100.remote.Device;
import com.jalnovio.t100.remote.packet.Define;
import com.jalnovio.t100.remote.packet.Packet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class MyDeviceView extends LinearLayout {
	public static final String TAG = "MyDeviceView";
	/**
	 * When true, addDevice labels each row with id2, or with the id when id2 is empty, instead of
	 * the device name; being static and public, a change affects only rows added afterwards.
	 */
	public static boolean DO_NOT_SHOW_DEVICE_NAME = true;

	//context menu
	public static final int CONTEXT_MENU_MY_DEVICE_VIEW_BASE = 0x2000;
	/**
	 * Menu item ids are the base plus 1 to 5; onContextItemSelected switches on these values, so
	 * each must stay distinct.
	 */
	public static final int CONTEXT_MENU_BIND_MAIN_USER = CONTEXT_MENU_MY_DEVICE_VIEW_BASE + 1;
	public static final int CONTEXT_MENU_BIND_OTHER_USER = CONTEXT_MENU_MY_DEVICE_VIEW_BASE + 2;
	public static final int CONTEXT_MENU_UNBIND_USER = CONTEXT_MENU_MY_DEVICE_VIEW_BASE + 3;
	//context menu - monitor device
	public static final int CONTEXT_MENU_MONITOR_DEVICE = CONTEXT_MENU_MY_DEVICE_VIEW_BASE + 4;
	//context menu - manage users
	public static final int CONTEXT_MENU_MANAGE_USERS = CONTEXT_MENU_MY_DEVICE_VIEW_BASE + 5;

	private View mBtnScanLan;
	private View mScanIcon;
	private View mScanProgress;
	
	private ProgressDialog mProgressDialog;

	private Context mContext;
	private ListView mDeviceListView;
	private SimpleAdapter mDeviceAdapter;
	private ArrayList<HashMap<String, Object>> mDeviceList;
	private HashMap<String, Device> mDeviceMap;

	/**
	 * Parallel to mListItemIds: the row key at index i is drawn into the view id at the same
	 * index, so both arrays must keep the same order and length (eight entries).
	 */
	private String[] mListItems = {
			"device_id", "device_id2", "device_name", "device_alias", "device_alias2",
			"device_type", "device_type_value","device_state",
	};
	private int[] mListItemIds = {
			R.id.item_device_id, R.id.item_device_id2, R.id.item_device_name,
			R.id.item_device_alias, R.id.item_device_alias2,
			R.id.item_device_type, R.id.item_device_type_value,R.id.item_device_state,
	};
	/**
	 * Each entry supplies [0] as the device id and [1] as the third Device constructor argument
	 * when initView adds the WAN test rows.
	 */
	private String[][] mTestIds = Config.CLIENT_TEST_IDS;

	public MyDeviceView(Context context) {
		super(context);
		mContext = context;

		initView();
	}

	public MyDeviceView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		mContext = context;

		initView();
	}

	/**
	 * The layout is inflated with attachToRoot true, so the findViewById calls below search this
	 * view's own children; the adapter is bound to mDeviceList, which later methods change in
	 * place before notifying it.
	 */
	private void initView() {
		LayoutInflater _inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_inflater.inflate(R.layout.client_my_device_view, this, true);


		mDeviceListView = (ListView) findViewById(R.id.device_list_view);
		MyOnItemClickListener l1 = new MyOnItemClickListener();
		mDeviceListView.setOnItemClickListener(l1);

		mDeviceMap = new HashMap<String, Device>();
		mDeviceList = new ArrayList<HashMap<String, Object>>();
		mDeviceAdapter = new SimpleAdapter(mContext, mDeviceList, R.layout.device_list_item, mListItems, mListItemIds);
		mDeviceListView.setAdapter(mDeviceAdapter);

		mDeviceListView
				.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {

					@Override
					public void onCreateContextMenu(ContextMenu menu, View v,
							ContextMenu.ContextMenuInfo menuInfo) {
						// The long-pressed row is read back from the adapter by position, and its
						// stored strings rebuild the map key for the Device.
						HashMap<String, Object> _map = (HashMap<String, Object>)
								mDeviceListView.getAdapter().getItem(
								((AdapterView.AdapterContextMenuInfo) menuInfo).position);
						String _id = (String) _map.get("device_id");
						String _type = (String) _map.get("device_type_value");
						Device d = getDeviceFromMap(_id, (String)_map.get("device_id2"), _type);
						// The menu is rebuilt for each long-press: "open device" always appears,
						// and binding items appear only for a logged-in user, chosen from that
						// user's relation to this device.
						menu.setHeaderTitle(d.mDeviceName);
						
						//monitor
						menu.add(0, CONTEXT_MENU_MONITOR_DEVICE, 0, "打开设备");
						
						//bind
						if(ClientInteractive.getInstance().isLogined()){
							// A user not yet bound may request main-user binding; a bound user may
							// unbind only from a WAN device.
							if(!ClientInteractive.getInstance().isDeviceUser(d.mDeviceId, d.mDeviceId2)){
								menu.add(0, CONTEXT_MENU_BIND_MAIN_USER, 0, "成为主用户");
							}else if (Device.isWanDevice(d.mDeviceType)) {
								menu.add(0, CONTEXT_MENU_UNBIND_USER , 0, "解除绑定");
							}
							
							// Adding users and listing users are offered only to the device's main
							// user, and only for WAN devices.
							if(ClientInteractive.getInstance().isDeviceMainUser(d.mDeviceId,d.mDeviceId2)){
								if(Device.isWanDevice(d.mDeviceType)){
									menu.add(0, CONTEXT_MENU_BIND_OTHER_USER, 0, "添加用户");
									
									menu.add(0, CONTEXT_MENU_MANAGE_USERS, 0, "用户列表");
								}
							}
						}
					}
				});

		mBtnScanLan = findViewById(R.id.scan_lan_device);
		MyOnClickListener l = new MyOnClickListener();
		mBtnScanLan.setOnClickListener(l);

		mScanIcon = findViewById(R.id.scan_icon);
		mScanProgress = findViewById(R.id.scan_progress);

		//测试设备ID
		if(mTestIds.length > 0){
			clearDevices(Device.DEVICE_TYPE_WAN_TEST);
			for(int i = 0; i < mTestIds.length; i++){
				Device d = new Device(mTestIds[i][0], "", mTestIds[i][1], "", "",
						Device.DEVICE_TYPE_WAN_TEST);
				addDevice(d);
			}
		}


	}
	
	/**
	 * One ProgressDialog is created lazily and reused; a null message keeps the previous text, and
	 * because it cannot be cancelled by the user, it stays up until cancelProgressDialog runs from
	 * the connect task's onPostExecute.
	 */
	public void showProgressDialog(String message) {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(mContext);
		}
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		if (message != null) {
			mProgressDialog.setMessage(message);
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
	
	/**
	 * Passing null for id2 makes the key contain the text "null", so this overload finds only
	 * devices whose mDeviceId2 is null.
	 */
	private Device getDeviceFromMap(String dev_id, String dev_type) {
		return getDeviceFromMap(dev_id, null, dev_type);
	}
	/**
	 * The key is id + id2 + "_" + type as a decimal string, e.g. id "A1", id2 "B2", type 3 gives
	 * "A1B2_3"; it must match the key that putDeviceToMap builds.
	 */
	private Device getDeviceFromMap(String dev_id, String dev_id2, String dev_type) {
		return mDeviceMap.get(dev_id + dev_id2+ "_" + dev_type);
	}

	private void putDeviceToMap(Device d) {
		if(d != null){
			// A device whose key is already present replaces the earlier map entry.
			mDeviceMap.put(d.mDeviceId + d.mDeviceId2 + "_" + String.valueOf(d.mDeviceType), d);
		}
	}

	private void removeDeviceFromMap(Device d) {
		if(d != null){
			mDeviceMap.remove(d.mDeviceId + d.mDeviceId2 + "_" + String.valueOf(d.mDeviceType));
		}
	}

	/**
	 * Returns true after the three binding items to mark the pick as handled; open-device and
	 * manage-users run their action and then fall through to false.
	 */
	public boolean onContextItemSelected(MenuItem menu_item){

		AdapterView.AdapterContextMenuInfo menu_info=(AdapterView.AdapterContextMenuInfo) menu_item.getMenuInfo();
		Log.d(TAG, "onContextItemSelected: id " + menu_info.id + ", pos " + menu_info.position);
		HashMap<String, Object> _map = (HashMap<String, Object>)
				mDeviceListView.getAdapter().getItem(menu_info.position);
		String _id = (String) _map.get("device_id");
		String _type = (String) _map.get("device_type_value");
		final Device d = getDeviceFromMap(
				_id, (String)_map.get("device_id2"), _type);
		switch (menu_item.getItemId()) {
		case CONTEXT_MENU_BIND_MAIN_USER:
			Log.d(TAG, "menu bind main user");
			{
			// The session is read when the item is picked; an empty session shows the "please log
			// in" toast, while an empty device id shows nothing at all.
			final String sid = ClientInteractive.getInstance().getLoginedSessionId();
			final String did = d.mDeviceId;
			final String did2 = d.mDeviceId2;
			Log.d(TAG, "confirm: bind main user to " + did);
			if(sid != null && !sid.isEmpty() && sid.length() != 0){
				if(sid != null && sid.length() > 0 && did != null && did.length() > 0){
					int rv = Account.bindMainUser(sid, did, did2);
					// A non-negative result only means the request was accepted; the toast tells
					// the user to wait for the device's reply.
					if(rv >= 0){
						Toast.makeText(mContext, "已申请绑定，请等待设备回复", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(mContext, "申请绑定失败", Toast.LENGTH_SHORT).show();
					}
				}
			}else{
				Toast.makeText(mContext, "您还没有登录，请先登录", Toast.LENGTH_SHORT).show();
			}
			
			}
			return true;
		case CONTEXT_MENU_BIND_OTHER_USER:
			Log.d(TAG, "menu bind other user");
			{
			// The user name is typed into this EditText and read only when OK is pressed, and the
			// session is fetched at that moment too.
			final EditText et = new EditText(mContext);
			new AlertDialog.Builder(mContext)
					.setTitle("请输入要绑定的用户名")
					.setView(et)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							final String sid = ClientInteractive.getInstance().getLoginedSessionId();
							final String did = d.mDeviceId;
							final String did2 = d.mDeviceId2;
							final String user = et.getEditableText().toString();
							Log.d(TAG, "confirm: bind other user " + user + " to " + did);
							if(sid != null && sid.length() != 0){
								if(user != null && user.length() > 0 && did != null && did.length() > 0){
									int rv = Account.bindOtherUser(sid, user, did, did2);
									if(rv >= 0){
										// After a successful bind, the device's user list is
										// refreshed so that the manage-users dialog shows the new
										// user.
										ClientInteractive.getInstance().refreshDeviceUsers(did, did2);
										Toast.makeText(mContext, "绑定成功", Toast.LENGTH_SHORT).show();
									}else{
										Toast.makeText(mContext, "绑定失败", Toast.LENGTH_SHORT).show();
									}
								}
							}else{
								Toast.makeText(mContext, "您还没有登录，请先登录", Toast.LENGTH_SHORT).show();
							}
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Log.d(TAG, "cancel");
						}
					}).show();
			}
			return true;
		case CONTEXT_MENU_UNBIND_USER:
			Log.d(TAG, "menu unbind user");
			{
			// User name and session are captured when the menu item is picked and reused by the
			// confirm button later.
			final String user = ClientInteractive.getInstance().getLoginedUsername();
			final String sid = ClientInteractive.getInstance().getLoginedSessionId();
			final String did = d.mDeviceId;
			final String did2 = d.mDeviceId2;
			Log.d(TAG, "unbind " + user + " from (" + did + ", " + did2 + ")");
			if(sid != null && !sid.isEmpty() && sid.length() != 0){
				if(sid != null && sid.length() > 0 && did != null && did.length() > 0){
					Dialog dialog = new AlertDialog.Builder(mContext)
					.setTitle("确认解除绑定")
					.setMessage("您确实要解除自己[" + user + "]与该机器人的绑定吗？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {
							int rv = Account.unbind(sid, user, did, did2);
							if(rv >= 0){
								// The row is removed locally before the device and user lists are
								// refreshed from ClientInteractive.
								removeDevice(d);
								ClientInteractive.getInstance().refreshDevices();
								ClientInteractive.getInstance().refreshAllDeviceUsers();
								Toast.makeText(mContext, "已解除自己[" + user + "]", Toast.LENGTH_SHORT).show();
							}else{
								Toast.makeText(mContext, "解除自己[" + user + "]失败", Toast.LENGTH_SHORT).show();
							}
						}
					})
					.setNegativeButton("取消", null).create();
					dialog.show();
				}
			}else{
				Toast.makeText(mContext, "您还没有登录，请先登录", Toast.LENGTH_SHORT).show();
			}
			}
			return true;
		case CONTEXT_MENU_MONITOR_DEVICE:
			monitorDeviceAsync(d);
			break;
		case CONTEXT_MENU_MANAGE_USERS:
			listDeviceUsers(d);
			break;
		default:
			break;
		}
		
		return false;
	}
	
	/**
	 * The checked array starts all false and is updated in place by the multi-choice listener; the
	 * delete button passes this same array to mainUserUnbindUsers, so it holds the final
	 * selection.
	 */
	private void listDeviceUsers(final Device d){
		final String [] users = ClientInteractive.getInstance().getBoundDeviceUsersArray(d.mDeviceId, d.mDeviceId2);
		final boolean[] checked = new boolean[users.length];
		Dialog dialog = new AlertDialog.Builder(mContext).setTitle(d.mDeviceId)
		.setMultiChoiceItems(users, checked,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean check) {
                        if(check)
                            checked[which] = true;
                        else checked[which] = false;
                    }
                })
		.setPositiveButton("删除", new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				mainUserUnbindUsers(d, users, checked);
			}
			
		})
		.setNegativeButton("取消", null)
		.create();
		dialog.show();
	}

	/**
	 * flags must be at least as long as users; they are indexed together.
	 */
	private void mainUserUnbindUsers(final Device d, final String[] users, final boolean[] flags) {
		Log.d(TAG, "unbind users");
		final String user = ClientInteractive.getInstance().getLoginedUsername();
		final String sid = ClientInteractive.getInstance().getLoginedSessionId();
		final String did = d.mDeviceId;
		final String did2 = d.mDeviceId2;
		if(users == null || users.length == 0){
			Log.d(TAG, "users empty");
			return;
		}
		// Builds the names shown in the confirm text, e.g. users {"a","b","c"} with flags
		// {true,false,true} gives " a c "; with nothing checked it is a single space.
		String _users_show = "";
		for(int i = 0; i < users.length; i++){
			if(flags[i]){
				_users_show += " " + users[i];
			}
		}
		_users_show += " ";
		Log.d(TAG, "unbind " + _users_show  + " from (" + did + ", " + did2 + ")");
		if(sid != null && !sid.isEmpty() && sid.length() != 0){
			if(sid != null && sid.length() > 0 && did != null && did.length() > 0){
				Dialog dialog = new AlertDialog.Builder(mContext)
				.setTitle("确认解除绑定")
				.setMessage("您确实要解除" + _users_show  + "与该机器人的绑定吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Every checked user other than the logged-in one is unbound here, each
						// with its own toast; the logged-in user's own unbind is kept in index and
						// done after the loop.
						int index = -1;
						for(int i = 0; i < users.length; i++){
							if(flags[i]){
								if(user.equals(users[i])){
									index = i;
								}else{
									int rv = Account.unbind(sid, users[i], did, did2);
									if(rv >= 0){
										Toast.makeText(mContext, "已解除[" + users[i] + "]", 500).show();
									}else{
										Toast.makeText(mContext, "解除[" + users[i] + "]失败", 500).show();
									}
								}
							}
						}
						// Only when the user's own unbind succeeds is the device row removed and
						// the device list refreshed; the user lists are refreshed in every case.
						if(index >= 0){
							int rv = Account.unbind(sid, users[index], did, did2);
							if(rv >= 0){
								removeDevice(d);
								ClientInteractive.getInstance().refreshDevices();
								Toast.makeText(mContext, "已解除自己[" + users[index] + "]", 500).show();
							}else{
								Toast.makeText(mContext, "解除自己[" + users[index] + "]失败", 500).show();
							}
						}
						ClientInteractive.getInstance().refreshAllDeviceUsers();
					}
				})
				.setNegativeButton("取消", null).create();
				dialog.show();
			}
		}else{
			Toast.makeText(mContext, "您还没有登录，请先登录", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * While scanning, the button is disabled and the icon swapped for the progress view; false
	 * restores both.
	 */
	public void updateScanLanUI(boolean scanning) {
		if (scanning) {
			mBtnScanLan.setEnabled(false);
			mScanIcon.setVisibility(View.GONE);
			mScanProgress.setVisibility(View.VISIBLE);
		} else {
			mBtnScanLan.setEnabled(true);
			mScanIcon.setVisibility(View.VISIBLE);
			mScanProgress.setVisibility(View.GONE);
		}
	}
	
	
	public class MyOnClickListener implements OnClickListener {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.scan_lan_device:
				((ClientMainActivity) mContext).scanLanDevices();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * A plain tap finds the row's Device the same way the context menu does and opens it.
	 */
	public class MyOnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			HashMap<String, Object> _map = (HashMap<String, Object>)
					parent.getAdapter().getItem(position);
			String _id = (String) _map.get("device_id");
			String _type = (String) _map.get("device_type_value");
			Device d = getDeviceFromMap(_id, (String)_map.get("device_id2"), _type);

			monitorDeviceAsync(d);
		}
	}
	
	public void monitorDeviceAsync(final Device d){
		// Offline devices are rejected on the UI thread before any task starts.
		if (!d.isDeviceActive()) {
			Toast.makeText(mContext, "设备不在线，无法连接", 500).show();
			return;
		}
		// onPreExecute shows the spinner and disables the list so no second connect can begin;
		// doInBackground connects off the UI thread; onPostExecute hides the spinner, reports a
		// failure, and re-enables the list.
		AsyncTask<Object, String, Device> task = new AsyncTask<Object, String, Device>() {

			@Override
			protected Device doInBackground(Object... params) {
				if (d == null) {
					return null;
				}
				if (connectToDevice(d)) {
					Log.d(TAG, d.mDeviceId + ": " + d.mDeviceCustomId + ", "
							+ d.mDeviceLanIp);
					// The monitor screen receives the device's name, type, both ids, LAN IP and
					// custom id as extras under these keys.
					Intent intent = new Intent(mContext,
							ClientMonitorActivity.class);
					intent.putExtra("devicename", d.mDeviceName);
					intent.putExtra("devicetype", d.mDeviceType);
					intent.putExtra("deviceid", d.mDeviceId);
					intent.putExtra("deviceid2", d.mDeviceId2);
					intent.putExtra("devicelanip", d.mDeviceLanIp);
					intent.putExtra("devicecid", d.mDeviceCustomId);

					mContext.startActivity(intent);
					return d;
				}
				return null;
			}
			
			@Override
			public void onPostExecute(Device result) {
				cancelProgressDialog();

				if(result == null){
					Toast.makeText(mContext, "连接设备失败", 500).show();
				}
				mDeviceListView.setEnabled(true);
			}

			@Override
			public void onPreExecute() {

				showProgressDialog("正在连接设备");
				mDeviceListView.setEnabled(false);
			}
		};

		task.execute();
	}

	
	/**
	 * Runs on the background thread; it always replaces the activity's active data session, with
	 * null when no session is found, and returns whether one was set.
	 */
	public boolean connectToDevice(Device device) {
		
		DataSession dataSession = ClientMainActivity.getActiveDataSession();
		if (dataSession != null) {// 首先，停止视频的流传输，让机器人停止摄像头的发送
			// Any current session is first sent a camera "stop" packet before it is dropped.
			Packet p = new Packet(Define.PACKET_TYPE_CAMERA, "stop".getBytes());
			ClientInteractive.getInstance().sendData(dataSession, p.toBytes());
			dataSession = null;
		}
		
		String ssid = null;
		// For a LAN device, the session key is the device's LAN IP, used only when the start call
		// returns a handle of zero or more.
		if (Device.isLanDevice(device.mDeviceType)) { // 连接到局域网设备
			if (ClientInteractive.getInstance().openLanDataConnection()) {
				// 正常连接，返回连接句柄不小于0，否则错误。
				ssid = ClientInteractive.getInstance().startLanDataConnection(
						device.mDeviceLanIp) < 0 ? null : device.mDeviceLanIp;
			}
		} else if (Device.isWanDevice(device.mDeviceType)) { // 连接外网设备
			// 首先关闭所有WAN的连接
			ClientInteractive.getInstance().closeWanDataConnection();
			// For a WAN device, existing WAN connections are closed first, and the key is the
			// handle from startWanDataConnection as a decimal string, e.g. handle 7 gives "7".
			if (ClientInteractive.getInstance().openWanDataConnection()) {
				// 正常连接，返回连接句柄不小于0，否则错误。
				int sid = ClientInteractive.getInstance()
						.startWanDataConnection(device.mDeviceCustomId);

				// A type that is neither LAN nor WAN leaves ssid null, so the active session is
				// cleared and the method returns false.
				ssid = sid < 0 ? null : String.valueOf(sid);
			}
		}

		Log.d(TAG, "ssid " + ssid);
		if (ssid != null) {
			dataSession = null;
			// Any exception while looking up the session is swallowed, leaving dataSession null,
			// so the method returns false.
			try {
				dataSession = ClientInteractive.getInstance()
						.getForeDataConnection().getDataSession(ssid);
			} catch (Exception e) {
			}
		}

		if (dataSession == null) {
			Log.d(TAG, "onItemSelected: dataSession is null");
		} else {
			Log.d(TAG, "onItemSelected: dataSession is not null");
		}

		ClientMainActivity.setActiveDataSession(dataSession);

		return dataSession != null;
	}
	
	/**
	 * Puts the Device in the map and appends one row; adding a key that already exists replaces
	 * the map entry but still appends a second row.
	 */
	public void addDevice(Device device) {
		Log.d(TAG, "addDevice: " + device.mDeviceId + ", " + device.mDeviceId2
				+ " (" + device.mDeviceCustomId
				+ ", " + device.mDeviceLanIp + ")");
		putDeviceToMap(device);
		HashMap<String, Object> map = new HashMap<String, Object>();
		
		map.put("device_id", device.mDeviceId);
		map.put("device_id2", device.mDeviceId2);
		//device_name
		if(!DO_NOT_SHOW_DEVICE_NAME &&
				device.mDeviceName != null && !device.mDeviceName.isEmpty()){
			map.put("device_name", device.mDeviceName);
		}else{
			// With the name hidden or empty, the label falls back to id2, or to the id when id2 is
			// null or empty; e.g. id "A1" with empty id2 shows "A1".
			if(device.mDeviceId2 != null && !device.mDeviceId2.isEmpty()){
				map.put("device_name", device.mDeviceId2);
			}else{
				map.put("device_name", device.mDeviceId);
			}
		}
		//device_alias
		map.put("device_alias", "主设备号：" + device.mDeviceId);
		map.put("device_alias2", "次设备号：" + device.mDeviceId2);
		String _type = "";
		// Labels exist only for the LAN, LAN test, WAN and WAN test types. Any other type gets an
		// empty label.
		switch (device.mDeviceType) {
		case Device.DEVICE_TYPE_LAN:
			_type = "[局域网设备]";
			break;
		case Device.DEVICE_TYPE_LAN_TEST:
			_type = "[局域网测试设备]";
			break;
		case Device.DEVICE_TYPE_WAN:
			_type = "[互联网设备]";
			break;
		case Device.DEVICE_TYPE_WAN_TEST:
			_type = "[互联网测试设备]";
			break;
		}
		map.put("device_type", _type);
		if(device.isDeviceActive()){
			map.put("device_state","[在线]");
		}else{
			map.put("device_state","[离线]");
		}
		// The type is stored as a decimal string so that row lookups rebuild exactly the key that
		// putDeviceToMap used.
		map.put("device_type_value", String.valueOf(device.mDeviceType));

		mDeviceList.add(map);
		mDeviceAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Matches by identity of the map lookup result, removes only the first matching row and its
	 * map entry, and does nothing when no row matches.
	 */
	public void removeDevice(Device d){
		Iterator<HashMap<String, Object>> iter = mDeviceList.iterator();
		while (iter.hasNext()) {
			HashMap<String, Object> map = iter.next();
			String did = (String) map.get("device_id");
			String type_value = (String) map.get("device_type_value");
			if(d == getDeviceFromMap(did, (String)map.get("device_id2"), type_value)){
				iter.remove();
				removeDeviceFromMap(d);
				mDeviceAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * did, did2 and type_value must be non-null, since equals is called on them; a row whose id2
	 * is null never matches.
	 */
	public void removeDevice(String did, String did2, String type_value) {
		Iterator<HashMap<String, Object>> iter = mDeviceList.iterator();
		while (iter.hasNext()) {
			HashMap<String, Object> map = iter.next();
			String _did = (String) map.get("device_id");
			String _did2 = (String) map.get("device_id2");
			String _type_value = (String) map.get("device_type_value");
			if(did.equals(_did) && type_value.equals(_type_value) && did2.equals(_did2)){
				Device d = getDeviceFromMap(did, did2, type_value);
				iter.remove();
				removeDeviceFromMap(d);
				mDeviceAdapter.notifyDataSetChanged();
				break;
			}
		}
	}
	
	/**
	 * Updates the Device's status and name and redraws only the row's online/offline label; the
	 * row's name label keeps its value from addDevice.
	 */
	public void changeDevice(String did, String did2, String type_value, String status, String name){
		Iterator<HashMap<String, Object>> iter = mDeviceList.iterator();
		while (iter.hasNext()) {
			HashMap<String, Object> map = iter.next();
			String _did = (String) map.get("device_id");
			String _did2 = (String) map.get("device_id2");
			String _type_value = (String) map.get("device_type_value");
			if(did.equals(_did) && type_value.equals(_type_value) && did2.equals(_did2)){
				Device d = getDeviceFromMap(did, did2, type_value);
				d.setStatus(status);
				d.setName(name);
				if(Device.isActiveStatus(status)){
					map.put("device_state","[在线]");
				}else{
					map.put("device_state","[离线]");
				}
				mDeviceAdapter.notifyDataSetChanged();
				break;
			}
		}
	}
	
	/**
	 * Types that fail Device.checkType are ignored; DEVICE_TYPE_ALL empties both structures; any
	 * other type removes only rows whose mapped Device has that type, and rows with no map entry
	 * are left in place.
	 */
	public void clearDevices(int type) {
		if(Device.checkType(type)){
			// DEVICE_TYPE_ALL clears all device types
			if(type == Device.DEVICE_TYPE_ALL){
				mDeviceList.clear();
				mDeviceMap.clear();
			}else{				
				Iterator<HashMap<String, Object>> iter = mDeviceList.iterator();
				while (iter.hasNext()) {
					HashMap<String, Object> map = iter.next();
					String did = (String) map.get("device_id");
					String type_value = (String) map.get("device_type_value");
					Device d = getDeviceFromMap(
							did, (String)map.get("device_id2"),type_value);
					if (d != null && (d.mDeviceType == type)) {
						iter.remove();
						removeDeviceFromMap(d);
					}
				}
			}
			mDeviceAdapter.notifyDataSetChanged();
		}
	}


}
