/*
 * Implements CommandSet by returning ready-to-send ESC/POS byte sequences, one method per printer
 * setting, with no state kept between calls. A numeric argument is either placed directly as a
 * byte, split into low and high bytes, or appended as decimal text through a String round trip.
 * Several builders check their ranges with checkRange before building and throw DeviceException
 * 7001 on failure. The image builders take 1-bit rows padded to a multiple of 4 bytes. Commands
 * that this set has no sequence for return null.
 */
package com.norvazo.csjposlib.barcode;

import com.norvazo.csjposlib.error.DeviceException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public final class EscPosCommands2 implements CommandSet {
    @Override
    public final byte[] buildCutTextCommand(int cut) throws DeviceException {
        String cutCommand = new String(new byte[]{29, 86});
        if (cut == 0) {
            cut = 100;
        }
        if (cut > 0 && cut < 100) {
            cutCommand = new StringBuilder(String.valueOf(cutCommand)).append("1").toString();
        } else if (cut == 100) {
            cutCommand = new StringBuilder(String.valueOf(cutCommand)).append("0").toString();
        } else {
            throw new DeviceException(7001, "Cut value specified is incorrect\nValid values 1% to 100%");
        }
        return cutCommand.getBytes();
    }

    @Override
    public final byte[] buildCutCommand(int cut) throws DeviceException {
        int param;
        if (cut == 0 || cut == 100) {
            param = 'A';
        } else if (cut > 0 && cut < 100) {
            param = 'B';
        } else {
            throw new DeviceException(7001, "Cut value specified is incorrect\nValid values 1% to 100%");
        }
        return new byte[]{29, 86, (byte) param, 0};
    }

    @Override
    public final byte[] buildRasterImage(byte[] b, int width, int height) throws DeviceException {
        // Width is limited to 8184 dots and height to 2303; a larger image throws 206.
        if (width <= 8184 && height <= 2303) {
            // The row size is the width rounded up to 32 dots, given in bytes and split into low
            // and high parts. Width 100 gives 4 words of 4 bytes, so t1 = 16 and t2 = 0. Height
            // 300 gives h1 = 44 and h2 = 1.
            int t1 = (((width + 31) / 32) << 2) % 256;
            int t2 = (((width + 31) / 32) << 2) / 256;
            int h1 = height % 256;
            int h2 = height / 256;
            byte[] ESC_IMG_DEF = new byte[]{(byte) 29, (byte) 118, (byte) 48, (byte) 0, (byte) t1, (byte) t2, (byte) h1, (byte) h2};
            byte[] buffer = new byte[(ESC_IMG_DEF.length + b.length)];
            // The eight header bytes are copied first, and all of b follows unchanged.
            int index = 0;
            for (byte b2 : ESC_IMG_DEF) {
                buffer[index] = b2;
                index++;
            }
            int i = 0;
            while (i < b.length) {
                buffer[index] = b[i];
                i++;
                index++;
            }
            return buffer;
        }
        throw new DeviceException(206, "Bitmap size is too big.", (byte) 0);
    }

    @Override
    public final byte[] buildBitImage(byte[] b, int imageWidth, int imageHeight) throws DeviceException {
        // Each 24-row slice gets a 5-byte start sequence and a 3-byte end sequence, which is why
        // every slice adds 8 bytes to the total.
        List<byte[]> data = toBitRows(b, imageWidth, imageHeight);
        int totalBytes = 0;
        int index = 0;
        for (int i = 0; i < data.size(); i++) {
            totalBytes += ((byte[]) data.get(i)).length + 8;
        }
        byte[] buffer = new byte[totalBytes];
        for (int j = 0; j < data.size(); j++) {
            byte[] line = (byte[]) data.get(j);
            // The dot count is line.length / 3, the number of columns. A 100-wide image gives a
            // 300-byte line and the count bytes 100, 0.
            byte[] startSequence = new byte[]{(byte) 27, (byte) 42, (byte) 33, (byte) ((line.length / 3) % 256), (byte) ((line.length / 3) / 256)};
            byte[] endSequence = new byte[]{(byte) 27, (byte) 74, (byte) 0};
            int i2 = 0;
            while (i2 < startSequence.length) {
                buffer[index] = startSequence[i2];
                i2++;
                index++;
            }
            int i = 0;
            while (i < line.length) {
                buffer[index] = line[i];
                i++;
                index++;
            }
            i2 = 0;
            while (i2 < endSequence.length) {
                buffer[index] = endSequence[i2];
                i2++;
                index++;
            }
        }
        return buffer;
    }

    // Packs the 1-bit raster into slices of 24 vertical dots, 3 bytes per column
    private static List<byte[]> toBitRows(byte[] b, int imageWidth, int imageHeight) throws DeviceException {
        // Source rows are padded to 32 bits, as in buildRasterImage, so a 100-dot row takes 16
        // bytes.
        int rowBytes = ((imageWidth + 31) / 32) << 2;
        int lineWidth = imageWidth;
        int mask = 128;
        List<byte[]> dataList = new ArrayList<>();
        try {
            // An output line holds at most 1023 columns. In a wider image, the later columns fail
            // the index check below and are dropped.
            if (imageWidth > 1023) {
                lineWidth = 1023;
            }
            int lineByteSize = lineWidth * 3;
            int row = 0;
            while (row < imageHeight) {
                byte[] line = new byte[lineByteSize];
                for (int column = 0; column < imageWidth; column++) {
                    int offsetY = row;
                    // mask picks this column's bit within its source byte. It starts at the high
                    // bit on every eighth column and is halved after each column.
                    if (column % 8 == 0) {
                        mask = 128;
                    }
                    // Each of the 3 bytes collects 8 rows, with the top row in the highest bit.
                    // Rows past imageHeight or past the end of b add nothing. A 50-row image
                    // therefore gives slices starting at rows 0, 24 and 48, and the last slice
                    // holds only 2 real rows.
                    for (int z = 0; z < 3; z++) {
                        int bits = 0;
                        int pos = 7;
                        while (pos >= 0) {
                            int byteIndex = rowBytes * offsetY + column / 8;
                            if (offsetY < imageHeight && byteIndex < b.length) {
                                int bit;
                                if ((b[byteIndex] & 255 & mask) == 0) {
                                    bit = 0;
                                } else {
                                    bit = 1;
                                }
                                bits += bit << pos;
                            }
                            pos--;
                            offsetY++;
                        }
                        if ((column * 3) + z < lineByteSize) {
                            line[(column * 3) + z] = (byte) bits;
                        }
                    }
                    mask /= 2;
                }
                dataList.add(line);
                row += 24;
            }
            return dataList;
        } catch (Exception e) {
            throw new DeviceException(106);
        }
    }

    @Override
    public final byte[] buildFeedLines(int value) throws DeviceException {
        // Accepts 0 to 255 lines; any other value throws 7001 before any bytes are built.
        checkRange(value, 255, "Line feed value");
        return new byte[]{(byte) 27, (byte) 100, (byte) value};
    }

    @Override
    public final byte[] buildFeedDots(int value) {
        // There is no range check here. The cast keeps only the low 8 bits, so 256 is sent as 0.
        return new byte[]{(byte) 27, (byte) 74, (byte) value};
    }

    @Override
    public final byte[] buildFontSelect(int value) throws DeviceException {
        // Only value % 48 is checked, so 0 to 2 and 48 to 50 pass, but the unreduced value is what
        // gets sent. A negative value throws, because its remainder is negative.
        checkRange(value % 48, 2, "Font type face values");
        return new byte[]{(byte) 27, (byte) 77, (byte) value};
    }

    @Override
    public final byte[] buildDoubleStrikeOn() {
        return new byte[]{(byte) 27, (byte) 71, (byte) 1};
    }

    @Override
    public final byte[] buildDoubleStrikeOff() {
        return new byte[]{(byte) 27, (byte) 71, (byte) 0};
    }

    @Override
    public final byte[] buildUnderlineOff() throws DeviceException {
        return buildUnderline(0);
    }

    @Override
    public final byte[] buildUnderline(int value) throws DeviceException {
        // The thickness, taken modulo 48, is appended as decimal text, so 1 or 49 becomes the character '1'. The same text
        // follows both two-byte prefixes, which gives six bytes for values 0 to 2.
        checkRange(value % 48, 2, "Underline thickness");
        byte[] lineNARROW = new byte[]{(byte) 27, (byte) 45};
        byte[] kanjiLine = new byte[]{(byte) 28, (byte) 45};
        return new StringBuilder(String.valueOf(new StringBuilder(String.valueOf(new String(lineNARROW))).append(value % 48).toString())).append(new StringBuilder(String.valueOf(new String(kanjiLine))).append(value % 48).toString()).toString().getBytes();
    }

    @Override
    public final byte[] unsupportedStyleOn() {
        // This set has no sequence for the command, so null is returned.
        return null;
    }

    @Override
    public final byte[] unsupportedStyleOff() {
        return null;
    }

    @Override
    public final byte[] buildInvertOn() {
        return new byte[]{(byte) 29, (byte) 66, (byte) 1};
    }

    @Override
    public final byte[] buildInvertOff() {
        return new byte[]{(byte) 29, (byte) 66, (byte) 0};
    }

    @Override
    public final byte[] buildDoubleSize(int w, int h) {
        byte[] escCharSize = new byte[]{(byte) 29, (byte) 33, (byte) 0};
        // Only a factor of exactly 2 sets a flag: 0x10 for width and 0x01 for height. w = 2 and h
        // = 2 give 17; any other values leave the byte at 0.
        if (w == 2) {
            escCharSize[2] = (byte) (escCharSize[2] | 16);
        }
        if (h == 2) {
            escCharSize[2] = (byte) (escCharSize[2] | 1);
        }
        return new String(escCharSize).getBytes();
    }

    @Override
    public final byte[] buildCharacterScale(int hScale, int vScale) throws DeviceException {
        // Scales arrive counting from 1 and are stored counting from 0, with 0 also staying 0, so
        // 9 becomes 8 and fails the range check. The horizontal value then fills the high nibble:
        // hScale 2 and vScale 3 give 0x12, which is 18.
        if (vScale > 0) {
            vScale--;
        }
        if (hScale > 0) {
            hScale--;
        }
        checkRange(hScale, 7, "Horizontal Scale");
        checkRange(vScale, 7, "Vertical Scale");
        byte scale = new Integer(new Integer(hScale << 4).byteValue() | new Integer(vScale).byteValue()).byteValue();
        if (scale >= 0 && scale <= 255) {
            return new String(new byte[]{(byte) 29, (byte) 33, scale}).getBytes();
        }
        throw new DeviceException(7001, "Invalid scale value assigned");
    }

    @Override
    public final byte[] buildRotationMode(int value) {
        byte[] horEsc = new byte[]{(byte) 27, (byte) 123};
        byte[] vertEsc = new byte[]{(byte) 27, (byte) 86};
        // Each supported code emits both prefixes, each followed by a digit character. Code 1
        // gives 0,0; 257 gives 0,1; 258 gives 1,1; and 259 gives 1,0. Any other code returns null.
        switch (value) {
            case 1:
                return new String(new StringBuilder(String.valueOf(new String(horEsc))).append(0).append(new String(vertEsc)).append(0).toString()).getBytes();
            case 257:
                return new String(new StringBuilder(String.valueOf(new String(horEsc))).append(0).append(new String(vertEsc)).append(1).toString()).getBytes();
            case 258:
                return new String(new StringBuilder(String.valueOf(new String(horEsc))).append(1).append(new String(vertEsc)).append(1).toString()).getBytes();
            case 259:
                return new String(new StringBuilder(String.valueOf(new String(horEsc))).append(1).append(new String(vertEsc)).append(0).toString()).getBytes();
            default:
                return null;
        }
    }

    @Override
    public final byte[] buildAlignLeft() {
        return buildAlignment(0);
    }

    @Override
    public final byte[] buildAlignRight() {
        return buildAlignment(2);
    }

    @Override
    public final byte[] buildAlignCenter() {
        return buildAlignment(1);
    }

    private static byte[] buildAlignment(int value) {
        // The alignment number is appended as a digit character, so the three callers above send
        // '0' for left, '1' for center and '2' for right.
        return new String(new StringBuilder(String.valueOf(new String(new byte[]{(byte) 27, (byte) 97}))).append(value).toString()).getBytes();
    }

    @Override
    public final byte[] buildMotionUnits(int horizontal, int vertical) {
        // Both values are cast straight to bytes, so only their low 8 bits are sent, as in
        // buildFeedDots.
        return new byte[]{(byte) 29, (byte) 80, (byte) horizontal, (byte) vertical};
    }

    @Override
    public final byte[] buildLineSpacing(int value) {
        return new byte[]{(byte) 27, (byte) 51, (byte) value};
    }

    @Override
    public final byte[] buildCodePage(int value) {
        return new byte[]{(byte) 28, (byte) 67, (byte) value};
    }

    @Override
    public final byte[] unsupportedFontCommand() {
        return null;
    }

    private static void checkRange(int value, int maxlen, String msg) throws DeviceException {
        // The range is inclusive at both ends. On failure, the 7001 message names the setting and
        // gives maxlen as the upper bound.
        if (value >= 0 && value <= maxlen) {
            return;
        }
        throw new DeviceException(7001, new StringBuilder(String.valueOf(msg)).append(" value specified is incorrect\nValid values 0<=n<=").append(maxlen).toString());
    }

    @Override
    public final byte[] buildCharacterSpacing(int value) throws DeviceException {
        checkRange(value, 255, "Right Spacing");
        return new byte[]{(byte) 27, (byte) 32, (byte) value};
    }

    @Override
    public final byte[] buildSymbolSize(int value, int typeIndex) {
        byte[] v = null;
        // typeIndex 1 uses a 4-byte form that sends value as a raw byte. Every other index uses
        // the longer form below.
        if (typeIndex == 1) {
            return new byte[]{(byte) 28, (byte) 112, (byte) value, (byte) 0};
        }
        try {
            // The value is sent as two ASCII digits, so 5 becomes '0','5'. For 100 or more only
            // the first two digits are sent, so 123 sends '1','2'.
            v = String.format("%02d", new Object[]{Integer.valueOf(value)}).getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
        }
        return new byte[]{(byte) 29, (byte) 40, (byte) 76, (byte) 6, (byte) 0, (byte) 48, (byte) 69, v[0], v[1], (byte) 1, (byte) 1};
    }

    @Override
    public final byte[] getUpsideDownOn() {
        return new byte[]{(byte) 27, (byte) 123, (byte) 1};
    }

    @Override
    public final byte[] getUpsideDownOff() {
        return new byte[]{(byte) 27, (byte) 123, (byte) 0};
    }

    @Override
    public final byte[] unsupportedStatusCommand() {
        return null;
    }

    @Override
    public final byte[] buildAutoStatusEnable() {
        return new byte[]{(byte) 29, (byte) 97, (byte) 15};
    }

    @Override
    public final byte[] buildLeftMargin(int value) {
        // The margin is split into low and high bytes, so 300 gives 44 and 1.
        return new byte[]{(byte) 29, (byte) 76, (byte) (value % 256), (byte) (value / 256)};
    }

    @Override
    public final byte[] buildZeroFeed() {
        // Reuses buildFeedDots with 0, which gives a feed of zero dots.
        return buildFeedDots(0);
    }
}
