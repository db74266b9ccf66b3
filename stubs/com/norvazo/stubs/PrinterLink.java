/*
 * Bluetooth and USB side of the printer stand-in: over Robolectric's BluetoothSocket shadow (a pair
 * of pipes) or USB shadows (bulk transfers, see UsbPrinterHost) the library sends the same plain
 * ESC/POS stream as over TCP. Each chunk from the host is kept and handed to the printer, which
 * answers as it does over TCP; its answers wait here until the host reads them.
 */
package com.norvazo.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public final class PrinterLink {
    private final DeviceStandIn printer;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private byte[] answers = new byte[0];

    public PrinterLink(DeviceStandIn printer) {
        this.printer = printer;
    }

    /** Bytes from the host: kept, and answered by the printer. */
    public synchronized void fromHost(byte[] data, int length) throws IOException {
        received.write(data, 0, length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        synchronized (printer) {
            printer.handle(Arrays.copyOf(data, length), length, out);
        }
        byte[] more = out.toByteArray();
        answers = Arrays.copyOf(answers, answers.length + more.length);
        System.arraycopy(more, 0, answers, answers.length - more.length, more.length);
        notifyAll();
    }

    /** Up to length answer bytes for the host, waiting up to timeoutMs for some; -1 when none came. */
    public synchronized int toHost(byte[] buffer, int length, int timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (answers.length == 0 && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        int n = Math.min(length, answers.length);
        System.arraycopy(answers, 0, buffer, 0, n);
        answers = Arrays.copyOfRange(answers, n, answers.length);
        return n > 0 ? n : -1;
    }

    /** Every byte the host sent. */
    public synchronized byte[] received() {
        return received.toByteArray();
    }

    /** Serves the link over a pair of pipes (Bluetooth): host bytes from in, answers to out. */
    public void serve(InputStream in, OutputStream out) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[4096];
            byte[] answer = new byte[4096];
            try {
                int n;
                while ((n = in.read(buf)) > 0) {
                    fromHost(buf, n);
                    while ((n = toHost(answer, answer.length, 0)) > 0) {
                        out.write(answer, 0, n);
                        out.flush();
                    }
                }
            } catch (IOException | InterruptedException e) {
                // link closed
            }
        }, "PrinterLink");
        t.setDaemon(true);
        t.start();
    }
}
