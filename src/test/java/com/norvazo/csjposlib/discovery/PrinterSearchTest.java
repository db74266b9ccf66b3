package com.norvazo.csjposlib.discovery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import com.norvazo.stubs.DiscoveryStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Printer search over the LAN: the three UDP protocols, against the stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class PrinterSearchTest {
    private static final String QUERY_ADDRESS = "127.0.0.7";
    private final PrinterSearcher searcher = new PrinterSearcher();
    private DiscoveryStandIn standIn;

    @Before
    public void setUp() {
        System.setProperty(PrinterSearcher.SEARCH_ADDRESS, QUERY_ADDRESS);
        searcher.setContext(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        if (standIn != null) standIn.close();
        System.clearProperty(PrinterSearcher.SEARCH_ADDRESS);
    }

    @Test
    public void lanSearchFindsThePrinterOfEachProtocol() throws Exception {
        standIn = DiscoveryStandIn.standard(QUERY_ADDRESS);
        int[] err = new int[1];
        long t0 = System.currentTimeMillis();
        String[] found = searcher.searchESCPOSPrinter(0, 1, err);
        System.out.println("took " + (System.currentTimeMillis() - t0));
        assertEquals(0, err[0]);
        assertArrayEquals(new String[]{"127.0.0.8", "127.0.0.9", "127.0.0.10"}, found);
        PrinterInfo[] info = PrinterSearcher.getLastResults();
        for (PrinterInfo i : info) System.out.println(i.ipAddress + " " + i.macAddress + " " + i.deviceName + " " + i.identifier + " " + i.localNicAddress);
    }

    @Test
    public void nothingAnsweringGives1106() {
        int[] err = new int[1];
        assertEquals(0, searcher.searchESCPOSPrinter(0, 1, err).length);
        assertEquals(1106, err[0]);
    }
}
