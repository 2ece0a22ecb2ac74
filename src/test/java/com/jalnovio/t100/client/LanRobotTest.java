package com.jalnovio.t100.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.jalnovio.t100.client.AppRun.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnovio.t100.remote.Account;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.AccountServer;
import stubs.Robot;
import stubs.StandIns;

/** J16 scan the LAN, J17 open a robot, J18 move and turn, J22 leave: with the robot of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class LanRobotTest {
    @Rule
    public AppRun app = new AppRun();

    private static final Robot ROBOT = StandIns.ROBOT;
    private ActivityController<ClientMonitorActivity> mMonitor;
    private View mScanButton;
    private int mClosedBefore = -1;

    @After
    public void leaveMonitor() throws Exception {
        if (mMonitor != null) {
            mMonitor.pause().stop().destroy();
        }
        // a scan may still be running: never back to the real broadcast address
        Config.LAN_BROADCAST_ADDRESS = "127.0.0.1";
        if (mClosedBefore >= 0) {
            waitFor(() -> closedCount() > mClosedBefore, 5000);
        }
        // a scan left running would toast into the next test
        if (mScanButton != null) {
            waitFor(mScanButton::isEnabled, 20000);
        }
    }

    @Test
    public void scanWithoutWifiIsRefused() {
        ClientMainActivity a = app.launch();
        a.findViewById(R.id.menu_my_device).performClick();
        a.findViewById(R.id.scan_lan_device).performClick();
        assertEquals("WLAN连接不可用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scanFindsTheRobotAndItsRowOpensTheMonitor() throws Exception {
        ClientMainActivity a = app.launch();
        ListView list = scan(a);
        ClientMonitorActivity m = openMonitor(a, list);
        assertFalse(m.isFinishing());
        assertNotNull(ClientMainActivity.getActiveDataSession());

        waitForScanEnd();
        assertEquals("找到1个机器人", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("[局域网设备]", text(row, R.id.item_device_type));
        assertEquals("[在线]", text(row, R.id.item_device_state));
        assertEquals(ROBOT.devId2, text(row, R.id.item_device_name));
    }

    @Test
    public void scanWithoutAnswerFindsNone() throws Exception {
        ClientMainActivity a = app.launch();
        Config.LAN_BROADCAST_ADDRESS = "127.0.0.9";
        ListView list = scan(a);
        waitForScanEnd();
        assertEquals("没有找到机器人", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getCount());
    }

    @Test
    public void offlineRowIsRefused() throws Exception {
        // a user whose robot is known to the server but not logged in
        StandIns.start();
        Robot offline = new Robot("T100A0017", "T100B0017", "robot17", "T100ROBOT0017");
        AccountServer.registerRobot(offline.devId, offline.devId2, offline.devName);
        assertEquals(0, Account.logon("lanuser17", "secret17", "lanuser17@example.com"));
        assertEquals(0, Account.login("lanuser17", "secret17", Config.OEM, null, null, "1.0", "1"));
        assertEquals(0, Account.bindMainUser(Account.getLoginedSessionId(), offline.devId, offline.devId2));
        assertEquals(0, offline.agreeBindMainUser("lanuser17"));
        assertEquals(0, Account.unlogin(Account.getLoginedSessionId(), "secret17"));
        ClientSettings.setUsername("lanuser17");
        ClientSettings.setPassword("secret17");
        ClientSettings.setRememberPassword(true);

        ClientMainActivity a = app.launch();
        a.findViewById(R.id.menu_my_device).performClick();
        ListView list = a.findViewById(R.id.device_list_view);
        waitFor(() -> list.getCount() == 1, 5000);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("[离线]", text(row, R.id.item_device_state));
        list.performItemClick(row, 0, list.getAdapter().getItemId(0));
        assertEquals("设备不在线，无法连接", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void holdingAndTappingButtonsSendTheirCommands() throws Exception {
        ClientMainActivity a = app.launch();
        ClientMonitorActivity m = openMonitor(a, scan(a));
        int from = ROBOT.commands().size();
        press(m, R.id.forward, 1000);
        int[] others = { R.id.backward, R.id.left, R.id.right, R.id.turnup, R.id.turndown, R.id.turnleft, R.id.turnright };
        for (int id : others) {
            press(m, id, 0);
        }
        m.findViewById(R.id.turnreturn).performClick();

        List<String> expected = Arrays.asList("tqmoves", "tqmoveb", "tqmoves", "tqmovel", "tqmoves",
                "tqmover", "tqmoves", "tqturnu", "tqturns", "tqturnd", "tqturns", "tqturnl", "tqturns",
                "tqturnr", "tqturns", "tqturne");
        waitFor(() -> ROBOT.commands().contains("tqturne") && ROBOT.commands().size() - from > expected.size(), 5000);
        List<String> got = ROBOT.commands().subList(from, ROBOT.commands().size());
        int moves = 0;
        while ("tqmovef".equals(got.get(moves))) {
            moves++;
        }
        // held 1 s, repeated every 250 ms
        assertTrue("tqmovef sent " + moves + " times", moves >= 4);
        assertEquals(expected, got.subList(moves, got.size()));
    }

    @Test
    public void backViewLeavesAndEndsTheLink() throws Exception {
        ClientMainActivity a = app.launch();
        ClientMonitorActivity m = openMonitor(a, scan(a));
        m.onBackPressed();
        assertEquals("请通过左上方按钮退出", ShadowToast.getTextOfLatestToast());
        assertFalse(m.isFinishing());

        m.findViewById(R.id.back_view).performClick();
        assertTrue(m.isFinishing());
        mMonitor.pause().stop().destroy();
        mMonitor = null;
        waitFor(() -> closedCount() > mClosedBefore, 5000);
        assertEquals("closed", ROBOT.commands().get(ROBOT.commands().size() - 1));
    }

    /** Wi-Fi up with a loopback address, then 我的机器人 -> scan. */
    private ListView scan(ClientMainActivity a) throws Exception {
        AppRun.wifiOn(a);

        a.findViewById(R.id.menu_my_device).performClick();
        mScanButton = a.findViewById(R.id.scan_lan_device);
        mScanButton.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(mScanButton.isEnabled());
        return a.findViewById(R.id.device_list_view);
    }

    /** The scan button is off while this screen's scan runs. */
    private void waitForScanEnd() throws Exception {
        waitFor(mScanButton::isEnabled, 20000);
        mScanButton = null;
    }

    /** Tap the robot's row as soon as the scan shows it, and open the screen it starts. */
    private ClientMonitorActivity openMonitor(ClientMainActivity a, ListView list) throws Exception {
        waitFor(() -> list.getCount() == 1, 5000);
        mClosedBefore = closedCount();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null, 5000);
        assertEquals(ClientMonitorActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals(ROBOT.devId, started[0].getStringExtra("deviceid"));
        assertEquals(Robot.ADDRESS, started[0].getStringExtra("devicelanip"));
        mMonitor = Robolectric.buildActivity(ClientMonitorActivity.class, started[0]).setup();
        return mMonitor.get();
    }

    /** Hold a button for ms (main-looper time), then release it. */
    private static void press(ClientMonitorActivity m, int id, long ms) {
        View v = m.findViewById(id);
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
    }

    private static int closedCount() {
        return Collections.frequency(new ArrayList<String>(ROBOT.commands()), "closed");
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
