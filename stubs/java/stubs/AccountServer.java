/*
 * Stand-in for the account server (service.vendor.example:8080) that remote/Account talks to:
 * users, sessions, robots, bindings and push channels kept in memory, every path of Account
 * answered in the shapes Account parses (its empty keys included), bodies DES-encrypted as
 * HTTPUtil does, pushes through the push stand-in (PushManager.pushMessage).
 */
package stubs;

import android.util.Log;

import com.baidu.android.pushservice.PushManager;
import com.jalnovio.t100.remote.Account;
import com.jalnovio.t100.remote.Device;
import com.jalnovio.t100.remote.HTTPUtil;
import com.jalnovio.t100.remote.push.baidu.FormatMessage;
import com.jalnovio.t100.util.TextUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AccountServer {
    public static final String TAG = "AccountServer";

    public static final String HOST = "service.vendor.example";
    public static final int PORT = 8080;

    /** The key Account encrypts its bodies with (Account.DES_KEY). */
    private static final String DES_KEY = "DES_KEY_PLACEHOLDER";

    /** A session or a robot without a login or heartbeat for this long is gone. */
    public static final long SESSION_TIMEOUT_MS = 90 * 1000;
    public static final long ROBOT_TIMEOUT_MS = 90 * 1000;

    private static class UserRec {
        String name;
        String pass;
        String email;
        String mobile;
        String sid;
        long seen;
        String pushUserId = "";
        long pushChannelId;
        String securityCode;
    }

    private static class Robot {
        String did;
        String did2 = "";
        String name;
        String cid = "";
        boolean online;
        long seen;
        String loginTime = "";
        String pushUserId = "";
        long pushChannelId;
        String main;
        LinkedHashSet<String> others = new LinkedHashSet<String>();
        LinkedHashSet<String> pending = new LinkedHashSet<String>();
    }

    private static class Push {
        long channel;
        String message;

        Push(long channel, String message) {
            this.channel = channel;
            this.message = message;
        }
    }

    private static HttpServer mServer = null;
    private static final SecureRandom mRandom = new SecureRandom();
    private static final LinkedHashMap<String, UserRec> mUsers = new LinkedHashMap<String, UserRec>();
    private static final HashMap<String, UserRec> mSessions = new HashMap<String, UserRec>();
    private static final LinkedHashMap<String, Robot> mRobots = new LinkedHashMap<String, Robot>();
    private static final HashMap<String, String> mMails = new HashMap<String, String>();

    private AccountServer() {}

    /**
     * Starts the server once per JVM, on the address HOST resolves to (stubs/hosts: 127.0.0.3).
     */
    /** The address stubs/hosts gives the host, which must be on this machine. */
    static InetAddress loopbackAddress(String host) throws IOException {
        InetAddress addr = InetAddress.getByName(host);
        if (!addr.isLoopbackAddress()) {
            throw new IllegalStateException(host + " is " + addr + ", not loopback: run with -Djdk.net.hosts.file=stubs/hosts");
        }
        return addr;
    }

    public static synchronized void start() {
        if (mServer != null) {
            return;
        }
        try {
            InetAddress addr = loopbackAddress(HOST);
            HttpServer server = HttpServer.create(new InetSocketAddress(addr, PORT), 16);
            server.createContext("/", AccountServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "AccountServer");
                t.setDaemon(true);
                return t;
            }));
            // The dispatcher thread takes the daemon flag of the thread that starts it, so the
            // server never keeps the JVM alive.
            Thread starter = new Thread(server::start, "AccountServer-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            ScheduledExecutorService sweeper = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "AccountServer-sweep");
                t.setDaemon(true);
                return t;
            });
            sweeper.scheduleWithFixedDelay(AccountServer::sweep, 5, 5, TimeUnit.SECONDS);
            mServer = server;
            Log.d(TAG, "listening on " + addr.getHostAddress() + ":" + PORT);
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("AccountServer: " + e, e);
        }
    }

    /**
     * The robot's own record as the maker keeps it: its second id and name, which dlogin does not
     * send. Creates the robot (offline) if the server does not know it yet.
     */
    public static synchronized void registerRobot(String did, String did2, String name) {
        Robot r = robot(did, true);
        r.did2 = did2 == null ? "" : did2;
        r.name = name;
    }

    /**
     * The text of the last mail sent to this address (as printed), or null.
     */
    public static synchronized String lastMailTo(String email) {
        return mMails.get(email);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String body = IOUtils.toString(ex.getRequestBody(), StandardCharsets.UTF_8);
            if (Account.HTTP_URL_GETVERSION.equals(path)) {
                // A plain request, answered in plain text.
                JSONObject o = ok();
                o.put("version", "1");
                send(ex, 200, o.toString());
                return;
            }
            String text = HTTPUtil.decrypt(body, DES_KEY);
            if (text == null) {
                Log.d(TAG, path + ": body not readable");
                send(ex, 400, "");
                return;
            }
            JSONObject req = new JSONObject(text);
            ArrayList<Push> pushes = new ArrayList<Push>();
            JSONObject resp;
            synchronized (AccountServer.class) {
                resp = answer(path, req, pushes);
            }
            if (resp == null) {
                send(ex, 404, "");
                return;
            }
            Log.d(TAG, path + " " + text + " -> " + resp);
            send(ex, 200, HTTPUtil.encrypt(resp.toString(), DES_KEY));
            deliver(pushes);
        } catch (Exception e) {
            Log.d(TAG, "handle: " + e);
            try {
                send(ex, 400, "");
            } catch (IOException e2) {
                // the answer had already gone
            }
        } finally {
            ex.close();
        }
    }

    private static void deliver(ArrayList<Push> pushes) {
        for (Push p : pushes) {
            try {
                boolean sent = PushManager.pushMessage(String.valueOf(p.channel), p.message);
                Log.d(TAG, "push to " + p.channel + (sent ? ": " : " (not delivered): ") + p.message);
            } catch (Exception e) {
                Log.d(TAG, "push to " + p.channel + ": " + e);
            }
        }
    }

    private static JSONObject answer(String path, JSONObject req, ArrayList<Push> pushes) throws JSONException {
        switch (path) {
        case Account.HTTP_URL_LOGON:
            return logon(req);
        case Account.HTTP_URL_LOGIN:
            return login(req);
        case Account.HTTP_URL_HEARTBEAT: {
            UserRec u = session(req.optString(""));
            if (u == null) {
                return reply("error", null);
            }
            u.seen = now();
            return ok();
        }
        case Account.HTTP_URL_INFO: {
            UserRec u = session(req.optString(""));
            if (u == null) {
                return reply("error", null);
            }
            u.pushUserId = req.optString("pushuserid");
            u.pushChannelId = req.optLong("pushchnid", 0);
            return ok();
        }
        case Account.HTTP_URL_DLOGIN:
            return dlogin(req, pushes);
        case Account.HTTP_URL_DHEARTBEAT: {
            Robot r = mRobots.get(req.optString("did"));
            if (r == null || !r.online) {
                return reply("error", null);
            }
            r.seen = now();
            return ok();
        }
        case Account.HTTP_URL_DINFO: {
            Robot r = mRobots.get(req.optString("did"));
            if (r == null) {
                return reply("error", null);
            }
            r.pushUserId = req.optString("pushuserid");
            r.pushChannelId = req.optLong("pushchnid", 0);
            return ok();
        }
        case Account.HTTP_URL_FORGET:
            return forget(req);
        case Account.HTTP_URL_MODIFY:
            return modify(req);
        case Account.HTTP_URL_GET_BOUND_DEVICES:
            return boundDevices(req);
        case Account.HTTP_URL_GET_BOUND_DEVICE_USERS:
            return boundDeviceUsers(req);
        case Account.HTTP_URL_BIND:
            return bind(req, pushes);
        default:
            return null;
        }
    }

    private static JSONObject logon(JSONObject req) throws JSONException {
        String name = req.optString("user");
        String pass = req.optString("pass");
        String usertype = req.optString("usertype");
        String mobile = null;
        String email = null;

        if (TextUtil.isInvalidUsername(name)) {
            return reply("error", Account.ERROR_STR_USERNAME_FORMAT_INVALID);
        }
        if (TextUtil.isInvalidPassword(pass)) {
            return reply("error", Account.ERROR_STR_PASSWORD_FORMAT_INVALID);
        }
        if (Account.USER_TYPE_MOBILE.equals(usertype)) {
            mobile = req.optString("mobile");
            if (TextUtil.isInvalidMobileNumber(mobile)) {
                return reply("error", Account.ERROR_STR_MOBILE_FORMAT_INVALID);
            }
        } else if (usertype.isEmpty() || Account.USER_TYPE_EMAIL.equals(usertype)) {
            email = req.optString("email");
            if (TextUtil.isInvalidEmail(email)) {
                return reply("error", null);
            }
        } else {
            return reply("error", Account.ERROR_STR_USERTYPE_INVALID);
        }
        if (mUsers.containsKey(name)) {
            return reply("existed", Account.ERROR_STR_USENAME_ALREADY_EXISTED);
        }
        if (mobile != null && byMobile(mobile) != null) {
            return reply("existed", Account.ERROR_STR_MOBILE_ALREADY_EXISTED);
        }

        UserRec u = new UserRec();
        u.name = name;
        u.pass = pass;
        u.email = email;
        u.mobile = mobile;
        mUsers.put(name, u);
        return ok();
    }

    private static JSONObject login(JSONObject req) throws JSONException {
        String user = req.optString("user");
        String pass = req.optString("pass");

        if (Account.LOGIN_TYPE_UNLOGIN.equals(req.optString("type"))) {
            // ClientInteractive sends its session id as "user"; a name with its password works too.
            UserRec u = session(user);
            if (u == null) {
                u = mUsers.get(user);
                if (u == null || !u.pass.equals(pass) || u.sid == null) {
                    return reply("error", null);
                }
            }
            endSession(u);
            return ok();
        }
        if (!Account.LOGIN_TYPE_LOGIN.equals(req.optString("type"))) {
            return reply("error", null);
        }

        String usertype = req.optString("usertype");
        UserRec u;
        if (Account.USER_TYPE_MOBILE.equals(usertype)) {
            if (TextUtil.isInvalidMobileNumber(user)) {
                return reply("error", Account.ERROR_STR_MOBILE_FORMAT_INVALID);
            }
            u = byMobile(user);
        } else if (usertype.isEmpty()) {
            u = mUsers.get(user);
        } else {
            return reply("error", Account.ERROR_STR_USERTYPE_INVALID);
        }
        if (u == null) {
            return reply("error", Account.ERROR_STR_USER_NOT_EXISTED);
        }
        if (!u.pass.equals(pass)) {
            return reply("error", Account.ERROR_STR_USER_PASSWORD_INVALID);
        }
        String pushUserId = req.optString("pushuserid");
        // A live session of another push client (another phone) keeps the user; the same client
        // logging in again replaces its own session.
        if (alive(u) && !u.pushUserId.equals(pushUserId)) {
            return reply("error", Account.ERROR_STR_USER_ALREADY_LOGINED);
        }

        endSession(u);
        u.sid = UUID.randomUUID().toString().replace("-", "");
        u.seen = now();
        u.pushUserId = pushUserId;
        u.pushChannelId = req.optLong("pushchnid", 0);
        mSessions.put(u.sid, u);

        JSONObject o = ok();
        o.put("username", u.name);
        o.put("", u.sid);
        return o;
    }

    private static JSONObject dlogin(JSONObject req, ArrayList<Push> pushes) throws JSONException {
        String did = req.optString("did");
        if (did.isEmpty()) {
            return reply("error", null);
        }
        Robot r = robot(did, !Account.LOGIN_TYPE_UNLOGIN.equals(req.optString("type")));
        if (r == null) {
            return reply("error", null);
        }

        if (Account.LOGIN_TYPE_UNLOGIN.equals(req.optString("type"))) {
            if (r.online) {
                r.online = false;
                statusChange(r, pushes);
            }
            return ok();
        }
        if (!Account.LOGIN_TYPE_LOGIN.equals(req.optString("type"))) {
            return reply("error", null);
        }

        // The robot names its custom id (its IOTC uid) in ""; without one it is handed one.
        String cid = req.optString("");
        if (!cid.isEmpty()) {
            r.cid = cid;
        } else if (r.cid.isEmpty()) {
            r.cid = newCustomId();
        }
        r.pushUserId = req.optString("pushuserid");
        r.pushChannelId = req.optLong("pushchnid", 0);
        r.seen = now();

        JSONObject o;
        if (r.online) {
            o = reply("logined", null);
        } else {
            r.online = true;
            r.loginTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            statusChange(r, pushes);
            o = ok();
        }
        if (req.has("version")) {
            o.put("", r.cid);
        }
        return o;
    }

    private static JSONObject forget(JSONObject req) throws JSONException {
        UserRec u = mUsers.get(req.optString("user"));
        if (u == null || u.email == null) {
            return reply("error", u == null ? Account.ERROR_STR_USER_NOT_EXISTED : null);
        }
        u.securityCode = String.format(Locale.US, "%06d", mRandom.nextInt(1000000));
        String mail = "security code " + u.securityCode;
        mMails.put(u.email, mail);
        System.out.println("Mail to " + u.email + ": " + mail);
        return ok();
    }

    private static JSONObject modify(JSONObject req) throws JSONException {
        String type = req.optString("type");

        if (Account.MODIFY_TYPE_MODIFY_ACCOUNT.equals(type)) {
            UserRec u = session(req.optString(""));
            if (u == null || (req.has("user") && !u.name.equals(req.optString("user")))) {
                return reply("error", null);
            }
            String newpass = req.has("newpass") ? req.optString("newpass") : null;
            String email = req.optString("email");
            if (newpass == null && email.isEmpty()) {
                return reply("error", null);
            }
            if (newpass != null) {
                if (!u.pass.equals(req.optString("oldpass"))) {
                    return reply("error", Account.ERROR_STR_USER_PASSWORD_INVALID);
                }
                if (TextUtil.isInvalidPassword(newpass)) {
                    return reply("error", Account.ERROR_STR_PASSWORD_FORMAT_INVALID);
                }
            }
            if (!email.isEmpty() && TextUtil.isInvalidEmail(email)) {
                return reply("error", null);
            }
            if (newpass != null) {
                u.pass = newpass;
            }
            if (!email.isEmpty()) {
                u.email = email;
            }
            return ok();
        }

        if (Account.MODIFY_TYPE_RESET_PASSWORD.equals(type)) {
            String user = req.optString("user");
            String pass = req.optString("pass");
            UserRec u;
            boolean needCode;
            if (Account.USER_TYPE_MOBILE.equals(req.optString("usertype"))) {
                if (TextUtil.isInvalidMobileNumber(user)) {
                    return reply("error", Account.ERROR_STR_MOBILE_FORMAT_INVALID);
                }
                u = byMobile(user);
                // "client": the app has checked the SMS code itself.
                needCode = !"client".equals(req.optString("verifytype"));
            } else {
                u = mUsers.get(user);
                needCode = true;
            }
            if (u == null) {
                return reply("error", Account.ERROR_STR_USER_NOT_EXISTED);
            }
            if (needCode && (u.securityCode == null || !u.securityCode.equals(req.optString("scode")))) {
                return reply("error", null);
            }
            if (TextUtil.isInvalidPassword(pass)) {
                return reply("error", Account.ERROR_STR_PASSWORD_FORMAT_INVALID);
            }
            u.pass = pass;
            if (needCode) {
                u.securityCode = null;
            }
            return ok();
        }

        return reply("error", null);
    }

    private static JSONObject boundDevices(JSONObject req) throws JSONException {
        UserRec u = session(req.optString(""));
        if (u == null) {
            return reply("error", null);
        }
        JSONArray list = new JSONArray();
        for (Robot r : mRobots.values()) {
            boolean main = u.name.equals(r.main);
            if (main || r.others.contains(u.name)) {
                JSONObject o = robotJson(r);
                o.put("", r.cid);
                o.put("main", main ? 1 : 0);
                list.put(o);
            }
        }
        return listAnswer(list);
    }

    private static JSONObject boundDeviceUsers(JSONObject req) throws JSONException {
        UserRec u = session(req.optString(""));
        Robot r = mRobots.get(req.optString("did"));
        if (u == null || r == null || !isBound(r, u.name)) {
            return reply("error", null);
        }
        JSONArray list = new JSONArray();
        if (r.main != null) {
            list.put(new JSONObject().put("user", r.main).put("main", 1));
        }
        for (String other : r.others) {
            list.put(new JSONObject().put("user", other).put("main", 0));
        }
        return listAnswer(list);
    }

    private static JSONObject bind(JSONObject req, ArrayList<Push> pushes) throws JSONException {
        String type = req.optString("type");
        String user = req.optString("user");
        Robot r = mRobots.get(req.optString("did"));
        if (r == null) {
            return reply("error", null);
        }

        if (Account.BIND_TYPE_AGREE_BIND_MAIN_USER.equals(type)
                || Account.BIND_TYPE_DISAGREE_BIND_MAIN_USER.equals(type)) {
            // The robot's answer to a waiting request.
            if (!r.pending.remove(user)) {
                return reply("error", null);
            }
            if (Account.BIND_TYPE_DISAGREE_BIND_MAIN_USER.equals(type)) {
                pushToUser(user, FormatMessage.ACTION_BIND_MAIN_USER_FAIL, robotJson(r), pushes);
                return ok();
            }
            r.main = user;
            r.others.remove(user);
            pushToUser(user, FormatMessage.ACTION_BIND_MAIN_USER_SUCCESS, bindContent(r), pushes);
            // The robot has its main user now: the other waiting requests fail.
            for (String other : r.pending) {
                pushToUser(other, FormatMessage.ACTION_BIND_MAIN_USER_FAIL, robotJson(r), pushes);
            }
            r.pending.clear();
            return ok();
        }

        UserRec u = session(req.optString(""));
        if (u == null) {
            return reply("error", null);
        }
        String did2 = req.optString("did2");

        if (Account.BIND_TYPE_REQUEST_BIND_MAIN_USER.equals(type)) {
            if (r.main != null || (!did2.isEmpty() && !r.did2.isEmpty() && !did2.equals(r.did2))) {
                return reply("error", null);
            }
            if (r.did2.isEmpty()) {
                r.did2 = did2;
            }
            r.pending.add(u.name);
            // Tell the robot through its own push channel, if it gave one.
            if (r.pushChannelId != 0) {
                JSONObject content = robotJson(r).put("user", u.name);
                pushes.add(new Push(r.pushChannelId, message(FormatMessage.TYPE_DEVICE, r.did,
                        FormatMessage.ACTION_REQUEST_BIND_MAIN_USER, content)));
            }
            return ok();
        }

        if (Account.BIND_TYPE_REQUEST_BIND_OTHER_USER.equals(type)) {
            UserRec other = mUsers.get(user);
            if (!u.name.equals(r.main) || other == null || isBound(r, user)) {
                return reply("error", null);
            }
            r.others.add(user);
            pushToUser(user, FormatMessage.ACTION_BIND_OTHER_USER_SUCCESS, bindContent(r), pushes);
            return ok();
        }

        if (Account.BIND_TYPE_REMOVE_BIND_OTHER_USER.equals(type)) {
            // The main user removes anyone, any user removes himself.
            if (!isBound(r, user) || !(u.name.equals(user) || u.name.equals(r.main))) {
                return reply("error", null);
            }
            if (user.equals(r.main)) {
                r.main = null;
            } else {
                r.others.remove(user);
            }
            JSONObject content = new JSONObject().put("did", r.did).put("did2", r.did2);
            pushToUser(user, FormatMessage.ACTION_UNBIND_DEVICE_USER, content, pushes);
            return ok();
        }

        return reply("error", null);
    }

    private static void sweep() {
        ArrayList<Push> pushes = new ArrayList<Push>();
        synchronized (AccountServer.class) {
            Iterator<UserRec> it = mSessions.values().iterator();
            while (it.hasNext()) {
                UserRec u = it.next();
                if (!alive(u)) {
                    Log.d(TAG, "session of " + u.name + " timed out");
                    u.sid = null;
                    it.remove();
                }
            }
            for (Robot r : mRobots.values()) {
                if (r.online && now() - r.seen > ROBOT_TIMEOUT_MS) {
                    Log.d(TAG, "robot " + r.did + " timed out");
                    r.online = false;
                    try {
                        statusChange(r, pushes);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        deliver(pushes);
    }

    private static void statusChange(Robot r, ArrayList<Push> pushes) throws JSONException {
        JSONObject content = robotJson(r);
        content.put("cid", r.cid);
        if (r.main != null) {
            pushToUser(r.main, FormatMessage.ACTION_DEVICE_STATUS_CHANGE, content, pushes);
        }
        for (String other : r.others) {
            pushToUser(other, FormatMessage.ACTION_DEVICE_STATUS_CHANGE, content, pushes);
        }
    }

    /** Queues a client message for a user who is logged in with a push channel. */
    private static void pushToUser(String name, String action, JSONObject content, ArrayList<Push> pushes) {
        UserRec u = mUsers.get(name);
        if (u != null && alive(u) && u.pushChannelId != 0) {
            pushes.add(new Push(u.pushChannelId, message(FormatMessage.TYPE_CLIENT, name, action, content)));
        }
    }

    private static String message(String type, String target, String action, JSONObject content) {
        return FormatMessage.buildFormatMessage(type, "", target, action, content).toJSONObject().toString();
    }

    private static JSONObject robotJson(Robot r) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("did", r.did);
        o.put("did2", r.did2);
        o.put("name", r.name);
        o.put("status", r.online ? Device.DEVICE_STATUS_ACTIVE : Device.DEVICE_STATUS_INACTIVE);
        return o;
    }

    private static JSONObject bindContent(Robot r) throws JSONException {
        return robotJson(r).put("cid", r.cid).put("time", r.loginTime);
    }

    private static JSONObject listAnswer(JSONArray list) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("size", list.length());
        result.put("list", list);
        JSONObject o = ok();
        o.put("result", result);
        return o;
    }

    private static JSONObject ok() throws JSONException {
        return reply("success", null);
    }

    /** Every answer: status "" (served), the result, and the refusal's desp if any. */

    private static JSONObject reply(String result, String desp) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("status", "");
        o.put("result", result);
        o.put("desp", desp);
        return o;
    }

    private static boolean isBound(Robot r, String name) {
        return name.equals(r.main) || r.others.contains(name);
    }

    private static Robot robot(String did, boolean create) {
        Robot r = mRobots.get(did);
        if (r == null && create) {
            r = new Robot();
            r.did = did;
            mRobots.put(did, r);
        }
        return r;
    }

    private static UserRec byMobile(String mobile) {
        for (UserRec u : mUsers.values()) {
            if (mobile.equals(u.mobile)) {
                return u;
            }
        }
        return null;
    }

    private static UserRec session(String sid) {
        UserRec u = mSessions.get(sid);
        return u != null && alive(u) ? u : null;
    }

    private static boolean alive(UserRec u) {
        return u.sid != null && now() - u.seen <= SESSION_TIMEOUT_MS;
    }

    private static void endSession(UserRec u) {
        if (u.sid != null) {
            mSessions.remove(u.sid);
            u.sid = null;
        }
    }

    private static String newCustomId() {
        String chars = "ABCDEFGHJKLMNPRSTUVWXYZ0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            sb.append(chars.charAt(mRandom.nextInt(chars.length())));
        }
        return sb.toString();
    }

    private static long now() {
        return System.nanoTime() / 1000000;
    }

    private static void send(HttpExchange ex, int code, String text) throws IOException {
        byte[] b = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) {
            OutputStream ous = ex.getResponseBody();
            ous.write(b);
            ous.close();
        }
    }
}
