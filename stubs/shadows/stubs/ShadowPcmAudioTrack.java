/*
 * Stands in for AudioTrack.write(short[], ...), which Robolectric's ShadowAudioTrack leaves out (its
 * native write of shorts does nothing there): the samples go as 16-bit PCM bytes through the write
 * of bytes, so ShadowAudioTrack.addAudioDataListener hears what the app plays. Registered for every
 * run in src/test/resources/robolectric.properties.
 */
package stubs;

import android.media.AudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowPcmAudioTrack extends ShadowAudioTrack {
    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        ByteBuffer bytes = ByteBuffer.allocate(size * 2).order(ByteOrder.nativeOrder());
        bytes.asShortBuffer().put(data, offset, size);
        int ret = native_write_byte(bytes.array(), 0, size * 2, format, blocking);
        return ret < 0 ? ret : ret / 2;
    }
}
