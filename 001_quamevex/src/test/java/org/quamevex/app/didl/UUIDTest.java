/*
 * Checks a UUID class built from two longs: its text form forces the version and variant bits, and
 * equality compares both halves apart from those forced bits.
 */
package org.quamevex.app.didl;

import static org.junit.Assert.*;

import org.junit.Test;

public class UUIDTest
{
    @Test
    public void forcesVersionAndVariantBits()
    {
        // All-zero halves still print version 4 and variant 8, and all-one halves print 4 and b,
        // so the forced bits are both set and cleared.
        assertEquals("00000000-0000-4000-8000-000000000000", new UUID(0L, 0L).toString());
        assertEquals("ffffffff-ffff-4fff-bfff-ffffffffffff", new UUID(-1L, -1L).toString());
        // The high long 0x000000123456789A splits as 00000012, 3456 and 789a, and the leading 7 of
        // the last group becomes the version 4.
        assertEquals("00000012-3456-489a-8000-00000000002a",
                new UUID(0x123456789AL, 0x2aL).toString());
    }

    @Test
    public void equalsComparesBothHalves()
    {
        UUID uuid = new UUID(0x1234L, 5L);
        assertEquals(uuid, new UUID(uuid));
        assertEquals(uuid, new UUID(0x1234L, 5L));
        assertEquals(uuid.hashCode(), new UUID(0x1234L, 5L).hashCode());
        // Both print version 4, so they compare equal.
        assertEquals(uuid, new UUID(0xF234L, 5L)); // differs only in the version nibble
        assertFalse(uuid.equals(new UUID(0x1235L, 5L)));
        assertFalse(uuid.equals(new UUID(0x1234L, 6L)));
        assertFalse(uuid.equals(new UUID(0x1234L, 5L | 1L << 47)));
        assertFalse(uuid.equals((Object) uuid.toString()));
    }
}
