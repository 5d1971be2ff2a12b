/*
 * Checks that UInt32 gives the same value whether built from bytes, an int or a string.
 */
package com.welralin.sensorialibrary;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class UInt32Test {

    @Test
    public void bytesAndNumbersGiveTheSameValue() {
        // Big-endian by default: 1 * 256 + 2 = 258.
        UInt32 fromBytes = new UInt32(new byte[]{0, 0, 1, 2});
        assertEquals(new UInt32(258), fromBytes);
        assertEquals("258", fromBytes.toString());

        assertEquals(258, new UInt32(258).intValue());
        assertEquals(258L, new UInt32("258").longValue());

        // floatValue is the number, in either byte order.
        assertEquals(1f, new UInt32(new byte[]{0, 0, 0, 1}).floatValue(), 0f);
        assertEquals(1f, new UInt32(new byte[]{1, 0, 0, 0}, 0, false).floatValue(), 0f);
    }
}
