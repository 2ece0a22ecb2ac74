/*
 * Decodes received speech payloads into PCM chunks kept in a ring buffer. open() prepares the
 * speex decoder and starts a DecodeThread. The thread polls ClientInteractive's audio DataReceiver
 * and decodes each non-empty payload into a reused scratch array. It then produces a copy trimmed
 * to the decoded sample count. close() must stop the thread and wait for it to end before freeing
 * the decoder, because the thread keeps calling speex.
 */
package com.jalnovio.t100.remote;

import android.util.Log;

import com.jalnovio.t100.jni.JniSpeex;
import com.jalnovio.t100.util.RingBuffer;

/**
 * Ring buffer of decoded PCM. Its decode thread pulls the speex payloads from the ClientInteractive
 * audio receiver and produces one short[] of 8 kHz PCM per payload, which RemoteMicPlayer plays.
 */
public class RemoteMicDecoder extends RingBuffer {

    public static final String TAG = "MicDecoder";

    // one payload holds up to this many speex frames
    private static final int MAX_FRAMES_PER_PAYLOAD = 50;

    private JniSpeex speex = null;
    private short[][] mPcmBuffer;

    private DecodeThread mDecodeThread;

    public RemoteMicDecoder(int depth) {
        super(TAG, depth);
        mPcmBuffer = new short[depth][];
    }

    /**
     * Opens the speex decoder; compression is the speex compression the device encodes with.
     */
    public boolean open(int channel, int compression, int flags) {
        if (speex == null) {
            speex = new JniSpeex();
        }
        if (speex.open(compression) < 0) {
            return false;
        }
        // The thread is built only after speex.open succeeds, because its scratch array is sized
        // from the decoder's frame size when the thread is constructed. A sleep time of 0 means
        // the loop never sleeps on its own; handler sleeps 10 ms only when no data is waiting.
        mDecodeThread = new DecodeThread(0);
        mDecodeThread.startRunning();
        return true;
    }

    /**
     * Waits until the decode thread stops before closing the decoder.
     */
    public void close() {
        if (mDecodeThread != null) {
            mDecodeThread.stopRunning();
            // Polls every 50 ms. isRunning() stays true until run() has left its loop, so
            // speex.close() never runs under a decode in progress.
            while (mDecodeThread.isRunning()) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            mDecodeThread = null;
        }
        if (speex != null) {
            speex.close();
            speex = null;
        }
    }

    @Override
    public Object getData() {
        return mPcmBuffer[getDirtyIndex()];
    }

    @Override
    public boolean putData(Object data) {
        if (data != null && (data instanceof short[])) {
            mPcmBuffer[getFreeIndex()] = (short[]) data;
            return true;
        }
        return false;
    }

    public class DecodeThread extends EasyThread {
        short[] pcm = new short[speex.getDecodeFrameSize() * MAX_FRAMES_PER_PAYLOAD];

        public DecodeThread(int sleep_time) {
            super(sleep_time);
        }

        @Override
        public void handler() {
            DataReceiver receiver = ClientInteractive.getInstance().getAudioDataReceiver();
            if (receiver.checkForData()) {
                byte[] encoded = (byte[]) receiver.consume();
                if (encoded != null && encoded.length > 0) {
                    int samples = speex.decodeEx(encoded, pcm, 0);
                    Log.d(TAG, "decoded " + encoded.length + " bytes to " + samples + " samples");
                    if (samples > 0) {
                        // Each chunk gets a fresh array, because pcm is overwritten by the next
                        // decode while the ring buffer may still hold earlier chunks.
                        short[] out = new short[samples];
                        System.arraycopy(pcm, 0, out, 0, samples);
                        produce(out);
                    }
                }
            } else {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
