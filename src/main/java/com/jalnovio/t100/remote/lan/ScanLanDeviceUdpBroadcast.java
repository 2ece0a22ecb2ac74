/*
 * Discovers devices by UDP broadcast. ClientScanThread opens one datagram socket, and a helper
 * thread broadcasts a getinfo command with the OEM string to port 8184 once a second. Meanwhile
 * the scan thread receives replies on the same socket until scan_timeout elapses or stopRunning
 * clears mScanRunning, the flag both loops check. Each reply that carries the device marker and a
 * non-empty dev_id is de-duplicated on dev_id + dev_id2, stored and reported through onDevice. At
 * the end the socket is closed and onComplete is called.
 */
package com.jalnovio.t100.remote.lan;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.jalnovio.t100.client.Config;
import com.jalnovio.t100.remote.Device;
import com.jalnovio.t100.remote.RemoteCommand;
import com.jalnovio.t100.remote.packet.Define;
import com.jalnovio.t100.remote.packet.Packet;
import com.jalnovio.t100.remote.packet.PacketBytes;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

public class ScanLanDeviceUdpBroadcast {
    public static final String TAG = "ScanLanDeviceUdpBroadcast";

    private Context mContext = null;
    private WifiManager mWifiManager;
    private boolean mScanRunning = false;
    public Boolean IsThreadDisable = false;
    /**
     * Total listening time in milliseconds; broadcasting stops one second earlier.
     */
    public int scan_timeout = 15000;

    private ClientScanThread mScanThread = null;

    private ArrayList<String> mDeviceList = new ArrayList<>();
    private ArrayList<Device> mDeviceList2 = new ArrayList<>();
    /**
     * Used as a set of dev_id + dev_id2 keys. A missing dev_id2 contributes the text "null"
     * through string concatenation.
     */
    private HashMap<String, String> mDeviceMap = new HashMap<>();

    private OnScanLanDeviceResult mOnScanLanDeviceResult;

    public ScanLanDeviceUdpBroadcast(Context context) {
        mScanThread = new ClientScanThread();
    }

    public void setOnScanLanDeviceResult(OnScanLanDeviceResult c) {
        mOnScanLanDeviceResult = c;
    }

    public class ClientScanThread extends Thread {
        DatagramSocket mSocket;

        public void startRunning() {
            try {
                // If creation fails, mSocket stays null: the sender skips sending, and run throws
                // at setSoTimeout, which the catch-all turns into an immediate onComplete.
                mSocket = new DatagramSocket();
            } catch (SocketException e) {
                e.printStackTrace();
            }

            start();

            Thread t = new Thread() {
                @Override
                public void run() {
                    // Example: with 15000 the countdown runs 14000, 13000 and so on down to 1000,
                    // giving 14 broadcasts about a second apart.
                    int timeout = scan_timeout - 1000;
                    while (mScanRunning && (timeout > 0)) {
                        String command = "getinfo,oem=" + Config.OEM;
                        Packet _p = new Packet(Define.PACKET_TYPE_COMMAND_CMD, command.getBytes());
                        if (mSocket != null) {
                            // Sending from the receive socket makes devices reply to the port run
                            // is listening on.
                            sendBroadcast(mSocket, ScanLanDeviceUdpBroadcast.SCAN_PORT, _p.toBytes());
                        }

                        try {
                            sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        timeout -= 1000;
                    }
                }
            };
            t.start();
        }

        public void stopRunning() {
            mScanRunning = false;
        }

        @Override
        public void run() {
            Log.d(TAG, "ClientScanThread running ++");
            mScanRunning = true;
            // allocates amount of data that program expects from an
            // incoming packet
            byte[] message = new byte[1024];
            try {
                DatagramPacket datagramPacket = new DatagramPacket(message, message.length);

                long start_time = System.currentTimeMillis();

                while (mScanRunning) {
                    int elapsed = (int) (System.currentTimeMillis() - start_time);
                    // This check keeps the value passed to setSoTimeout positive, since 0 would
                    // mean waiting forever.
                    if (elapsed >= scan_timeout) {
                        break;
                    }

                    // waits for incoming data
                    Log.d(TAG, "receiving data");
                    // Example: 4200 ms into the scan, receive waits at most 10800 ms. When that
                    // expires, the SocketTimeoutException lands in the catch, which ends the loop.
                    mSocket.setSoTimeout(scan_timeout - elapsed);
                    mSocket.receive(datagramPacket);

                    byte[] bytes = datagramPacket.getData();
                    int len = datagramPacket.getLength();
                    String ip = datagramPacket.getAddress().getHostAddress();

                    Log.d(TAG, "data len: " + len + ", from ip: " + ip);

                    if (bytes != null && bytes.length > PacketBytes.PACKET_HEADER_SIZE) {
                        Packet p = PacketBytes.parsePacket(bytes);
                        if (p != null) {
                            String data = new String(p.mData);
                            Log.d(TAG, "data: " + data);
                            if (data != null && data.contains("app_name=com.jalnovio.device")) {

                                HashMap<String, String> map = RemoteCommand.parseGetInfoResult(data);
                                String dev_id = map.get("dev_id");
                                String dev_id2 = map.get("dev_id2");

                                Log.d(TAG, "hit device: dev_id " + dev_id + ", dev_id2 " + dev_id2);
                                // Replies without a dev_id are ignored, and a device answering
                                // several broadcasts is reported only once.
                                if (dev_id == null || dev_id.isEmpty()) {
                                    // Do nothing
                                } else if (mDeviceMap.containsKey(dev_id + dev_id2)) {

                                } else {
                                    mDeviceMap.put(dev_id + dev_id2, "");
                                    // The device's address is taken from the datagram's sender,
                                    // not from the reply text.
                                    Device device = Device.buildLanDevice(dev_id, dev_id2, ip, 0,
                                            map.get("dev_name"));
                                    mDeviceList2.add(device);

                                    // 回调通知线程有数据可以读取
                                    mOnScanLanDeviceResult.onDevice(device);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Closing here also stops the helper thread's socket; its next send fails and only
            // prints the error.
            if (mSocket != null) {
                mSocket.close();
            }

            mScanRunning = false;

            // Called without a null check, so setOnScanLanDeviceResult must be used before start.
            mOnScanLanDeviceResult.onComplete();
            Log.d(TAG, "ClientScanThread running --");
        }

    }

    public abstract class OnScanLanDeviceResult {
        public abstract void onComplete();

        public abstract void onDevice(Device d);
    }

    public boolean start(Context context) {
        boolean ret = true;

        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        lock = mWifiManager.createMulticastLock("udp_scan");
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
        if (isScanning()) {
            return false;
        }

        mDeviceList.clear();
        mDeviceList2.clear();
        mDeviceMap.clear();

        // The flag is raised before the threads start, so the sender's first loop check sees it
        // even before run sets it.
        mScanRunning = true;
        // A fresh thread is made for each scan because a Java Thread can be started only once.
        mScanThread = new ClientScanThread();
        mScanThread.startRunning();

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

    private WifiManager.MulticastLock lock;

    /**
     * Opens a one-off socket, sends one datagram to the configured broadcast address and closes
     * it, so no reply can be read back on it.
     */
    public static void sendBroadcast(int port, byte[] bytes) {
        DatagramSocket s = null;
        try {
            s = new DatagramSocket();
        } catch (SocketException e1) {
            e1.printStackTrace();
        }
        InetAddress addr = null;
        try {
            addr = InetAddress.getByName(Config.LAN_BROADCAST_ADDRESS);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        DatagramPacket p = new DatagramPacket(bytes, bytes.length, addr, port);

        try {
            s.send(p);
        } catch (IOException e) {
            e.printStackTrace();
        }
        s.close();
    }

    public static final int SCAN_PORT = 8184;

    /**
     * The caller owns the socket, which stays open; resolve or send failures are only printed.
     */
    public static void sendBroadcast(DatagramSocket s, int port, byte[] bytes) {
        InetAddress addr = null;
        try {
            addr = InetAddress.getByName(Config.LAN_BROADCAST_ADDRESS);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        DatagramPacket p = new DatagramPacket(bytes, bytes.length, addr, port);
        try {
            s.send(p);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
