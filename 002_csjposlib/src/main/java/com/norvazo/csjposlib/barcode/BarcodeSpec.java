/*
 * Turns a compact barcode specification string into validated print parameters stored in the
 * public fields. parse splits the string at its marker letters and checks the type code against
 * the comma-separated list given to the constructor. It then range-checks columns, security level
 * and mode, and converts the height with the shared PrinterModel's convertResB from the
 * constructor's unit code to unit 1. Every rejection, whatever its cause, throws DeviceException
 * with code 106 and the same message, so the exception does not say which check failed. Fields
 * already assigned keep their new values if parse throws part way.
 */
package com.norvazo.csjposlib.barcode;

import com.norvazo.csjposlib.error.DeviceException;
import java.util.StringTokenizer;

public final class BarcodeSpec {
    /**
     * Comma-separated tokens; a type passes the symbology check only when the type code, cast to a
     * single char, equals one token exactly.
     */
    private String validChars;
    /**
     * Unit the height is given in; it is passed as unitFrom to convertResB, with unit 1 as the
     * target.
     */
    private int unitCode;
    public int barcodeType;
    public int height;
    public int columns;
    public int securityLevel;
    public int mode;
    public String data;
    /**
     * Must be non-null by the time parse reaches the height conversion, or that call fails.
     */
    private PrinterModel printerModel = null;

    public BarcodeSpec(String validChars, int unitCode, PrinterModel printerModel) {
        this.validChars = validChars;
        this.unitCode = unitCode;
        this.printerModel = printerModel;
    }

    // Parses a specification of the form "s<type>h<height>w<width>a<level>t<mode>d<data>e".
    public final void parse(String barcodeSpec) throws DeviceException {
        // Each marker is found by its first occurrence, except the end marker, which is found by
        // its last. The fields before d hold only numbers, so letters inside the data do not move
        // the earlier markers.
        int sIndex = barcodeSpec.indexOf("s");
        int hIndex = barcodeSpec.indexOf("h");
        int wIndex = barcodeSpec.indexOf("w");
        int aIndex = barcodeSpec.indexOf("a");
        int tIndex = barcodeSpec.indexOf("t");
        int dIndex = barcodeSpec.indexOf("d");
        int eIndex = barcodeSpec.lastIndexOf("e");
        // Worked example: "s110h50w3a-1t-11d12345e" passes this order test and yields type 110,
        // height 50, columns 3, security level -1, mode -11 and data "12345". An empty data field
        // also passes here but is rejected further down.
        if (sIndex == 0 && sIndex < hIndex && hIndex < wIndex && wIndex < aIndex && aIndex < tIndex && tIndex < dIndex && dIndex < eIndex && (eIndex == barcodeSpec.length() - 1)) {
            try {
                this.barcodeType = Integer.parseInt(barcodeSpec.substring(sIndex + 1, hIndex));
                this.height = Integer.parseInt(barcodeSpec.substring(hIndex + 1, wIndex));
                this.columns = Integer.parseInt(barcodeSpec.substring(wIndex + 1, aIndex));
                this.securityLevel = Integer.parseInt(barcodeSpec.substring(aIndex + 1, tIndex));
                this.mode = Integer.parseInt(barcodeSpec.substring(tIndex + 1, dIndex));
                this.data = barcodeSpec.substring(dIndex + 1, eIndex);
            } catch (Exception e) {
                throw new DeviceException(106, "Not all characters in data are supported by symbology.");
            }
            int barcodeTypeVal = this.barcodeType;
            // Starts empty so the variable is assigned on every path; an unlisted type leaves the
            // block before the tokenizer is read.
            StringTokenizer tokenizer = new StringTokenizer("");
            boolean validCharFound;
            // The type code, taken as a character, must appear in the comma-separated list of supported types.
            symbologyCheck: {
                // Only the listed codes and 502 to 505 are looked up in validChars; any other code
                // fails at once without consulting the list.
                switch(barcodeTypeVal) {
                    case 101:
                    case 102:
                    case 103:
                    case 104:
                    case 105:
                    case 106:
                    case 107:
                    case 108:
                    case 109:
                    case 110:
                    case 111:
                    case 112:
                    case 113:
                    case 114:
                    case 115:
                    case 116:
                    case 117:
                    case 118:
                    case 119:
                    case 121:
                    case 122:
                    case 123:
                    case 131:
                    case 132:
                    case 133:
                    case 134:
                    case 135:
                    case 136:
                    case 137:
                    case 201:
                    case 202:
                    case 204:
                    case 501:
                        tokenizer = new StringTokenizer(this.validChars, ",");
                        break;
                    default:
                        if (barcodeTypeVal > 501 && barcodeTypeVal <= 505) {
                            tokenizer = new StringTokenizer(this.validChars, ",");
                            break;
                        }

                        validCharFound = false;
                        break symbologyCheck;
                }

                // Linear scan of the tokens; an empty validChars list yields no tokens, so every
                // type is rejected.
                while(true) {
                    if (!tokenizer.hasMoreElements()) {
                        validCharFound = false;
                        break;
                    }

                    String token = (String)tokenizer.nextElement();
                    String tmpString = new String(new char[]{(char)barcodeTypeVal});
                    if (token.equals(tmpString)) {
                        validCharFound = true;
                        break;
                    }
                }
            }

            if (validCharFound) {
                if (this.height > 0) {
                    if (this.barcodeType == 204) {
                        // Column limits depend on the type: 204 allows 1 to 16, 201 allows 2 to 8,
                        // and every other type allows 2 to 6. The example's 3 columns fit type
                        // 110.
                        if (this.columns <= 0 || 16 < this.columns) {
                            throw new DeviceException(106, "Not all characters in data are supported by symbology.");
                        }
                    } else if (this.barcodeType == 201) {
                        if (this.columns < 2 || 8 < this.columns) {
                            throw new DeviceException(106, "Not all characters in data are supported by symbology.");
                        }
                    } else if (this.columns < 2 || 6 < this.columns) {
                        throw new DeviceException(106, "Not all characters in data are supported by symbology.");
                    }

                    // Taken together the two conditions reject only values below -3, so -3 to -1,
                    // zero and positive levels all pass.
                    if (this.securityLevel < 0 && (this.securityLevel < -3 || this.securityLevel >= 0)) {
                        throw new DeviceException(106, "Not all characters in data are supported by symbology.");
                    }

                    // Types 201 and 204 keep mode as given. All others must use -11, -12 or -13,
                    // which map to 0, 1 and 2, so the example's -11 becomes 0.
                    if (this.barcodeType != 204 && this.barcodeType != 201) {
                        switch(this.mode) {
                            case -13:
                                this.mode = 2;
                                break;
                            case -12:
                                this.mode = 1;
                                break;
                            case -11:
                                this.mode = 0;
                                break;
                            default:
                                throw new DeviceException(106, "Not all characters in data are supported by symbology.");
                        }
                    }

                    if (this.data != null && this.data.length() > 0) {
                        int tempHeight = this.height;
                        // The height is converted only after all checks pass. Unit code 1 leaves
                        // the example's height of 50 unchanged; other units rescale it.
                        int newHeight = this.printerModel.convertResB(this.unitCode, 1, tempHeight);
                        this.height = newHeight;
                        // Type 110 data must start with "{A", "{B" or "{C". If none is present,
                        // "{A" is added, turning "12345" into "{A12345".
                        if (this.barcodeType == 110) {
                            if (!this.data.startsWith("{A") && !this.data.startsWith("{B") && !this.data.startsWith("{C")) {
                                this.data = "{A" + this.data;
                            }
                        }

                    } else {
                        throw new DeviceException(106, "Not all characters in data are supported by symbology.");
                    }
                } else {
                    throw new DeviceException(106, "Not all characters in data are supported by symbology.");
                }
            } else {
                throw new DeviceException(106, "Not all characters in data are supported by symbology.");
            }
        } else {
            throw new DeviceException(106, "Not all characters in data are supported by symbology.");
        }
    }
}
