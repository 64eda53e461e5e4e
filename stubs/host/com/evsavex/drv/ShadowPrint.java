package com.evsavex.drv;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the printer device: the native library prn2_jni behind com.evsavex.drv.print, which
 * drives the 384-dot thermal head, can't be had here. This Robolectric shadow answers print's
 * native methods as its callers expect and keeps the paper it printed in {@link #paper}, where a
 * test or the start reads it. Paper and head state are set through {@link #paperOut} and
 * {@link #hot}.
 */
@Implements(print.class)
public class ShadowPrint {
    public static final int WIDTH = 384;

    public static volatile boolean paperOut;
    public static volatile boolean hot;
    /** Makes the device's info and id reads fail. */
    public static volatile boolean readFails;
    public static volatile int power;
    public static volatile int temperature = 35;
    public static volatile int printSpeed;
    public static volatile int density;
    /** What left the head, oldest first: text rows, dot images and feeds. */
    public static final List<Line> paper = Collections.synchronizedList(new ArrayList<>());
    static Line row = new Line();

    /** A run of text drawn from x to end, in one font. */
    public static class Piece {
        public final int x;
        public final int end;
        public final int font;
        public final String text;

        Piece(int x, int end, int font, String text) {
            this.x = x;
            this.end = end;
            this.font = font;
            this.text = text;
        }
    }

    /** One printed row: text pieces and dot rows of 384 dots, or a feed of blank dot lines. */
    public static class Line {
        public final List<Piece> pieces = new ArrayList<>();
        public final List<boolean[]> dots = new ArrayList<>();
        public int feed;
    }

    /** A new roll of paper and the device as it starts; Robolectric resets no shadow of ours. */
    public static synchronized void reset() {
        paperOut = false;
        hot = false;
        readFails = false;
        power = 0;
        temperature = 35;
        printSpeed = 0;
        density = 0;
        paper.clear();
        row = new Line();
    }

    @Implementation
    protected static int OpenPrnDev() {
        return 1;
    }

    @Implementation
    protected static void ClosePrnDev() {
    }

    @Implementation
    protected static int SetPrnPower(int p2) {
        power = p2;
        return 0;
    }

    @Implementation
    protected static int GetPrnMissPaperStaus() {
        return paperOut ? 1 : 0;
    }

    @Implementation
    protected static int GetPrnTemperature() {
        return temperature;
    }

    @Implementation
    protected static int prnGetStatus(int st) {
        return paperOut ? 0x10 : hot ? 0x40 : 0;
    }

    @Implementation
    protected static int prnOpenEcho(int speed) {
        return 0;
    }

    @Implementation
    protected static int prnSetPrintSpeed(int feedSpeed, int speed) {
        printSpeed = speed;
        return 0;
    }

    @Implementation
    protected static int prnSetPrintDensity(int gain, int print_temp) {
        density = print_temp;
        return 0;
    }

    /** The head's dots per char: markers U+02EF to U+02FF take no room. */
    @Implementation
    protected static int GetCharWidth(char c, int font) {
        if (c >= '\u02ef' && c <= '\u02ff') {
            return 0;
        }
        return font == 2 ? 16 : font == 3 ? 24 : 12;
    }

    /** Draws s_len[0] chars at r.x in the current row, starting in the font of the font word. */
    @Implementation
    protected static synchronized int PrintNString(print.GcRect r, int cnn, char[] ss, int[] s_len, int[] sPixWidth, int str_num) {
        int font = sPixWidth[0] & 0xffff & 7;
        int x = r.x;
        int start = x;
        StringBuilder text = new StringBuilder();
        for (int k = 0; k < s_len[0] && k < ss.length; k++) {
            char c = ss[k];
            if (c >= '\u02ef' && c <= '\u02f2') {
                addPiece(start, x, font, text);
                start = x;
                font = c - '\u02ef';
            } else if (c >= ' ' && (c < '\u02ef' || c > '\u02ff')) {
                text.append(c);
                x += GetCharWidth(c, font);
            }
        }
        addPiece(start, x, font, text);
        return x;
    }

    private static void addPiece(int start, int x, int font, StringBuilder text) {
        if (text.length() > 0) {
            row.pieces.add(new Piece(start, x, font, text.toString()));
            text.setLength(0);
        }
    }

    /** Draws height rows of width dots at x, each row width / 8 chars of 8 dots, high bit first. */
    @Implementation
    protected static synchronized int PrintBmp(int x, int y, int width, int height, char[] data) {
        int rowChars = width / 8;
        for (int r = 0; r < height; r++) {
            boolean[] dots = new boolean[WIDTH];
            for (int c = 0; c < width && x + c < WIDTH; c++) {
                int i = r * rowChars + c / 8;
                dots[x + c] = i < data.length && (data[i] & (0x80 >> (c % 8))) != 0;
            }
            row.dots.add(dots);
        }
        return 0;
    }

    @Implementation
    protected static synchronized int prnFlushToDrv() {
        if (!row.pieces.isEmpty() || !row.dots.isEmpty()) {
            paper.add(row);
        }
        row = new Line();
        return 1;
    }

    @Implementation
    protected static synchronized int prnWalk8Line() {
        Line last = paper.isEmpty() ? null : paper.get(paper.size() - 1);
        if (last == null || last.feed == 0) {
            last = new Line();
            paper.add(last);
        }
        last.feed += 8;
        return 0;
    }

    @Implementation
    protected static int GcIoCtrl(int packLen, char[] txdData, int txdLen, char[] rxdData, int rxDataSize, byte[] sData) {
        switch (packLen) {
            case 60:
                return 3;
            case 58:
                return reply("prn2_jni stand-in 1.0", rxdData);
            case 59:
                return reply("384-dot stand-in head", rxdData);
            case 11:
                return drawBars(txdData, rxdData);
            default:
                return 0;
        }
    }

    private static int reply(String text, char[] rxdData) {
        if (readFails) {
            return -1;
        }
        int len = Math.min(text.length(), rxdData.length);
        text.getChars(0, len, rxdData, 0);
        return len;
    }

    /**
     * Plain bars from the data's bits, 2 dots a bit, high bit first, in every row of the 384 x
     * 80-dot window of 48 chars a row: a stand-in, not a real symbology.
     */
    private static int drawBars(char[] data, char[] window) {
        int dots = 0;
        for (int i = 0; i < data.length && data[i] != 0; i++) {
            for (int bit = 7; bit >= 0 && dots < WIDTH; bit--, dots += 2) {
                if ((data[i] >> bit & 1) != 0) {
                    for (int r = 0; r < 80; r++) {
                        window[r * 48 + dots / 8] |= (char) (0xc0 >> (dots % 8));
                    }
                }
            }
        }
        return dots;
    }

    /** Command 62: one byte a pixel, 0 where darker than the grey level in bits 16 to 23, else 0xff. */
    @Implementation
    protected static int GcIoNewCtrl(int cmdSet, int[] txdIntData, int txdIntLen, int[] rxdIntData, int rxDataSize, int cmdCode, byte[] sData) {
        if (cmdSet != 62) {
            return 0;
        }
        int level = (cmdCode >> 16) & 0xff;
        if (level == 0) {
            level = 128;
        }
        for (int i = 0; i < txdIntData.length && i < sData.length; i++) {
            int p = txdIntData[i];
            int grey = ((p >> 16 & 0xff) * 299 + (p >> 8 & 0xff) * 587 + (p & 0xff) * 114) / 1000;
            sData[i] = (byte) (grey < level ? 0 : 0xff);
        }
        return txdIntData.length;
    }
}
