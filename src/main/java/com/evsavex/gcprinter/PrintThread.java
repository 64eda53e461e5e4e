/*
 * Runs the wait loop of a GCAndroidPrint on its own thread through shared fields. Each pass passes
 * printStatus, else waitTime, to waitMs, or calls GcPrintWait when neither is set. A served
 * printStatus leads to pollPrinter and a served waitTime to advanceState, until running clears or
 * stopped is set.
 */
package com.evsavex.gcprinter;

class PrintThread
        extends Thread {
    final GCAndroidPrint printer;

    PrintThread(GCAndroidPrint printer) {
        this.printer = printer;
    }

    @Override
    public void run() {
        this.printer.printRect.bottom = 0;
        this.printer.printRect.y = 0;
        this.printer.printRect.right = 0;
        this.printer.printRect.font_h = 0;
        this.printer.running = true;
        while (this.printer.running && !this.printer.stopped) {
            if (this.printer.printStatus > 0) {
                this.printer.waitMs(this.printer.printStatus);
            } else if (this.printer.waitTime > 0) {
                // A waitTime of exactly 1 skips the wait and goes straight to advanceState.
                if (this.printer.waitTime > 1) {
                    this.printer.waitMs(this.printer.waitTime);
                }
            } else {
                this.printer.GcPrintWait();
                if (this.printer.printStatus > 0 || this.printer.waitTime > 0) continue;
            }
            if (this.printer.stopped) break;
            if (this.printer.printStatus > 0) {
                // waitTime loses the printStatus wait but stays at least 1 so it remains pending:
                // 100 and 30 leave 70, while 20 and 30 leave 1.
                if (this.printer.waitTime > 0) {
                    if (this.printer.waitTime > this.printer.printStatus) {
                        this.printer.waitTime -= this.printer.printStatus;
                    } else {
                        this.printer.waitTime = 1;
                    }
                }
                this.printer.printStatus = 0;
                this.printer.pollPrinter();
                continue;
            }
            if (this.printer.waitTime > 0) {
                this.printer.waitTime = 0;
                this.printer.advanceState();
            }
        }
    }
}
