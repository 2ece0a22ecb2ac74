/*
 * Tracks slot state for a fixed-size circular queue whose storage lives in a subclass. The
 * synchronized produce and consume call the abstract putData and getData, then update a write
 * index, a read index and one dirty flag per slot. A read index of -1 means nothing is waiting.
 * When the queue is full, a new produce overwrites the oldest unread slot.
 */
package com.jalnovio.t100.util;

import android.util.Log;

public abstract class RingBuffer {
	public static final String TAG = "PC";
	
	/**
	 * Sizes of 1 or less keep this default of 10.
	 */
	private int BUFFER_DEPTH=10;
	private int mDirtyIndex = -1;//Index to get data
	private int mFreeIndex = 0; //Index to put data
	public static final int INVALID_DIRTY_INDEX =-1;
	private String mName="Default";
	private boolean[] mDirtyBit;

	public RingBuffer(int ringBufferSize) {//ring buffer size is 2,we can also produce.
		if(ringBufferSize>1)
			BUFFER_DEPTH = ringBufferSize;
		mDirtyBit = new boolean[BUFFER_DEPTH];
		resetIndex();
    }
	
	public RingBuffer(String name, int ringBufferSize) {//ring buffer size is 2,we can also produce.
		if(ringBufferSize>1)
			BUFFER_DEPTH = ringBufferSize;
		if(name != null)
			mName=name;
		mDirtyBit = new boolean[BUFFER_DEPTH];
		resetIndex();
    }
	
	public void resetIndex() {
		mDirtyIndex = INVALID_DIRTY_INDEX;
		mFreeIndex = 0;
		
		for(int i=0; i<BUFFER_DEPTH; i++) {
			if(mDirtyBit != null) {
				mDirtyBit[i] = false;
			}
		}
	}
    
	public abstract Object getData();

	public abstract boolean putData(Object object);
    
    public int getFreeIndex(){
    	return mFreeIndex;
    }
    
    public int getDirtyIndex(){
    	return mDirtyIndex;
    }
    
    public int getBufferDepth(){
    	return BUFFER_DEPTH;
    }

	public synchronized Object consume() {
		Log.d(TAG,mName+": consume (free, dirty) = (" + mFreeIndex + ", " + mDirtyIndex + ")");
		Object result = null;
		if (mDirtyIndex >= 0 && mDirtyIndex < BUFFER_DEPTH
				&& mDirtyBit[mDirtyIndex]) {
			// getData runs while mDirtyIndex still names the slot being read. putData likewise
			// runs before mFreeIndex advances.
			result = getData();
			mDirtyBit[mDirtyIndex] = false;
			
			mDirtyIndex++;
			if (mDirtyIndex >= BUFFER_DEPTH)
				mDirtyIndex = 0;
			
			// no more data waiting at the next slot
			if (!mDirtyBit[mDirtyIndex]) {
				mDirtyIndex = INVALID_DIRTY_INDEX;
			}
		}
		return result;
	}

	public synchronized boolean produce(Object object) {
		Log.d(TAG,mName+": produce (free, dirty) = (" + mFreeIndex + ", " + mDirtyIndex + ")");
		boolean result = false;
		if (object != null)
			result = putData(object);
		if (result) {
			mDirtyBit[mFreeIndex] = true;
			
			if (mDirtyIndex == INVALID_DIRTY_INDEX) {
				mDirtyIndex = mFreeIndex;
			} else if (mDirtyIndex == mFreeIndex) {
				mDirtyIndex++;
				if (mDirtyIndex >= BUFFER_DEPTH)
					mDirtyIndex = 0;
			}
			
			mFreeIndex++;
			if (mFreeIndex >= BUFFER_DEPTH)
				mFreeIndex = 0;
		}
		return result;
	}

	public boolean checkForData() {
		return mDirtyIndex != INVALID_DIRTY_INDEX;
	}
}
