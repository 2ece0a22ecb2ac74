/*
 * Robolectric tests of the account screens, driven through the real views against the stub account
 * and SMS servers that StandIns runs in the same JVM. Each test builds its own user name, mobile
 * number, email and robot id from a sequence number, because server state outlives a test. setUp
 * copies System.out into a buffer so that smsCode() can read the verification codes the SMS stub
 * prints. The helpers open menu items, type into fields and press dialog buttons. They return the
 * toast an action leads to, using AppRun's waitFor and toastAfter, which advance the main looper
 * while the servers answer on other threads.
 */
package com.jalnovio.t100.client;

import static com.jalnovio.t100.client.AppRun.dialog;
import static com.jalnovio.t100.client.AppRun.logIn;
import static com.jalnovio.t100.client.AppRun.toastAfter;
import static com.jalnovio.t100.client.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnovio.t100.remote.Account;
import com.jalnovio.t100.remote.ClientInteractive;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.Set;

import stubs.AccountServer;
import stubs.StandIns;

/** The user center against the account server and SMS stand-ins of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * A JUnit rule, so AppRun.after() destroys the launched activity after every test, including
     * failed ones.
     */
    @Rule
    public AppRun app = new AppRun();

    private static final String PASS = "secret1", NEW = "secret2";
    /**
     * Static, so it keeps counting across the new instance JUnit makes for each test method. The
     * first instance gets mSeq 1, the next 2, and so on.
     */
    private static int sSeq = 0;
    // the server's state lives as long as the JVM: each test has its own users, mobiles, robot
    private final int mSeq = ++sSeq;
    /**
     * %04d pads the number to four digits. For example, mSeq 7 gives the eleven-digit mobile
     * 13579130007, and each test up to 9999 gets a different number.
     */
    private final String mName = "acctuser" + mSeq, mMobile = String.format("1357913%04d", mSeq);
    private final String mEmail = mName + "@mail.example", mDid = "ACCTROBOT" + mSeq;
    /**
     * Collects everything printed on System.out while the copying stream from setUp is installed,
     * from any thread.
     */
    private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();
    private PrintStream mStdout;
    private ClientMainActivity a;

    @Before
    public void setUp() {
        StandIns.start(); // as app.launch() does: users are made before the app starts
        mStdout = System.out; // the SMS stand-in "sends" its codes by printing them
        // Each write goes to both the buffer and the real stdout, so the codes still show in the
        // test log. The one-byte write forwards to the synchronized array write, so the bytes of
        // one call are never split by writes from another thread.
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                write(new byte[] {(byte) b}, 0, 1);
            }

            public synchronized void write(byte[] b, int off, int len) {
                mOut.write(b, off, len);
                mStdout.write(b, off, len);
            }
        }, true));
    }

    @After
    public void restoreStdout() {
        // Restores the real stream even after a failed test, so later tests do not write into this
        // instance's buffer.
        System.setOut(mStdout);
    }

    @Test
    public void logInWithNameOrMobile() {
        assertEquals(0, Account.logonMobile(mName, PASS, mMobile, Config.OEM));
        // The other phone keeps a live session for this user, so the correct password is refused
        // until that session is ended with unlogin.
        String otherSid = otherPhoneBindsRobot();
        a = app.launch();
        logIn(a, mName, "wrong-pass");
        assertEquals("登录失败：用户名或密码错误", ShadowToast.getTextOfLatestToast());
        logIn(a, mName, PASS);
        assertEquals("登录失败：该用户未正常退出，请稍后重新登录", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Account.unlogin(otherSid, PASS));
        // The mobile number also works as the login name. The robot the other phone bound shows up
        // as the only row of the device list.
        logIn(a, mMobile, PASS);
        assertEquals("已登录 | " + mName, text(R.id.user_state_text));
        ListView list = a.findViewById(R.id.device_list_view);
        assertEquals(1, list.getCount());
        assertEquals(mDid, ((Map<?, ?>) list.getItemAtPosition(0)).get("device_id"));
        assertTrue(ClientInteractive.getInstance().heartbeat() >= 0); // what the 30 s timer sends
    }

    @Test
    public void rememberedPasswordLogsInAtNextStart() {
        assertEquals(0, Account.logonMobile(mName, PASS, mMobile, Config.OEM));
        a = app.launch();
        userItem(R.id.user_login);
        EditText user = a.findViewById(R.id.login_edit_user), pass = a.findViewById(R.id.login_edit_pass);
        assertTrue(user.requestFocus()); // the name is kept when the field loses the focus
        user.setText(mName);
        assertTrue(pass.requestFocus());
        pass.setText(PASS);
        // Ticking remember-password before logging in makes the name and password part of the
        // saved settings.
        a.findViewById(R.id.login_remember_password).performClick();
        a.findViewById(R.id.login_btn_login).performClick();
        assertEquals("已登录 | " + mName, text(R.id.user_state_text));

        app.after(); // the app ends (logging out); a new process reads the saved settings
        // Reloads the settings as ClientApplication.onCreate does at start, so the second launch
        // works only from what was saved.
        ClientSettings.initSettings();
        a = app.launch();
        // Logged in without any user action: the remembered password was used during launch.
        assertTrue(ClientInteractive.getInstance().isLogined());
        userItem(R.id.menu_user_center);
        assertEquals("已登录 | " + mName, text(R.id.user_state_text));
        assertEquals(mName, text(R.id.login_edit_user));
        assertEquals(PASS, text(R.id.login_edit_pass));
    }

    @Test
    public void logOutClearsRobots() {
        assertEquals(0, Account.logonMobile(mName, PASS, mMobile, Config.OEM));
        // The other phone binds the robot and then logs out at once, so the robot stays bound to
        // the user and no competing session remains.
        assertEquals(0, Account.unlogin(otherPhoneBindsRobot(), PASS));
        a = app.launch();
        logIn(a, mName, PASS);
        String sid = ClientInteractive.getInstance().getLoginedSessionId();
        assertEquals(1, ((ListView) a.findViewById(R.id.device_list_view)).getCount());
        userItem(R.id.user_unlogin);
        assertEquals("未登录", text(R.id.user_state_text));
        assertEquals(0, ((ListView) a.findViewById(R.id.device_list_view)).getCount());
        // After logout the old session id is dead on the server: a heartbeat with it returns a
        // negative code.
        assertTrue(Account.heartbeat(sid) < 0);
    }

    @Test
    public void loggingInAgainLeavesNoHeartbeatAfterLogOut() {
        assertEquals(0, Account.logonMobile(mName, PASS, mMobile, Config.OEM));
        a = app.launch();
        // Threads alive before the logins; any Timer thread that appears later belongs to them.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        logIn(a, mName, PASS);
        logIn(a, mName, PASS); // again, without logging out: the server renews this phone's session
        assertEquals("已登录 | " + mName, text(R.id.user_state_text));
        // Logging out must cancel the timer of each login, including the one replaced by the
        // second login. The wait then looks for new threads named Timer-, the name java.util.Timer
        // gives its threads, for up to 2 s.
        userItem(R.id.user_unlogin);
        // no heartbeat timer of either login is left
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("Timer-") && !before.contains(t)), 2000);
    }

    @Test
    public void registerWithSmsCode() {
        a = app.launch();
        userItem(R.id.user_register);
        // Register first shows the agreement page from the app's assets in a dialog. Accepting it
        // opens the register form.
        assertEquals("file:///android_asset/custom/agreement/agreement.htm",
                shadowOf((WebView) dialog().findViewById(R.id.webview)).getLastLoadedUrl());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("注册新用户", text(R.id.title_name));
        assertEquals(View.VISIBLE, form().getVisibility());
        // The helper asks the SMS stub for a code and reads it from the captured output.
        // register() then submits the form with that code and returns the toast.
        assertEquals("注册成功，请使用用户名或手机号登录", register(fillFormAndGetCode(mName, mMobile)));
        logIn(a, mMobile, PASS);
        assertEquals("已登录 | " + mName, text(R.id.user_state_text));
    }

    @Test
    public void registerRefusals() {
        assertEquals(0, Account.logonMobile(mName, PASS, mMobile, Config.OEM));
        a = app.launch();
        // the forgot-password dialog, opened and left, must not keep the form's SMS results
        userItem(R.id.user_login);
        a.findViewById(R.id.login_txt_forget).performClick();
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        userItem(R.id.user_register);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);

        // One valid code is reused for all the refusals. The name clash is reported first; with a
        // fresh name, the mobile clash comes next. A wrong code, and a name with a leading digit,
        // are refused each with their own message.
        String code = fillFormAndGetCode(mName, mMobile);
        assertEquals("注册失败：该用户名已被注册", register(code));
        fill(form(), R.id.reg_edit_user, mName + "x");
        assertEquals("注册失败：该手机号已被注册", register(code));
        assertEquals("注册失败：验证码无效", register("0000"));
        fill(form(), R.id.reg_edit_user, "1" + mName);
        assertEquals("用户名不符合要求", register(code));
    }

    @Test
    public void forgotPasswordBySms() {
        assertEquals(0, Account.logonMobile(mName, PASS, mMobile, Config.OEM));
        a = app.launch();
        userItem(R.id.user_forget_password);
        AlertDialog d = fill(dialog(), R.id.edit_user_name, mMobile);
        Button get = d.findViewById(R.id.btn_get_verify_code);
        get.performClick();
        // The button text ends with the seconds marker once its countdown runs, which shows the
        // code request went out.
        waitFor(() -> get.getText().toString().endsWith(" 秒"), 10000);
        // The wrong code fails here. The retry goes through the login view's forgot link with the
        // code the stub printed.
        assertEquals("验证码无效", ok(fill(d, R.id.edit_verify_code, "0000", R.id.edit_pass, NEW, R.id.edit_pass_again, NEW)));
        // again from the login view, with the code that came
        userItem(R.id.user_login);
        a.findViewById(R.id.login_txt_forget).performClick();
        assertEquals("密码重置成功，请重新登录", ok(fill(dialog(), R.id.edit_user_name, mMobile,
                R.id.edit_verify_code, smsCode(mMobile), R.id.edit_pass, NEW, R.id.edit_pass_again, NEW)));
        logIn(a, mName, NEW);
        assertEquals("已登录 | " + mName, text(R.id.user_state_text));
    }

    @Test
    public void resetWithSecurityCode() {
        assertEquals(0, Account.logon(mName, PASS, mEmail));
        assertEquals(0, Account.forget(mName)); // nothing in the app asks for the code
        String mail = AccountServer.lastMailTo(mEmail);
        // The security code is the last space-separated word of the mail the stub server kept for
        // this address.
        String scode = mail.substring(mail.lastIndexOf(' ') + 1);
        a = app.launch();
        // Each call reopens the dialog from the menu. A mismatched confirmation and an empty code
        // both fail before the right pair succeeds.
        assertEquals("密码重置失败", resetByCode(scode, NEW + "x"));
        assertEquals("密码重置失败", resetByCode("", NEW));
        assertEquals("密码重置成功", resetByCode(scode, NEW));
        logIn(a, mName, NEW);
        assertEquals("已登录 | " + mName, text(R.id.user_state_text));
    }

    @Test
    public void modifyPasswordAndEmail() {
        assertEquals(0, Account.logon(mName, PASS, mEmail));
        a = app.launch();
        userItem(R.id.user_modify_password);
        // Before login, this menu item only shows a toast and opens no dialog.
        assertEquals("您还没有登录", ShadowToast.getTextOfLatestToast());
        logIn(a, mName, PASS);
        assertEquals("修改密码失败", modifyPassword("wrong-pass"));
        assertEquals("修改密码成功", modifyPassword(PASS));
        userItem(R.id.user_modify_email);
        assertEquals("修改电子邮件成功", ok(fill(dialog(), R.id.edit_old_email, mEmail, R.id.edit_new_email, "new" + mEmail)));
        // The shared check logs out, logs back in with NEW, and asks for a reset mail to the new
        // address.
        assertNewPasswordAndEmail();
    }

    @Test
    public void userDataViewModifies() {
        assertEquals(0, Account.logon(mName, PASS, mEmail));
        a = app.launch();
        logIn(a, mName, PASS);
        userItem(R.id.user_data);
        assertEquals("用户信息", text(R.id.title_name));
        View v = a.findViewById(R.id.user_center_data);
        assertEquals(View.VISIBLE, v.getVisibility());
        fill(v, R.id.reg_edit_user, mName, R.id.reg_edit_pass, PASS, R.id.reg_edit_new_pass, NEW,
                R.id.reg_edit_new_pass_again, NEW + "x", R.id.reg_edit_email, "new" + mEmail);
        // The confirmation differs from NEW by a trailing x, so the change is refused. Correcting
        // only that field makes the same form succeed.
        assertEquals("参数错误", click(v, R.id.reg_btn_modify));
        assertEquals("修改用户信息成功", click(fill(v, R.id.reg_edit_new_pass_again, NEW), R.id.reg_btn_modify));
        assertNewPasswordAndEmail();
    }

    @Test
    public void bindViewAndEmailRegisterViewAsControls() {
        assertEquals(0, Account.logonMobile(mName, PASS, mMobile, Config.OEM));
        // A second user whose mobile has the prefix 1357914 in place of 1357913 and the same
        // four-digit ending. For example, mSeq 7 gives 13579140007.
        assertEquals(0, Account.logonMobile(mName + "b", PASS, "1357914" + mMobile.substring(7), Config.OEM));
        AccountServer.registerRobot(mDid, "", "robot");
        a = app.launch();
        // The bind and register views are built and attached directly, without any menu, so they
        // are tested as standalone controls.
        UserCenterBindView bind = new UserCenterBindView(a);
        a.addContentView(bind, new ViewGroup.LayoutParams(-1, -1));
        assertEquals("您还没有登录。", click(bind, R.id.bind_main_user));
        logIn(a, mName, PASS);
        assertEquals("已申请绑定，请等待设备回复", click(fill(bind, R.id.bind_edit_id_main, mDid), R.id.bind_main_user));
        assertEquals(0, Account.agreeBindMainUser(mDid, mName)); // the robot agrees: the server pushes
        // The toast comes from the answer the server pushes on another thread, not from a click,
        // so the test waits up to 10 s for it.
        waitFor(() -> "绑定用户成功".equals(ShadowToast.getTextOfLatestToast()), 10000);
        fill(bind, R.id.bind_edit_id_other, mDid, R.id.bind_edit_user, mName + "b");
        assertEquals("绑定成功", click(bind, R.id.bind_other_user));

        UserCenterRegisterView reg = new UserCenterRegisterView(a);
        a.addContentView(reg, new ViewGroup.LayoutParams(-1, -1));
        fill(reg, R.id.reg_edit_user, mName + "c", R.id.reg_edit_pass, PASS, R.id.reg_edit_pass_again, PASS,
                R.id.reg_edit_email, "no-address");
        assertEquals("参数错误", click(reg, R.id.reg_btn_register));
        assertEquals("注册成功", click(fill(reg, R.id.reg_edit_email, mEmail), R.id.reg_btn_register));
        // The same form is sent again unchanged, and a second registration of the same name fails.
        assertEquals("注册失败", click(reg, R.id.reg_btn_register));
    }

    /** The user's other phone logs in and becomes the main user of a new robot; returns its session. */
    private String otherPhoneBindsRobot() {
        AccountServer.registerRobot(mDid, "", "robot");
        // All of this goes straight through Account without the UI: log in as another client, ask
        // to bind as main user, and let the robot agree.
        assertEquals(0, Account.login(mName, PASS, Config.OEM, "other-phone", "5", "1", "1"));
        // Read right after this login, so it is this login's session id.
        String sid = Account.getLoginedSessionId();
        assertEquals(0, Account.bindMainUser(sid, mDid));
        assertEquals(0, Account.agreeBindMainUser(mDid, mName));
        return sid;
    }

    private void assertNewPasswordAndEmail() {
        userItem(R.id.user_unlogin);
        logIn(a, mName, NEW);
        assertEquals("已登录 | " + mName, text(R.id.user_state_text));
        // forget() mails the stored address, so a mail that reaches the new address proves the
        // email change.
        assertEquals(0, Account.forget(mName));
        assertNotNull(AccountServer.lastMailTo("new" + mEmail));
    }

    /** The register form: fills it, gets the SMS code (the button counts down), returns the code. */
    private String fillFormAndGetCode(String name, String mobile) {
        fill(form(), R.id.reg_edit_user, name, R.id.reg_edit_pass, PASS, R.id.reg_edit_pass_again, PASS,
                R.id.reg_edit_mobile, mobile);
        Button get = form().findViewById(R.id.reg_btn_get_sms_code);
        assertEquals("发送短信验证码成功", click(form(), R.id.reg_btn_get_sms_code));
        waitFor(() -> get.getText().toString().endsWith(" 秒"), 10000);
        assertFalse(get.isEnabled());
        return smsCode(mobile);
    }

    private String register(String code) {
        return click(fill(form(), R.id.reg_edit_sms_code, code), R.id.reg_btn_register);
    }

    private String resetByCode(String scode, String confirm) {
        userItem(R.id.user_reset_password);
        return ok(fill(dialog(), R.id.edit_user_name, mName, R.id.edit_security_code, scode,
                R.id.edit_new_password, NEW, R.id.edit_confirm_new_password, confirm));
    }

    private String modifyPassword(String old) {
        userItem(R.id.user_modify_password);
        return ok(fill(dialog(), R.id.edit_old_pass, old, R.id.edit_new_pass, NEW, R.id.edit_new_pass_confirm, NEW));
    }

    private String smsCode(String mobile) {
        String line = "SMS to +86 " + mobile + ": ";
        waitFor(() -> mOut.toString().contains(line), 10000);
        String s = mOut.toString();
        // Takes the first word after the last line for this mobile, so a newer code replaces an
        // older one. For example, "SMS to +86 13579130007: 4821 more" gives 4821.
        return s.substring(s.lastIndexOf(line) + line.length()).split("\\s")[0];
    }

    private View form() {
        return a.findViewById(R.id.user_center_register);
    }

    private void userItem(int id) {
        a.findViewById(R.id.menu_user_center).performClick();
        a.findViewById(id).performClick();
        // Runs the main-looper work the clicks posted, so the newly shown views are in place
        // before the caller looks them up.
        ShadowLooper.idleMainLooper();
    }

    private String text(int id) {
        // Idles first, so text updates that are still pending reach the view before it is read.
        ShadowLooper.idleMainLooper();
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Types into the fields of a view, a dialog or the activity: id, text, id, text ... */
    private static <T> T fill(T in, Object... idText) {
        for (int i = 0; i < idText.length; i += 2) {
            // Reads the arguments in pairs. An odd count throws on idText[i + 1], and an id that
            // is not an EditText throws ClassCastException.
            int id = (Integer) idText[i];
            // Each container type has its own findViewById. Anything that is neither a View nor an
            // AlertDialog is cast to the activity.
            View v = in instanceof View ? ((View) in).findViewById(id)
                    : in instanceof AlertDialog ? ((AlertDialog) in).findViewById(id)
                    : ((ClientMainActivity) in).findViewById(id);
            ((EditText) v).setText((String) idText[i + 1]);
        }
        // Returns its argument, so calls can chain straight into press, ok or click.
        return in;
    }

    private static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // Runs what the button click posted on the main looper.
        ShadowLooper.idleMainLooper();
    }

    private String ok(AlertDialog d) {
        // Presses the positive button and returns the toast that follows, waiting up to 10 s.
        return toastAfter(() -> press(d, AlertDialog.BUTTON_POSITIVE));
    }

    private String click(View in, int id) {
        // Clicks the view with that id inside in and returns the resulting toast.
        return toastAfter(in.findViewById(id)::performClick);
    }

}
