/*
 * Tests the monitor screen's camera and sound against the Robot from StandIns, plus two
 * lower-level checks of the decoder and packet handling. open() feeds every AudioRecord a 440 Hz
 * sine and copies every AudioTrack write into mPlayed, then launches the app and opens the robot's
 * monitor from the scan. The video tests click the check boxes and wait until the camera view
 * shows testsrc's colour bars at the expected size, which showsBars checks. The audio tests
 * measure what reached mPlayed. leaveMonitor closes the monitor, then waits for a new "closed" in
 * the robot's log and for the scan to finish.
 */
package com.jalnovio.t100.client;

import static com.jalnovio.t100.client.AppRun.idle;
import static com.jalnovio.t100.client.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioTrack;
import android.view.View;
import android.widget.ImageView;

import com.jalnovio.t100.remote.ClientInteractive;
import com.jalnovio.t100.remote.RemoteCamDecoder;
import com.jalnovio.t100.remote.RemoteCamRecorder;
import com.jalnovio.t100.remote.RemoteMicRecorder;
import com.jalnovio.t100.remote.RemoteParameter;
import com.jalnovio.t100.remote.packet.Define;
import com.jalnovio.t100.remote.packet.PacketBytes;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.List;

import stubs.Robot;
import stubs.StandIns;
import stubs.StartApp;

/** Video and sound on the monitor screen of the LAN robot of stubs/ (the device side's audio part too). */
@RunWith(RobolectricTestRunner.class)
public class MonitorMediaTest {
    @Rule
    public AppRun app = new AppRun();

    private static final Robot ROBOT = StandIns.ROBOT;
    private ActivityController<ClientMonitorActivity> mMonitor;
    private ClientMonitorActivity m;
    private View mScanButton;
    /**
     * Holds every byte written to any AudioTrack since open(). The listener writes from the
     * player's thread and played() reads from the test thread, both under this object's lock.
     */
    private final ByteArrayOutputStream mPlayed = new ByteArrayOutputStream();

    @After
    public void leaveMonitor() throws Exception {
        if (mMonitor != null) {
            // Position of the last "closed" before closing, so only a newer one ends the wait
            // below.
            int closed = ROBOT.commands().lastIndexOf("closed");
            mMonitor.pause();
            // Runs what pause posted before stop and destroy go on.
            ShadowLooper.idleMainLooper();
            mMonitor.stop().destroy();
            waitFor(() -> ROBOT.commands().lastIndexOf("closed") > closed, 5000);
        }
        // the scan must not toast into the next test
        if (mScanButton != null) {
            waitFor(mScanButton::isEnabled, 20000);
        }
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "land")
    public void videoShowsTheRobotsCamera() throws Exception {
        open();
        int from = ROBOT.commands().size();
        m.findViewById(R.id.enable_video).performClick();
        // 352x288 is CIF, the size that the first command asks for.
        waitForPicture(352, 288);
        // This is the first command after the click; it carries the screen's default video
        // setting.
        assertEquals("camera start,cif,h263,10", ROBOT.commands().get(from));
        StartApp.screenshot(m.getWindow().getDecorView(), "monitor-video");
    }

    @Test
    public void sharpShowsTheLargerPicture() throws Exception {
        open();
        m.findViewById(R.id.enable_video).performClick();
        waitForPicture(352, 288);
        int from = ROBOT.commands().size();
        // Switching to sharp stops the stream first, then restarts it at VGA, which is 640x480.
        m.findViewById(R.id.video_sharp).performClick();
        waitForPicture(640, 480);
        List<String> got = ROBOT.commands();
        assertEquals("camera stop", got.get(from));
        assertEquals("camera start,vga,mpeg4,3", got.get(from + 1));
        StartApp.screenshot(m.getWindow().getDecorView(), "monitor-sharp");
    }

    @Test
    public void uncheckingStopsTheStreamAndShowsTheBackground() throws Exception {
        open();
        m.findViewById(R.id.enable_video).performClick();
        waitForPicture(352, 288);
        int from = ROBOT.commands().size();
        m.findViewById(R.id.enable_video).performClick();
        waitFor(() -> ROBOT.commands().size() > from, 5000);
        assertEquals("camera stop", ROBOT.commands().get(from));
        // the robot's camera makes no more frames
        Thread.sleep(500);
        assertFalse(RemoteCamRecorder.getInstance().checkForData());
        // Then lets the view swap back to the background drawable.
        idle(500);
        Bitmap shown = ((BitmapDrawable) ((ImageView) m.findViewById(R.id.camera_view)).getDrawable()).getBitmap();
        // Compares pixels, not drawable objects.
        assertTrue(shown.sameAs(((BitmapDrawable) m.getDrawable(R.drawable.background)).getBitmap()));
    }

    @Test
    public void audioPlaysTheRobotsMicrophone() throws Exception {
        open();
        int from = ROBOT.commands().size();
        m.findViewById(R.id.enable_audio).performClick();
        // 24000 bytes are 12000 samples of 16-bit PCM, which is 1.5 s at 8000 samples a second.
        waitFor(() -> mPlayed.size() >= 2 * 12000, 10000);
        assertEquals("audio start,speex,8", ROBOT.commands().get(from));
        // one second after the first 0.5 s: 440 Hz crosses zero 880 times
        ShortBuffer pcm = ByteBuffer.wrap(played()).order(ByteOrder.nativeOrder()).asShortBuffer();
        int crossings = 0;
        long energy = 0;
        // Samples 4000 to 11999 are 8000 samples: one second, starting 0.5 s into the stream.
        for (int i = 4000; i < 12000; i++) {
            // Each product fits in an int, since 32767 squared is below the int limit; the sum is
            // kept in a long.
            energy += pcm.get(i) * pcm.get(i);
            // A sign change between neighbouring samples is one crossing. A tone crosses zero
            // twice per period, so 440 Hz gives 880 crossings a second.
            if ((pcm.get(i) >= 0) != (pcm.get(i + 1) >= 0)) {
                crossings++;
            }
        }
        assertEquals("zero crossings", 880, crossings, 20);
        // A sine of amplitude 8000 has an rms of about 5657, so the bound of 1000 only rejects
        // silence or near-silence.
        assertTrue("rms " + Math.sqrt(energy / 8000), Math.sqrt(energy / 8000) > 1000);
    }

    @Test
    public void uncheckingAudioStopsBothSides() throws Exception {
        open();
        m.findViewById(R.id.enable_audio).performClick();
        // Waits until sound is playing and the mic recorder runs, so unchecking has something to
        // stop on both sides.
        waitFor(() -> mPlayed.size() > 0 && RemoteMicRecorder.getInstance().isRunning(), 10000);
        int from = ROBOT.commands().size();
        m.findViewById(R.id.enable_audio).performClick();
        waitFor(() -> ROBOT.commands().size() > from, 5000);
        assertEquals("audio stop", ROBOT.commands().get(from));
        waitFor(() -> !RemoteMicRecorder.getInstance().isRunning(), 5000);
        int played = mPlayed.size();
        // After the stop nothing more reaches mPlayed, so the byte count is the same one second
        // later.
        idle(1000);
        assertEquals(played, mPlayed.size());
    }

    @Test
    public void uncheckingAudioReleasesTheTrackAfterItsLastWrite() throws Exception {
        open();
        boolean[] late = new boolean[1];
        // slow writes: the player is inside one when the user unchecks
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Set when a write returns after the track has left STATE_INITIALIZED, as a released
            // track does.
            late[0] |= track.getState() != AudioTrack.STATE_INITIALIZED;
        });
        m.findViewById(R.id.enable_audio).performClick();
        waitFor(() -> mPlayed.size() > 0, 10000);
        m.findViewById(R.id.enable_audio).performClick();
        // Gives the slow write in progress time to end before the flag is read.
        idle(1000);
        assertFalse("a write ended on a released track", late[0]);
    }

    @Test
    public void decoderShowsAPictureLargerThanOneMebibyte() throws Exception {
        // one 1280x720 MPEG-4 frame of the test pattern; its NV21 picture is 1382400 bytes
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-f", "lavfi", "-i",
                "testsrc=size=1280x720", "-frames:v", "1", "-c:v", "mpeg4", "-f", "m4v", "-").start();
        // Reads ffmpeg's output to its end; the ffmpeg program must be on the PATH.
        byte[] frame = ffmpeg.getInputStream().readAllBytes();
        ClientInteractive.getInstance().getVideoDataReceiver().resetIndex();
        RemoteCamDecoder decoder = new RemoteCamDecoder(2);
        assertTrue(decoder.open(RemoteParameter.FFMPEG_CODEC_ID_MPEG4, 1280, 720));
        try {
            // The frame goes in through processCameraData rather than straight to the decoder; the
            // wait then lasts until the decoder has a picture.
            ClientInteractive.getInstance().processCameraData(frame.length, frame, null);
            waitFor(decoder::checkForData, 5000);
            assertTrue(showsBars((Bitmap) decoder.consume(), 1280, 720));
        } finally {
            // The decoder is closed even when the check fails.
            decoder.close();
        }
    }

    @Test
    public void cameraAnswerOverwrittenByTheNextPacketStillCounts() throws Exception {
        // the receive thread hands every packet over in one reused buffer (PacketMatch)
        ClientInteractive ci = ClientInteractive.getInstance();
        byte[] buf = PacketBytes.buildPacketBytes(null, Define.PACKET_TYPE_CAMERA_RET_PARAM, "retparam,qvga,mpeg4,5".getBytes());
        ci.processPacketBytes(buf, null);
        // The payload is buf.length minus the header, so this packet has the same total length and
        // the copy overwrites all of buf.
        byte[] next = PacketBytes.buildPacketBytes(null, Define.PACKET_TYPE_AUDIODATA, new byte[buf.length - PacketBytes.PACKET_HEADER_SIZE]);
        System.arraycopy(next, 0, buf, 0, buf.length);
        // By now buf holds only the audio packet, so the qvga setting checked below can only come
        // from what the first call kept.
        ci.processPacketBytes(buf, null);
        try {
            waitFor(() -> "qvga,mpeg4,5".equals(ci.getParameter().getVideoParameterCombined()), 2000);
        } finally {
            // Puts back the default video setting and resets the audio receiver the second packet
            // went to, since the instance from getInstance is shared with other tests.
            ci.getParameter().setVideoParameters("cif", "h263", "10");
            ci.getAudioDataReceiver().resetIndex();
        }
    }

    /**
     * The robot's microphone hears a 440 Hz tone, the app's AudioTrack output is kept; then Wi-Fi up,
     * 我的机器人 -> scan, tap the robot's row, and the monitor screen it starts.
     */
    private void open() throws Exception {
        // Each AudioRecord gets its own source, and phase carries over between its reads, so the
        // tone runs on without a jump.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            private double phase = 0;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    // The amplitude is 8000 out of 32767.
                    data[offset + i] = (short) (8000 * Math.sin(phase));
                    // 2π·440/8000 per sample gives 440 Hz at 8000 samples a second, about 18.2
                    // samples per period.
                    phase += 2 * Math.PI * 440 / 8000;
                }
                return size;
            }
        });
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> {
            synchronized (mPlayed) {
                mPlayed.write(bytes, 0, bytes.length);
            }
        });

        ClientMainActivity a = app.launch();
        mMonitor = AppRun.openLanRobot(a);
        // Kept so that leaveMonitor can wait for the scan that opening the monitor started.
        mScanButton = a.findViewById(R.id.scan_lan_device);
        m = mMonitor.get();
    }

    /** testsrc's colour bars, left to right, as its top rows show them */
    private static final int[] BARS = { 0x000000, 0xff0000, 0xff00ff, 0x0000ff, 0xffff00, 0x00ff00, 0x00ffff, 0xffffff };

    /** Waits until the camera view shows the test pattern decoded at this size. */
    private void waitForPicture(int width, int height) throws Exception {
        ImageView view = m.findViewById(R.id.camera_view);
        waitFor(() -> view.getDrawable() instanceof BitmapDrawable
                && showsBars(((BitmapDrawable) view.getDrawable()).getBitmap(), width, height), 15000);
    }

    private static boolean showsBars(Bitmap bmp, int width, int height) {
        if (bmp.getWidth() != width || bmp.getHeight() != height) {
            return false;
        }
        for (int i = 0; i < BARS.length; i++) {
            // x = (2i+1)·width/16 is the centre of bar i when the width splits into 8 equal bars:
            // at width 352, bar 0 is at x 22 and bar 7 at x 330. y = height/50 stays in the top
            // rows.
            int c = bmp.getPixel((2 * i + 1) * width / 16, height / 50);
            // Shifts 0, 8 and 16 pick out the blue, green and red bytes of the pixel.
            for (int shift = 0; shift < 24; shift += 8) {
                // Each channel may be up to 64 off, which leaves room for codec loss.
                if (Math.abs((c >> shift & 0xff) - (BARS[i] >> shift & 0xff)) > 64) {
                    return false;
                }
            }
        }
        return true;
    }

    private byte[] played() {
        synchronized (mPlayed) {
            return mPlayed.toByteArray();
        }
    }
}
