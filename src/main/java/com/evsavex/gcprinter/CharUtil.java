/*
 * Helpers for char arrays used as fixed-size, zero-terminated buffers: clamped copy and fill,
 * comparisons, hex and decimal parsing, hex formatting, CRC-16, and conversion to String or bytes.
 * Many routines return -1 for an empty array and clamp the requested length to the array sizes.
 */
package com.evsavex.gcprinter;

import java.io.UnsupportedEncodingException;

public class CharUtil
{
    /**
     * Stops at the first '\0', so {'a','b',0,'c'} gives 2; with no zero the full length is
     * returned, and null gives 0.
     */
    public static int length(char[] ch)
    {
        int i = 0;
        if (ch == null)
        {
            return i;
        }
        for (i = 0; (i < ch.length); i++)
        {
            if (ch[i] == 0)
                break;
        }
        return i;
    }

    public static boolean isPositive(int i)
    {
        return (i > 0);
    }

    /**
     * Writes cCh into the first nLen slots, clamped to the array length, and returns how many were
     * written.
     */
    public static int fill(char[] ch, char cCh, int nLen)
    {
        if (ch.length < 1)
            return -1;
        if (nLen > ch.length)
            nLen = ch.length;
        for (int i = 0; i < nLen; i++)
        {
            ch[i] = cCh;
        }
        return nLen;
    }

    /**
     * Returns 0 when nLen chars match from the two offsets, and -1 on a mismatch or an empty
     * array; nLen 0 gives 0, and indices are not clamped.
     */
    public static int compare(char[] ch1, int nWhere1, char[] ch2, int nWhere2,
                              int nLen)
    {
        if ((ch1.length == 0) || (ch2.length == 0))
        {
            return -1;
        }
        for (int i = 0; i < nLen; i++)
        {
            if (ch1[nWhere1 + i] != ch2[nWhere2 + i])
            {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Copies from index 0, clamped to the shorter array, and returns the count copied.
     */
    public static int copy(char[] des, char[] src, int nLen)
    {
        if ((des.length == 0) || (src.length == 0))
            return -1;
        if (nLen > des.length)
            nLen = des.length;
        if (nLen > src.length)
            nLen = src.length;
        for (int i = 0; i < nLen; i++)
        {
            des[i] = src[i];
        }
        return nLen;
    }

    public static int fill(int[] ch, int nCh, int nLen)
    {
        if (ch.length < 1)
        {
            return -1;
        }
        if (nLen > ch.length)
        {
            nLen = ch.length;
        }
        for (int i = 0; i < nLen; i++)
        {
            ch[i] = nCh;
        }
        return nLen;
    }

    /**
     * Writes the low nLen bytes of nNum, most significant first, as two lowercase hex digits each,
     * e.g. 0x1A2B with nLen 2 writes "1a2b" and returns 4; ch needs 2*nLen free slots from nWhere.
     */
    public static int toHex(int nNum, char[] ch, int nWhere, int nLen)
    {
        char[] ref = new char[]
                {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a',
                        'b', 'c', 'd', 'e', 'f'};
        int nByte = 0;
        int nLoop = 0;
        int nMove = 0;
        if (nLen < 1)
        {
            return 0;
        }
        nMove = 0;
        nByte = nLen;
        do
        {
            nLoop = nNum >> ((nByte - 1) << 3);
            ch[nWhere + nMove++] = ref[((nLoop >> 4) & 0x0F)];
            ch[nWhere + nMove++] = ref[(nLoop & 0x0F)];
            nByte--;
        } while (nByte > 0);
        return nMove;
    }

    /**
     * Reads up to 8 leading hex digits of either case and stops at the first other char, e.g.
     * "1Fz" gives 31; eight digits such as "FFFFFFFF" can give a negative int (-1).
     */
    public static int parseHex(char[] ch)
    {
        char cCh = 0;
        if (ch == null)
        {
            return 0;
        }
        int nLoop = 8;
        int nNum = 0;
        if (ch.length < nLoop)
        {
            nLoop = ch.length;
        }
        for (int i = 0; i < nLoop; i++)
        {
            cCh = ch[i];
            if ((cCh < '0') || (cCh > '9'))
            {
                if ((cCh >= 'A') && (cCh <= 'F'))
                {
                    nNum = (nNum << 4) + (cCh - 'A' + 10);
                }
                else if ((cCh >= 'a') && (cCh <= 'f'))
                {
                    nNum = (nNum << 4) + (cCh - 'a' + 10);
                }
                else
                {
                    break;
                }
            }
            else
            {
                nNum = (nNum << 4) + (cCh - '0');
            }
        }
        return nNum;
    }

    /**
     * Accumulates leading decimal digits until a non-digit or nLen, e.g. "42x" gives 42; large
     * values wrap like any int.
     */
    public static int parseDecimal(char[] ch, int nLen)
    {
        char cCh = 0;
        int nNum = 0;
        for (int i = 0; i < nLen; i++)
        {
            cCh = ch[i];
            if ((cCh < '0') || (cCh > '9'))
            {
                break;
            }
            nNum = nNum * 10 + (cCh - '0');
        }
        return nNum;
    }

    /**
     * Same as the other fills but starts at nWhere; the clamp uses the whole array length, not the
     * space after nWhere.
     */
    public static int fill(char[] ch, int nWhere, int nCh, int nLen)
    {
        if (ch.length < 1)
        {
            return -1;
        }
        if (nLen > ch.length)
        {
            nLen = ch.length;
        }
        for (int i = 0; i < nLen; i++)
        {
            ch[nWhere + i] = (char) nCh;
        }
        return nLen;
    }

    /**
     * The length is clamped to the space left after nWhereDes and after nWhereSrc.
     */
    public static int copy(char[] des, int nWhereDes, char[] src,
                           int nWhereSrc, int nLen)
    {
        // If an offset exceeds its array length, the clamped nLen turns negative, nothing is
        // copied, and that negative value is returned.
        if ((des.length == 0) || (src.length == 0))
        {
            return -1;
        }
        if (nLen > des.length - nWhereDes)
        {
            nLen = des.length - nWhereDes;
        }
        if (nLen > src.length - nWhereSrc)
        {
            nLen = src.length - nWhereSrc;
        }
        for (int i = 0; i < nLen; i++)
        {
            des[nWhereDes + i] = src[nWhereSrc + i];
        }
        return nLen;
    }

    /**
     * Returns 0 when the first nLen chars match, otherwise the 1-based index of the first
     * difference, e.g. "abc" and "abd" give 3; -1 means an empty array or nLen below 1.
     */
    public static int commonPrefix(char[] ch1, char[] ch2, int nLen)
    {
        int nLoop = 0;
        if ((ch1.length == 0) || (ch2.length == 0))
        {
            return -1;
        }
        if (nLen < 1)
        {
            return -1;
        }
        if (nLen > ch1.length)
        {
            nLen = ch1.length;
        }
        if (nLen > ch2.length)
        {
            nLen = ch2.length;
        }
        for (int i = 0; i < nLen; i++)
        {
            if (ch1[i] != ch2[i])
            {
                break;
            }
            nLoop++;
        }
        if (nLoop < nLen)
        {
            return nLoop + 1;
        }
        return 0;
    }

    /**
     * Same result as commonPrefix but read from the two offsets, with nLen clamped to the whole
     * array lengths.
     */
    public static int compare2(char[] ch1, int nWhere1, char[] ch2,
                               int nWhere2, int nLen)
    {
        int nLoop = 0;
        if ((ch1.length == 0) || (ch2.length == 0))
        {
            return -1;
        }
        if (nLen < 1)
        {
            return -1;
        }
        if (nLen > ch1.length)
        {
            nLen = ch1.length;
        }
        if (nLen > ch2.length)
        {
            nLen = ch2.length;
        }
        for (int i = 0; i < nLen; i++)
        {
            if (ch1[(nWhere1 + i)] != ch2[(nWhere2 + i)])
            {
                break;
            }
            nLoop++;
        }
        if (nLoop < nLen)
        {
            return nLoop + 1;
        }
        return 0;
    }

    /**
     * When len exceeds c.length the copy is clamped and the remaining chars stay '\0', so the
     * String still has length len.
     */
    public static String toString(char[] c, int len)
    {
        String reString = "";

        if (c == null || len < 1)
        {
            return reString;
        }

        char[] real = new char[len];
        CharUtil.copy(real, c, len);
        reString = String.valueOf(real);

        return reString;
    }

    /**
     * Keeps only the low 8 bits of each char as one byte and decodes the bytes as UTF-8, so chars
     * holding the bytes of a multi-byte sequence become a single character.
     */
    public static String toUtf8String(char[] c, int len)
    {
        String reString = "";

        if (c == null || len < 1)
        {
            return reString;
        }
        byte[] byteArray = new byte[len];
        for (int i = 0; i < len; i++)
        {
            byteArray[i] = (byte) c[i];
        }
        try
        {
            reString = new String(byteArray, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        return reString;
    }

    /**
     * Like the first fill, but the int value is narrowed to a char before writing.
     */
    public static int fill(char[] ch, int nCh, int nLen)
    {
        if (ch.length < 1)
        {
            return -1;
        }
        if (nLen > ch.length)
        {
            nLen = ch.length;
        }
        for (int i = 0; i < nLen; i++)
        {
            ch[i] = (char) nCh;
        }
        return nLen;
    }

    /**
     * CRC-16 with polynomial 0x1021 and initial value 0.
     */
    public static int crc16(char[] ch, int nPointer, int nLen)
    {
        char cStep = 0;
        int nData = 0;
        int nByte = nPointer;

        while (--nLen >= 0)
        {
            // Each char is moved into the high byte and bits are processed most significant first,
            // with no final XOR. Bits above 15 are dropped by the final mask, so only the low 8
            // bits of each char affect the result; nLen 0 gives 0.
            nData ^= ch[nByte++] << 8;
            cStep = 8;
            do
            {
                if ((nData & 0x8000) > 0)
                {
                    nData = (nData << 1) ^ 0x1021;
                }
                else
                {
                    nData <<= 1;
                }
                cStep--;
            } while (cStep > 0);
        }

        return nData & 0xFFFF;
    }

    /**
     * Like parseDecimal(ch, nLen) but reads from nPointer and returns 0 for null or nLen below 1;
     * 48 to 57 are the codes of '0' to '9'.
     */
    public static int parseDecimal(char[] ch, int nPointer, int nLen)
    {
        int nCh = 0;
        int nNum = 0;
        int i = 0;

        if (ch == null || nLen < 1)
        {
            return 0;
        }

        for (i = 0; i < nLen; i++)
        {
            nCh = ch[i + nPointer];
            if ((nCh < 48) || (nCh > 57))
            {
                break;
            }
            nCh -= 48;
            nNum = nNum * 10 + nCh;
        }
        return nNum;
    }

    /**
     * Keeps the low 8 bits of each char, e.g. 0x0141 becomes 0x41; returns null for null input or
     * nLen below 1.
     */
    public static byte[] toBytes(char[] ch, int nWhere, int nLen)
    {
        if (ch == null || nLen < 1)
        {
            return null;
        }
        byte[] reBuffer = new byte[nLen];
        for (int i = 0; i < nLen; i++)
        {
            reBuffer[i] = (byte) ch[nWhere + i];
        }
        return reBuffer;
    }
}
