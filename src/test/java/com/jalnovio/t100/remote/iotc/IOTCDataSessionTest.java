/*
 * Tests the IOTC client and device connections against the relay and robots that StandIns.start
 * runs. mClient records the text of every packet handed back and every session cleared, so tests
 * can wait on mAnswers and mCleared. connect builds and initialises a client connection before
 * each test; close stops all its sessions and deinitialises it. The cases are: packet order across
 * one write and several chunks, the robot ending a session, receives on an unknown session id, and
 * media with a stop that closes many sessions.
 */
package com.jalnovio.t100.remote.iotc;

import static com.jalnovio.t100.client.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalnovio.t100.remote.DataSession;
import com.jalnovio.t100.remote.IDataProcessor;
import com.jalnovio.t100.remote.packet.Define;
import com.jalnovio.t100.remote.packet.Packet;
import com.jalnovio.t100.remote.packet.PacketBytes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.AccountServer;
import stubs.Robot;
import stubs.StandIns;

/** The IOTC device connection, and the session errors IOTCDataSession ends a session on. */
@RunWith(RobolectricTestRunner.class)
public class IOTCDataSessionTest {
    /**
     * Filled from the connection's callbacks and read by the polling test thread, hence
     * synchronized.
     */
    private final List<String> mAnswers = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Sessions the connection reports as cleared, so a test can wait for one by identity.
     */
    private final List<DataSession> mCleared = Collections.synchronizedList(new ArrayList<DataSession>());

    private final IDataProcessor mClient = new IDataProcessor() {
        @Override
        public boolean processPacketBytes(byte[] packet, DataSession ds) {
            // Keeps only the payload as text, e.g. the robot's getinfo answer.
            mAnswers.add(new String(PacketBytes.parsePacket(packet).mData));
            return true;
        }

        @Override
        public void clearDataSession(DataSession ds) {
            mCleared.add(ds);
        }
    };
    private IOTCClientDataConnection mConnection;

    @Before
    public void connect() {
        StandIns.start();
        mConnection = new IOTCClientDataConnection(mClient);
        // init returns 0 on success.
        assertEquals(0, mConnection.init());
    }

    @After
    public void close() {
        // stop(null) stops every session of this connection; the last test shows this by the
        // session map emptying.
        mConnection.stop(null);
        mConnection.deinit();
    }

    @Test
    public void deviceConnectionHandsPacketsToTheRobotInOrder() throws Exception {
        Robot robot = StandIns.ROBOT;
        // A non-negative result is the session id, which also keys the session map as a string.
        int sid = mConnection.start(robot.customId);
        assertTrue(sid >= 0);
        int from = robot.commands().size();
        // two packets in one write, then one of several IOTC chunks
        ByteArrayOutputStream two = new ByteArrayOutputStream();
        two.write(new Packet(Define.PACKET_TYPE_COMMAND_CMD, "getinfo".getBytes()).toBytes());
        two.write(new Packet(Define.PACKET_TYPE_COMMAND_TEXT, "前进".getBytes()).toBytes());
        DataSession ds = mConnection.getDataSession(String.valueOf(sid));
        assertTrue(ds.sendMainData(two.toByteArray()) > 0);
        // The robot reports a PCM packet only by its length, "pcm 2500 bytes", whatever the
        // chunking.
        assertTrue(ds.sendMainData(new Packet(Define.PACKET_TYPE_COMMAND_PCM, new byte[2500]).toBytes()) > 0);

        // Waits for all three commands and for the answer to getinfo.
        waitFor(() -> robot.commands().size() >= from + 3 && mAnswers.size() >= 1, 10000);
        assertEquals(Arrays.asList("getinfo", "前进", "pcm 2500 bytes"), robot.commands().subList(from, from + 3));
        // The getinfo answer is comma-separated key=value pairs built from the robot's ids and
        // name.
        assertEquals("app_name=com.jalnovio.device,dev_id=" + robot.devId + ",dev_id2=" + robot.devId2
                + ",dev_name=" + robot.devName, mAnswers.get(0));

        // the robot reads -22 and ends its end of the session
        mConnection.stop(null);
        // Exactly one more entry: the robot logs "closed" and nothing else.
        waitFor(() -> robot.commands().size() == from + 4, 10000);
        assertEquals("closed", robot.commands().get(from + 3));
    }

    @Test
    public void robotStoppingEndsTheClientSession() throws Exception {
        // A robot of its own, since stopping it would take StandIns.ROBOT away from other tests.
        Robot robot = new Robot("T100A0025", "T100B0025", "robot25", "T100ROBOT0025");
        AccountServer.registerRobot(robot.devId, robot.devId2, robot.devName);
        robot.startWan();
        int sid = mConnection.start(robot.customId);
        assertTrue(sid >= 0);
        DataSession ds = mConnection.getDataSession(String.valueOf(sid));
        // the robot has taken the session once it answers on it
        assertTrue(ds.sendMainData(new Packet(Define.PACKET_TYPE_COMMAND_CMD, "getinfo".getBytes()).toBytes()) > 0);
        // Once the answer is back, the robot holds the session, so stopping it now must reach this
        // client.
        waitFor(() -> mAnswers.size() == 1, 10000);

        robot.stop();
        // -22, then -14 on the end the session closed itself: the receiver clears it
        waitFor(() -> mCleared.contains(ds), 10000);
        // A cleared session can no longer be looked up by its id.
        assertEquals(null, mConnection.getDataSession(String.valueOf(sid)));
    }

    @Test
    public void unknownSidEndsTheSession() {
        // No session was opened with id Integer.MAX_VALUE, so both receive paths must fail with
        // -1.
        IOTCDataSession ds = new IOTCDataSession(null, Integer.MAX_VALUE, mClient, mConnection);
        assertEquals(-1, ds.recvMainData(new byte[1000]));
        assertEquals(-1, ds.recvMediaData(new byte[1000]));
    }

    @Test
    public void mediaArrivesAndEachStopClosesAllItsSessions() throws Exception {
        // Two more connections on the same processor: the one started from a named thread group
        // logs in under the id, the other connects to it.
        IOTCDataConnection device = new IOTCDataConnection((byte) 1, mClient);
        IOTCDataConnection client = new IOTCDataConnection((byte) 2, mClient);
        assertEquals(0, device.init() + client.init());
        // the relay keeps one device per thread group, as the robots do
        Thread login = new Thread(new ThreadGroup("T100TEST0021"), () -> device.start("T100TEST0021"));
        login.start();
        login.join();
        // The client's start is retried until the device is reachable under the id.
        waitFor(() -> client.start("T100TEST0021") >= 0, 10000);
        waitFor(() -> device.getDataSessionMap().size() == 1, 10000);
        IOTCDataSession from = (IOTCDataSession) client.getDataSessionMap().values().iterator().next();
        IOTCDataSession to = (IOTCDataSession) device.getDataSessionMap().values().iterator().next();
        // Both ends are set to media channel 1 by hand, so send and receive use the same channel.
        from.mMediaChannel = 1;
        to.mMediaChannel = 1;
        // Five bytes sent arrive as five bytes read.
        assertEquals(5, from.sendMediaData("media".getBytes()));
        assertEquals(5, to.recvMediaData(new byte[1000]));

        assertTrue(client.start("T100TEST0021") >= 0);
        assertTrue(mConnection.start("T100TEST0021") >= 0 && mConnection.start("T100TEST0021") >= 0);
        // The device ends up with four sessions: the first client one, a second from client, and
        // two from mConnection.
        waitFor(() -> device.getDataSessionMap().size() == 4, 10000);
        mConnection.stop(null);
        client.stop(null);
        device.stop(null);
        // Each stop(null) closed every session of its own connection, so the three maps together
        // are empty.
        assertEquals(0, mConnection.getDataSessionMap().size() + client.getDataSessionMap().size()
                + device.getDataSessionMap().size());
        client.deinit();
        device.deinit();
    }

}
