/*
 * Stand-in for the robot device: answers the LAN scan (UDP getinfo on 8184), serves TCP 8183 with
 * the project's LanDeviceDataConnection and IOTC with its IOTCDeviceDataConnection under the custom
 * id, logs in to the account server with Account.dlogin (heartbeats, dunlogin on stop), and hands
 * every packet to a robot processor (an Interactive) that records the commands, answers getinfo,
 * streams a test pattern encoded by Debian's ffmpeg through RemoteCamRecorder and the microphone
 * through RemoteMicRecorder, each with a DataDispatcher to the session.
 */
package stubs;

import android.util.Log;

import com.jalnovio.t100.remote.Account;
import com.jalnovio.t100.remote.DataConnection;
import com.jalnovio.t100.remote.DataDispatcher;
import com.jalnovio.t100.remote.DataSession;
import com.jalnovio.t100.remote.EasyThread;
import com.jalnovio.t100.remote.Interactive;
import com.jalnovio.t100.remote.RemoteCamRecorder;
import com.jalnovio.t100.remote.RemoteMicRecorder;
import com.jalnovio.t100.remote.RemoteParameter;
import com.jalnovio.t100.remote.iotc.IOTCDeviceDataConnection;
import com.jalnovio.t100.remote.lan.LanDeviceDataConnection;
import com.jalnovio.t100.remote.lan.ScanLanDeviceUdpBroadcast;
import com.jalnovio.t100.remote.packet.Define;
import com.jalnovio.t100.remote.packet.Packet;
import com.jalnovio.t100.remote.packet.PacketBytes;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class Robot {
    public static final String TAG = "Robot";

    /**
     * The robot's address on the loopback "LAN", unless another is given. Its ports are bound to
     * its address only, as a robot has one address on its network: a scan of the other 127.x
     * addresses finds nothing.
     */
    public static final String ADDRESS = "127.0.0.1";

    /** The answer type of a command: a command packet from the device to the client. */
    public static final int PACKET_TYPE_COMMAND_ANSWER = Define.buildType(Define.PACKET_MAIN_TYPE_COMMAND,
            Define.PACKET_SUB_TYPE_COMMAND_CMD, Define.DEVICE, Define.CLIENT);

    /** The test pattern clip, looped while streaming. */
    private static final int CLIP_FRAMES = 30;

    public final String devId;
    public final String devId2;
    public final String devName;
    /** The IOTC uid, at most 20 characters (Account leaves such ids undecoded). */
    public final String customId;
    public final String address;

    private final List<String> mCommands = Collections.synchronizedList(new ArrayList<String>());
    private final Processor mProcessor = new Processor();
    private DatagramSocket mUdpSocket;

    public Robot(String devId, String devId2, String devName, String customId) {
        this(devId, devId2, devName, customId, ADDRESS);
    }

    public Robot(String devId, String devId2, String devName, String customId, String address) {
        this.devId = devId;
        this.devId2 = devId2;
        this.devName = devName;
        this.customId = customId;
        this.address = address;
    }

    public void start() {
        startLan();
        startWan();
    }

    public synchronized void stop() {
        mProcessor.unlogin();
        mProcessor.closeWanDataConnection();
        mProcessor.closeLanDataConnection();
        if (mUdpSocket != null) {
            mUdpSocket.close();
            mUdpSocket = null;
        }
    }

    /**
     * UDP 8184 answers getinfo, TCP 8183 takes the app's sessions. Only one robot per JVM can own
     * these ports.
     */
    public synchronized void startLan() {
        if (mProcessor.openLanDataConnection()) {
            mProcessor.startLanDataConnection(null);
        }
        if (mUdpSocket == null) {
            try {
                mUdpSocket = new DatagramSocket(new InetSocketAddress(address, ScanLanDeviceUdpBroadcast.SCAN_PORT));
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            final DatagramSocket s = mUdpSocket;
            Thread t = new Thread("robot-udp-" + devId) {
                @Override
                public void run() {
                    answerScans(s);
                }
            };
            t.setDaemon(true);
            t.start();
        }
    }

    /**
     * IOTC under the custom id, and the account server: dlogin, a heartbeat every 30 s.
     */
    public synchronized void startWan() {
        if (mProcessor.openWanDataConnection()) {
            // The IOTC stand-in keeps one device per thread group: the device connection's login,
            // listen and session threads are made in a group of this robot's own.
            Thread t = new Thread(new ThreadGroup("robot-" + devId), () -> mProcessor.startWanDataConnection(customId),
                    "robot-wan-" + devId);
            t.start();
            try {
                t.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (!mProcessor.isLogined() && mProcessor.login(devId, customId, null, null) >= 0) {
            mProcessor.startHeartBeating(true);
        }
    }

    /** The commands received so far, in order; "closed" where a session ended. */
    public List<String> commands() {
        synchronized (mCommands) {
            return new ArrayList<String>(mCommands);
        }
    }

    public int agreeBindMainUser(String user) {
        return Account.agreeBindMainUser(devId, user);
    }

    public int disagreeBindMainUser(String user) {
        return Account.disagreeBindMainUser(devId, user);
    }

    private String getInfo() {
        return "app_name=com.jalnovio.device,dev_id=" + devId + ",dev_id2=" + devId2 + ",dev_name=" + devName;
    }

    private static boolean isGetInfo(byte[] data) {
        return data != null && "getinfo".equals(new String(data).split(",")[0]);
    }

    private void record(String command) {
        mCommands.add(command);
        System.out.println("robot " + devId + ": " + command);
    }

    private void answerScans(DatagramSocket s) {
        byte[] buf = new byte[1024];
        while (!s.isClosed()) {
            try {
                DatagramPacket dp = new DatagramPacket(buf, buf.length);
                s.receive(dp);
                byte[] bytes = new byte[dp.getLength()];
                System.arraycopy(buf, 0, bytes, 0, bytes.length);
                Packet p = PacketBytes.parsePacket(bytes);
                if (p != null && Define.getMainType(p.mType) == Define.PACKET_MAIN_TYPE_COMMAND && isGetInfo(p.mData)) {
                    Log.d(TAG, devId + ": udp " + new String(p.mData) + " from " + dp.getSocketAddress());
                    byte[] answer = new Packet(PACKET_TYPE_COMMAND_ANSWER, getInfo().getBytes()).toBytes();
                    s.send(new DatagramPacket(answer, answer.length, dp.getSocketAddress()));
                }
            } catch (IOException e) {
                if (!s.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs ffmpeg for a clip of the test pattern and splits its elementary stream into frames: H.263
     * at picture start codes, MPEG-4 part 2 at VOP start codes, each VOP keeping the headers
     * (VOS, VOL, GOV) written in front of it.
     */
    static ArrayList<byte[]> encodeClip(int width, int height, String codec, int fps) {
        ArrayList<byte[]> frames = new ArrayList<byte[]>();
        String format = "h263".equals(codec) ? "h263" : "mpeg4".equals(codec) ? "m4v" : null;
        if (format == null || width <= 0 || height <= 0 || fps <= 0) {
            Log.d(TAG, "encodeClip: no encoder for " + width + "x" + height + " " + codec + " " + fps);
            return frames;
        }
        byte[] es;
        try {
            Process proc = new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-f", "lavfi",
                    "-i", "testsrc=size=" + width + "x" + height + ":rate=" + fps,
                    "-frames:v", String.valueOf(CLIP_FRAMES), "-c:v", codec, "-f", format, "-")
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            try (InputStream ins = proc.getInputStream()) {
                es = ins.readAllBytes();
            }
            if (proc.waitFor() != 0) {
                return frames;
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            return frames;
        }

        boolean mpeg4 = format.equals("m4v");
        int start = 0;
        int last = -1;
        for (int i = 0; i + 3 < es.length; i++) {
            if (es[i] != 0 || es[i + 1] != 0) {
                continue;
            }
            boolean cut;
            if (mpeg4) {
                if (es[i + 2] != 1) {
                    continue;
                }
                int code = es[i + 3] & 0xFF;
                // a frame starts at the first header of a group, or at a VOP right after a VOP
                cut = (code == 0xB0 || (code == 0xB6 && last == 0xB6));
                last = code;
            } else {
                cut = (es[i + 2] & 0xFC) == 0x80;
            }
            if (cut && i > start) {
                frames.add(Arrays.copyOfRange(es, start, i));
                start = i;
            }
        }
        if (start < es.length) {
            frames.add(Arrays.copyOfRange(es, start, es.length));
        }
        Log.d(TAG, "encodeClip: " + codec + " " + width + "x" + height + ": " + frames.size() + " frames, " + es.length + " bytes");
        return frames;
    }

    /**
     * Puts one frame of the clip into RemoteCamRecorder every 1000 / fps ms, looping the clip.
     */
    private static class CameraThread extends EasyThread {
        private final String mSize;
        private final String mCodec;
        private final int mFps;
        private ArrayList<byte[]> mFrames;
        private int mNext = 0;

        CameraThread(String size, String codec, int fps) {
            super(1000 / fps);
            mSize = size;
            mCodec = codec;
            mFps = fps;
        }

        @Override
        public void handler() {
            if (mFrames == null) {
                mFrames = encodeClip(RemoteParameter.getVideoSizeWidth(mSize),
                        RemoteParameter.getVideoSizeHeight(mSize), mCodec, mFps);
            }
            if (mFrames.isEmpty() || isStopping()) {
                stopRunning();
                return;
            }
            byte[] frame = mFrames.get(mNext);
            mNext = (mNext + 1) % mFrames.size();
            RemoteCamRecorder.getInstance().produceFrame(frame, frame.length);
        }
    }

    /**
     * The robot's processor. Packets are handled on the session's receive thread, in the order
     * they came (the base class would hand each to a thread of its own).
     */
    private class Processor extends Interactive {
        private LanDeviceDataConnection mLan;
        private IOTCDeviceDataConnection mWan;
        private boolean mLanStarted = false;
        private boolean mWanStarted = false;
        private boolean mLogined = false;

        private final Map<DataSession, Boolean> mClosed = Collections.synchronizedMap(new IdentityHashMap<DataSession, Boolean>());
        private DataDispatcher mCamDispatcher;
        private DataSession mCamSession;
        private CameraThread mCamera;
        private DataDispatcher mMicDispatcher;
        private DataSession mMicSession;

        @Override
        public boolean processPacketBytes(byte[] bytes, DataSession ds) {
            Packet p = PacketBytes.parsePacket(bytes);
            if (p == null) {
                return true;
            }
            byte sub = Define.getSubType(p.mType);
            String text = p.mData == null ? "" : new String(p.mData);
            switch (Define.getMainType(p.mType)) {
                case Define.PACKET_MAIN_TYPE_COMMAND:
                    if (sub == Define.PACKET_SUB_TYPE_COMMAND_PCM) {
                        record("pcm " + p.mLength + " bytes");
                    } else if (sub == Define.PACKET_SUB_TYPE_COMMAND_SPEEX) {
                        record("speex " + p.mLength + " bytes");
                    } else {
                        record(text);
                    }
                    processCommand(sub, p.mData, ds);
                    break;
                case Define.PACKET_MAIN_TYPE_CAMERA:
                    record("camera " + text);
                    processCamera(sub, p.mData, ds);
                    break;
                case Define.PACKET_MAIN_TYPE_AUDIO:
                    record("audio " + text);
                    processAudio(sub, p.mData, ds);
                    break;
                default:
                    record(String.format("packet %08x %d bytes", p.mType, p.mLength));
                    break;
            }
            return true;
        }

        @Override
        public void clearDataSession(DataSession ds) {
            if (mClosed.put(ds, Boolean.TRUE) == null) {
                record("closed");
            }
            synchronized (this) {
                if (ds == mCamSession) {
                    stopCamera();
                }
                if (ds == mMicSession) {
                    stopMic();
                }
            }
        }

        @Override
        public int processCommand(byte sub_type, byte[] data, DataSession ds) {
            if (sub_type == Define.PACKET_SUB_TYPE_COMMAND_CMD && isGetInfo(data)) {
                return sendUnpackData(ds, PACKET_TYPE_COMMAND_ANSWER, getInfo().getBytes());
            }
            return 0;
        }

        /**
         * The sends happen outside the lock: a session that fails its sends clears itself, from
         * the sending thread, into clearDataSession.
         */
        @Override
        public int processCamera(byte sub_cmd, byte[] data, DataSession ds) {
            String[] f = (data == null ? "" : new String(data)).split(",");
            if (!f[0].equals("stop") && !(f[0].equals("start") && f.length >= 4)) {
                return 0;
            }
            synchronized (this) {
                stopCamera();
            }
            if (f[0].equals("start")) {
                int fps;
                try {
                    fps = Integer.parseInt(f[3]);
                } catch (NumberFormatException e) {
                    return -1;
                }
                sendUnpackData(ds, Define.PACKET_TYPE_CAMERA_RET_PARAM,
                        ("retparam," + f[1] + "," + f[2] + "," + f[3]).getBytes());
                if (fps <= 0) {
                    return -1;
                }
                synchronized (this) {
                    RemoteCamRecorder.createInstance();
                    if (mCamDispatcher == null) {
                        mCamDispatcher = new DataDispatcher(RemoteCamRecorder.getInstance());
                    }
                    mCamSession = ds;
                    mCamDispatcher.start(ds);
                    mCamera = new CameraThread(f[1], f[2], fps);
                    mCamera.startRunning();
                }
            }
            return 0;
        }

        @Override
        public synchronized int processAudio(byte sub_cmd, byte[] data, DataSession ds) {
            String[] f = (data == null ? "" : new String(data)).split(",");
            if (f[0].equals("start") && f.length >= 3 && f[1].equals("speex")) {
                stopMic();
                RemoteMicRecorder.createInstance();
                RemoteMicRecorder mic = RemoteMicRecorder.getInstance();
                try {
                    mic.setSpeexEncodeQuality(Integer.parseInt(f[2]));
                } catch (NumberFormatException e) {
                    return -1;
                }
                if (mMicDispatcher == null) {
                    mMicDispatcher = new DataDispatcher(mic);
                }
                mMicSession = ds;
                mMicDispatcher.start(ds);
                mic.start();
            } else if (f[0].equals("stop")) {
                stopMic();
            }
            return 0;
        }

        private void stopCamera() {
            if (mCamera != null) {
                mCamera.stopRunning();
                mCamera.interrupt();
                try {
                    mCamera.join(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mCamera = null;
            }
            if (mCamSession != null) {
                mCamDispatcher.stop(mCamSession);
                mCamSession = null;
                // frames of this stream must not reach the next one
                RemoteCamRecorder.getInstance().resetIndex();
            }
        }

        private void stopMic() {
            if (mMicSession != null) {
                RemoteMicRecorder.getInstance().stop();
                mMicDispatcher.stop(mMicSession);
                mMicSession = null;
            }
        }

        /** permanentid: the custom id; the robot gives no push channel (user, password unused). */
        @Override
        public int login(String deviceid, String permanentid, String user, String password) {
            int ret = Account.dlogin(deviceid, permanentid, null, null);
            mLogined = ret >= 0;
            Log.d(TAG, devId + ": dlogin " + ret);
            return ret;
        }

        @Override
        public int heartbeat() {
            return Account.dheartbeat(devId);
        }

        @Override
        public void unlogin() {
            startHeartBeating(false);
            if (mLogined) {
                Account.dunlogin(devId);
                mLogined = false;
            }
        }

        @Override
        public boolean isLogined() {
            return mLogined;
        }

        @Override
        public DataConnection getWanDataConnection() {
            return mWan;
        }

        @Override
        public boolean openWanDataConnection() {
            if (mWan == null) {
                mWan = new IOTCDeviceDataConnection(this);
                if (mWan.init() != 0) {
                    mWan = null;
                    return false;
                }
            }
            return true;
        }

        @Override
        public boolean isWanDataStarted() {
            return mWanStarted;
        }

        @Override
        public int startWanDataConnection(String uid) {
            int ret = mWan == null ? -1 : mWan.start(uid);
            mWanStarted = ret >= 0;
            return ret;
        }

        @Override
        public void stopWanDataConnection() {
            if (mWan != null) {
                mWan.stop(null);
            }
            mWanStarted = false;
        }

        @Override
        public void closeWanDataConnection() {
            if (mWan != null) {
                mWan.stop(null);
                mWan.deinit();
                mWan = null;
            }
            mWanStarted = false;
        }

        @Override
        public DataConnection getLanDataConnection() {
            return mLan;
        }

        /**
         * The server socket is bound here, on the robot's address only, in place of init(), which
         * binds every address of the machine (each 127.x address would then answer a TCP scan).
         */
        @Override
        public boolean openLanDataConnection() {
            if (mLan == null) {
                LanDeviceDataConnection lan = new LanDeviceDataConnection(this);
                try {
                    ServerSocket ss = new ServerSocket();
                    ss.setReuseAddress(true);
                    ss.bind(new InetSocketAddress(address, lan.mLanPort), LanDeviceDataConnection.LAN_CONNECTION_COUNT);
                    lan.mLanServerSocket = ss;
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
                mLan = lan;
            }
            return true;
        }

        @Override
        public boolean isLanDataStarted() {
            return mLanStarted;
        }

        @Override
        public int startLanDataConnection(String liid) {
            int ret = mLan == null ? -1 : mLan.start(liid);
            mLanStarted = ret >= 0;
            return ret;
        }

        @Override
        public void stopLanDataConnection() {
            if (mLan != null) {
                mLan.stop(null);
            }
            mLanStarted = false;
        }

        @Override
        public void closeLanDataConnection() {
            if (mLan != null) {
                mLan.deinit();
                mLan = null;
            }
            mLanStarted = false;
        }

        @Override
        public int getEndType() {
            return Define.DEVICE;
        }
    }
}
