package com.iflytek.cloud;

/**
 * Stand-in for the speech SDK's result (com.iflytek.cloud.RecognizerResult), written from
 * ClientMonitorActivity: the dictation JSON, {"ws":[{"cw":[{"w":"..."}]},...]}.
 */
public class RecognizerResult {
    private String mResultString;

    RecognizerResult(String resultString) {
        mResultString = resultString;
    }

    public String getResultString() {
        return mResultString;
    }
}
