/*
 * Wraps a native Speex codec, loading two native libraries once when the class initializes. Each
 * public method forwards its arguments unchanged to a private native counterpart and returns its
 * result as is, so the Java layer adds no checks of its own.
 */
package com.jalnovio.t100.jni;

public class JniSpeex
{
	static {
		System.loadLibrary("SpeexAndroid");
		System.loadLibrary("speexjni");
	}

	/**
	 * open() does not apply this by itself; callers must pass it in.
	 */
	public static final int DEFAULT_COMPRESSION = 8;
		
	public int open(int compression) {
		return native_open(compression);
	}
	
	public void close() {
		native_close();
	}
	
    public int getEncodeFrameSize() {
    	return native_getEncodeFrameSize();
    }
    
    public int getDecodeFrameSize() {
    	return native_getDecodeFrameSize();
    }
    
    public int decodeEx(byte encoded[], short lin[], int offset) {
    	return native_decodeEx(encoded, lin, offset);
    }
    
    public int encodeEx(short lin[], int offset, byte encoded[], int size) {
    	return native_encodeEx(lin, offset, encoded, size);
    }
    
    private native int native_open(int compression);
    private native void native_close();
    private native int native_getEncodeFrameSize();
    private native int native_getDecodeFrameSize();
    private native int native_decodeEx(byte encoded[], short lin[], int offset);
    private native int native_encodeEx(short lin[], int offset, byte encoded[], int size);
}
