package com.iflytek.cloud;

/**
 * Stand-in for the speech SDK's parameter names (com.iflytek.cloud.SpeechConstant): the ones
 * ClientMonitorActivity sets. SpeechRecognizer reads VAD_EOS and ASR_AUDIO_PATH.
 */
public class SpeechConstant {
    public static final String LANGUAGE = "language";
    public static final String ACCENT = "accent";
    public static final String VAD_BOS = "vad_bos";
    public static final String VAD_EOS = "vad_eos";
    public static final String ASR_PTT = "asr_ptt";
    public static final String ASR_AUDIO_PATH = "asr_audio_path";
}
