/*
 * Wraps one IOTC session ID with two channels: the default channel for main data and a media
 * channel that stays -1 until a caller sets it. Reads poll one channel with a 50 ms timeout.
 * Writes split a buffer into pieces of at most MAX_BUF_SIZE bytes. clear detaches the session from
 * both the data processor and the owning connection, then stops its RecvThread.
 */
package com.jalnovio.t100.remote.iotc;

import com.jalnovio.t100.remote.DataConnection;
import com.jalnovio.t100.remote.DataSession;
import com.jalnovio.t100.remote.IDataProcessor;
import com.jalnovio.t100.remote.RecvThread;
import com.tutk.IOTC.IOTCAPIs;

public class IOTCDataSession extends DataSession {
    public static final String TAG = "IOTCDataSession";
    private static final boolean LOG_DEBUG = false;
    /**
     * Largest piece per write. It is also the length passed to every read, so read buffers need at
     * least this many bytes.
     */
    private static final int MAX_BUF_SIZE = 1000;

    public int mSessionId;
    public String mSessionName = null;

    public int mDefaultChannel = 0;
    public int mMediaChannel = -1;

    private IDataProcessor mProcessor;
    private DataConnection mDataConnection;
    private RecvThread mMainReceiver;
    private Object mDefaultChannelSyncObject = new Object();
    private Object mMediaChannelSyncObject = new Object();

    public IOTCDataSession(String name, int sid, IDataProcessor processor, DataConnection dc) {
        mSessionName = name;
        mSessionId = sid;
        mProcessor = processor;
        mDataConnection = dc;
    }

    /**
     * Returns the byte count read, -1 after closing the session on the listed codes, or 0 for any
     * other non-positive result.
     */
    public int recvMainData(byte[] buf) {
        int ret = 0;
        int nRead = IOTCAPIs.IOTC_Session_Read(mSessionId, buf, MAX_BUF_SIZE, 50, mDefaultChannel);

        if (nRead > 0) {
            ret = nRead;
        } else {
            switch (nRead) {
                // errors that end the session
                case -22:
                case -23:
                case -14:
                    IOTCAPIs.IOTC_Session_Close(mSessionId);
                    ret = -1;
                    break;
                default:
                    break;
            }
        }

        return ret;
    }

    /**
     * Returns the bytes read, as recvMainData does. Returns -1 only after closing the session on
     * the listed codes, and 0 otherwise.
     */
    public int recvMediaData(byte[] buf) {
        int ret = 0;
        int nRead = IOTCAPIs.IOTC_Session_Read(mSessionId, buf, MAX_BUF_SIZE, 50, mMediaChannel);

        if (nRead > 0) {
            ret = nRead;
        } else {
            switch (nRead) {
                // errors that end the session
                case -22:
                case -23:
                case -14:
                    IOTCAPIs.IOTC_Session_Close(mSessionId);
                    ret = -1;
                    break;
                default:
                    break;
            }
        }

        return ret;
    }

    /**
     * Example: 2500 bytes go out as two 1000-byte writes and one 500-byte write, and the method
     * returns 2500 when each write reports its full length. Exactly 1000 bytes needs only the loop
     * write, and an empty buffer writes nothing and returns 0.
     */
    private int sendData(byte[] buf, int channel) {
        int ret = 0;
        int remain = buf.length;

        while (remain >= MAX_BUF_SIZE) {
            byte[] bytes = new byte[MAX_BUF_SIZE];
            System.arraycopy(buf, buf.length - remain, bytes, 0, MAX_BUF_SIZE);

            int nWrite = IOTCAPIs.IOTC_Session_Write(mSessionId, bytes, MAX_BUF_SIZE, channel);
            if (nWrite < 0) {
                ret = nWrite;
                break;
            }

            ret += nWrite;
            remain -= MAX_BUF_SIZE;
        }

        if (remain > 0) {
            byte[] bytes = new byte[remain];
            System.arraycopy(buf, buf.length - remain, bytes, 0, remain);

            int nWrite = IOTCAPIs.IOTC_Session_Write(mSessionId, bytes, remain, channel);
            if (nWrite < 0) {
                ret = nWrite;
            } else {
                ret += nWrite;
            }
        }

        return ret;
    }

    public int sendMainData(byte[] buf) {
        // Separate locks per channel keep one sender's pieces together on a channel, while main
        // and media sends can run in parallel.
        synchronized(mDefaultChannelSyncObject) {
            return sendData(buf, mDefaultChannel);
        }
    }

    public int sendMediaData(byte[] buf) {
        synchronized(mMediaChannelSyncObject) {
            return sendData(buf, mMediaChannel);
        }
    }

    /**
     * Any earlier receiver is stopped first, so only one runs per session. The new one is named
     * after the SID and is passed MAX_BUF_SIZE * 256 = 256000. Always returns true.
     */
    public boolean startMainReceiver() {
        if (mMainReceiver != null) {
            mMainReceiver.stopRunning();
        }

        mMainReceiver = new RecvThread("IOTCDS-" + mSessionId, this, 0, MAX_BUF_SIZE * 256);
        mMainReceiver.startRunning();

        return true;
    }

    public void stopMainReceiver() {
        if (mMainReceiver != null) {
            mMainReceiver.stopRunning();
            mMainReceiver = null;
        }
    }

    /**
     * The processor is told first, then the owning connection's clearDataSession(DataSession)
     * runs, and the receiver is stopped last.
     */
    public void clear() {
        mProcessor.clearDataSession(this);
        mDataConnection.clearDataSession(this);
        stopMainReceiver();
    }

    public DataConnection getDataConnection() {
        return mDataConnection;
    }

    public IDataProcessor getDataProcessor() {
        return mProcessor;
    }
}
