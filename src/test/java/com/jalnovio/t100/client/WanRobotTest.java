/*
 * Tests a robot reached over the wide-area IOTC path instead of the LAN. bindMainUser makes a
 * fresh user the robot's main user and logs out; login then logs that user in through the UI and
 * opens the device list; row reads the first row's type and state texts. One test opens
 * StandIns.ROBOT, checks that the session is an IOTC one, holds forward and reads the robot's
 * command log. The other stops a freshly started robot and checks both the account status and the
 * UI refusal. unbind releases the binding after each test, because StandIns.ROBOT accepts only one
 * main user.
 */
package com.jalnovio.t100.client;

import static com.jalnovio.t100.client.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnovio.t100.remote.Account;
import com.jalnovio.t100.remote.ClientInteractive;
import com.jalnovio.t100.remote.Device;
import com.jalnovio.t100.remote.iotc.IOTCDataSession;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import stubs.AccountServer;
import stubs.Robot;
import stubs.StandIns;

/** Open, move and turn, leave, with a robot reached over IOTC by its custom id; the robot's account calls. */
@RunWith(RobolectricTestRunner.class)
public class WanRobotTest {
    @Rule
    public AppRun app = new AppRun();

    private static final String PASS = "secret6";
    /**
     * JUnit builds a new instance per test, so each gets its own user: wanuser1, then wanuser2.
     */
    private static int sSeq = 0;
    private final String mName = "wanuser" + (++sSeq);
    /**
     * The robot this test bound; null if binding never finished.
     */
    private Robot mBound;

    @After
    public void unbind() {
        // StandIns.ROBOT takes one main user: give it back for the other tests
        String sid = ClientInteractive.getInstance().getLoginedSessionId();
        // Unbinding needs both a bound robot and a logged-in session on the client.
        if (mBound != null && sid != null) {
            Account.unbind(sid, mName, mBound.devId, mBound.devId2);
        }
    }

    @Test
    public void boundRobotOpensOverIotcMovesAndCloses() throws Exception {
        Robot robot = StandIns.ROBOT;
        bindMainUser(robot);
        ClientMainActivity a = app.launch();
        ListView list = login(a);
        // A bound, running robot shows as an internet device that is online.
        assertEquals(Arrays.asList("[互联网设备]", "[在线]"), row(list));

        int from = robot.commands().size();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        // A one-element array lets the lambda keep the intent it polled.
        Intent[] started = new Intent[1];
        // The monitor is started asynchronously after the click, so the next started activity is
        // polled for up to 10 s.
        waitFor(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null, 10000);
        assertEquals(robot.customId, started[0].getStringExtra("devicecid"));
        // the link is the IOTC session, no LAN one
        assertTrue(ClientMainActivity.getActiveDataSession() instanceof IOTCDataSession);
        assertEquals(null, ClientInteractive.getInstance().getLanDataConnection());
        // Robolectric only records started activities, so the monitor is built here from the
        // captured intent.
        ActivityController<ClientMonitorActivity> mc = Robolectric.buildActivity(ClientMonitorActivity.class, started[0]).setup();

        // Holds forward for 1000 ms.
        AppRun.press(mc.get(), R.id.forward, 1000);
        waitFor(() -> robot.commands().lastIndexOf("tqmoves") >= from, 5000);
        List<String> got = robot.commands().subList(from, robot.commands().size());
        // While the button is held, at least five "tqmovef" arrive and nothing else; the list is
        // shown if this fails.
        assertTrue(got.toString(), got.size() >= 5 && got.subList(0, got.size() - 1).stream().allMatch("tqmovef"::equals));
        // Releasing sends one "tqmoves".
        assertEquals("tqmoves", got.get(got.size() - 1));

        mc.get().findViewById(R.id.back_view).performClick();
        assertTrue(mc.get().isFinishing());
        mc.pause().stop().destroy();
        waitFor(() -> robot.commands().size() > from + got.size(), 5000);
        // Leaving the monitor must close the link: "closed" comes right after the move commands.
        assertEquals("closed", robot.commands().get(from + got.size()));
    }

    @Test
    public void stoppedRobotIsOfflineAndRefused() throws Exception {
        StandIns.start();
        // A robot of its own, so stopping it leaves StandIns.ROBOT running for other tests.
        Robot robot = new Robot("T100A0026", "T100B0026", "robot26", "T100ROBOT0026");
        AccountServer.registerRobot(robot.devId, robot.devId2, robot.devName);
        robot.startWan();
        bindMainUser(robot);
        // While the robot runs, the account server shows it active to its user.
        assertEquals(Device.DEVICE_STATUS_ACTIVE, statusSeenByUser());
        // The heartbeat succeeds with 0 while running and returns a negative code once the robot
        // is stopped.
        assertEquals(0, Account.dheartbeat(robot.devId));
        robot.stop();
        assertEquals(Device.DEVICE_STATUS_INACTIVE, statusSeenByUser());
        assertTrue(Account.dheartbeat(robot.devId) < 0);

        ClientMainActivity a = app.launch();
        ListView list = login(a);
        assertEquals(Arrays.asList("[互联网设备]", "[离线]"), row(list));
        // Tapping an offline robot only toasts; no monitor starts.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        assertEquals("设备不在线，无法连接", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }

    /** A new user, made main user of the robot (the robot agrees), then logged out. */
    private void bindMainUser(Robot robot) {
        StandIns.start();
        assertEquals(0, Account.logon(mName, PASS, mName + "@example.com"));
        // The two nulls leave those login fields empty.
        assertEquals(0, Account.login(mName, PASS, Config.OEM, null, null, "1.0", "1"));
        assertEquals(0, Account.bindMainUser(Account.getLoginedSessionId(), robot.devId, robot.devId2));
        assertEquals(0, robot.agreeBindMainUser(mName));
        // Logged out so the UI login later starts from no session.
        assertEquals(0, Account.unlogin(Account.getLoginedSessionId(), PASS));
        mBound = robot;
    }

    private String statusSeenByUser() {
        // Logs in and out around each query, so the status read is the current one.
        assertEquals(0, Account.login(mName, PASS, Config.OEM, null, null, "1.0", "1"));
        // Each user here binds exactly one robot, so the first bound device is that robot.
        String status = Account.getBoundDevices(Account.getLoginedSessionId()).get(0).mDevice.mDeviceStatus;
        assertEquals(0, Account.unlogin(Account.getLoginedSessionId(), PASS));
        return status;
    }

    /** 用户中心 -> 登录 with name and password, then 我的机器人. */
    private ListView login(ClientMainActivity a) {
        AppRun.logIn(a, mName, PASS);
        a.findViewById(R.id.menu_my_device).performClick();
        ListView list = a.findViewById(R.id.device_list_view);
        // The list must hold exactly the one bound robot.
        assertEquals(1, list.getCount());
        return list;
    }

    private static List<String> row(ListView list) {
        // Builds row 0 fresh from the adapter rather than reading an on-screen view.
        View row = list.getAdapter().getView(0, null, list);
        return Arrays.asList(((TextView) row.findViewById(R.id.item_device_type)).getText().toString(),
                ((TextView) row.findViewById(R.id.item_device_state)).getText().toString());
    }
}
