/*
 * Tests the LAN device connection and the TCP subnet scan against robots run by StandIns.start.
 * mClient records the payload text of every packet handed back; session clears are ignored here.
 * One test checks packet order and the robot's answer. One checks that stopping or clearing a
 * session by its address closes it, so later sends fail and the robot logs "closed". The last
 * scans a loopback subnet holding two robots and checks the posted message and the device list.
 */
package com.jalnovio.t100.remote.lan;

import static com.jalnovio.t100.client.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalnovio.t100.remote.DataSession;
import com.jalnovio.t100.remote.Device;
import com.jalnovio.t100.remote.IDataProcessor;
import com.jalnovio.t100.remote.packet.Define;
import com.jalnovio.t100.remote.packet.Packet;
import com.jalnovio.t100.remote.packet.PacketBytes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.Robot;
import stubs.StandIns;

/** The LAN device connection and the TCP scan: against robots of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class LanConnectionTest {
    /**
     * The shared robot at Robot.ADDRESS; its command log keeps growing across tests, so each test
     * reads it from a snapshot index.
     */
    private static final Robot ROBOT = StandIns.ROBOT;
    /**
     * Filled from the connection's callbacks and read by the polling test thread, hence
     * synchronized.
     */
    private final List<String> mAnswers = Collections.synchronizedList(new ArrayList<String>());

    private final IDataProcessor mClient = new IDataProcessor() {
        @Override
        public boolean processPacketBytes(byte[] packet, DataSession ds) {
            Packet p = PacketBytes.parsePacket(packet);
            mAnswers.add(new String(p.mData));
            return true;
        }

        @Override
        public void clearDataSession(DataSession ds) {
        }
    };

    @Before
    public void standIns() {
        StandIns.start();
    }

    @Test
    public void deviceConnectionHandsPacketsToTheRobotInOrder() throws Exception {
        LanClientDataConnection c = new LanClientDataConnection(mClient);
        // start returns 0 on success; the session is then looked up by the same address.
        assertEquals(0, c.start(Robot.ADDRESS));
        int from = ROBOT.commands().size();
        // two packets in one write, then a packet larger than one socket read of the robot
        ByteArrayOutputStream two = new ByteArrayOutputStream();
        two.write(new Packet(Define.PACKET_TYPE_COMMAND_CMD, "getinfo".getBytes()).toBytes());
        two.write(new Packet(Define.PACKET_TYPE_COMMAND_TEXT, "前进".getBytes()).toBytes());
        DataSession ds = c.getDataSession(Robot.ADDRESS);
        assertTrue(ds.sendMainData(two.toByteArray()) > 0);
        // The robot reports the 32010-byte payload only as "pcm 32010 bytes", however many reads
        // it took.
        assertTrue(ds.sendMainData(new Packet(Define.PACKET_TYPE_COMMAND_PCM, new byte[32010]).toBytes()) > 0);

        waitFor(() -> ROBOT.commands().size() >= from + 3 && mAnswers.size() >= 1, 10000);
        assertEquals(Arrays.asList("getinfo", "前进", "pcm 32010 bytes"), ROBOT.commands().subList(from, from + 3));
        // The getinfo answer is comma-separated key=value pairs built from the robot's ids and
        // name.
        assertEquals("app_name=com.jalnovio.device,dev_id=" + ROBOT.devId + ",dev_id2=" + ROBOT.devId2
                + ",dev_name=" + ROBOT.devName, mAnswers.get(0));

        // stop(null) closes the link, and the robot logs exactly one "closed".
        c.stop(null);
        waitFor(() -> ROBOT.commands().size() == from + 4, 10000);
        assertEquals("closed", ROBOT.commands().get(from + 3));
    }

    @Test
    public void aSessionStoppedOrClearedByItsIdIsClosed() throws Exception {
        // One packet reused for both sends that must fail.
        byte[] getinfo = new Packet(Define.PACKET_TYPE_COMMAND_CMD, "getinfo".getBytes()).toBytes();
        int from = ROBOT.commands().size();
        LanClientDataConnection c = new LanClientDataConnection(mClient);
        assertEquals(0, c.start(Robot.ADDRESS));
        DataSession ds = c.getDataSession(Robot.ADDRESS);
        // Stopping by address closes that session; the handle kept from before can no longer send.
        c.stop(Robot.ADDRESS);
        assertEquals(-1, ds.sendMainData(getinfo));
        waitFor(() -> ROBOT.commands().size() == from + 1, 10000);

        LanDataConnection c2 = new LanDataConnection((byte) 2, mClient);
        assertEquals(0, c2.start(Robot.ADDRESS));
        ds = c2.getDataSession(Robot.ADDRESS);
        // Clearing by address both drops the session from the map and closes it, as the two checks
        // below and the robot's log show.
        c2.clearDataSession(Robot.ADDRESS);
        assertEquals(null, c2.getDataSession(Robot.ADDRESS));
        assertEquals(-1, ds.sendMainData(getinfo));
        waitFor(() -> ROBOT.commands().size() == from + 2, 10000);
        // Each of the two ways produced exactly one "closed" on the robot.
        assertEquals(Arrays.asList("closed", "closed"), ROBOT.commands().subList(from, from + 2));
    }

    @Test
    public void tcpScanFindsTheRobotAndPostsTheCount() throws Exception {
        List<Message> results = new ArrayList<Message>();
        Handler h = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copied, because the Looper recycles a Message once handleMessage returns.
                results.add(Message.obtain(msg));
            }
        };
        LanClientDataConnection c = new LanClientDataConnection(mClient);
        // a second robot at the top of the subnet
        Robot top = new Robot("T100A0254", "T100B0254", "robot254", "T100ROBOT0254", "127.0.0.254");
        // Started here and stopped in finally, so a failing scan cannot leave it running for other
        // tests.
        top.startLan();
        int from = ROBOT.commands().size();
        // this machine is 127.0.0.5 (a WifiInfo address, lowest byte first)
        try {
            assertTrue(c.scanDevices(127 | 5 << 24, h, 7));
            waitFor(() -> results.size() > 0, 10000);
        } finally {
            top.stop();
        }
        // what echoes the 7 passed in; arg2 is the two robots found.
        assertEquals(7, results.get(0).what);
        assertEquals(1, results.get(0).arg1);
        assertEquals(2, results.get(0).arg2);
        List<String> found = new ArrayList<String>();
        for (Device d : c.getDeviceList2()) {
            found.add(d.mDeviceId + " " + d.mDeviceId2 + " " + d.mDeviceLanIp);
        }
        // Sorted because scan replies arrive in no fixed order.
        Collections.sort(found);
        assertEquals(Arrays.asList(ROBOT.devId + " " + ROBOT.devId2 + " " + Robot.ADDRESS,
                top.devId + " " + top.devId2 + " " + top.address), found);
        // the scan asked once and hung up
        waitFor(() -> ROBOT.commands().size() == from + 2, 10000);
        assertEquals(Arrays.asList("getinfo", "closed"), ROBOT.commands().subList(from, from + 2));
    }

}
