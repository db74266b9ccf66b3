/*
 * Stand-in for the LAN general device (cashchanger.LoggingCashChangerG over CashDeviceLib) on TCP
 * 9200 of 127.0.0.6, with the network status responder (0 free, 2 connected). The device has no
 * protocol of its own: it sends back every byte it receives, so a test can check the round trip.
 * Start: java com.norvazo.stubs.GeneralDeviceStandIn [host] [port]
 */
package com.norvazo.stubs;

import java.io.IOException;
import java.io.OutputStream;

public final class GeneralDeviceStandIn extends DeviceStandIn {
    public GeneralDeviceStandIn(String host, int port) throws IOException {
        super(host, port, true);
    }

    @Override
    protected void handle(byte[] data, int length, OutputStream out) throws IOException {
        out.write(data, 0, length);
    }

    public static void main(String[] args) throws Exception {
        runForever(new GeneralDeviceStandIn(args.length > 0 ? args[0] : "127.0.0.6",
                args.length > 1 ? Integer.parseInt(args[1]) : 9200));
    }
}
