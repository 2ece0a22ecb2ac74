/*
 * Wraps the account service's HTTP API as static calls: each method builds a JSON request, posts
 * it through HTTPUtil.post to HTTP_URL_PREFIX plus an endpoint path, and turns the JSON reply into
 * an ERROR_* code or a list of Association objects. The URL prefix is built during class
 * initialization and rebuilt by getHostIp after it resolves the host name, which getVersion does
 * before posting; every other call uses whatever prefix is current at that moment. A successful
 * login or loginWithMobile stores the returned user name and session id in static fields that
 * unlogin clears, and dlogin2 hands a decrypted custom id to ClientSettings. Most int methods
 * share one reply pattern: a null reply gives ERROR_TIMEOUT, unparsable JSON or a missing field
 * gives ERROR_DATA, a status that fails the check gives ERROR_SERVER_FAIL, and then the result
 * string picks the code.
 */
package com.jalnovio.t100.remote;

import android.util.Log;

import com.jalnovio.t100.client.ClientSettings;
import com.jalnovio.t100.util.TextUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so the host, the URL prefix and the login fields are shared by every
 * caller in the process and are read and written without any locking.
 */
public class Account {

    public static final String TAG = "Account";

    /**
     * Endpoint paths appended directly to HTTP_URL_PREFIX, so each begins with a slash; the
     * d-prefixed ones serve the device-side calls, which put a did in the request.
     */
    public static final String HTTP_URL_LOGON = "/logon.do";
    /**
     * Shared by login, loginWithMobile and unlogin, whose requests differ in the type field and in
     * whether usertype is sent.
     */
    public static final String HTTP_URL_LOGIN = "/login.do";
    public static final String HTTP_URL_HEARTBEAT = "/heartbeat.do";
    public static final String HTTP_URL_INFO = "/info.do";
    public static final String HTTP_URL_DHEARTBEAT = "/dheartbeat.do";
    /**
     * Shared by dlogin, dlogin2 and dunlogin; their requests differ in the type field and in
     * dlogin2's extra version field.
     */
    public static final String HTTP_URL_DLOGIN = "/dlogin.do";
    public static final String HTTP_URL_DINFO = "/dinfo.do";
    public static final String HTTP_URL_FORGET = "/forget.do";
    /**
     * Shared by modifyAccount, resetPassword and resetPasswordByMobile, each of which sets its own
     * MODIFY_TYPE_* value in the type field.
     */
    public static final String HTTP_URL_MODIFY = "/modify.do";
    public static final String HTTP_URL_GET_BOUND_DEVICES = "/getbounddevices.do";
    public static final String HTTP_URL_GET_BOUND_DEVICE_USERS = "/getbounddeviceusers.do";
    /**
     * Target of all five binding requests; the BIND_TYPE_* value in the type field is what selects
     * the operation.
     */
    public static final String HTTP_URL_BIND = "/bind.do";
    public static final String HTTP_URL_GETVERSION = "/getVersion.do";

    /**
     * Name resolved by getHostIp. HTTP_HOST_IP starts out equal to the name, so until a lookup
     * succeeds the prefix is built from the name.
     */
    private static String HTTP_HOST_NAME = "service.vendor.example";
    private static String HTTP_HOST_IP = HTTP_HOST_NAME;
    private static String HTTP_PORT = "8080";
    private static String HTTP_URI_PREFIX = "";
    /**
     * Computed during class initialization, which runs static initializers in textual order, so
     * the four fields above must stay declared first; placed earlier, getHttpUrlPrefix would read
     * them while still null and build a prefix from null values. Not final: getHostIp reassigns it
     * after a successful lookup.
     */
    private static String HTTP_URL_PREFIX = getHttpUrlPrefix();

    /**
     * Passed as the key argument of every HTTPUtil.post call in this class except getVersion,
     * which passes null.
     */
    private static final String DES_KEY = "DES_KEY_PLACEHOLDER";
    /**
     * Keys for encryptCid and decryptCid, cycled over the text one character at a time.
     */
    private static final String CID_ENCRYPT_KEY = "";
    private static final String CID_DECRYPT_KEY = "";

    /**
     * Set only from a successful login or loginWithMobile reply that carries the fields, and
     * cleared by unlogin whatever its outcome; read through the getters further down.
     */
    private static String loginedUsername;
    private static String loginedSessionId;

    /**
     * Non-negative codes come from accepted replies, with ERROR_LOGINED returned only by dlogin
     * and dlogin2; negative codes come from failures, ERROR_TIMEOUT standing for a null reply.
     */
    public static final int ERROR_SUCCESS = 0;
    public static final int ERROR_LOGINED = 1;
    public static final int ERROR_TIMEOUT = -1;
    public static final int ERROR_SERVER_FAIL = -2;
    public static final int ERROR_DATA = -3;
    public static final int ERROR_UNKNOWN = -4;
    public static final int ERROR_SERVER_BUSY = -5;

    /**
     * Per-operation failures for a non-success result: ERROR_WRONG_ACCOUNT from unlogin, forget
     * and resetPassword, ERROR_INVALID_USERNAME from logon, ERROR_HEARTBEAT from heartbeat, and
     * the bind codes from bindMainUser, bindOtherUser and unbind.
     */
    public static final int ERROR_WRONG_ACCOUNT = -11;
    public static final int ERROR_INVALID_USERNAME = -10;
    public static final int ERROR_HEARTBEAT = -12;
    public static final int ERROR_BIND_WRONG_MAIN_ACCOUNT = -13;
    public static final int ERROR_BIND_WRONG_ACCOUNT = -14;

    /**
     * Numeric forms of the desp strings below. getErrorCode reaches them by parsing the matching
     * ERROR_MAP value rather than by reading these constants, so each one must stay equal to the
     * string stored in the static block.
     */
    public static final int ERROR_USERNAME_FORMAT_INVALID = -101;
    public static final int ERROR_PASSWORD_FORMAT_INVALID = -102;
    public static final int ERROR_MOBILE_FORMAT_INVALID = -103;
    public static final int ERROR_USERTYPE_INVALID = -104;
    public static final int ERROR_USERNAME_ALREADY_EXISTED = -105;
    public static final int ERROR_MOBILE_ALREADY_EXISTED = -106;
    public static final int ERROR_USER_ALREADY_LOGINED = -107;
    public static final int ERROR_USER_PASSWORD_INVALID = -108;
    public static final int ERROR_USER_NOT_EXISTED = -109;

    /**
     * desp values looked up in ERROR_MAP by getErrorCode; matching is exact and case-sensitive.
     */
    public static final String ERROR_STR_USERNAME_FORMAT_INVALID = "username_format_invalid";
    public static final String ERROR_STR_PASSWORD_FORMAT_INVALID = "password_format_invalid";
    public static final String ERROR_STR_MOBILE_FORMAT_INVALID = "mobile_format_invalid";
    public static final String ERROR_STR_USERTYPE_INVALID = "usertype_invalid";
    public static final String ERROR_STR_USENAME_ALREADY_EXISTED = "username_already_existed";
    public static final String ERROR_STR_MOBILE_ALREADY_EXISTED = "mobile_already_existed";
    public static final String ERROR_STR_USER_ALREADY_LOGINED = "user_already_logined";
    public static final String ERROR_STR_USER_PASSWORD_INVALID = "user_password_invalid";
    public static final String ERROR_STR_USER_NOT_EXISTED = "user_not_existed";

    /**
     * Maps each desp string to its code written as a decimal string; getErrorCode parses the value
     * with Integer.parseInt, so an added entry that is not a valid int would throw there. Public
     * and mutable, and filled once in the static block.
     */
    public static HashMap<String, String> ERROR_MAP = new HashMap<String, String>();

    /**
     * Values of the type field for the login endpoints.
     */
    public static final String LOGIN_TYPE_LOGIN = "LOGIN";
    public static final String LOGIN_TYPE_UNLOGIN = "UNLOGIN";

    /**
     * Values of the type field for HTTP_URL_MODIFY; in this class only MODIFY_ACCOUNT and
     * RESET_PASSWORD are sent.
     */
    public static final String MODIFY_TYPE_MODIFY_ACCOUNT = "MODIFY_ACCOUNT";
    public static final String MODIFY_TYPE_MODIFY_PASSWORD = "MODIFY_PASSWORD";
    public static final String MODIFY_TYPE_MODIFY_EMAIL = "MODIFY_EMAIL";
    public static final String MODIFY_TYPE_RESET_PASSWORD = "RESET_PASSWORD";

    public static final String BIND_TYPE_REQUEST_BIND_MAIN_USER = "REQUEST_BIND_MAIN_USER";
    public static final String BIND_TYPE_AGREE_BIND_MAIN_USER = "AGREE_BIND_MAIN_USER";
    public static final String BIND_TYPE_DISAGREE_BIND_MAIN_USER = "DISAGREE_BIND_MAIN_USER";
    public static final String BIND_TYPE_REQUEST_BIND_OTHER_USER = "REQUEST_BIND_OTHER_USER";
    public static final String BIND_TYPE_REMOVE_BIND_OTHER_USER = "REMOVE_BIND_OTHER_USER";

    /**
     * Values of the usertype field; in this class only USER_TYPE_MOBILE is sent.
     */
    public static final String USER_TYPE_MOBILE = "mobile";
    public static final String USER_TYPE_EMAIL = "email";

    static {
        // Kept in step with the int constants above: for example user_not_existed maps to -109,
        // which equals ERROR_USER_NOT_EXISTED.
        ERROR_MAP.put(ERROR_STR_USERNAME_FORMAT_INVALID, "-101");
        ERROR_MAP.put(ERROR_STR_PASSWORD_FORMAT_INVALID, "-102");
        ERROR_MAP.put(ERROR_STR_MOBILE_FORMAT_INVALID, "-103");
        ERROR_MAP.put(ERROR_STR_USERTYPE_INVALID, "-104");
        ERROR_MAP.put(ERROR_STR_USENAME_ALREADY_EXISTED, "-105");
        ERROR_MAP.put(ERROR_STR_MOBILE_ALREADY_EXISTED, "-106");
        ERROR_MAP.put(ERROR_STR_USER_ALREADY_LOGINED, "-107");
        ERROR_MAP.put(ERROR_STR_USER_PASSWORD_INVALID, "-108");
        ERROR_MAP.put(ERROR_STR_USER_NOT_EXISTED, "-109");
    }

    private static String getHttpUrlPrefix() {
        StringBuilder builder = new StringBuilder();
        builder.append("http://");
        if (HTTP_HOST_IP != null) {
            builder.append(HTTP_HOST_IP);
        } else {
            builder.append(HTTP_HOST_NAME);
        }
        if (HTTP_PORT != null) {
            builder.append(":");
            builder.append(HTTP_PORT);
        }
        builder.append(HTTP_URI_PREFIX);
        return builder.toString();
    }

    /**
     * Maps a reply's status, result and desp to a code in fixed priority: a status that passes the
     * first test gives ERROR_SERVER_BUSY, a null result leaves ERROR_UNKNOWN, result success gives
     * ERROR_SUCCESS, and otherwise desp is looked up in ERROR_MAP, with a null or unknown desp
     * leaving ERROR_UNKNOWN. Example: status null, result error and desp user_password_invalid
     * skip the first three tests and return -108.
     */
    public static int getErrorCode(String status, String result, String desp) {

        int error = ERROR_UNKNOWN;

        // The do/while(false) lets each test break straight to the shared log line and return.
        do {

            if (status != null && !status.equals("")) {
                error = ERROR_SERVER_BUSY;
                break;
            }

            if (result == null) {
                break;
            }

            if (result.equals("success")) {
                error = ERROR_SUCCESS;
                break;
            }

            if (desp != null) {
                String temp = ERROR_MAP.get(desp);
                if (temp != null) {
                    // The map holds strings, so the code is parsed here; every value in the static
                    // block is a valid negative int.
                    error = Integer.parseInt(temp);
                }
            }

        } while (false);

        Log.d(TAG, "getErrorCode: status " + status +
                ", result " + result +
                ", desp " + desp +
                ", error " + error);

        return error;
    }

    /**
     * Resolves HTTP_HOST_NAME and, when the first four address bytes are not all zero, stores them
     * as dotted decimal and rebuilds HTTP_URL_PREFIX. On any exception or a zero address the
     * previous IP and prefix stay as they were, and the current HTTP_HOST_IP is returned either
     * way.
     */
    public static String getHostIp() {
        try {
            Log.d(TAG, "get ip for host: " + HTTP_HOST_NAME);
            InetAddress inetAddress = InetAddress.getByName(HTTP_HOST_NAME);
            if (inetAddress != null) {
                byte[] ip = inetAddress.getAddress();
                if (ip != null && ip.length >= 4) {
                    if (ip[0] != 0 || ip[1] != 0 || ip[2] != 0 || ip[3] != 0) {
                        // Java bytes are signed, so & 0xff maps each one into 0 to 255: byte -64
                        // becomes 192 instead of printing as -64.
                        HTTP_HOST_IP = ""
                                + (ip[0] & 0xff) + "." + (ip[1] & 0xff) + "."
                                + (ip[2] & 0xff) + "." + (ip[3] & 0xff);
                        // The prefix is a cached string that every request reads directly, so
                        // without this rebuild later calls would keep using the old host.
                        HTTP_URL_PREFIX = getHttpUrlPrefix();
                        Log.d(TAG, "" + HTTP_HOST_IP);
                        Log.d(TAG, "url: " + HTTP_URL_PREFIX);
                    }
                }
            }
        } catch (Exception e) {
            // A failed lookup is printed and swallowed; the caller only sees that the returned
            // value has not changed.
            e.printStackTrace();
        }
        return HTTP_HOST_IP;
    }

    /**
     * Resolves the host before posting, so calling it refreshes the prefix for every later
     * request. It passes null as the key, unlike the other calls, and returns HTTPUtil.post's
     * reply without parsing it.
     */
    public static String getVersion() {
        getHostIp();
        String http_url = HTTP_URL_PREFIX + HTTP_URL_GETVERSION;
        return HTTPUtil.post(http_url, null, null);
    }

    /**
     * Registers a device by did, session id and push ids. result success, or result error whose
     * desp is exactly Already logon!, gives ERROR_SUCCESS; logined gives ERROR_LOGINED; any other
     * result stays ERROR_DATA.
     */
    public static int dlogin(String did, String sessionId, String pushuserid, String pushchnid) {

        JSONObject jobj = new JSONObject();
        try {
            jobj.put("type", LOGIN_TYPE_LOGIN);
            jobj.put("did", did);
            jobj.put("", sessionId);
            jobj.put("pushuserid", pushuserid);
            // A null or empty channel id is sent as 0; any other value must parse as a long,
            // because parseLong throws NumberFormatException, which this JSONException catch does
            // not cover, so it leaves the method.
            if (pushchnid == null || pushchnid.isEmpty() || pushchnid.length() <= 0) {
                jobj.put("pushchnid", 0L);
            } else {
                jobj.put("pushchnid", Long.parseLong(pushchnid));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String http_url = HTTP_URL_PREFIX + HTTP_URL_DLOGIN;
        String resp = HTTPUtil.post(http_url, jobj.toString(), DES_KEY);

        // ret moves from ERROR_TIMEOUT to ERROR_DATA once a reply exists, so bad JSON or a missing
        // status or result field, which makes getString throw JSONException, ends in the catch
        // with ERROR_DATA.
        int ret = ERROR_TIMEOUT;
        if (resp != null) {
            ret = ERROR_DATA;
            try {
                JSONObject rjobj = new JSONObject(resp);
                if (rjobj != null) {
                    String status = rjobj.getString("status");
                    // Any status that fails this comparison, including a missing one, stops
                    // parsing with ERROR_SERVER_FAIL before result is read.
                    if (status == null || !status.equals("")) {
                        ret = ERROR_SERVER_FAIL;
                    } else {
                        String result = rjobj.getString("result");
                        if (result == null) {
                            ret = ERROR_DATA;
                        } else if (result.equals("success")) {
                            ret = ERROR_SUCCESS;
                        } else if (result.equals("logined")) {
                            ret = ERROR_LOGINED;
                        } else if (result.equals("error") && !rjobj.isNull("desp")) {
                            String desp = rjobj.getString("desp");
                            // Only this exact, case-sensitive desp is counted as success; every
                            // other error desp leaves ERROR_DATA.
                            if (desp != null && desp.equals("Already logon!")) {
                                ret = ERROR_SUCCESS;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Same request as dlogin, without the session id and with version 1. A success result must
     * also carry the encrypted custom id, which is decrypted with decryptCid and stored through
     * ClientSettings.setCustomId; a success reply without it, or one that decrypts to null or an
     * empty string, gives ERROR_UNKNOWN.
     */
    public static int dlogin2(String did, String sessionId, String pushuserid, String pushchnid) {

        JSONObject jobj = new JSONObject();
        try {
            jobj.put("type", LOGIN_TYPE_LOGIN);
            jobj.put("did", did);
            jobj.put("pushuserid", pushuserid);
            // Same channel id rule as dlogin: null or empty is sent as 0, and a non-numeric value
            // throws out of the method.
            if (pushchnid == null || pushchnid.isEmpty() || pushchnid.length() <= 0) {
                jobj.put("pushchnid", 0L);
            } else {
                jobj.put("pushchnid", Long.parseLong(pushchnid));
            }
            // This version field is the only extra field compared with the dlogin request.
            jobj.put("version", "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String http_url = HTTP_URL_PREFIX + HTTP_URL_DLOGIN;
        String resp = HTTPUtil.post(http_url, jobj.toString(), DES_KEY);

        int ret = ERROR_TIMEOUT;
        if (resp != null) {
            ret = ERROR_DATA;
            try {
                JSONObject rjobj = new JSONObject(resp);
                if (rjobj != null) {
                    String status = rjobj.getString("status");
                    if (status == null || !status.equals("")) {
                        ret = ERROR_SERVER_FAIL;
                    } else {
                        String result = rjobj.getString("result");
                        if (result == null) {
                            ret = ERROR_DATA;
                        } else if (result.equals("success")) {
                            // isNull is true both for a missing key and for a JSON null, so either
                            // case gives ERROR_UNKNOWN without calling getString.
                            if (!rjobj.isNull("")) {
                                String cid = rjobj.getString("");
                                // The reply carries the id as hex text, which decryptCid turns
                                // back into one character per pair of hex digits.
                                String _cid = decryptCid(cid);
                                Log.d(TAG, "dlogin2: cid " + cid + "" + _cid);
                                if (_cid == null || _cid.length() <= 0) {
                                    ret = ERROR_UNKNOWN;
                                } else {
                                    // Stored only when the decrypted id is non-empty, so a reply
                                    // that fails to decode never overwrites the saved id.
                                    ClientSettings.setCustomId(_cid);
                                    ret = ERROR_SUCCESS;
                                }
                            } else {
                                ret = ERROR_UNKNOWN;
                            }
                        } else if (result.equals("logined")) {
                            ret = ERROR_LOGINED;
                        } else if (result.equals("error") && !rjobj.isNull("desp")) {
                            // Same special case as in dlogin: an error with desp Already logon!
                            // counts as success, but unlike the success branch it stores no custom
                            // id.
                            String desp = rjobj.getString("desp");
                            if (desp != null && desp.equals("Already logon!")) {
                                ret = ERROR_SUCCESS;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * XORs each character of content with the key character at the same position, cycling through
     * the key, and writes each result as lowercase hex of at least two digits. Example: a result
     * of 0x0a is written 0a and 0x41 is written 41. A result above 0xff would take three or four
     * digits, so a round trip through decryptCid holds only when every result fits in one byte.
     * Null or empty content returns null.
     */
    public static String encryptCid(String content) {

        String ret = null;

        do {

            if (content == null || content.length() == 0) {
                break;
            }

            String key = CID_ENCRYPT_KEY;

            int j = 0;
            int k = 0;

            ret = "";
            while (j < content.length()) {

                // Restarts the key index once content outruns the key, so a key of length n
                // repeats every n characters.
                if (k >= key.length()) {
                    k = 0;
                }

                char c = (char) (content.charAt(j) ^ key.charAt(k));

                String t = "";
                // Padding keeps every character at exactly two digits, which decryptCid relies on;
                // without it 0x0a would be written as a and shift every later pair.
                if (c < 16) {
                    t += "0";
                }
                t += Integer.toHexString(c);

                ret += t;

                j++;
                k++;

            }

        } while (false);

        return ret;
    }

    /**
     * Inverse of encryptCid: reads content two hex digits at a time, masks the value to one byte,
     * XORs it with the cycling key and collects one character per pair. Content must have even
     * length and contain only hex digits, or substring or parseInt throws, and neither exception
     * is caught here; null or empty content returns null. Example: the pair 4f parses to 79 before
     * the XOR.
     */
    public static String decryptCid(String content) {

        String ret = null;

        do {

            if (content == null || content.length() == 0) {
                break;
            }

            String key = CID_DECRYPT_KEY;

            int j = 0;
            int k = 0;

            // Sized at half the input length, one output character per hex pair, indexed by j / 2.
            char[] c = new char[content.length() / 2];

            while (j < content.length()) {

                if (k >= key.length()) {
                    k = 0;
                }

                char t = (char) Integer.parseInt(content.substring(j, j + 2), 16);
                t = (char) (t & 0xff);
                c[j / 2] = (char) (t ^ key.charAt(k));

                j += 2;
                k++;
            }
            ret = new String(c);

        } while (false);

        return ret;
    }

    /**
     * Reports a device's push ids to the device info endpoint. It returns ERROR_UNKNOWN without
     * sending anything when did, pushuserid or pushchnid is null or empty; after posting, only
     * result success gives ERROR_SUCCESS and any other result leaves ERROR_DATA.
     */
    public static int dinfoPushId(String did, String pushuserid, String pushchnid) {

        int ret = ERROR_UNKNOWN;

        do {

            if (did == null || did.length() == 0) {
                break;
            }

            if (pushuserid == null || pushuserid.length() == 0) {
                break;
            }

            if (pushchnid == null || pushchnid.length() == 0) {
                break;
            }

            JSONObject jobj = new JSONObject();
            try {
                // Marks the sender as a device; infoPushId sends the same type with from set to
                // client and a session id in place of the did.
                jobj.put("from", "device");
                jobj.put("type", "PUSH_ID_INFO");
                jobj.put("did", did);
                jobj.put("pushuserid", pushuserid);
                // The emptiness check above does not cover non-numeric text, so a value such as
                // abc makes parseLong throw NumberFormatException out of the method.
                jobj.put("pushchnid", Long.parseLong(pushchnid));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String http_url = HTTP_URL_PREFIX + HTTP_URL_DINFO;
            String resp = HTTPUtil.post(http_url, jobj.toString(), DES_KEY);

            // Set only once the request has actually been sent, so the early breaks above keep
            // ERROR_UNKNOWN.
            ret = ERROR_TIMEOUT;
            if (resp != null) {
                ret = ERROR_DATA;
                try {
                    JSONObject rjobj = new JSONObject(resp);
                    if (rjobj != null) {
                        String status = rjobj.getString("status");
                        if (status == null || !status.equals("")) {
                            ret = ERROR_SERVER_FAIL;
                        } else {
                            String result = rjobj.getString("result");
                            if (result == null) {
                                ret = ERROR_DATA;
                            } else if (result.equals("success")) {
                                ret = ERROR_SUCCESS;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } while (false);

        return ret;
    }

    /**
     * Unregisters a device through the same endpoint as dlogin, with type UNLOGIN. It is the only
     * call here that also treats an empty reply as ERROR_TIMEOUT; other non-success results leave
     * ERROR_DATA.
     */
    public static int dunlogin(String did) {

        JSONObject jobj = new JSONObject();
        try {
            jobj.put("type", LOGIN_TYPE_UNLOGIN);
            jobj.put("did", did);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String http_url = HTTP_URL_PREFIX + HTTP_URL_DLOGIN;
        String resp = HTTPUtil.post(http_url, jobj.toString(), DES_KEY);

        int ret = ERROR_TIMEOUT;
        if (resp != null && resp.length() > 0) {
            ret = ERROR_DATA;
            try {
                JSONObject rjobj = new JSONObject(resp);
                if (rjobj != null) {
                    String status = rjobj.getString("status");
                    if (status == null || !status.equals("")) {
                        ret = ERROR_SERVER_FAIL;
                    } else {
                        String result = rjobj.getString("result");
                        if (result == null) {
                            ret = ERROR_DATA;
                        } else if (result.equals("success")) {
                            ret = ERROR_SUCCESS;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Sends only the did. Result success gives ERROR_SUCCESS and any other result leaves
     * ERROR_DATA, unlike heartbeat, which returns ERROR_HEARTBEAT.
     */
    public static int dheartbeat(String did) {

        JSONObject jobj = new JSONObject();
        try {
            jobj.put("did", did);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String http_url = HTTP_URL_PREFIX + HTTP_URL_DHEARTBEAT;
        String resp = HTTPUtil.post(http_url, jobj.toString(), DES_KEY);

        int ret = ERROR_TIMEOUT;
        if (resp != null) {
            ret = ERROR_DATA;
            try {
                JSONObject rjobj = new JSONObject(resp);
                if (rjobj != null) {
                    String status = rjobj.getString("status");
                    if (status == null || !status.equals("")) {
                        ret = ERROR_SERVER_FAIL;
                    } else {
                        String result = rjobj.getString("result");
                        if (result == null) {
                            ret = ERROR_DATA;
                        } else if (result.equals("success")) {
                            ret = ERROR_SUCCESS;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Registers an account with user, pass and email, plus the push ids stored in ClientSettings.
     * Both existed and error results map to ERROR_INVALID_USERNAME; other non-success results stay
     * ERROR_DATA.
     */
    public static int logon(String user, String pass, String email) {

        JSONObject jobj = new JSONObject();
        try {
            jobj.put("user", user);
            jobj.put("pass", pass);
            jobj.put("email", email);
            jobj.put("pushuserid", ClientSettings.getPushUserId());
            long id = 0;
            // An empty stored channel id is sent as 0; a non-empty one must be a valid long, or
            // parseLong throws out of the method.
            if (ClientSettings.getPushChannelId().length() > 0) {
                id = Long.parseLong(ClientSettings.getPushChannelId());
            }
            jobj.put("pushchnid", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String http_url = HTTP_URL_PREFIX + HTTP_URL_LOGON;
        String resp = HTTPUtil.post(http_url, jobj.toString(), DES_KEY);

        int ret = ERROR_TIMEOUT;
        if (resp != null) {
            ret = ERROR_DATA;
            try {
                JSONObject rjobj = new JSONObject(resp);
                if (rjobj != null) {
                    String status = rjobj.getString("status");
                    if (status == null || !status.equals("")) {
                        ret = ERROR_SERVER_FAIL;
                    } else {
                        String result = rjobj.getString("result");
                        if (result == null) {
                            ret = ERROR_DATA;
                        } else if (result.equals("success")) {
                            ret = ERROR_SUCCESS;
                        } else if (result.equals("existed")) {
                            ret = ERROR_INVALID_USERNAME;
                        } else if (result.equals("error")) {
                            ret = ERROR_INVALID_USERNAME;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Mobile variant of logon: it adds usertype mobile and the oem value and maps non-success
     * results through getErrorCode using desp. Example: result error with desp
     * mobile_already_existed returns -106, and an unmapped desp returns ERROR_UNKNOWN.
     */
    public static int logonMobile(String user, String pass, String mobile, String oem) {

        JSONObject jobj = new JSONObject();
        try {
            jobj.put("user", user);
            jobj.put("pass", pass);
            jobj.put("mobile", mobile);
            jobj.put("usertype", USER_TYPE_MOBILE);
            jobj.put("", oem);
            jobj.put("pushuserid", ClientSettings.getPushUserId());
            long id = 0;
            if (ClientSettings.getPushChannelId().length() > 0) {
                id = Long.parseLong(ClientSettings.getPushChannelId());
            }
            jobj.put("pushchnid", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String http_url = HTTP_URL_PREFIX + HTTP_URL_LOGON;
        String resp = HTTPUtil.post(http_url, jobj.toString(), DES_KEY);

        int ret = ERROR_TIMEOUT;
        if (resp != null) {
            ret = ERROR_DATA;
            try {
                JSONObject rjobj = new JSONObject(resp);
                if (rjobj != null) {
                    String status = rjobj.getString("status");
                    if (status == null || !status.equals("")) {
                        ret = ERROR_SERVER_FAIL;
                    } else {
                        String result = rjobj.getString("result");
                        if (result == null) {
                            ret = ERROR_DATA;
                        } else if (result.equals("success")) {
                            ret = ERROR_SUCCESS;
                        } else {
                            // has guards the desp read, because getString would throw for a
                            // missing key; a null desp makes getErrorCode return ERROR_UNKNOWN.
                            ret = getErrorCode(status, result, rjobj.has("desp") ? rjobj.getString("desp") : null);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Logs a user in with credentials, oem, app versions and push ids. On success it stores the
     * user name and session id from the reply into the static fields, but only the fields present,
     * so a reply missing one keeps that field's previous value; non-success results map through
     * getErrorCode.
     */
    public static int login(String user, String pass, String oem, String pushuserid, String pushchnid, String appver, String appver2) {

        JSONObject jobj = new JSONObject();
        try {
            jobj.put("type", LOGIN_TYPE_LOGIN);
            jobj.put("user", user);
            jobj.put("pass", pass);
            jobj.put("client", "android");
            jobj.put("", oem);
            jobj.put("appver", appver);
            jobj.put("appver2", appver2);
            jobj.put("pushuserid", pushuserid);
            long id = 0;
            // Unlike dlogin and logon, a null, empty or non-numeric channel id is caught here and
            // sent as 0, so bad push data never stops the login.
            try {
                id = Long.parseLong(pushchnid);
            } catch (Exception e) {
            }
            jobj.put("pushchnid", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String http_url = HTTP_URL_PREFIX + HTTP_URL_LOGIN;
        String resp = HTTPUtil.post(http_url, jobj.toString(), DES_KEY);

        int ret = ERROR_TIMEOUT;
        if (resp != null) {
            ret = ERROR_DATA;
            try {
                JSONObject rjobj = new JSONObject(resp);
                if (rjobj != null) {
                    String status = rjobj.getString("status");
                    if (status == null || !status.equals("")) {
                        ret = ERROR_SERVER_FAIL;
                    } else {
                        String result = rjobj.getString("result");
                        if (result == null) {
                            ret = ERROR_DATA;
                        } else if (result.equals("success")) {
                            ret = ERROR_SUCCESS;
                            // The reply may omit either field without failing the login, which is
                            // why each read is guarded by has.
                            if (rjobj.has("username")) {
                                loginedUsername = rjobj.getString("username");
                            }
                            if (rjobj.has("")) {
                                loginedSessionId = rjobj.getString("");
                            }
                        } else {
                            ret = getErrorCode(status, result, rjobj.has("desp") ? rjobj.getString("desp") : null);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Same as login apart from the extra usertype mobile field, and it fills the same static user
     * name and session id fields on success.
     */
    public static int loginWithMobile(String user, String pass, String oem, String pushuserid, String pushchnid, String appver, String appver2) {

        JSONObject jobj = new JSONObject();
        try {
            jobj.put("type", LOGIN_TYPE_LOGIN);
            jobj.put("user", user);
            jobj.put("pass", pass);
            jobj.put("usertype", USER_TYPE_MOBILE);
            jobj.put("client", "android");
            jobj.put("", oem);
            jobj.put("appver", appver);
            jobj.put("appver2", appver2);
            jobj.put("pushuserid", pushuserid);
            long id = 0;
            try {
                id = Long.parseLong(pushchnid);
            } catch (Exception e) {
            }
            jobj.put("pushchnid", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String http_url = HTTP_URL_PREFIX + HTTP_URL_LOGIN;
        String resp = HTTPUtil.post(http_url, jobj.toString(), DES_KEY);

        int ret = ERROR_TIMEOUT;
        if (resp != null) {
            ret = ERROR_DATA;
            try {
                JSONObject rjobj = new JSONObject(resp);
                if (rjobj != null) {
                    String status = rjobj.getString("status");
                    if (status == null || !status.equals("")) {
                        ret = ERROR_SERVER_FAIL;
                    } else {
                        String result = rjobj.getString("result");
                        if (result == null) {
                            ret = ERROR_DATA;
                        } else if (result.equals("success")) {
                            ret = ERROR_SUCCESS;
                            if (rjobj.has("username")) {
                                loginedUsername = rjobj.getString("username");
                            }
                            if (rjobj.has("")) {
                                loginedSessionId = rjobj.getString("");
                            }
                        } else {
                            ret = getErrorCode(status, result, rjobj.has("desp") ? rjobj.getString("desp") : null);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Last user name stored by login or loginWithMobile; null before any successful login and
     * after unlogin.
     */
    public static String getLoginedUsername() {
        return loginedUsername;
    }

    /**
     * Last session id stored by login or loginWithMobile; null before any successful login and
     * after unlogin.
     */
    public static String getLoginedSessionId() {
        return loginedSessionId;
    }

    /**
     * Client-side counterpart of dinfoPushId: the sender is identified by session id and the
     * request goes to HTTP_URL_INFO. The guards and result codes match dinfoPushId: any null or
     * empty argument returns ERROR_UNKNOWN without a request, and a non-numeric pushchnid throws.
     */
    public static int infoPushId(String sid, String pushuserid, String pushchnid) {
        int ret = ERROR_UNKNOWN;

        do {

            if (sid == null || sid.length() == 0) {
                break;
            }

            if (pushuserid == null || pushuserid.length() == 0) {
                break;
            }

            if (pushchnid == null || pushchnid.length() == 0) {
                break;
            }

            JSONObject jobj = new JSONObject();
            try {
                jobj.put("type", "PUSH_ID_INFO");
                jobj.put("from", "client");
                jobj.put("", sid);
                jobj.put("pushuserid", pushuserid);
                jobj.put("pushchnid", Long.parseLong(pushchnid));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String http_url = HTTP_URL_PREFIX + HTTP_URL_INFO;
            String resp = HTTPUtil.post(http_url, jobj.toString(), DES_KEY);

            ret = ERROR_TIMEOUT;
            if (resp != null) {
                ret = ERROR_DATA;
                try {
                    JSONObject rjobj = new JSONObject(resp);
                    if (rjobj != null) {
                        String status = rjobj.getString("status");
                        if (status == null || !status.equals("")) {
                            ret = ERROR_SERVER_FAIL;
                        } else {
                            String result = rjobj.getString("result");
                            if (result == null) {
                                ret = ERROR_DATA;
                            } else if (result.equals("success")) {
                                ret = ERROR_SUCCESS;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } while (false);

        return ret;
    }

    /**
     * Logs out by user and pass; any non-success result gives ERROR_WRONG_ACCOUNT.
     */
    public static int unlogin(String user, String pass) {

        JSONObject jobj = new JSONObject();
        try {
            jobj.put("type", LOGIN_TYPE_UNLOGIN);
            jobj.put("user", user);
            jobj.put("pass", pass);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String http_url = HTTP_URL_PREFIX + HTTP_URL_LOGIN;
        String resp = HTTPUtil.post(http_url, jobj.toString(), DES_KEY);

        int ret = ERROR_TIMEOUT;
        if (resp != null) {
            ret = ERROR_DATA;
            try {
                JSONObject rjobj = new JSONObject(resp);
                if (rjobj != null) {
                    String status = rjobj.getString("status");
                    if (status == null || !status.equals("")) {
                        ret = ERROR_SERVER_FAIL;
                    } else {
                        String result = rjobj.getString("result");
                        if (result == null) {
                            ret = ERROR_DATA;
                        } else if (result.equals("success")) {
                            ret = ERROR_SUCCESS;
                        } else {
                            ret = ERROR_WRONG_ACCOUNT;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Cleared unconditionally, even after a timeout or a failure, so the local session is
        // dropped whatever the server answered.
        loginedUsername = null;
        loginedSessionId = null;

        return ret;
    }

    /**
     * Keeps a client session alive by session id; any non-success result gives ERROR_HEARTBEAT.
     */
    public static int heartbeat(String sid) {

        JSONObject jobj = new JSONObject();
        try {
            jobj.put("", sid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String http_url = HTTP_URL_PREFIX + HTTP_URL_HEARTBEAT;
        String resp = HTTPUtil.post(http_url, jobj.toString(), DES_KEY);

        int ret = ERROR_TIMEOUT;
        if (resp != null) {
            ret = ERROR_DATA;
            try {
                JSONObject rjobj = new JSONObject(resp);
                if (rjobj != null) {
                    String status = rjobj.getString("status");
                    if (status == null || !status.equals("")) {
                        ret = ERROR_SERVER_FAIL;
                    } else {
                        String result = rjobj.getString("result");
                        if (result == null) {
                            ret = ERROR_DATA;
                        } else if (result.equals("success")) {
                            ret = ERROR_SUCCESS;
                        } else {
                            ret = ERROR_HEARTBEAT;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Sends only the user name to the forget endpoint; any non-success result gives
     * ERROR_WRONG_ACCOUNT.
     */
    public static int forget(String user) {

        JSONObject jobj = new JSONObject();
        try {
            jobj.put("user", user);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String http_url = HTTP_URL_PREFIX + HTTP_URL_FORGET;
        String resp = HTTPUtil.post(http_url, jobj.toString(), DES_KEY);

        int ret = ERROR_TIMEOUT;
        if (resp != null) {
            ret = ERROR_DATA;
            try {
                JSONObject rjobj = new JSONObject(resp);
                if (rjobj != null) {
                    String status = rjobj.getString("status");
                    if (status == null || !status.equals("")) {
                        ret = ERROR_SERVER_FAIL;
                    } else {
                        String result = rjobj.getString("result");
                        if (result == null) {
                            ret = ERROR_DATA;
                        } else if (result.equals("success")) {
                            ret = ERROR_SUCCESS;
                        } else {
                            ret = ERROR_WRONG_ACCOUNT;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Changes account data for the session sid. user, newpass and email are left out of the
     * request when null, while sid and oldpass are put unconditionally. Non-success results map
     * through getErrorCode, so a known desp yields its -10x code.
     */
    public static int modifyAccount(String sid, String user, String oldpass, String newpass, String email) {

        JSONObject jobj = new JSONObject();
        try {
            jobj.put("type", MODIFY_TYPE_MODIFY_ACCOUNT);
            jobj.put("", sid);
            if (user != null) {
                jobj.put("user", user);
            }
            jobj.put("oldpass", oldpass);
            if (newpass != null) {
                jobj.put("newpass", newpass);
            }
            if (email != null) {
                jobj.put("email", email);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String http_url = HTTP_URL_PREFIX + HTTP_URL_MODIFY;
        String resp = HTTPUtil.post(http_url, jobj.toString(), DES_KEY);

        int ret = ERROR_TIMEOUT;
        if (resp != null) {
            ret = ERROR_DATA;
            try {
                JSONObject rjobj = new JSONObject(resp);
                if (rjobj != null) {
                    String status = rjobj.getString("status");
                    if (status == null || !status.equals("")) {
                        ret = ERROR_SERVER_FAIL;
                    } else {
                        String result = rjobj.getString("result");
                        if (result == null) {
                            ret = ERROR_DATA;
                        } else if (result.equals("success")) {
                            ret = ERROR_SUCCESS;
                        } else {
                            ret = getErrorCode(status, result, rjobj.has("desp") ? rjobj.getString("desp") : null);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Resets a password with the code scode; any non-success result gives ERROR_WRONG_ACCOUNT
     * rather than going through getErrorCode.
     */
    public static int resetPassword(String user, String scode, String pass) {

        JSONObject jobj = new JSONObject();
        try {
            jobj.put("type", MODIFY_TYPE_RESET_PASSWORD);
            jobj.put("user", user);
            jobj.put("scode", scode);
            jobj.put("pass", pass);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String http_url = HTTP_URL_PREFIX + HTTP_URL_MODIFY;
        String resp = HTTPUtil.post(http_url, jobj.toString(), DES_KEY);

        int ret = ERROR_TIMEOUT;
        if (resp != null) {
            ret = ERROR_DATA;
            try {
                JSONObject rjobj = new JSONObject(resp);
                if (rjobj != null) {
                    String status = rjobj.getString("status");
                    if (status == null || !status.equals("")) {
                        ret = ERROR_SERVER_FAIL;
                    } else {
                        String result = rjobj.getString("result");
                        if (result == null) {
                            ret = ERROR_DATA;
                        } else if (result.equals("success")) {
                            ret = ERROR_SUCCESS;
                        } else {
                            ret = ERROR_WRONG_ACCOUNT;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Checks user as a mobile number through TextUtil first; a rejected number returns
     * ERROR_MOBILE_FORMAT_INVALID without sending anything. Non-success replies map through
     * getErrorCode.
     */
    public static int resetPasswordByMobile(String user, String pass, String code, boolean server_verify) {

        int ret = ERROR_TIMEOUT;
        do {

            if (TextUtil.isInvalidMobileNumber(user)) {
                ret = ERROR_MOBILE_FORMAT_INVALID;
                break;
            }

            JSONObject jobj = new JSONObject();
            try {
                jobj.put("type", MODIFY_TYPE_RESET_PASSWORD);
                jobj.put("user", user);
                jobj.put("pass", pass);
                jobj.put("usertype", USER_TYPE_MOBILE);
                // With server_verify false the request says the client did the verification and
                // carries no code; with true it asks for server verification and sends the code as
                // scode.
                if (!server_verify) {
                    jobj.put("verifytype", "client");
                } else {
                    jobj.put("verifytype", "server");
                    jobj.put("scode", code);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String http_url = HTTP_URL_PREFIX + HTTP_URL_MODIFY;
            String resp = HTTPUtil.post(http_url, jobj.toString(), DES_KEY);

            ret = ERROR_TIMEOUT;
            if (resp != null) {
                ret = ERROR_DATA;
                try {
                    JSONObject rjobj = new JSONObject(resp);
                    if (rjobj != null) {
                        String status = rjobj.getString("status");
                        if (status == null || !status.equals("")) {
                            ret = ERROR_SERVER_FAIL;
                        } else {
                            String result = rjobj.getString("result");
                            if (result == null) {
                                ret = ERROR_DATA;
                            } else if (result.equals("success")) {
                                ret = ERROR_SUCCESS;
                            } else {
                                ret = getErrorCode(status, result, rjobj.has("desp") ? rjobj.getString("desp") : null);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } while (false);

        return ret;
    }

    /**
     * Lists the devices bound to the session sid. It returns null, not an empty list, on a null
     * reply, a failing status, a size of 0, an empty list or a parse error before the list exists;
     * an error inside the loop returns the entries built so far.
     */
    public static ArrayList<Association> getBoundDevices(String sid) {
        ArrayList<Association> ret = null;

        JSONObject jobj = new JSONObject();
        try {
            jobj.put("", sid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String http_url = HTTP_URL_PREFIX + HTTP_URL_GET_BOUND_DEVICES;
        String resp = HTTPUtil.post(http_url, jobj.toString(), DES_KEY);

        if (resp != null) {
            try {
                JSONObject rjobj = new JSONObject(resp);
                if (rjobj != null) {
                    String status = rjobj.getString("status");
                    // Proceeds only when status matches, the inverse of the ERROR_SERVER_FAIL test
                    // in the int methods; any other status returns null.
                    if (status != null && status.equals("")) {
                        JSONObject result = rjobj.getJSONObject("result");
                        // result is an object here, not a string; size gates the read of list, so
                        // a size of 0 returns null even if list has entries.
                        if (result != null && result.getInt("size") > 0) {
                            JSONArray ja = result.getJSONArray("list");
                            if (ja != null && ja.length() > 0) {
                                ret = new ArrayList<Association>();
                                for (int i = 0; i < ja.length(); i++) {
                                    JSONObject json = ja.getJSONObject(i);
                                    String cid = json.getString("");
                                    String _cid = cid;
                                    // Ids longer than 20 characters are taken as encrypted hex and
                                    // decrypted; shorter ones, and a null, are used as they are.
                                    if (cid != null && cid.length() > 20) {
                                        _cid = decryptCid(cid);
                                    }
                                    // USER_TYPE_MAIN marks the main user, USER_TYPE_OTHER any other bound user
                                    int type = Association.USER_TYPE_OTHER;
                                    // Only main equal to 1 marks the main user; a missing main
                                    // field or any other value gives USER_TYPE_OTHER.
                                    if (json.has("main") && json.getInt("main") == 1) {
                                        type = Association.USER_TYPE_MAIN;
                                    }
                                    // did is required, so an entry without it throws and ends the
                                    // loop; did2, name and status are optional and stay null when
                                    // absent.
                                    String did = json.getString("did");
                                    String did2 = null;
                                    if (json.has("did2")) {
                                        did2 = json.getString("did2");
                                    }
                                    String name = null;
                                    if (json.has("name")) {
                                        name = json.getString("name");
                                    }
                                    String sta = null;
                                    if (json.has("status")) {
                                        sta = json.getString("status");
                                    }
                                    // Each entry pairs a device built from the reply with a User
                                    // built from the caller's sid, not from a name in the reply.
                                    Association association = new Association(Device.buildWanDevice(did, did2, _cid, sta, name, null), new User(sid, null), type);
                                    ret.add(association);
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Lists the users bound to one device, with the same null rules as getBoundDevices. Each
     * Association reuses the request's did and did2 for the device and takes the user name from
     * the entry's user field, which is required.
     */
    public static ArrayList<Association> getBoundDeviceUsers(String sid, String did, String did2) {
        ArrayList<Association> ret = null;
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("", sid);
            jobj.put("did", did);
            // did2 is sent only when given, so a single-id device gets a request without the
            // field.
            if (did2 != null) {
                jobj.put("did2", did2);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String http_url = HTTP_URL_PREFIX + HTTP_URL_GET_BOUND_DEVICE_USERS;
        String resp = HTTPUtil.post(http_url, jobj.toString(), DES_KEY);

        if (resp != null) {
            try {
                JSONObject rjobj = new JSONObject(resp);
                if (rjobj != null) {
                    String status = rjobj.getString("status");
                    if (status != null && status.equals("")) {
                        JSONObject result = rjobj.getJSONObject("result");
                        if (result != null && result.getInt("size") > 0) {
                            JSONArray ja = result.getJSONArray("list");
                            if (ja != null && ja.length() > 0) {
                                ret = new ArrayList<Association>();
                                for (int i = 0; i < ja.length(); i++) {
                                    JSONObject json = ja.getJSONObject(i);
                                    // USER_TYPE_MAIN marks the main user, USER_TYPE_OTHER any other bound user
                                    int type = Association.USER_TYPE_OTHER;
                                    if (json.has("main") && json.getInt("main") == 1) {
                                        type = Association.USER_TYPE_MAIN;
                                    }
                                    Association association = new Association(Device.buildWanDevice(did, did2, null, null, null, null), new User(json.getString("user"), null), type);
                                    ret.add(association);
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Single-id overload; the null did2 reaches JSONObject.put, which removes the key, so the
     * request carries no did2.
     */
    public static int bindMainUser(String sid, String did) {
        return bindMainUser(sid, did, null);
    }

    /**
     * Requests that the session's user become the main user of the device; any non-success result
     * gives ERROR_BIND_WRONG_MAIN_ACCOUNT.
     */
    public static int bindMainUser(String sid, String did, String did2) {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("type", BIND_TYPE_REQUEST_BIND_MAIN_USER);
            jobj.put("", sid);
            jobj.put("did", did);
            // Put without a null check, so a null did2 simply leaves the field out.
            jobj.put("did2", did2);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String http_url = HTTP_URL_PREFIX + HTTP_URL_BIND;
        String resp = HTTPUtil.post(http_url, jobj.toString(), DES_KEY);

        int ret = ERROR_TIMEOUT;
        if (resp != null) {
            ret = ERROR_DATA;
            try {
                JSONObject rjobj = new JSONObject(resp);
                if (rjobj != null) {
                    String status = rjobj.getString("status");
                    if (status == null || !status.equals("")) {
                        ret = ERROR_SERVER_FAIL;
                    } else {
                        String result = rjobj.getString("result");
                        if (result == null) {
                            ret = ERROR_DATA;
                        } else if (result.equals("success")) {
                            ret = ERROR_SUCCESS;
                        } else {
                            ret = ERROR_BIND_WRONG_MAIN_ACCOUNT;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Accepts a pending main-user binding for user on did; no session id is sent, and any
     * non-success result gives ERROR_UNKNOWN.
     */
    public static int agreeBindMainUser(String did, String user) {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("type", BIND_TYPE_AGREE_BIND_MAIN_USER);
            jobj.put("user", user);
            jobj.put("did", did);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String http_url = HTTP_URL_PREFIX + HTTP_URL_BIND;
        String resp = HTTPUtil.post(http_url, jobj.toString(), DES_KEY);

        int ret = ERROR_TIMEOUT;
        if (resp != null) {
            ret = ERROR_DATA;
            try {
                JSONObject rjobj = new JSONObject(resp);
                if (rjobj != null) {
                    String status = rjobj.getString("status");
                    if (status == null || !status.equals("")) {
                        ret = ERROR_SERVER_FAIL;
                    } else {
                        String result = rjobj.getString("result");
                        if (result == null) {
                            ret = ERROR_DATA;
                        } else if (result.equals("success")) {
                            ret = ERROR_SUCCESS;
                        } else {
                            ret = ERROR_UNKNOWN;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Rejects a pending main-user binding with the same request shape and codes as
     * agreeBindMainUser; only the type value differs.
     */
    public static int disagreeBindMainUser(String did, String user) {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("type", BIND_TYPE_DISAGREE_BIND_MAIN_USER);
            jobj.put("user", user);
            jobj.put("did", did);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String http_url = HTTP_URL_PREFIX + HTTP_URL_BIND;
        String resp = HTTPUtil.post(http_url, jobj.toString(), DES_KEY);

        int ret = ERROR_TIMEOUT;
        if (resp != null) {
            ret = ERROR_DATA;
            try {
                JSONObject rjobj = new JSONObject(resp);
                if (rjobj != null) {
                    String status = rjobj.getString("status");
                    if (status == null || !status.equals("")) {
                        ret = ERROR_SERVER_FAIL;
                    } else {
                        String result = rjobj.getString("result");
                        if (result == null) {
                            ret = ERROR_DATA;
                        } else if (result.equals("success")) {
                            ret = ERROR_SUCCESS;
                        } else {
                            ret = ERROR_UNKNOWN;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Single-id overload; the null did2 leaves the field out of the request.
     */
    public static int bindOtherUser(String sid, String user, String did) {
        return bindOtherUser(sid, user, did, null);
    }

    /**
     * Requests binding another user to the device for the session sid; any non-success result
     * gives ERROR_BIND_WRONG_ACCOUNT.
     */
    public static int bindOtherUser(String sid, String user, String did, String did2) {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("type", BIND_TYPE_REQUEST_BIND_OTHER_USER);
            jobj.put("", sid);
            jobj.put("user", user);
            jobj.put("did", did);
            jobj.put("did2", did2);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String http_url = HTTP_URL_PREFIX + HTTP_URL_BIND;
        String resp = HTTPUtil.post(http_url, jobj.toString(), DES_KEY);

        int ret = ERROR_TIMEOUT;
        if (resp != null) {
            ret = ERROR_DATA;
            try {
                JSONObject rjobj = new JSONObject(resp);
                if (rjobj != null) {
                    String status = rjobj.getString("status");
                    if (status == null || !status.equals("")) {
                        ret = ERROR_SERVER_FAIL;
                    } else {
                        String result = rjobj.getString("result");
                        if (result == null) {
                            ret = ERROR_DATA;
                        } else if (result.equals("success")) {
                            ret = ERROR_SUCCESS;
                        } else {
                            ret = ERROR_BIND_WRONG_ACCOUNT;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Single-id overload; the null did2 leaves the field out of the request.
     */
    public static int unbind(String sid, String user, String did) {
        return unbind(sid, user, did, null);
    }

    /**
     * Removes another user's binding with the same fields and result codes as bindOtherUser; only
     * the type value differs.
     */
    public static int unbind(String sid, String user, String did, String did2) {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("type", BIND_TYPE_REMOVE_BIND_OTHER_USER);
            jobj.put("", sid);
            jobj.put("user", user);
            jobj.put("did", did);
            jobj.put("did2", did2);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String http_url = HTTP_URL_PREFIX + HTTP_URL_BIND;
        String resp = HTTPUtil.post(http_url, jobj.toString(), DES_KEY);

        int ret = ERROR_TIMEOUT;
        if (resp != null) {
            ret = ERROR_DATA;
            try {
                JSONObject rjobj = new JSONObject(resp);
                if (rjobj != null) {
                    String status = rjobj.getString("status");
                    if (status == null || !status.equals("")) {
                        ret = ERROR_SERVER_FAIL;
                    } else {
                        String result = rjobj.getString("result");
                        if (result == null) {
                            ret = ERROR_DATA;
                        } else if (result.equals("success")) {
                            ret = ERROR_SUCCESS;
                        } else {
                            ret = ERROR_BIND_WRONG_ACCOUNT;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }
}
