package com.jalnovio.t100.remote;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.jalnovio.t100.util.RingBuffer;

/**
 * Plays 8 kHz 16-bit mono PCM taken from a RingBuffer; one shared instance at a time.
 */
public class RemoteMicPlayer {
    public static final String TAG = "RemoteMicPlayer";

    private AudioTrack mAudioTrack;
    private int mPcmChannel = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    private int mPcmSamples = 8000;
    private int mPcmFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * 8000 samples × 2 bytes × 2 = 32000 bytes; start() replaces this value.
     */
    private int mPcmBufferSize = 8000 * 2 * 2;

    // running state
    public static final int RUNNING_STATE_STOP = 0;
    public static final int RUNNING_STATE_START = 1;
    public static final int RUNNING_STATE_PAUSE = 2;
    public static final int RUNNING_STATE_PAUSE_START = 3;

    private int mRunningState = RUNNING_STATE_STOP;
    private RingBuffer mDataReceiver;
    private PlayThread mPlayThread;

    private static RemoteMicPlayer mInstance;

    private RemoteMicPlayer(RingBuffer receiver) {
        mDataReceiver = receiver;
    }

    public static void createInstance(RingBuffer receiver) {
        // A running player is stopped before it is replaced, so its thread and track are released
        // first.
        if (mInstance != null && mInstance.mRunningState != RUNNING_STATE_STOP) {
            mInstance.stop();
        }
        if (receiver != null) {
            mInstance = new RemoteMicPlayer(receiver);
        }
        else {
            // A null receiver clears the shared instance, and getInstance() then returns null.
            mInstance = null;
        }
    }

    public static RemoteMicPlayer getInstance() {
        return mInstance;
    }

    public void start() {
        Log.d(TAG, "start() ++");
        mPcmBufferSize = AudioTrack.getMinBufferSize(mPcmSamples, mPcmChannel, mPcmFormat);
        // Fixed at 16000 bytes: 8000 samples × 2 bytes is one second of audio.
        mPcmBufferSize = 16000;
        Log.d(TAG, "startRunning(): audio track buffer size " + mPcmBufferSize);
        mAudioTrack = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                mPcmSamples,
                mPcmChannel,
                mPcmFormat,
                mPcmBufferSize,
                AudioTrack.MODE_STREAM);

        if (mAudioTrack != null && mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
            mAudioTrack.play();
            Log.d(TAG, "startRunning(): get audio track success");
        }
        else {
            Log.d(TAG, "startRunning(): get audio track fail");
        }

        // start() while paused only records the pending start; restart() turns it into START.
        if (mRunningState == RUNNING_STATE_PAUSE) {
            mRunningState = RUNNING_STATE_PAUSE_START;
        }
        else {
            mRunningState = RUNNING_STATE_START;
        }
        mPlayThread = new PlayThread();
        mPlayThread.startRunning();
        Log.d(TAG, "start() --");
    }

    public void stop() {
        Log.d(TAG, "stop() ++");
        mPlayThread.stopRunning();
        // The track is released only once the play thread has left its last write.
        while (mPlayThread.isRunning()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (mAudioTrack != null) {
            mAudioTrack.flush();
            mAudioTrack.stop();
            mAudioTrack.release();
            mAudioTrack = null;
        }
        mRunningState = RUNNING_STATE_STOP;
        mDataReceiver.resetIndex();
        Log.d(TAG, "stop() --");
    }

    public void pause() {
        Log.d(TAG, "pause() ++");
        // Pausing a started player keeps the pending-start state so restart() can resume it.
        if (mRunningState == RUNNING_STATE_START) {
            mRunningState = RUNNING_STATE_PAUSE_START;
        }
        else {
            mRunningState = RUNNING_STATE_PAUSE;
        }
        Log.d(TAG, "pause() --");
    }

    public void restart() {
        Log.d(TAG, "restart() ++");
        if (mRunningState == RUNNING_STATE_PAUSE_START) {
            mRunningState = RUNNING_STATE_START;
        }
        else {
            mRunningState = RUNNING_STATE_STOP;
        }
        Log.d(TAG, "restart() --");
    }

    /**
     * audio play thread
     *
     */
    public class PlayThread extends EasyThread {

        public PlayThread() {
            super(0);
        }

        @Override
        public void handler() {
            if (mDataReceiver.checkForData() == true) {
                short[] data = (short[]) mDataReceiver.consume();
                // Data is consumed even when not started, so audio arriving while paused is
                // dropped, not queued.
                if (mRunningState == RUNNING_STATE_START && data != null) {
                    mAudioTrack.write(data, 0, data.length);
                }
            } else {
                try {
                    // Waits 50 ms when the buffer is empty so the loop does not spin.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
