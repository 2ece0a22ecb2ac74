package com.iflytek.cloud;

/**
 * Stand-in for the speech SDK's init callback (com.iflytek.cloud.InitListener), written from
 * ClientMonitorActivity: SpeechRecognizer.createRecognizer calls onInit(0) on its own thread.
 */
public interface InitListener {
    public void onInit(int code);
}
