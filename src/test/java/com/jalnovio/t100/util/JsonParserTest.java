/*
 * Checks that parseIatResult joins the first candidate word of each ws entry in order. It also
 * checks that empty, candidate-less or cut-off JSON gives an empty string instead of an exception.
 */
package com.jalnovio.t100.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Dictation results as the recognizer hands them to the monitor screen. */
@RunWith(RobolectricTestRunner.class)
public class JsonParserTest {
    @Test
    public void wordsJoinInOrderWithTheirBestCandidate() {
        // The second entry has two candidates and only the first one, 天气, is taken; the third
        // entry has no bg field at all.
        String json = "{\"sn\":1,\"ls\":true,\"ws\":[{\"bg\":0,\"cw\":[{\"sc\":0,\"w\":\"今天\"}]},"
                + "{\"bg\":2,\"cw\":[{\"w\":\"天气\"},{\"w\":\"天启\"}]},{\"cw\":[{\"w\":\"。\"}]}]}";
        assertEquals("今天天气。", JsonParser.parseIatResult(json));
    }

    @Test
    public void emptyOrMalformedResultsGiveNoText() {
        // the screen sends nothing for ""; a fault must not throw out of the recognizer's callback
        assertEquals("", JsonParser.parseIatResult("{\"sn\":2,\"ls\":true,\"ws\":[]}"));
        assertEquals("", JsonParser.parseIatResult("{\"ws\":[{\"cw\":[]}]}"));
        assertEquals("", JsonParser.parseIatResult("{\"ws\":[{\"cw\":[{\"w\""));
    }
}
