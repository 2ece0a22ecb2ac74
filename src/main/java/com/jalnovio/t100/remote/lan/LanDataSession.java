/*
 * Wraps one TCP socket as a data session in which main and media traffic share the same socket.
 * Sends are split into chunks of at most MAX_BUF_SIZE bytes and serialized on one lock. Five
 * consecutive failed sends tear the session down. A RecvThread started by startMainReceiver is
 * handed this session to read from. clear() unregisters the session from its processor and
 * connection, then stops the receiver and closes the socket.
 */
package com.jalnovio.t100.remote.lan;

import android.util.Log;

import com.jalnovio.t100.remote.DataConnection;
import com.jalnovio.t100.remote.DataSession;
import com.jalnovio.t100.remote.IDataProcessor;
import com.jalnovio.t100.remote.RecvThread;
import com.jalnovio.t100.remote.SocketApiWrapper;

import java.net.Socket;

public class LanDataSession extends DataSession {
    public static final String TAG = "LanDataSession";

    /**
     * With the channel constructor mSocket stays null, so recvMainData and sendMainData return -1
     * for that session.
     */
    private String mId = null;
    private int mChannel = -1;
    private Socket mSocket = null;
    private Object mDefaultChannelSyncObject = new Object();
    private RecvThread mMediaReceiver;
    private RecvThread mMainReceiver;
    private IDataProcessor mProcessor;
    private DataConnection mDataConnection;

    /**
     * Largest chunk handed to one sendBytes call; longer messages are sent as several chunks.
     */
    public static final int MAX_BUF_SIZE = 1000;

    /**
     * Counts consecutive failed sendMainData calls and is reset by any success; it is only touched
     * under mDefaultChannelSyncObject.
     */
    private int err_count = 0;

    public LanDataSession(String id, int channel, IDataProcessor processor, DataConnection dc) {
        mId = id;
        mChannel = channel;
        mProcessor = processor;
        mDataConnection = dc;
    }

    public LanDataSession(String id, Socket s, IDataProcessor processor, DataConnection dc) {
        mId = id;
        mSocket = s;
        mProcessor = processor;
        mDataConnection = dc;
    }

    @Override
    public int recvMainData(byte[] buf) {
        int ret = -1;

        if (mSocket != null) {
            ret = SocketApiWrapper.recvBytes(mSocket, buf);
        }

        return ret;
    }

    /**
     * Returns the total bytes sent or -1. Example: 2500 bytes go out as 1000 and 1000, then a
     * 500-byte tail, returning 2500. Exactly 2000 bytes leaves count at 0, so no tail is sent. An
     * empty array sends nothing and returns 0.
     */
    private int sendData(byte[] bytes) {
        int ret = 0;
        int count = bytes.length;

        while (count >= MAX_BUF_SIZE) {
            byte[] data = new byte[MAX_BUF_SIZE];
            // bytes.length - count is the offset of the first unsent byte.
            System.arraycopy(bytes, bytes.length - count, data, 0, MAX_BUF_SIZE);

               boolean success = SocketApiWrapper.sendBytes(mSocket, data);
            if (!success) {
                ret = -1;
                break;
            } else {
                ret += data.length;
            }

            count -= MAX_BUF_SIZE;
        }

        // a failed chunk ends the send; the rest is not sent
        if (ret >= 0 && count > 0) {
            byte[] data = new byte[count];
            System.arraycopy(bytes, bytes.length - count, data, 0, count);

            boolean success = SocketApiWrapper.sendBytes(mSocket, data);
            if (!success) {
                ret = -1;
            } else {
                ret += data.length;
            }
        }

        return ret;
    }

    @Override
    public int sendMainData(byte[] bytes) {
        int ret = -1;

        // The lock keeps the chunks of two concurrent callers from interleaving on the socket and
        // guards err_count.
        synchronized (mDefaultChannelSyncObject) {
            if (mSocket != null) {
                ret = sendData(bytes);
                if (ret < 0) {
                    err_count++;

                    // On the fifth failure in a row the session clears itself; clear() nulls
                    // mSocket, so later sends return -1.
                    if (err_count >= 5) {
                        clear();
                        err_count = 0;
                    }
                } else {
                    err_count = 0;
                }
            }
        }

        return ret;
    }

    @Override
    public int recvMediaData(byte[] buf) {
        return recvMainData(buf);
    }

    @Override
    public int sendMediaData(byte[] bytes) {
        return sendMainData(bytes);
    }

    @Override
    public boolean startMainReceiver() {
        if (mMainReceiver != null) {
            mMainReceiver.stopRunning();
        }
        // Any earlier receiver is stopped first so only one thread reads the socket; mSocket must
        // be non-null here because its toString names the thread.
        mMainReceiver = new RecvThread("lds-main-" + mSocket.toString(), this, 50, 256000);
        mMainReceiver.startRunning();
        return true;
    }

    @Override
    public void stopMainReceiver() {
        if (mMainReceiver != null) {
            mMainReceiver.stopRunning();
            mMainReceiver = null;
        }
    }

    @Override
    public void clear() {
        // The session unregisters from the processor and the connection before its receiver is
        // stopped and its socket closed.
        Log.d(TAG, "clear()");
        mProcessor.clearDataSession(this);
        mDataConnection.clearDataSession(this);

        stopMainReceiver();
        if (mSocket != null) {
            SocketApiWrapper.closeConnection(mSocket);
            mSocket = null;
        }
    }

    @Override
    public DataConnection getDataConnection() {
        return mDataConnection;
    }

    @Override
    public IDataProcessor getDataProcessor() {
        return mProcessor;
    }
}
