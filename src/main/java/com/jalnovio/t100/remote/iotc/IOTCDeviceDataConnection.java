/*
 * Runs the device side of an IOTC link. init() starts the IOTC library, and start() records a UID
 * and launches a login thread and a listen thread. stop() and deinit() tear this down again. The
 * login thread retries IOTC_Device_Login until it succeeds. The listen thread waits for incoming
 * sessions, checks each one and registers it as an IOTCDataSession keyed by its session id written
 * as a decimal string. Registration locks on this object, the same monitor the synchronized
 * methods use, so callers and the listen thread share the map safely.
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

public class IOTCDeviceDataConnection extends DataConnection {

	/**
	 * Returned by clientConnectDev when the listen thread is stopping, so handler skips the check
	 * and registration of that session.
	 */
	public static final int COMMAPIS_STOPPED = -1001;
	public static final int STATUS_INIT_SEARCH_DEV = 10;
	
	private static final String TAG = "IOTCDeviceDataConnection";
	
	// -13 means not initialized yet
	private int mTurnStatus = -13;
	
	private LoginThread mLoginThread;
    private ListenThread mListenThread;
    private String mUID;
    protected St_SInfo mStSInfo = new St_SInfo();
    private IDataProcessor mProcessor;
	/**
	 * Outer instance for the inner threads, where this would mean the thread. It is used as the
	 * lock and as the owner passed to each new session.
	 */
	private DataConnection mThis = this;
	/**
	 * Keys are String.valueOf of the IOTC session id. clearDataSession(String) parses them back
	 * with Integer.parseInt, so any other key format throws there.
	 */
	private HashMap<String, DataSession> mDataSessionMap = new HashMap<String, DataSession>();
	
	public IOTCDeviceDataConnection(IDataProcessor processor) {
		mProcessor = processor;
	}
	
	@Override
	public int init() {
        int ret = 0;

        // Initializes only when not already up; once the status is IOTC_ER_NoERROR, further calls
        // skip the library and return 0. The first argument is the millisecond clock modulo 10000
        // plus 10000, so a clock ending in 4321 gives 14321.
        if (mTurnStatus != IOTCAPIs.IOTC_ER_NoERROR) {
            //int rand int range is [10000, 20000)
            mTurnStatus = IOTCAPIs.IOTC_Initialize((int)((System.currentTimeMillis() % 10000) + 10000), "50.19.254.134", "122.248.234.207", "m4.iotcplatform.com", "m5.iotcplatform.com");

            Log.d(TAG, "init: status " + mTurnStatus);
            ret = mTurnStatus;
        }

        return ret;
	}

	@Override
	public void deinit() {
        // Tears down only after a successful init, and resets the status to the uninitialized
        // marker so the next init() runs again.
        if (mTurnStatus == IOTCAPIs.IOTC_ER_NoERROR) {
            IOTCAPIs.IOTC_DeInitialize();
            mTurnStatus = -13;
        }
	}

    @Override
	public int start(String id) {
		// The id is used as the device UID for logging in.
		return deviceStart(id);
	}

    @Override
	public synchronized void stop(String id) {
		// The id is ignored; both threads and every session are stopped.
		deviceStop();
	}

    @Override
    public synchronized DataSession getDataSession(String id) {
        DataSession val = null;

        if (mDataSessionMap != null) {
            val = mDataSessionMap.get(id);
        }

        return val;
    }

    @Override
    public HashMap<String, DataSession> getDataSessionMap() {
        return mDataSessionMap;
    }

    @Override
    public synchronized void clearDataSession(String id) {
        if (id != null) {
            IOTCDataSession ds = (IOTCDataSession) mDataSessionMap.get(id);
            // Closes by session id, relying on the key being the decimal session number stored by
            // the listen thread.
            if (ds != null) {
                // Close session
                IOTCAPIs.IOTC_Session_Close(Integer.parseInt(id));
                mDataSessionMap.remove(id);
            }
        }
    }

    @Override
    public synchronized void clearDataSession(DataSession ds) {
        Iterator<String> iter;
        String key;
        DataSession val;

        if (ds != null) {
            iter = mDataSessionMap.keySet().iterator();
            while (iter.hasNext()) {
                key = iter.next();
                val = mDataSessionMap.get(key);

                // Matches by identity, not equals. The loop breaks at once because
                // clearDataSession(key) has just removed an entry from the map being iterated.
                if (val == ds) {
                    clearDataSession(key);
                    break;
                }
            }
        }
    }

	private int deviceStart(String uid) {
		// Stored before the threads start because LoginThread reads it on every attempt.
		mUID = uid;
		int ret = 0;

        // Each thread is created only once, so calling start again while they run only replaces
        // the UID the login thread uses.
        if (mLoginThread == null) {
            mLoginThread = new LoginThread();
            mLoginThread.startRunning();
        }

        if (mListenThread == null) {
            mListenThread = new ListenThread();
            mListenThread.startRunning();
        }
		return ret;
	}

	private void deviceStop() {
		if (mLoginThread != null) {
			mLoginThread.stopRunning();
			mLoginThread.interrupt();
			mLoginThread = null;
		}

        IOTCAPIs.IOTC_Listen_Exit();

        if (mListenThread != null) {
            mListenThread.stopRunning();
            mListenThread.interrupt();
            mListenThread = null;
        }

		Iterator<String> iter;
		String key;
		DataSession ds;
		// iterate over a copy, clearDataSession() removes entries from the map
		iter = new ArrayList<String>(mDataSessionMap.keySet()).iterator();
		while(iter.hasNext()) {
			key = iter.next();
			ds = mDataSessionMap.get(key);
			ds.clear();
			
			// Close session
	        clearDataSession(key);
		}
		
		mDataSessionMap.clear();
	}

    public int getEndType() {
        return Define.DEVICE;
    }
	
	// Loop keep local device attempting to log into server
	class LoginThread extends EasyThread {
		public LoginThread() {
			super(0);
		}

		@Override
		public void handler() {
            // A failed login leaves the thread running, so the login is retried on the next
            // handler call; success stops the thread.
            int ret = IOTCAPIs.IOTC_Device_Login(mUID, null, null);
            Log.d(TAG, "LoginThread:handler login state " + ret);
			if (ret == IOTCAPIs.IOTC_ER_NoERROR) {
				stopRunning();
			}
		}
	}
	
	class ListenThread extends EasyThread {
		public ListenThread() {
			super(0);
		}

		@Override
		public void handler() {
			Log.d(TAG, "ListenThread:handler: listening");

			int nSID = 0;
			int nSIDClientNum = 0;
			int nCheck = -1;
			IOTCDataSession ds;
			int timeout_msec = 0x7FFFFFFF; // 2147483647

			nSID = IOTCAPIs.IOTC_Listen(timeout_msec);
			Log.d(TAG, "ListenThread:handler: sid " + nSID);

			// A session that arrives while the thread is stopping is not registered, but closed.
			if (!isStopping()) {
				// A negative result means the listen failed or the thread is stopping; in either
				// case nCheck stays -1.
				nSIDClientNum = clientConnectDev(nSID);

				if (nSIDClientNum >= 0) {
                    // Same monitor as the synchronized methods, so a stop or clear cannot
                    // interleave with checking and registering this session.
                    synchronized (mThis) {
                        nCheck = IOTCAPIs.IOTC_Session_Check(nSID, mStSInfo);

                        Log.d(TAG, "ListenThread:handler: nCheck " + nCheck + (mStSInfo.Mode == 0 ? "P2P" : "Relay") + ", NAT(" + IOTCAPIs.IOTC_Get_Nat_Type() + ")");

                        if (nCheck >= 0) {
                            ds = new IOTCDataSession(null, nSID, mProcessor, mThis);
                            ds.startMainReceiver();
                            mDataSessionMap.put(String.valueOf(nSID), ds);
                        }
                    }
				}
			}
			// an accepted session that was never checked, or failed its check, is closed
			if (nSID >= 0 && nCheck < 0) {
				IOTCAPIs.IOTC_Session_Close(nSID);
			}
		}
		
		private int clientConnectDev(int nSID) {
			// Returns nSID unchanged unless the thread is stopping or no longer running, in which
			// case it returns COMMAPIS_STOPPED even for a valid session. Handler then closes that
			// session because nCheck stays -1. For example, nSID 7 arriving during stop gives
			// -1001, and session 7 is closed.
			int nSIDClientNum = nSID;

			if (nSIDClientNum < 0) {
				// listen failed, wait a little before the next attempt
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				IOTCAPIs.IOTC_Session_Check(nSIDClientNum, mStSInfo);

                Log.d(TAG, "Connect client success, mode(" + mStSInfo.Mode + "), NAT(" + IOTCAPIs.IOTC_Get_Nat_Type() + ")");
			}

			if (isStopping() || !isRunning()) {
				nSIDClientNum = COMMAPIS_STOPPED;
			}
			
			return nSIDClientNum;
		}

	}
}
