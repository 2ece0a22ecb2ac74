package com.tutk.IOTC;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Stand-in for the IOTC P2P SDK (com.tutk.IOTC.IOTCAPIs), written from its callers in
 * remote/iotc: an in-process relay. The app (client) and the robot stand-in (device) run in one
 * process, so both sides call IOTC_Initialize / IOTC_DeInitialize; they are counted, and only the
 * last IOTC_DeInitialize drops the relay's state. The server arguments of IOTC_Initialize are
 * ignored: nothing is contacted.
 *
 * A device is the uid that IOTC_Device_Login registered from a thread group; IOTC_Listen waits for
 * a client of the device logged in from its own thread group (the login and listen threads of one
 * device connection are made by the same thread, so they share it). One device per thread group,
 * as the real SDK has one per process: to run several robots, start each one's device connection
 * from a thread of its own ThreadGroup.
 *
 * Each session has two ends, each with its own sid. Bytes written to one end are read from the
 * other, in a separate queue per channel and direction.
 *
 * Return codes (this stand-in's choice; the callers act only on -22, -23 and -14):
 *   0   IOTC_ER_NoERROR
 *   -12 not initialized
 *   -13 time-out (nothing read, no client, no listener)
 *   -14 unknown sid (never opened, or closed by this end)
 *   -18 IOTC_Listen ended by IOTC_Listen_Exit or an interrupt
 *   -22 the other end closed the session (after its queued bytes were read)
 *   (no -23, the other end gone without closing: both ends live in this process, and each is
 *   closed by IOTC_Session_Close or dropped by the last IOTC_DeInitialize, which leaves no peer)
 *   -46 bad argument
 *   -90 no device logged in with that uid
 */
public class IOTCAPIs {
    private static final String TAG = "IOTCAPIs";

    public static final int IOTC_ER_NoERROR = 0;

    private static final int ER_NOT_INITIALIZED = -12;
    private static final int ER_TIMEOUT = -13;
    private static final int ER_INVALID_SID = -14;
    private static final int ER_LISTEN_EXIT = -18;
    private static final int ER_REMOTE_CLOSED = -22;
    private static final int ER_INVALID_ARG = -46;
    private static final int ER_DEVICE_OFFLINE = -90;

    /** How long IOTC_Connect_ByUID waits for the device's IOTC_Listen to take the client. */
    private static final int CONNECT_TIMEOUT_MS = 5000;
    /** St_SInfo.Mode of every session: relayed in this process. */
    private static final int MODE_RELAY = 1;

    private static final Object LOCK = new Object();

    private static int sInitCount = 0;
    private static int sNextSid = 0;
    private static int sListenExits = 0;
    private static HashMap<Integer, End> sEnds = new HashMap<Integer, End>();
    private static HashMap<ThreadGroup, String> sDevices = new HashMap<ThreadGroup, String>();
    private static ArrayList<Pending> sPending = new ArrayList<Pending>();

    /** One end of a session: what the other end wrote to it, per channel. */
    private static class End {
        int sid;
        End peer;
        boolean closed;
        HashMap<Integer, ByteQueue> in = new HashMap<Integer, ByteQueue>();

        End(int sid) {
            this.sid = sid;
        }

        ByteQueue queue(int channel) {
            ByteQueue q = in.get(channel);
            if (q == null) {
                q = new ByteQueue();
                in.put(channel, q);
            }
            return q;
        }
    }

    private static class ByteQueue {
        ArrayDeque<byte[]> chunks = new ArrayDeque<byte[]>();
        int headPos = 0;

        boolean isEmpty() {
            return chunks.isEmpty();
        }

        void add(byte[] bytes) {
            chunks.addLast(bytes);
        }

        /** Moves up to max bytes into buf, across chunks, and returns the count. */
        int read(byte[] buf, int max) {
            int n = 0;
            while (n < max && !chunks.isEmpty()) {
                byte[] head = chunks.peekFirst();
                int len = Math.min(max - n, head.length - headPos);
                System.arraycopy(head, headPos, buf, n, len);
                n += len;
                headPos += len;
                if (headPos == head.length) {
                    chunks.removeFirst();
                    headPos = 0;
                }
            }
            return n;
        }
    }

    /** A client waiting in IOTC_Connect_ByUID; sid is its end once a listener took it. */
    private static class Pending {
        String uid;
        int sid = -1;

        Pending(String uid) {
            this.uid = uid;
        }
    }

    /**
     * udpPort is not read either, whereas the real call binds the SDK's UDP socket to that port.
     */
    public static int IOTC_Initialize(int udpPort, String server1, String server2, String server3, String server4) {
        synchronized (LOCK) {
            sInitCount++;
            Log.d(TAG, "IOTC_Initialize: users " + sInitCount);
            return IOTC_ER_NoERROR;
        }
    }

    public static int IOTC_DeInitialize() {
        synchronized (LOCK) {
            if (sInitCount == 0) {
                return ER_NOT_INITIALIZED;
            }
            sInitCount--;
            Log.d(TAG, "IOTC_DeInitialize: users " + sInitCount);
            if (sInitCount == 0) {
                for (End e : sEnds.values()) {
                    e.closed = true;
                }
                sEnds.clear();
                sDevices.clear();
                sPending.clear();
                LOCK.notifyAll();
            }
            return IOTC_ER_NoERROR;
        }
    }

    public static int IOTC_Device_Login(String uid, String name, String password) {
        synchronized (LOCK) {
            if (sInitCount == 0) {
                return ER_NOT_INITIALIZED;
            }
            if (uid == null) {
                return ER_INVALID_ARG;
            }
            sDevices.values().remove(uid);
            sDevices.put(Thread.currentThread().getThreadGroup(), uid);
            Log.d(TAG, "IOTC_Device_Login: " + uid);
            LOCK.notifyAll();
            return IOTC_ER_NoERROR;
        }
    }

    /**
     * Waits up to timeoutMs for a client of the device logged in from this thread group, and
     * returns the device's sid of the new session.
     */
    public static int IOTC_Listen(int timeoutMs) {
        synchronized (LOCK) {
            ThreadGroup group = Thread.currentThread().getThreadGroup();
            int exits = sListenExits;
            long deadline = System.currentTimeMillis() + timeoutMs;

            while (true) {
                if (sInitCount == 0) {
                    return ER_NOT_INITIALIZED;
                }
                if (sListenExits != exits) {
                    return ER_LISTEN_EXIT;
                }
                String uid = sDevices.get(group);
                if (uid != null) {
                    Iterator<Pending> iter = sPending.iterator();
                    while (iter.hasNext()) {
                        Pending p = iter.next();
                        if (p.uid.equals(uid)) {
                            iter.remove();
                            End device = new End(sNextSid++);
                            End client = new End(sNextSid++);
                            device.peer = client;
                            client.peer = device;
                            sEnds.put(device.sid, device);
                            sEnds.put(client.sid, client);
                            p.sid = client.sid;
                            Log.d(TAG, "IOTC_Listen: " + uid + " device sid " + device.sid + ", client sid " + client.sid);
                            LOCK.notifyAll();
                            return device.sid;
                        }
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return ER_TIMEOUT;
                }
                try {
                    LOCK.wait(left);
                } catch (InterruptedException e) {
                    return ER_LISTEN_EXIT;
                }
            }
        }
    }

    /** Ends the IOTC_Listen calls waiting now. */
    public static void IOTC_Listen_Exit() {
        synchronized (LOCK) {
            sListenExits++;
            LOCK.notifyAll();
        }
    }

    /**
     * Pairs a client with the device logged in as uid once its IOTC_Listen takes it, and returns
     * the client's sid.
     */
    public static int IOTC_Connect_ByUID(String uid) {
        synchronized (LOCK) {
            if (sInitCount == 0) {
                return ER_NOT_INITIALIZED;
            }
            if (uid == null) {
                return ER_INVALID_ARG;
            }
            if (!sDevices.containsValue(uid)) {
                return ER_DEVICE_OFFLINE;
            }

            Pending p = new Pending(uid);
            sPending.add(p);
            LOCK.notifyAll();

            long deadline = System.currentTimeMillis() + CONNECT_TIMEOUT_MS;
            while (p.sid < 0) {
                long left = deadline - System.currentTimeMillis();
                if (sInitCount == 0 || !sDevices.containsValue(uid)) {
                    sPending.remove(p);
                    return ER_DEVICE_OFFLINE;
                }
                if (left <= 0) {
                    sPending.remove(p);
                    return ER_TIMEOUT;
                }
                try {
                    LOCK.wait(left);
                } catch (InterruptedException e) {
                    sPending.remove(p);
                    return ER_TIMEOUT;
                }
            }
            return p.sid;
        }
    }

    /** IOTC_Connect_ByUID returns only once connected, so no connect is ever pending by sid. */
    public static int IOTC_Connect_Stop_BySID(int sid) {
        synchronized (LOCK) {
            return sEnds.containsKey(sid) ? IOTC_ER_NoERROR : ER_INVALID_SID;
        }
    }

    public static int IOTC_Session_Check(int sid, St_SInfo info) {
        synchronized (LOCK) {
            End e = sEnds.get(sid);
            if (e == null) {
                return ER_INVALID_SID;
            }
            // Only Mode is set here. The real call also fills info with the peer's address, its
            // UID and other session details.
            if (info != null) {
                info.Mode = MODE_RELAY;
            }
            return e.peer.closed ? ER_REMOTE_CLOSED : IOTC_ER_NoERROR;
        }
    }

    /** No NAT lies between the two ends of this process: 0 once initialized. */
    public static int IOTC_Get_Nat_Type() {
        synchronized (LOCK) {
            return sInitCount > 0 ? 0 : ER_NOT_INITIALIZED;
        }
    }

    /**
     * Reads up to max bytes of what the other end wrote on channel, waiting up to timeoutMs for
     * some to arrive. Returns the count read, or a negative code (see the class comment).
     */
    public static int IOTC_Session_Read(int sid, byte[] buf, int max, int timeoutMs, int channel) {
        synchronized (LOCK) {
            End e = sEnds.get(sid);
            if (e == null) {
                return ER_INVALID_SID;
            }
            if (buf == null || max <= 0 || channel < 0) {
                return ER_INVALID_ARG;
            }
            int n = Math.min(max, buf.length);
            long deadline = System.currentTimeMillis() + timeoutMs;

            while (true) {
                if (e.closed) {
                    return ER_INVALID_SID;
                }
                // Any channel number of 0 or more works here with no opening step. In the real SDK
                // only channel 0 is on until IOTC_Session_Channel_ON turns another channel on.
                ByteQueue q = e.in.get(channel);
                if (q != null && !q.isEmpty()) {
                    return q.read(buf, n);
                }
                if (e.peer.closed) {
                    return ER_REMOTE_CLOSED;
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return ER_TIMEOUT;
                }
                try {
                    LOCK.wait(left);
                } catch (InterruptedException ie) {
                    return ER_TIMEOUT;
                }
            }
        }
    }

    /** Queues len bytes of buf for the other end on channel and returns len. */
    public static int IOTC_Session_Write(int sid, byte[] buf, int len, int channel) {
        synchronized (LOCK) {
            End e = sEnds.get(sid);
            if (e == null) {
                return ER_INVALID_SID;
            }
            if (buf == null || len < 0 || len > buf.length || channel < 0) {
                return ER_INVALID_ARG;
            }
            if (e.peer.closed) {
                return ER_REMOTE_CLOSED;
            }
            if (len > 0) {
                byte[] bytes = new byte[len];
                System.arraycopy(buf, 0, bytes, 0, len);
                e.peer.queue(channel).add(bytes);
                LOCK.notifyAll();
            }
            return len;
        }
    }

    /** Closes this end; the other end reads what is left, then -22. An unknown sid is ignored. */
    public static void IOTC_Session_Close(int sid) {
        synchronized (LOCK) {
            End e = sEnds.remove(sid);
            if (e != null) {
                Log.d(TAG, "IOTC_Session_Close: sid " + sid);
                e.closed = true;
                e.in.clear();
                LOCK.notifyAll();
            }
        }
    }
}
