/*
 * Manages IOTC sessions for one role fixed at construction. As a device, it logs in and accepts
 * incoming sessions on two background threads; as a client, it connects to a device by UID. Only
 * the map for that role is allocated. Each session is stored there under its SID as a decimal
 * string. The synchronized methods and the listen thread's registration block lock the same
 * object, so registering, looking up and clearing sessions do not interleave.
 */
package com.jalnovio.t100.remote.iotc;

import android.util.Log;

import com.jalnovio.t100.remote.DataConnection;
import com.jalnovio.t100.remote.DataSession;
import com.jalnovio.t100.remote.EasyThread;
import com.jalnovio.t100.remote.IDataProcessor;
import com.jalnovio.t100.remote.packet.Define;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.St_SInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class IOTCDataConnection extends DataConnection {
    private static final String TAG = "IOTCDataConnection";

    public static final int STATUS_INIT_SEARCH_DEV = 10;
    public static final int COMMAPIS_STOPPED = -1001;

    private IDataProcessor mProcessor;
    private String mUID;
    private int mTurnStatus = -13;
    private byte mType;

    protected St_SInfo mStSInfo = new St_SInfo();

    /**
     * Alias of the outer instance, used as the lock inside ListenThread, where this would mean the
     * thread.
     */
    private DataConnection mThis = this;

    private HashMap<String, DataSession> mDeviceSessionMap;
    private HashMap<String, DataSession> mClientSessionMap;

    private LoginThread mLoginThread;
    private ListenThread mListenThread;

    public IOTCDataConnection(byte type, IDataProcessor dp) {
        mType = type;
        if (mType == Define.DEVICE) {
            mDeviceSessionMap = new HashMap<String, DataSession>();
        } else if (mType == Define.CLIENT) {
            mClientSessionMap = new HashMap<String, DataSession>();
        }
        mProcessor = dp;
    }

    public int init() {
        if (mTurnStatus != 0) {
            int iotc_no = (int) (System.currentTimeMillis() % 10000 + 10000);
            mTurnStatus = IOTCAPIs.IOTC_Initialize(iotc_no, "50.19.254.134", "122.248.234.207", "m4.iotcplatform.com", "m5.iotcplatform.com");
            Log.d(TAG, "init: status " + mTurnStatus);
            return mTurnStatus;
        } else {
            return 0;
        }
    }

    public void deinit() {
        if (mTurnStatus == 0) {
            IOTCAPIs.IOTC_DeInitialize();
            mTurnStatus = -13;
        }
    }

    public int start(String id) {
        return mType == Define.DEVICE ? deviceStart(id) : (mType == Define.CLIENT ? clientStart(id) : -1);
    }

    /**
     * In the device role, id is ignored and everything stops. In the client role, a null id means
     * all sessions.
     */
    public synchronized void stop(String id) {
        if (mType == Define.DEVICE) {
            deviceStop();
        } else if (mType == Define.CLIENT) {
            clientStop(id);
        }
    }

    /**
     * Stores the UID that the login thread reads, then creates each worker only if its field is
     * null, so a repeated start only updates mUID. Always returns 0; login and listen results
     * appear only in the log.
     */
    private int deviceStart(String uid) {
        mUID = uid;

        if (mLoginThread == null) {
            mLoginThread = new LoginThread();
            mLoginThread.startRunning();
        }

        if (mListenThread == null) {
            mListenThread = new ListenThread();
            mListenThread.startRunning();
        }

        return 0;
    }

    /**
     * The threads are stopped before the sessions are cleared, and stop already holds the lock the
     * listener needs to register a session. So no new session can join the map during the sweep.
     */
    private void deviceStop() {
        if (mLoginThread != null) {
            mLoginThread.stopRunning();
            // interrupt() follows stopRunning() so that a thread that is sleeping, such as in
            // clientConnectDev's 200 ms pause, can wake early.
            mLoginThread.interrupt();
            mLoginThread = null;
        }

        if (mListenThread != null) {
            mListenThread.stopRunning();
            mListenThread.interrupt();
            mListenThread = null;
        }

        // iterate over a copy, clearDataSession() removes entries from the map
        Iterator<String> iter = new ArrayList<String>(mDeviceSessionMap.keySet()).iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            clearDataSession(key);
        }

        mDeviceSessionMap.clear();
    }

    /**
     * Returns the SID from IOTC_Connect_ByUID, which is negative on failure, or -1 for a null uid.
     */
    private int clientStart(String uid) {
        int sid = -1;

        if (uid != null) {
            sid = IOTCAPIs.IOTC_Connect_ByUID(uid);
            Log.d(TAG, "clientStart: uid " + uid + ", sid " + sid);

            if (sid >= 0) {
                IOTCAPIs.IOTC_Session_Check(sid, mStSInfo);
                Log.d(TAG, "Connect uid " + uid + " success, mode(" + mStSInfo.Mode + "), NAT(" + IOTCAPIs.IOTC_Get_Nat_Type() + ")");

                IOTCDataSession ds = new IOTCDataSession(null, sid, mProcessor, this);
                // Client sessions are stored under the SID string, which clearDataSession parses.
                mClientSessionMap.put(String.valueOf(sid), ds);
                ds.startMainReceiver();
            } else {
                Log.d(TAG, "Connect uid " + uid + " fail");
                switch (sid) {
                }
            }
        }

        return sid;
    }

    private void clientStop(String id) {
        if (id == null) {
            // iterate over a copy, clearDataSession() removes entries from the map
            Iterator<String> iter = new ArrayList<String>(mClientSessionMap.keySet()).iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                clearDataSession(key);
            }

            mClientSessionMap.clear();
        } else {
            clearDataSession(id);
        }
    }

    public synchronized DataSession getDataSession(String id) {
        DataSession ds = null;

        if (mType == Define.DEVICE) {
            ds = mDeviceSessionMap != null ? mDeviceSessionMap.get(id) : null;
        } else if (mType == Define.CLIENT) {
            ds = mClientSessionMap != null ? mClientSessionMap.get(id) : null;
        }

        return ds;
    }

    /**
     * Returns the role's map itself, so callers see later additions and removals.
     */
    public HashMap<String, DataSession> getDataSessionMap() {
        return mType == Define.DEVICE ? mDeviceSessionMap : (mType == Define.CLIENT ? mClientSessionMap : null);
    }

    /**
     * id is parsed as the SID for the IOTC calls. Teardown order: drop the map entry (the
     * session's clear comes back here through clearDataSession(DataSession) and must find it
     * gone), detach the session, stop its receiver, then close the IOTC session.
     */
    public synchronized void clearDataSession(String id) {
        if (id != null) {
            IOTCDataSession ds;
            if (mType == Define.DEVICE) {
                ds = (IOTCDataSession) mDeviceSessionMap.get(id);
                if (ds != null) {
                    mDeviceSessionMap.remove(id);
                    ds.clear();
                    ds.stopMainReceiver();
                    // Sessions in the device map were accepted by listening, so only the close is
                    // made. The client branch also stops the connect by SID first.
                    IOTCAPIs.IOTC_Session_Close(Integer.parseInt(id));
                }
            } else if (mType == Define.CLIENT) {
                ds = (IOTCDataSession) mClientSessionMap.get(id);
                if (ds != null) {
                    mClientSessionMap.remove(id);
                    ds.clear();
                    ds.stopMainReceiver();
                    IOTCAPIs.IOTC_Connect_Stop_BySID(Integer.parseInt(id));
                    IOTCAPIs.IOTC_Session_Close(Integer.parseInt(id));
                }
            }
        }
    }

    /**
     * Finds ds by identity in the role's map and clears its key. When clearDataSession(String)
     * started the teardown, the entry is already gone and nothing repeats. The nested call from
     * ds.clear() on the same thread does not deadlock, because synchronized methods are reentrant.
     * The live iterator works only because the loop breaks right after the removal.
     */
    public synchronized void clearDataSession(DataSession ds) {
        HashMap<String, DataSession> ds_map = null;

        if (ds != null) {
            if (mType == Define.DEVICE) {
                mDeviceSessionMap.remove(ds);;
                ds_map = mDeviceSessionMap;
            } else if (mType == Define.CLIENT) {
                ds_map = mClientSessionMap;
            }

            Iterator<String> iter = ds_map.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                DataSession val = ds_map.get(key);
                if (val == ds) {
                    clearDataSession(key);
                    break;
                }
            }
        }
    }

    /**
     * Each handler run tries the login once. Success calls stopRunning(); any other result leaves
     * the thread running.
     */
    class LoginThread extends EasyThread {
        public LoginThread() {
            super(0);
        }

        public void handler() {
            int ret = IOTCAPIs.IOTC_Device_Login(mUID, null, null);
            Log.d(TAG, "LoginThread:handler login state " + ret);
            if (ret == IOTCAPIs.IOTC_ER_NoERROR) {
                stopRunning();
            }
        }
    }

    /**
     * Each handler run waits for one incoming session, then checks it and registers it under the
     * connection's lock. accepted keeps the raw SID so the session can be closed when registration
     * does not happen.
     */
    class ListenThread extends EasyThread {
        public ListenThread() {
            super(0);
        }

        public void handler() {
            Log.d(TAG, "ListenThread:handler: listening");
            int sid = IOTCAPIs.IOTC_Listen(1000000000);
            Log.d(TAG, "ListenThread:handler: sid " + sid);
            int accepted = sid;
            int ret = -1;

            // A session accepted after a stop was requested is never registered, but closed.
            if (!isStopping()) {
                sid = clientConnectDev(sid);

                if (sid >= 0) {
                    synchronized(mThis) {
                        // The session is checked again, now under the lock. A negative result
                        // leaves ret negative, so the session is closed below.
                        ret = IOTCAPIs.IOTC_Session_Check(sid, mStSInfo);
                        Log.d(TAG, "ListenThread:handler: nCheck " + ret + (mStSInfo.Mode == 0 ? "P2P" : "Relay") + ", NAT(" + IOTCAPIs.IOTC_Get_Nat_Type() + ")");
                        if (ret >= 0) {
                            IOTCDataSession ds = new IOTCDataSession(null, sid, mProcessor, mThis);
                            ds.startMainReceiver();
                            mDeviceSessionMap.put(String.valueOf(sid), ds);
                        }
                    }
                }
            }
            // an accepted session that was never checked, or failed its check, is closed
            if (accepted >= 0 && ret < 0) {
                IOTCAPIs.IOTC_Session_Close(accepted);
            }
        }

        /**
         * A negative SID sleeps 200 ms so that repeated listen failures do not spin. If the thread
         * is stopping, even a valid SID is replaced by COMMAPIS_STOPPED and the caller closes
         * it.
         */
        private int clientConnectDev(int sid) {
            if (sid < 0) {
                switch (sid)
                {
                }

                try {
                    Thread.sleep(200);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            } else {
                IOTCAPIs.IOTC_Session_Check(sid, mStSInfo);
                Log.d(TAG, "Connect client success, mode(" + mStSInfo.Mode + "), NAT(" + IOTCAPIs.IOTC_Get_Nat_Type() + ")");
            }

            if (isStopping() || !isRunning()) {
                sid = COMMAPIS_STOPPED;
            }

            return sid;
        }
    }
}
