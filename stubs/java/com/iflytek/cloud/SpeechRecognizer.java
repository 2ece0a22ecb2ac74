package com.iflytek.cloud;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Stand-in for the speech SDK's recognizer (com.iflytek.cloud.SpeechRecognizer), written from
 * ClientMonitorActivity. No recognizer for Mandarin is at hand, so it recognizes nothing by itself:
 * startListening records the microphone (AudioRecord, 16 kHz mono 16-bit) on its own thread for
 * VAD_EOS milliseconds (at most 1000; until stopListening if sooner), writes the PCM to the
 * ASR_AUDIO_PATH file, then answers onResult with the phrase a run handed to setHeardPhrase, or
 * onError when there is none. cancel ends a listening with no callback.
 */
public class SpeechRecognizer {
    private static final String TAG = "SpeechRecognizer";

    private static final int ERROR_NO_ENGINE = 1;
    private static final int ERROR_RECORD = 2;
    private static final int ERROR_BUSY = 3;
    private static final int ERROR_INVALID_ARG = 4;

    private static final int SAMPLE_RATE = 16000;
    private static final int MAX_LISTEN_MS = 1000;

    private static volatile String sHeardPhrase = null;

    private HashMap<String, String> mParams = new HashMap<String, String>();
    private Listening mListening;

    private SpeechRecognizer() {
    }

    public static SpeechRecognizer createRecognizer(Context context, final InitListener listener) {
        if (listener != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    listener.onInit(0);
                }
            }, TAG).start();
        }
        return new SpeechRecognizer();
    }

    /**
     * Made only by a test or a try: the speech the following listenings hear, until set again;
     * null for none.
     */
    public static void setHeardPhrase(String phrase) {
        sHeardPhrase = phrase;
    }

    public synchronized boolean setParameter(String key, String value) {
        if (value == null) {
            mParams.remove(key);
        } else {
            mParams.put(key, value);
        }
        return true;
    }

    /** Returns 0 when listening started. */
    public synchronized int startListening(RecognizerListener listener) {
        if (listener == null) {
            return ERROR_INVALID_ARG;
        }
        if (mListening != null && mListening.isAlive()) {
            return ERROR_BUSY;
        }
        int ms = MAX_LISTEN_MS;
        try {
            // The real SDK reads vad_eos as the silence after speech that ends a listening, but
            // here it is the whole recording time, clamped to 1 to 1000 ms. LANGUAGE, ACCENT,
            // VAD_BOS and ASR_PTT are never read.
            ms = Math.min(Math.max(Integer.parseInt(mParams.get(SpeechConstant.VAD_EOS)), 1), MAX_LISTEN_MS);
        } catch (NumberFormatException e) {
        }
        mListening = new Listening(listener, ms, mParams.get(SpeechConstant.ASR_AUDIO_PATH));
        mListening.start();
        return 0;
    }

    public synchronized void stopListening() {
        if (mListening != null) {
            mListening.mStop = true;
        }
    }

    public synchronized void cancel() {
        if (mListening != null) {
            mListening.mCanceled = true;
            mListening = null;
        }
    }

    public void destroy() {
        cancel();
    }

    /** The dictation JSON of a phrase: one ws entry per character. */
    private static String toDictationJson(String phrase) throws JSONException {
        // Unlike the real SDK's results, each word here is one character with a single candidate,
        // and the JSON has no sn, ls, bg or sc fields.
        JSONArray ws = new JSONArray();
        int i = 0;
        while (i < phrase.length()) {
            int next = phrase.offsetByCodePoints(i, 1);
            JSONArray cw = new JSONArray();
            cw.put(new JSONObject().put("w", phrase.substring(i, next)));
            ws.put(new JSONObject().put("cw", cw));
            i = next;
        }
        return new JSONObject().put("ws", ws).toString();
    }

    private class Listening extends Thread {
        private RecognizerListener mListener;
        private int mMillis;
        private String mAudioPath;
        volatile boolean mStop = false;
        volatile boolean mCanceled = false;

        Listening(RecognizerListener listener, int millis, String audioPath) {
            super(TAG);
            mListener = listener;
            mMillis = millis;
            mAudioPath = audioPath;
        }

        @Override
        public void run() {
            int wanted = SAMPLE_RATE * 2 * mMillis / 1000;
            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            SpeechError error = null;
            AudioRecord rec = null;

            try {
                int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                rec = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(size, SAMPLE_RATE / 5));
                if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
                    error = new SpeechError(ERROR_RECORD, "cannot open the microphone");
                } else {
                    rec.startRecording();
                    if (!mCanceled) {
                        mListener.onBeginOfSpeech();
                    }
                    byte[] buf = new byte[SAMPLE_RATE / 5];
                    // onVolumeChanged is never called while recording, whereas the real recognizer
                    // reports the volume as it listens.
                    while (pcm.size() < wanted && !mStop && !mCanceled) {
                        int n = rec.read(buf, 0, Math.min(buf.length, wanted - pcm.size()));
                        if (n < 0) {
                            error = new SpeechError(ERROR_RECORD, "microphone read error " + n);
                            break;
                        }
                        pcm.write(buf, 0, n);
                    }
                    rec.stop();
                }
            } catch (RuntimeException e) {
                error = new SpeechError(ERROR_RECORD, "microphone: " + e);
            } finally {
                if (rec != null) {
                    rec.release();
                }
            }
            Log.d(TAG, "recorded " + pcm.size() + " bytes");

            if (mCanceled) {
                return;
            }
            mListener.onEndOfSpeech();

            if (error == null && mAudioPath != null) {
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(mAudioPath);
                    pcm.writeTo(out);
                } catch (IOException e) {
                    Log.d(TAG, "cannot write " + mAudioPath + ": " + e);
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }

            String phrase = sHeardPhrase;
            if (error == null && phrase != null && !phrase.isEmpty()) {
                String json = null;
                try {
                    json = toDictationJson(phrase);
                } catch (JSONException e) {
                    error = new SpeechError(ERROR_NO_ENGINE, "result: " + e);
                }
                if (json != null && !mCanceled) {
                    // There is always a single onResult with isLast true; the real SDK may send
                    // partial results before the last one.
                    mListener.onResult(new RecognizerResult(json), true);
                    return;
                }
            }
            if (error == null) {
                error = new SpeechError(ERROR_NO_ENGINE, "no recognition engine");
            }
            if (!mCanceled) {
                mListener.onError(error);
            }
        }
    }
}
