package cn.smssdk;

/**
 * Stand-in for the SMS verification SDK's event callback (cn.smssdk.EventHandler), written from
 * MobSmsVerify: SMSSDK calls afterEvent on its own thread with the event, the result
 * (SMSSDK.RESULT_COMPLETE or SMSSDK.RESULT_ERROR) and its data.
 */
public class EventHandler {

    public void afterEvent(int event, int result, Object data) {
    }
}
