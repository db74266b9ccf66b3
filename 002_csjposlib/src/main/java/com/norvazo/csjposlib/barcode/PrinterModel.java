/*
 * Keeps per-printer state used by the barcode code. This state is a CommandSet, a dot resolution
 * for unit conversion, dpi and ratio values, a table of image items keyed by number, and
 * speed-dependent factors read by heightFor. reset fills in dpi and ratio, and setSpeed replaces
 * the whole factor set for a speed band. convertResA and convertResB scale values between unit
 * systems; BarcodeSpec uses convertResB for bar heights.
 */
package com.norvazo.csjposlib.barcode;

import java.util.Properties;

public final class PrinterModel {
    /**
     * Zero until reset is called, which sets both to 203.
     */
    private int dpiX = 0;
    private int dpiY = 0;
    private int ratioX = 1;
    private int ratioY = 1;
    /**
     * Multipliers read by heightFor. The constructor's set equals setSpeed's band above 300 except
     * for index1 (10 vs 1) and index3 (500 vs 550).
     */
    private int index1Factor = 0;
    private int index2Factor = 0;
    private int index3Factor = 0;
    private int index4Factor = 0;
    private int index5Factor = 0;
    private int index6Factor = 0;
    private int index7Factor = 0;
    private int index10Factor = 0;
    /**
     * Used as the unit-1 factor in convertUnits; both start at 2032, and no method of this class
     * changes them.
     */
    private int resolutionA;
    private int resolutionB;
    public CommandSet commandSet = null;
    public int highestIndex = 0;
    /**
     * First number of a separate key range; putBitmap counts only keys below 900 toward
     * highestIndex.
     */
    public int nextBitmapNumber = 900;
    public Properties items = new Properties();
    public StringBuffer dataBuffer = new StringBuffer();
    public StringBuffer textBuffer = new StringBuffer();

    public PrinterModel(CommandSet commandSet) {
        this.commandSet = commandSet;
        this.highestIndex = 0;
        this.nextBitmapNumber = 900;
        this.index1Factor = 10;
        this.index2Factor = 15;
        this.index3Factor = 500;
        this.index4Factor = 600;
        this.index5Factor = 100;
        this.index6Factor = 2;
        this.index7Factor = 300;
        this.index10Factor = 700;
        this.resolutionA = 2032;
        this.resolutionB = 2032;
    }

    public final void reset() {
        this.dpiX = 203;
        this.dpiY = 203;
        this.ratioX = 1;
        this.ratioY = 1;
    }

    public final void setSpeed(int param) {
        // Bands are inclusive upper limits of 100, 200, 250 and 300, then anything above; a speed
        // of 220, for example, selects the third band.
        if (param <= 100) {
            this.index1Factor = 5;
            this.index2Factor = 60;
            this.index3Factor = 1200;
            this.index4Factor = 1350;
            this.index5Factor = 200;
            this.index6Factor = 6;
            this.index7Factor = 600;
            this.index10Factor = 1350;
        } else if (param <= 200) {
            this.index1Factor = 2;
            this.index2Factor = 25;
            this.index3Factor = 950;
            this.index4Factor = 1025;
            this.index5Factor = 150;
            this.index6Factor = 3;
            this.index7Factor = 400;
            this.index10Factor = 800;
        } else if (param <= 250) {
            this.index1Factor = 1;
            this.index2Factor = 15;
            this.index3Factor = 600;
            this.index4Factor = 850;
            this.index5Factor = 100;
            this.index6Factor = 2;
            this.index7Factor = 300;
            this.index10Factor = 700;
        } else if (param <= 300) {
            this.index1Factor = 1;
            this.index2Factor = 15;
            this.index3Factor = 725;
            this.index4Factor = 775;
            this.index5Factor = 100;
            this.index6Factor = 2;
            this.index7Factor = 300;
            this.index10Factor = 700;
        } else {
            this.index1Factor = 1;
            this.index2Factor = 15;
            this.index3Factor = 550;
            this.index4Factor = 600;
            this.index5Factor = 100;
            this.index6Factor = 2;
            this.index7Factor = 300;
            this.index10Factor = 700;
        }

    }

    public final int getDpiX() {
        return this.dpiX;
    }

    public final int getDpiY() {
        return this.dpiY;
    }

    public final int getRatioX() {
        return this.ratioX;
    }

    public final int getRatioY() {
        return this.ratioY;
    }

    public final void putBitmap(int key, ImageItem item) {
        // Any existing entry for the key is removed first, so putting the same key again replaces
        // the item.
        if (this.items.containsKey(new Integer(key))) {
            this.items.remove(new Integer(key));
        }

        this.items.put(new Integer(key), item);
        // highestIndex only grows and ignores keys of 900 and above, so removeBitmap never lowers
        // it.
        if (this.highestIndex < key && key < 900) {
            this.highestIndex = key;
        }

    }

    public final void removeBitmap(int key) {
        if (this.items.containsKey(new Integer(key))) {
            this.items.remove(new Integer(key));
        }

    }

    // Converts a value between units (1 = device resolution, 2..4 = fixed scales), rounding to nearest.
    private static int convertUnits(int unitFrom, int unitTo, int original, int resolution) {
        // Units 1 to 4 map to these factors in order; equal units or a unit above 4 return the
        // value unchanged.
        int[] factors = new int[]{resolution, 14400, 10000, 25400};
        --unitFrom;
        --unitTo;
        int retVal = original;
        if (unitFrom != unitTo && unitFrom < factors.length && unitTo < factors.length) {
            // Computing twice the quotient in long avoids int overflow and keeps one extra bit for
            // rounding. Converting 3 from unit 3 to unit 1 gives 3 * 4064 / 10000 = 1, then (1 &
            // 1) + (1 >> 1) = 1, rounding 0.61 up.
            long scaled = (long) original * (factors[unitTo] << 1) / factors[unitFrom];
            retVal = (int) ((scaled & 1) + (scaled >> 1));
        }

        return retVal;
    }

    public final int convertResA(int unitFrom, int unitTo, int original) {
        return convertUnits(unitFrom, unitTo, original, this.resolutionA);
    }

    public final int convertResB(int unitFrom, int unitTo, int original) {
        return convertUnits(unitFrom, unitTo, original, this.resolutionB);
    }

    public final long heightFor(int index, int value) {
        switch(index) {
            case 1:
                // Divides first, so values below 10 give 0 and 25 gives 2 times the factor.
                return value / 10 * this.index1Factor;
            case 2:
                // Products are computed in int and widened to long only on return, so large values
                // can wrap before widening.
                return value * this.index2Factor;
            case 3:
                return value * this.index3Factor;
            case 4:
                return value * this.index4Factor;
            case 5:
                return value * this.index5Factor;
            case 6:
                // Multiplies before dividing by 512, so with the speed-100 factor 6 a value of 100
                // gives 600 / 512 = 1.
                return value * this.index6Factor / 512;
            case 7:
                return value * this.index7Factor;
            case 8:
                return value * 180;
            case 9:
                return value << 1;
            case 10:
                return value * this.index10Factor;
            case 11:
                return value * 250;
            // Any other index, including 0 and negatives, yields 0.
            default:
                return 0L;
        }
    }
}
