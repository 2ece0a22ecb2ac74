package cn.smssdk;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the SMS verification SDK (cn.smssdk.SMSSDK), written from MobSmsVerify.
 * getVerificationCode makes a random 4-digit code for the number and "sends" it by printing
 * "SMS to +<country> <phone>: <code>" to standard output; submitVerificationCode accepts the last
 * code sent to that number. Results go to the registered EventHandlers on this stand-in's own
 * thread (MobSmsVerify hands them on to its Handler).
 */
public class SMSSDK {
    private static final String TAG = "SMSSDK";

    public static final int EVENT_GET_VERIFICATION_CODE = 1;
    public static final int EVENT_SUBMIT_VERIFICATION_CODE = 2;
    public static final int RESULT_COMPLETE = 1;
    public static final int RESULT_ERROR = 0;

    private static final Random sRandom = new Random();
    private static final HashMap<String, String> sCodes = new HashMap<String, String>();
    private static final CopyOnWriteArrayList<EventHandler> sHandlers = new CopyOnWriteArrayList<EventHandler>();
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "SMSSDK");
            t.setDaemon(true);
            return t;
        }
    });
    private static volatile boolean sInited = false;

    /**
     * context, appKey and appSecret are never read, so any key initializes this stub. The real SDK
     * uses the key and secret to identify the app to its server.
     */
    public static void initSDK(Context context, String appKey, String appSecret) {
        Log.d(TAG, "initSDK");
        sInited = true;
    }

    public static void registerEventHandler(EventHandler handler) {
        if (handler != null) {
            sHandlers.addIfAbsent(handler);
        }
    }

    public static void unregisterEventHandler(EventHandler handler) {
        sHandlers.remove(handler);
    }

    public static void getVerificationCode(final String country, final String phone) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (!sInited || country == null || phone == null || phone.isEmpty()) {
                    afterEvent(EVENT_GET_VERIFICATION_CODE, RESULT_ERROR, new Throwable("cannot send to +" + country + " " + phone));
                    return;
                }
                String code = String.valueOf(1000 + sRandom.nextInt(9000));
                synchronized (sCodes) {
                    sCodes.put(country + " " + phone, code);
                }
                System.out.println("SMS to +" + country + " " + phone + ": " + code);
                afterEvent(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, null);
            }
        });
    }

    public static void submitVerificationCode(final String country, final String phone, final String code) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String sent;
                synchronized (sCodes) {
                    sent = sCodes.get(country + " " + phone);
                }
                if (sInited && sent != null && sent.equals(code)) {
                    HashMap<String, Object> data = new HashMap<String, Object>();
                    data.put("country", country);
                    data.put("phone", phone);
                    afterEvent(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_COMPLETE, data);
                } else {
                    afterEvent(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_ERROR, new Throwable("wrong verification code for +" + country + " " + phone));
                }
            }
        });
    }

    private static void afterEvent(int event, int result, Object data) {
        Log.d(TAG, "afterEvent: event " + event + ", result " + result);
        for (EventHandler h : sHandlers) {
            h.afterEvent(event, result, data);
        }
    }
}
