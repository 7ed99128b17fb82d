/*
 * Tests UTF8Decoder.read on byte ranges holding one- to four-byte sequences. A sequence cut off by
 * the range end must throw IllegalArgumentException.
 */
package com.meltania.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class UTF8DecoderTest {

    @Test
    void readsAndCountsOneToFourByteSequences() {
        String text = "a\u00e9\u20ac\ud83d\ude00";
        byte[] bytes = ("x" + text + "y").getBytes(StandardCharsets.UTF_8);
        // The range starts after x and stops at y's index, so the end index is excluded.
        assertEquals(text, UTF8Decoder.read(bytes, 1, bytes.length - 1));
        // The count is 1 + 2 + 3 + 4 bytes.
        assertEquals(10, UTF8Decoder.length(text));
        // Equal start and end give an empty string.
        assertEquals("", UTF8Decoder.read(bytes, 3, 3));
    }

    @Test
    void sequenceCutOffByTheRangeEndThrows() {
        for (String s : new String[] {"\u00e9", "\u20ac", "\ud83d\ude00"}) {
            byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
            assertThrows(IllegalArgumentException.class, () -> UTF8Decoder.read(bytes, 0, bytes.length - 1));
        }
    }
}
