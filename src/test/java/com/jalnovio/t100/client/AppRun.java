/*
 * JUnit rule plus static helpers that drive the app under Robolectric the way a user would.
 * launch() starts the stub servers, points the LAN scan at loopback, reports storage as mounted
 * and builds the launcher activity; after() tears it down. The servers answer on real threads, so
 * waitFor and idle let real time pass while advancing the main looper in 50 ms steps. toastAfter
 * uses them to catch toasts that appear later.
 */
package com.jalnovio.t100.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.StandIns;

/**
 * Starts the app as the manifest does (the stand-ins up, the launcher activity of the package) and
 * ends it after each test, so that the next test starts it afresh.
 */
public class AppRun extends ExternalResource {
    /**
     * The controller of the last launch; after() destroys only that activity.
     */
    private ActivityController<? extends Activity> mController;

    public ClientMainActivity launch() {
        StandIns.start();
        // the LAN scan goes to this machine, where the robot stand-in answers
        Config.LAN_BROADCAST_ADDRESS = "127.0.0.1";
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context c = RuntimeEnvironment.getApplication();
        // The launcher intent comes from the manifest, so the test starts whatever activity the
        // app declares. The return value is cast to ClientMainActivity.
        Intent i = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        try {
            Class<? extends Activity> cls = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() runs create, start, postCreate, resume and visible, as a real start does.
            mController = Robolectric.buildActivity(cls, i).setup();
        } catch (ClassNotFoundException e) {
            // If the launcher class cannot be loaded, the test fails at once.
            throw new AssertionError(e);
        }
        // Lets work posted during start-up run before the activity is handed back.
        ShadowLooper.idleMainLooper();
        return (ClientMainActivity) mController.get();
    }

    /** Wi-Fi connected, with an address on loopback: the LAN of the robot stand-in. */
    public static void wifiOn(Activity a) throws Exception {
        // Registers a connected Wi-Fi network as the TYPE_WIFI info of the connectivity shadow.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // Any 127.x address is loopback, so the device's Wi-Fi address sits on the same machine
        // the LAN scan is sent to.
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.5"));
        shadowOf((WifiManager) a.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** 用户中心 -> 登录 with name and password. */
    public static void logIn(ClientMainActivity a, String user, String pass) {
        a.findViewById(R.id.menu_user_center).performClick();
        a.findViewById(R.id.user_login).performClick();
        ((EditText) a.findViewById(R.id.login_edit_user)).setText(user);
        ((EditText) a.findViewById(R.id.login_edit_pass)).setText(pass);
        a.findViewById(R.id.login_btn_login).performClick();
        // Runs only the work the click posted. Answers that arrive from server threads need
        // waitFor.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Runs the main looper, its clock going with the real one, until the condition holds: the
     * stand-ins answer on their own threads.
     */
    public static void waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        // Idles once and checks the condition before any sleep, so a condition already met costs
        // no wait.
        ShadowLooper.idleMainLooper();
        while (!condition.getAsBoolean()) {
            // Fails with "timed out" once ms real milliseconds have passed. For example, 10000
            // allows about 200 rounds of 50 ms.
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(50);
        }
    }

    /** Runs the main looper, its clock going with the real one, for ms. */
    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        // A do-while, so even ms 0 sleeps and idles one round.
        do {
            try {
                // The real sleep lets server threads work. idleFor then moves the looper clock by
                // the same 50 ms, so delayed posts such as countdowns come due.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        } while (System.currentTimeMillis() < end);
    }

    /** The toast that the action leads to, on this thread or another. */
    public static String toastAfter(Runnable action) {
        // Counting toasts before the action tells a new toast apart from an older one with the
        // same text.
        int n = ShadowToast.shownToastCount();
        action.run();
        // Waits up to 10 s, because the action may show its toast at once or later from another
        // thread.
        waitFor(() -> ShadowToast.shownToastCount() > n, 10000);
        return ShadowToast.getTextOfLatestToast();
    }

    public static AlertDialog dialog() {
        // The latest AlertDialog Robolectric recorded; callers take it right after the action that
        // opened it.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Holds a button for ms (main-looper time), then releases it. */
    public static void press(Activity a, int id, long ms) {
        View v = a.findViewById(id);
        long t = SystemClock.uptimeMillis();
        // DOWN and UP are sent with the looper clock moved ms in between, so hold handlers see
        // that time pass. SystemClock here follows the looper clock.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
    }

    /** As a user: Wi-Fi up, 我的机器人 -> scan (its button off while it runs); the robot list. */
    public static ListView scan(ClientMainActivity a) throws Exception {
        wifiOn(a);
        a.findViewById(R.id.menu_my_device).performClick();
        a.findViewById(R.id.scan_lan_device).performClick();
        ShadowLooper.idleMainLooper();
        // The scan button is disabled while the scan runs, so this confirms the scan started.
        assertFalse(a.findViewById(R.id.scan_lan_device).isEnabled());
        return a.findViewById(R.id.device_list_view);
    }

    /** Scan, tap the robot's row as soon as the scan shows it; the monitor screen it starts. */
    public static ActivityController<ClientMonitorActivity> openLanRobot(ClientMainActivity a) throws Exception {
        ListView list = scan(a);
        // Waits up to 5 s for exactly one row, the robot that answers on loopback.
        waitFor(() -> list.getCount() == 1, 5000);
        // The row view is taken from the adapter, because the list may not have laid it out yet.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        Intent[] started = new Intent[1];
        // The one-slot array lets the lambda keep the intent. getNextStartedActivity removes the
        // intent from the queue, so it must be saved the one time it is read.
        waitFor(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null, 5000);
        // Robolectric does not start activities on its own, so the monitor screen is built from
        // the captured intent.
        return Robolectric.buildActivity(ClientMonitorActivity.class, started[0]).setup();
    }

    @Override
    protected void after() {
        if (mController != null) {
            // Ends the activity as Android does, pause then stop then destroy, so the next launch
            // starts fresh.
            mController.pause().stop().destroy();
        }
    }
}
