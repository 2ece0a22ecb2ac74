/*
 * Decodes video frames taken from ClientInteractive's video data receiver with native FFmpeg and
 * publishes them as Bitmaps in its own ring buffer. open() creates the native codec context and
 * starts a DecodeThread, which polls for raw frames, decodes them to NV21, converts them to
 * Bitmaps and produces them. close() must stop that thread before releasing the context, because
 * the thread decodes with mAvCodecContext.
 */
package com.jalnovio.t100.remote;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.jalnovio.t100.jni.JniFFmpeg;
import com.jalnovio.t100.util.RingBuffer;

import java.io.ByteArrayOutputStream;

public class RemoteCamDecoder extends RingBuffer {

    public static final String TAG = "Decoder";

    /**
     * -1 means no context is open and 0 means the native open failed.
     */
    private int mAvCodecContext = -1;
    private JniFFmpeg ffmpeg = null;
    private int mCodec = RemoteParameter.DEFAULT_VIDEO_FFMPEG_DECODER;
    private int mWidth = RemoteParameter.DEFAULT_VIDEO_WIDTH;
    private int mHeight = RemoteParameter.DEFAULT_VIDEO_HEIGHT;

    private DecodeThread  mDecodeThread;

    public RemoteCamDecoder(int depth) {
        super(TAG, depth);
        mBmpBuffer = new Bitmap[depth];
    }

    public boolean open() {
        boolean success = false;
        // The JniFFmpeg instance is created and initialized once per decoder and reused by later
        // open calls.
        if (ffmpeg == null) {
            ffmpeg = new JniFFmpeg();
            ffmpeg.native_avcodecInit();
        }
        if (ffmpeg != null) {
            mAvCodecContext = ffmpeg.native_avcodecOpen(mCodec, mWidth, mHeight);
            // A context of 0 means the native open failed. -1 marks no context opened; close()
            // skips both.
            if (mAvCodecContext != 0) {
                mDecodeThread = new DecodeThread(0);
                mDecodeThread.startRunning();
                success = true;
            }
        }
        return success;
    }

    /**
     * The size and codec fields are updated only when the native open succeeds, and before the
     * DecodeThread is built. That thread sizes its yuv_data from mWidth and mHeight, and a later
     * open() without arguments reuses the last successful values.
     */
    public boolean open(int codec, int width, int height) {
        boolean success = false;
        if (ffmpeg == null) {
            ffmpeg = new JniFFmpeg();
            ffmpeg.native_avcodecInit();
        }
        if (ffmpeg != null) {
            mAvCodecContext = ffmpeg.native_avcodecOpen(codec, width, height);
            if (mAvCodecContext != 0) {
                mCodec = codec;
                mWidth = width;
                mHeight = height;
                mDecodeThread = new DecodeThread(0);
                mDecodeThread.startRunning();
                success = true;
            }
        }
        return success;
    }

    public void close() {
        if (mDecodeThread != null) {
            mDecodeThread.stopRunning();

            // Polls every 50 ms until the thread reports it has stopped, so no decode call can
            // still be using the context when it is closed below.
            while (mDecodeThread.isRunning()) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            mDecodeThread.interrupt();
            mDecodeThread = null;
        }

        // Skips the native close for -1 and 0, then marks the context as closed in either case.
        if (mAvCodecContext != -1 && mAvCodecContext != 0)
            ffmpeg.native_avcodecClose(mAvCodecContext);
        mAvCodecContext = -1;
    }

    @Override
    public Object getData() {
        return mBmpBuffer[getDirtyIndex()];
    }

    @Override
    public boolean putData(Object data) {
        boolean success = false;
        // Anything that is not a Bitmap is refused and nothing is stored.
        if (data != null && (data instanceof Bitmap)) {
            mBmpBuffer[getFreeIndex()] = (Bitmap)data;
            success = true;
        }
        return success;
    }

    /**
     * Allocated in the constructor with the same depth as the ring, so every index the base class
     * hands out fits.
     */
    private Bitmap[] mBmpBuffer;


    public class DecodeThread extends EasyThread {

        /**
         * Holds one NV21 frame of width*height*3/2 bytes of the opened size. At 352x288 that is
         * 152064 bytes.
         */
        byte[] yuv_data = new byte[mWidth * mHeight * 3 / 2];

        public DecodeThread(int sleep_time) {
            super(sleep_time);
        }

        @Override
        public void handler() {
            // When no raw frame is waiting, the thread sleeps 10 ms instead of spinning.
            if (ClientInteractive.getInstance().getVideoDataReceiver().checkForData()) {
                byte[] raw = (byte[])ClientInteractive.getInstance().getVideoDataReceiver().consume();
                if (raw != null && raw.length > 0) {
                    // A positive result means a full frame was written into yuv_data; otherwise
                    // the raw input produces no Bitmap.
                    int length = ffmpeg.native_avcodecDecodeVideo(mAvCodecContext, raw, raw.length, yuv_data);
                    if (length > 0) {
                        // Decoded NV21 frame is converted to a Bitmap via JPEG
                        YuvImage yuv_image = new YuvImage(yuv_data, ImageFormat.NV21, mWidth, mHeight, null);
                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                        // Compresses the whole frame at quality 100, and if BitmapFactory cannot
                        // decode the JPEG the frame is dropped.
                        yuv_image.compressToJpeg(new Rect(0, 0, yuv_image.getWidth(), yuv_image.getHeight()), 100, os);
                        byte[] jpeg = os.toByteArray();
                        Bitmap bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                        if (bmp != null) produce(bmp);
                    }
                }
            } else {
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
