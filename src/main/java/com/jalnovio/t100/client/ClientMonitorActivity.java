/*
 * Runs the landscape remote-monitor screen that controls one device over the data session that
 * ClientMainActivity holds as active. Check boxes post messages to mViewHandler, which starts and
 * stops the remote camera and microphone streams and runs the frame loop that draws decoded
 * bitmaps, all on the main thread. Touching the direction buttons sends repeated command packets
 * until release, then a stop packet. A tap on the speech view starts the recognizer, which writes
 * its audio to a file; a text result is sent as a text packet, and on error the recorded PCM file
 * is sent instead. Pausing stops any running stream, and resuming restarts it.
 */
package com.jalnovio.t100.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.jalnovio.t100.remote.ClientInteractive;
import com.jalnovio.t100.remote.DataDispatcher;
import com.jalnovio.t100.remote.DataSession;
import com.jalnovio.t100.remote.RemoteCamDecoder;
import com.jalnovio.t100.remote.RemoteMicDecoder;
import com.jalnovio.t100.remote.RemoteMicPlayer;
import com.jalnovio.t100.remote.RemoteMicRecorder;
import com.jalnovio.t100.remote.RemoteParameter;
import com.jalnovio.t100.remote.packet.Define;
import com.jalnovio.t100.remote.packet.Packet;
import com.jalnovio.t100.util.JsonParser;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Session, streams and recognizer are created in onCreate and released in onDestroy; everything
 * else runs from view callbacks and the two handlers on the main thread.
 */
public class ClientMonitorActivity extends Activity {
	private static final String TAG = "ClientMonitorActivity";
    public static final boolean SUPPORT_MIC_AUDIO_DISPATCHING = false;

	/**
	 * Taken from ClientMainActivity when the activity is created and set to null in onDestroy;
	 * each sender checks it for null and sends nothing when it is unset.
	 */
	private DataSession mDataSession;
    /**
     * Filled from the launching intent's extras in onCreate; in this class they are only logged.
     */
    private String mDeviceName;
    private String mDeviceId;
    private String mDeviceId2;
    private String mDeviceLanIp;
    private int mDeviceType;
    private String mDeviceCustomId;
    
	private DataDispatcher mAudioDataDispatcher;
	private RemoteCamDecoder 		mCamVideoDecoder;
	private RemoteMicDecoder 		mMicAudioDecoder;
    private RemoteMicRecorder       mRemoteMicAudioRecorder;
	private RemoteMicPlayer			mRemoteMicAudioPlayer;
    /**
     * True while the camera stream is running. The frame loop reschedules itself only while this
     * is set, and stopRemoteCamVideo checks it so that a second stop does nothing.
     */
    private boolean                 mKeepRemoteCameraRunning = false;
    /**
     * Guards startRemoteMicAudio and stopRemoteMicAudio, so repeated starts or stops without the
     * opposite call in between do nothing.
     */
    private boolean                 mKeepRemoteAudioRunning = false;
    /**
     * Milliseconds between frames, set from the remote frame rate each time the camera starts: a
     * rate of 10 gives 1000 / 10 = 100 ms.
     */
    private int                     mFrameInterval;
    public static final String DEFAULT_VIDEO_PARAMETERS = "cif,h263,10";
    public static final String SMOOTH_VIDEO_PARAMETERS = "cif,h263,10";
    public static final String SHARP_VIDEO_PARAMETERS = "vga,mpeg4,3";
    /**
     * Text appended after "start," in the camera start packet. MSG_SET_REMOTE_CAM_SHARP swaps it
     * between the two preset strings, and the change takes effect at the next start.
     */
    private String                  mStartVideoParameters = SMOOTH_VIDEO_PARAMETERS;
    /**
     * Shared parameter object from the ClientInteractive singleton; startRemoteCamVideo reads
     * frame rate, decoder and frame size from it after sending the start packet.
     */
    private RemoteParameter         mParameter =
        ClientInteractive.getInstance().getParameter();

	/**
	 * Message codes for mViewHandler. The touch listener's handler is a separate Handler keyed by
	 * view ids, so these codes never reach it.
	 */
	public static final int MSG_UPDATE_IMAGE_CAMERA 	= 1;
    public static final int MSG_PLAY_REMOTE_AUDIO		= 2;
    public static final int MSG_ENABLE_REMOTE_CAM		= 1001;
    public static final int MSG_SET_REMOTE_CAM_SHARP    = 1002;
    public static final int MSG_ENABLE_REMOTE_MIC		= 2001;
    public static final int MSG_SET_START_RECOGNIZING_UI = 3001;
    public static final int MSG_SET_STOP_RECOGNIZING_UI = 3002;
    public static final int MSG_SET_CANCEL_RECOGNIZING_UI = 3003;
    private ImageView 				mCameraView;
	private ImageView 	mBtnForward;
	private ImageView 	mBtnBackward;
	private ImageView 	mBtnLeft;
	private ImageView 	mBtnRight;
	private ImageView 	mBtnTurnUp;
	private ImageView 	mBtnTurnDown;
	private ImageView 	mBtnTurnLeft;
	private ImageView 	mBtnTurnRight;
	private ImageView 	mBtnTurnReturn;
	private CheckBox	mEnableVideo;
	private CheckBox	mVideoSharp;
	private CheckBox	mEnableAudio;
	private	View 		mBack;
	private	View 		mSpeechIdleView;
	private	View 		mSpeechRecognizingView;
	private	TextView 	mStartSpeechView;
	private	TextView 	mCancelSpeechView;
    /**
     * Created in onCreate and destroyed in onDestroy. bSpeechStarted below tracks only whether the
     * label shows recognizing; the recognizer keeps its own state.
     */
    private SpeechRecognizer mIat;
    private boolean bSpeechStarted = false;
    /**
     * Set in onPause when that stream's box was checked, so onResume can check it again; onStart
     * and onStop clear both flags.
     */
    private boolean mVideoPaused = false;
    private boolean mAudioPaused = false;

    /**
     * Upper bound in milliseconds for how long sendPcmPacket polls for the audio file, in 50 ms
     * steps: 5000 gives at most 100 checks.
     */
    public static int mWaitPcmMillis = 5000;
    
	public PowerManager pm;
	/**
	 * Created as a full wake lock in onCreate; the camera and microphone handlers each acquire it
	 * on start and release it on stop.
	 */
	public PowerManager.WakeLock mWakeLock;

	/**
	 * Sends the audio file the recognizer recorded (its path is set in setIatParams) as a PCM
	 * command packet, so the device gets the raw speech when recognition fails.
	 */
	private void sendPcmPacket() {
	    Log.d(TAG, "sendPcmPacket: ++");
	    File f = null;
        int wait_pcm = 0;
        // Polls every 50 ms because the file may not exist yet when the error arrives; when the
        // time runs out, f stays null and nothing is sent.
        while (wait_pcm < mWaitPcmMillis) {
            f = new File("/sdcard/wavremote.pcm");
            if (f.exists()) {
                Log.d(TAG, "sendPcmPacket: got pcm file");
                break;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Cleared on each miss so that f is non-null after the loop only if the file was
            // found.
            f = null;
            wait_pcm += 50;
        }
        Log.d(TAG, "sendPcmPacket: consume " + wait_pcm + " ms");

	    if (f != null) {
            FileInputStream fins = null;
            try {
                fins = new FileInputStream(f);
                if (fins != null) {
                    // The whole file is read in one call of available() bytes; an empty file sends
                    // nothing but is still deleted below.
                    int count = fins.available();
                    if (count > 0) {
                        // PCM data is read into offset 10, so the packet body is ten leading zero
                        // bytes followed by the audio: a 3200-byte file gives a 3210-byte array.
                        byte[] bytes = new byte[count + 10];
                        int ret = fins.read(bytes, 10, count);
                        Log.d(TAG, "sendPcmPacket: pcm size " + count + ", read " + ret);
                        if (ret > 0 && bytes != null) {
                            Packet p = new Packet(
                                    Define.PACKET_TYPE_COMMAND_PCM, bytes);
                            Log.d(TAG,
                                    "sendPcmPacket: send packet with data length "
                                            + p.mLength + " bytes");
                            // The packet carries the whole array, including the ten leading bytes.
                            ClientInteractive.getInstance().sendData(mDataSession,
                                    p.toBytes());
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Runs whether or not reading failed. Deleting the file means the next call waits for
            // a newly recorded file instead of finding this one.
            IOUtils.closeQuietly(fins);
            f.delete();
        }

        Log.d(TAG, "sendPcmPacket: --");
	}
	
	/**
	 * Only logs the init code; onCreate does not wait for init to finish.
	 */
	private InitListener mInitListener = new InitListener() {
        @Override
        public void onInit(int code) {
            Log.d(TAG, "SpeechRecognizer init() code = " + code);
        }
    };
    
    /**
     * Both onError and onResult clear bSpeechStarted and post the idle label, so the label returns
     * to idle whichever way recognition ends.
     */
    private RecognizerListener mRecognizerListener =new RecognizerListener() {  
        @Override  
        public void onBeginOfSpeech() {  
            Log.d(TAG, "onBeginOfSpeech");  
        }  
       
        @Override  
        public void onError(SpeechError error) {  
            Log.d(TAG, "onError: " + error.getErrorCode() + " - " + error.getErrorDescription());
            // A failed recognition sends the recorded audio instead of text; the listener's thread
            // blocks here for up to mWaitPcmMillis while the file is awaited.
            sendPcmPacket();
            bSpeechStarted = false;
            mViewHandler.sendEmptyMessage(MSG_SET_STOP_RECOGNIZING_UI);
        }  
       
        @Override  
        public void onEndOfSpeech() {  
            Log.d(TAG, "onEndOfSpeech");
        }

        // Every call is handled the same whatever isLast is: non-empty parsed text is sent as a
        // text command packet, then the label returns to idle.
        @Override
        public void onResult(RecognizerResult results, boolean isLast) {
            String text;
            Log.d(TAG, "onResult: ++");
            
            if( null != results ){
                String result = results.getResultString();
                Log.d(TAG, "onResult: json: " + result);
                if (result != null && !result.isEmpty()) {
                    // The recognizer result is JSON; JsonParser turns it into plain text, and
                    // empty or null text sends no packet.
                    text = JsonParser.parseIatResult(result);
                    Log.d(TAG, "onResult: text: " + text);
                    if (text != null && !text.isEmpty()) {
                        byte[] bytes = text.getBytes();
                        Packet p = new Packet(
                                Define.PACKET_TYPE_COMMAND_TEXT, bytes);
                        Log.d(TAG,
                                "onResult: send text command packet with data length "
                                        + p.mLength + " bytes");
                        ClientInteractive.getInstance().sendData(mDataSession,
                                p.toBytes());
                    }
                }
            }
            
            // Reached whether or not a packet was sent.
            bSpeechStarted = false;
            mViewHandler.sendEmptyMessage(MSG_SET_STOP_RECOGNIZING_UI);
            
            Log.d(TAG, "onResult: --");
        }

        @Override  
        public void onVolumeChanged(int volume) {  
            Log.d(TAG, "onVolumeChanged");  
        }  
       
        @Override  
        public void onEvent(int eventType, int arg1, int arg2, String msg) {  
            Log.d(TAG, "onEvent");  
        }  

    };
	
    /**
     * Called before each startListening, so every session uses these settings.
     */
    private void setIatParams()
	{
        mIat.setParameter(SpeechConstant.LANGUAGE, "zh_cn");// 设置语言
        mIat.setParameter(SpeechConstant.ACCENT, "mandarin");
         // 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理   
        mIat.setParameter(SpeechConstant.VAD_BOS, "2000");  
         // 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 自动停止录音   
        mIat.setParameter(SpeechConstant.VAD_EOS, "1000");  
        mIat.setParameter(SpeechConstant.ASR_PTT, "0");  
        // The recognizer saves its audio to this path, and sendPcmPacket polls the same path after
        // an error; the two must stay the same.
        mIat.setParameter(SpeechConstant.ASR_AUDIO_PATH, "/sdcard/wavremote.pcm");  
	}
	
	/**
	 * Bound to the main thread, because the activity field is created there. UI label changes,
	 * stream start and stop, and the frame loop all run in turn here, so the sleeps in the stream
	 * code hold up the UI while they run.
	 */
	public Handler mViewHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SET_START_RECOGNIZING_UI:
                    mStartSpeechView.setText("正在识别");
                    break;
                case MSG_SET_STOP_RECOGNIZING_UI:
                    mStartSpeechView.setText("点击说话");
                    break;
                // The check box is disabled while the stream starts or stops, and enabled again
                // once this case ends.
                case MSG_ENABLE_REMOTE_CAM:
                    mEnableVideo.setEnabled(false);
                    Log.d(TAG, "MSG_ENABLE_REMOTE_CAM " + msg.arg1);
                    if (msg.arg1 != 0) {
                        // The wake lock is reference counted, so camera and microphone each hold
                        // one count; the screen stays on until both have released.
                        mWakeLock.setReferenceCounted(true);
                        mWakeLock.acquire();
                        startRemoteCamVideo();
                    } else {
                        stopRemoteCamVideo();
                        mCameraView.setImageResource(R.drawable.background);
                        mCameraView.invalidate();
                        mWakeLock.release();
                    }
                    mEnableVideo.setEnabled(true);
                    break;
                // Changes quality while the camera runs by stopping, waiting, then restarting with
                // the new parameters; when the camera is off, only the parameters for the next
                // start are stored.
                case MSG_SET_REMOTE_CAM_SHARP:
                    mVideoSharp.setEnabled(false);
                    final String params = (msg.arg1 != 0) ? SHARP_VIDEO_PARAMETERS : SMOOTH_VIDEO_PARAMETERS;
                    Log.d(TAG, "mKeepRemoteCameraRunning " + mKeepRemoteCameraRunning + ", params " + params);
                    if (mKeepRemoteCameraRunning) {
                        stopRemoteCamVideo();
                        try {
                            // Waits half a second between the stop packet and the new start
                            // packet.
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        mStartVideoParameters = params;
                        startRemoteCamVideo();
                    } else {
                        mStartVideoParameters = params;
                    }
                    mVideoSharp.setEnabled(true);
                    break;
                // Same pattern as the camera: acquire the wake lock and start on 1, stop and
                // release it on 0.
                case MSG_ENABLE_REMOTE_MIC:
                    Log.d(TAG, "MSG_ENABLE_REMOTE_MIC " + msg.arg1);
                    mEnableAudio.setEnabled(false);
                    if (msg.arg1 != 0) {
                        mWakeLock.setReferenceCounted(true);
                        mWakeLock.acquire();
                        startRemoteMicAudio();
                    } else {
                        stopRemoteMicAudio();
                        mWakeLock.release();
                    }
                    mEnableAudio.setEnabled(true);
                    break;
                // Self-rescheduling frame loop: each tick draws at most one decoded bitmap, then
                // schedules the next tick to keep to mFrameInterval.
                case MSG_UPDATE_IMAGE_CAMERA:
                	long delay = 25;
                	if (mKeepRemoteCameraRunning) {
                	    long time1 = System.currentTimeMillis();
                        if (mCamVideoDecoder.checkForData()) {
                            Bitmap bmp = (Bitmap) mCamVideoDecoder.consume();
                            if (bmp != null) {
                            	mCameraView.setImageBitmap(bmp);
                            	mCameraView.invalidate();
                            	long time2 = System.currentTimeMillis();
                            	// Subtracts the drawing time from the interval. With
                            	// mFrameInterval 100, drawing that takes 30 ms gives a delay of
                            	// 70, and drawing that takes 120 ms gives 0. When no frame was
                            	// ready, it polls again after 25 ms.
                            	if (time2 - time1 < mFrameInterval) {
                            	    delay = mFrameInterval + time1 - time2;
                            	} else {
                            	    delay = 0;
								}
                            }
                        }
                	}
                	// Checked again so the loop ends once stopRemoteCamVideo clears the flag.
                	if (mKeepRemoteCameraRunning) {
                	    sendEmptyMessageDelayed(MSG_UPDATE_IMAGE_CAMERA, delay);
                	}
                    break;
                default:
                    break;
            }
        }
    };
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate ++");
        // Window features and flags go before setContentView, so they are set first here.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        super.onCreate(savedInstanceState);
		setContentView(R.layout.client_monitor_landscape);
        initView();

		Intent i = getIntent();
        if (i != null){
        	mDeviceName = i.getStringExtra("devicename");
        	mDeviceId = i.getStringExtra("deviceid");
        	mDeviceId2= i.getStringExtra("deviceid2");
        	mDeviceType = i.getIntExtra("devicetype", 0);
            mDeviceLanIp = i.getStringExtra("devicelanip");
            mDeviceCustomId = i.getStringExtra("devicecid");
            Log.d(TAG, "onCreate: intent: (" + mDeviceId + ", " + mDeviceId2 + ", " + mDeviceType);
            // The session is fetched only when an intent is present; with no intent it stays null
            // and no packets are sent.
            mDataSession = ClientMainActivity.getActiveDataSession();
        } else {
            Log.d(TAG, "onCreate: intent null");
        }

		pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// FULL_WAKE_LOCK keeps the screen on at full brightness while it is held.
		mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "my_full_wake_lock");
		mCamVideoDecoder = new RemoteCamDecoder(20);
		mMicAudioDecoder = new RemoteMicDecoder(50);
		// The player is created around the mic decoder and then fetched from its singleton.
		RemoteMicPlayer.createInstance(mMicAudioDecoder);
		mRemoteMicAudioPlayer = RemoteMicPlayer.getInstance();
        
        // mInitListener only logs the init result; startListening in the speech click handler
        // reports failure by a non-zero return.
        mIat = SpeechRecognizer.createRecognizer(this, mInitListener);
	}

	/**
	 * Sends the audio start packet if there is a session, then turns on mic data in
	 * ClientInteractive, opens the decoder and starts playback. The local side starts even without
	 * a session.
	 */
	private void startRemoteMicAudio() {
	    if (mKeepRemoteAudioRunning == false) {
            if (mDataSession != null) {
                Packet p = new Packet(Define.PACKET_TYPE_AUDIO,
                        "start,speex,8".getBytes());
                ClientInteractive.getInstance().sendData(mDataSession,
                        p.toBytes());
            }
            // Mic data is turned on before the decoder opens and the player starts.
            ClientInteractive.getInstance().enableMicAudioData(true);
            mMicAudioDecoder.open(2, 8, 0);
            mRemoteMicAudioPlayer.start();
            mKeepRemoteAudioRunning = true;
	    }
	}

	/**
	 * Tears down in reverse order of start: player, decoder, data flag, then the stop packet to
	 * the device.
	 */
	private void stopRemoteMicAudio() {
        if (mKeepRemoteAudioRunning) {
            if (mRemoteMicAudioPlayer != null) {
    	        mRemoteMicAudioPlayer.stop();
            }
            mMicAudioDecoder.close();
            ClientInteractive.getInstance().enableMicAudioData(false);

            if (mDataSession != null) {
                Packet p = new Packet(Define.PACKET_TYPE_AUDIO,
                        "stop".getBytes());
                ClientInteractive.getInstance().sendData(mDataSession,
                        p.toBytes());
            }
            // Resets the audio receiver's index so the next start begins fresh.
            ClientInteractive.getInstance().getAudioDataReceiver().resetIndex();
            mKeepRemoteAudioRunning = false;
        }
    }

    /**
     * The running flag is set first and cleared again if there is no session, so no frame loop
     * starts without a session.
     */
    private void startRemoteCamVideo() {
        mKeepRemoteCameraRunning = true;
        if (mDataSession != null) {
            Packet p = new Packet(Define.PACKET_TYPE_CAMERA,
                    ("start," + mStartVideoParameters).getBytes());
            ClientInteractive.getInstance().sendData(mDataSession, p.toBytes());
            try {
                // Blocks the main thread for two seconds before reading the shared parameters used
                // to open the decoder.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Integer division: a rate of 15 gives 66 ms, not 66.7.
            mFrameInterval = 1000 / mParameter.getVideoFrameRate();
            ClientInteractive.getInstance().enableCamVideoData(true);
            mCamVideoDecoder.open(
                        mParameter.getVideoDecoder(),
                        mParameter.getVideoWidth(),
                        mParameter.getVideoHeight());
            // First tick of the frame loop in mViewHandler, one frame interval later.
            mViewHandler.sendEmptyMessageDelayed(MSG_UPDATE_IMAGE_CAMERA, mFrameInterval);
        } else {
            mKeepRemoteCameraRunning = false;
        }
    }

    private void stopRemoteCamVideo() {
        if (mKeepRemoteCameraRunning) {
            // Cleared before the decoder is closed. The frame loop runs on the same handler and
            // checks this flag before touching the decoder. A pending MSG_UPDATE_IMAGE_CAMERA is
            // removed, so it can't see the flag set again by a later start and run a second loop.
            mKeepRemoteCameraRunning = false;
            mViewHandler.removeMessages(MSG_UPDATE_IMAGE_CAMERA);
            mCamVideoDecoder.close();
            ClientInteractive.getInstance().enableCamVideoData(false);

            if (mDataSession != null) {
                Packet p = new Packet(Define.PACKET_TYPE_CAMERA,
                        "stop".getBytes());
                ClientInteractive.getInstance().sendData(mDataSession,
                        p.toBytes());
            }
            ClientInteractive.getInstance().getVideoDataReceiver().resetIndex();
        }
    }

    /**
     * Movement and turn buttons get touch listeners for press-and-hold; back, return and the two
     * speech views get click listeners.
     */
    private void initView() {
    	MyOnClickListener myOnClickListener = new MyOnClickListener();
    	MyOnCheckedChangeListener myOnCheckedChangeListener = new MyOnCheckedChangeListener();
    	MyOnTouchListener myOnTouchListener = new MyOnTouchListener();
        
        mBack = findViewById(R.id.back_view);
        mBack.setOnClickListener(myOnClickListener);
        
        mCameraView = (ImageView)findViewById(R.id.camera_view);
        
        mEnableVideo = (CheckBox)findViewById(R.id.enable_video);
        mEnableVideo.setOnCheckedChangeListener(myOnCheckedChangeListener);
        mVideoSharp = (CheckBox)findViewById(R.id.video_sharp);
        mVideoSharp.setOnCheckedChangeListener(myOnCheckedChangeListener);
        mEnableAudio = (CheckBox)findViewById(R.id.enable_audio);
        mEnableAudio.setOnCheckedChangeListener(myOnCheckedChangeListener);

        mBtnForward = (ImageView)findViewById(R.id.forward);
        mBtnBackward = (ImageView)findViewById(R.id.backward);
        mBtnLeft = (ImageView)findViewById(R.id.left);
        mBtnRight = (ImageView)findViewById(R.id.right);
        mBtnTurnUp = (ImageView)findViewById(R.id.turnup);
        mBtnTurnDown = (ImageView)findViewById(R.id.turndown);
        mBtnTurnLeft = (ImageView)findViewById(R.id.turnleft);
        mBtnTurnRight = (ImageView)findViewById(R.id.turnright);
        mBtnTurnReturn = (ImageView)findViewById(R.id.turnreturn);

        mBtnForward.setOnTouchListener(myOnTouchListener);
        mBtnBackward.setOnTouchListener(myOnTouchListener);
        mBtnLeft.setOnTouchListener(myOnTouchListener);
        mBtnRight.setOnTouchListener(myOnTouchListener);
        
        mBtnTurnUp.setOnTouchListener(myOnTouchListener);
        mBtnTurnDown.setOnTouchListener(myOnTouchListener);
        // Return is a single click that sends one command, not a held repeat.
        mBtnTurnReturn.setOnClickListener(myOnClickListener);
        mBtnTurnLeft.setOnTouchListener(myOnTouchListener);
        mBtnTurnRight.setOnTouchListener(myOnTouchListener);
        
        mStartSpeechView = (TextView)findViewById(R.id.start_speech);
        mCancelSpeechView = (TextView)findViewById(R.id.cancel_speech);
        mStartSpeechView.setOnClickListener(myOnClickListener);
        mCancelSpeechView.setOnClickListener(myOnClickListener);
    }
    
    @Override
    public void onStart() {
        Log.d(TAG, "onStart ++");
        super.onStart();
        // Both flags start cleared each time the activity becomes visible.
        mVideoPaused = false;
        mAudioPaused = false;
    }
    
    @Override
    public void onResume() {
        Log.d(TAG, "onResume ++");
        super.onResume();
        // Checking the box fires MyOnCheckedChangeListener, which posts the start message again.
        if (mVideoPaused) {
            mEnableVideo.setChecked(true);
            mVideoPaused = false;
        }
        if (mAudioPaused) {
            mEnableAudio.setChecked(true);
            mAudioPaused = false;
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause ++");
        // Unchecking fires the check listener, which posts the stop message; the handler runs it
        // after onPause returns.
        if (mEnableVideo.isChecked()) {
            mVideoPaused = true;
            mEnableVideo.setChecked(false);
        }
        if (mEnableAudio.isChecked()) {
            mAudioPaused = true;
            mEnableAudio.setChecked(false);
        }
        super.onPause();    
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop ++");
        super.onStop();
        // Clearing the flags here means that after the activity is stopped, onResume does not
        // restart the streams; they restart only after a pause that ends without a stop.
        mVideoPaused = false;
        mAudioPaused = false;
    }

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy ++");
		super.onDestroy();

        // The session is dropped before the connections close, so later handler messages see null
        // and send nothing.
        mDataSession = null;

        // Both LAN and WAN data connections are closed, and ClientMainActivity's active session is
        // cleared to match.
        ClientInteractive.getInstance().stopLanDataConnection();
        ClientInteractive.getInstance().stopWanDataConnection();
        ClientMainActivity.setActiveDataSession(null);
        mIat.cancel();  
        mIat.destroy();  
	}

    /**
     * Back does not close the screen; a toast points to the on-screen back control, which calls
     * finish().
     */
    @Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed()");
        Toast.makeText(this, "请通过左上方按钮退出", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Handles single taps: leaving the screen, single movement commands, and starting or
	 * cancelling speech recognition.
	 */
	public class MyOnClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
    		case R.id.back_view:
    			finish();
    			break;
    		case R.id.forward:
    	        if (mDataSession != null) {
    				Packet p = new Packet(
    								Define.PACKET_TYPE_COMMAND_CMD, "tqmovef".getBytes());
    				Log.d(TAG, "send packet " + p.mLength + " bytes");
    				ClientInteractive.getInstance().sendData(mDataSession, p.toBytes());
    	        }
    			break;
    		case R.id.left:
    	        if (mDataSession != null) {
    				Packet p = new Packet(
    								Define.PACKET_TYPE_COMMAND_CMD, "tqmovel".getBytes());
    				ClientInteractive.getInstance().sendData(mDataSession, p.toBytes());
    	        }
    			break;
    		case R.id.right:
    	        if (mDataSession != null) {
    				Packet p = new Packet(
    								Define.PACKET_TYPE_COMMAND_CMD, "tqmover".getBytes());
    				ClientInteractive.getInstance().sendData(mDataSession, p.toBytes());
    	        }
    			break;
    		case R.id.backward:
    	        if (mDataSession != null) {
    				Packet p = new Packet(
    								Define.PACKET_TYPE_COMMAND_CMD, "tqmoveb".getBytes());
    				ClientInteractive.getInstance().sendData(mDataSession, p.toBytes());
    	        }
    			break;
    		case R.id.turnup:
    	        if (mDataSession != null) {
                    Packet p = new Packet(
                                    Define.PACKET_TYPE_COMMAND_CMD, "tqturnu".getBytes());
                    ClientInteractive.getInstance().sendData(mDataSession, p.toBytes());
    	        }
    			break;
    		case R.id.turnleft:
    	        if (mDataSession != null) {
                    Packet p = new Packet(
                                    Define.PACKET_TYPE_COMMAND_CMD, "tqturnl".getBytes());
                    ClientInteractive.getInstance().sendData(mDataSession, p.toBytes());
    	        }
    			break;
    		// Sends one return command per tap.
    		case R.id.turnreturn:
    	        if (mDataSession != null) {
                    Packet p = new Packet(
                                    Define.PACKET_TYPE_COMMAND_CMD, "tqturne".getBytes());
                    ClientInteractive.getInstance().sendData(mDataSession, p.toBytes());
    	        }
    			break;
    		case R.id.turnright:
    	        if (mDataSession != null) {
                    Packet p = new Packet(
                                    Define.PACKET_TYPE_COMMAND_CMD, "tqturnr".getBytes());
                    ClientInteractive.getInstance().sendData(mDataSession, p.toBytes());
    	        }
    			break;
    		case R.id.turndown:
    	        if (mDataSession != null) {
                    Packet p = new Packet(
                                    Define.PACKET_TYPE_COMMAND_CMD, "tqturnd".getBytes());
                    ClientInteractive.getInstance().sendData(mDataSession, p.toBytes());
    	        }
    			break;
    		// Works as a toggle. A second tap while recognizing only clears the flag and resets
    		// the label. A start counts as successful only when startListening returns 0.
    		case R.id.start_speech:
                if (bSpeechStarted) {
                    bSpeechStarted = false;
                    mViewHandler.sendEmptyMessage(MSG_SET_STOP_RECOGNIZING_UI);
                } else {
                    setIatParams();  
    	            // setIatParams above sets the language and audio path before each start.
    	            int ret = mIat.startListening(mRecognizerListener);  
    	            if (ret != 0) {
                        bSpeechStarted = false;
                        mViewHandler.sendEmptyMessage(MSG_SET_STOP_RECOGNIZING_UI);
    	            } else {
                        bSpeechStarted = true;
                        mViewHandler.sendEmptyMessage(MSG_SET_START_RECOGNIZING_UI);
    	            }
                }
    			break;
    		// Stops listening, then cancels, and resets the flag and label without waiting for a
    		// callback.
    		case R.id.cancel_speech:
                mIat.stopListening();
                mIat.cancel();
                bSpeechStarted = false;
                mViewHandler.sendEmptyMessage(MSG_SET_STOP_RECOGNIZING_UI);
                break;
    		default:
    			break;
    		}
		}
	}
	
	/**
	 * Passes checked state on as arg1 1 or 0 in a posted message, so stream work runs in
	 * mViewHandler rather than inside the check callback.
	 */
	public class MyOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			switch (buttonView.getId()) {
			case R.id.enable_video:
				mViewHandler.sendMessage(mViewHandler.obtainMessage(MSG_ENABLE_REMOTE_CAM,
				        isChecked ? 1 : 0, 0));
			    break;
			case R.id.video_sharp:
				mViewHandler.sendMessage(mViewHandler.obtainMessage(MSG_SET_REMOTE_CAM_SHARP, isChecked ? 1 : 0, 0));
                break;
			case R.id.enable_audio:
				mViewHandler.sendMessage(mViewHandler.obtainMessage(MSG_ENABLE_REMOTE_MIC, isChecked ? 1 : 0, 0));
                break;
    		default:
    			break;
			}
		}
		
	}
	
	/**
	 * Turns press-and-hold on the movement buttons into repeated commands. Each flag is true
	 * between its button's ACTION_DOWN and ACTION_UP, an ACTION_CANCEL counting as ACTION_UP;
	 * other actions are ignored.
	 */
	public class MyOnTouchListener implements View.OnTouchListener {

	    /**
	     * One hold flag per button. The handler below reads them to decide whether to send again
	     * and reschedule.
	     */
	    boolean bMoveForward = false;
	    boolean bMoveBackward = false;
	    boolean bMoveLeft = false;
	    boolean bMoveRight = false;
	    boolean bTurnUp = false;
	    boolean bTurnDown = false;
	    boolean bTurnLeft = false;
	    boolean bTurnRight = false;
	    
		@Override
		public boolean onTouch(View v, MotionEvent e) {
			// A cancelled touch never gets its ACTION_UP: it ends the hold as a release does.
			if (e.getAction() == MotionEvent.ACTION_CANCEL) {
				e.setAction(MotionEvent.ACTION_UP);
			}
			// Every button sets its flag and posts a message carrying the view id and the action;
			// only DOWN and UP are forwarded.
			switch (v.getId()) {
    		case R.id.forward:
                if (e.getAction() == MotionEvent.ACTION_DOWN
						|| e.getAction() == MotionEvent.ACTION_UP) {
	            	if (e.getAction() == MotionEvent.ACTION_DOWN) {
	                    bMoveForward = true;
	            	} else {
	            	    bMoveForward = false;
	            	}
					// The flag is set before the message is handled. If the finger lifts before
					// the DOWN message runs, the flag is already false, so only the stop packet is
					// sent.
					handler.sendMessage(handler.obtainMessage(v.getId(), e.getAction(), 0));
                }
				break;
    		case R.id.left:
                if (e.getAction() == MotionEvent.ACTION_DOWN
						|| e.getAction() == MotionEvent.ACTION_UP) {
	            	if (e.getAction() == MotionEvent.ACTION_DOWN) {
	                    bMoveLeft = true;
	            	} else {
	            	    bMoveLeft = false;
	            	}
					handler.sendMessage(handler.obtainMessage(v.getId(), e.getAction(), 0));
                }
				break;
    		case R.id.right:
                if (e.getAction() == MotionEvent.ACTION_DOWN
						|| e.getAction() == MotionEvent.ACTION_UP) {
	            	if (e.getAction() == MotionEvent.ACTION_DOWN) {
	                    bMoveRight = true;
	            	} else {
	            	    bMoveRight = false;
	            	}
					handler.sendMessage(handler.obtainMessage(v.getId(), e.getAction(), 0));
                }
				break;
    		case R.id.backward:
                if (e.getAction() == MotionEvent.ACTION_DOWN
						|| e.getAction() == MotionEvent.ACTION_UP) {
	            	if (e.getAction() == MotionEvent.ACTION_DOWN) {
	                    bMoveBackward = true;
	            	} else {
	            	    bMoveBackward = false;
	            	}
					handler.sendMessage(handler.obtainMessage(v.getId(), e.getAction(), 0));
                }
				break;
    		case R.id.turnup:
                if (e.getAction() == MotionEvent.ACTION_DOWN
						|| e.getAction() == MotionEvent.ACTION_UP) {
	            	if (e.getAction() == MotionEvent.ACTION_DOWN) {
	                    bTurnUp = true;
	            	} else {
	            	    bTurnUp = false;
	            	}
					handler.sendMessage(handler.obtainMessage(v.getId(), e.getAction(), 0));
                }
				break;
    		case R.id.turnleft:
                if (e.getAction() == MotionEvent.ACTION_DOWN
						|| e.getAction() == MotionEvent.ACTION_UP) {
	            	if (e.getAction() == MotionEvent.ACTION_DOWN) {
	                    bTurnLeft = true;
	            	} else {
	            	    bTurnLeft = false;
	            	}
					handler.sendMessage(handler.obtainMessage(v.getId(), e.getAction(), 0));
                }
				break;
    		case R.id.turnright:
                if (e.getAction() == MotionEvent.ACTION_DOWN
						|| e.getAction() == MotionEvent.ACTION_UP) {
	            	if (e.getAction() == MotionEvent.ACTION_DOWN) {
	                    bTurnRight = true;
	            	} else {
	            	    bTurnRight = false;
	            	}
					handler.sendMessage(handler.obtainMessage(v.getId(), e.getAction(), 0));
                }
				break;
    		case R.id.turndown:
                if (e.getAction() == MotionEvent.ACTION_DOWN
						|| e.getAction() == MotionEvent.ACTION_UP) {
	            	if (e.getAction() == MotionEvent.ACTION_DOWN) {
	                    bTurnDown = true;
	            	} else {
	            	    bTurnDown = false;
	            	}
					handler.sendMessage(handler.obtainMessage(v.getId(), e.getAction(), 0));
                }
				break;
    		default:
    			break;
    		}
			// Returns true for every event, so touch events on these views are consumed here.
			return true;
		}
		
		// Repeats the move/turn command while the button stays pressed and sends stop on release
		private Handler handler = new Handler(){
			public void handleMessage(Message msg)
			{
				// msg.what is the view id and arg1 is the touch action, as posted by onTouch or by
				// this handler's own reschedule.
				int id = msg.what;
				int action = msg.arg1;
				switch (id) {
	    		case R.id.forward:
					if (action == MotionEvent.ACTION_DOWN) {
	    		        if (bMoveForward && mDataSession != null) {
		    				Packet p = new Packet(
		    								Define.PACKET_TYPE_COMMAND_CMD, "tqmovef".getBytes());
		    				Log.d(TAG, "send packet " + p.mLength + " bytes");
		    				ClientInteractive.getInstance().sendData(mDataSession, p.toBytes());
	    		        }
	                    if (bMoveForward) {
	                        // Movement repeats every 250 ms while held: holding for one second
	                        // sends the command about four or five times, then the stop packet on
	                        // release.
	                        sendMessageDelayed(obtainMessage(id, action, 0), 250);
	                    }
	                } else if (action == MotionEvent.ACTION_UP) {
	    		        if (mDataSession != null) {
		    				Packet p = new Packet(
		    								Define.PACKET_TYPE_COMMAND_CMD, "tqmoves".getBytes());
		    				Log.d(TAG, "send packet " + p.mLength + " bytes");
		    				ClientInteractive.getInstance().sendData(mDataSession, p.toBytes());
	    		        }
	                }
	    			break;
	    		case R.id.left:
					if (action == MotionEvent.ACTION_DOWN) {
	    		        if (bMoveLeft && mDataSession != null) {
		    				Packet p = new Packet(
		    								Define.PACKET_TYPE_COMMAND_CMD, "tqmovel".getBytes());
		    				Log.d(TAG, "send packet " + p.mLength + " bytes");
		    				ClientInteractive.getInstance().sendData(mDataSession, p.toBytes());
	    		        }
	                    if (bMoveLeft) {
	                        sendMessageDelayed(obtainMessage(id, action, 0), 250);
	                    }
	                } else if (action == MotionEvent.ACTION_UP) {
                        if (mDataSession != null) {
		    				Packet p = new Packet(
		    								Define.PACKET_TYPE_COMMAND_CMD, "tqmoves".getBytes());
		    				Log.d(TAG, "send packet " + p.mLength + " bytes");
                            ClientInteractive.getInstance().sendData(mDataSession, p.toBytes());
                        }
	                }
	    			break;
	    		case R.id.right:
					if (action == MotionEvent.ACTION_DOWN) {
	    		        if (bMoveRight && mDataSession != null) {
		    				Packet p = new Packet(
		    								Define.PACKET_TYPE_COMMAND_CMD, "tqmover".getBytes());
		    				Log.d(TAG, "send packet " + p.mLength + " bytes");
		    				ClientInteractive.getInstance().sendData(mDataSession, p.toBytes());
	    		        }
	                    if (bMoveRight) {
	                        sendMessageDelayed(obtainMessage(id, action, 0), 250);
	                    }
	                } else if (action == MotionEvent.ACTION_UP) {
    		            if (mDataSession != null) {
		    				Packet p = new Packet(
		    								Define.PACKET_TYPE_COMMAND_CMD, "tqmoves".getBytes());
		    				Log.d(TAG, "send packet " + p.mLength + " bytes");
		    				ClientInteractive.getInstance().sendData(mDataSession, p.toBytes());
	    			    }
	                }
	    			break;
	    		case R.id.backward:
					if (action == MotionEvent.ACTION_DOWN) {
	    		        if (bMoveBackward && mDataSession != null) {
		    				Packet p = new Packet(
		    								Define.PACKET_TYPE_COMMAND_CMD, "tqmoveb".getBytes());
		    				Log.d(TAG, "send packet " + p.mLength + " bytes");
		    				ClientInteractive.getInstance().sendData(mDataSession, p.toBytes());
	    		        }
	                    if (bMoveBackward) {
	                        sendMessageDelayed(obtainMessage(id, action, 0), 250);
	                    }
	                } else if (action == MotionEvent.ACTION_UP) {
    		            if (mDataSession != null) {
		    				Packet p = new Packet(
		    								Define.PACKET_TYPE_COMMAND_CMD, "tqmoves".getBytes());
		    				Log.d(TAG, "send packet " + p.mLength + " bytes");
		    				ClientInteractive.getInstance().sendData(mDataSession, p.toBytes());
	    			    }
	                }
	    			break;
	    		case R.id.turnup:
					if (action == MotionEvent.ACTION_DOWN) {
	    		        if (bTurnUp && mDataSession != null) {
                            Packet p = new Packet(
                                    Define.PACKET_TYPE_COMMAND_CMD, "tqturnu".getBytes());
		    				Log.d(TAG, "send packet " + p.mLength + " bytes");
                            ClientInteractive.getInstance().sendData(mDataSession, p.toBytes());
	    		        }
                        if (bTurnUp) {
                            // Turns repeat every 50 ms, five times as often as moves, and all four
                            // turn buttons share one stop command on release.
                            sendMessageDelayed(obtainMessage(id, action, 0), 50);
                        }
	                } else if (action == MotionEvent.ACTION_UP) {
    		            if (mDataSession != null) {
                            Packet p = new Packet(
                                    Define.PACKET_TYPE_COMMAND_CMD, "tqturns".getBytes());
		    				Log.d(TAG, "send packet " + p.mLength + " bytes");
                            ClientInteractive.getInstance().sendData(mDataSession, p.toBytes());
                        }
	                }
	    			break;
	    		case R.id.turnleft:
					if (action == MotionEvent.ACTION_DOWN) {
	    		        if (bTurnLeft && mDataSession != null) {
    					    Packet p = new Packet(
	    								Define.PACKET_TYPE_COMMAND_CMD, "tqturnl".getBytes());
		    				Log.d(TAG, "send packet " + p.mLength + " bytes");
	    				    ClientInteractive.getInstance().sendData(mDataSession, p.toBytes());
	    		        }
                        if (bTurnLeft) {
                            sendMessageDelayed(obtainMessage(id, action, 0), 50);
                        }
	                } else if (action == MotionEvent.ACTION_UP) {
    		            if (mDataSession != null) {
    					    Packet p = new Packet(
	    								Define.PACKET_TYPE_COMMAND_CMD, "tqturns".getBytes());
		    				Log.d(TAG, "send packet " + p.mLength + " bytes");
	    				    ClientInteractive.getInstance().sendData(mDataSession, p.toBytes());
    		            }
	                }
	    			break;
	    		case R.id.turnright:
					if (action == MotionEvent.ACTION_DOWN) {
	    		        if (bTurnRight && mDataSession != null) {
    					    Packet p = new Packet(
	    								Define.PACKET_TYPE_COMMAND_CMD, "tqturnr".getBytes());
		    				Log.d(TAG, "send packet " + p.mLength + " bytes");
	    				    ClientInteractive.getInstance().sendData(mDataSession, p.toBytes());
	    		        }
                        if (bTurnRight) {
                            sendMessageDelayed(obtainMessage(id, action, 0), 50);
                        }
	                } else if (action == MotionEvent.ACTION_UP) {
		                if (mDataSession != null) {
    					    Packet p = new Packet(
	    								Define.PACKET_TYPE_COMMAND_CMD, "tqturns".getBytes());
		    				Log.d(TAG, "send packet " + p.mLength + " bytes");
	    				    ClientInteractive.getInstance().sendData(mDataSession, p.toBytes());
		                }
	                }
	    			break;
	    		case R.id.turndown:
					if (action == MotionEvent.ACTION_DOWN) {
	    		        if (bTurnDown && mDataSession != null) {
    					    Packet p = new Packet(
	    								Define.PACKET_TYPE_COMMAND_CMD, "tqturnd".getBytes());
		    				Log.d(TAG, "send packet " + p.mLength + " bytes");
	    				    ClientInteractive.getInstance().sendData(mDataSession, p.toBytes());
	    		        }
                        if (bTurnDown) {
                            sendMessageDelayed(obtainMessage(id, action, 0), 50);
                        }
	                } else if (action == MotionEvent.ACTION_UP) {
    		            if (mDataSession != null) {
    					    Packet p = new Packet(
	    								Define.PACKET_TYPE_COMMAND_CMD, "tqturns".getBytes());
		    				Log.d(TAG, "send packet " + p.mLength + " bytes");
	    				    ClientInteractive.getInstance().sendData(mDataSession, p.toBytes());
    		            }
	                }
	    			break;
	    		default:
	    			break;
	    		}
			}
		};
	}
}
