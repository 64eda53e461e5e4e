/*
 * Drives a thermal printer with 384-dot lines through a `print` device object: public calls build
 * text, barcodes, bitmaps and paper feeds, and a step-by-step state machine prints them. Text is
 * gathered in textBuffer with inline marker chars for font and alignment. GcPrintText,
 * GcPrintBitmap or GcWalkPaper then copy the job into a text or bitmap ring and record its slot in
 * an event ring that keeps submission order. When the printer is idle the job is taken off the
 * rings at once, mainState becomes 3 and the worker thread is started or notified; while busy the
 * job waits in the rings. advanceState and runPrintStep run the job's pass table one step per
 * call, leaving in waitTime the pause wanted before the next call, and prepareNextJob loads the
 * next queued job when one ends. Status changes reach the caller as Handler messages, and
 * wait/notify on this object links GcPrintWait with the enqueue calls.
 */
package com.evsavex.gcprinter;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.evsavex.drv.print;
import com.evsavex.drv.print.GcRect;

/**
 * All state lives in instance fields shared by the public methods and the print steps. The public
 * methods that queue jobs or resize the queues are synchronized on this object, and the same
 * monitor carries the wait/notify between GcPrintWait and those calls.
 */
public class GCAndroidPrint {
    /**
     * Alignment values: GcPrintBitmap and GcPrintString test for Center and Right and treat any
     * other value as left, and GcDrawBarcode takes the same values through its type argument.
     */
    public static final int GC_ALIGN_Center = 2;
    public static final int GC_ALIGN_Left = 1;
    public static final int GC_ALIGN_Right = 3;
    /**
     * Barcode kinds. GcSetBarcodeType stores one in barcodeType, which layoutLine hands to
     * printDev.setWindow when it renders a barcode segment.
     */
    public static final int GC_BARCODE_CODE128 = 4;
    public static final int GC_BARCODE_CODE39 = 5;
    public static final int GC_BARCODE_CODE93 = 8;
    public static final int GC_BARCODE_CODEBAR = 6;
    public static final int GC_BARCODE_EAN13 = 3;
    public static final int GC_BARCODE_EAN8 = 2;
    public static final int GC_BARCODE_ITF = 7;
    public static final int GC_BARCODE_UPCA = 0;
    public static final int GC_BARCODE_UPCE = 1;
    /**
     * Colour modes for GcPrintBitmap: COLOR_BITMAP and COLOR_BITMAP_II select sendNewCommand with
     * 2 and 1. Every other value, COLOR_TEXT and MONO_DEFAULT included, takes
     * sendNewCommandWithMode with BMP_SPLIT_LEVEL.
     */
    public static final int GC_BMP_COLOR_BITMAP = 1;
    public static final int GC_BMP_COLOR_BITMAP_II = 3;
    public static final int GC_BMP_COLOR_TEXT = 0;
    public static final int GC_BMP_MONO_DEFAULT = 2;
    /**
     * Font sizes for GcDrawText and GcPrintString. fontMarker turns Medium and Big into their own
     * marker chars and any other value into the Small marker.
     */
    public static final int GC_FONT_Big = 3;
    public static final int GC_FONT_Default = 0;
    public static final int GC_FONT_Medium = 2;
    public static final int GC_FONT_Small = 1;
    /**
     * Language values fill the low 16 bits and the FLAG values the high 16 bits of the word that
     * GcSeLanguageType sends to the device.
     */
    public static final int GC_LANG_ARAB = 1;
    public static final int GC_LANG_DEFAULT = 0;
    public static final int GC_LANG_FLAG_CLOSE_NEWFONT = 64;
    public static final int GC_LANG_FLAG_CLOSE_NEWTYPE = 16;
    public static final int GC_LANG_FLAG_CLOSE_RIGHTALIGN = 32;
    public static final int GC_LANG_FLAG_PERSIAN = 128;
    public static final int GC_LANG_THAI = 2;
    /**
     * Message.what codes that postStatus sends to the handler set with GcSetMsgHandler.
     */
    public static final int GC_MSG_FINISH = 0;
    public static final int GC_MSG_HOT = 2;
    public static final int GC_MSG_NORMAL = 3;
    public static final int GC_MSG_PAPER = 1;
    /**
     * Return codes of GcGetPrnStatus.
     */
    public static final int GC_PRN_BUSY = 1;
    public static final int GC_PRN_HOT = 3;
    public static final int GC_PRN_IDLE = 0;
    public static final int GC_PRN_PAPER = 2;

    private static final String TAG = "GCPRN_LIB";
    private static final int TRUE = 1;
    /**
     * Last argument of sendNewCommandWithMode when a bitmap is converted in the default colour
     * mode.
     */
    private static final int BMP_SPLIT_LEVEL = 188;
    /**
     * Dots per print line. Text layout clips x to it, barcode windows are 48 chars of 8 dots each,
     * and bitmaps narrower or wider than this are rescaled to it.
     */
    private static final int PRINT_WIDTH = 384;
    private static final int FONT_SIZE_DEFAULT = 0;
    private static final int FONT_SIZE_SMALL = 1;
    private static final int FONT_SIZE_MEDIUM = 2;
    private static final int FONT_WIDTH_DEFAULT = 12;
    private static final int FONT_HEIGHT_DEFAULT = 12;
    private static final int LINE_HEIGHT_16 = 16;
    private static final int LINE_HEIGHT_24 = 24;
    private static final int CHAR_WIDTH_SMALL = 7;
    private static final int CHAR_WIDTH_MEDIUM = 9;
    private static final int CHAR_WIDTH_LARGE = 11;
    private static final int CHAR_WIDTH_BIG = 13;
    private static final int CHAR_WIDTH_EXTRA = 12;
    private static final int CHAR_WIDTH_TINY = 7;
    private static final int FLAG_32 = 32;
    private static final int FLAG_64 = 64;
    private static final int FLAG_128 = 128;
    private static final int ZERO_MASK = 0;
    private static final int FLAG_16 = 16;
    private static final int FLAG_256 = 256;
    private static final int ZERO_FLAG = 0;
    private static final int TEXT_MARK_11 = 11;
    /**
     * Initial size of textBuffer and the step by which appendChars grows it.
     */
    private static final int TEXT_BUFFER_SIZE = 8192;
    private static final int CMD_ZERO = 0;
    private static final int CMD_ONE = 1;
    private static final int CMD_TWO = 2;
    private static final int PRN_CODE_765 = 765;
    private static final int PRN_CODE_766 = 766;
    private static final int PRN_CODE_767 = 767;
    private static final int STEP_ZERO = 0;
    private static final int STEP_ONE = 1;
    private static final int PRINT_ROWS = 80;
    private static final int PASS_ZERO = 0;
    private static final int PASS_ONE = 1;
    private static final int PASS_TWO = 2;
    private static final int PASS_THREE = 3;
    private static final int PASS_FOUR = 4;
    private static final int MODE_ZERO = 0;
    private static final int MODE_TWO = 2;
    private static final int MODE_THREE = 3;
    private static final int MODE_FOUR = 4;
    private static final int MODE_FIVE = 5;
    private static final int SUB_ZERO = 0;
    private static final int SUB_ONE = 1;
    private static final int SUB_TWO = 2;
    private static final int SUB_THREE = 3;
    private static final int SUB_FOUR = 4;
    private static final int KIND_ZERO = 0;
    private static final int KIND_ONE = 1;
    private static final int KIND_TWO = 2;
    private static final int KIND_THREE = 3;
    private static final int KIND_FOUR = 4;
    private static final int PRN_CODE_751 = 751;
    private static final int FONT_MARK_SMALL = 752;
    private static final int FONT_MARK_MEDIUM = 753;
    private static final int FONT_MARK_BIG = 754;
    private static final int PRN_CODE_755 = 755;
    private static final int PRN_CODE_759 = 759;
    private static final int CENTER_MARK = 761;
    private static final int RIGHT_MARK = 762;
    private static final int PRN_CODE_763 = 763;
    private static final int PRN_CODE_764 = 764;

    /**
     * Char cell widths by font index 0 to 4, placed in the high 16 bits of GcRect.font_w. Index 4
     * is the one layoutLine uses for Thai text.
     */
    private static final int[] FONT_WIDTHS = {
            12, 12, 16, 24, 12
    };

    /**
     * Values written to the low 16 bits of GcRect.font_h by layoutLine, and by printSegment to the
     * low halves of both font_h and font_w, per font index.
     */
    private static final int[] FONT_ASCENTS = {
            7, 9, 11, 13, 12
    };

    /**
     * Line heights per font index. layoutLine puts them in GcRect.height and in the high 16 bits
     * of font_h, and doubles index 4 for big Thai text.
     */
    private static final int[] FONT_HEIGHTS = {
            24, 24, 32, 48, 40
    };

    // Pass sequences run by the print state machine for each job type.
    private static final int[] PASS_TABLE_SINGLE =
            {
                    PASS_FOUR
            };
    /**
     * Bitmap without feed (printType 1): pass 0 prints the image in bands of up to 24 rows, then
     * pass 1 polls status until the printer lets the job end.
     */
    private static final int[] PASS_TABLE_BITMAP =
            {
                    PASS_ZERO, PASS_ONE
            };
    /**
     * Bitmap with feed (printType 0): the image, then 16 pass-2 steps that each call walk8Line
     * once status is clear, then the closing status poll.
     */
    private static final int[] PASS_TABLE_BITMAP_MONO =
            {
                    PASS_ZERO, PASS_TWO, PASS_TWO, PASS_TWO, PASS_TWO,
                    PASS_TWO, PASS_TWO, PASS_TWO, PASS_TWO, PASS_TWO,
                    PASS_TWO, PASS_TWO, PASS_TWO, PASS_TWO, PASS_TWO,
                    PASS_TWO, PASS_TWO, PASS_ONE
            };
    /**
     * Text with feed (printType 2): pass 3 lays out and prints lines until the text is used up,
     * then 16 walk8Line passes and the closing status poll.
     */
    private static final int[] PASS_TABLE_TEXT =
            {
                    PASS_THREE, PASS_TWO, PASS_TWO, PASS_TWO, PASS_TWO,
                    PASS_TWO, PASS_TWO, PASS_TWO, PASS_TWO, PASS_TWO,
                    PASS_TWO, PASS_TWO, PASS_TWO, PASS_TWO, PASS_TWO,
                    PASS_TWO, PASS_TWO, PASS_ONE
            };
    /**
     * Text without feed (printType 3): the layout pass, then the closing status poll.
     */
    private static final int[] PASS_TABLE_SHORT =
            {
                    PASS_THREE, PASS_ONE
            };

    /**
     * Chars of the text job now printing, filled by dequeueText or by the device's queryInfo. For
     * a walk-paper job it is one char holding the remaining line count.
     */
    char[] curText;
    int textLength;
    /**
     * Set to 1 when a job starts and back to 0 when the machine returns to idle or is freed.
     */
    int paperFeed;
    int index;
    int maxIndex;
    private String version = "GCPRN_LIB v2.0.7";
    /**
     * Device status code: 200 once a job or power cycle starts, 100 after an open or status read
     * fails, and 300 after the device is given up and powered off.
     */
    int printStatus = 0;
    /**
     * Pause the state machine asks for before its next step. runPrintStep stores waits over 100 as
     * they are and any smaller non-zero wait as 1.
     */
    int waitTime = 0;
    /**
     * Speed and density are both held between 0 and 9 by their setters and are sent to the device
     * each time openEcho succeeds.
     */
    int speed = 9;
    int density = 5;
    /**
     * Read through getSensor. In SUB_TWO the values 1, 2 and 3 set the low two bits of fontWord to
     * 3, 0 and 2.
     */
    int sensorState = 0;
    /**
     * Top-level state: 2 is idle, 3 runs a job's pass table, 4 does the closing feed and
     * power-down, and 0 goes back to 2. GcGetPrnStatus reports idle for any value up to 2.
     */
    int mainState = 2;
    /**
     * Step within runPrintStep: 0 and 1 open the echo channel, 2 runs the current pass, 3 checks
     * status, 4 flushes to the driver, 9 feeds after a text line, 10 moves to the next pass, and
     * 11 loads the next job or finishes.
     */
    int subState = 0;
    /**
     * Extra clean status reads that SUB_THREE demands after paper-out before it reports normal and
     * moves on.
     */
    int retryCount = 0;
    /**
     * Set to 1 when the current pass is complete; state 10 then increments m_index and clears the
     * flag.
     */
    int advanceFlag = 0;
    /**
     * Index into the running job's pass table, kept below pageCount by state 10.
     */
    int m_index = 0;
    /**
     * Counts 110 ms waits, at most 60, spent while status bit 0x80 is set before the device is
     * powered down.
     */
    int waitCount = 0;
    /**
     * lineCount[0] receives from layoutLine how many chars of the line were handled.
     */
    int[] lineCount = new int[2];
    /**
     * Default wait for a runPrintStep step that sets none; every job starts with 90.
     */
    int delay = 0;
    int textLen = 0;
    int extraFeeds = 0;
    /**
     * Mode of the job just dequeued. advanceState and prepareNextJob pick the pass table from it.
     */
    int printType = 0;
    /**
     * Alignment marker in force for the text being printed: CENTER_MARK, RIGHT_MARK or 0. It is
     * reset to 0 at each finished line and each new job.
     */
    int pendingCode = 0;
    /**
     * When true, layoutLine right-aligns every line it prints in one piece, and printRightAligned
     * drops the rule that stops early to keep the remaining tail narrower.
     */
    boolean keepWords = false;
    int reserved = 0;
    /**
     * Default is 8, GC_BARCODE_CODE93.
     */
    int barcodeType = 8;
    /**
     * x at which the next layoutLine call starts printing. printCenteredCarry leaves it when a
     * line that already holds text has to wrap, and layoutLine reads and clears it.
     */
    int cursorX = 0;
    int carryFlag = 0;
    /**
     * Non-zero selects printRightAlignedWrap instead of printRightAligned for right-aligned text.
     */
    int rightWrapFlag = 0;
    /**
     * Non-zero selects printCenteredCarry instead of printCentered for centred text.
     */
    int centerCarryFlag = 0;
    int extraCount = 0;
    int resetFlag = 0;
    /**
     * Length of the current job's pass table, so m_index runs from 0 to pageCount - 1.
     */
    int pageCount = 0;
    /**
     * 0 normal, 1 out of paper, 2 overheated. GcGetPrnStatus maps it to PAPER, HOT or BUSY, and
     * GC_MSG_NORMAL is posted only when it changes back to 0.
     */
    int printerState = 0;
    /**
     * Failure counter for pollPrinter. After more than 10 bad paper reads, or a failed flush, it
     * is set to 101, and the next pollPrinter call powers the device on and clears it.
     */
    int retries = 0;
    int languageCode = 0;
    /**
     * textUsed[0] is the number of chars in textBuffer, and appendChars keeps a '\0' right after
     * them.
     */
    int[] textUsed = new int[2];
    char[] textBuffer = new char[TEXT_BUFFER_SIZE];
    int bufferCapacity = TEXT_BUFFER_SIZE;
    /**
     * Bitmap ring: parallel arrays indexed by slot, with head and tail below. One slot always
     * stays empty so that head == tail means empty, so capacity 11 holds 10 bitmaps.
     */
    int[] bitmapModes = new int[11];
    byte[][] bitmapQueue = new byte[11][];
    int[] bitmapHeights = new int[11];
    int[] bitmapWidths = new int[11];
    /**
     * Text ring of the same shape, holding each job as a String together with its mode.
     */
    int[] textModes = new int[11];
    String[] textQueue = new String[11];
    /**
     * Event ring: each entry pairs a type (1 text, 2 bitmap) with the slot id in the matching
     * ring, so jobs of both kinds come out in the order they were queued. Its capacity is the sum
     * of the other two.
     */
    int[] eventArgs = new int[22];
    int[] eventTypes = new int[22];
    int eventHead = 0;
    int eventTail = 0;
    int eventCapacity = 22;
    int textTail = 0;
    int textHead = 0;
    int textCapacity = 11;
    int bitmapHead = 0;
    int bitmapTail = 0;
    int bitmapCapacity = 11;
    /**
     * The bitmap being printed, one byte per pixel, with its size. bitmapRow is the next source
     * row to pack.
     */
    byte[] currentBitmap = null;
    int curBitmapHeight = 0;
    int curBitmapWidth = 0;
    int bitmapRow = 0;
    /**
     * Tells SUB_FOUR to skip the after-line feed of state 9 for bitmap bands.
     */
    boolean printingBitmap = false;
    /**
     * True while a caller is blocked in GcPrintWait. The busy-path enqueue branches call notify
     * only then, while the idle-start paths notify whenever running is already true.
     */
    boolean waiting = false;
    /**
     * textPos[0] is the read position in curText, moved forward by layoutLine.
     */
    int[] textPos = new int[2];
    int[] fontWord = new int[2];
    /**
     * postStatus uses it directly, so a handler must be set with GcSetMsgHandler before a job
     * reaches any status message.
     */
    Handler mHandler;
    boolean running;
    boolean paused;
    boolean stopped;
    print printDev;
    /**
     * A single GcRect reused by every layout call as the print window for the current line.
     */
    GcRect printRect;
    /**
     * Null after GcPRNFree. The print and draw calls then return without doing anything until
     * GcPRNInit creates a new one.
     */
    PrintThread worker;

    public GCAndroidPrint() {
        // Font index 1, the same value every reset writes to fontWord.
        fontWord[0] = 1;
        lineCount[0] = 0;
        mHandler = null;
        running = false;
        paused = false;
        stopped = false;
        printDev = new print();
        printRect = printDev.new GcRect();
        // The thread is created here but only started by the first job submitted while running is
        // false.
        worker = new PrintThread(this);
    }

    private void ClosePrnDev() {
        printDev.close();
    }

    private int OpenPrnDev() {
        return printDev.open();
    }

    // Packs up to 8 bitmap rows into the device's column byte layout.
    private int packBitmapRow(byte[] bitmap, int bytesPerRow, int rowCount, char[] out, int outOffset, int startRow) {
        // Each source byte is one pixel. 8 consecutive pixels of a row become one output char,
        // first pixel in the top bit, and rows follow each other in out with bytesPerRow / 8 chars
        // per row.
        int count = 8;
        int outIdx = 0;
        // A startRow at or past rowCount writes nothing and returns 0.
        if (startRow < rowCount) {
            int remaining = rowCount - startRow;
            // Packs at most 8 rows, fewer for the last band: rowCount 20 with startRow 16 gives 4.
            if (remaining <= 8) {
                count = remaining;
            }
            // Clears bytesPerRow chars, which for 8 rows of bytesPerRow / 8 chars is the whole
            // band. Bits are only set below, so stale data in buf would otherwise survive.
            for (int k = 0; k < bytesPerRow; k++) {
                out[k + outOffset] = '\0';
            }
            int row = startRow;
            int srcIdx = startRow * bytesPerRow;
            outIdx = 0;
            while (row < startRow + count) {
                int bitCount = 0;
                for (int col = 0; col < bytesPerRow; col++) {
                    // A pixel whose masked byte is zero becomes a set bit; bitCount 1 to 8 selects
                    // bit 7 down to bit 0.
                    int bit = bitmap[srcIdx + col] & 0xff & 0x111111;
                    bitCount++;
                    if (bit == 0) {
                        out[outIdx + outOffset] = (char) (1 << 8 - bitCount | out[outIdx + outOffset]);
                    }
                    // After every 8th column the next output char starts. outIdx is not reset per
                    // row, so a 384-pixel row fills 48 chars and the next row starts right after
                    // them.
                    if ((col + 1 & 7) == 0) {
                        outIdx++;
                        bitCount = 0;
                    }
                }
                row++;
                srcIdx += bytesPerRow;
            }
            // Returns the number of chars written: 8 rows of 384 pixels give 384.
            return outIdx;
        }
        return outIdx;
    }

    private int scanFontTag(char[] text, int start, int len) {
        int tag = 0;
        for (int k = 0; k < len; k++) {
            if (text[k + start] == '\u02f1') {
                tag = 2;
            } else if (text[k + start] == '\u02f2') {
                return 3;
            }
        }
        return tag;
    }

    /**
     * Cuts a span back to its last space when it would wrap in the middle of a word. It returns
     * len unchanged unless width is at least a full line and the char right after the span is
     * neither '\0' nor a space.
     */
    private int trimTrailingSpace(char[] text, int start, int len, int width) {
        int found = 0;
        char c;
        int flag;
        if (width >= PRINT_WIDTH && (c = text[start + len]) != '\0' && c != ' ') {
            flag = 1;
        } else {
            flag = 0;
        }
        if (flag > 0 && len > 0) {
            // Counts non-space chars back from the end. For 'AB CD' followed by 'E', found is 2
            // and the result is 3, ending just after the space. A span without any space keeps its
            // length.
            for (int j = len - 1; found < len && text[start + j] != ' '; found++, j--) {
            }
            if (found != len) {
                len -= found;
            }
            return len;
        }
        return len;
    }

    private int findLineBreak(char[] text, int start, int len, int[] pos) {
        pos[0] = 0;
        int k;
        for (k = 0; k < len; k++) {
            if ((text[start + k] == '\u02f9' || text[start + k] == '\u02fa') && k > 0) {
                pos[0] = k;
                return k;
            }
        }
        return -1;
    }

    private int measureText(char[] text, int start, int[] len, int[] font, int limit) {
        int count = len[0];
        // A local copy of the font index is used, so markers met here do not change font[0] for
        // the caller.
        int fontIdx = font[0] & 0xffff & 7;
        int width = 0;
        for (int k = 0; k < count; k++) {
            char c = text[start + k];
            if (c >= '\u02ef' && c <= '\u02ff' && c != '\u02f3' && c != '\u02f7') {
                switch (c) {
                    case '\u02ef':
                        fontIdx = 0;
                        break;
                    case '\u02f0':
                        fontIdx = 1;
                        break;
                    case '\u02f1':
                        fontIdx = 2;
                        break;
                    case '\u02f2':
                        fontIdx = 3;
                        break;
                    default:
                        break;
                }
            } else {
                // Control chars below space add no width.
                if (c >= ' ') {
                    width += printDev.getCharWidth(c, fontIdx);
                }
                // With a positive limit it returns as soon as the sum passes the limit, so the
                // result then only shows that the limit was exceeded; limit 0 measures everything.
                if (limit > 0 && width > limit) {
                    return width;
                }
            }
        }
        return width;
    }

    /**
     * Prints the next line of curText from cursor[0] and moves cursor[0] past what it handled. The
     * line stops at the first CR or at a barcode marker. Returns 0 when the text is used up, 1
     * after a text line or a blank line, and the number of barcode chars for a barcode segment;
     * runPrintStep treats any positive value as more to do. font[0] carries the font word between
     * calls, and lenOut[0] gets the chars handled.
     */
    private int layoutLine(char[] text, int[] cursor, int end, int[] font, int[] lenOut) {
        int result = 0;
        int[] segment = new int[2];
        char prev = '\0';
        char breakChar = '\0';
        GcRect[] rects = new GcRect[2];
        rects[0] = printRect;
        int hasThai = 0;
        segment[0] = 0;
        int segLen = 0;
        // The line starts at the x that a carried line left behind. cursorX is then cleared so
        // that only this one line inherits it.
        rects[0].x = cursorX;
        rects[0].y = 0;
        // carryFlag records that the previous call left the line partly filled at cursorX.
        // printCenteredCarry reads it to stop after one more piece.
        carryFlag = 0;
        if (cursorX > 0) {
            carryFlag = 1;
        }
        cursorX = 0;
        rects[0].width = PRINT_WIDTH;
        // font_h packs the height in the high 16 bits and the ascent in the low 16. For font index
        // 1 that is (24 << 16) + 9, with font_w 12 << 16 and height 24.
        rects[0].font_h = (FONT_HEIGHTS[font[0] & 7] << 16) + FONT_ASCENTS[font[0] & 7];
        rects[0].font_w = FONT_WIDTHS[font[0] & 7] << 16;
        rects[0].height = FONT_HEIGHTS[font[0] & 7];
        int start = cursor[0];
        // No text, or the cursor at the end: nothing is printed and the result is 0.
        if (text == null || start >= end) {
            segLen = 0;
        } else if (text[cursor[0]] != '\r' && text[cursor[0]] != '\n') {
            if (start < end) {
                int wrapOk = 1;
                int j = start;
                while (j < end) {
                    char c = text[j];
                    // LF is rewritten to CR in the text itself, so later calls and the CR test
                    // below see only CR.
                    if (c == '\n') {
                        c = '\r';
                        text[j] = '\r';
                    }
                    if (c != '\r') {
                        if (c == '\u02ff' && j + 1 < end && text[j + 1] == '\r') {
                            if (font[0] != 4) {
                                font[0] = 3;
                                wrapOk = 0;
                            }
                        } else {
                            // Barcode marker ends the segment.
                            if (c == '\u02fe') {
                                result = 1;
                                segLen = j - start;
                                cursor[0] = j + 1;
                                breakChar = '\0';
                                // A centre or right marker directly before the barcode marker is
                                // not barcode data. It is dropped from segLen and kept in
                                // breakChar to place the rendered code, while cursor[0] already
                                // points past the barcode marker.
                                if (prev != '\u02f9' && prev != '\u02fa') {
                                    break;
                                }
                                if (segLen > 0) {
                                    result = 1;
                                    segLen--;
                                    breakChar = prev;
                                    break;
                                }
                                breakChar = prev;
                                result = 1;
                                break;
                            }
                            // Thai letters anywhere in the line switch the whole line to the
                            // index-4 metrics below.
                            if (c >= '\u0e01' && c <= '\u0e5b') {
                                hasThai = 1;
                            } else if (c < ' ' && c != '\0' && c != '\n') {
                                text[j] = ' ';
                            }
                        }
                        j++;
                        prev = c;
                        continue;
                    }
                    segLen = j - start;
                    cursor[0] = j + 1;
                    if (j > 1 && text[j - 1] == '\u02ff' && segLen > 1) {
                        segLen--;
                        result = 0;
                    } else {
                        result = 0;
                    }
                    break;
                }

                if (result != 0) {
                    if (segLen > 0) {
                        // Barcode data: at most 63 chars, each masked to 7 bits, with a '\0' after
                        // them.
                        char[] tmp = new char[64];
                        int n = segLen >= tmp.length ? tmp.length - 1 : segLen;
                        int m;
                        for (m = 0; m < n; m++) {
                            tmp[m] = (char) (text[start + m] & 0x7f);
                        }
                        tmp[m] = '\0';
                        // setWindow renders into 3840 chars, 80 rows of 48 chars, each char
                        // covering 8 dots of a 384-dot row.
                        char[] win = new char[3840];
                        printDev.setWindow(tmp, win, PRINT_WIDTH, PRINT_ROWS, barcodeType);
                        int shift = 0;
                        // Finds the first row with any positive char and sets shift to the count
                        // of blank chars after its last inked one. A row whose last inked char is
                        // 35 gives 12, and one inked to char 47 gives 0.
                        for (int r = 0; r < PRINT_ROWS; r++) {
                            int rowBase = r * 48;
                            int c2;
                            for (c2 = 0; c2 < 48 && win[rowBase + c2] <= '\0'; c2++) {
                            }

                            if (c2 < 48) {
                                for (shift = 47; shift > 0 && win[rowBase + shift] <= '\0'; shift--) {
                                }

                                if (shift > 0) {
                                    shift = 47 - shift;
                                    break;
                                }
                            }
                        }

                        // Centred codes move right by half the blank space, right-aligned ones by
                        // all of it, and any other code stays put. With 12 blank chars a centred
                        // code moves 6 chars, 48 dots.
                        if (breakChar == '\u02f9') {
                            shift >>= 1;
                        } else if (breakChar != '\u02fa') {
                            shift = 0;
                        }

                        // Each of the 80 rows is rebuilt through the zeroed 48-char row1, offset
                        // by shift chars.
                        if (shift > 0) {
                            char[] row1 = new char[48];
                            int keep = 48 - shift;
                            for (int r = 0; r < PRINT_ROWS; r++) {
                                int rowBase = r * 48;
                                CharUtil.fill(row1, 0, row1.length);
                                CharUtil.copy(row1, shift, win, rowBase, keep);
                                CharUtil.copy(win, rowBase, row1, 0, 48);
                            }
                        }
                        // The barcode is printed at once as an 80-row bitmap, and segLen is the
                        // result.
                        printDev.printBitmap(0, 0, PRINT_WIDTH, PRINT_ROWS, win);
                        return segLen;
                    }
                    return segLen;
                }

                // The text ran out without a CR, so the line takes the rest and cursor[0] stops at
                // the end.
                if (j >= end) {
                    segLen = j - start;
                    cursor[0] = j;
                }

                int fontOk;
                // fontOk is 1 only in device mode 1 when sendData accepts the span; marker
                // splitting with findLineBreak is then skipped below.
                if (printDev.getMode() == 1 && printDev.sendData(1, text, start, segLen) == 1) {
                    fontOk = 1;
                } else {
                    fontOk = 0;
                }
                // Metrics are recomputed because font[0] may have been set to 3 during the scan.
                rects[0].font_h = (FONT_HEIGHTS[font[0] & 7] << 16) + FONT_ASCENTS[font[0] & 7];
                rects[0].font_w = FONT_WIDTHS[font[0] & 7] << 16;
                rects[0].height = FONT_HEIGHTS[font[0] & 7];
                int lenEnd = start + segLen;

                if (wrapOk > 0) {
                    wrapOk = scanFontTag(text, start, segLen);
                    if (wrapOk > 0) {
                        rects[0].height = FONT_HEIGHTS[wrapOk];
                    }
                }

                // Thai lines use the index-4 metrics, height 40. When the font or a tag is big
                // they are doubled to height 80 with font_w 24 << 16.
                if (hasThai > 0) {
                    rects[0].font_h = (FONT_HEIGHTS[4] << 16) + FONT_ASCENTS[font[0] & 7];
                    rects[0].font_w = FONT_WIDTHS[4] << 16;
                    rects[0].height = FONT_HEIGHTS[4];

                    if ((font[0] & 7) == 3 || wrapOk == 3) {
                        rects[0].font_h = (FONT_HEIGHTS[4] << 17) + FONT_ASCENTS[font[0] & 7];
                        rects[0].font_w = FONT_WIDTHS[4] << 17;
                        rects[0].height = FONT_HEIGHTS[4] << 1;
                    }
                }

                segment[0] = 0;
                boolean more = true;
                // With no marker to split at (or fontOk set) and no alignment pending, the whole
                // line goes to printSegment in one call, and keepWords forces it right-aligned.
                if ((fontOk == 0 ? findLineBreak(text, start, segLen, segment) : -1) < 0 && pendingCode != RIGHT_MARK && pendingCode != CENTER_MARK) {
                    segment[0] = segLen;
                    if (keepWords) {
                        pendingCode = RIGHT_MARK;
                    }
                    printSegment(rects, text, start, segment, font);
                    lenOut[0] = segment[0];
                    // printSegment leaves in segment[0] how many chars it took. If it stopped
                    // short, cursor[0] moves there so the rest prints on the next call; otherwise
                    // the line is done and the font, alignment and carried x are reset.
                    if (segment[0] < segLen) {
                        cursor[0] = segment[0] + start;
                    } else {
                        font[0] = 1;
                        pendingCode = 0;
                        cursorX = 0;
                    }
                    return 1;
                }
                // The text before the first marker, if any, is printed as its own piece.
                if (segment[0] > 0) {
                    more = printSegment(rects, text, start, segment, font);
                }

                int done = segment[0];
                int rest = segLen - segment[0];
                while (more && rest > 0) {
                    more = false;
                    if (fontOk == 0) {
                        findLineBreak(text, start + done, rest, segment);
                    }
                    // Without another marker the piece runs to the end of the line.
                    if (segment[0] == 0) {
                        segment[0] = rest;
                    }
                    if (segment[0] > 0) {
                        more = printSegment(rects, text, start + done, segment, font);
                    }
                    rest -= segment[0];
                    done += segment[0];
                }
                // Chars left after the line filled up are resumed by the next call from cursor[0].
                if (rest > 0) {
                    cursor[0] = start + done;
                }
                lenOut[0] = done;
                // The whole span was handled, so the next call starts a fresh line with the
                // default font and no alignment.
                if (done >= lenEnd - start) {
                    font[0] = 1;
                    pendingCode = 0;
                    cursorX = 0;
                }
                return 1;
            }
            segLen = 0;
        } else {
            // A line starting with CR or LF: that one char is skipped and a single space is
            // printed in font 1, moving on one line of height 24. lenOut[0] gets 12, the font 1
            // cell width.
            char[] space = new char[3];
            cursor[0]++;
            space[0] = ' ';
            space[1] = '\0';
            rects[0].width = PRINT_WIDTH;
            rects[0].font_h = (FONT_HEIGHTS[1] << 16) + FONT_ASCENTS[1];
            rects[0].font_w = FONT_WIDTHS[1] << 16;
            rects[0].height = FONT_HEIGHTS[1];
            lenOut[0] = FONT_WIDTHS[1];
            segment[0] = 1;
            if (keepWords) {
                pendingCode = RIGHT_MARK;
            }
            printSegment(rects, space, 0, segment, font);
            segLen = 1;
        }
        return segLen;
    }

    private void emitChar(char c) {
        appendChars(new char[]{c}, 1);
    }

    /**
     * Prefixes the log line with a method name taken from the current thread's stack trace.
     */
    private static void logDebug(Object o) {
        Log.d(TAG, "[" + Thread.currentThread().getStackTrace()[3].getMethodName() + "] " + o);
    }

    /**
     * Appends count chars at textUsed[0], first growing textBuffer in 8192-char steps until they
     * fit. A null array or a count below 1 appends nothing but still runs the spare-space check
     * and writes the terminator.
     */
    private void appendChars(char[] chars, int count) {
        if (chars != null && count >= 1) {
            while (textUsed[0] + count > bufferCapacity) {
                bufferCapacity += TEXT_BUFFER_SIZE;
                char[] grown = new char[bufferCapacity];
                CharUtil.copy(grown, textBuffer, textUsed[0]);
                textBuffer = grown;
            }
            CharUtil.copy(textBuffer, textUsed[0], chars, 0, count);
            textUsed[0] += count;
            // Grows once more when fewer than 378 slots remain free after the used part, then
            // writes '\0' after the text.
            if (textUsed[0] > bufferCapacity - 378) {
                bufferCapacity += TEXT_BUFFER_SIZE;
                char[] grown = new char[bufferCapacity];
                CharUtil.copy(grown, textBuffer, textUsed[0]);
                textBuffer = grown;
            }
            textBuffer[textUsed[0]] = '\0';
        } else {
            if (textUsed[0] > bufferCapacity - 378) {
                bufferCapacity += TEXT_BUFFER_SIZE;
                char[] grown = new char[bufferCapacity];
                CharUtil.copy(grown, textBuffer, textUsed[0]);
                textBuffer = grown;
            }
            textBuffer[textUsed[0]] = '\0';
        }
    }

    /**
     * Checks the event ring first, so no bitmap slot is taken without an event to point at it. One
     * event slot stays empty, so the default capacity of 22 holds 21 events. Returns false, with
     * nothing queued, when either ring is full.
     */
    private boolean queueBitmap(byte[] bitmap, int width, int height, int mode) {
        boolean ok = false;
        int next = eventTail + 1;
        if (next >= eventCapacity) {
            next = 0;
        }

        if (next != eventHead) {
            int id = enqueueBitmap(bitmap, width, height, mode);
            if (id >= 0) {
                eventArgs[eventTail] = id;
                eventTypes[eventTail] = 2;
                eventTail = next;
                ok = true;
            }
        }
        return ok;
    }

    /**
     * Prints one piece of a line into rects[0], covering cursor[0] chars from text[offset], after
     * consuming any marker chars at its front. Returns true only on the paths where the piece was
     * printed and the line may continue. cursor[0] is set to the chars consumed, markers included.
     */
    private boolean printSegment(GcRect[] rects, char[] text, int offset, int[] cursor, int[] font) {
        int end = cursor[0];
        int[] segment = new int[2];
        int fontSize = font[0] >> 16 & 0xffff;
        int fontIdx = font[0] & 0xffff;
        int width = rects[0].width;
        segment[0] = 0;

        if (width >= 0) {
            int k = 0;
            int go = 1;
            while (k < end) {
                switch (text[k + offset]) {
                    case '\u02ef':
                        font[0] &= ~0xffff;
                        rects[0].font_h &= ~0xffff;
                        rects[0].font_h += FONT_ASCENTS[0];
                        rects[0].font_w &= ~0xffff;
                        rects[0].font_w += FONT_ASCENTS[0];
                        break;
                    case '\u02f0':
                        font[0] &= ~0xffff;
                        font[0] += 1;
                        rects[0].font_h &= ~0xffff;
                        rects[0].font_h += FONT_ASCENTS[1];
                        rects[0].font_w &= ~0xffff;
                        rects[0].font_w += FONT_ASCENTS[1];
                        break;
                    case '\u02f1':
                        font[0] &= ~0xffff;
                        font[0] += 2;
                        rects[0].font_h &= ~0xffff;
                        rects[0].font_h += FONT_ASCENTS[2];
                        rects[0].font_w &= ~0xffff;
                        rects[0].font_w += FONT_ASCENTS[2];
                        break;
                    case '\u02f2':
                        font[0] &= ~0xffff;
                        font[0] += 3;
                        rects[0].font_h &= ~0xffff;
                        rects[0].font_h += FONT_ASCENTS[3];
                        rects[0].font_w &= ~0xffff;
                        rects[0].font_w += FONT_ASCENTS[3];
                        break;
                    case '\u02f3':
                    case '\u02f7':
                        break;
                    case '\u02f9':
                    case '\u02fa':
                        // A centre or right marker sets the alignment for the text that follows
                        // it.
                        pendingCode = text[k + offset];
                        break;
                    case '\u02fb':
                    case '\u02fc':
                    case '\u02fd': {
                        char c = text[k + offset];
                        font[0] &= 0xffff;
                        font[0] = c << 16 & ~0xffff | font[0];
                        break;
                    }
                    default:
                        // The first ordinary char ends the marker run, leaving k as the offset of
                        // the printable text.
                        go = 0;
                        break;
                }
                if (go == 0) {
                    break;
                }
                k++;
            }
            // If the piece held only markers, nothing is printed and false is returned.
            if (k < end) {
                segment[0] = end - k;
                // Width of the printable rest in the font left by the markers; the alignment then
                // decides which routine places it.
                int len = measureText(text, k + offset, segment, font, 0);
                if (pendingCode == CENTER_MARK) {
                    return centerCarryFlag > 0
                            ? printCenteredCarry(rects, text, offset, k, cursor, font, len, segment[0])
                            : printCentered(rects, text, offset, k, cursor, font, len, segment[0]);

                }
                if (pendingCode == RIGHT_MARK) {
                    return rightWrapFlag > 0
                            ? printRightAlignedWrap(rects, text, offset, k, cursor, font, len, segment[0])
                            : printRightAligned(rects, text, offset, k, cursor, font, len, segment[0]);
                }

                // Plain text wider than the room left is cut back to a word boundary before
                // printing. Each round drops the last word through trimTrailingSpace, re-measuring
                // with PRINT_WIDTH as the limit once 32 chars or fewer remain. When no space is
                // found one char is dropped, and at 0 the last good length is used.
                if (rects[0].x + len > PRINT_WIDTH) {
                    int j = segment[0];
                    int lastOk = segment[0];
                    while (rects[0].x + len > PRINT_WIDTH) {
                        int trimmed = trimTrailingSpace(text, k + offset, segment[0], len);
                        if (trimmed != segment[0]) {
                            segment[0] = trimmed;
                            if (segment[0] > 32) {
                                lastOk = trimmed;
                                continue;
                            }
                            len = measureText(text, k + offset, segment, font, PRINT_WIDTH);
                            lastOk = trimmed;
                            continue;
                        }
                        if (trimmed <= 0) {
                            segment[0] = lastOk;
                            break;
                        }
                        segment[0] = trimmed - 1;
                    }
                    // printString returns the x after the printed text, so width becomes the room
                    // left, 0 when the line is full. false tells the caller that this line is
                    // finished.
                    rects[0].x = printDev.printString(rects[0], 272, text, k + offset, segment, font, 0);
                    if (rects[0].x < PRINT_WIDTH) {
                        rects[0].width = PRINT_WIDTH - rects[0].x;
                    } else {
                        rects[0].width = 0;
                    }
                    cursor[0] = segment[0] + k;
                    return false;
                }
                // The piece fits, so it is printed at the current x and the caller may continue on
                // the same line.
                rects[0].x = printDev.printString(rects[0], 272, text, k + offset, segment, font, 0);
                if (rects[0].x < PRINT_WIDTH) {
                    rects[0].width = PRINT_WIDTH - rects[0].x;
                } else {
                    rects[0].width = 0;
                }
                cursor[0] = segment[0] + k;
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Stores the bitmap reference and size in the tail slot and returns that slot id, or -1 when
     * advancing the tail would reach the head.
     */
    private int enqueueBitmap(byte[] bitmap, int width, int height, int mode) {
        int id = -1;
        int next = bitmapTail + 1;
        if (next >= bitmapCapacity) {
            next = 0;
        }

        if (bitmapHead != next) {
            bitmapQueue[bitmapTail] = bitmap;
            bitmapWidths[bitmapTail] = width;
            bitmapHeights[bitmapTail] = height;
            bitmapModes[bitmapTail] = mode;
            id = bitmapTail;
            bitmapTail = next;
        }
        return id;
    }

    /**
     * Index of the first space among len chars from start, or -1 when there is none or len is 0.
     */
    private int findSpace(char[] text, int start, int len) {
        if (len > 0) {
            int k;
            for (k = 0; k < len && text[start + k] != ' '; k++) {
            }
            if (k != len) {
                return k;
            }
        }
        return -1;
    }

    /**
     * Centres a piece on the line. Returns true only when the piece fit beside any text already on
     * the line and room remains. cursor[0] gets the chars consumed, or 0 when nothing was printed,
     * so the piece goes to the next line.
     */
    private boolean printCentered(GcRect[] rects, char[] text, int offset, int start, int[] cursor, int[] font, int len, int segLen) {
        boolean more = true;
        int[] segment = new int[2];
        segment[0] = segLen;
        if (rects[0].x + len > PRINT_WIDTH) {
            // An over-long piece is printed only at the start of a line: it is trimmed to whole
            // words until it fits 384 dots and then centred in what remains.
            if (rects[0].x == 0) {
                int lastB = segment[0];
                while (len > PRINT_WIDTH) {
                    int trimmed = trimTrailingSpace(text, offset + start, segment[0], len);
                    if (trimmed != segment[0]) {
                        segment[0] = trimmed;
                        len = measureText(text, offset + start, segment, font, 0);
                        lastB = trimmed;
                        continue;
                    }
                    if (trimmed <= 0) {
                        segment[0] = lastB;
                        break;
                    }
                    segment[0] = trimmed - 1;
                }
                // Example: a trimmed width of 300 gives a margin of 42 dots.
                if (len < PRINT_WIDTH) {
                    int margin = (PRINT_WIDTH - len) / 2;
                    rects[0].x = margin;
                    rects[0].width -= margin;
                }
                rects[0].x = printDev.printString(rects[0], 272, text, offset + start, segment, font, 0);
                if (rects[0].x < PRINT_WIDTH) {
                    rects[0].width = PRINT_WIDTH - rects[0].x;
                } else {
                    rects[0].width = 0;
                }
                cursor[0] = segment[0] + start;
            } else {
                // A line already in use cannot take it, and cursor[0] 0 leaves the piece for a
                // fresh line.
                segment[0] = 0;
                cursor[0] = 0;
            }
            more = false;
        } else {
            // It fits, and the margin is half the free width, so a 100-dot piece starts at 142. It
            // prints only if the current x has not passed that margin.
            int margin = (PRINT_WIDTH - len) / 2;
            if (rects[0].x <= margin) {
                rects[0].x = margin;
                rects[0].width -= margin;
                rects[0].x = printDev.printString(rects[0], 272, text, offset + start, segment, font, 0);
                if (rects[0].x < PRINT_WIDTH) {
                    rects[0].width = PRINT_WIDTH - rects[0].x;
                } else {
                    rects[0].width = 0;
                    more = false;
                }
                cursor[0] = segment[0] + start;
            } else {
                segment[0] = 0;
                cursor[0] = 0;
                more = false;
            }
        }
        return more;
    }

    /**
     * Centring variant selected by centerCarryFlag that can continue a partly filled line on the
     * next call. Whenever the piece has to be cut it returns false, ending the line.
     */
    private boolean printCenteredCarry(GcRect[] rects, char[] text, int offset, int start, int[] cursor, int[] font, int len, int segLen) {
        int width;
        boolean more = true;
        int[] segment = new int[2];
        segment[0] = segLen;
        // Too wide for the room left: it is cut back word by word, passing x + width so
        // trimTrailingSpace sees the line as overfull. Lengths above 128 chars are cut without
        // re-measuring.
        if (rects[0].x + len > PRINT_WIDTH) {
            int lastB = segment[0];
            while (rects[0].x + len > PRINT_WIDTH) {
                int trimmed = trimTrailingSpace(text, offset + start, segment[0], rects[0].x + len);
                if (trimmed != segment[0]) {
                    if (trimmed > 128) {
                        segment[0] = trimmed;
                        lastB = trimmed;
                        continue;
                    }
                    segment[0] = trimmed;
                    len = measureText(text, offset + start, segment, font, 0);
                    lastB = trimmed;
                    continue;
                }
                if (trimmed <= 0) {
                    segment[0] = lastB;
                    break;
                }
                segment[0] = trimmed - 1;
            }

            // When text already sits on the line, its x is saved in cursorX so the next layoutLine
            // call continues from there instead of re-centring. On an empty line the trimmed text
            // is centred.
            if (rects[0].x > 0) {
                cursorX = rects[0].x;
            } else if (len < PRINT_WIDTH) {
                width = (PRINT_WIDTH - len) / 2;
                rects[0].x = width;
                rects[0].width -= width;
            }

            rects[0].x = printDev.printString(rects[0], 272, text, offset + start, segment, font, 0);
            if (rects[0].x < PRINT_WIDTH) {
                rects[0].width = PRINT_WIDTH - rects[0].x;
            } else {
                rects[0].width = 0;
            }
            cursor[0] = segment[0] + start;
            return false;
        } else {
            // It fits: the piece is centred only on an empty line, and otherwise printed right
            // after the existing text.
            width = (PRINT_WIDTH - len) / 2;
            if (rects[0].x == 0) {
                rects[0].x = width;
                rects[0].width -= width;
            }

            rects[0].x = printDev.printString(rects[0], 272, text, offset + start, segment, font, 0);

            if (rects[0].x < PRINT_WIDTH) {
                rects[0].width = PRINT_WIDTH - rects[0].x;
            } else {
                rects[0].width = 0;
                more = false;
            }

            cursor[0] = segment[0] + start;
            // On a line that began from a carried x, one piece ends it, so the next call starts a
            // fresh line.
            if (carryFlag > 0) {
                more = false;
                carryFlag = 0;
            }
            return more;
        }
    }

    /**
     * Same as queueBitmap for text: the event gets type 1 and the text slot id.
     */
    private boolean queueText(char[] text, int len, int mode) {
        boolean ok = false;
        int next = eventTail + 1;
        if (next >= eventCapacity) {
            next = 0;
        }
        if (next != eventHead) {
            int id = enqueueText(text, len, mode);
            if (id >= 0) {
                eventArgs[eventTail] = id;
                eventTypes[eventTail] = 1;
                eventTail = next;
                ok = true;
            }
        }
        return ok;
    }

    /**
     * Places a piece flush with the right edge. Every path returns false, so a right-aligned piece
     * always ends the line. cursor[0] gets the chars consumed, or 0 when the piece was left for
     * the next line.
     */
    private boolean printRightAligned(GcRect[] rects, char[] text, int offset, int start, int[] cursor, int[] font, int width, int segLen) {
        int[] segment = new int[2];
        segment[0] = segLen;
        // A piece too wide for the room left is split only when it is a full line or wider; a
        // shorter piece beside other text goes to the next line.
        if (rects[0].x + width > PRINT_WIDTH) {
            if (width >= PRINT_WIDTH) {
                int[] piece = new int[2];
                int[] acc = new int[2];
                int pos = offset + start;
                piece[0] = 0;
                int lastGood = 0;
                int next;
                // Walks the text word by word, each word with its trailing space: acc counts the
                // chars taken and lastGood their width. It stops at a word with no space after it,
                // at a word that would pass the piece's total width, or, when keepWords is false,
                // after a word that leaves a rest (reduced below 384 by whole lines) wider than
                // what was taken.
                for (int w = 0; rects[0].x + w < PRINT_WIDTH && segment[0] > acc[0]; w = next) {
                    acc[0] += piece[0];
                    pos = offset + start + acc[0];
                    piece[0] = findSpace(text, pos, segment[0] - acc[0]);
                    if (piece[0] < 0) {
                        lastGood = w;
                        break;
                    }
                    piece[0]++;
                    lastGood = measureText(text, pos, piece, font, 0) + w;
                    int rem = width - lastGood;
                    if (rem < 0) {
                        lastGood = w;
                        break;
                    }
                    if (!keepWords) {
                        for (; rem > PRINT_WIDTH; rem -= PRINT_WIDTH) {
                        }
                        if (rem > lastGood && rects[0].x + lastGood < PRINT_WIDTH) {
                            acc[0] += piece[0];
                            pos = acc[0] + (offset + start);
                            break;
                        }
                    }
                    next = lastGood;
                    lastGood = w;
                }

                // Right-aligns the words taken: x starts at 384 minus their width, and each
                // trailing space removed moves x right by one cell of the current font. cursor[0]
                // still counts the removed spaces.
                if (acc[0] > 0) {
                    rects[0].x = PRINT_WIDTH - lastGood;
                    segment[0] = acc[0];
                    while (acc[0] > 0 && text[offset + start + acc[0] - 1] == ' ') {
                        acc[0]--;
                        pos--;
                        rects[0].x += FONT_WIDTHS[font[0] & 7];
                    }
                    if (acc[0] > 0) {
                        rects[0].x = printDev.printString(rects[0], 272, text, offset + start, acc, font, 0);
                    }
                    if (rects[0].x < PRINT_WIDTH) {
                        rects[0].width = PRINT_WIDTH - rects[0].x;
                    } else {
                        rects[0].width = 0;
                    }
                    cursor[0] = segment[0] + start;
                    return false;
                }
                // No whole word fits, but the line is empty, so printing starts at x 0 and
                // printString takes what it can.
                if (rects[0].x == 0) {
                    rects[0].x = printDev.printString(rects[0], 272, text, offset + start, segment, font, 0);
                    cursor[0] = segment[0] + start;
                    return false;
                }
                // Otherwise only the width beyond whole lines counts: 900 dots reduce to 132, and
                // the piece is placed at 252 if that still fits after the current x.
                for (; width > PRINT_WIDTH; width -= PRINT_WIDTH) {
                }
                if (rects[0].x + width < PRINT_WIDTH) {
                    rects[0].x = PRINT_WIDTH - width;
                    rects[0].x = printDev.printString(rects[0], 272, text, offset + start, segment, font, 0);
                    cursor[0] = segment[0] + start;
                    return false;
                }
                // Nothing fits after the existing text, and cursor[0] 0 leaves the piece for the
                // next line.
                cursor[0] = 0;
                return false;
            }
            segment[0] = 0;
            cursor[0] = 0;
        } else {
            // It fits: x is 384 - width, so a 100-dot piece starts at 284.
            rects[0].x = PRINT_WIDTH - width;
            rects[0].width = width;
            rects[0].x = printDev.printString(rects[0], 272, text, offset + start, segment, font, 0);
            if (rects[0].x < PRINT_WIDTH) {
                rects[0].width = PRINT_WIDTH - rects[0].x;
            } else {
                rects[0].width = 0;
            }
            cursor[0] = segment[0] + start;
        }
        return false;
    }

    /**
     * Copies len chars into a new String in the tail slot, so the caller may reuse its buffer.
     * Returns the slot id, or -1 when the ring is full.
     */
    private int enqueueText(char[] text, int len, int mode) {
        int id = -1;
        int next = textTail + 1;
        if (next >= textCapacity) {
            next = 0;
        }

        if (textHead != next) {
            char[] copy = new char[len];
            CharUtil.copy(copy, text, len);
            textQueue[textTail] = String.valueOf(copy);
            textModes[textTail] = mode;
            id = textTail;
            textTail = next;
        }
        return id;
    }

    /**
     * Right-alignment variant selected by rightWrapFlag. For a piece a full line or wider, it
     * takes whole words while x plus their width stays below 384 and within the piece's width. The
     * word that pushes past the line end is left out of both the char count and the width; the
     * remaining paths match printRightAligned.
     */
    private boolean printRightAlignedWrap(GcRect[] rects, char[] text, int offset, int start, int[] cursor, int[] font, int width, int segLen) {
        int[] segment = new int[2];
        segment[0] = segLen;

        if (rects[0].x + width > PRINT_WIDTH) {
            if (width >= PRINT_WIDTH) {
                int[] piece = new int[2];
                int[] acc = new int[2];
                int pos = offset + start;
                int lastGood = 0;
                int best = 0;
                while (true) {
                    if (rects[0].x + best >= PRINT_WIDTH || segment[0] <= acc[0]) {
                        best = lastGood;
                        break;
                    }
                    acc[0] += piece[0];
                    pos = offset + start + acc[0];
                    piece[0] = findSpace(text, pos, segment[0] - acc[0]);
                    if (piece[0] < 0) {
                        break;
                    }
                    piece[0]++;
                    int cand = measureText(text, pos, piece, font, 0) + best;
                    if (width - cand < 0) {
                        break;
                    }
                    lastGood = best;
                    best = cand;
                }
                if (acc[0] > 0) {
                    rects[0].x = PRINT_WIDTH - best;
                    segment[0] = acc[0];
                    while (acc[0] > 0 && text[offset + start + acc[0] - 1] == ' ') {
                        acc[0]--;
                        pos--;
                        rects[0].x += FONT_WIDTHS[font[0] & 7];
                    }
                    if (acc[0] > 0) {
                        rects[0].x = printDev.printString(rects[0], 272, text, offset + start, acc, font, 0);
                    }
                    if (rects[0].x < PRINT_WIDTH) {
                        rects[0].width = PRINT_WIDTH - rects[0].x;
                    } else {
                        rects[0].width = 0;
                    }
                    cursor[0] = segment[0] + start;
                    return false;
                }
                if (rects[0].x == 0) {
                    rects[0].x = printDev.printString(rects[0], 272, text, offset + start, segment, font, 0);
                    cursor[0] = segment[0] + start;
                    return false;
                }
                for (; width > PRINT_WIDTH; width -= PRINT_WIDTH) {
                }
                if (rects[0].x + width < PRINT_WIDTH) {
                    rects[0].x = PRINT_WIDTH - width;
                    rects[0].x = printDev.printString(rects[0], 272, text, offset + start, segment, font, 0);
                    cursor[0] = segment[0] + start;
                    return false;
                }
                cursor[0] = 0;
                return false;
            }
            segment[0] = 0;
            cursor[0] = 0;
        } else {
            rects[0].x = PRINT_WIDTH - width;
            rects[0].width = width;
            rects[0].x = printDev.printString(rects[0], 272, text, offset + start, segment, font, 0);
            if (rects[0].x < PRINT_WIDTH) {
                rects[0].width = PRINT_WIDTH - rects[0].x;
            } else {
                rects[0].width = 0;
            }
            cursor[0] = segment[0] + start;
        }
        return false;
    }

    private void setPower(int power) {
        printDev.setPower(power);
    }

    /**
     * Sleeps in 10 ms slices and returns false as soon as running is false or stopped is set after
     * a slice, true otherwise. 2000 gives 200 slices and 15 one slice, while a wait under 10, such
     * as 5, is one sleep of that length. 0 or less sleeps not at all and returns true.
     */
    final boolean waitMs(int ms) {
        boolean go = true;
        int n = ms / 10;
        if (ms > 0 && n < 1) {
            n = 1;
        } else {
            ms = 10;
        }
        for (int k = 0; k < n; k++) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!running || stopped) {
                go = false;
                break;
            }
        }
        return go;
    }

    /**
     * Performs one step of the current job, chosen by subState and, in SUB_TWO, by arg, the pass
     * taken from the job's table. It updates subState, moves m_index through advanceFlag, and
     * leaves the wanted pause in waitTime.
     */
    private void runPrintStep(int arg) {
        int wait = delay;
        int status;
        switch (subState) {
            case SUB_ZERO:
                // A job's first step falls straight through to opening the echo channel.
                subState++;
                // fall through
            case SUB_ONE:
                wait = 100;
                // Retried every 100 ms until openEcho succeeds; then speed and density are applied
                // and the pass loop starts.
                if (printDev.openEcho(0) >= 0) {
                    printDev.setPrintSpeed(0, GcGetSpeed());
                    printDev.setPrintDensity(0, GcGetDensity());
                    subState++;
                    wait = 20;
                }
                break;
            case SUB_TWO:
                // The sensor value sets the low two bits of fontWord before each pass.
                if (getSensor() == 1) {
                    fontWord[0] &= 0xfffc;
                    fontWord[0] += 3;
                } else if (getSensor() == 2) {
                    fontWord[0] &= 0xfffc;
                } else if (getSensor() == 3) {
                    fontWord[0] &= 0xfffc;
                    fontWord[0] += 2;
                }
                retryCount = 0;
                switch (arg) {
                    case PASS_ZERO:
                        // Prints up to three 8-row bands, 24 rows, per step into buf, bitmapWidth
                        // chars per band. For a 384-wide image each band is 384 chars, 8 rows of
                        // 48, and printBitmap gets 24 rows.
                        printingBitmap = true;
                        if (currentBitmap != null) {
                            int bitmapHeight = curBitmapHeight;
                            int bitmapWidth = curBitmapWidth;
                            char[] buf = new char[bitmapWidth * 3];
                            // When all rows are out the pass is marked complete; the status check
                            // and flush still follow.
                            if (bitmapRow >= bitmapHeight) {
                                advanceFlag = 1;
                                subState++;
                                break;
                            }
                            int off = 0;
                            int rowsDone;
                            for (rowsDone = 0; rowsDone < 3 && bitmapRow < bitmapHeight; rowsDone++) {
                                packBitmapRow(currentBitmap, bitmapWidth, bitmapHeight, buf, off, bitmapRow);
                                bitmapRow += 8;
                                off += bitmapWidth;
                            }
                            printDev.printBitmap(0, 0, bitmapWidth, rowsDone * 8, buf);
                            // After a band the status check and flush run, and state 10 comes back
                            // to this pass because advanceFlag is still 0.
                            subState++;
                            break;
                        }
                        subState++;
                        break;
                    // Closing status poll. One failed read is retried at once, and a second
                    // failure is treated as status 0 with a 5 ms wait.
                    case PASS_ONE:
                        status = readStatus();
                        if (status < 0) {
                            status = readStatus();
                        }
                        if (status < 0) {
                            wait = 5;
                            status = 0;
                        } else if ((status & 0x40) > 0) {
                            postStatus(GC_MSG_HOT);
                            printerState = 2;
                            wait = 2000;
                        } else {
                            wait = 5;
                        }
                        // The pass ends once bit 0x20 is clear and bits 0x40 and 0x80 are not both
                        // set; otherwise this pass repeats. Leaving a non-normal printerState
                        // posts GC_MSG_NORMAL once.
                        if ((status & 0x20) == 0) {
                            if (((status & 0x40) > 0 && (status & 0x80) > 0 ? 1 : 0) < 1) {
                                if (printerState != 0) {
                                    postStatus(GC_MSG_NORMAL);
                                    printerState = 0;
                                }
                                wait = 30;
                                subState = 10;
                                advanceFlag = 1;
                            }
                            break;
                        }
                        // With bit 0x20 still set and no bit outside it, only the wait drops to 30
                        // ms.
                        if ((status & 0xdf) == 0) {
                            if (printerState != 0) {
                                postStatus(GC_MSG_NORMAL);
                                printerState = 0;
                            }
                            wait = 30;
                        }
                        break;
                    // Feed pass: any read that is not hot, a failed one included, counts as clear,
                    // so walk8Line runs and the pass ends. A hot status waits 2 s and repeats the
                    // pass.
                    case PASS_TWO:
                        status = readStatus();
                        if (status < 0) {
                            status = readStatus();
                        }
                        if (status < 0) {
                            wait = 5;
                            status = 0;
                        } else if ((status & 0x40) > 0) {
                            postStatus(GC_MSG_HOT);
                            printerState = 2;
                            wait = 2000;
                        } else {
                            wait = 5;
                            status = 0;
                        }
                        if ((status & 0xdf) == 0) {
                            if (printerState != 0) {
                                postStatus(GC_MSG_NORMAL);
                                printerState = 0;
                            }
                            wait = 30;
                            printDev.walk8Line();
                            subState = 10;
                            advanceFlag = 1;
                        }
                        break;
                    case PASS_THREE:
                        printingBitmap = false;
                        // A positive result goes on to the status check and flush. 0 means the
                        // text is used up, so the line state is reset and the pass ends.
                        if (layoutLine(curText, textPos, textLen, fontWord, lineCount) > 0) {
                            subState++;
                        } else {
                            advanceFlag = 1;
                            textPos[0] = textLen;
                            subState = 10;
                            fontWord[0] = 1;
                            pendingCode = 0;
                            cursorX = 0;
                        }
                        wait = 30;
                        break;
                    case PASS_FOUR:
                        wait = 5;
                        // The first char of a walk-paper job holds the line count.
                        if (curText != null) {
                            // GcWalkPaper stores the count as a char. One line is fed per step
                            // until the count reaches 1.
                            int count = curText[0];
                            if (count > 1) {
                                printDev.walk8Line();
                                count--;
                                curText[0] = (char) count;
                                break;
                            }
                            // A count of 0 or 1 feeds once and ends the pass; GcWalkPaper(3) calls
                            // walk8Line three times over three steps.
                            printDev.walk8Line();
                            subState = 10;
                            advanceFlag = 1;
                            break;
                        }
                        // A job with no text still calls walk8Line once and ends the pass.
                        printDev.walk8Line();
                        subState = 10;
                        advanceFlag = 1;
                        break;
                    // Unknown pass values end the pass without doing anything.
                    default:
                        subState = 10;
                        advanceFlag = 1;
                        break;
                }
                break;
            case SUB_THREE:
                // Status check after each band or line. Two failed reads close the device and set
                // printStatus 100, leaving waitTime as it was.
                status = readStatus();
                if (status < 0) {
                    status = readStatus();
                }
                if (status < 0) {
                    ClosePrnDev();
                    printStatus = 100;
                    wait = 0;
                } else if ((status & 0x10) > 0) {
                    retryCount = 5;
                    postStatus(GC_MSG_PAPER);
                    printerState = 1;
                    wait = 2000;
                } else if ((status & 0x40) > 0) {
                    postStatus(GC_MSG_HOT);
                    printerState = 2;
                    wait = 2000;
                } else {
                    wait = 5;
                    status = 0;
                }
                // Only a status with no bits outside 0x20 lets the step move on to the flush,
                // after 100 ms.
                if ((status & 0xdf) == 0) {
                    if (printerState != 0) {
                        if (retryCount > 0) {
                            retryCount--;
                            break;
                        }
                        postStatus(GC_MSG_NORMAL);
                        printerState = 0;
                        subState++;
                        wait = 100;
                        break;
                    }
                    subState++;
                    wait = 100;
                }
                break;
            case SUB_FOUR: {
                retryCount = 0;
                wait = 5;
                // flushToDrv picks the route: 0 or less retries the flush after 5 ms, and 1 goes
                // on to state 10 for bitmap bands or to the state-9 feed for text lines. 2 goes
                // back to the status check, and any other value gives up.
                int flag = printDev.flushToDrv();
                if (flag > 0) {
                    if (flag == 1) {
                        if (printingBitmap) {
                            subState = 10;
                            break;
                        }
                        subState = 9;
                        break;
                    }
                    if (flag == 2) {
                        subState = 3;
                        wait = 100;
                        break;
                    }
                    // Giving up: retries 101 makes the next pollPrinter call power the device back
                    // on, and printStatus 300 is set with waitTime unchanged.
                    retries = 101;
                    ClosePrnDev();
                    setPower(0);
                    printStatus = 300;
                    wait = 0;
                }
                break;
            }
            case 9:
                // Calls walk8Line after a text line; once textPos has reached textLen the pass is
                // marked complete.
                printDev.walk8Line();
                subState++;
                wait = 30;
                if (textPos[0] >= textLen && arg != 1) {
                    advanceFlag = 1;
                }
                break;
            case 10:
                // Moves to the next pass if the current one finished. Past the table's end,
                // m_index is held on the last pass and state 11 ends the job.
                subState = 2;
                if (advanceFlag == 1) {
                    m_index++;
                }
                advanceFlag = 0;
                if (m_index >= pageCount) {
                    waitCount = 0;
                    subState = 11;
                    m_index = pageCount - 1;
                    advanceFlag = 1;
                    wait = 30;
                    break;
                }
                // lineCount[0] is cleared before each pass.
                lineCount[0] = 0;
                wait = 30;
                break;
            case 11:
                // If another job is queued it starts at once from pass 0 with fresh text and
                // bitmap positions; prepareNextJob has already set pageCount.
                currentBitmap = null;
                if (prepareNextJob()) {
                    bitmapRow = 0;
                    textPos[0] = 0;
                    pendingCode = 0;
                    cursorX = 0;
                    fontWord[0] = 1;
                    subState = 2;
                    waitCount = 0;
                    advanceFlag = 0;
                    m_index = 0;
                    wait = 1;
                    break;
                }
                // No job is left: while status bit 0x80 is set, it waits up to 60 rounds of 110
                // ms, about 6.6 s, before powering down.
                if ((readStatus() & 0x80) > 0 && waitCount < 60) {
                    waitCount++;
                    wait = 110;
                    break;
                }
                // Powers down, resets the machine to idle with mainState 2, clears the job, and
                // posts GC_MSG_FINISH.
                ClosePrnDev();
                setPower(0);
                resetFlag = 1;
                textPos[0] = 0;
                resetFlag = 0;
                advanceFlag = 0;
                m_index = 0;
                waitCount = 0;
                subState = 0;
                fontWord[0] = 1;
                pendingCode = 0;
                cursorX = 0;
                mainState = 2;
                paperFeed = 0;
                lineCount[0] = 0;
                curText = null;
                currentBitmap = null;
                postStatus(GC_MSG_FINISH);
                wait = 0;
                break;
            default:
                subState = 0;
                break;
        }
        // Example: a wait of 30 gives waitTime 1, 2000 gives 2000, and 0 leaves waitTime as it
        // was.
        if (wait != 0) {
            if (wait > 100) {
                waitTime = wait;
            } else {
                waitTime = 1;
            }
        }
    }

    private char fontMarker(int font) {
        int code = FONT_MARK_SMALL;
        switch (font) {
            case GC_FONT_Medium:
                code = FONT_MARK_MEDIUM;
                break;
            case GC_FONT_Big:
                code = FONT_MARK_BIG;
                break;
            default:
                break;
        }
        return (char) code;
    }

    /**
     * Loads the head bitmap only when its slot id equals the event's id; otherwise nothing
     * changes, though the caller has already removed the event. The slot is cleared and its mode
     * becomes printType.
     */
    private boolean dequeueBitmap(int id) {
        boolean ok = false;
        if (bitmapHead != bitmapTail && bitmapQueue[bitmapHead] != null && bitmapHead == id) {
            currentBitmap = bitmapQueue[bitmapHead];
            curBitmapWidth = bitmapWidths[bitmapHead];
            curBitmapHeight = bitmapHeights[bitmapHead];
            bitmapQueue[bitmapHead] = null;
            printType = bitmapModes[bitmapHead];
            bitmapHead++;
            if (bitmapHead >= bitmapCapacity) {
                bitmapHead = 0;
            }
            ok = true;
        }
        return ok;
    }

    /**
     * Same for text: the String becomes curText, textLen its full length, and printType its mode.
     */
    private boolean dequeueText(int id) {
        boolean ok = false;
        if (textHead != textTail && textQueue[textHead] != null && textHead == id) {
            curText = textQueue[textHead].toCharArray();
            textLen = curText.length;
            printType = textModes[textHead];
            textQueue[textHead] = null;
            textHead++;
            if (textHead >= textCapacity) {
                textHead = 0;
            }
            ok = true;
        }
        return ok;
    }

    /**
     * Device status word; callers treat a negative value as a failed read.
     */
    private int readStatus() {
        return printDev.getStatus(1);
    }

    private void postStatus(int what) {
        Message message = mHandler.obtainMessage();
        message.what = what;
        mHandler.sendMessage(message);
    }

    /**
     * Re-checks the device after a failure. retries above 100 powers it on, clears the counter and
     * sets printStatus 200. Otherwise a successful open with a paper status of 0 or 1 reapplies
     * speed and density and asks for 100 ms. Any other paper status sets 100, and the 11th such
     * failure powers off with printStatus 300 and retries 101. A failed open closes the device and
     * sets 100.
     */
    final void pollPrinter() {
        int paperStatus;
        if (retries > 100) {
            setPower(1);
            retries = 0;
            printStatus = 200;
        } else if (OpenPrnDev() >= 0) {
            paperStatus = printDev.getPaperOutStatus();
            if (paperStatus >= 0 && paperStatus <= 1) {
                if (printDev.openEcho(0) >= 0) {
                    printDev.setPrintSpeed(0, GcGetSpeed());
                    printDev.setPrintDensity(0, GcGetDensity());
                }
                waitTime = 100;
            } else {
                printStatus = 100;
                retries++;
                if (retries > 10) {
                    retries = 101;
                    ClosePrnDev();
                    setPower(0);
                    printStatus = 300;
                }
            }
        } else {
            ClosePrnDev();
            printStatus = 100;
        }
    }

    private void setPaperFeed(int paperFeed) {
        this.paperFeed = paperFeed;
    }

    /**
     * Runs one step of the top-level machine: state 3 hands the pass for m_index from the table
     * matching printType to runPrintStep, and state 4 runs the closing feed. State 0 returns to
     * idle after 200 ms, and state 2 does nothing.
     */
    final void advanceState() {
        switch (mainState) {
            case 0:
                subState = 0;
                mainState = 2;
                paperFeed = 0;
                waitTime = 200;
                break;
            case 3:
                // printType 0 and 1 are bitmap jobs with and without feed, 4 a walk-paper job, and
                // 3 text without feed. Any other value, 2 included, runs the text table with feed.
                if (printType == 0) {
                    runPrintStep(PASS_TABLE_BITMAP_MONO[m_index]);
                    break;
                }
                if (printType == 1) {
                    runPrintStep(PASS_TABLE_BITMAP[m_index]);
                    break;
                }
                if (printType == 4) {
                    runPrintStep(PASS_TABLE_SINGLE[m_index]);
                    break;
                }
                if (printType == 3) {
                    runPrintStep(PASS_TABLE_SHORT[m_index]);
                    break;
                }
                runPrintStep(PASS_TABLE_TEXT[m_index]);
                break;
            case 4:
                switch (subState) {
                    case 0:
                        // Calls walk8Line extraFeeds times, or three times when extraFeeds is 0.
                        if (extraFeeds > 0) {
                            for (int k = 0; k < extraFeeds; k++) {
                                printDev.walk8Line();
                            }
                            extraFeeds = 0;
                        } else {
                            printDev.walk8Line();
                            printDev.walk8Line();
                            printDev.walk8Line();
                        }
                        waitTime = 100;
                        subState++;
                        waitCount = 0;
                        return;
                    default:
                        // Then, as in state 11, it waits for bit 0x80 to clear and powers down to
                        // idle, here without posting GC_MSG_FINISH.
                        if ((readStatus() & 0x80) > 0 && waitCount < 60) {
                            waitCount++;
                            waitTime = 110;
                            return;
                        }
                        advanceFlag = 0;
                        m_index = 0;
                        waitCount = 0;
                        subState = 0;
                        fontWord[0] = 1;
                        pendingCode = 0;
                        cursorX = 0;
                        mainState = 2;
                        paperFeed = 0;
                        lineCount[0] = 0;
                        ClosePrnDev();
                        setPower(0);
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Empties all three rings, dropping any queued jobs.
     */
    private void resetQueues() {
        eventHead = 0;
        eventTail = 0;
        for (int k = 0; k < eventCapacity; k++) {
            eventArgs[k] = 0;
            eventTypes[k] = 0;
        }

        resetTextQueue();
        resetBitmapQueue();
    }

    /**
     * Pops events until one loads a job or the ring is empty, and returns whether a job was
     * loaded.
     */
    private boolean processEvents() {
        boolean done;
        for (done = processOneEvent(); !done && eventHead != eventTail; done = processOneEvent()) {
        }
        return done;
    }

    /**
     * The head event is consumed even when its slot cannot be loaded, and events of unknown type
     * are skipped.
     */
    private boolean processOneEvent() {
        boolean loaded = false;
        if (eventHead != eventTail) {
            int type = eventTypes[eventHead];
            if (type != 1 && type != 2) {
                eventTypes[eventHead] = 0;
                eventHead++;
                if (eventHead >= eventCapacity) {
                    eventHead = 0;
                }
            } else {
                int id = eventArgs[eventHead];
                eventTypes[eventHead] = 0;
                eventHead++;
                if (eventHead >= eventCapacity) {
                    eventHead = 0;
                }

                loaded = type == 1 ? dequeueText(id) : dequeueBitmap(id);
            }
        }
        return loaded;
    }

    /**
     * Synchronized with the enqueue methods, since both move the ring indices. Loads the next job
     * and sets pageCount from its mode. In device mode 1, text the device accepts through sendData
     * is replaced by what queryInfo writes back, with textLen taken from its result.
     */
    private synchronized boolean prepareNextJob() {
        boolean loaded = false;
        currentBitmap = null;
        curText = null;
        if (processEvents()) {
            if (currentBitmap != null) {
                if (printType == 0) {
                    pageCount = PASS_TABLE_BITMAP_MONO.length;
                } else {
                    pageCount = PASS_TABLE_BITMAP.length;
                }
                loaded = true;
            } else if (curText != null) {
                if (printDev.getMode() == 1) {
                    char[] text = curText;
                    int len = textLen;
                    if (printDev.sendData(1, text, 0, len) > 0) {
                        char[] buf = new char[textLen];
                        textLen = printDev.queryInfo(text, len, buf);
                        curText = buf;
                    }
                }

                if (printType == 2) {
                    pageCount = PASS_TABLE_TEXT.length;
                } else if (printType == 4) {
                    pageCount = PASS_TABLE_SINGLE.length;
                } else {
                    pageCount = PASS_TABLE_SHORT.length;
                }
                loaded = true;
            }
        }
        return loaded;
    }

    private void resetBitmapQueue() {
        bitmapHead = 0;
        bitmapTail = 0;
        for (int k = 0; k < bitmapCapacity; k++) {
            bitmapQueue[k] = null;
            bitmapHeights[k] = 0;
            bitmapWidths[k] = 0;
            bitmapModes[k] = 0;
        }

    }

    private void resetTextQueue() {
        textTail = 0;
        textHead = 0;
        for (int k = 0; k < textCapacity; k++) {
            textQueue[k] = null;
            textModes[k] = 0;
        }

    }

    private int getSensor() {
        return sensorState;
    }

    /**
     * Upper-case wrappers that delegate to the matching Gc methods.
     */
    public void GCPRNFree() {
        GcPRNFree();
    }

    public int GCPRNInit() {
        return GcPRNInit();
    }

    public int GCWalkPaper() {
        return GcWalkPaper(1);
    }

    public int GCWalkPaper(int lines) {
        return GcWalkPaper(lines);
    }

    public int GcDrawBarcode(char[] text, int type) {
        int len = 0;
        if (worker != null && text != null) {
            appendChars(text, text.length);
            if (type == GC_ALIGN_Center) {
                emitChar('\u02f9');
            } else if (type == GC_ALIGN_Right) {
                emitChar('\u02fa');
            }
            emitChar('\u02fe');
            len = text.length;
        }
        return len;
    }

    public int GcDrawText(char[] leftText, int leftFont, char[] centerText, int centerFont, char[] rightText, int rightFont) {
        int total = 0;
        if (worker != null) {
            if (leftText != null) {
                if (leftFont > 1) {
                    emitChar(fontMarker(leftFont));
                }
                appendChars(leftText, leftText.length);
                total = leftText.length;
            } else {
                total = 0;
            }
            if (centerText != null) {
                char code = fontMarker(centerFont);
                emitChar('\u02f9');
                emitChar(code);
                appendChars(centerText, centerText.length);
                total += centerText.length;
            }
            if (rightText != null) {
                char code = fontMarker(rightFont);
                emitChar('\u02fa');
                emitChar(code);
                appendChars(rightText, rightText.length);
                total += rightText.length;
            }
            // When total is 0, as when all texts are null or empty, no CR is added.
            if (total > 0 && textUsed[0] > 0) {
                char c = textBuffer[textUsed[0] - 1];
                if (c != '\r' && c != '\n') {
                    emitChar('\r');
                }
            }
        }
        return total;
    }

    public int GcGetDensity() {
        return density;
    }

    /**
     * Returns an empty string while busy. Otherwise it powers up and opens the device for the
     * query, then closes and powers off again if the printer is still idle.
     */
    public synchronized String GcGetJniVer() {
        if (GcGetPrnStatus() == GC_PRN_BUSY) {
            return "";
        } else {
            GcPrnStart();
            char[] info = printDev.getDeviceInfo();
            if (GcGetPrnStatus() == GC_PRN_IDLE) {
                GcPrnStop();
            }
            return info == null ? "" : String.valueOf(info);
        }
    }

    /**
     * Same pattern, reading the device id.
     */
    public synchronized String GcGetPrinterVer() {
        if (GcGetPrnStatus() == GC_PRN_BUSY) {
            return "";
        } else {
            GcPrnStart();
            char[] info = printDev.getDeviceId();
            if (GcGetPrnStatus() == GC_PRN_IDLE) {
                GcPrnStop();
            }
            return info == null ? "" : String.valueOf(info);
        }
    }

    /**
     * 0 once the printer is freed, otherwise the device's paper-out status.
     */
    public synchronized int GcGetPrnMissPaperStaus() {
        return (worker == null) ? 0 : printDev.getPaperOutStatus();
    }

    /**
     * Idle whenever mainState is 2 or less. During a job printerState 1 gives PAPER, 2 gives HOT,
     * and any other value gives BUSY.
     */
    public int GcGetPrnStatus() {
        int status = GC_PRN_PAPER;
        if (mainState <= 2) {
            status = GC_PRN_IDLE;
        } else if (printerState != 1) {
            status = printerState == 2 ? GC_PRN_HOT : GC_PRN_BUSY;
        }
        return status;
    }

    public synchronized int GcGetPrnTemperature() {
        return (worker == null) ? 0 : printDev.getTemperature();
    }

    public int GcGetSpeed() {
        return speed;
    }

    /**
     * Sets stopped and wakes one thread waiting on this object, then closes and powers off the
     * device. worker becomes null, so print and draw calls are refused until GcPRNInit.
     */
    public synchronized void GcPRNFree() {
        stopped = true;
        notify();
        printDev.close();
        logDebug("prnFree");
        printDev.setPower(0);
        running = false;
        setPaperFeed(0);
        worker = null;
    }

    /**
     * Clears running and stopped and creates a new worker if the old one was freed; the thread
     * starts with the first job. Returns 1 in every case.
     */
    public synchronized int GcPRNInit() {
        running = false;
        stopped = false;
        if (worker == null) {
            logDebug("prnInit new");
            worker = new PrintThread(this);
        }
        logDebug("prnInit");
        return 1;
    }

    public boolean GcPrintBitmap(Bitmap bitmap) {
        return GcPrintBitmap(bitmap, 1, 0, true);
    }

    public boolean GcPrintBitmap(Bitmap bitmap, int align) {
        return GcPrintBitmap(bitmap, align, 0, true);
    }

    /**
     * Queues a bitmap, and starts the job at once when the printer is idle. The image is brought
     * to 384 dots and converted by the device object into one byte per pixel. feedPaper selects
     * mode 0, printed with 16 feeds after it, or mode 1 without. Returns false for a null bitmap,
     * a freed printer or a full ring.
     */
    public synchronized boolean GcPrintBitmap(Bitmap bitmap, int align, int colorMode, boolean feedPaper) {
        boolean result = false;
        if (bitmap == null) {
            result = false;
        } else if (worker == null) {
            result = false;
        } else {
            int width = bitmap.getWidth();
            // Busy: the job is only queued, and it is refused early when the bitmap ring is full.
            if (GcGetPrnStatus() != GC_PRN_IDLE) {
                int next = bitmapTail + 1;
                if (next >= bitmapCapacity) {
                    next = 0;
                }

                if (bitmapHead == next) {
                    logDebug("print bmp busy 0:" + waiting);
                    if (waiting) {
                        notify();
                    }
                } else {
                    Bitmap bitmap1;
                    if (width < PRINT_WIDTH) {
                        // A narrower image is passed with a left offset: 384 minus its width for
                        // right alignment and half that for centre, so a 200-dot image centred
                        // gets 92.
                        bitmap1 = BitmapUtil.scaleToWidth384(bitmap, align == GC_ALIGN_Right ? PRINT_WIDTH - width : align == GC_ALIGN_Center ? (PRINT_WIDTH - width) / 2 : 0);
                    } else if (width > PRINT_WIDTH) {
                        bitmap1 = BitmapUtil.scaleToWidth384(bitmap, 0);
                    } else {
                        bitmap1 = Bitmap.createBitmap(bitmap);
                    }

                    if (bitmap1 == null) {
                        result = false;
                    } else {
                        if (colorMode == GC_BMP_COLOR_BITMAP) {
                            width = bitmap1.getWidth();
                            int height = bitmap1.getHeight();
                            int[] pixels = new int[bitmap1.getWidth() * bitmap1.getHeight()];
                            bitmap1.getPixels(pixels, 0, width, 0, 0, width, height);
                            byte[] bs = new byte[pixels.length];
                            printDev.sendNewCommand(pixels, bs, width, height, 2);
                            // A full event ring refuses the job; either way, a caller blocked in
                            // GcPrintWait is woken.
                            if (!queueBitmap(bs, width, height, feedPaper ? 0 : 1)) {
                                logDebug("print bmp busy 1:" + waiting);
                                if (waiting) {
                                    notify();
                                }
                            } else {
                                if (waiting) {
                                    logDebug("print bmp1");
                                    notify();
                                }
                                result = true;
                            }
                        } else if (colorMode == GC_BMP_COLOR_BITMAP_II) {
                            width = bitmap1.getWidth();
                            int height = bitmap1.getHeight();
                            int[] pixels = new int[bitmap1.getWidth() * bitmap1.getHeight()];
                            bitmap1.getPixels(pixels, 0, width, 0, 0, width, height);
                            byte[] bs = new byte[pixels.length];
                            printDev.sendNewCommand(pixels, bs, width, height, 1);

                            if (!queueBitmap(bs, width, height, feedPaper ? 0 : 1)) {
                                logDebug("print bmp busy 1:" + waiting);
                                if (waiting) {
                                    notify();
                                }
                            } else {

                                if (waiting) {
                                    logDebug("print bmp1");
                                    notify();
                                }
                                result = true;
                            }
                        } else {
                            width = bitmap1.getWidth();
                            int height = bitmap1.getHeight();
                            int[] pixels = new int[bitmap1.getWidth() * bitmap1.getHeight()];
                            bitmap1.getPixels(pixels, 0, width, 0, 0, width, height);
                            byte[] bs = new byte[pixels.length];
                            printDev.sendNewCommandWithMode(pixels, bs, width, height, 0, BMP_SPLIT_LEVEL);

                            if (!queueBitmap(bs, width, height, feedPaper ? 0 : 1)) {
                                logDebug("print bmp busy 1:" + waiting);
                                if (waiting) {
                                    notify();
                                }
                            } else {
                                if (waiting) {
                                    logDebug("print bmp1");
                                    notify();
                                }
                                result = true;
                            }

                        }
                    }
                }
            } else {
                // Idle: the rings are cleared and a fresh job starts in mainState 3 with the
                // device powered on.
                resetQueues();
                subState = 0;
                m_index = 0;
                advanceFlag = 0;
                mainState = 3;
                resetFlag = 0;
                setPower(1);
                delay = 90;
                Bitmap bitmap1;
                if (width < PRINT_WIDTH) {
                    bitmap1 = BitmapUtil.scaleToWidth384(bitmap, align == GC_ALIGN_Right ? PRINT_WIDTH - width : align == GC_ALIGN_Center ? (PRINT_WIDTH - width) / 2 : 0);
                } else if (width > PRINT_WIDTH) {
                    bitmap1 = BitmapUtil.scaleToWidth384(bitmap, 0);
                } else {
                    bitmap1 = Bitmap.createBitmap(bitmap);
                }

                if (colorMode == GC_BMP_COLOR_BITMAP) {
                    width = bitmap1.getWidth();
                    int height = bitmap1.getHeight();
                    int[] pixels = new int[bitmap1.getWidth() * bitmap1.getHeight()];
                    bitmap1.getPixels(pixels, 0, width, 0, 0, width, height);
                    byte[] bs = new byte[pixels.length];
                    printDev.sendNewCommand(pixels, bs, width, height, 2);
                    // The job is dequeued straight away so the worker starts on it, with bitmapRow
                    // 0 at the top of the image.
                    if (!queueBitmap(bs, width, height, feedPaper ? 0 : 1)) {
                        result = false;
                    } else if (!processEvents()) {
                        result = false;
                    } else {
                        if (printType == 0) {
                            pageCount = PASS_TABLE_BITMAP_MONO.length;
                        } else {
                            pageCount = PASS_TABLE_BITMAP.length;
                        }
                        printStatus = 200;
                        bitmapRow = 0;
                        setPaperFeed(1);
                        // The worker thread is started on first use and notified after that.
                        if (!running) {
                            worker.start();
                        } else {
                            logDebug("print bmp");
                            notify();
                        }
                        result = true;
                    }
                } else if (colorMode == GC_BMP_COLOR_BITMAP_II) {
                    width = bitmap1.getWidth();
                    int height = bitmap1.getHeight();
                    int[] pixels = new int[bitmap1.getWidth() * bitmap1.getHeight()];
                    bitmap1.getPixels(pixels, 0, width, 0, 0, width, height);
                    byte[] bs = new byte[pixels.length];
                    printDev.sendNewCommand(pixels, bs, width, height, 1);
                    if (!queueBitmap(bs, width, height, feedPaper ? 0 : 1)) {
                        result = false;
                    } else if (!processEvents()) {
                        result = false;
                    } else {
                        if (printType == 0) {
                            pageCount = PASS_TABLE_BITMAP_MONO.length;
                        } else {
                            pageCount = PASS_TABLE_BITMAP.length;
                        }
                        printStatus = 200;
                        bitmapRow = 0;
                        setPaperFeed(1);
                        if (!running) {
                            worker.start();
                        } else {
                            logDebug("print bmp");
                            notify();
                        }
                        result = true;
                    }
                } else {
                    width = bitmap1.getWidth();
                    int height = bitmap1.getHeight();
                    int[] pixels = new int[bitmap1.getWidth() * bitmap1.getHeight()];
                    bitmap1.getPixels(pixels, 0, width, 0, 0, width, height);
                    byte[] bs = new byte[pixels.length];
                    printDev.sendNewCommandWithMode(pixels, bs, width, height, 0, BMP_SPLIT_LEVEL);

                    if (!queueBitmap(bs, width, height, feedPaper ? 0 : 1)) {
                        result = false;
                    } else if (!processEvents()) {
                        result = false;
                    } else {
                        if (printType == 0) {
                            pageCount = PASS_TABLE_BITMAP_MONO.length;
                        } else {
                            pageCount = PASS_TABLE_BITMAP.length;
                        }
                        printStatus = 200;
                        bitmapRow = 0;
                        setPaperFeed(1);
                        if (!running) {
                            worker.start();
                        } else {
                            logDebug("print bmp");
                            notify();
                        }
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    public boolean GcPrintBitmap(Bitmap bitmap, int align, boolean feedPaper) {
        return GcPrintBitmap(bitmap, align, 0, feedPaper);
    }

    /**
     * Puts text through GcDrawText and prints it at once without a feed. Only works while idle.
     * align 2 passes the text in the centre slot and align 3 in the right-hand slot.
     */
    public int GcPrintString(char[] text, int flags, int align, int font) {
        int result = 0;
        // Any text already gathered in textBuffer goes out in the same job, ahead of this text.
        if (GcGetPrnStatus() == GC_PRN_IDLE && worker != null) {
            if (align == GC_ALIGN_Center) {
                GcDrawText(null, 0, text, font, null, 0);
            } else if (align == GC_ALIGN_Right) {
                GcDrawText(null, 0, null, 0, text, font);
            } else {
                GcDrawText(text, font, null, 0, null, 0);
            }
            if (GcPrintText(false)) {
                result = 1;
            }
        }
        return result;
    }

    /**
     * Sends everything gathered in textBuffer as one text job. feedPaper gives mode 2, printed
     * with 16 feeds after the text, and false gives mode 3 without them. On success textBuffer is
     * replaced by a fresh 8192-char buffer; when the ring is full the text stays for a later call.
     */
    public synchronized boolean GcPrintText(boolean feedPaper) {
        boolean result = false;
        if (worker != null) {
            int printMode = MODE_THREE;
            if (feedPaper) {
                printMode = MODE_TWO;
            }

            // Idle: line and queue state are reset, and the job is queued, dequeued at once and
            // started. The mode-1 rewrite and the pageCount choice match prepareNextJob.
            if (mainState == 2) {
                subState = 0;
                m_index = 0;
                textPos[0] = 0;
                advanceFlag = 0;
                textLen = 0;
                fontWord[0] = 1;
                pendingCode = 0;
                cursorX = 0;
                delay = 90;
                resetQueues();
                if (queueText(textBuffer, textUsed[0], printMode)) {
                    textBuffer = new char[TEXT_BUFFER_SIZE];
                    textUsed[0] = 0;
                    bufferCapacity = TEXT_BUFFER_SIZE;
                    if (processEvents()) {
                        mainState = 3;
                        resetFlag = 0;
                        setPower(1);
                        if (printDev.getMode() == 1) {
                            char[] text = curText;
                            int len = textLen;
                            if (printDev.sendData(1, text, 0, len) > 0) {
                                char[] buf = new char[textLen];
                                textLen = printDev.queryInfo(text, len, buf);
                                curText = buf;
                            }
                        }
                        if (printType == 2) {
                            pageCount = PASS_TABLE_TEXT.length;
                        } else if (printType == 4) {
                            pageCount = PASS_TABLE_SINGLE.length;
                        } else {
                            pageCount = PASS_TABLE_SHORT.length;
                        }
                        printStatus = 200;
                        setPaperFeed(1);
                        if (!running) {
                            worker.start();
                        } else {
                            logDebug("GcPrintText");
                            notify();
                        }
                        result = true;
                    }
                }
            } else if (!queueText(textBuffer, textUsed[0], printMode)) {
                if (waiting) {
                    logDebug("print str0");
                    notify();
                }
            } else {
                textBuffer = new char[TEXT_BUFFER_SIZE];
                textUsed[0] = 0;
                bufferCapacity = TEXT_BUFFER_SIZE;
                if (waiting) {
                    logDebug("print str1");
                    notify();
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Blocks the caller while mainState is 2 until another method on this object calls notify;
     * waiting tells the enqueue calls to wake it. When a job is running and waitTime and
     * printStatus are both 0, it sets printStatus to 1 instead of waiting.
     */
    public synchronized void GcPrintWait() {
        try {
            if (mainState == 2) {
                waiting = true;
                wait();
                waiting = false;
            } else if (waitTime == 0 && printStatus == 0) {
                printStatus = 1;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Powers the device on, gives it 200 ms, and returns the result of opening it.
     */
    public int GcPrnStart() {
        printDev.setPower(1);
        try {
            Thread.sleep(200L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        logDebug("prnStart");
        return printDev.open();
    }

    /**
     * Closes and powers off the device; always returns 1.
     */
    public int GcPrnStop() {

        printDev.close();
        printDev.setPower(0);

        return 1;
    }


    /**
     * Example: GC_LANG_ARAB with GC_LANG_FLAG_CLOSE_RIGHTALIGN gives (32 << 16) | 1 = 2097153.
     */
    public void GcSeLanguageType(int language, int flags) {
        languageCode = flags << 16;
        languageCode |= 0xffff & language;
        printDev.setState(languageCode);
    }

    public void GcSetBarcodeType(int barcodeType) {
        this.barcodeType = barcodeType;
    }

    /**
     * Clamped to 0..9, so 12 becomes 9 and -3 becomes 0. It reaches the device the next time
     * openEcho succeeds.
     */
    public void GcSetDensity(int density) {
        if (density > 9) {
            density = 9;
        }
        this.density = density < 0 ? 0 : density;
    }

    /**
     * Acts only while idle. A count of 11 or more gives the bitmap ring count + 1 slots, since one
     * stays empty, and the event ring text plus bitmap slots; smaller counts are ignored. Any call
     * with count 11 or more empties all queues, even without growth. Example: 20 gives 21 bitmap
     * slots and 32 events.
     */
    public synchronized void GcSetMaxBitmap(int count) {
        if (GcGetPrnStatus() != GC_PRN_IDLE) {
            return;
        }

        if (count >= 11) {
            int size = count + 1;
            if (size > bitmapCapacity) {
                bitmapCapacity = size;
                bitmapQueue = new byte[bitmapCapacity][];
                bitmapHeights = new int[bitmapCapacity];
                bitmapWidths = new int[bitmapCapacity];
                bitmapModes = new int[bitmapCapacity];
                eventArgs = new int[textCapacity + bitmapCapacity];
                eventTypes = new int[textCapacity + bitmapCapacity];
                eventCapacity = textCapacity + bitmapCapacity;
                eventHead = 0;
                eventTail = 0;
            }
            resetQueues();
        }
    }

    /**
     * Same rule for the text ring: 15 gives 16 text slots and an event ring of 16 plus the bitmap
     * capacity.
     */
    public synchronized void GcSetMaxStrChar(int count) {
        if (GcGetPrnStatus() != GC_PRN_IDLE) {
            return;
        }

        if (count >= 11) {
            int size = count + 1;
            if (size > textCapacity) {
                textCapacity = size;
                textQueue = new String[textCapacity];
                textModes = new int[textCapacity];
                eventArgs = new int[textCapacity + bitmapCapacity];
                eventTypes = new int[textCapacity + bitmapCapacity];
                eventCapacity = textCapacity + bitmapCapacity;
                eventHead = 0;
                eventTail = 0;
            }

            resetQueues();
        }
    }

    public void GcSetMsgHandler(Handler mHandler) {
        this.mHandler = mHandler;
    }

    /**
     * Clamped to 0..9, like density.
     */
    public void GcSetSpeed(int speed) {
        if (speed > 9) {
            speed = 9;
        }
        this.speed = speed < 0 ? 0 : speed;
    }

    public synchronized int GcWalkPaper() {
        return GcWalkPaper(1);
    }

    /**
     * Queues a walk-paper job whose single char holds the line count; the (char) cast keeps the
     * low 16 bits of lines. The job uses the one-pass table, where each step calls walk8Line once.
     * It starts at once when idle and otherwise waits in the ring; returns 1 when queued.
     */
    public synchronized int GcWalkPaper(int lines) {
        int result = 0;
        if (worker != null) {
            char[] cs = {(char) lines};
            if (mainState == 2) {
                subState = 0;
                m_index = 0;
                textPos[0] = 0;
                advanceFlag = 0;
                textLen = 0;
                fontWord[0] = 1;
                pendingCode = 0;
                cursorX = 0;
                delay = 90;
                resetQueues();
                if (queueText(cs, 1, 4) && processEvents()) {
                    mainState = 3;
                    resetFlag = 0;
                    setPower(1);
                    pageCount = PASS_TABLE_SINGLE.length;
                    printStatus = 200;
                    setPaperFeed(1);
                    if (!running) {
                        worker.start();
                    } else {
                        logDebug("GcWalkPaper");
                        notify();
                    }
                    result = 1;
                }
            } else if (!queueText(cs, 1, 4)) {
                if (waiting) {
                    logDebug("walkpaper0");
                    notify();
                }
            } else {
                if (waiting) {
                    logDebug("walkpaper1");
                    notify();
                }

                result = 1;
            }
        }
        return result;
    }

    public String GetPRNLIBVer() {
        return version;
    }

    /**
     * Same as GcPrintBitmap in the default colour mode with feed.
     */
    public boolean PRTPrintBitmap(Bitmap bitmap) {
        return GcPrintBitmap(bitmap, 1, 0, true);
    }

    public boolean PRTPrintBitmap(Bitmap bitmap, int align) {

        return GcPrintBitmap(bitmap, align, 0, true);
    }
}
