/*
 * Robolectric tests driving GCAndroidPrint against ShadowPrint, a shadow printer driver that
 * records what lands on paper. It also lets a test set paper-out, a hot head, the temperature and
 * failed reads. Each test queues text, barcodes, bitmaps or paper feeds, then waits for the
 * printer's worker to return to idle. It then compares the recorded paper, rendered by paper() as
 * short strings, and the message codes posted to a main-looper handler. Expected positions assume
 * a 384-dot line with 12 dots per char in font 1.
 */
package com.evsavex.gcprinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.evsavex.drv.ShadowPrint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GCAndroidPrintTest {
    GCAndroidPrint printer;
    /**
     * Message codes in arrival order; they only land here when the main looper is idled.
     */
    List<Integer> messages = new ArrayList<>();

    @Before
    public void setUp() {
        // Clears the shadow's paper and switches, which are static and would otherwise carry over
        // between tests.
        ShadowPrint.reset();
        printer = new GCAndroidPrint();
        printer.GcPRNInit();
        printer.GcSetMsgHandler(new Handler(Looper.getMainLooper(), m -> messages.add(m.what)));
    }

    void waitIdle() throws InterruptedException {
        waitStatus(GCAndroidPrint.GC_PRN_IDLE);
    }

    /** Waits for a status, which the printer sets after it posts its message. */
    void waitStatus(int status) throws InterruptedException {
        // A 20-second cap makes a stuck job fail the assertions instead of hanging the run.
        long end = System.currentTimeMillis() + 20000;
        while (printer.GcGetPrnStatus() != status && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // Runs the handler callbacks posted before the status changed, so messages is complete
        // when the wait returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The paper as text: pieces "x-end font [text]", images "dots rows first-last", feeds. */
    static List<String> paper() {
        List<String> lines = new ArrayList<>();
        for (ShadowPrint.Line line : ShadowPrint.paper) {
            if (line.feed > 0) {
                lines.add("feed " + line.feed);
            }
            for (ShadowPrint.Piece p : line.pieces) {
                lines.add(p.x + "-" + p.end + " " + p.font + " [" + p.text + "]");
            }
            if (!line.dots.isEmpty()) {
                // Starts outside the 384-dot line, so rows with no black dot at all print as
                // "384--1".
                int first = 384, last = -1;
                for (boolean[] row : line.dots) {
                    for (int i = 0; i < row.length; i++) {
                        if (row[i]) {
                            first = Math.min(first, i);
                            last = i;
                        }
                    }
                }
                lines.add("dots " + line.dots.size() + " " + first + "-" + last);
            }
        }
        return lines;
    }

    static Bitmap filled(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void textPrintsAlignedInEachFontWrappedAtASpaceWithBlankLines() throws Exception {
        printer.GcDrawText("L".toCharArray(), 3, null, 0, null, 0);
        printer.GcDrawText(null, 0, "Centre".toCharArray(), 2, null, 0);
        printer.GcDrawText(null, 0, null, 0, "Right".toCharArray(), 1);
        printer.GcDrawText("a".toCharArray(), 0, "b".toCharArray(), 1, "c".toCharArray(), 1);
        printer.GcDrawText("\n".toCharArray(), 1, null, 0, null, 0);
        printer.GcDrawText("aaaa bbbb cccc dddd eeee ffff gggg hhhh".toCharArray(), 1, null, 0, null, 0);
        assertTrue(printer.GcPrintText(true));
        waitIdle();

        // Font 3 takes 24 dots a char, font 2 16 and font 1 12. So "Centre" spans 96 dots from
        // (384-96)/2=144, and "Right" spans 60 dots ending at 384. A line fits 32 font-1 chars, so
        // the long text breaks after "ffff " at 30 chars, keeping the space. The closing feed of
        // 136 is the usual 8 plus 128 from passing true.
        assertEquals(List.of("0-24 3 [L]", "feed 8", "144-240 2 [Centre]", "feed 8", "324-384 1 [Right]", "feed 8",
                "0-12 1 [a]", "186-198 1 [b]", "372-384 1 [c]", "feed 8", "0-12 1 [ ]", "feed 8",
                "0-360 1 [aaaa bbbb cccc dddd eeee ffff ]", "feed 8", "0-108 1 [gggg hhhh]", "feed 136"), paper());
        assertEquals(GCAndroidPrint.GC_MSG_FINISH, (int) messages.get(messages.size() - 1));
    }

    @Test
    public void aLongTextIsKeptWhole() {
        // The text buffer must hold all 20000 chars in one unbroken run.
        char[] body = new char[20000];
        Arrays.fill(body, 'a');
        printer.GcDrawText(body, 1, null, 0, null, 0);
        assertTrue(String.valueOf(printer.textBuffer, 0, printer.textUsed[0]).contains(String.valueOf(body)));
    }

    @Test
    public void printStringAlignsLeftCentreAndRightWithoutFeedAfterAnEmptyJob() throws Exception {
        // A null string still returns 1 but prints nothing, not even the 8-dot feed each printed
        // line gets.
        assertEquals(1, printer.GcPrintString(null, 0, 1, 1));
        waitIdle();
        assertTrue(paper().isEmpty());
        for (int align = 1; align <= 3; align++) {
            // Align 1 to 3 give left, centre and right: the 24-dot "Hi" centres at (384-24)/2=180
            // and right-aligns at 360.
            assertEquals(1, printer.GcPrintString("Hi".toCharArray(), 0, align, 1));
            waitIdle();
        }
        assertEquals(List.of("0-24 1 [Hi]", "feed 8", "180-204 1 [Hi]", "feed 8", "360-384 1 [Hi]", "feed 8"), paper());
    }

    @Test
    public void barcodesPrintAtTheLeftCentreAndRight() throws Exception {
        for (int align = 1; align <= 3; align++) {
            assertEquals(3, printer.GcDrawBarcode("123".toCharArray(), align));
        }
        printer.GcPrintText(false);
        waitIdle();
        // "123" gives bars from dot 4 to dot 47 of its 48.
        assertEquals(List.of("dots 80 4-47", "feed 8", "dots 80 172-215", "feed 8", "dots 80 340-383", "feed 8"), paper());
    }

    @Test
    public void bitmapsArePaddedAlignedOrScaledToTheLineWithOrWithoutFeed() throws Exception {
        // A 192-dot bitmap centred starts at (384-192)/2=96. The right-aligned one covers 192 to
        // 383 with no feed. The 768-by-16 bitmap is halved to one full 384-dot line of 8 rows.
        assertTrue(printer.GcPrintBitmap(filled(192, 8, Color.BLACK), GCAndroidPrint.GC_ALIGN_Center, 0, true));
        waitIdle();
        assertTrue(printer.GcPrintBitmap(filled(192, 8, Color.BLACK), GCAndroidPrint.GC_ALIGN_Right, false));
        waitIdle();
        assertTrue(printer.PRTPrintBitmap(filled(768, 16, Color.BLACK)));
        waitIdle();
        assertEquals(List.of("dots 8 96-287", "feed 128", "dots 8 192-383", "dots 8 0-383", "feed 128"), paper());
        assertFalse(printer.GcPrintBitmap(null));
    }

    @Test
    public void colourModesSetTheGreyLevel() throws Exception {
        for (int mode : new int[]{0, 1, 3}) {
            printer.GcPrintBitmap(filled(384, 8, Color.rgb(150, 150, 150)), 1, mode, false);
            waitIdle();
        }
        // Mode 0 splits at grey 188, modes 1 and 3 at the device's 128.
        assertEquals(List.of("dots 8 0-383", "dots 8 384--1", "dots 8 384--1"), paper());
    }

    @Test
    public void bitmapsQueueWhileAJobRunsAndAFullQueueRefuses() throws Exception {
        // The text job held at paper-out keeps the worker busy, so the bitmaps wait in a queue
        // capped at 12 and the 13th is refused. Once paper returns, the text prints first and all
        // 12 queued bitmaps follow.
        printer.GcSetMaxBitmap(12);
        ShadowPrint.paperOut = true;
        printer.GcDrawText("Busy".toCharArray(), 1, null, 0, null, 0);
        printer.GcPrintText(false);
        waitStatus(GCAndroidPrint.GC_PRN_PAPER);
        for (int i = 0; i < 12; i++) {
            assertTrue(printer.GcPrintBitmap(filled(384, 8, Color.BLACK), 1, 0, false));
        }
        assertFalse(printer.GcPrintBitmap(filled(384, 8, Color.BLACK), 1, 0, false));

        ShadowPrint.paperOut = false;
        waitIdle();
        assertEquals("0-48 1 [Busy]", paper().get(0));
        assertEquals(12, paper().stream().filter(line -> line.equals("dots 8 0-383")).count());
    }

    @Test
    public void paperWalkFeedsItsWholeCount() throws Exception {
        // Each step feeds 8 dots, so 300 steps give one 2400-dot feed.
        assertEquals(1, printer.GcWalkPaper(300));
        waitIdle();
        assertEquals(List.of("feed 2400"), paper());
    }

    @Test
    public void paperOutAndHotHeadAreReportedUntilTheJobFinishes() throws Exception {
        // With paper out the job waits at GC_PRN_PAPER, posts GC_MSG_PAPER first and leaves the
        // paper empty. A hot head then moves it to GC_PRN_HOT. It prints only after both clear,
        // posting GC_MSG_NORMAL after GC_MSG_HOT and ending with GC_MSG_FINISH.
        ShadowPrint.paperOut = true;
        printer.GcDrawText("Order".toCharArray(), 1, null, 0, null, 0);
        printer.GcPrintText(false);
        waitStatus(GCAndroidPrint.GC_PRN_PAPER);
        assertEquals(GCAndroidPrint.GC_MSG_PAPER, (int) messages.get(0));
        assertEquals(1, printer.GcGetPrnMissPaperStaus());
        assertTrue(paper().isEmpty());

        ShadowPrint.paperOut = false;
        ShadowPrint.hot = true;
        waitStatus(GCAndroidPrint.GC_PRN_HOT);
        assertTrue(messages.contains(GCAndroidPrint.GC_MSG_HOT));

        ShadowPrint.hot = false;
        waitIdle();
        assertEquals(List.of("0-60 1 [Order]", "feed 8"), paper());
        assertTrue(messages.indexOf(GCAndroidPrint.GC_MSG_HOT) < messages.indexOf(GCAndroidPrint.GC_MSG_NORMAL));
        assertEquals(GCAndroidPrint.GC_MSG_FINISH, (int) messages.get(messages.size() - 1));
    }

    @Test
    public void versionsAndTemperatureComeFromTheDeviceAndAFailedReadGivesNone() {
        assertEquals("prn2_jni stand-in 1.0", printer.GcGetJniVer());
        assertEquals("384-dot stand-in head", printer.GcGetPrinterVer());
        assertEquals("GCPRN_LIB v2.0.7", printer.GetPRNLIBVer());
        ShadowPrint.temperature = 48;
        assertEquals(48, printer.GcGetPrnTemperature());

        // A failed device read gives empty strings rather than null.
        ShadowPrint.readFails = true;
        assertEquals("", printer.GcGetJniVer());
        assertEquals("", printer.GcGetPrinterVer());
    }

    @Test
    public void speedAndDensityAreClampedToZeroToNine() throws Exception {
        // A paper walk makes the worker run so the clamped settings reach the device: 12 becomes 9
        // and -3 becomes 0.
        printer.GcSetSpeed(12);
        printer.GcSetDensity(-3);
        printer.GCWalkPaper();
        waitIdle();
        assertEquals(9, ShadowPrint.printSpeed);
        assertEquals(0, ShadowPrint.density);
        printer.GcSetSpeed(-1);
        printer.GcSetDensity(10);
        assertEquals(0, printer.GcGetSpeed());
        assertEquals(9, printer.GcGetDensity());
    }

    @Test
    public void aFreedPrinterRefusesWorkUntilInitialisedAgain() throws Exception {
        // Start and stop switch the shadow's power to 1 and back to 0.
        printer.GcPrnStart();
        assertEquals(1, ShadowPrint.power);
        printer.GcPrnStop();
        assertEquals(0, ShadowPrint.power);

        // Once freed, each print call refuses: false for text and bitmaps, 0 for a paper walk.
        // Initialising again restores them, and 2 steps then feed 16 dots.
        printer.GcPRNFree();
        assertFalse(printer.GcPrintText(true));
        assertEquals(0, printer.GcWalkPaper(2));
        assertFalse(printer.GcPrintBitmap(filled(8, 8, Color.BLACK)));

        printer.GCPRNInit();
        assertEquals(1, printer.GcWalkPaper(2));
        waitIdle();
        assertEquals(List.of("feed 16"), paper());
    }

    @Test
    public void scaleToWidth384ScalesWideBitmapsAndPadsNarrowOnesAtTheOffset() {
        // A 768-by-100 bitmap halves to 384 by 50, keeping its aspect ratio.
        Bitmap wide = BitmapUtil.scaleToWidth384(filled(768, 100, Color.BLACK), 0);
        assertArrayEquals(new int[]{384, 50}, new int[]{wide.getWidth(), wide.getHeight()});

        // A 100-dot bitmap placed at offset 50 covers dots 50 to 149 of a white 384-dot line.
        Bitmap narrow = BitmapUtil.scaleToWidth384(filled(100, 10, Color.BLACK), 50);
        assertEquals(384, narrow.getWidth());
        assertEquals(Color.WHITE, narrow.getPixel(49, 5));
        assertEquals(Color.BLACK, narrow.getPixel(50, 5));
        assertEquals(Color.BLACK, narrow.getPixel(149, 5));
        assertEquals(Color.WHITE, narrow.getPixel(150, 5));
    }
}
