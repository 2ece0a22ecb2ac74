/*
 * Checks that PacketMatch recovers whole packets from a byte stream however the reads cut it. feed
 * imitates one read: it calls match until the chunk's bytes are used up, parses each packet match
 * returns and collects its payload as text. stream builds the wire bytes for a test, framing each
 * String as a command packet and copying byte arrays as they are.
 */
package com.jalnovio.t100.remote.packet;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Packet framing over a byte stream: packets joined in one read, split over several, garbage. */
@RunWith(RobolectricTestRunner.class)
public class PacketMatchTest {
    /**
     * One matcher serves the whole test, so a packet cut between two feeds must be completed by
     * the later feed, as the split test expects.
     */
    private final PacketMatch mMatch = new PacketMatch(256000);
    private final List<String> mGot = new ArrayList<String>();

    /** One chunk as RecvThread hands it over: match() while bytes of it are left. */
    private void feed(byte[] chunk) {
        // Each read starts at position 0 of its own chunk with all of its bytes left. The loop
        // relies on match lowering tBufLack as it takes bytes, and a null result adds nothing.
        mMatch.tBufPos = 0;
        mMatch.tBufLack = chunk.length;
        while (mMatch.tBufLack > 0) {
            byte[] bytes = mMatch.match(chunk);
            if (bytes != null) {
                Packet p = PacketBytes.parsePacket(bytes);
                mGot.add(new String(p.mData));
            }
        }
    }

    private static byte[] stream(Object... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object o : parts) {
            out.write(o instanceof String
                    ? PacketBytes.buildPacketBytes(Define.PACKET_TYPE_COMMAND_CMD, (String) o)
                    : (byte[]) o);
        }
        return out.toByteArray();
    }

    @Test
    public void packetsJoinedInOneReadComeOutInOrder() throws Exception {
        // Three packets arrive in one chunk, so match must return each of them in turn while
        // tBufLack is still above 0.
        feed(stream("tqmovef", "tqmoves", "start,cif,h263,10"));
        assertEquals(Arrays.asList("tqmovef", "tqmoves", "start,cif,h263,10"), mGot);
    }

    @Test
    public void packetsSplitAcrossReadsAreReassembled() throws Exception {
        char[] big = new char[3000];
        Arrays.fill(big, 'x');
        byte[] s = stream("tqturnu", new String(big), "tqturns");
        // cuts inside the first header, inside the big payload, and between the last two packets
        int[] cuts = { 0, 10, 40, 1500, s.length - 31, s.length };
        for (int i = 1; i < cuts.length; i++) {
            // The five reads are s[0,10), s[10,40) and s[40,1500), then everything up to the last
            // 31 bytes, then those 31 bytes.
            feed(Arrays.copyOfRange(s, cuts[i - 1], cuts[i]));
        }
        assertEquals(Arrays.asList("tqturnu", new String(big), "tqturns"), mGot);

        // and one byte per read
        mGot.clear();
        for (byte b : stream("tqturne")) {
            feed(new byte[] { b });
        }
        assertEquals(Arrays.asList("tqturne"), mGot);
    }

    @Test
    public void garbageAndAnImpossibleLengthAreSkipped() throws Exception {
        byte[] tooLong = PacketBytes.buildPacketBytes(Define.PACKET_TYPE_COMMAND_CMD, 0);
        // Overwrites one byte of the length field of an empty command packet. The expected list
        // shows that the matcher must drop this packet and the leading noise, and still find
        // getinfo and tqmoveb on either side.
        tooLong[PacketBytes.PACKET_LENGTH_POS + 2] = 0x7f;
        feed(stream("noise".getBytes(), "getinfo", tooLong, "tqmoveb"));
        assertEquals(Arrays.asList("getinfo", "tqmoveb"), mGot);
    }
}
