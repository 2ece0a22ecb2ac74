/*
 * Exercises the main screen's check-new-version button against a local update server whose config
 * file lives under stubs/. checkNewVersion taps the button and waits for it to be enabled again,
 * which marks the end of the background check. serve rewrites one field of the served config and
 * keeps the original bytes. restoreConfig writes those bytes back after each test, so no test sees
 * another's edit. The assertions then read toasts, the latest dialog, the downloaded file and the
 * install intent. One case uses its own chunked HTTP server; another checks a screen reopened
 * after exit.
 */
package com.jalnovio.t100.client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.jalnovio.t100.remote.Account;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;

import stubs.AccountServer;
import stubs.Robot;

/** Check new version, against the update server stand-in (stubs/update); exit, push. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule
    public AppRun app = new AppRun();

    /**
     * The config file serve edited; null while no test has edited it.
     */
    private File mCfg;
    /**
     * Original config bytes, written back after the test.
     */
    private byte[] mCfgBytes;

    @After
    public void restoreConfig() throws Exception {
        // Only tests that called serve have anything to restore.
        if (mCfgBytes != null) {
            Files.write(mCfg.toPath(), mCfgBytes);
        }
    }

    @Test
    public void newerVersionIsDownloadedAndOffered() throws Exception {
        ClientMainActivity a = app.launch();
        checkNewVersion(a);
        assertTrue(ShadowToast.showedToast("正在检查新版本"));
        assertTrue(ShadowToast.showedToast("发现新版本，准备下载 ..."));
        // The download progress dialog ends at 100 and is no longer showing once the check is
        // over.
        ProgressDialog d = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(100, d.getProgress());
        assertFalse(d.isShowing());

        File apk = new File(UpdateClient.getDownloadFilePath());
        JSONObject c = new JSONObject(new String(Files.readAllBytes(config().toPath()), UTF_8));
        // The path of the config's "path" URL maps onto a file under stubs/. For example,
        // /update/client.apk is read from stubs/update/client.apk.
        File served = new File("stubs" + new URL(c.getString("path")).getPath());
        assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(apk.toPath()));
        // The install is offered as ACTION_VIEW on the downloaded file's URI with the APK MIME
        // type.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(Uri.fromFile(apk), i.getData());
        assertEquals("application/vnd.android.package-archive", i.getType());
    }

    @Test
    public void sameVersionIsNotNew() throws Exception {
        ClientMainActivity a = app.launch();
        // Serving the app's own version number must yield "no new version", with no dialog and no
        // activity started.
        serve("version_number", ClientSettings.getVersionNumber());
        checkNewVersion(a);
        assertEquals("没有新版本", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void missingPackageToastsDownloadError() throws Exception {
        ClientMainActivity a = app.launch();
        // A package path the server does not have must end in the download error toast and no
        // install.
        serve("path", "http://update.example:8080/update/missing.apk");
        checkNewVersion(a);
        assertEquals("新版本下载错误", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void packageSentWithoutLengthIsWrittenWhole() throws Exception {
        ClientMainActivity a = app.launch();
        byte[] apk = "a package sent in chunks".getBytes(UTF_8);
        // Port 0 lets the OS pick a free loopback port; backlog 1 suffices for the one request.
        HttpServer chunked = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 1);
        chunked.createContext("/", ex -> {
            // With length 0, HttpServer sends a chunked body. The client cannot learn the size up
            // front, yet the whole body must end up in the file.
            ex.sendResponseHeaders(200, 0); // no Content-Length
            ex.getResponseBody().write(apk);
            ex.close();
        });
        chunked.start();
        try {
            serve("path", "http://127.0.0.1:" + chunked.getAddress().getPort() + "/client.apk");
            checkNewVersion(a);
        } finally {
            // Stops at once, without waiting for open exchanges.
            chunked.stop(0);
        }
        assertArrayEquals(apk, Files.readAllBytes(new File(UpdateClient.getDownloadFilePath()).toPath()));
    }

    @Test
    public void screenOpenedAgainAfterExitGetsTheUpdateAndPushes() throws Exception {
        ClientMainActivity first = app.launch();
        // Two back presses make the screen finish, as the next assertion checks.
        first.onBackPressed();
        first.onBackPressed();
        assertTrue(first.isFinishing());
        // Ends the first screen's run while static state in the process stays. The second launch
        // must still get the update dialog and the push.
        app.after(); // the screen goes, the process stays
        ClientMainActivity a = app.launch();

        // a robot's main user, on another phone, binds this screen's user to it: a push
        Robot robot = new Robot("T100A0013", "T100B0013", "robot13", "T100ROBOT0013");
        // A fresh robot, registered so that binding doesn't touch the shared one.
        AccountServer.registerRobot(robot.devId, robot.devId2, robot.devName);
        assertEquals(0, Account.logon("reopenmain", "secret13", "reopenmain@mail.example"));
        assertEquals(0, Account.logon("reopenuser", "secret13", "reopenuser@mail.example"));
        // Logs in as the robot's main user from another phone id; its session then binds this
        // screen's user.
        assertEquals(0, Account.login("reopenmain", "secret13", Config.OEM, "other-phone", "5", "1", "1"));
        String sid = Account.getLoginedSessionId();
        assertEquals(0, Account.bindMainUser(sid, robot.devId, robot.devId2));
        assertEquals(0, robot.agreeBindMainUser("reopenmain"));
        AppRun.logIn(a, "reopenuser", "secret13");
        // The bind is done inside toastAfter because it sends a push that this screen shows.
        AppRun.toastAfter(() -> assertEquals(0, Account.bindOtherUser(sid, "reopenuser", robot.devId, robot.devId2)));
        ListView list = a.findViewById(R.id.device_list_view);
        // The push updates the device list to the one bound robot.
        AppRun.waitFor(() -> list.getCount() == 1, 5000);

        checkNewVersion(a);
        // The update dialog must belong to the new screen, not the finished one.
        assertSame(a, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
    }

    /** Taps the button and waits until the app enables it again (the check runs on its own thread). */
    private static void checkNewVersion(ClientMainActivity a) {
        // The button is disabled while a check runs, so waiting for it to be enabled waits for the
        // whole check, up to 20 s.
        View b = a.findViewById(R.id.check_new_version);
        b.performClick();
        assertFalse(b.isEnabled());
        AppRun.waitFor(b::isEnabled, 20000);
    }

    /** The served config file at the path the app asks for. */
    private static File config() throws Exception {
        // Takes only the path of the app's update config URL and reads it under stubs/.
        return new File("stubs" + new URL(Config.getUpdateConfigUriForClient()[0]).getPath());
    }

    /** Serves the config with one field changed; restored after the test. */
    private void serve(String key, String value) throws Exception {
        mCfg = config();
        // Keeps the unedited bytes so restoreConfig can put them back.
        mCfgBytes = Files.readAllBytes(mCfg.toPath());
        JSONObject c = new JSONObject(new String(mCfgBytes, UTF_8));
        // put replaces the field's value; the rest of the config is written back unchanged.
        c.put(key, value);
        Files.write(mCfg.toPath(), c.toString().getBytes(UTF_8));
    }
}
