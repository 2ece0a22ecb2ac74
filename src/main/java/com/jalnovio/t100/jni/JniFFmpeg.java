/*
 * Declares the Java side of native codec routines, loading two native libraries once when the
 * class initializes. native_avcodecOpen takes a codec ID and frame size and returns an int that
 * the decode and close calls take as their handle. Decoding writes into a caller-supplied output
 * array.
 */
package com.jalnovio.t100.jni;

public class JniFFmpeg
{
	static {
		// A failed load throws here and stops class initialization, so no native method can be
		// called.
		System.loadLibrary("FFmpeg");
		System.loadLibrary("ffmpegjni");
	}
	
	public static final int CODEC_ID_H263 = 0x00005;
	public static final int CODEC_ID_H263I = 0x00015;
	public static final int CODEC_ID_H263P = 0x00014;
	public static final int CODEC_ID_MPEG4 = 0x0000D;
	public static final int CODEC_ID_AMR_NB = 0x12000;
	public static final int CODEC_ID_AMR_WB = 0x12001;
	public static final int CODEC_ID_AAC = 0x15002;
	
    public native int native_avcodecInit();
    public native int native_avcodecDeinit();
    public native int native_avcodecOpen(int codecId, int width, int height);
    public native int native_avcodecClose(int handle);
    public native int native_avcodecDecodeAudio(int handle, byte[] encoded, int encoded_length, byte[] decoded);
    public native int native_avcodecDecodeVideo(int handle, byte[] encoded, int encoded_length, byte[] decoded);
}
