/*
 * Example: a shop till prints a receipt and takes a cash payment with change, using the library's
 * public classes as an app would: LoggingPrinter for the receipt printer and CashChanger for the
 * cash changer. It starts the device stand-ins of stubs/ (printer on 127.0.0.1:9100, cash changer
 * on 127.0.0.5:9200) and runs under Robolectric, the host for Android code here.
 * Run: mvn -q -B test -Dtest=ReceiptExample -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.norvazo.examples;

import com.norvazo.csjposlib.core.LoggingPrinter;
import com.norvazo.sdk.CashChanger;
import com.norvazo.stubs.CashChangerStandIn;
import com.norvazo.stubs.PrinterStandIn;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiptExample {
    private static int show(String call, int result) {
        System.out.println(call + " -> " + result);
        return result;
    }

    @Test
    public void sale() throws Exception {
        try (PrinterStandIn printerDevice = new PrinterStandIn("127.0.0.1", 9100, "CT-S801II");
             CashChangerStandIn changerDevice = new CashChangerStandIn("127.0.0.5", 9200, CashChangerStandIn.protocol(0))) {
            Arrays.fill(changerDevice.inventory, 20);

            // The receipt.
            LoggingPrinter printer = new LoggingPrinter();
            printer.setContext(RuntimeEnvironment.getApplication());
            show("printer.connect(LAN, 127.0.0.1)", printer.connect(0, "127.0.0.1"));
            System.out.println("printer model: " + printer.getModelName());
            show("printNormal(header)", printer.printNormal("\u001b|cA\u001b|bCNORVAZO STORE\u001b|N\n"));
            show("printText(item line)", printer.printText("Coffee beans 1kg      1,280\n", 0, 0, 0));
            show("printText(total)", printer.printText("TOTAL                 1,280\n", 0, 8, 0x11));
            show("printBarCode(JAN13)", printer.printBarCode("4901234567894", 106, 2, 60, 1, 1));
            show("cutPaper(90%)", printer.cutPaper(90));
            show("printer.disconnect()", printer.disconnect());
            System.out.println("printer stand-in received " + printerDevice.received().length + " bytes");

            // The payment: the customer puts in 2,000 yen, the changer pays back 720.
            LinkedBlockingQueue<String> deposits = new LinkedBlockingQueue<>();
            CashChanger changer = new CashChanger();
            changer.setContext(RuntimeEnvironment.getApplication());
            changer.setDataEventCallback((amount, counts) -> deposits.add(amount + " yen (" + counts + ")"));
            show("changer.connect(LAN, 127.0.0.5)", changer.connect(0, "127.0.0.5"));
            show("beginDeposit()", changer.beginDeposit());
            changerDevice.insert(1000, 2);
            System.out.println("data event: deposit " + deposits.poll(10, TimeUnit.SECONDS));
            show("fixDeposit()", changer.fixDeposit());
            show("endDeposit()", changer.endDeposit());
            System.out.println("deposit amount: " + changer.getDepositAmount());
            show("dispenseChange(720)", changer.dispenseChange(720));
            String[] counts = new String[1];
            show("readCashCounts()", changer.readCashCounts(counts, new boolean[1]));
            System.out.println("cash in the changer: " + counts[0]);
            show("changer.disconnect()", changer.disconnect());
        }
    }
}
