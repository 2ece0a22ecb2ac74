/*
 * Listens for incoming TCP connections on a LAN port and keeps one LanDataSession per remote host
 * address. init binds the server socket and start launches a ServerThread; each handler call
 * accepts one connection, starts that session's receiver and stores the session under the peer's
 * address. A cleared session removes itself through clearDataSession(DataSession). stop clears
 * every session, and deinit also closes the server socket. Map access is synchronized on this
 * object, and the accept thread locks the same object through mThisDataConnection.
 */
package com.jalnovio.t100.remote.lan;

import android.util.Log;

import com.jalnovio.t100.remote.DataConnection;
import com.jalnovio.t100.remote.DataSession;
import com.jalnovio.t100.remote.EasyThread;
import com.jalnovio.t100.remote.IDataProcessor;
import com.jalnovio.t100.remote.packet.Define;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class LanDeviceDataConnection extends DataConnection {
    private static final String TAG = "LanDeviceDataConnection";

    public ServerSocket mLanServerSocket = null;
    /**
     * This is the port ScanLanDevice probes with its getinfo request.
     */
    public int mLanPort = 8183;
    public ServerThread mLanServerThread = null;
    /**
     * Gives the inner ServerThread the outer instance, both to hand to new sessions and as the
     * lock shared with the synchronized methods.
     */
    private DataConnection mThisDataConnection = this;

    /**
     * Passed to bind as the backlog of pending connections.
     */
    public static final int LAN_CONNECTION_COUNT = 3;

    private byte mEndType = Define.DEVICE;

    private HashMap<String, DataSession> mDataSessionMap = new HashMap<String, DataSession>();
    private IDataProcessor mProcessor;

    public LanDeviceDataConnection(IDataProcessor processor) {
        mProcessor = processor;
    }

    @Override
    public int init() {
        int ret = 0;

        try {
            mLanServerSocket = new ServerSocket();
            // Set before bind so the port can be rebound while an earlier socket on it is still in
            // TIME_WAIT.
            mLanServerSocket.setReuseAddress(true);
            mLanServerSocket.bind(new InetSocketAddress(mLanPort), LAN_CONNECTION_COUNT);
        } catch (IOException e) {
            e.printStackTrace();
            ret = -1;
            // closes the socket that failed to bind
            deinit();
        }

        Log.d(TAG, "init: " + ret);
        return ret;
    }

    @Override
    public void deinit() {
        // Sessions are cleared before the listening socket is closed.
        stop(null);
        if (mLanServerSocket != null) {
            try {
                mLanServerSocket.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            mLanServerSocket = null;
        }
    }

    @Override
    public int start(String id) {
        int ret = -1;

        if (mLanServerSocket != null) {
            Log.d(TAG, "create lan server thread");
            mLanServerThread = new ServerThread(mLanServerSocket, 0);
            if (mLanServerThread != null) {
                Log.d(TAG, "lan server thread != null");
                mLanServerThread.startRunning();
                ret = 0;
            }
        }

        Log.d(TAG, "start: " + ret);
        return ret;
    }

    @Override
    public synchronized DataSession getDataSession(String id) {
        return mDataSessionMap.get(id);
    }

    @Override
    public synchronized void stop(String id) {
        // iterate over a copy, clearing a session removes it from the map
        Set<String> keySet = new HashSet<String>(mDataSessionMap.keySet());
        Iterator<String> iter = keySet.iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            LanDataSession ds = (LanDataSession) mDataSessionMap.get(key);
            if (ds != null) {
                ds.clear();
            }
        }
        mDataSessionMap.clear();
    }

    public class ServerThread extends EasyThread {
        public ServerSocket mServerSocket = null;

        public ServerThread(ServerSocket ss, int interval) {
            super(interval);
            mServerSocket = ss;
        }

        @Override
        public void handler() {
            try {
                if (mServerSocket != null && !mServerSocket.isClosed()) {
                    Socket s = mServerSocket.accept();
                    InetAddress ina = s.getInetAddress();
                    // The peer's IP string is the session key, so one host maps to at most one
                    // session.
                    String id = ina.getHostAddress();
                    Log.d(TAG, "handler: host address " + id);
                    Log.d(TAG, "handler: socket from " + id);

                    LanDataSession lds = new LanDataSession(id, s, mProcessor, mThisDataConnection);
                    // The receiver runs before the session is in the map, so data handed to the
                    // processor can arrive while getDataSession still misses it.
                    lds.startMainReceiver();
                    synchronized (mThisDataConnection) {
                        // a second connection from the same host replaces the earlier session
                        DataSession old = mDataSessionMap.put(id, lds);
                        if (old != null) {
                            // The old session is no longer in the map when its clear() runs, so
                            // the identity search in clearDataSession cannot remove the new one.
                            old.clear();
                        }
                    }
                } else {
                    this.stopRunning();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void stopRunning() {
            super.stopRunning();
            // Dropping the reference sends any further handler call to the stop branch.
            mServerSocket = null;
        }
    }

    @Override
    public HashMap<String, DataSession> getDataSessionMap() {
        // Returns the live map without locking; callers that iterate it should synchronize on this
        // connection.
        return mDataSessionMap;
    }

    @Override
    public synchronized void clearDataSession(String id) {
        Log.d(TAG, "clearDataSession(" + id + ")");

        if (id != null) {
            LanDataSession ds = (LanDataSession) mDataSessionMap.get(id);
            if (ds != null) {
                mDataSessionMap.remove(id);
            }
        }
    }

    @Override
    public synchronized void clearDataSession(DataSession ds) {
        Log.d(TAG, "clearDataSession()");

        if (ds != null) {
            Set<String> keySet = mDataSessionMap.keySet();
            Iterator<String> iter = keySet.iterator();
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

    public int getEndType() {
        return mEndType;
    }
}
