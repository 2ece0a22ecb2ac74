package com.jalnovio.t100.remote;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import com.jalnovio.t100.jni.JniSpeex;
import com.jalnovio.t100.remote.packet.Define;
import com.jalnovio.t100.remote.packet.PacketBytes;
import com.jalnovio.t100.util.RingBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Captures the microphone and queues packets in its own ring buffer, either as AMR-NB read back
 * from MediaRecorder or as PCM encoded with Speex.
 */
public class RemoteMicRecorder extends RingBuffer
implements MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener {
    private static final String TAG = "RemoteMicRecorder";

    private static final int RECEIVE_BUFFER_SIZE = 1024;
    private static final int SEND_BUFFER_SIZE = 1024;

    private static RemoteMicRecorder mInstance;

    // running state
    public static final int RUNNING_STATE_STOP = 0;
    public static final int RUNNING_STATE_START = 1;
    public static final int RUNNING_STATE_PAUSE = 2;
    // start when pause, waiting for audio
    public static final int RUNNING_STATE_PAUSE_START = 3;

    // encode type
    public static final int ENCODE_TYPE_AMR_NB = 1;
    public static final int ENCODE_TYPE_PCM_RAW = 2;
    public static final int ENCODE_TYPE_PCM_SPX = 3;

    private int mRunningState = RUNNING_STATE_STOP;

    // audio
    private MediaRecorder mAudioRecorder;

    // audio record
    private AudioRecord mAudioRecord;
    private static final int mPcmSamples = 8000;
    private static final int mPcmChannel = AudioFormat.CHANNEL_IN_MONO;
    private static final int mPcmFormat = AudioFormat.ENCODING_PCM_16BIT;
    private int mPcmBufferSize = 8000 * 2 * 2;

    private boolean mAudioRunning;

    /**
     * Both the RingBuffer base and mDataBuffer use this depth; getData and putData index
     * mDataBuffer with the base class indices.
     */
    private static final int RING_BUFFER_DEPTH = 50;
    private Object[] mDataBuffer;

    // audio
    LocalSocket lsAudioSender;
    LocalServerSocket lssAudio;
    LocalSocket lsAudioReceiver;

    LocalSocket[] ioAudioSender;
    LocalServerSocket[] ioLssAudio;
    LocalSocket[] ioAudioReceiver;

    private Thread mAudioThread;
    private Thread mPcmAudioThread;
    private boolean mPcmAudioRunning;
    private final int[] mAmrnbFrameMode = { 13, 14, 16, 18, 20, 21, 27, 32 };
    private final int mAmrnbHeaderLength = RemoteParameter.AUDIO_HEADER_LENGTH;

    // encode type
    private int mEncodeType = ENCODE_TYPE_PCM_SPX;
    // speex encode quality
    private int mSpeexEncodeQuality = JniSpeex.DEFAULT_COMPRESSION;

    // guards the running state transitions
    private Object mSyncObj = new Object();

    private RemoteMicRecorder() {
        super("RemoteMic", RING_BUFFER_DEPTH);
        mPcmBufferSize = 16000;

        // audio
        lsAudioReceiver = new LocalSocket();
        try {
            // Builds a local socket pair named "Audio": MediaRecorder writes into the accepted end
            // and AudioThread reads the connected end.
            lssAudio = new LocalServerSocket("Audio");
            // The connect must come before accept(), which blocks until a client connects; the
            // pending connection lets it return on this same thread.
            lsAudioReceiver.connect(new LocalSocketAddress("Audio"));
            lsAudioReceiver.setReceiveBufferSize(RECEIVE_BUFFER_SIZE);
            lsAudioReceiver.setSendBufferSize(SEND_BUFFER_SIZE);
            lsAudioSender = lssAudio.accept();
            lsAudioSender.setReceiveBufferSize(RECEIVE_BUFFER_SIZE);
            lsAudioSender.setSendBufferSize(SEND_BUFFER_SIZE);
        }
        catch (IOException e1) {
            e1.printStackTrace();
        }

        mDataBuffer = new Object[RING_BUFFER_DEPTH];
    }

    private boolean isRecordingPCM() {
        return (mEncodeType == ENCODE_TYPE_PCM_RAW || mEncodeType == ENCODE_TYPE_PCM_SPX);
    }

    public void setSpeexEncodeQuality(int quality) {
        mSpeexEncodeQuality = quality;
    }

    public static void createInstance() {
        if (mInstance == null) {
            mInstance = new RemoteMicRecorder();
        }
    }

    public static RemoteMicRecorder getInstance() {
        return mInstance;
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

    private boolean startAudio() {
        if (mAudioRecorder == null) {
            mAudioRecorder = new MediaRecorder();
        }
        else {
            // A recorder kept from an earlier run is reset so it can be configured again.
            mAudioRecorder.reset();
        }
        mAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        mAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        // The AMR stream goes into the socket rather than a file, so AudioThread can split it into
        // frames as it arrives.
        mAudioRecorder.setOutputFile(lsAudioSender.getFileDescriptor());

        try {
            mAudioRecorder.setOnInfoListener(this); // 设置提示信息通知
            mAudioRecorder.setOnErrorListener(this); // 设置错误通知
            mAudioRecorder.prepare();
            mAudioRecorder.start();
            Log.d(TAG, "startAudio, start()");
        }
        catch (IOException e) {
            e.printStackTrace();
            // 每次录制完成之后都需要释放资源
            stopAudio();
            return false;
        }
        Log.d(TAG, "startAudio, start thread");
        mAudioRunning = true;
        mAudioThread = new AudioThread();
        mAudioThread.start();

        
        return true;
    }

    private boolean startPcmAudio() {
        boolean success = false;
        mPcmBufferSize = AudioRecord.getMinBufferSize(mPcmSamples, mPcmChannel, mPcmFormat);
        // Fixed at 16000 bytes, one second of 8 kHz 16-bit mono audio.
        mPcmBufferSize = 16000;
        Log.d(TAG, "startAudioPcm: audio record buffer size " + mPcmBufferSize);
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                mPcmSamples, mPcmChannel, mPcmFormat, mPcmBufferSize);

        if (mAudioRecord != null && mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
            Log.d(TAG, "startAudioPcm: create AudioRecord success");
            success = true;
        }
        else {
            Log.d(TAG, "startAudioPcm: create AudioRecord fail");
        }
        // The capture thread starts only if the AudioRecord initialized.
        if (success) {
            mPcmAudioRunning = true;
            mPcmAudioThread = new PcmAudioThread();
            mPcmAudioThread.start();
        }
        return success;
    }

    public boolean start() {
        Log.d(TAG, "start() ++");
        boolean success = true;
        synchronized (mSyncObj) {
            // Returns true without action if already started or waiting to start.
            if (mRunningState != RUNNING_STATE_START && mRunningState != RUNNING_STATE_PAUSE_START) {
                if (mRunningState == RUNNING_STATE_PAUSE) {
                    // Starting while paused only marks the start as pending; capture begins on
                    // restart().
                    mRunningState = RUNNING_STATE_PAUSE_START;
                }
                else {
                    // Queued packets from an earlier run are discarded before capture begins.
                    resetIndex();
                    if (isRecordingPCM()) {
                        success = startPcmAudio();
                    }
                    else {
                        success = startAudio();
                    }
                    if (success) {
                        Log.d(TAG, "start() audio success");
                        mRunningState = RUNNING_STATE_START;
                    }
                    else {
                        Log.d(TAG, "start() audio fail");
                        mRunningState = RUNNING_STATE_STOP;
                    }
                }
            }
        }
        Log.d(TAG, "start() --, ret " + success);
        return success;
    }

    public void stop() {
        Log.d(TAG, "stop() ++");
        synchronized (mSyncObj) {
            // The state is set first so a concurrent start() sees STOP as soon as the lock is
            // released.
            mRunningState = RUNNING_STATE_STOP;

            if (isRecordingPCM()) {
                stopPcmAudio();
            }
            else {
                stopAudio();
            }
        }
        resetIndex();
        Log.d(TAG, "stop() --");
    }

    public void pause() {
        Log.d(TAG, "pause() ++");
        synchronized (mSyncObj) {
            // Pausing a started recorder releases the capture device and drops queued packets;
            // restart() starts capture again.
            if (mRunningState == RUNNING_STATE_START) {
                mRunningState = RUNNING_STATE_PAUSE_START;
                if (isRecordingPCM()) {
                    stopPcmAudio();
                }
                else {
                    stopAudio();
                }
                resetIndex();
            }
            else {
                mRunningState = RUNNING_STATE_PAUSE;
            }
        }
        Log.d(TAG, "pause() --");
    }

    public void restart() {
        Log.d(TAG, "restart() ++");
        synchronized (mSyncObj) {
            if (mRunningState == RUNNING_STATE_PAUSE_START) {
                // The state becomes START before capture starts, and stays START whether capture
                // succeeds or not.
                mRunningState = RUNNING_STATE_START;
                boolean success = false;
                if (isRecordingPCM()) {
                    success = startPcmAudio();
                }
                else {
                    success = startAudio();
                }
                if (success) {
                    Log.d(TAG, "restart audio success");
                }
                else {
                    Log.d(TAG, "restart audio fail");
                }
            }
            else {
                mRunningState = RUNNING_STATE_STOP;
            }
        }
        Log.d(TAG, "restart() --");
    }

    public class AudioThread extends Thread {

        @Override
        public void run() {
            Log.d(TAG, "AudioThread running "
                    + mAudioRunning);

            // root local arguments
            byte[] receive_buf = new byte[32768];
            byte[] frame_buf = new byte[32768];
            // 剔除掉Amr文件头
            boolean bGotHeader = false;
            // The 6-byte AMR file header may arrive across several reads; this counts how much is
            // still to skip.
            int receive_header_remain = mAmrnbHeaderLength;
            // Frame state lives outside the read loop, so a frame split across two reads is still
            // put together.
            int receive_frame_remain = 0;
            int frame_buf_offset = 0;
            int read_size = 0;

            // packet arguments
            int packet_header_offset = PacketBytes.PACKET_DATA_POS;
            int packet_frame_offset = packet_header_offset;
            int packet_data_len = 650;
            byte[] packet_data =
                    PacketBytes.buildPacketBytes(Define.PACKET_TYPE_AUDIODATA, packet_data_len);

            InputStream insAudioReceive = null;
            try {
                insAudioReceive = lsAudioReceiver.getInputStream();
            }
            catch (IOException e1) {
                e1.printStackTrace();
            }

            if (insAudioReceive != null) {
                while (mAudioRunning) {
                    int receive_buf_start = 0;
                    int receive_buf_offset = 0;
                    // receive audio data from mediarecorder
                    try {
                        // Each read fills the buffer from offset 0 with at most 8192 bytes.
                        read_size = insAudioReceive.read(receive_buf, receive_buf_offset, 8192);
                        Log.d(TAG, "audio receive " + read_size + " bytes");
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (read_size > 0) {
                        receive_buf_offset += read_size;
                    }

                    // read out amr header
                    if (bGotHeader == false) {
                        // log the header
                        // 如果接收到的头数据少于6个，这里就能看到
                        for (int i = 0; i < receive_buf_offset; i++) {
                            if (i < mAmrnbHeaderLength) {
                                Log.d(TAG, "header[" + i + "] = " + receive_buf[i]);
                            }
                            else {
                                break;
                            }
                        }

                        if (receive_buf_offset >= receive_header_remain) {
                            bGotHeader = true;
                            receive_buf_start += receive_header_remain;
                            Log.d(TAG, "audio: read out amr header, frame start at "
                                    + receive_buf_start);
                        }
                        else {
                            receive_header_remain -= receive_buf_offset;
                            // 如果还没读到数据头，这里就continue
                            continue;
                        }
                    }

                    Log.d(TAG, "audio: receive_buf_start " + receive_buf_start
                            + ", receive_buf_offset " + receive_buf_offset);

                    // send amr frame to remote
                    for (int i = receive_buf_start; i < receive_buf_offset; i++) {
                        if (receive_frame_remain == 0) {
                            int frame_mode = (receive_buf[i] & 0x38) >> 3;
                            // Each table entry is a whole frame including its one-byte frame
                            // header, 13 bytes for mode 0 up to 32 for mode 7.
                            receive_frame_remain = mAmrnbFrameMode[frame_mode];
                            frame_buf_offset = 0;
                        }

                        // collect amr frame
                        frame_buf[frame_buf_offset++] = receive_buf[i];

                        if (--receive_frame_remain == 0) {
                            // generate packet data
                            Log.d(TAG, "audio: got frame, next i " + i);
                            int delay = 10;
                            // A frame that does not fit sends the frames before it first.
                            if (packet_frame_offset + frame_buf_offset > packet_data.length) {
                                produce(PacketBytes.buildPacketBytes(Define.PACKET_TYPE_AUDIODATA,
                                        Arrays.copyOfRange(packet_data, packet_header_offset, packet_frame_offset)));
                                packet_frame_offset = packet_header_offset;
                            }
                            System.arraycopy(frame_buf, 0, packet_data, packet_frame_offset,
                                    frame_buf_offset);
                            packet_frame_offset += frame_buf_offset;
                            Log.d(TAG, "audio: packet_frame_offset " + packet_frame_offset
                                    + ", frame_buf_offset " + frame_buf_offset);

                            // handle packet data
                            if (packet_frame_offset >= packet_data.length) {
                                produce(packet_data);
                                packet_data =
                                        PacketBytes.buildPacketBytes(
                                                Define.PACKET_TYPE_AUDIODATA,
                                                packet_data_len);
                                packet_frame_offset = packet_header_offset;
                            }

                            // frame delay
                            if (delay > 0) {
                                try {
                                    Thread.sleep(delay);
                                }
                                catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    try {
                        Thread.sleep(10);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public class PcmAudioThread extends Thread {
        @Override
        public void run() {
            Log.d(TAG, "PcmAudioThread running "
                    + mPcmAudioRunning);

            // check if audiorecord has been initialized
            if (mAudioRecord == null || mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                return;
            }

            mAudioRecord.startRecording();
            JniSpeex speex = new JniSpeex();
            speex.open(mSpeexEncodeQuality);
            // 1600 samples at 8 kHz is 200 ms of audio, which matches 5 packets per second.
            short[] audio_record_buf = new short[1600];
            // 3200 bytes is the size of the 1600 samples in bytes.
            byte[] audio_encode_buf = new byte[3200];
            int packets_per_second = 5;
            int default_delay = 1000 / packets_per_second;
            int read_size, save_size;
            long startTime, endTime;

            while (mPcmAudioRunning) {
                // record audio
                startTime = System.currentTimeMillis();
                read_size = mAudioRecord.read(audio_record_buf, 0, audio_record_buf.length);
                Log.d(TAG, "audio record: " + read_size + " shorts");

                if (read_size > 0) {
                    // encode audio data
                    save_size = speex.encodeEx(audio_record_buf, 0, audio_encode_buf, read_size);
                    Log.d(TAG, "audio encode: " + save_size + " bytes");

                    // generate packet data
                    if (save_size > 0) {
                        byte[] data =
                                PacketBytes.buildPacketBytes(Define.PACKET_TYPE_AUDIODATA,
                                        save_size);
                        System.arraycopy(audio_encode_buf, 0, data,
                                PacketBytes.PACKET_DATA_POS, save_size);

                        // add audio data to send thread
                        produce(data);
                    }
                }

                // end of frame
                endTime = System.currentTimeMillis();
                // Sleeps for whatever is left of the 200 ms period; a pass taking 150 ms sleeps 50
                // ms, one taking 200 ms or more does not sleep.
                int delay = (int) ((endTime - startTime < default_delay ? default_delay + startTime - endTime : 0));

                if (delay > 0) {
                    try {
                        Thread.sleep(delay);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (speex != null) {
                speex.close();
            }
            // The quality goes back to 8 after every run, so a quality set with
            // setSpeexEncodeQuality only applies to the next capture started.
            mSpeexEncodeQuality = JniSpeex.DEFAULT_COMPRESSION;
        }
    }

    public void stopAudio() {
        mAudioRunning = false;
        try {
            // Gives AudioThread 100 ms to see the cleared flag before it is interrupted.
            Thread.sleep(100);
        }
        catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        if (mAudioThread != null) {
            mAudioThread.interrupt();
        }

        if (mAudioRecorder != null) {
            try {
                // MediaRecorder.stop() throws if nothing was recorded; the error is ignored so the
                // recorder is still dropped.
                mAudioRecorder.stop();
                mAudioRecorder.reset();
                mAudioRecorder.release();
            }
            catch (Exception ignored) {
            }
            mAudioRecorder = null;
        }
    }

    public void stopPcmAudio() {
        Log.d(TAG, "stopPcmAudio() ++");
        mPcmAudioRunning = false;
        if (mPcmAudioThread != null) {
            mPcmAudioThread.interrupt();
        }
        try {
            // Gives the capture thread 50 ms to leave read() before the AudioRecord is released
            // under it.
            Thread.sleep(50);
        }
        catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        if (mAudioRecord != null) {
            try {
                mAudioRecord.stop();
                mAudioRecord.release();
            }
            catch (Exception ignored) {
            }
            mAudioRecord = null;
        }
        Log.d(TAG, "stopPcmAudio() --");
    }

    public boolean isRunning() {
        // A pending start counts as running.
        return mRunningState == RUNNING_STATE_PAUSE_START
                || mRunningState == RUNNING_STATE_START;
    }

    /**
     * Returns the AMR-NB frame length for a frame header byte, or 0 for an unknown mode.
     */
    public int getAudioFrameLength(byte data) {
        // Bits 3–6 give a mode from 0 to 15; 0x3C gives 7 and so 32 bytes, and modes 8 to 15
        // return 0.
        byte frame_mode = (byte) ((data & 0x78) >> 3);
        if (frame_mode < mAmrnbFrameMode.length) {
            return mAmrnbFrameMode[frame_mode];
        }
        else {
            return 0;
        }
    }

    /**
     * Checks frame data for whether it contains a bad frame.
     */
    public boolean checkBadAudioFrame(byte data) {
        // Bit 0x04 is the quality bit of an AMR frame header; if it is clear, the frame is bad.
        return ((data & 0x04) == 0);
    }

    /**
     * 接受来自MediaRecorder的音频提示信息
     */
    public void onInfo(MediaRecorder mr, int what, int extra) {
        switch (what) {
            case MediaRecorder.MEDIA_RECORDER_INFO_UNKNOWN:
                Log.d(TAG, "MEDIA_RECORDER_INFO_UNKNOWN");
                break;

            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                Log.d(TAG, "MEDIA_RECORDER_INFO_MAX_DURATION_REACHED");
                break;

            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
                Log.d(TAG, "MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED");
                break;
        }
    }

    /**
     * 接受来自MediaRecorder的音频错误信息
     */
    public void onError(MediaRecorder mr, int what, int extra) {
        switch (what) {
            case MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN:
                Log.d(TAG, "MEDIA_RECORDER_ERROR_UNKNOWN");
                break;
        }
    }
}
