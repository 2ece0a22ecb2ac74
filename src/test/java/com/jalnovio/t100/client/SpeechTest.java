/*
 * Drives the speech button on the LAN robot's monitor screen and checks what reaches the robot.
 * The recognizer's microphone is replaced by a Robolectric AudioRecord source. openMonitor
 * installs that source, clears the heard phrase, launches the app and opens the monitor. The test
 * speaks through speak(), which expects the robot's command log to grow by exactly one entry.
 * leaveMonitor tears the monitor down, then waits for a new "closed" from the robot and for the
 * scan button to be enabled again, so the next test starts on a free link.
 */
package com.jalnovio.t100.client;

import static com.jalnovio.t100.client.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.TextView;

import com.iflytek.cloud.SpeechRecognizer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.Robot;
import stubs.StandIns;

/** Speak, on the monitor of the LAN robot of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
    @Rule
    public AppRun app = new AppRun();

    private static final Robot ROBOT = StandIns.ROBOT;
    /**
     * Counts every byte the fake microphone has handed out. The PCM test compares it with the
     * length the robot reports.
     */
    private final AtomicInteger mRecorded = new AtomicInteger();
    private ActivityController<ClientMonitorActivity> mMonitor;
    private TextView mSpeak;
    private View mScan;

    @Before
    public void openMonitor() throws Exception {
        // the recognizer's microphone (16 kHz): in real time, a ramp, counted as it is read
        ShadowAudioRecord.setSourceProvider(r -> r.getSampleRate() != 16000 ? new ShadowAudioRecord.AudioRecordSource() {}
                : new ShadowAudioRecord.AudioRecordSource() {
                    @Override
                    public int readInByteArray(byte[] b, int off, int n, boolean blocking) {
                        // Each byte is the low byte of a running counter, so reads form a ramp 0,
                        // 1, …, 255, 0, … and mRecorded ends as the total byte count.
                        for (int i = 0; i < n; i++) {
                            b[off + i] = (byte) mRecorded.getAndIncrement();
                        }
                        try {
                            // Sleeping n/32 ms paces reads at 32 bytes per millisecond, which is
                            // 16 000 two-byte samples a second. For example, a 3200-byte read
                            // takes 100 ms.
                            Thread.sleep(n / 32);
                        } catch (InterruptedException e) {
                            // An interrupted reader gets -1 instead of a byte count.
                            return -1;
                        }
                        return n;
                    }
                });
        // Each test starts with no heard phrase, so a phrase set earlier cannot leak in. As the
        // test shows, with null the app sends the recording instead of text.
        SpeechRecognizer.setHeardPhrase(null);

        ClientMainActivity a = app.launch();
        mMonitor = AppRun.openLanRobot(a);
        mScan = a.findViewById(R.id.scan_lan_device);
        mSpeak = mMonitor.get().findViewById(R.id.start_speech);
    }

    @After
    public void leaveMonitor() throws Exception {
        // The robot's log is shared across tests and may already hold "closed" entries, so only a
        // rise above this count marks this monitor's link as ended.
        int closed = Collections.frequency(ROBOT.commands(), "closed");
        mMonitor.pause().stop().destroy();
        // the link and the scan end before the next test opens its own
        waitFor(() -> Collections.frequency(ROBOT.commands(), "closed") > closed && mScan.isEnabled(), 20000);
    }

    /** One screen for the three paths: a scan takes 15 s. */
    @Test
    public void phraseGoesAsTextNoPhraseAsTheRecordingAndCancelStops() throws Exception {
        // When the recognizer hears a phrase, the single new command is that phrase as text.
        SpeechRecognizer.setHeardPhrase("你好机器人");
        assertEquals("你好机器人", speak());

        SpeechRecognizer.setHeardPhrase(null);
        // Reset so the counter holds only this recording's bytes once speak() returns.
        mRecorded.set(0);
        // speak() returns only after the label is back, so recording is over. For example, 6400
        // recorded bytes must show as "pcm 6410 bytes".
        String pcm = speak();
        // 10 leading bytes, then the whole recording, whose file is gone afterwards
        assertEquals("pcm " + (mRecorded.get() + 10) + " bytes", pcm);
        assertFalse(new File("/sdcard/wavremote.pcm").exists());

        // Third path: cancelling while recognition is under way must restore the label and send
        // nothing.
        int from = ROBOT.commands().size();
        mSpeak.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("正在识别", mSpeak.getText().toString());
        mMonitor.get().findViewById(R.id.cancel_speech).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("点击说话", mSpeak.getText().toString());
        // Gives a late send 1.5 s to reach the robot before asserting that none did.
        Thread.sleep(1500);
        // nothing went to the robot
        assertEquals(from, ROBOT.commands().size());
    }

    /** Tap 点击说话 and wait until the label is back and the robot has one new command. */
    private String speak() throws Exception {
        // Snapshot of the log length, so the one command this tap produces can be found at index
        // from.
        int from = ROBOT.commands().size();
        mSpeak.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("正在识别", mSpeak.getText().toString());
        // Both must hold: the label has returned to idle and the robot has logged something,
        // within 5 s.
        waitFor(() -> "点击说话".equals(mSpeak.getText().toString()) && ROBOT.commands().size() > from, 5000);
        // Exactly one new command: a second send would mean the phrase or recording went twice.
        assertEquals(from + 1, ROBOT.commands().size());
        return ROBOT.commands().get(from);
    }
}
