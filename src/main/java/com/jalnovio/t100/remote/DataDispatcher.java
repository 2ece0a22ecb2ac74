package com.jalnovio.t100.remote;

import android.util.Log;

import com.jalnovio.t100.util.RingBuffer;

import java.util.ArrayList;

/**
 * The data dispatcher dispatches data from a ring buffer
 * to all data sessions.
 */
public class DataDispatcher {
    public static final String TAG = "DataDispatcher";
    public static final boolean DEBUG_DATA_DISPATCH = true;

    private ArrayList<DataSession> mDataSessionList = new ArrayList<DataSession>();
    private RingBuffer mDataBuffer;
    private EasyThread mDispatcherThread;

    public DataDispatcher(RingBuffer buffer) {
        mDataBuffer = buffer;
    }

    /**
     * Start the dispatcher with a client. The dispatcher thread
     * is started if it is not already running.
     */
    public synchronized void start(DataSession client) {
        // A session is added only once. The thread is started only if none is running.
        if (!mDataSessionList.contains(client)) {
            mDataSessionList.add(client);
        }

        if (mDispatcherThread == null || !mDispatcherThread.isRunning()) {
            mDispatcherThread = new DispatcherThread(0);
            mDispatcherThread.startRunning();
        }
    }

    /**
     * Stop the dispatcher with a client. The dispatcher thread
     * is stopped when no client is left.
     */
    public synchronized boolean stop(DataSession client) {
        boolean result = false;
        if (mDataSessionList.contains(client)) {
            mDataSessionList.remove(client);
            // The thread stops only when the last session leaves, and true is returned only in
            // that case.
            if (mDataSessionList.size() == 0) {
                if (mDispatcherThread != null) {
                    mDispatcherThread.stopRunning();
                    mDispatcherThread = null;
                    result = true;
                }
            }
        }

        return result;
    }

    public class DispatcherThread extends EasyThread {
        public DispatcherThread(int interval) {
            super(interval);
        }

        @Override
        public void handler() {
            try {
                // One item is sent per pass, followed by a 20 ms sleep whether data was present or
                // not.
                int sleepTime = 20;
                if (mDataBuffer.checkForData()) {
                    byte[] dataBytes = (byte[]) mDataBuffer.consume();
                    if (DEBUG_DATA_DISPATCH) {
                        if (dataBytes != null)
                            Log.d(TAG, "sending " + dataBytes.length + " bytes");
                    }

                    // The same array is passed to every session of the list as it is now; start
                    // and stop may change the list meanwhile.
                    ArrayList<DataSession> sessions;
                    synchronized (DataDispatcher.this) {
                        sessions = new ArrayList<DataSession>(mDataSessionList);
                    }
                    for (int i = 0; i < sessions.size(); i++) {
                        DataSession session = sessions.get(i);
                        int ret = session.sendMainData(dataBytes);
                        if (DEBUG_DATA_DISPATCH) {
                            Log.d(TAG, "sent " + ret + " to session " + i);
                        }
                    }
                }

                if (sleepTime > 0) {
                    Thread.sleep(sleepTime);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
