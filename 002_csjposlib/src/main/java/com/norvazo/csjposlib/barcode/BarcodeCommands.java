/*
 * Builds the byte sequences a printer needs to print one-dimensional barcodes and stored
 * two-dimensional symbols, validating parameters and, for the text-based builders, each character,
 * and raising DeviceException code 106 on the first bad value. buildBarcode and
 * buildExtendedBarcode pick an encoder by symbology code, append setting commands and the encoded
 * data, and return the bytes for the caller to send; the two static storage builders do the same
 * for data given as raw bytes. Encoders leave character counts in instance fields, and computeSize
 * reads them within the same buildBarcode call to derive a width. readSymbolSize is the only
 * method that talks to the port: it sends data, polls the reply for up to five seconds and stores
 * width and height, which getWidth and getHeight then return.
 */
package com.norvazo.csjposlib.barcode;

import com.norvazo.csjposlib.error.DeviceException;
import com.norvazo.csjposlib.device.PortConnection;
import com.norvazo.csjposlib.device.PortIoException;

/**
 * Each instance holds a port plus per-call scratch state (the command template and the counters),
 * so its width, height and counts reflect only its latest call.
 */
public final class BarcodeCommands {
    /**
     * Used only by readSymbolSize; the builder methods return bytes and leave sending to the
     * caller.
     */
    private PortConnection port = null;
    /**
     * Template for the final linear-barcode command: buildBarcode overwrites index 2 with the
     * symbology byte and index 3 with the data length on every call, so the array keeps the last
     * call's values between calls.
     */
    private byte[] barcodeCommand = new byte[]{29, 107, 0, 0};
    private static int[] itfBaseSteps = new int[]{17, 26, 34, 43, 52};
    private static int[] itfUnitSteps = new int[]{16, 25, 32, 41, 50};
    private static int[] itfBaseWidths = new int[0];
    private static int[] itfUnitWidths = new int[0];
    private static int[] itfBaseStepsFull = new int[]{9, 17, 26, 34, 43, 52};
    private static int[] itfUnitStepsFull = new int[]{9, 16, 25, 32, 41, 50};
    private static int[] codabarSpecialSteps = new int[]{25, 39, 50, 64, 78};
    private static int[] codabarDigitSteps = new int[]{22, 34, 44, 56, 68};
    private static int[] codabarSpecialWidths = new int[0];
    private static int[] codabarDigitWidths = new int[0];
    private static int[] codabarSpecialStepsFull = new int[]{14, 25, 39, 50, 64, 78};
    private static int[] codabarDigitStepsFull = new int[]{12, 22, 34, 44, 56, 68};
    private static int[] code39CharSteps = new int[]{29, 45, 58, 74, 90};
    private static int[] code39CharWidths = new int[0];
    private static int[] code39CharStepsFull = new int[]{16, 29, 45, 58, 74, 90};
    // Code 128 code sets; the shift states fall back to A or B after one character
    private static int codeSetA = 1;
    private static int codeSetB = 2;
    private static int codeSetC = 3;
    private static int shiftAToB = 4;
    private static int shiftBToA = 5;
    /**
     * width is set by computeSize during buildBarcode and by readSymbolSize; height is written
     * only by readSymbolSize.
     */
    private int width = 0;
    private int height = 0;
    /**
     * Filled by encodeCode39Full, encodeAscii and encodeCode93, each of which resets it to zero
     * first, and read by computeSize, so computeSize must run after the encoder of the same call.
     */
    private int specialCharCount = 0;
    /**
     * Reset and filled by encodeCode128; computeSize turns it into a width for types 0x6e and 123.
     */
    private int code128SymbolCount = 0;
    /**
     * Gates types 0x83, 0x84, 0x87 and 0x88 in buildBarcode and every call of
     * buildExtendedBarcode, which otherwise fail with code 106.
     */
    private boolean extended = false;

    public BarcodeCommands(PortConnection pPortConn, boolean pExtended) {
        port = pPortConn;
        extended = pExtended;
    }

    /**
     * Emits four setting commands (height, module width, text position, font), each validated
     * before it is appended, then the barcodeCommand header and the encoded data; any
     * DeviceException ends the call, so no partial sequence is returned.
     */
    public final byte[] buildBarcode(String pData, int pType, int pHeight, int pWidth, int pAlign, int pFont) throws DeviceException {
        ByteBuilder bb = new ByteBuilder();

        if (pHeight <= 0 || pHeight > 255) throw new DeviceException(106, "Invalid Barcode Height specified");
        // byteValue keeps the low eight bits, so heights 128 to 255 become negative Java bytes
        // with the same bit pattern.
        bb.appendBytes(new byte[]{29, 104, new Integer(pHeight).byteValue()});
        if (pWidth < 2 || pWidth > 6) throw new DeviceException(106, "Invalid Barcode Width specified");
        bb.appendBytes(new byte[]{29, 119, new Integer(pWidth).byteValue()});
        // Only the remainder mod 48 is checked, so 0–3, 48–51, 96–99 and so on all pass, and the
        // raw value, not the remainder, is sent. Negative values give a negative remainder and are
        // rejected. Example: 50 % 48 = 2 passes and byte 50 is sent; 60 % 48 = 12 fails.
        if ((pAlign % 48) < 0 || ((pAlign % 48) > 3)) throw new DeviceException(106, "Invalid Barcode text position specified");
        bb.appendBytes(new byte[]{29, 72, new Integer(pAlign).byteValue()});
        // Same remainder rule as the text position check.
        if ((pFont % 48) < 0 || ((pFont % 48) > 3)) throw new DeviceException(106, "Invalid Font type specified");
        bb.appendBytes(new byte[]{29, 102, new Integer(pFont).byteValue()});

        byte[] encoded;
        int b1;

        // pType picks the encoder and the byte b1 written to barcodeCommand[2]; b1 does not follow
        // pType in order, e.g. 0x67 maps to 68 and 0x68 to 67.
        switch (pType) {
            case 0x65:
                // Exactly 11 or 12 bytes; encodeNumeric has already refused any byte that is not
                // '0' to '9'.
                encoded = encodeNumeric(pData);
                b1 = 65;
                if (encoded.length < 11 || encoded.length > 12)
                    throw new DeviceException(106, "Not all characters in data are supported by symbology");
                break;

            case 0x66:
                // The first character must be '0'; an empty string makes charAt throw
                // StringIndexOutOfBoundsException before any DeviceException.
                if (pData.charAt(0) != 0x30)
                    throw new DeviceException(106, "Not all characters in data are supported by symbology");

                encoded = encodeNumeric(pData);
                b1 = 66;
                if (encoded.length < 11 || encoded.length > 12)
                    throw new DeviceException(106, "Not all characters in data are supported by symbology");
                break;

            case 0x67:
                encoded = encodeNumeric(pData);
                b1 = 68;
                // Accepts 7 or 8 digits.
                if (encoded.length < 7 || encoded.length > 8)
                    throw new DeviceException(106, "Not all characters in data are supported by symbology");
                break;

            case 0x68:
                encoded = encodeNumeric(pData);
                b1 = 67;
                // Accepts 12 or 13 digits.
                if (encoded.length < 12 || encoded.length > 13)
                    throw new DeviceException(106, "Not all characters in data are supported by symbology");
                break;

            case 0x6a:
                encoded = encodeNumeric(pData);
                b1 = 70;
                // Accepts an even count from 2 to 254, since any odd length fails the % 2 test: 7
                // digits are refused, 8 pass.
                if (encoded.length <= 0 || encoded.length > 255 || encoded.length % 2 == 1)
                    throw new DeviceException(106, "Not all characters in data are supported by symbology");

                for (int i = 1; i < 9 && i < itfBaseWidths.length && i < itfUnitWidths.length; i++) {
                    if (itfBaseWidths[i] + itfUnitWidths[i] * encoded.length <= pWidth) {
                        continue;
                    }
                    break;
                }
                break;

            case 0x6b:
                // Accepts digits, A–D, the marks : / . + and $ -, up to 255 characters, and
                // records how many fall in the A–D and : / . + group.
                encoded = encodeCode39Full(pData);
                b1 = 71;
                break;

            case 0x6c:
                // Accepts the run '-' through '9' (which also takes '.' and '/'), A–Z, space, $, %
                // and +.
                encoded = encodeCode39(pData);
                b1 = 69;

                for (int i = 1; i < 9 && i < code39CharWidths.length; i++) {
                    if (code39CharWidths[i] * (encoded.length + 2) <= pWidth) {
                        continue;
                    }
                    break;
                }
                break;

            case 0x6d:
                // Any 7-bit ASCII byte passes; specialCharCount then drives the width formula in
                // computeSize.
                encoded = encodeAscii(pData);
                b1 = 72;
                int size = pWidth / (19 + 9 * (encoded.length - specialCharCount + 2) + 18 * specialCharCount);
                if (size >= 4 && size > 12) {
                }

                break;

            case 0x6e:
            // Both codes produce command byte 73 and share one width formula.
            case 123:
                encoded = encodeCode128(pData);
                b1 = 73;
                break;

            // the following symbologies are available on extended printers only
            case 0x83:
                // Checked before encoding, so a non-extended instance fails with code 106 and no
                // message whatever the data holds.
                if (!extended) throw new DeviceException(106);
                encoded = encodeNumeric(pData);
                b1 = 75;
                // Thirteen digits exactly; the same rule holds for 0x87 and 0x88.
                if (encoded.length != 13) {
                    throw new DeviceException(106, "Not all characters in data are supported by symbology");
                }

                break;

            case 0x84:
                if (!extended) throw new DeviceException(106);
                // Length 2 to 255, enforced inside encodeCode93.
                encoded = encodeCode93(pData);
                b1 = 78;
                break;

            case 0x87:
                if (!extended) throw new DeviceException(106);
                encoded = encodeNumeric(pData);
                b1 = 76;
                if (encoded.length != 13) {
                    throw new DeviceException(106, "Not all characters in data are supported by symbology");
                }

                break;

            case 0x88:
                if (!extended) throw new DeviceException(106);
                encoded = encodeNumeric(pData);
                b1 = 77;
                if (encoded.length != 13) {
                    throw new DeviceException(106, "Not all characters in data are supported by symbology");
                }

                break;

            default:
                throw new DeviceException(106, "Symbology not supported");
        }

        // Runs after the encoder, so specialCharCount and code128SymbolCount describe this data.
        computeSize(pType, pWidth, encoded.length);
        barcodeCommand[2] = (byte) b1;
        // Every case above keeps the encoded length at 255 or below, so it fits this single byte.
        barcodeCommand[3] = (byte) encoded.length;
        bb.appendBytes(barcodeCommand);
        bb.appendBytes(encoded);
        return bb.getBytes();
    }

    /**
     * Returns one sequence: the data behind a store header, setting blocks with function bytes 65
     * to 69, a block with function byte 70, and a print block with function byte 81; every block
     * starts 29, 40, 107 and a two-byte little-endian count of the bytes that follow it.
     */
    public static byte[] buildPdf417Storage(byte[] pData, int pDatalen, int pDigit, int pStep, int pImoduleWidth, int pStepHeight, int pECLevel) throws DeviceException {
        ByteBuilder bb = new ByteBuilder();
        if ((pDigit < 0) || (pDigit > 30)) {
            throw new DeviceException(106, "Invalid Barcode Digits specified");
        }

        // Zero is accepted besides the range 3 to 90.
        if ((pStep != 0) && ((pStep < 3) || (pStep > 90))) {
            throw new DeviceException(106, "Invalid Barcode Steps specified");
        }

        if ((pImoduleWidth < 2) || (pImoduleWidth > 8)) {
            throw new DeviceException(106, "Invalid Barcode ImoduleWidth specified");
        }

        if ((pStepHeight < 2) || (pStepHeight > 8)) {
            throw new DeviceException(106, "Invalid Barcode StepHeight specified");
        }

        // The range 48 to 56 is the ASCII digits '0' to '8', sent unchanged.
        if ((pECLevel < 48) || (pECLevel > 56)) {
            throw new DeviceException(106, "Invalid Barcode ECLevel specified");
        }

        // pDatalen, not pData.length, sets the count, so the two must agree for the header to
        // cover exactly the appended bytes. Example: pDatalen 300 gives 303, sent as low byte 47
        // then high byte 1.
        byte[] commandstart = {29, 40, 107, (byte) ((pDatalen + 3) % 256), (byte) ((pDatalen + 3) / 256), 48, 80, 48};

        bb.appendBytes(commandstart);
        bb.appendBytes(pData);

        byte[] digit = new byte[8];

        digit[0] = 29;

        digit[1] = 40;
        digit[2] = 107;
        digit[3] = 3;
        digit[4] = 0;
        digit[5] = 48;
        digit[6] = 65;
        digit[7] = (byte) pDigit;
        bb.appendBytes(digit);

        byte[] step = new byte[8];
        step[0] = 29;
        step[1] = 40;
        step[2] = 107;
        step[3] = 3;
        step[4] = 0;
        step[5] = 48;
        step[6] = 66;
        step[7] = (byte) pStep;
        bb.appendBytes(step);

        byte[] modulewidth = new byte[8];
        modulewidth[0] = 29;
        modulewidth[1] = 40;
        modulewidth[2] = 107;
        modulewidth[3] = 3;
        modulewidth[4] = 0;
        modulewidth[5] = 48;
        modulewidth[6] = 67;
        modulewidth[7] = (byte) pImoduleWidth;
        bb.appendBytes(modulewidth);

        byte[] stepheight = new byte[8];
        stepheight[0] = 29;
        stepheight[1] = 40;
        stepheight[2] = 107;
        stepheight[3] = 3;
        stepheight[4] = 0;
        stepheight[5] = 48;
        stepheight[6] = 68;
        stepheight[7] = (byte) pStepHeight;
        bb.appendBytes(stepheight);

        // The only nine-byte block: its count is 4 because a fixed 48 precedes the level byte.
        byte[] eclevel = new byte[9];
        eclevel[0] = 29;
        eclevel[1] = 40;
        eclevel[2] = 107;
        eclevel[3] = 4;
        eclevel[4] = 0;
        eclevel[5] = 48;
        eclevel[6] = 69;
        eclevel[7] = 48;
        eclevel[8] = (byte) pECLevel;
        bb.appendBytes(eclevel);

        // Index 7 is never assigned, so the block ends with the zero Java puts in every new array.
        byte[] commandstore = new byte[8];
        commandstore[0] = 29;
        commandstore[1] = 40;
        commandstore[2] = 107;
        commandstore[3] = 3;
        commandstore[4] = 0;
        commandstore[5] = 48;
        commandstore[6] = 70;
        bb.appendBytes(commandstore);

        byte[] commandprint = new byte[8];
        commandprint[0] = 29;
        commandprint[1] = 40;
        commandprint[2] = 107;
        commandprint[3] = 3;
        commandprint[4] = 0;
        commandprint[5] = 48;
        commandprint[6] = 81;
        commandprint[7] = 48;
        bb.appendBytes(commandprint);

        return bb.getBytes();
    }

    /**
     * Same layout as buildPdf417Storage, but each block carries 49 where that method uses 48, and
     * only module width (function 67) and error level (function 69) are set before the print
     * block, with no function-70 block.
     */
    public static byte[] buildQrStorage(byte[] pData, int pDatalen, int pImoduleWidth, int pECLevel) throws DeviceException {
        ByteBuilder bb = new ByteBuilder();

        if ((pImoduleWidth <= 0) || (pImoduleWidth > 16)) {
            throw new DeviceException(106, "Invalid Barcode Width specified");
        }

        // Error level is limited to the four ASCII digits '0' to '3'.
        if ((pECLevel < 48) || (pECLevel > 51)) {
            throw new DeviceException(106, "Invalid Barcode ECLevel specified");
        }

        // Count computed as in buildPdf417Storage: pDatalen + 3 split into low and high byte.
        byte[] commandstart = {29, 40, 107, (byte) ((pDatalen + 3) % 256), (byte) ((pDatalen + 3) / 256), 49, 80, 48};

        bb.appendBytes(commandstart);
        bb.appendBytes(pData);

        byte[] modulewidth = new byte[8];
        modulewidth[0] = 29;
        modulewidth[1] = 40;
        modulewidth[2] = 107;
        modulewidth[3] = 3;
        modulewidth[4] = 0;
        modulewidth[5] = 49;
        modulewidth[6] = 67;
        modulewidth[7] = (byte) pImoduleWidth;
        bb.appendBytes(modulewidth);

        byte[] eclevel = new byte[8];
        eclevel[0] = 29;
        eclevel[1] = 40;
        eclevel[2] = 107;
        eclevel[3] = 3;
        eclevel[4] = 0;
        eclevel[5] = 49;
        eclevel[6] = 69;
        eclevel[7] = (byte) pECLevel;
        bb.appendBytes(eclevel);

        byte[] commandprint = new byte[8];
        commandprint[0] = 29;
        commandprint[1] = 40;
        commandprint[2] = 107;
        commandprint[3] = 3;
        commandprint[4] = 0;
        commandprint[5] = 49;
        commandprint[6] = 81;
        commandprint[7] = 48;
        bb.appendBytes(commandprint);

        return bb.getBytes();
    }

    // Sends the QR data to the printer, requests the symbol size and stores the reported width and height.
    public final void readSymbolSize(byte[] pCommand, int pCommandLength, int pModuleSize) throws DeviceException {
        int bytesRead = 0;
        ByteBuilder bb = new ByteBuilder();
        // 65535 is the no-reply marker used by both data and ret throughout the poll loop.
        int data = 65535;

        byte[] symbol = new byte[16];
        // At most 63 reply bytes are kept; the last slot is reserved for the sentinel written
        // after each read.
        byte[] response = new byte[64];
        byte[] prefix = {29, 40, 107, 3};
        // Store header with count pCommandLength + 3, built the same way as in buildQrStorage.
        byte[] data0_module = {29, 40, 107, (byte) ((pCommandLength + 3) % 256), (byte) ((pCommandLength + 3) / 256), 49, 80, 48};

        bb.appendBytes(data0_module);

        bb.appendBytes(pCommand);
        byte[] data2 = (new byte[]{0, 49, 67, 0});
        data2[3] = ((byte) pModuleSize);
        byte[] data2_module = data2;

        byte[] data3 = {29, 40, 107, 3};
        byte[] data3_size = data3;

        byte[] data4 = new byte[]{0, 49, 82, 48};
        byte[] data5_suffix = data4;

        // The 16-byte tail is two 8-byte blocks, each joined from two 4-byte halves: bytes 0–7 set
        // the module size (function 67) and bytes 8–15 request the size report (function 82).
        System.arraycopy(prefix, 0, symbol, 0, 4);
        System.arraycopy(data2_module, 0, symbol, 4, 4);
        System.arraycopy(data3_size, 0, symbol, 8, 4);
        System.arraycopy(data5_suffix, 0, symbol, 12, 4);

        bb.appendBytes(symbol);
        byte[] bArr = bb.getBytes();
        // When pCommand holds exactly pCommandLength bytes, this index is the module byte of the
        // first tail block. Example: pCommandLength 10 gives index 25, past 8 header bytes and 10
        // data bytes, at offset 7 of the tail.
        bArr[8 + pCommandLength + 7] = ((byte) pModuleSize);

        try {
            // A port failure while sending becomes code 111 with an empty message.
            port.enqueue(bArr);
        } catch (PortIoException e) {
            throw new DeviceException(111, "");
        }

        // The five-second deadline is checked only after a read returns without a valid reply, so
        // a read that does not return is not interrupted by this check.
        long timeLimit = System.currentTimeMillis() + 5000;

        // Reads until a valid reply is found or 63 bytes have arrived; a full buffer with no valid
        // reply ends the loop and leads to code 111 below.
        while (bytesRead < response.length - 1) {

            byte[] readBuffer = new byte[64];
            try {
                // Asks for at most the space left before the sentinel slot and appends what
                // arrived at offset bytesRead.
                int byteCountTransfered = port.read(readBuffer, response.length - 1 - bytesRead);
                System.arraycopy(readBuffer, 0, response, bytesRead, byteCountTransfered);
                bytesRead = bytesRead + byteCountTransfered;
            } catch (PortIoException e) {
                throw new DeviceException(111, "");
            }

            // Sentinel after the received bytes: 127 is neither NUL nor '0', so a reply whose
            // terminator has not arrived yet fails the checks below and the loop reads again.
            response[bytesRead] = 127;
            int ret = 65535;
            int k = 0;

            // reply header is "76" or "7/"
            for (int dataSize = bytesRead - 1; k < dataSize; ++k) {
                // k stops at bytesRead - 2, so response[k + 1] stays within the received bytes.
                if (((response[k] != 55) || (response[(k + 1)] != 54)) && ((response[k] != 55) || (response[(k + 1)] != 47))) {
                    continue;
                }
                ret = k;
                break;
            }

            if (ret != 65535) {
                // the reply must be terminated by NUL and its last character must be '0'
                for (; (k < bytesRead) && (response[k] != 0); ++k) {
                }

                // Example: '7', '6', '1', '2', ' ', '4', '0', NUL passes because the byte before
                // NUL is '0'; the same reply ending '4', '1', NUL is refused and reading
                // continues.
                if (response[k] != 0) {
                    ret = 65535;
                } else if (response[(k - 1)] != 48) {
                    ret = 65535;
                }

            }

            data = ret;

            if (ret != 65535) {
                break;
            }
            long remaining = System.currentTimeMillis();

            if (timeLimit - remaining < 0) {
                throw new DeviceException(112, "");
            }

        }

        // Reached when the buffer filled without a valid reply.
        if (data == 65535) {
            throw new DeviceException(111, "");
        }

        // The local width shadows the field until the final assignments, so both fields change
        // only after a full parse.
        int width = 0;
        // Skips the two header bytes; digits up to the first non-digit form the width, one
        // separator byte is skipped, and the following digits form the height. Example: '7612 40'
        // gives width 12 and height 40.
        int index = data + 2;

        // The byte casts leave index unchanged because it stays below bytesRead, which is at most
        // 63.
        while ((index < bytesRead)
                && (response[((byte) index)] >= 48) && (57 >= response[((byte) index)])) {
            width = width * 10 + (response[((byte) index)] - 48);
            index++;
        }

        int height = 0;
        index++;
        while ((index < bytesRead) && (response[((byte) index)] >= 48) && (57 >= response[((byte) index)])) {
            height = height * 10 + (response[((byte) index)] - 48);
            index++;
        }
        this.width = width;
        this.height = height;
    }

    /**
     * Emits the module size, then the bar height for p2b 76 only, then the data with p2b in its
     * header, then a print block; every block carries 51 where the other builders use 48 or 49.
     */
    public final byte[] buildExtendedBarcode(String pData, int pSymbology, int pModuleSize, int pBarHeight) throws DeviceException {
        ByteBuilder bb = new ByteBuilder();
        byte[] encoded;
        int p2b = 0;

        if (!extended)
            throw new DeviceException(106);

        switch (pSymbology) {
            case 0x85:
                encoded = encodeNumeric(pData);
                p2b = 72;
                if (encoded.length != 13)
                    throw new DeviceException(106);

            break;

            case 0x86:
                encoded = encodeCode93(pData);
                p2b = 76;
            break;

            case 0x89:
                encoded = encodeNumeric(pData);
                p2b = 73;
                if (encoded.length != 13)
                    throw new DeviceException(106);

            break;

            default:
                throw new DeviceException(106);
        }

        // Checked after encoding, so bad data is reported before a bad module size; both use code
        // 106 with no message.
        if ((pModuleSize < 2) || (pModuleSize > 8))
            throw new DeviceException(106);

        bb.appendBytes(new byte[]{29, 40, 107, 0x03, 0x00, 0x33, 0x43, (byte) pModuleSize});

        if (p2b == 76) {
            // Bar height is validated and sent only for p2b 76 (type 0x86); other types ignore
            // pBarHeight. Sent low byte first: 1000 becomes 232 then 3.
            if ((pBarHeight < 106) || (pBarHeight > 39528))
                throw new DeviceException(106);

            bb.appendBytes(new byte[]{29, 40, 107, 0x04, 0x00, 0x33, 0x47, ((byte) (pBarHeight % 256)), ((byte) (pBarHeight / 256))});
        }
        // Count is encoded.length + 4 because 51, 80, 48 and p2b precede the data. Example: 13
        // digits give 17, sent as 17 then 0.
        byte[] hdr = {29, 40, 107, (byte) ((encoded.length + 4) % 256), (byte) ((encoded.length + 4) / 256), 51, 80, 48, (byte) p2b};
        bb.appendBytes(hdr);
        bb.appendBytes(encoded);
        bb.appendBytes(new byte[]{29, 40, 107, 0x03, 0x00, 0x33, 0x51, 0x30});
        return bb.getBytes();
    }

    /**
     * Returns the bytes of pBarcode unchanged when every byte is '0' to '9'; it sets no length
     * limit, so each caller checks its own. Bytes come from the platform default charset.
     */
    private static byte[] encodeNumeric(String pBarcode) throws DeviceException {
        ByteBuilder bb = new ByteBuilder();
        ByteBuilder dd = new ByteBuilder();

        dd.append(pBarcode.getBytes());
        byte[] data = dd.getBytes();

        for (int i = 0; i < data.length; i++) {
            if ((data[i] < 0x30) || (data[i] > 0x39)) {
                throw new DeviceException(106, "Not all characters in data are supported by symbology");
            }
            bb.append(data[i]);
        }
        return bb.getBytes();
    }

    /**
     * Besides checking characters, counts the A–D and : / . + bytes in specialCharCount, leaving
     * digits, $ and - uncounted. Example: 'A12+B' has length 5 and a count of 3.
     */
    private byte[] encodeCode39Full(String pBarcode) throws DeviceException {
        ByteBuilder bb = new ByteBuilder();
        ByteBuilder dd = new ByteBuilder();

        specialCharCount = 0;
        dd.append(pBarcode.getBytes());
        byte[] data = dd.getBytes();
        for (int i = 0; i < data.length; i++) {
            if ((data[i] >= 0x30) && (data[i] <= 0x39)) {
                bb.append(data[i]);
            } else if ((data[i] >= 0x41) && (data[i] <= 0x44)) {
                bb.append(data[i]);
                specialCharCount += 1;
            } else if ((data[i] == 0x3a) || (data[i] == 0x2f) || (data[i] == 0x2e) || (data[i] == 0x2b)) {
                bb.append(data[i]);
                specialCharCount += 1;
            } else if ((data[i] == 0x24) || (data[i] == 0x2d)) {
                bb.append(data[i]);
            } else {
                throw new DeviceException(106, "Not all characters in data are supported by symbology");
            }
        }

        if (bb.length > 255) {
            throw new DeviceException(106, "Not all characters in data are supported by symbology");
        }

        return bb.getBytes();
    }

    /**
     * Static because it keeps no count; the range 0x2D to 0x39 covers '-', '.', '/' and the
     * digits.
     */
    private static byte[] encodeCode39(String pBarcode) throws DeviceException {
        ByteBuilder bb = new ByteBuilder();
        ByteBuilder dd = new ByteBuilder();

        dd.append(pBarcode.getBytes());
        byte[] data = dd.getBytes();
        for (int i = 0; i < data.length; i++) {
            if ((data[i] >= 0x2D) && (data[i] <= 0x39)) {
                bb.append(data[i]);
            } else if ((data[i] >= 0x41) && (data[i] <= 0x5a)) {
                bb.append(data[i]);
            } else if ((data[i] == 0x20) || (data[i] == 0x24) || (data[i] == 0x25) || (data[i] == 0x2b)) {
                bb.append(data[i]);
            } else {
                throw new DeviceException(106, "Not all characters in data are supported by symbology");
            }
        }

        if (bb.length > 255) {
            throw new DeviceException(106, "Not all characters in data are supported by symbology");
        }

        return bb.getBytes();
    }

    /**
     * Java bytes are signed, so every byte of a non-ASCII character is negative and fails the < 0
     * test.
     */
    private byte[] encodeAscii(String pData) throws DeviceException {

        ByteBuilder bb = new ByteBuilder();
        ByteBuilder dd = new ByteBuilder();

        specialCharCount = 0;
        dd.append(pData.getBytes());
        byte[] data = dd.getBytes();

        for (int i = 0; i < data.length; i++) {
            if ((data[i] < 0x00) || (data[i] > 0x7f)) {
                throw new DeviceException(106, "Not all characters in data are supported by symbology");
            }

            bb.append(data[i]);
            // Counts every byte outside space, $, %, +, -, ., /, the digits and A–Z. Example:
            // 'ab-1' counts 2 ('a' and 'b'); computeSize then gives (20 + 9 * 4 + 20 * 2) * pWidth
            // = 96 * pWidth.
            if ((data[i] >= 0x00) && (data[i] <= 0x1f)) {
                specialCharCount += 1;
            } else if ((data[i] >= 0x21) && (data[i] <= 0x23)) {
                specialCharCount += 1;
            } else if ((data[i] >= 0x26) && (data[i] <= 0x2a)) {
                specialCharCount += 1;
            } else if (data[i] == 0x2c) {
                specialCharCount += 1;
            } else if ((data[i] >= 0x3a) && (data[i] <= 0x40)) {
                specialCharCount += 1;
            } else if ((data[i] >= 0x5b) && (data[i] <= 0x7f)) {
                specialCharCount += 1;
            }
        }

        if (bb.length > 255) {
            throw new DeviceException(106, "Not all characters in data are supported by symbology");
        }

        return bb.getBytes();
    }

    private byte[] encodeCode128(String pData) throws DeviceException {
        // encoding starts at 0, which matches no code set, so until a '{' selector appears the
        // range checks below refuse nothing.
        int encoding = 0;

        ByteBuilder bb = new ByteBuilder();
        ByteBuilder dd = new ByteBuilder();
        int prefixfc = 0;

        dd.append(pData.getBytes());
        byte[] data = dd.getBytes();

        // Fewer than two bytes are refused; a leading '{' must be followed by 'A', 'B' or 'C'.
        if (data.length < 2) {
            throw new DeviceException(106, "Not all characters in data are supported by symbology");
        }

        if ((data[0] == 0x7B) && (data[1] != 0x41) && (data[1] != 0x42) && (data[1] != 0x43)) {
            throw new DeviceException(106, "Not all characters in data are supported by symbology");
        }

        code128SymbolCount = 0;
        for (int i = 0; i < data.length; i++) {
            if ((data[i] < 0x00) || (data[i] > 0x7f)) {
                throw new DeviceException(106, "Not all characters in data are supported by symbology");
            }

            // Every byte, '{' and selectors included, goes to the output unchanged; the loop only
            // validates and counts.
            bb.append(data[i]);

            // prefixfc is 1 right after a '{', so this byte is read as a selector, not as data.
            if (prefixfc != 0) {
                prefixfc = 0;
                // Selecting the set already active is an error, e.g. '{A' followed later by '{A'
                // with no other set chosen between.
                if (data[i] == 0x41) {
                    if (encoding == codeSetA) {
                        throw new DeviceException(106, "Not all characters in data are supported by symbology");
                    }
                    encoding = codeSetA;
                    code128SymbolCount += 1;
                } else if (data[i] == 0x42) {
                    if (encoding == codeSetB) {
                        throw new DeviceException(106, "Not all characters in data are supported by symbology");
                    }
                    encoding = codeSetB;
                    code128SymbolCount += 1;
                } else if (data[i] == 0x43) {
                    if (encoding == codeSetC) {
                        throw new DeviceException(106, "Not all characters in data are supported by symbology");
                    }
                    encoding = codeSetC;
                    code128SymbolCount += 1;
                } else {
                    // 'S' turns A into a one-character B shift and B into a one-character A shift;
                    // in C or with no set chosen it fails.
                    if (data[i] == 0x53) {
                        if (encoding == codeSetA) {
                            encoding = shiftAToB;
                        } else if (encoding == codeSetB) {
                            encoding = shiftBToA;
                        } else {
                            throw new DeviceException(106, "Not all characters in data are supported by symbology");
                        }
                    }

                    // '1' counts in any set; '2' to '4' and 'S' count but are refused in C; a
                    // second '{' is allowed only in set B and is not counted; any other byte after
                    // '{' fails.
                    if (data[i] == 0x31) {
                        code128SymbolCount += 1;
                    } else if ((data[i] >= 0x32) && (data[i] <= 0x34)) {
                        if (encoding == codeSetC) {
                            throw new DeviceException(106, "Not all characters in data are supported by symbology");
                        }
                        code128SymbolCount += 1;
                    } else if (data[i] == 0x53) {
                        if (encoding == codeSetC) {
                            throw new DeviceException(106, "Not all characters in data are supported by symbology");
                        }
                        code128SymbolCount += 1;
                    } else if (data[i] == 0x7b) {
                        if (encoding != codeSetB) {
                            throw new DeviceException(106, "Not all characters in data are supported by symbology");
                        }
                    } else {
                        throw new DeviceException(106, "Not all characters in data are supported by symbology");
                    }
                }
            } else if (data[i] == 0x7B) {
                prefixfc = 1;
            } else {
                // Ranges by state: A and its shift refuse 0x60–0x7F, B and its shift refuse
                // 0x00–0x1F, and C refuses 0x64–0x7F.
                if (((encoding == codeSetA) || (encoding == shiftBToA)) && (data[i] >= 0x60) && (data[i] <= 0x7f)) {
                    throw new DeviceException(106, "Not all characters in data are supported by symbology");
                }
                if (((encoding == codeSetB) || (encoding == shiftAToB)) && (data[i] >= 0x00) && (data[i] <= 0x1f)) {
                    throw new DeviceException(106, "Not all characters in data are supported by symbology");
                }

                if ((encoding == codeSetC) && (data[i] >= 0x64) && (data[i] <= 0x7f)) {
                    throw new DeviceException(106, "Not all characters in data are supported by symbology");
                }

                prefixfc = 0;
                // Example: '{Ba{S', a newline, then 'b' counts B, 'a', S, newline and 'b' for 5;
                // the newline passes because the shift put it in A, after which the state returns
                // to B.
                code128SymbolCount += 1;
                if (encoding == shiftAToB) {
                    encoding = codeSetA;
                } else if (encoding == shiftBToA) {
                    encoding = codeSetB;
                }
            }
        }

        if (bb.length > 255) {
            throw new DeviceException(106, "Not all characters in data are supported by symbology");
        }

        return bb.getBytes();
    }

    /**
     * Same counting as encodeAscii, but it also requires at least two bytes.
     */
    private byte[] encodeCode93(String pData) throws DeviceException {
        ByteBuilder bb = new ByteBuilder();
        ByteBuilder dd = new ByteBuilder();

        specialCharCount = 0;
        dd.append(pData.getBytes());
        byte[] data = dd.getBytes();

        for (int i = 0; i < data.length; i++) {
            if ((data[i] < 0x00) || (data[i] > 0x7f)) {
                throw new DeviceException(106, "Not all characters in data are supported by symbology");
            }

            bb.append(data[i]);
            if ((data[i] >= 0x00) && (data[i] <= 0x1f)) {
                specialCharCount += 1;
            } else if ((data[i] >= 0x21) && (data[i] <= 0x23)) {
                specialCharCount += 1;
            } else if ((data[i] >= 0x26) && (data[i] <= 0x2a)) {
                specialCharCount += 1;
            } else if (data[i] == 0x2c) {
                specialCharCount += 1;
            } else if ((data[i] >= 0x3a) && (data[i] <= 0x40)) {
                specialCharCount += 1;
            } else if ((data[i] >= 0x5b) && (data[i] <= 0x7f)) {
                specialCharCount += 1;
            }
        }

        if ((bb.length < 2) || (bb.length > 255)) {
            throw new DeviceException(106, "Not all characters in data are supported by symbology");
        }

        return bb.getBytes();
    }

    /**
     * Sets the width field from the symbology, the module width pWidth and the data length, using
     * counts left by the encoders; types not listed, such as the extended ones, leave width as it
     * was.
     */
    private int computeSize(int pSymbology, int pWidth, int pDataLenght) {
        int sf = 0;
        int len;

        switch (pSymbology) {
            case 0x65:
                // These widths depend on type, not data: 0x65 and 0x68 give 96 * pWidth (288 at
                // width 3), 0x66 gives 54 * pWidth and 0x67 gives 68 * pWidth.
                width = (48 * pWidth * 2);
                break;

            case 0x66:
                width = (27 * pWidth * 2);
                break;

            case 0x67:
                width = (34 * pWidth * 2);
                break;

            case 0x68:
                width = (48 * pWidth * 2);
                break;

            case 0x6a:
                // Nine units per data byte plus one extra: 10 digits at width 2 give 9 * 11 * 2 =
                // 198.
                width = (9 * (pDataLenght + 1) * pWidth);
                break;

            case 0x6b:
                for (len = 1; len < 9 && len < codabarSpecialWidths.length && len < codabarDigitWidths.length; len++) {
                    if (codabarSpecialWidths[len] * specialCharCount + codabarDigitWidths[len] * (pDataLenght - specialCharCount) <= pWidth) {
                        continue;
                    }
                    break;
                }
                sf = len + 3;
                // 12 * specialCharCount + 12 * (n - specialCharCount) reduces to 12 * n: 10
                // characters at width 3 give 360.
                width = ((12 * specialCharCount + 12 * (pDataLenght - specialCharCount)) * pWidth);
                break;

            case 0x6c:
                // Adds two characters to the data length: 5 characters at width 2 give 15 * 7 * 2
                // = 210.
                width = ((15 * (pDataLenght + 2)) * pWidth);
                break;

            case 0x6d:
                width = ((20 + 9 * (pDataLenght - specialCharCount + 2) + 20 * specialCharCount) * pWidth);
                break;

            case 0x6e:
            case 123:
                // 24 plus 12 per counted symbol; the 5-symbol example in encodeCode128 gives (24 +
                // 60) * pWidth = 84 * pWidth.
                width = ((24 + 12 * code128SymbolCount) * pWidth);
                break;
        }

        return sf;
    }

    /**
     * Holds whichever of buildBarcode or readSymbolSize set width last, or 0 before either has
     * run.
     */
    public final int getWidth() {
        return width;
    }

    /**
     * Only readSymbolSize sets the height, so this is 0 until it succeeds.
     */
    public final int getHeight() {
        return height;
    }
}
