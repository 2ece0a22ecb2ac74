/*
 * Abstract base for the remote data side. Subclasses supply login, heartbeat and the WAN and LAN
 * connection lifecycle. This class runs a periodic heartbeat timer and turns raw packet bytes from
 * a receiver into calls on overridable process hooks. It also wraps outgoing payloads into packet
 * bytes before handing them to a DataSession. The two enable flags are set by callers and read by
 * the dispatch path on every streaming packet, and the default hooks only log and return 0.
 */
package com.jalnovio.t100.remote;

import android.util.Log;

import com.jalnovio.t100.remote.packet.Define;
import com.jalnovio.t100.remote.packet.Packet;
import com.jalnovio.t100.remote.packet.PacketBytes;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Base for the remote data side. Parsed packets are routed by main type: the streaming types
 * CAMERADATA and AUDIODATA are handled on the calling thread, and all other types on a new thread
 * per packet.
 */
public abstract class Interactive implements IDataProcessor {

    public static final String TAG = "DataInteractive";

    /**
     * These prefixes and connection codes are declared for callers; nothing in this class reads
     * them.
     */
    public static final String DEVICE_ID_PREFIX_WAN = "WAN:";
    public static final String DEVICE_ID_PREFIX_LAN = "LAN:";
    public static final int DATA_CONNECTION_IOTC = 0x01;
    public static final int DATA_CONNECTION_LAN = 0x02;
    private byte mType = 0x00;

    public abstract int login(String deviceid, String permanentid, String user, String password);

    public abstract int heartbeat();

    public abstract void unlogin();

    public abstract boolean isLogined();

    public abstract DataConnection getWanDataConnection();

    public abstract boolean openWanDataConnection();

    public abstract boolean isWanDataStarted();

    public abstract int startWanDataConnection(String ascii_mpass);

    public abstract void stopWanDataConnection();

    public abstract void closeWanDataConnection();

    public abstract DataConnection getLanDataConnection();

    public abstract boolean openLanDataConnection();

    public abstract boolean isLanDataStarted();

    public abstract int startLanDataConnection(String liid);

    public abstract void stopLanDataConnection();

    public abstract void closeLanDataConnection();

    public abstract int getEndType();

    public String mMainService = "http://remote-service.example";

    /**
     * Hook called on the Timer thread after every beat, not on the thread that started
     * heartbeating; the default does nothing, so subclasses override it to react to failed beats.
     */
    public void checkHeartbeatResult(boolean heartbeat_ok) {
    }

    private Timer mHeartBeatTimer = null;

    /**
     * Each call with true cancels the Timer of an earlier call and creates a new one. The first beat
     * fires after 30 s, then every 30 s. Calling with false cancels and drops the timer. Always
     * returns true.
     */
    public synchronized boolean startHeartBeating(boolean start) {
        if (start) {
            if (mHeartBeatTimer != null) {
                mHeartBeatTimer.cancel();
            }
            mHeartBeatTimer = new Timer();
            mHeartBeatTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // When the session is not logged in, no heartbeat is sent and r keeps
                    // Account.ERROR_UNKNOWN, so the check below decides the reported result from
                    // that constant alone.
                    int r = Account.ERROR_UNKNOWN;
                    if (isLogined()) {
                        r = heartbeat();
                    }
                    // A non-negative heartbeat() result counts as a good beat and a negative one
                    // as a failed beat.
                    if (r >= 0) {
                        checkHeartbeatResult(true);
                    } else {
                        checkHeartbeatResult(false);
                    }
                }
            }, 30*1000, 30*1000);
        } else {
            if (mHeartBeatTimer != null) {
                mHeartBeatTimer.cancel();
                mHeartBeatTimer = null;
            }
        }

        return true;
    }

    /**
     * When a flag is false, matching streaming packets are still parsed, then dropped with only
     * their length logged.
     */
    public boolean mEnableCamVideoData = true;
    public boolean mEnableMicAudioData = true;

    public void enableCamVideoData(boolean enable) {
        mEnableCamVideoData = enable;
    }

    public void enableMicAudioData(boolean enable) {
        mEnableMicAudioData = enable;
    }

    @Override
    public boolean processPacketBytes(final byte[] pListData, final DataSession ds) {

        Packet p = PacketBytes.parsePacket(pListData);
        if (p != null) {
            // The main type picks the route here, and the sub type is split off separately for the
            // non-streaming handlers below.
            byte main_type = Define.getMainType(p.mType);
            Log.d(TAG, "processPacketBytes: type " + p.mType + ", main_type " + main_type + ", length " + p.mLength);
            if (main_type == Define.PACKET_MAIN_TYPE_CAMERADATA) {
                if (mEnableCamVideoData) {
                    processCameraData(p.mLength, p.mData, ds);
                } else {
                    Log.d(TAG, "processPacketBytes: cam video discard " + p.mLength + " bytes");
                }
            }
            else if (main_type == Define.PACKET_MAIN_TYPE_AUDIODATA) {
                if (mEnableMicAudioData) {
                    processAudioData(p.mLength, p.mData, ds);
                } else {
                    Log.d(TAG, "processPacketBytes: mic audio discard " + p.mLength + " bytes");
                }
            }
            else {
                // Non-streaming packets are handled off the receive thread, as parsed here:
                // pListData is the receiver's buffer, which the next packet overwrites
                new Thread() {
                    @Override
                    public void run() {
                        if (p != null) {
                            Log.d(TAG, "processPacketBytes: type " + p.mType + " length " + p.mLength);
                            // Only main types COMMAND, CAMERA, AUDIO and CONTROL reach a handler.
                            // Any other type is dropped silently.
                            switch (Define.getMainType(p.mType)) {
                                case Define.PACKET_MAIN_TYPE_COMMAND:
                                    processCommand(Define.getSubType(p.mType), p.mData, ds);
                                    break;
                                case Define.PACKET_MAIN_TYPE_CAMERA:
                                    processCamera(Define.getSubType(p.mType), p.mData, ds);
                                    break;
                                case Define.PACKET_MAIN_TYPE_AUDIO:
                                    processAudio(Define.getSubType(p.mType), p.mData, ds);
                                    break;
                                case Define.PACKET_MAIN_TYPE_CONTROL:
                                    processControl(Define.getSubType(p.mType), p.mData, ds);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }.start();
            }
        }
        return true;
    }

    @Override
    public void clearDataSession(DataSession ds) {
        Log.d(TAG, "clearDataSession");
    }

    /**
     * Expects bytes that are already packed and returns whatever ds.sendMainData returns; ds must
     * not be null.
     */
    public int sendData(DataSession ds, byte[] unpackdata) {
        return ds.sendMainData(unpackdata);
    }

    /**
     * Sends with a null from_id.
     */
    public int sendUnpackData(DataSession ds, int type, byte[] data) {
        return sendUnpackData(ds, null, type, data);
    }
    /**
     * The payload is wrapped by PacketBytes.buildPacketBytes with the given type and sender id,
     * and the packed bytes are then sent through sendData, so a subclass that overrides sendData
     * also changes this path.
     */
    public int sendUnpackData(DataSession ds, byte[] from_id, int type, byte[] data) {
        return sendData(ds, PacketBytes.buildPacketBytes(from_id, type, data));
    }

    /**
     * The default handlers below only log and return 0, and processPacketBytes ignores their
     * return values.
     */
    public int processControl(byte sub_type, byte[] data, DataSession ds) {
        Log.d(TAG, "processControl");
        return 0;
    }

    public int processCommand(byte sub_type, byte[] data, DataSession ds) {
        Log.d(TAG, "processCommand");
        return 0;
    }

    public int processCamera(byte sub_cmd, byte[] data, DataSession ds) {
        Log.d(TAG, "processCamera");
        return 0;
    }

    public int processAudio(byte sub_cmd, byte[] data, DataSession ds) {
        Log.d(TAG, "processAudio");
        return 0;
    }

    public int processCameraData(int length, byte[] data, DataSession ds) {
        Log.d(TAG, "processCameraData");
        return 0;
    }

    public int processAudioData(int length, byte[] data, DataSession ds) {
        Log.d(TAG, "processAudioData");
        return 0;
    }

    /**
     * Decodes the bytes with the platform default charset and splits them on the regex exp. The
     * result always has length i: extra pieces are dropped and missing slots stay null. For
     * example, "a,b" split on "," with i=3 gives ["a", "b", null].
     */
    private String[] splitData(byte[] by, String exp, int i) {
        String s = new String(by);
        String s_split[] = s.split(exp);
        String ss[] = new String[i];
        for (int m = 0; m < ss.length && m < s_split.length; m++) {
            ss[m] = s_split[m];
        }
        return ss;
    }
}
