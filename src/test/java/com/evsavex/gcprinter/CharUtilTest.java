/*
 * Unit tests pinning CharUtil's behaviour on char arrays: hex and decimal conversion, a 16-bit
 * CRC, clamped copies and fills, prefix comparison and NUL-ended strings. Several calls return -1
 * when the target array is empty.
 */
package com.evsavex.gcprinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CharUtilTest {
    @Test
    public void hexDigitsAreWrittenAndRead() {
        char[] ch = new char[6];
        // 0x1A2B taken as two bytes gives four lowercase digits written from index 1, and the
        // count 4 is returned.
        assertEquals(4, CharUtil.toHex(0x1A2B, ch, 1, 2));
        assertEquals("1a2b", new String(ch, 1, 4));
        assertEquals(31, CharUtil.parseHex("1F-".toCharArray()));
        // Parsing keeps at most eight hex digits, so the ninth digit '9' is dropped.
        assertEquals(0x12345678, CharUtil.parseHex("123456789".toCharArray()));
    }

    @Test
    public void decimalsStopAtTheFirstOtherChar() {
        assertEquals(12, CharUtil.parseDecimal("12a".toCharArray(), 3));
        assertEquals(123, CharUtil.parseDecimal("x123".toCharArray(), 1, 3));
        assertEquals(0, CharUtil.parseDecimal(null, 0, 3));
    }

    @Test
    public void crc16IsSixteenBits() {
        assertEquals(0x31C3, CharUtil.crc16("123456789".toCharArray(), 0, 9));
        // The same nine characters read from offset 2 give the same value, so only the given range
        // counts.
        assertEquals(0x31C3, CharUtil.crc16("--123456789".toCharArray(), 2, 9));
    }

    @Test
    public void copiesAreClampedToTheRoomLeft() {
        char[] des = new char[4];
        assertEquals(2, CharUtil.copy(des, "ab".toCharArray(), 5));
        // The count 5 is cut to the two slots left after index 2, copying "bc" over "ab" to leave
        // "abbc".
        assertEquals(2, CharUtil.copy(des, 2, "abcdef".toCharArray(), 1, 5));
        assertArrayEquals("abbc".toCharArray(), des);
        // From source offset 5 only 'f' remains, so a single char is copied.
        assertEquals(1, CharUtil.copy(des, 0, "abcdef".toCharArray(), 5, 3));
        assertEquals('f', des[0]);
        assertEquals(-1, CharUtil.copy(new char[0], "a".toCharArray(), 1));
    }

    @Test
    public void fillsStoreTheValueGiven() {
        int[] ints = new int[3];
        assertEquals(2, CharUtil.fill(ints, -1, 2));
        assertArrayEquals(new int[]{-1, -1, 0}, ints);
        char[] ch = new char[3];
        assertEquals(3, CharUtil.fill(ch, 'x', 9));
        assertArrayEquals("xxx".toCharArray(), ch);
        assertEquals(-1, CharUtil.fill(new char[0], 'x', 1));
    }

    @Test
    public void comparesGiveTheFirstDifference() {
        // The result is one past the first differing index: 'c' against 'd' at index 2 gives 3.
        // When the first n chars match, the result is 0.
        assertEquals(3, CharUtil.commonPrefix("abc".toCharArray(), "abd".toCharArray(), 3));
        assertEquals(0, CharUtil.commonPrefix("abc".toCharArray(), "abd".toCharArray(), 2));
        assertEquals(2, CharUtil.compare2("xab".toCharArray(), 1, "ac".toCharArray(), 0, 2));
        assertEquals(0, CharUtil.compare("xab".toCharArray(), 1, "ab".toCharArray(), 0, 2));
        assertEquals(-1, CharUtil.compare("xab".toCharArray(), 1, "ac".toCharArray(), 0, 2));
    }

    @Test
    public void stringsEndAtTheLengthOrTheFirstNul() {
        assertEquals(2, CharUtil.length("ab\0c".toCharArray()));
        assertEquals("ab", CharUtil.toString("abc".toCharArray(), 2));
        assertEquals("", CharUtil.toString(null, 2));
        // Each char holds one byte, and the pair 0xC3 0xA9 decodes as UTF-8 to é.
        assertEquals("\u00e9", CharUtil.toUtf8String(new char[]{0xc3, 0xa9}, 2));
        assertArrayEquals(new byte[]{'b', 'c'}, CharUtil.toBytes("abc".toCharArray(), 1, 2));
    }
}
