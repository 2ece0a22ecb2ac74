/*
 * Client side of a LAN link. start() opens a TCP connection to an address on port 8183, wraps it
 * in a LanDataSession keyed by that address and starts its receiver; stop() clears one session or
 * all of them. A per-address scanner and a UDP broadcast scanner report through the same handler
 * and message id. A shared isScanning flag lets only one scan run at a time, and each scanner's
 * completion callback stores its devices in mDeviceList2 and clears the flag.
 */
package com.jalnovio.t100.remote.lan;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jalnovio.t100.remote.DataConnection;
import com.jalnovio.t100.remote.DataSession;
import com.jalnovio.t100.remote.Device;
import com.jalnovio.t100.remote.IDataProcessor;
import com.jalnovio.t100.remote.SocketApiWrapper;
import com.jalnovio.t100.remote.packet.Define;

import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class LanClientDataConnection extends DataConnection {

	private static final String TAG = "LanClientDataConnection";

	private ArrayList<String> mDeviceList = null;

    /**
     * Holds the list from whichever scanner completed last; read it with getDeviceList2() after
     * the handler receives the completion message.
     */
    private ArrayList<Device> mDeviceList2 = null;

    private ScanLanDevice mScanLanDevice;
	private ScanLanDeviceUdpBroadcast mScanLanDeviceUdpBroadcast;

	private Handler mScanResultHandler = null;
	private int mScanResultMessageId;
	/**
	 * Set when either scan starts and cleared only in the scanners' onComplete callbacks.
	 */
	private boolean isScanning = false;
	
	private byte mEndType = Define.CLIENT;

	private HashMap<String, DataSession> mDataSessionMap = new HashMap<String, DataSession>();
	
	private IDataProcessor mProcessor;
	
	public LanClientDataConnection(IDataProcessor processor) {
		mScanLanDevice = new ScanLanDevice(null, null, 0, 50);
        mScanLanDevice.setOnScanLanDeviceComplete(
            mScanLanDevice.new OnScanLanDeviceComplete() {
                @Override
                public void onComplete() {
                    mDeviceList2 = mScanLanDevice.getDeviceList2();
                    Log.d(TAG, "lan devices: " + mDeviceList2.toString());

                    // send results to handler
                    Message msg = new Message();
                    msg.what = mScanResultMessageId;
                    // arg1 set to 1 marks a finished scan, with arg2 holding the device count. The
                    // handler must tell it apart from the per-device messages, which use arg1 set
                    // to 2.
                    msg.arg1 = 1;
                    msg.arg2 = mDeviceList2.size();
                    mScanResultHandler.sendMessage(msg);

                    isScanning = false;
                }
            }
        );

		mScanLanDeviceUdpBroadcast = new ScanLanDeviceUdpBroadcast(null);
		mScanLanDeviceUdpBroadcast.setOnScanLanDeviceResult(
				mScanLanDeviceUdpBroadcast.new OnScanLanDeviceResult() {
					@Override
					public void onComplete() {
                        mDeviceList2 = mScanLanDeviceUdpBroadcast.getDeviceList2();
                        Log.d(TAG, "lan devices: " + mDeviceList2.toString());

						// send results to handler
						Message msg = new Message();
						msg.what = mScanResultMessageId;
						msg.arg1 = 1;
						msg.arg2 = mDeviceList2.size();
						mScanResultHandler.sendMessage(msg);

						isScanning = false;
					}

                    @Override
                    public void onDevice(Device device) {
                        Log.d(TAG, "lan device: " + device.getUniqueId());

                        Message msg = new Message();
                        msg.what = mScanResultMessageId;
                        // Per-device message: arg1 is 2 and the Device is in obj, with no count in
                        // arg2.
                        msg.arg1 = 2;
                        msg.obj = device;
                        mScanResultHandler.sendMessage(msg);
                    }
                }
		);
		
		mProcessor = processor;
	}

    @Override
	public int init() {
        int ret = 0;
		Log.d(TAG, "init: " + ret + ", do nothing");

		return ret;
	}

    @Override
	public void deinit() {
        // Clears every session; the scanners are not stopped here.
        stop(null);
	}

    @Override
	public int start(String address) {
		int ret = -1;

		Socket s;

        // Port 8183 is the port the LAN server side binds. A null socket means the connect failed,
        // so start returns -1 and the map is left unchanged.
        s = SocketApiWrapper.openConnection(address, 8183, -1);

        if (s != null) {
            StringBuilder sb = new StringBuilder(address);
            String id = sb.toString();
            Log.d(TAG, "start " + id);
			// The session id is the address string as given, so starting the same address twice
			// clears the earlier session and replaces its map entry.
			LanDataSession lds = new LanDataSession(id, s, mProcessor, this);
			clearDataSession(id);
			mDataSessionMap .put(id, lds);

			// The receiver starts only after the session is stored in the map.
			lds.startMainReceiver();
			ret = 0;
		}

        Log.d(TAG, "start: " + ret);
		return ret;
	}

    @Override
    public DataSession getDataSession(String id) {
        return mDataSessionMap.get(id);
    }

    @Override
	public void stop(String id) {

        // A null id means stop everything, as deinit() does; any other id clears only that
        // session.
        if (id == null) {
            Iterator<String> iter;
            String key;
            DataSession ds;
            // iterate over a copy, clearDataSession() removes entries from the map
            iter = new ArrayList<String>(mDataSessionMap.keySet()).iterator();
            while(iter.hasNext()) {
                key = iter.next();
                ds = mDataSessionMap.get(key);

                // stop handler, receiver thread and socket
                ds.clear();
                clearDataSession(key);
            }
            mDataSessionMap.clear();
        } else {
            // For a single id only that session is cleared.
            clearDataSession(id);
        }
    }

    @Override
    public HashMap<String, DataSession> getDataSessionMap() {
        return mDataSessionMap;
    }

    /**
     * scanning devices
     * call getDeviceList2() method to get device list after the handler gets
     * the result.
     *
     * @return false: scanning is in progress. so you have to wait for the
     *         result
     *
     *         true: start to scanning
     */
    public boolean scanDevices(int my_ip, Handler handler, int msg_id) {
        boolean ret = false;
        // A second call while either scanner is running returns false and keeps the first handler
        // and message id.
        if (!isScanning) {
            isScanning = true;
            mScanResultHandler = handler;
            mScanResultMessageId = msg_id;
            ret = mScanLanDevice.start(my_ip);
        } else {
            ret = false;
        }

        return ret;
    }

	/**
	 * device can be scanned using udp broadcast if network support it.
	 */
	public boolean scanDevicesUdpBroadcast(Context context, Handler handler,
			int msg_id) {
		boolean ret = false;

		// Shares isScanning with scanDevices, so a broadcast scan cannot start during an address
		// scan, and an address scan cannot start during a broadcast scan.
		if (!isScanning) {
			isScanning = true;
			mScanResultHandler = handler;
			mScanResultMessageId = msg_id;
			ret = mScanLanDeviceUdpBroadcast.start(context);
		}

		return ret;
	}

	public ArrayList<String> getDeviceList() {
		return mDeviceList;
	}

    public ArrayList<Device> getDeviceList2() {
		return mDeviceList2;
	}

    @Override
    public void clearDataSession(String id) {
        if (id != null) {
            LanDataSession ds = (LanDataSession) mDataSessionMap.get(id);
            if (ds != null) {
                // Removed before ds.clear(), which calls back into clearDataSession(DataSession).
                mDataSessionMap.remove(id);
                ds.clear();
            }
        }
    }

    @Override
    public void clearDataSession(DataSession ds) {
        Iterator<String> iter;
        String key;
        DataSession val;

        if (ds != null) {
            iter = mDataSessionMap.keySet().iterator();
            while (iter.hasNext()) {
                key = iter.next();
                val = mDataSessionMap.get(key);

                // Identity match. The break stops iteration over the key set right after
                // clearDataSession(key) has changed it.
                if (val == ds) {
                    clearDataSession(key);
                    break;
                }
            }
        }
    }

    public int getEndType() {
        // Always Define.CLIENT, since the field is never reassigned.
        return mEndType;
    }
}
