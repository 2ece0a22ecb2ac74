/*
 * Tests the long-press menu of the robot list and the pushes that change its rows, using accounts
 * made through Account and the Robot from StandIns. Each test logs a fresh user in with login()
 * and acts through the menu dialog with menu(), choose() and press(). It reads the toast each step
 * shows, while the robot or another session answers through its own calls. text() reads rows from
 * the list adapter, and their count and texts show the binds and unbinds that the pushes carried.
 */
package com.jalnovio.t100.client;

import static com.jalnovio.t100.client.AppRun.dialog;
import static com.jalnovio.t100.client.AppRun.toastAfter;
import static com.jalnovio.t100.client.AppRun.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnovio.t100.remote.Account;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.AccountServer;
import stubs.Robot;
import stubs.StandIns;

/** The robot menu, push messages, the robot's answer: every push from the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PushMenuTest {
    @Rule
    public AppRun app = new AppRun();

    private static final Robot ROBOT = StandIns.ROBOT;
    private static final String PASS = "secret1";
    /**
     * Static, so its count runs on across tests.
     */
    private static int sSeq = 0;
    // the server lives as long as the JVM: each test has its own users
    private final String mA = "pushusera" + ++sSeq, mB = "pushuserb" + sSeq;
    private ClientMainActivity a;
    private ListView mList;

    @Before
    public void setUp() {
        StandIns.start();
        // Each logon must return 0, so both users exist before the app starts.
        assertEquals(0, Account.logon(mA, PASS, mA + "@mail.example"));
        assertEquals(0, Account.logon(mB, PASS, mB + "@mail.example"));
        a = app.launch();
        mList = a.findViewById(R.id.device_list_view);
    }

    @Test
    public void robotMenuBindsAddsListsAndUnbinds() throws Exception {
        login(mA);
        scan();
        assertEquals(Arrays.asList("打开设备", "成为主用户"), titles(menu(0)));
        // Asking to bind shows a toast at once; the result only comes when the robot answers.
        assertEquals("已申请绑定，请等待设备回复", choose(menu(0), "成为主用户"));
        // The robot refuses, so the push shows the failure toast and adds no row.
        assertEquals("绑定用户失败", toastAfter(() -> assertEquals(0, ROBOT.disagreeBindMainUser(mA))));
        assertEquals(1, mList.getCount());

        becomeMainUser();
        // Row 1 is the new internet row, while row 0 stays the LAN row from the scan.
        assertEquals("[互联网设备][在线]", text(1, R.id.item_device_type) + text(1, R.id.item_device_state));
        assertEquals(Arrays.asList("打开设备", "解除绑定", "添加用户", "用户列表"), titles(menu(1)));
        choose(menu(1), "添加用户");
        ((EditText) shadowOf(dialog()).getView()).setText(mB);
        assertEquals("绑定成功", press(AlertDialog.BUTTON_POSITIVE));

        choose(menu(1), "用户列表");
        assertArrayEquals(new CharSequence[] {mA, mB}, shadowOf(dialog()).getItems());
        // Both users are checked before the delete.
        shadowOf(dialog()).clickOnItem(0);
        shadowOf(dialog()).clickOnItem(1);
        press(AlertDialog.BUTTON_POSITIVE); // 删除, then confirm
        // Toast count before the confirm, so the toasts it adds can be counted.
        int n = ShadowToast.shownToastCount();
        // the other user first: once the main user has gone, nobody may remove him
        assertEquals("已解除自己[" + mA + "]", press(AlertDialog.BUTTON_POSITIVE));
        // The confirm shows one toast per removed user, and the latest is the one about the user
        // themself.
        assertEquals(n + 2, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.showedToast("已解除[" + mB + "]"));
        // Only the LAN row is left once the main user has removed themself.
        assertEquals(1, mList.getCount());

        becomeMainUser();
        choose(menu(1), "解除绑定");
        // With no other user bound, unbinding removes only this user, and the internet row goes
        // with it.
        assertEquals("已解除自己[" + mA + "]", press(AlertDialog.BUTTON_POSITIVE));
        assertEquals(1, mList.getCount());
    }

    @Test
    public void pushesFromAnotherPhoneAndTheRobotReachTheRow() throws Exception {
        // A, on another phone, is the main user of a second robot, which is off
        Robot robot = new Robot("T100A0024", "T100B0024", "robot24", "T100ROBOT0024");
        AccountServer.registerRobot(robot.devId, robot.devId2, robot.devName);
        // Logs A in straight through Account as a second phone, not through the app.
        assertEquals(0, Account.login(mA, PASS, Config.OEM, "other-phone", "5", "1", "1"));
        String sid = Account.getLoginedSessionId();
        assertEquals(0, Account.bindMainUser(sid, robot.devId, robot.devId2));
        // The robot agrees, so A becomes main user of the second robot.
        assertEquals(0, robot.agreeBindMainUser(mA));
        login(mB);
        // Switches to the device tab so that the robot rows are on screen.
        a.findViewById(R.id.menu_my_device).performClick();

        assertEquals("被绑定到设备" + robot.devId,
                toastAfter(() -> assertEquals(0, Account.bindOtherUser(sid, mB, robot.devId, robot.devId2))));
        assertEquals("[互联网设备][离线]", text(0, R.id.item_device_type) + text(0, R.id.item_device_state));
        // Starting the robot's WAN side turns the row online, and stopping it turns the row
        // offline again.
        robot.startWan();
        waitFor(() -> "[在线]".equals(text(0, R.id.item_device_state)), 5000);
        robot.stop();
        waitFor(() -> "[离线]".equals(text(0, R.id.item_device_state)), 5000);
        assertEquals(0, Account.unbind(sid, mB, robot.devId, robot.devId2));
        // Unbinding B removes the row through a push.
        waitFor(() -> mList.getCount() == 0, 5000);
    }

    /** 成为主用户 on the robot's LAN row; the robot agrees and the push adds its internet row. */
    private void becomeMainUser() throws Exception {
        choose(menu(0), "成为主用户");
        assertEquals("绑定用户成功", toastAfter(() -> assertEquals(0, ROBOT.agreeBindMainUser(mA))));
        // The LAN row plus the new internet row.
        assertEquals(2, mList.getCount());
    }

    private void login(String user) {
        AppRun.logIn(a, user, PASS);
        assertEquals("已登录 | " + user, ((TextView) a.findViewById(R.id.user_state_text)).getText().toString());
    }

    /** Wi-Fi up with a loopback address, then 我的机器人 -> scan, to its end (its toasts come first). */
    private void scan() throws Exception {
        AppRun.scan(a);
        // The scan must end within 20000 ms; its result toast comes after.
        waitFor(a.findViewById(R.id.scan_lan_device)::isEnabled, 20000);
        assertEquals("找到1个机器人", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Long-presses a row of the robot list: the list's own long-press path (no touch point, so the
     * context menu shows as a dialog, as on the Android this app was written for).
     */
    private AlertDialog menu(int pos) throws Exception {
        waitFor(() -> mList.getChildCount() > pos, 1000); // the rows laid out
        // True only when the list handled the request and showed the menu.
        assertTrue(mList.showContextMenuForChild(mList.getChildAt(pos)));
        return dialog();
    }

    private static List<String> titles(AlertDialog menu) {
        List<String> l = new ArrayList<String>();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            l.add(((MenuItem) menu.getListView().getItemAtPosition(i)).getTitle().toString());
        }
        return l;
    }

    /** Picks an item of the context menu; returns the toast it shows at once, if any. */
    private static String choose(AlertDialog menu, String title) {
        int n = ShadowToast.shownToastCount();
        // Picks the item by title, so the order of the items doesn't matter.
        shadowOf(menu).clickOnItem(titles(menu).indexOf(title));
        ShadowLooper.idleMainLooper();
        // Null when no new toast appeared, so an older toast is never returned.
        return ShadowToast.shownToastCount() > n ? ShadowToast.getTextOfLatestToast() : null;
    }

    /** Presses a button of the latest dialog; returns the toast it shows at once, if any. */
    private static String press(int which) {
        int n = ShadowToast.shownToastCount();
        // dialog() gives the latest dialog, so after a delete it is the confirm dialog that gets
        // pressed.
        dialog().getButton(which).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowToast.shownToastCount() > n ? ShadowToast.getTextOfLatestToast() : null;
    }

    private String text(int pos, int id) {
        // Builds a fresh row view from the adapter each time, so it shows the data after a push
        // even before the list lays out again.
        return ((TextView) mList.getAdapter().getView(pos, null, mList).findViewById(id)).getText().toString();
    }
}
