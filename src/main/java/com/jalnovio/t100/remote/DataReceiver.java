/*
 * Ring buffer of byte arrays for received network data: the base RingBuffer supplies slot indices
 * through getFreeIndex and getDirtyIndex, and this class stores and reads arrays in a parallel
 * slot array of the same capacity.
 */
package com.jalnovio.t100.remote;

import com.jalnovio.t100.util.RingBuffer;

/**
 * The buffer that holds data which is received from network.
 */
public class DataReceiver extends RingBuffer {
    public byte[][] mDataBuffer;

    public DataReceiver(String name, int capacity) {
        super(name, capacity);
        mDataBuffer = new byte[capacity][];
    }

    public DataReceiver(int capacity) {
        super("DataReceiver", capacity);
        mDataBuffer = new byte[capacity][];
    }

    @Override
    public Object getData() {
        byte[] data = mDataBuffer[this.getDirtyIndex()];
        // A null or zero-length slot is reported as null, so readers never get an empty array.
        if (data == null || data.length == 0) {
            data = null;
        }
        return data;
    }

    @Override
    public boolean putData(Object data) {
        if (data == null || !(data instanceof byte[])) {
            return false;
        }

        mDataBuffer[this.getFreeIndex()] = (byte[]) data;
        return true;
    }
}
