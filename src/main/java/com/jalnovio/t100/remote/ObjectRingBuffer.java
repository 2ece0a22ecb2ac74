/*
 * Ring buffer of arbitrary objects. putData refuses null and stores into the slot at the base
 * class's free index, and getData reads the slot at its dirty index.
 */
package com.jalnovio.t100.remote;

import com.jalnovio.t100.util.RingBuffer;

public class ObjectRingBuffer extends RingBuffer {

    public Object[] mDataBuffer;

    public ObjectRingBuffer(String name, int depth) {
        super(name, depth);
        mDataBuffer = new Object[depth];
    }

    @Override
    public Object getData() {
        return mDataBuffer[getDirtyIndex()];
    }

    @Override
    public boolean putData(Object data) {
        boolean success = false;

        if (data != null) {
            mDataBuffer[getFreeIndex()] = data;
            success = true;
        }

        return success;
    }
}
