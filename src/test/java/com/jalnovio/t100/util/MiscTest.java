/*
 * Checks Misc's int writer and its file MD5, which must stay 32 hex digits when the digest begins
 * with a 0 digit.
 */
package com.jalnovio.t100.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The byte and file helpers that packets and the update's log use. */
public class MiscTest {
    @Test
    public void intIsWrittenAtBothEndsOfTheArray() {
        byte[] bs = new byte[8];
        Misc.addIntToBytes(0x12345678, bs, 0);
        Misc.addIntToBytes(0x12345678, bs, 4);
        // 0x12345678 is written low byte first, as 78 56 34 12, once at offset 0 and again at
        // offset 4, the last offset where four bytes fit.
        assertArrayEquals(new byte[] { 0x78, 0x56, 0x34, 0x12, 0x78, 0x56, 0x34, 0x12 }, bs);
    }

    @Test
    public void md5KeepsItsLeadingZero() throws Exception {
        File f = File.createTempFile("misc", ".txt");
        f.deleteOnExit();
        Files.write(f.toPath(), "file 4".getBytes(StandardCharsets.UTF_8));
        assertEquals("0330356a133d698961cd9889c337f6df", Misc.getFileMD5(f.getPath()));
    }
}
