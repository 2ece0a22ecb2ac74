/*
 * Receive loop for one DataSession, whose handler runs repeatedly under EasyThread. Each pass
 * reads raw bytes into a fixed buffer, splits them into packets with PacketMatch and passes each
 * packet to the session's data processor. Repeated read failures clear the session.
 */
package com.jalnovio.t100.remote;

import com.jalnovio.t100.remote.packet.PacketMatch;

public class RecvThread extends EasyThread {
    public static final String TAG = "RecvThread";

    private PacketMatch mPacketMatch;
    private byte[] mBuf;

    public DataSession mDataSession;
    public int mBufSize;

    private String mName = "default";

    public RecvThread(DataSession ds, int sleep_time, int buf_size) {
        super(sleep_time);

        mDataSession = ds;
        mBufSize = buf_size;

        // The PacketMatch is created with 256000 in both constructors, independent of buf_size.
        mPacketMatch = new PacketMatch(256000);

        mBuf = new byte[mBufSize];
    }

    public RecvThread(String name, DataSession ds, int sleep_time, int buf_size) {
        super(sleep_time);

        mDataSession = ds;
        mBufSize = buf_size;

        mPacketMatch = new PacketMatch(256000);

        mBuf = new byte[mBufSize];

        mName = name;
    }

    int err_count = 0;

    @Override
    public void handler() {

        int len;
        byte[] buf = mBuf;

        len = mDataSession.recvMainData(buf);

        if (len > 0 && buf != null) {

            byte[] packet;

            // Matching restarts at position 0 with this read's length remaining; the loop relies
            // on match() moving tBufPos forward and reducing tBufLack, and a null result just
            // means no complete packet came out of that step.
            mPacketMatch.tBufPos = 0;
            mPacketMatch.tBufLack = len;

            while (mPacketMatch.tBufLack > 0) {
                packet = mPacketMatch.match(buf);
                if (packet != null) {
                    mDataSession.getDataProcessor().processPacketBytes(packet, mDataSession);
                }
            }
            // A read of 0 bytes neither resets nor increments the error count.
            err_count = 0;
        }
        else if (len < 0){
            // Clear the session after repeated receive errors
            if (++err_count >= 5) {
                mDataSession.clear();
                err_count = 0;
            }
        }
    }

    @Override
    public void stopRunning() {
        super.stopRunning();
    }
}
