/*
 * Exposes native printer calls as instance methods that mostly forward their arguments. Many
 * operations share the multiplexed GcIoCtrl and GcIoNewCtrl, whose first argument is a command
 * code, and some methods pack two values into one int slot. openHandle caches the device handle
 * between open and close, state gates the new-command path, and status holds the mode and flag
 * nibbles set by setState.
 */
package com.evsavex.drv;

import com.evsavex.gcprinter.CharUtil;

public class print {

    static {
        // If loading fails, class initialisation throws UnsatisfiedLinkError and no method here
        // can run.
        System.loadLibrary("prn2_jni");
    }

    /**
     * Codes passed as the first argument of GcIoCtrl or GcIoNewCtrl to pick the operation.
     */
    private final static int CMD_22 = 22;
    private final static int CMD_23 = 23;
    private final static int CMD_24 = 24;
    private final static int CMD_25 = 25;
    private final static int CMD_26 = 26;
    private final static int CMD_27 = 27;
    private final static int CMD_28 = 28;
    private final static int CMD_29 = 29;
    private final static int CMD_30 = 30;
    private final static int CMD_31 = 31;
    private final static int CMD_32 = 32;
    private final static int CMD_33 = 33;
    private final static int CMD_34 = 34;
    private final static int CMD_35 = 35;
    private final static int CMD_36 = 36;
    private final static int CMD_37 = 37;
    private final static int CMD_38 = 38;
    private final static int CMD_39 = 39;
    private final static int CMD_40 = 40;
    private final static int CMD_41 = 41;
    private final static int CMD_42 = 42;
    private final static int CMD_43 = 43;
    private final static int CMD_44 = 44;
    private final static int CMD_45 = 45;
    private final static int CMD_46 = 46;
    private final static int CMD_47 = 47;
    private final static int CODE_2A = 2;
    private final static int CMD_48 = 48;
    private final static int CMD_49 = 49;
    private final static int CMD_50 = 50;
    private final static int CMD_51 = 51;
    private final static int CMD_52 = 52;
    private final static int CMD_53 = 53;
    private final static int CMD_54 = 54;
    private final static int CMD_55 = 55;
    private final static int CMD_56 = 56;
    private final static int CMD_57 = 57;
    private final static int CMD_58 = 58;
    private final static int CMD_59 = 59;
    private final static int CMD_60 = 60;
    private final static int CMD_61 = 61;
    private final static int CMD_62 = 62;
    private final static int CODE_3B = 3;

    private final static int CODE_0 = 0;
    private final static int CODE_1 = 1;
    private final static int CODE_2 = 2;
    private final static int CODE_3A = 3;
    private final static int CODE_4 = 4;
    private final static int CODE_5 = 5;
    private final static int CODE_6 = 6;
    private final static int CODE_7 = 7;
    private final static int CODE_8 = 8;
    private final static int CODE_9 = 9;
    private final static int CODE_10 = 10;
    private final static int CODE_11 = 11;
    private final static int CODE_12 = 12;
    private final static int CODE_13 = 13;
    private final static int CODE_14 = 14;
    private final static int CODE_15 = 15;
    private final static int CODE_16 = 16;
    private final static int CODE_17 = 17;
    private final static int CODE_18 = 18;
    private final static int CODE_19 = 19;
    private final static int CODE_20 = 20;
    private final static int CODE_21 = 21;

    public class GcRect {
        public int x;
        public int y;
        public int width;
        public int height;
        public int font_h;
        public int font_w;
        public int bottom;
        public int right;
    }

    int openHandle = 0;
    /**
     * Bits 0-3 are the mode returned by getMode and bits 4-7 are the flags tested by isReady; only
     * setState writes it.
     */
    int status = 0;
    /**
     * Re-read from the device while below 2; sendNewCommand only sends at 3 or above.
     */
    int state = 0;
    private static native int OpenPrnDev();

    private static native void ClosePrnDev();

    private static native int GcIoCtrl(int packLen, char[] txdData, int txdLen, char[] rxdData, int rxDataSize, byte[] sData);

    private static native int GcIoNewCtrl(int cmdSet, final int[] txdIntData, int txdIntLen, int[] rxdIntData, int rxDataSize, int cmdCode, byte[] sData);

    private static native int SetPrnPower(int p2);

    private static native int GetPrnMissPaperStaus();

    private static native int GetPrnTemperature();

    private static native int GetCharWidth(char p1, int p2);

    private static native int PrintBmp(int bmpWidth, int bmpHeight, int xStart, int yStart, char bmpData[]);

    private static native int prnOpenEcho(int speed);

    private static native int prnGetStatus(int st);

    private static native int prnFlushToDrv();

    private static native int prnWalk8Line();

    private static native int prnSetPrintDensity(int gain, int print_temp);

    private static native int prnSetPrintSpeed(int feedSpeed, int printSpeed);

    private static native int PrintNString(GcRect r, int cnn, char[] ss, int[] s_len, int[] sPixWidth, int str_num);


    /**
     * Nothing here lowers state, so once it reaches 2 it is never queried again.
     */
    private void refreshState() {
        if (state < 2) {
            state = GcIoCtrl(CMD_60, null, 0, null, 0, null);
        }
    }

    public int open() {
        // A handle of 0 or below is not cached, so the next call tries OpenPrnDev again.
        if (openHandle > 0) return openHandle;
        openHandle = OpenPrnDev();
        // The handle seeds state while state is below 2; from 2 up the kept status is re-sent,
        // e.g. state 0 and handle 5 give state 5 and a setState(status) replay.
        if (state < 2) state = openHandle;
        if (state >= 2) {
            setState(status);
        }
        return openHandle;
    }

    public int getCharWidth(char charValue, int font) {
        return GetCharWidth(charValue, font);
    }

    public int setPower(int power) {
        return SetPrnPower(power);
    }

    public int setPrintDensity(int gain, int print_temp) {
        return prnSetPrintDensity(gain, print_temp);
    }

    public int printBitmap(int bmpWidth, int bmpHeight, int xStart, int yStart, char[] bmpData) {
        return PrintBmp(bmpWidth, bmpHeight, xStart, yStart, bmpData);
    }

    /**
     * second fills the high 16 bits and third the low 16 bits of the size slot, e.g. 1 and 0x20
     * give 0x00010020.
     */
    public int sendData(int second, char[] txdValue, int third, int txdLen) {
        return GcIoCtrl(
                CMD_47,
                txdValue,
                txdLen,
                null,
                (third & 0xFFFF) + ((second << 16) & 0xFFFF0000),
                null
        );
    }


    /**
     * A length[0] below 1 returns 0 without a native call. A positive offset copies length[0]
     * chars from that offset into a new array starting at index 0; if fewer chars remain, the tail
     * stays '\0'.
     */
    public int printString(GcRect r, int cnn, char[] ss, int offset, int[] length, int[] newByte, int str_num) {
        int result = 0;

        if (length[0] < 1) {
            return 0;
        }

        if (offset > 0) {
            char[] ch = new char[length[0]];
            CharUtil.copy(ch, 0, ss, offset, length[0]);
            result = PrintNString(r, cnn, ch, length, newByte, str_num);
        } else {
            result = PrintNString(r, cnn, ss, length, newByte, str_num);
        }
        return result;
    }

    public int queryInfo(char[] txdValue, int txdLen, char[] rxdData) {
        return GcIoCtrl(
                CMD_46,
                txdValue,
                txdLen,
                rxdData,
                0,
                null
        );
    }

    /**
     * Returns 0 without sending while state stays below 3 after the refresh; dev goes in the size
     * slot and nRetry in the cmdCode slot.
     */
    public int sendNewCommand(int[] txdData, byte[] pCmdData, int pCmdLen, int dev, int nRetry) {
        if (state < 2) refreshState();
        return (state < 3)
                ? 0
                : GcIoNewCtrl(CMD_62, txdData, pCmdLen, null, dev, nRetry, pCmdData);
    }

    /**
     * The cmdCode slot packs the low byte of nRetry with the low byte of nRetryWait in bits 16-23,
     * e.g. 3 and 10 give 0x000A0003.
     */
    public int sendNewCommandWithMode(int[] txdData, byte[] pCmdData, int pCmdLen, int dev, int nRetry, int nRetryWait) {
        if (state < 2) refreshState();
        return (state < 3)
                ? 0
                : GcIoNewCtrl(CMD_62, txdData, pCmdLen, null, dev, (nRetry & 0xFF) + ((nRetryWait << 16) & 0xFF0000), pCmdData);
    }

    /**
     * rxDataSize goes in the txdLen slot, and the position packs yStart above the low 16 bits of
     * xStart, e.g. 10 and 20 give 0x0014000A; the native result is dropped.
     */
    public void setWindow(char[] txdData, char[] rxdData, int rxDataSize, int xStart, int yStart) {
        GcIoCtrl(
                CODE_11,
                txdData,
                rxDataSize,
                rxdData,
                (xStart & 0xFFFF) | (yStart << 16),
                null
        );
    }

    public int setPrintSpeed(int feedSpeed, int printSpeed) {
        return prnSetPrintSpeed(feedSpeed, printSpeed);
    }

    /**
     * Sends the mode nibble in the txdLen slot and the flag nibble in the size slot, e.g. 0x25
     * sends 5 and 2.
     */
    public void setState(int wPrnState) {
        status = wPrnState;
        GcIoCtrl(CMD_45, null, status & 0x0F, null, status >> 4 & 0x0F, null);
    }

    public int getStatus(int inCmd) {
        return prnGetStatus(inCmd);
    }

    public boolean isReady() {
        // False only when status bit 5 is set: 0x25 gives 2 & 2 = 2, not ready, while 0x15 gives
        // 0, ready.
        return ((status >> 4) & 0x0F & 0x02) <= 0;
    }

    /**
     * The handle is cleared even when no native close ran; state and status are kept, so a reopen
     * with state at 2 or more replays status.
     */
    public void close() {
        if (openHandle > 0) {
            ClosePrnDev();
        }
        openHandle = 0;
    }

    public int getMode() {
        return status & 0x0F;
    }

    public int openEcho(int spd) {
        return prnOpenEcho(spd);
    }

    /**
     * Keeps only the first len chars of a 64-char reply, and a negative len (a failed read) gives
     * null.
     */
    public char[] getDeviceInfo() {
        char[] ch = new char[64];
        int len = GcIoCtrl(CMD_58, null, 0, ch, ch.length, null);
        if (len < 0) return null;
        char[] ch2 = new char[len];
        // A reply longer than 64 is clamped by the copy, leaving the rest of ch2 as '\0'; a length
        // of 0 gives an empty array.
        CharUtil.copy(ch2, ch, len);
        return ch2;
    }

    public char[] getDeviceId() {
        char[] ch = new char[64];
        int len = GcIoCtrl(CMD_59, null, 0, ch, ch.length, null);
        if (len < 0) return null;
        char[] ch2 = new char[len];
        CharUtil.copy(ch2, ch, len);
        return ch2;
    }

    public int flushToDrv() {
        return prnFlushToDrv();
    }

    public int walk8Line() {
        return prnWalk8Line();
    }

    public int getTemperature() {
        return GetPrnTemperature();
    }

    public int getPaperOutStatus() {
        return GetPrnMissPaperStaus();
    }

}
