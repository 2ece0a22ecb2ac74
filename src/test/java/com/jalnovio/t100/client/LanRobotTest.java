/*
 * Drives the client's LAN path in Robolectric against the shared Robot from StandIns: a scan from
 * the device tab, the monitor screen opened from the found row, the movement buttons, and leaving
 * the monitor. Each test checks what the robot records in ROBOT.commands(), along with the toasts
 * and the list rows. openMonitor records the scan button and the count of "closed" commands before
 * the monitor opens. leaveMonitor then uses both, so a test that opened the monitor waits for its
 * link to close and for its scan to end before the next test starts.
 */
package com.jalnovio.t100.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.jalnovio.t100.client.AppRun.idle;
import static com.jalnovio.t100.client.AppRun.press;
import static com.jalnovio.t100.client.AppRun.waitFor;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.Robot;
import stubs.StandIns;

/** Scan the LAN, open a robot, move and turn, leave: with the robot of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class LanRobotTest {
    @Rule
    public AppRun app = new AppRun();

    /**
     * Shared by all tests, so its command log keeps growing; every test reads it from an index
     * taken before it acts.
     */
    private static final Robot ROBOT = StandIns.ROBOT;
    private ActivityController<ClientMonitorActivity> mMonitor;
    private View mScanButton;
    /**
     * -1 means no monitor was opened, so leaveMonitor skips the wait for a new "closed".
     */
    private int mClosedBefore = -1;

    @After
    public void leaveMonitor() throws Exception {
        if (mMonitor != null) {
            // Destroying the monitor is what ends the robot link, so it has to happen before the
            // wait for "closed" below.
            mMonitor.pause().stop().destroy();
        }
        // a scan may still be running: never back to the real broadcast address
        Config.LAN_BROADCAST_ADDRESS = "127.0.0.1";
        if (mClosedBefore >= 0) {
            // Compares against the count taken in openMonitor: with 2 "closed" entries before,
            // this waits for a third.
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
        // The app is launched without the Wi-Fi setup that AppRun.scan does, so the scan click is
        // refused at once with a toast.
        assertEquals("WLAN连接不可用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scanFindsTheRobotAndItsRowOpensTheMonitor() throws Exception {
        ClientMainActivity a = app.launch();
        ClientMonitorActivity m = openMonitor(a);
        Intent started = m.getIntent();
        assertEquals(ClientMonitorActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(ROBOT.devId, started.getStringExtra("deviceid"));
        assertEquals(Robot.ADDRESS, started.getStringExtra("devicelanip"));
        assertFalse(m.isFinishing());
        // The data session stays set while the monitor is open.
        assertNotNull(ClientMainActivity.getActiveDataSession());

        // The scan keeps running after the monitor has opened; its result toast and rows only
        // settle once the button is enabled again.
        waitForScanEnd();
        assertEquals("找到1个机器人", ShadowToast.getTextOfLatestToast());
        ListView list = a.findViewById(R.id.device_list_view);
        assertEquals(1, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("[局域网设备]", text(row, R.id.item_device_type));
        assertEquals("[在线]", text(row, R.id.item_device_state));
        assertEquals(ROBOT.devId2, text(row, R.id.item_device_name));
    }

    @Test
    public void scanWithoutAnswerFindsNone() throws Exception {
        ClientMainActivity a = app.launch();
        // Nothing answers at this address, so the scan ends with no rows; leaveMonitor puts the
        // loopback address back.
        Config.LAN_BROADCAST_ADDRESS = "127.0.0.9";
        mScanButton = a.findViewById(R.id.scan_lan_device);
        ListView list = AppRun.scan(a);
        waitForScanEnd();
        assertEquals("没有找到机器人", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getCount());
    }

    @Test
    public void holdingAndTappingButtonsSendTheirCommands() throws Exception {
        ClientMainActivity a = app.launch();
        ClientMonitorActivity m = openMonitor(a);
        // Start index into the robot's log, so commands from earlier tests are skipped.
        int from = ROBOT.commands().size();
        press(m, R.id.forward, 1000);
        int[] others = { R.id.backward, R.id.left, R.id.right, R.id.turnup, R.id.turndown, R.id.turnleft, R.id.turnright };
        for (int id : others) {
            press(m, id, 0);
        }
        m.findViewById(R.id.turnreturn).performClick();

        // Each button sends its command while pressed and the matching stop (tqmoves or tqturns)
        // on release; turnreturn is a click and sends only tqturne. The leading tqmovef repeats
        // are counted separately below.
        List<String> expected = Arrays.asList("tqmoves", "tqmoveb", "tqmoves", "tqmovel", "tqmoves",
                "tqmover", "tqmoves", "tqturnu", "tqturns", "tqturnd", "tqturns", "tqturnl", "tqturns",
                "tqturnr", "tqturns", "tqturne");
        // Needs more than the 16 expected entries, so at least one tqmovef is in front of them
        // before the list is cut.
        waitFor(() -> ROBOT.commands().contains("tqturne") && ROBOT.commands().size() - from > expected.size(), 5000);
        List<String> got = ROBOT.commands().subList(from, ROBOT.commands().size());
        int moves = 0;
        // Counts the tqmovef repeats at the head of the list; the wait above ensures that a later,
        // different entry ends the loop.
        while ("tqmovef".equals(got.get(moves))) {
            moves++;
        }
        // held 1 s, repeated every 250 ms
        assertTrue("tqmovef sent " + moves + " times", moves >= 4);
        // After the repeats, the rest must match exactly and in order.
        assertEquals(expected, got.subList(moves, got.size()));
    }

    @Test
    public void cancelledHoldSendsTheStop() throws Exception {
        View v = openMonitor(app.launch()).findViewById(R.id.forward);
        int from = ROBOT.commands().size();
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Lets the down handler's first send run before the cancel arrives.
        ShadowLooper.idleMainLooper();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        waitFor(() -> ROBOT.commands().lastIndexOf("tqmoves") >= from, 3000);
        idle(600); // and the move repeats no more
        // A repeat after the cancel would have left tqmovef as the last entry instead.
        assertEquals("tqmoves", ROBOT.commands().get(ROBOT.commands().size() - 1));
    }

    @Test
    public void backViewLeavesAndEndsTheLink() throws Exception {
        ClientMainActivity a = app.launch();
        ClientMonitorActivity m = openMonitor(a);
        // The system back key only shows a hint, and the monitor stays open.
        m.onBackPressed();
        assertEquals("请通过左上方按钮退出", ShadowToast.getTextOfLatestToast());
        assertFalse(m.isFinishing());

        m.findViewById(R.id.back_view).performClick();
        assertTrue(m.isFinishing());
        mMonitor.pause().stop().destroy();
        // Cleared so that leaveMonitor doesn't destroy it a second time; its closed wait then
        // passes at once.
        mMonitor = null;
        waitFor(() -> closedCount() > mClosedBefore, 5000);
        assertEquals("closed", ROBOT.commands().get(ROBOT.commands().size() - 1));
    }

    /** The scan button is off while this screen's scan runs. */
    private void waitForScanEnd() throws Exception {
        waitFor(mScanButton::isEnabled, 20000);
        // Cleared so that leaveMonitor doesn't wait for this scan again.
        mScanButton = null;
    }

    /** The robot's monitor screen, opened from the scan as a user does. */
    private ClientMonitorActivity openMonitor(ClientMainActivity a) throws Exception {
        mScanButton = a.findViewById(R.id.scan_lan_device);
        // Taken before opening, so a "closed" from an earlier test doesn't count for this monitor.
        mClosedBefore = closedCount();
        mMonitor = AppRun.openLanRobot(a);
        return mMonitor.get();
    }

    private static int closedCount() {
        // Counts on a copy made at call time, not on the live list.
        return Collections.frequency(new ArrayList<String>(ROBOT.commands()), "closed");
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
