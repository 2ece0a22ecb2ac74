package com.iflytek.cloud;

/**
 * Stand-in for the speech SDK's recognition callbacks (com.iflytek.cloud.RecognizerListener),
 * written from ClientMonitorActivity, which overrides each of them. SpeechRecognizer calls them on
 * its listening thread.
 */
public interface RecognizerListener {
    public void onBeginOfSpeech();

    public void onError(SpeechError error);

    public void onEndOfSpeech();

    public void onResult(RecognizerResult results, boolean isLast);

    public void onVolumeChanged(int volume);

    public void onEvent(int eventType, int arg1, int arg2, String msg);
}
