/*
 * Finds devices by probing every host 1 to 254 in the caller's /24 subnet over TCP port 8183.
 * start splits the range across worker threads. Each worker connects, sends a getinfo command
 * packet, waits a second, reads the reply and records hosts whose reply carries the device marker.
 * mScanStarting counts the workers still running; the last one to finish clears mScanRunning and
 * fires the completion callback. Both result lists and the counter are guarded by the mDeviceList2
 * lock.
 */
package com.jalnovio.t100.remote.lan;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import com.jalnovio.t100.remote.Device;
import com.jalnovio.t100.remote.RemoteCommand;
import com.jalnovio.t100.remote.SocketApiWrapper;
import com.jalnovio.t100.remote.packet.Define;
import com.jalnovio.t100.remote.packet.Packet;
import com.jalnovio.t100.remote.packet.PacketBytes;
import com.jalnovio.t100.util.Misc;

import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;

public class ScanLanDevice {
    public static final String TAG = "remote/lan/ScanLanDevice";

    private Thread[] mScanThreads = null;
    /**
     * Workers still running; it is decremented under the mDeviceList2 lock.
     */
    private int mScanStarting = 0;
    private int mThreadCount = 0;
    private boolean mScanRunning = false;
    private ArrayList<String> mDeviceList = null;
    private ArrayList<Device> mDeviceList2 = null;
    private OnScanLanDeviceComplete mOnScanLanDeviceComplete;

    public ScanLanDevice(Context context, Handler handler, int message, int thread_count) {
        mThreadCount = thread_count;
        // thread_count must be at least 1, because start divides 254 by it and indexes
        // mThreadCount - 1.
        mScanThreads = new ScanThread[mThreadCount];
        mDeviceList = new ArrayList<String>();
        mDeviceList2 = new ArrayList<Device>();
    }

    public ScanLanDevice(int thread_count) {
        mThreadCount = thread_count;
        mScanThreads = new ScanThread[mThreadCount];
        mDeviceList = new ArrayList<String>();
        mDeviceList2 = new ArrayList<Device>();
    }

    public void setOnScanLanDeviceComplete(OnScanLanDeviceComplete c) {
        mOnScanLanDeviceComplete = c;
    }

    public class ScanThread extends Thread {
        private int mIpStart;
        private int mIpStop;
        private int mIpIgnore;
        /**
         * The first three octets of the subnet, as kept by start from the Wi-Fi address.
         */
        private int mMainIp;

        public ScanThread(int ip_start, int ip_stop, int main_ip, int ip_ignore) {
            mIpStart = ip_start;
            mIpStop = ip_stop;
            mIpIgnore = ip_ignore;
            mMainIp = main_ip;
        }

        @Override
        public void run() {
            for (int i = mIpStart; i <= mIpStop; i++) {
                if (!mScanRunning) {
                    break;
                }

                // The Wi-Fi address holds its first octet in the low byte, so the host number goes
                // in the top byte. Example: 192.168.1.x gives prefix 0x0001A8C0, and i = 5 gives
                // 0x0501A8C0, which is 192.168.1.5.
                int target_ip = (i << 24) + mMainIp;
                String s_target_ip = Misc.nint2ip(target_ip);

                // Compared against the full own address, so the scanning device never probes
                // itself.
                if (target_ip == mIpIgnore) {
                    continue;
                }

                // Up to five connect attempts per host and five request rounds per connection; a
                // host that accepts but never answers costs about five seconds.
                int connect_tries = 5;
                int request_tries = 5;
                while (connect_tries > 0) {
                    Socket s = SocketApiWrapper.openConnection(s_target_ip, 8183, -1, 500);
                    if (s != null) {
                        Packet preq = new Packet(Define.PACKET_TYPE_COMMAND_CMD, "getinfo".getBytes());
                        while (request_tries > 0) {
                            SocketApiWrapper.sendBytes(s, preq.toBytes());
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {}

                            byte[] bytes = SocketApiWrapper.recvBytes(s);
                            if (bytes != null && bytes.length > PacketBytes.PACKET_HEADER_SIZE) {
                                Packet p = PacketBytes.parsePacket(bytes);
                                if (p != null) {
                                    String data = new String(p.mData);
                                    // Only replies containing this marker are recorded; other
                                    // listeners on the port are ignored.
                                    if (data != null && data.contains("app_name=com.jalnovio.device")) {
                                        Log.d(TAG, "scan: add " + target_ip);
                                        // The mDeviceList2 lock guards both lists, which are read
                                        // through the getters while workers add to them.
                                        synchronized (mDeviceList2) {
                                            mDeviceList.add(target_ip + "");
                                        }

                                        HashMap<String, String> map = RemoteCommand.parseGetInfoResult(data);
                                        String dev_id = map.get("dev_id");
                                        String dev_id2 = map.get("dev_id2");
                                        // A missing id falls back to the address string, so every
                                        // recorded Device has non-null ids.
                                        if (dev_id == null) {
                                            dev_id = s_target_ip;
                                        }
                                        if (dev_id2 == null) {
                                            dev_id2 = s_target_ip;
                                        }
                                        Device device = new Device(dev_id, dev_id2, s_target_ip, 0);
                                        synchronized (mDeviceList2) {
                                            mDeviceList2.add(device);
                                        }

                                        // Setting 0 before the decrement below leaves -1, which
                                        // ends the request loop after the first good reply.
                                        request_tries = 0;
                                    }
                                }
                            }

                            request_tries--;
                        }

                        SocketApiWrapper.closeConnection(s);
                        // One successful connection ends the attempts for this host, whether or
                        // not it answered as a device.
                        connect_tries = 0;
                    } else {
                        Log.d(TAG, "connect " + s_target_ip + " error");
                        connect_tries -= 1;
                    }
                }
            }

            synchronized (mDeviceList2) {
                mScanStarting -= 1;
                // Only the last worker fires the callback. It is called without a null check, so
                // setOnScanLanDeviceComplete must be used before start.
                if (mScanStarting <= 0) {
                    mScanRunning = false;
                    mOnScanLanDeviceComplete.onComplete();
                }
            }
        }
    }

    public boolean start(Context context) {
        boolean ret = true;

        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifi_info = wifi.getConnectionInfo();
        if (wifi_info == null) {
            Log.d(TAG, "scan: no wifi connection");
            ret = false;
        } else {
            int my_ip = wifi_info.getIpAddress();
            ret = start(my_ip);
        }

        return ret;
    }

    public boolean start(int my_ip) {
        // A second start while workers run is refused, so the shared counter is never reset
        // mid-scan.
        if (isScanning()) {
            return false;
        }

        mDeviceList.clear();
        mDeviceList2.clear();

        // Keeps the low three bytes, which hold the first three octets of the Wi-Fi address.
        int lan_prefix = my_ip & 0xFFFFFF;
        // Example with 4 threads: the step is 63, so workers scan 1-63, 64-126 and 127-189, and
        // the last takes the remainder, 190-254.
        int ipa_normal = 254 / mThreadCount;

        mScanRunning = true;
        mScanStarting = mThreadCount;

        int j = 0;
        for (j = 0; j < mThreadCount - 1; j++) {
            mScanThreads[j] = new ScanThread(j * ipa_normal + 1, (j + 1) * ipa_normal, lan_prefix, my_ip);
            mScanThreads[j].start();
        }

        mScanThreads[mThreadCount - 1] = new ScanThread(j * ipa_normal + 1, 254, lan_prefix, my_ip);
        mScanThreads[mThreadCount - 1].start();

        return true;
    }

    public boolean isScanning() {
        return mScanRunning;
    }

    public ArrayList<String> getDeviceList() {
        return mDeviceList;
    }

    public ArrayList<Device> getDeviceList2() {
        return mDeviceList2;
    }

    public abstract class OnScanLanDeviceComplete {
        public abstract void onComplete();
    }
}
