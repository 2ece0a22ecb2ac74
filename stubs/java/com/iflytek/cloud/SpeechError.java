package com.iflytek.cloud;

/**
 * Stand-in for the speech SDK's error (com.iflytek.cloud.SpeechError), written from
 * ClientMonitorActivity, which logs its code and description.
 */
public class SpeechError {
    private int mErrorCode;
    private String mErrorDescription;

    SpeechError(int errorCode, String errorDescription) {
        mErrorCode = errorCode;
        mErrorDescription = errorDescription;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorDescription() {
        return mErrorDescription;
    }
}
