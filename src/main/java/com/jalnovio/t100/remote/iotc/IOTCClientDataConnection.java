/*
 * Manages IOTC sessions on the client side. init starts the IOTC library, start connects to a
 * device by UID and registers the new session, and stop tears sessions down. Each session is
 * stored in one map under its SID as a decimal string. clearDataSession parses that string back to
 * an int for the IOTC stop and close calls.
 */
package com.jalnovio.t100.remote.iotc;

import android.util.Log;

import com.jalnovio.t100.remote.DataConnection;
import com.jalnovio.t100.remote.DataSession;
import com.jalnovio.t100.remote.IDataProcessor;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.St_SInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class IOTCClientDataConnection extends DataConnection {
    private static final String TAG = "IOTCClientDataConnection";

    public static final int STATUS_INIT_SEARCH_DEV = 10;
    public static final int COMMAPIS_STOPPED = -1001;

    private IDataProcessor mProcessor;
    /**
     * Holds the last IOTC_Initialize result. 0 means initialized; any other value makes init call
     * it again.
     */
    private int mTurnStatus = -13;

    protected St_SInfo mStSInfo = new St_SInfo();

    private DataConnection mThis = this;

    private HashMap<String, DataSession> mDataSessionMap = new HashMap<String, DataSession>();

    public IOTCClientDataConnection(IDataProcessor dp) {
        mProcessor = dp;
    }

    public int init() {
        if (mTurnStatus != 0) {
            // Gives an instance number from 10000 to 19999 taken from the clock. For example, a
            // time ending in 4321 ms gives 14321.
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
        return clientStart(id);
    }

    public void stop(String id) {
        clientStop(id);
    }

    /**
     * Returns the SID, which is negative on a failed connect, or -1 for a null uid. A connected
     * session is checked into mStSInfo, stored under String.valueOf(sid) and given a running
     * receiver.
     */
    private int clientStart(String uid) {
        int sid = -1;

        if (uid != null) {
            sid = IOTCAPIs.IOTC_Connect_ByUID(uid);
            Log.d(TAG, "clientStart: uid " + uid + ", sid " + sid);

            if (sid >= 0) {
                IOTCAPIs.IOTC_Session_Check(sid, mStSInfo);
                Log.d(TAG, "Connect uid " + uid + " success, mode(" + mStSInfo.Mode + "), NAT(" + IOTCAPIs.IOTC_Get_Nat_Type() + ")");

                IOTCDataSession ds = new IOTCDataSession(null, sid, mProcessor, mThis);
                mDataSessionMap.put(String.valueOf(sid), ds);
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
            // iterate over a copy, clearing a session removes it from the map
            Iterator<String> iter = new ArrayList<String>(mDataSessionMap.keySet()).iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                DataSession ds = mDataSessionMap.get(key);
                // ds.clear() reaches clearDataSession(DataSession), which already removes the
                // entry, so the next clearDataSession(key) finds nothing and repeats no IOTC call.
                ds.clear();
                clearDataSession(key);
            }

            mDataSessionMap.clear();
        } else {
            clearDataSession(id);
        }
    }

    public DataSession getDataSession(String id) {
        return mDataSessionMap != null ? mDataSessionMap.get(id) : null;
    }

    public int getEndType() {
        return 1;
    }

    public HashMap<String, DataSession> getDataSessionMap() {
        return mDataSessionMap;
    }

    /**
     * Stops any pending connect on the SID, closes the session and drops it from the map. An
     * unknown id does nothing. id must be numeric because it goes through Integer.parseInt.
     */
    public void clearDataSession(String id) {
        if (id != null) {
            IOTCDataSession ds = (IOTCDataSession) mDataSessionMap.get(id);
            if (ds != null) {
                IOTCAPIs.IOTC_Connect_Stop_BySID(Integer.parseInt(id));
                IOTCAPIs.IOTC_Session_Close(Integer.parseInt(id));
                mDataSessionMap.remove(id);
            }
        }
    }

    /**
     * Finds ds by identity. The live key set can be used here only because the loop breaks right
     * after the removal; going on would risk a ConcurrentModificationException.
     */
    public void clearDataSession(DataSession ds) {
        Iterator<String> iter = mDataSessionMap.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            DataSession val = mDataSessionMap.get(key);
            if (val == ds) {
                clearDataSession(key);
                break;
            }
        }
    }
}
