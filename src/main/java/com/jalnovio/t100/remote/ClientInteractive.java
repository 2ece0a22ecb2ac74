/*
 * Client-side singleton that holds the login session, the WAN and LAN data connections and the
 * buffers that incoming media lands in. A login call goes through Account, stores the username,
 * session id and password, reports the push ids, starts heartbeating and then loads the
 * bound-device list and the per-device user map, in that order because refreshAllDeviceUsers reads
 * the device list. Connections move through open (create and init), start, stop and close (stop,
 * deinit, drop the reference); the one that last started successfully becomes the fore connection.
 * Camera and audio payloads are queued in two DataReceiver ring buffers, and failed heartbeats
 * accumulate until the session is dropped.
 */
package com.jalnovio.t100.remote;

import android.util.Log;

import com.jalnovio.t100.client.ClientSettings;
import com.jalnovio.t100.client.Config;
import com.jalnovio.t100.remote.iotc.IOTCClientDataConnection;
import com.jalnovio.t100.remote.lan.LanClientDataConnection;
import com.jalnovio.t100.remote.packet.Define;
import com.jalnovio.t100.util.TextUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The class used at client end.
 */
public class ClientInteractive extends Interactive {
    public static final String TAG = "ClientInteractive";

    /**
     * Heartbeat period in milliseconds (30000). CLIENT_HEART_BEAT_TOTAL is computed from it once,
     * when the class is initialized, so assigning a new interval later leaves the total unchanged.
     */
    public static int CLIENT_HEART_BEAT_INTERVAL = 30 * 1000;
    /**
     * 120000 ms. Each failed heartbeat adds one interval, so the fourth consecutive failure
     * reaches this total and triggers unlogin.
     */
    public static int CLIENT_HEART_BEAT_TOTAL = 4 * CLIENT_HEART_BEAT_INTERVAL;

    /**
     * Milliseconds of consecutive heartbeat failures; reset to 0 on a successful heartbeat and on
     * unlogin.
     */
    private static int clientHeartBeatTimeout = 0;
    private User mLoginedUser;
    private String mLoginedUsername;
    private String mLoginedSessionId;
    /**
     * Kept only so that unlogin can pass it to Account.unlogin.
     */
    private String mLoginedPassword;
    private boolean isWanDataConnectionStarted = false;
    private boolean isLanDataConnectionStarted = false;
    private int mEndType = Define.CLIENT;
    /**
     * Points at the connection whose start last succeeded; set to null by any failed start and by
     * closing the connection it points to. Stopping alone leaves it pointing at the stopped
     * connection.
     */
    private DataConnection mForeDataConnection;
    private DataConnection mWanDataConnection;
    private DataConnection mLanDataConnection;
    private DataSession mCurrentDataSession;
    // video and audio RingBuffer
    private DataReceiver mAudioDataReceiver = new DataReceiver("AudioDataReceiver", 20);
    /**
     * Both receivers hold 20 slots; processCameraData and processAudioData produce into them as
     * network data arrives.
     */
    private DataReceiver mVideoDataReceiver = new DataReceiver("VideoDataReceiver", 20);

    public DataReceiver getAudioDataReceiver() {
        return mAudioDataReceiver;
    }

    public DataReceiver getVideoDataReceiver() {
        return mVideoDataReceiver;
    }

    public RemoteParameter mParameter;

    public RemoteParameter getParameter() {
        return mParameter;
    }

    /**
     * Null means not loaded yet or not logged in; replaced wholesale by refreshDevices.
     */
    private ArrayList<Association> mDeviceList;
    /**
     * Keyed by Device.buildUniqueId, the two device ids joined; only devices whose user list is
     * non-empty get an entry.
     */
    private HashMap<String, ArrayList<Association>> mDeviceUsersMap;

    private static ClientInteractive mInstance = null;

    private ClientInteractive() {
        mParameter = new RemoteParameter();
    }

    public static ClientInteractive getInstance() {
        if (mInstance == null) {
            mInstance = new ClientInteractive();
        }

        return mInstance;
    }

    @Override
    public int processCamera(byte sub_cmd, byte[] data, DataSession session) {
        int ret_val = 0;

        // The payload is decoded with the platform default charset and split on commas. Example:
        // "retparam,720p,h264,25" gives cmd "retparam", resolution "720p", type "h264" and
        // framerate "25", which go to mParameter.
        String msg = new String(data);
        Log.d(TAG, "processCamera: " + msg);
        String cmd;
        String resolution;
        String type;
        String framerate;

        // Fixed slots let short messages parse without an index error: for "retparam,720p", type
        // and framerate stay null and are passed on as null.
        String[] segments = new String[5];

        // parse command type and parameters
        String[] strs = msg.split(",");
        for (int i = 0; i < segments.length && i < strs.length; i++) {
            segments[i] = strs[i];
        }

        cmd = segments[0];
        resolution = segments[1];
        type = segments[2];
        framerate = segments[3];
        // Only "retparam" changes state; any other command is just logged, and the method returns
        // 0 in every case.
        if (cmd != null && cmd.equals("retparam")) {
            mParameter.setVideoParameters(resolution, type, framerate);
        }
        return ret_val;
    }


    @Override
    public int processCameraData(int data_size, byte[] data, DataSession session) {
        // Queues the received video frame for a reader of the video receiver and always reports 0.
        mVideoDataReceiver.produce(data);
        return 0;
    }

    @Override
    public int processAudioData(int data_size, byte[] data, DataSession session) {
        mAudioDataReceiver.produce(data);
        return 0;
    }


    public DataSession getCurrentDataSession() {
        return mCurrentDataSession;
    }

    public void setCurrentDataSession(DataSession session) {
        mCurrentDataSession = session;
    }

    /**
     * open/init the wan data connection component.
     */
    @Override
    public boolean openWanDataConnection() {
        // Creates and initializes the WAN connection only once; later calls keep the existing
        // object. The method returns true in every case, whatever init returns.
        if (mWanDataConnection == null) {
            mWanDataConnection = new IOTCClientDataConnection(this);
            if (mWanDataConnection != null) {
                mWanDataConnection.init();
            }
        }
        return true;
    }

    /**
     * open/init the lan data connection component.
     */
    @Override
    public boolean openLanDataConnection() {
        if (mLanDataConnection == null) {
            mLanDataConnection = new LanClientDataConnection(this);
            if (mLanDataConnection != null) {
                mLanDataConnection.init();
            }
        }
        return true;
    }

    /**
     * start the wan data connection component - only start to work.
     */
    @Override
    public int startWanDataConnection(String id) {
        Log.d(TAG, "startWanDataConnection: id " + id);
        int ret = -1;
        // The flag is cleared first, so a failed start, or a call before openWanDataConnection,
        // leaves it false; the latter returns -1. A failed start also clears mForeDataConnection,
        // even when it pointed at the LAN connection.
        isWanDataConnectionStarted = false;
        if (mWanDataConnection != null) {
            ret = mWanDataConnection.start(id);
            if (ret >= 0) {
                mForeDataConnection = mWanDataConnection;
                isWanDataConnectionStarted = true;
            } else {
                mForeDataConnection = null;
            }
        }
        return ret;
    }

    @Override
    public boolean isWanDataStarted() {
        return isWanDataConnectionStarted;
    }

    /**
     * start the lan data connection component - only start to work.
     */
    @Override
    public int startLanDataConnection(String id) {
        Log.d(TAG, "startLanDataConnection: id " + id);
        int ret = -1;
        // Same flow as the WAN start: success makes the LAN connection the fore connection, and
        // failure clears both the flag and the fore connection.
        isLanDataConnectionStarted = false;
        if (mLanDataConnection != null) {
            ret = mLanDataConnection.start(id);
            if (ret >= 0) {
                mForeDataConnection = mLanDataConnection;
                isLanDataConnectionStarted = true;
            } else {
                mForeDataConnection = null;
            }
        }
        return ret;
    }

    @Override
    public boolean isLanDataStarted() {
        return isLanDataConnectionStarted;
    }

    /**
     * stop the wan data connection component - only stop to work.
     */
    @Override
    public void stopWanDataConnection() {
        // Only stops the connection: the object stays so it can be started again, and
        // mForeDataConnection is not cleared.
        if (mWanDataConnection != null) {
            mWanDataConnection.stop(null);
        }
        isWanDataConnectionStarted = false;
    }

    /**
     * stop the lan data connection component - only stop to work.
     */
    @Override
    public void stopLanDataConnection() {
        if (mLanDataConnection != null) {
            mLanDataConnection.stop(null);
        }
        isLanDataConnectionStarted = false;
    }

    /**
     * stop the wan data connection component - release
     */
    @Override
    public void closeWanDataConnection() {
        // Stop runs before deinit. The fore pointer is cleared only if it is this connection, and
        // the reference is dropped so the next openWanDataConnection builds a new one.
        if (mWanDataConnection != null) {
            mWanDataConnection.stop(null);
            mWanDataConnection.deinit();
            if (mForeDataConnection == mWanDataConnection) {
                mForeDataConnection = null;
            }
            mWanDataConnection = null;
        }
        isWanDataConnectionStarted = false;
    }

    /**
     * stop the lan data connection component - release
     */
    @Override
    public void closeLanDataConnection() {
        if (mLanDataConnection != null) {
            mLanDataConnection.stop(null);
            mLanDataConnection.deinit();
            if (mForeDataConnection == mLanDataConnection) {
                mForeDataConnection = null;
            }
            mLanDataConnection = null;
        }
        isLanDataConnectionStarted = false;
    }

    /**
     * get data connection.
     */
    @Override
    public DataConnection getWanDataConnection() {
        return mWanDataConnection;
    }

    /**
     * get data connection.
     */
    @Override
    public DataConnection getLanDataConnection() {
        return mLanDataConnection;
    }

    public DataConnection getForeDataConnection() {
        return mForeDataConnection;
    }

    @Override
    public int login(String username, String password, String puid, String pcid) {
        // Plain account login with the OEM value from Config; the other two login methods share
        // the same success path.
        int result = Account.login(username, password, Config.OEM,
                puid, pcid,
                ClientSettings.getVersion(),
                ClientSettings.getVersionNumber());
        // A non-negative result means success. Username and session id come from Account's
        // getters, not from the arguments, and the session id must be set before refreshDevices
        // and refreshAllDeviceUsers, which do nothing useful without it.
        if (result >= 0) {
            mLoginedUsername = Account.getLoginedUsername();
            mLoginedSessionId = Account.getLoginedSessionId();
            mLoginedPassword = password;

            ClientSettings.setLoginedUser(Account.getLoginedUsername());

            // add push id
            Account.infoPushId(mLoginedSessionId, ClientSettings.getPushUserId()
                    , ClientSettings.getPushChannelId());

            startHeartBeating(true);
            // get user's devices
            refreshDevices();
            // get devices' users
            refreshAllDeviceUsers();
        }

        return result;
    }

    public int loginAutoUserType(String username, String password, String oem, String puid, String pcid) {
        int result;
        // When isInvalidMobileNumber returns true the name goes through the plain login; otherwise
        // it is sent through loginWithMobile.
        if (TextUtil.isInvalidMobileNumber(username)) {
            result = Account.login(username, password, oem, puid, pcid,
                    ClientSettings.getVersion(),
                    ClientSettings.getVersionNumber());
        } else {
            result = Account.loginWithMobile(username, password, oem, puid, pcid,
                    ClientSettings.getVersion(),
                    ClientSettings.getVersionNumber());
        }
        if (result >= 0) {
            mLoginedUsername = Account.getLoginedUsername();
            mLoginedSessionId = Account.getLoginedSessionId();
            mLoginedPassword = password;

            ClientSettings.setLoginedUser(Account.getLoginedUsername());

            // add push id
            Account.infoPushId(mLoginedSessionId, ClientSettings.getPushUserId()
                    , ClientSettings.getPushChannelId());

            startHeartBeating(true);
            // get user's devices
            refreshDevices();
            // get devices' users
            refreshAllDeviceUsers();
        }

        return result;
    }

    public int loginWithUserType(String account, String password, String userType, String oem, String puid, String pcid) {
        int result;
        // Only the exact string "mobile" selects mobile login; null or any other value uses the
        // plain login.
        if ("mobile".equals(userType)) {
            result = Account.loginWithMobile(account, password, oem, puid, pcid,
                    ClientSettings.getVersion(),
                    ClientSettings.getVersionNumber());
        } else {
            result = Account.login(account, password, oem, puid, pcid,
                    ClientSettings.getVersion(),
                    ClientSettings.getVersionNumber());
        }
        if (result >= 0) {
            mLoginedUsername = Account.getLoginedUsername();
            mLoginedSessionId = Account.getLoginedSessionId();
            mLoginedPassword = password;

            ClientSettings.setLoginedUser(Account.getLoginedUsername());

            // add push id
            Account.infoPushId(mLoginedSessionId, ClientSettings.getPushUserId()
                    , ClientSettings.getPushChannelId());

            startHeartBeating(true);
            // get user's devices
            refreshDevices();
            // get devices' users
            refreshAllDeviceUsers();
        }
        return result;
    }

    @Override
    public void unlogin() {
        // The server call and the clearing of session state happen only when a session exists.
        // Heartbeating is switched off in every case, including when checkHeartbeatResult calls
        // this after repeated failures.
        if (mLoginedSessionId != null && !mLoginedSessionId.isEmpty()) {
            Account.unlogin(mLoginedSessionId, mLoginedPassword);
            mLoginedUsername = null;
            mLoginedPassword = null;
            mLoginedSessionId = null;

            clientHeartBeatTimeout = 0;

            ClientSettings.setLoginedUser(null);
        }

        startHeartBeating(false);
    }

    @Override
    public int heartbeat() {
        // Returns -1 without any network call when not logged in.
        if (mLoginedSessionId == null || mLoginedSessionId.isEmpty()) {
            return -1;
        }
        return Account.heartbeat(mLoginedSessionId);
    }

    @Override
    public boolean isLogined() {
        return !(mLoginedSessionId == null || mLoginedSessionId.isEmpty());
    }

    public ArrayList<Association> getBoundDevices() {
        // Returns null when not logged in. The list is loaded on first use only; if Account
        // returns null, the next call tries again.
        if (mLoginedSessionId == null) {
            return null;
        }

        if (mDeviceList == null) {
            refreshDevices();
        }
        return mDeviceList;
    }

    public ArrayList<Association> getBoundDeviceUsers(String did, String did2) {
        // Returns null both for an empty map and for a device with no entry.
        if (mDeviceUsersMap == null || mDeviceUsersMap.size() <= 0) {
            return null;
        }

        return mDeviceUsersMap.get(Device.buildUniqueId(did, did2));
    }

    public String[] getBoundDeviceUsersArray(String did, String did2) {
        ArrayList<Association> list = getBoundDeviceUsers(did, did2);

        String[] arrays = null;
        // Returns null rather than an empty array when there are no users; names keep the order of
        // the list.
        if (list != null && list.size() > 0) {
            arrays = new String[list.size()];
            for (int i = 0; i < list.size(); i++) {
                arrays[i] = list.get(i).mUser.mUsername;
            }
        }
        Log.d(TAG, "getBoundDeviceUsersArray: " + Arrays.toString(arrays));
        return arrays;
    }

    /**
     * Refresh the bound devices.
     */
    public void refreshDevices() {
        if (mLoginedSessionId != null) {
            // Replaces the device list only; the user map is left as it was until
            // refreshAllDeviceUsers runs.
            mDeviceList = Account.getBoundDevices(mLoginedSessionId);
        } else {
            mDeviceList = null;
        }
    }

    public void refreshAllDeviceUsers() {
        if (mLoginedSessionId == null) {
            mDeviceUsersMap = null;
            return;
        }

        if (mDeviceList == null || mDeviceList.size() <= 0) {
            mDeviceUsersMap = null;
            return;
        }

        // Refresh all device users.
        int deviceCount = mDeviceList.size();
        // The existing map is cleared rather than merged, so users of devices no longer bound do
        // not linger. One Account request is made per device.
        if (mDeviceUsersMap == null) {
            mDeviceUsersMap = new HashMap<String, ArrayList<Association>>();
        } else {
            mDeviceUsersMap.clear();
        }
        for (int i = 0; i < deviceCount; i++) {
            Association device = mDeviceList.get(i);
            ArrayList<Association> users = Account.getBoundDeviceUsers(mLoginedSessionId,
                    device.mDevice.mDeviceId, device.mDevice.mDeviceId2);
            // A device with a null or empty user list gets no key, so getBoundDeviceUsers returns
            // null for it.
            if (users != null && users.size() > 0) {
                mDeviceUsersMap.put(device.mDevice.getUniqueId(), users);
            }
        }
    }

    public void refreshDeviceUsers(String did, String did2) {
        if (mDeviceUsersMap == null) {
            mDeviceUsersMap = new HashMap<String, ArrayList<Association>>();
        }
        // A null or empty reply leaves any earlier entry for this device in place; otherwise the
        // entry is replaced.
        ArrayList<Association> users = Account.getBoundDeviceUsers(mLoginedSessionId, did, did2);
        if (users != null && users.size() > 0) {
            if (mDeviceUsersMap.get(Device.buildUniqueId(did, did2)) != null) {
                mDeviceUsersMap.remove(Device.buildUniqueId(did, did2));
            }
            mDeviceUsersMap.put(Device.buildUniqueId(did, did2), users);
        }
    }

    public boolean isDeviceUser(String did, String did2) {
        // Matching is by joined id: did "abc" with did2 null gives "abc", the same key as a stored
        // device whose second id was normalized to "".
        String uDid = Device.buildUniqueId(did, did2);
        if (mDeviceList == null || mDeviceList.size() == 0) {
            return false;
        }

        for (int i = 0; i < mDeviceList.size(); i++) {
            if (uDid.equals(mDeviceList.get(i).mDevice.getUniqueId())) {
                return true;
            }
        }

        return false;
    }

    public boolean isDeviceMainUser(String did, String did2) {
        String uDid = Device.buildUniqueId(did, did2);
        if (mDeviceList == null || mDeviceList.size() == 0) {
            return false;
        }

        for (int i = 0; i < mDeviceList.size(); i++) {
            // Needs both an id match and an association marked as main; being a plain bound user
            // of the device is not enough.
            if (uDid.equals(mDeviceList.get(i).mDevice.getUniqueId()) && mDeviceList.get(i).isMainAssociation()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int getEndType() {
        return mEndType;
    }

    public String getLoginedUsername() {
        return mLoginedUsername;
    }

    public String getLoginedSessionId() {
        return mLoginedSessionId;
    }

    @Override
    public void checkHeartbeatResult(boolean result) {
        Log.d(TAG, "checkHeartbeatResult: " + result);
        // Example: three failures in a row reach 90000, still below 120000; a fourth reaches
        // 120000 and calls unlogin, which resets the counter if a session existed. Any success in
        // between resets it to 0.
        if (result) {
            clientHeartBeatTimeout = 0;
        } else {
            clientHeartBeatTimeout += CLIENT_HEART_BEAT_INTERVAL;
            if (clientHeartBeatTimeout >= CLIENT_HEART_BEAT_TOTAL) {
                unlogin();
            }
        }
    }
}
