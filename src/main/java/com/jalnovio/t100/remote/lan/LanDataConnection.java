/*
 * Handles LAN TCP sessions in one of two roles fixed at construction. In the DEVICE role, init()
 * binds a server socket on port 8183 and start() runs a ServerThread that accepts connections and
 * registers one LanDataSession per peer host address. In that role deinit() closes the socket
 * again. In the CLIENT role, start(id) connects to address id on the same port and registers the
 * session under id, and scanDevices() looks for hosts. Each role has its own session map and the
 * other map stays null, so methods pick the map by mType. Map changes happen under this object's
 * monitor.
 */
package com.jalnovio.t100.remote.lan;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jalnovio.t100.remote.DataConnection;
import com.jalnovio.t100.remote.DataSession;
import com.jalnovio.t100.remote.EasyThread;
import com.jalnovio.t100.remote.IDataProcessor;
import com.jalnovio.t100.remote.SocketApiWrapper;
import com.jalnovio.t100.remote.packet.Define;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 服务端：
 * 监听局域网TCP连接，当有新的数据链接需求时创建新的LanDataSession
 * 客户端：
 * 负责调用start函数进行局域网TCP连接,
 */
public class LanDataConnection extends DataConnection {
	private static final String TAG = "LanDataConnection";

	/**
	 * Define.DEVICE or Define.CLIENT selects the role. Any other value leaves both maps null, and
	 * then getDataSession and getDataSessionMap return null.
	 */
	private byte mType;
	
    /**
     * Passed to bind() as the backlog of pending connections; it is not a limit on the number of
     * sessions.
     */
    public static final int LAN_CONNECTION_COUNT = 3;

	public ServerSocket mLanServerSocket = null;
    /**
     * The CLIENT role connects to the literal 8183, so the two values must stay equal.
     */
    public int mLanPort = 8183;

	public ServerThread mLanServerThread = null;

	private ArrayList<String> mDeviceList = null;

	private ScanLanDevice mScanLanDevice;

	private Handler mScanResultHandler = null;
	private int mScanResultMessageId;
	private boolean isScanning = false;
	
	private HashMap<String, DataSession> mClientSessionMap;
	private HashMap<String, DataSession> mDeviceSessionMap;
	
	private DataConnection mThis = this;
	
	private IDataProcessor mProcessor;

	public LanDataConnection(byte type, IDataProcessor processor) {
		mType = type;

		if (mType == Define.DEVICE) {
			mDeviceSessionMap = new HashMap<String, DataSession>();
        } else if (mType == Define.CLIENT) {
			mClientSessionMap = new HashMap<String, DataSession>();
			// Only the CLIENT role gets a scanner, so scanDevices() and getDeviceList() need that
			// role.
			mScanLanDevice = new ScanLanDevice(null, null, 0, 20);
            mScanLanDevice.setOnScanLanDeviceComplete(
                mScanLanDevice.new OnScanLanDeviceComplete() {
                    @Override
                    public void onComplete() {
                        mDeviceList = mScanLanDevice.getDeviceList();
                        Log.d(TAG, "lan devices: " + mDeviceList.toString());

                        // send results to handler
                        Message msg = new Message();
                        msg.what = mScanResultMessageId;
                        // Here arg1 carries the number of hosts found, unlike the client
                        // connection's message format.
                        msg.arg1 = mDeviceList.size();
                        mScanResultHandler.sendMessage(msg);

                        isScanning = false;
                    }
                }
            );
		}
		
		mProcessor = processor;
	}

    @Override
	public int init() {
        // Only the DEVICE role can succeed, so a CLIENT instance always gets -1 from init().
        int ret = -1;

		if (mType == Define.DEVICE) {
			try {
				mLanServerSocket = new ServerSocket();

				// Set before bind(), because Java leaves the effect of changing it after binding
				// undefined; this lets a quick restart rebind the port.
				mLanServerSocket.setReuseAddress(true);
           
				mLanServerSocket.bind(new InetSocketAddress(mLanPort),
						LAN_CONNECTION_COUNT);
				
				ret = 0;
			} catch (IOException e1) {
                ret = -1;
                // Closes the socket that failed to bind; a null socket makes start() return -1 for
                // the server role.
                deinit();
                e1.printStackTrace();
			}
		}

        Log.d(TAG, "init: " + ret);
		return ret;
	}

    @Override
	public void deinit() {
        // Sessions are cleared first, then the server socket is closed. Closing it makes a blocked
        // accept() throw, and the next ServerThread pass sees the closed socket and stops itself.
        stop(null);

        if (mType == Define.DEVICE) {
			// begin to close socket
			if (mLanServerSocket != null) {
				try {
					mLanServerSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mLanServerSocket = null;
			}
        }
	}

    @Override
	public int start(String id) {
		int ret = -1;

        if (mType == Define.DEVICE) {
			// begin start lan server thread
			if (mLanServerSocket != null) {
				Log.d(TAG, "create lan server thread");
				mLanServerThread = new ServerThread(mLanServerSocket, 0);
				if (mLanServerThread != null) {
					Log.d(TAG, "lan server thread != null");
					mLanServerThread.startRunning();
					
					ret = 0;
				}
			}
        } else if (mType == Define.CLIENT) {
			Socket s = SocketApiWrapper.openConnection(id, 8183, -1);
			    
	        if (s != null) {
				LanDataSession lds = new LanDataSession(id, s, mProcessor, this);
				// Clearing any old session and inserting the new one under one lock keeps stop()
				// and lookups from seeing a half-replaced entry.
				synchronized (this) {
					clearDataSession(id);
					mClientSessionMap.put(id, lds);
				}
				
				// In this path the receiver starts after the session is registered, the reverse of
				// the DEVICE accept path.
				lds.startMainReceiver();
				
				ret = 0;
	        }
		}

        Log.d(TAG, "start: " + ret);
		return ret;
	}

    @Override
    public synchronized DataSession getDataSession(String id) {
        return mType == Define.DEVICE ? mDeviceSessionMap.get(id)
                : mType == Define.CLIENT ? mClientSessionMap.get(id) : null;
    }

    @Override
	public synchronized void stop(String id) {
		// In the DEVICE role the id is ignored and all sessions are stopped.
		if (mType == Define.DEVICE) {
			Iterator<String> iter;
			String key;
			LanDataSession ds;
			// iterate over a copy, clearing a session removes it from the map
			iter = new ArrayList<String>(mDeviceSessionMap.keySet()).iterator();
			while(iter.hasNext()) {
				key = iter.next();
				ds = (LanDataSession)mDeviceSessionMap.get(key);
				// stop session thread and socket
				ds.stopMainReceiver();

                // stop handler, receiver thread and socket
                ds.clear();
			}
			
			mDeviceSessionMap.clear();
			
        } else if (mType == Define.CLIENT) {
            // A null id stops the server thread, if any, and every session. Otherwise only the
            // matching session is stopped, and an unknown id does nothing.
            if (id == null) {
                // Stop server thread firstly
                if (mLanServerThread != null) {
                    mLanServerThread.stopRunning();
                    mLanServerThread.interrupt();
                    mLanServerThread = null;
                }

                Iterator<String> iter;
                String key;
                DataSession ds;
                iter = new ArrayList<String>(mClientSessionMap.keySet()).iterator();
                while(iter.hasNext()) {
                    key = iter.next();
                    ds = mClientSessionMap.get(key);
                    // stop receiver thread
					ds.stopMainReceiver();

                    // stop handler and socket
                    ds.clear();
                }

                mClientSessionMap.clear();
            } else {
				DataSession ds = mClientSessionMap.get(id);
                if (ds != null) {
					ds.stopMainReceiver();

					ds.clear();
					mClientSessionMap.remove(id);
                }
            }
		}
	}

    @Override
    public HashMap<String, DataSession> getDataSessionMap() {
        return mType == Define.DEVICE ? mDeviceSessionMap
                : mType == Define.CLIENT ? mClientSessionMap : null;
    }

	/**
	 * scanning devices call getDeviceList() method to get device list after
	 * the handler gets the result.
	 * 
	 * @return false: scanning is in progress. so you have to wait for the
	 *         result
	 * 
	 *         true: start to scanning
	 */
	public boolean scanDevices(int my_ip, Handler handler, int msg_id) {
		boolean ret = false;
		
		if (!isScanning) {
			isScanning = true;
			mScanResultHandler = handler;
			mScanResultMessageId = msg_id;
			ret = mScanLanDevice.start(my_ip);
		}
		else {
			ret = false;
		}

		return ret;
	}

	/**
	 * get the ip list that can maybe hosts located in the same network.
	 */
	public ArrayList<String> getDeviceList() {
		return mScanLanDevice.getDeviceList();
    }

	@Override
	public synchronized void clearDataSession(DataSession ds) {
		Iterator<String> iter;
		String key;
		DataSession val;
		HashMap<String, DataSession> ds_map = null;
		
		if (ds != null) {
			if (mType == Define.DEVICE) {
				mDeviceSessionMap.remove(ds);
				ds_map = mDeviceSessionMap;
			} else if (mType == Define.CLIENT) {
				ds_map = mClientSessionMap;
			}
            // The search runs over the map of the current role.
            iter = ds_map.keySet().iterator();
            while(iter.hasNext()) {
                key = iter.next();
                val = ds_map.get(key);
                
                // Matches by identity; removed before ds.clear(), which calls back here, and breaking
                // right after the removal avoids iterating the changed key set.
                if (val == ds) {
                	ds_map.remove(key);
                	ds.clear();
                	ds.stopMainReceiver();
                	break;
                }
            }
            
		}
	}

	@Override
    public synchronized void clearDataSession(String id) {
		// The session is cleared before its receiver is stopped and its entry is removed. Both
		// clearDataSession overloads are synchronized on this, and Java monitors are reentrant, so
		// a call back from clear() on the same thread does not block.
		if (id != null) {
			if (mType == Define.DEVICE) {
    			LanDataSession ds = (LanDataSession)mDeviceSessionMap.get(id);
    			if (ds != null) {    				
    				ds.clear();
    				ds.stopMainReceiver();
    				mDeviceSessionMap.remove(id);
    			}
            } else if (mType == Define.CLIENT) {
            	LanDataSession ds = (LanDataSession)mClientSessionMap.get(id);
    			if (ds != null) {    				
    				ds.clear();
    				ds.stopMainReceiver();
    				mClientSessionMap.remove(id);
    			}
            }
		}
	}
	
	// 服务器线程，每次循环等待客户端连接并为其建立session
	public class ServerThread extends EasyThread {
		/**
		 * Kept apart from mLanServerSocket, so deinit() nulling that field does not affect this
		 * thread, which sees the socket closed instead.
		 */
		public ServerSocket mServerSocket = null;

		public ServerThread(ServerSocket ss, int interval) {
			super(interval);
			mServerSocket = ss;
		}

		@Override
		public void handler() {
            try {
                // Ends the loop once the socket is gone or closed, for example after deinit() or
                // stopRunning().
                if (mServerSocket == null || mServerSocket.isClosed()) {
                    stopRunning();
                    return;
                }

				// 等待新的客户端连接
                Socket s = mServerSocket.accept();

                // The key is the peer's host address, so a second connection from the same host
                // replaces and clears the earlier session.
                InetAddress ina = s.getInetAddress();
                String id = ina.getHostAddress();
                Log.d(TAG, "handler: host address " + id);
				// The receiver is started before the session is put in the map under the lock.
				LanDataSession lds = new LanDataSession(id, s, mProcessor, mThis);

				lds.startMainReceiver();

				// mThis is the outer connection, so this lock is the same monitor as its
				// synchronized methods.
				synchronized (mThis) {
					clearDataSession(id);
					mDeviceSessionMap.put(id, lds);
				}
			} catch (IOException e) {
				// An accept failure, including one caused by closing the socket, is only logged;
				// the next pass rechecks the socket.
				e.printStackTrace();
			}
		}

		@Override
		public void stopRunning() {
			super.stopRunning();
			// Dropping the reference makes the next handler pass stop. The socket itself is closed
			// by deinit(), not here.
			mServerSocket = null;
		}
	}
}
