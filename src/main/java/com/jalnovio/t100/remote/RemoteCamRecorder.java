/*
 * Process-wide singleton ring buffer for outgoing video. produceFrame wraps each encoded frame in
 * a packet built by PacketBytes and passes it to RingBuffer's produce(). This subclass only
 * supplies the storage: putData writes the slot at getFreeIndex() and getData reads the slot at
 * getDirtyIndex(). createInstance must run first; until then getInstance returns null.
 */
package com.jalnovio.t100.remote;

import com.jalnovio.t100.remote.packet.Define;
import com.jalnovio.t100.remote.packet.PacketBytes;
import com.jalnovio.t100.util.RingBuffer;

/**
 * The camera counterpart of RemoteMicRecorder: one shared ring buffer of VIDEODATA packets, one
 * encoded frame each, which a DataDispatcher sends to the sessions.
 */
public class RemoteCamRecorder extends RingBuffer {
    private static final String TAG = "RemoteCamRecorder";

    private static final int RING_BUFFER_DEPTH = 20;
    private Object[] mDataBuffer = new Object[RING_BUFFER_DEPTH];

    private static RemoteCamRecorder mInstance;

    private RemoteCamRecorder() {
        super("RemoteCam", RING_BUFFER_DEPTH);
    }

    public static void createInstance() {
        if (mInstance == null) {
            mInstance = new RemoteCamRecorder();
        }
    }

    public static RemoteCamRecorder getInstance() {
        return mInstance;
    }

    /* queue one encoded frame as a VIDEODATA packet */
    public boolean produceFrame(byte[] frame, int length) {
        byte[] data = PacketBytes.buildPacketBytes(Define.PACKET_TYPE_VIDEODATA, length);
        // Copies only the first length bytes of frame, so frame may be a larger reused buffer.
        // They go in at PACKET_DATA_POS of a packet sized for length data bytes.
        System.arraycopy(frame, 0, data, PacketBytes.PACKET_DATA_POS, length);
        return produce(data);
    }

    @Override
    public Object getData() {
        return mDataBuffer[getDirtyIndex()];
    }

    @Override
    public boolean putData(Object data) {
        mDataBuffer[getFreeIndex()] = data;
        return true;
    }
}
