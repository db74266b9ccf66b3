package com.norvazo.csjposlib.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.norvazo.csjposlib.error.DeviceException;
import com.norvazo.csjposlib.discovery.PrinterSearcher;
import com.norvazo.csjposlib.discovery.PrinterInfo;
import com.norvazo.csjposlib.graphics.LocalFontText;
import com.norvazo.sdk.CitizenPrinterInfo;

import java.nio.charset.Charset;
import java.util.SortedMap;

/**
 * The main class of the library. This class is controlled from the outside.
 */
public class CsjPosPrinter {

    ///////////////////////////////////////////////////////
    // Constant values
    ///////////////////////////////////////////////////////
    private static int versionCode = 210;
    private static String versionName = "2.10";
    private static SortedMap<String, Charset> charsetMap = Charset.availableCharsets();
    private static int defaultPort = 9100;

    private int networkTimeout;
    private int serialTimeout;
    private int usbTimeout;

    private static int minTimeout = 1000;

    ///////////////////////////////////////////////////////
    // Variables
    ///////////////////////////////////////////////////////
    private String encoding;
    private BaseDevice printer;
    private Context context;
    private String lastError;
    private int printCompletedTimeout;
    private String modelName;

    ///////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////
    /**
     * Default constructor
     */
    public CsjPosPrinter() {
        encoding = "";
        context = null;
        lastError = "";
        printCompletedTimeout = 0;
        modelName = "";

        // Timeout setting
        networkTimeout = 4000;
        serialTimeout = 8000;
        usbTimeout = 8000;
    }

    ////////////////////////////////////////////////////////////////
    // Library Management Methods
    ///////////////////////////////////////////////////////////////
    /**
     * Return the version code.
     */
    public int getVersionCode() {
        return versionCode;
    }

    /**
     * Return the version name.
     */
    public String getVersionName() {
        return versionName;
    }

    /**
     * Return the error message of the last connection attempt and clear it.
     */
    public String getLastError() {
        String ret = lastError;
        lastError = "";
        return ret;
    }

    ///////////////////////////////////////////////////////////////
    // Printer control method
    ///////////////////////////////////////////////////////////////
    /**
     * Connect to the printer.
     *
     * @param interfaceType - 0: LAN, 1: Bluetooth (non-secure), 2: Bluetooth (secure), 3: USB
     * @param deviceName - IP address for LAN, Bluetooth address for Bluetooth.
     * @return Return 0 on success, other values on failure.
     */
    public int connectLib(int interfaceType, String deviceName) {
        return this.connectLib(interfaceType, deviceName, defaultPort);
    }

    /**
     * Connect to the printer.
     *
     * @param interfaceType - 0: LAN, 1: Bluetooth (non-secure), 2: Bluetooth (secure), 3: USB
     * @param deviceName - IP address for LAN, Bluetooth address for Bluetooth.
     * @param portNumber - Port number, when connecting to the LAN.
     * @return Return 0 on success, other values on failure.
     */
    public int connectLib(int interfaceType, String deviceName, int portNumber) {
        int timeout = 8000;
        switch (interfaceType) {
            case 0:     // LAN
                timeout = this.networkTimeout;
                break;

            case 1:     // Non-secure connection
            case 2:     // Secure connection
                timeout = this.serialTimeout;
                break;

            case 3:     // USB
                timeout = this.usbTimeout;
                break;

            default:
                break;
        }

        return this.connectLib(interfaceType, deviceName, portNumber, timeout);
    }

    /**
     * Connect to the printer.
     *
     * @param interfaceType - 0: LAN, 1: Bluetooth (non-secure), 2: Bluetooth (secure), 3: USB
     * @param deviceName - IP address for LAN, Bluetooth address for Bluetooth.
     * @param portNumber - Port number, when connecting to the LAN.
     * @param timeoutMillis - Timeout duration in milliseconds (USB uses its own timeout)
     * @return Return 0 on success, other values on failure.
     */
    public int connectLib(int interfaceType, String deviceName, int portNumber, int timeoutMillis) {
        int ret = 0;

        lastError = "";
        ConnectionBuilder builder = null;

        try {
            // If you're already connected, you need to disconnect first
            if (printer != null) {
                return 1001;
            }

            // Builder for a library connection
            builder = new ConnectionBuilder((byte) 1);

            if (timeoutMillis < minTimeout) timeoutMillis = minTimeout;
            // Connection process
            try {
                switch (interfaceType) {
                    case 0:     // LAN
                        ret = builder.connectNetwork(deviceName, portNumber, timeoutMillis);
                        break;

                    case 1:     // Non-secure connection
                        ret = builder.connectBluetooth(deviceName, false, timeoutMillis);
                        break;

                    case 2:     // Secure connection
                        ret = builder.connectBluetooth(deviceName, true, timeoutMillis);
                        break;

                    case 3:     // USB
                        ret = builder.connectUsb(context, null, this.usbTimeout);
                        break;

                    default:
                        ret = 1101;
                        break;
                }
            } catch (DeviceException e) {
                if (e.getSubCode() == 60001) ret = 1004;
                else if (e.getSubCode() == 60003) ret = 1005;
                else ret = 1003;
                Log.e("CSJPOSLib", e.getMessage() + " (" + e.getErrorCode() + "," + e.getSubCode() + ")");
                lastError = e.getMessage();
            }

            if (ret == 0) {
                modelName = builder.modelName;

                if (builder.modelFamily == 2) {
                    printer = new CitizenPrinter(encoding, builder);
                } else {
                    printer = new CitizenPrinter2(encoding, builder);
                }

                try {
                    printer.initPrinter();
                    printer.finishInit();
                    printer.setPrintCompletedTimeout(printCompletedTimeout);
                } catch (DeviceException e) {
                    ret = 1003;
                    disconnectLib();
                }
            }
        } catch (Exception e) {
            ret = 1104;
            Log.e("CSJPOSLib", e.toString());
            lastError = e.toString();
            disconnectLib();
            if (printer == null && builder != null && builder.link != null) {
                // the printer object could not be built: release the port opened for it
                builder.link.release((byte) 1);
            }
        }

        return ret;
    }

    /**
     * Connect to the printer. (USB Only)
     *
     * @param interfaceType - 3: USB
     * @param usbDevice - USB device
     * @return Return 0 on success, other values on failure.
     */
    public int connectLib(int interfaceType, UsbDevice usbDevice) {
        int ret = 0;

        lastError = "";
        ConnectionBuilder builder = null;

        try {
            // If you're already connected, you need to disconnect first
            if (printer != null) {
                return 1001;
            }

            // Builder for a library connection
            builder = new ConnectionBuilder((byte) 1);

            // Connection process
            try {
                switch (interfaceType) {
                    case 3:     // USB
                        ret = builder.connectUsb(context, usbDevice, this.usbTimeout);
                        break;

                    default:
                        ret = 1101;
                        break;
                }
            } catch (DeviceException e) {
                if (e.getSubCode() == 60001) ret = 1004;
                else if (e.getSubCode() == 60003) ret = 1005;
                else ret = 1003;
                Log.e("CSJPOSLib", e.getMessage() + " (" + e.getErrorCode() + "," + e.getSubCode() + ")");
                lastError = e.getMessage();
            }

            if (ret == 0) {
                modelName = builder.modelName;

                if (builder.modelFamily == 2) {
                    printer = new CitizenPrinter(encoding, builder);
                } else {
                    printer = new CitizenPrinter2(encoding, builder);
                }

                try {
                    printer.initPrinter();
                    printer.finishInit();
                    printer.setPrintCompletedTimeout(printCompletedTimeout);
                } catch (DeviceException e) {
                    ret = 1003;
                    disconnectLib();
                }
            }
        } catch (Exception e) {
            ret = 1104;
            Log.e("CSJPOSLib", e.toString());
            lastError = e.toString();
            disconnectLib();
            if (printer == null && builder != null && builder.link != null) {
                // the printer object could not be built: release the port opened for it
                builder.link.release((byte) 1);
            }
        }

        return ret;
    }

    /**
     * Disconnect from the printer.
     *
     * @return Return 0 on success, other values on failure.
     */
    public int disconnectLib() {
        int ret;

        try {
            if (printer != null) {
                ret = printer.disconnect();
            }
            else {
                ret = 1002;
            }

            if (ret == 0) {
                printer = null;
                modelName = "";
            }
        } catch (Exception e) {
            ret = 1002;
            Log.e("CSJPOSLib", e.toString());
        }

        return ret;
    }

    /**
     * Print the text, as is.
     *
     * @param printLine - String to print
     * @return Return 0 on success, other values on failure.
     */
    public int printNormal(String printLine) {
        int ret = 0;

        try {
            if (printer != null) {
                printer.printNormal(printLine);
            }
            else {
                ret = 1002;
            }
        }
         catch (DeviceException e) {
            ret = mapErrorCode(e.getErrorCode(), e.getSubCode());
        }
        catch (Exception e) {
            ret = 1104;
        }

        return ret;
    }

    /**
     * Print a string.
     *
     * @param printLine - String to print
     * @param printType - Print method
     * @param wsnum - Print unit
     * @param sp - Line spacing
     * @return Return 0 on success, other values on failure.
     */
    public int printText(String printLine, int printType, int wsnum, int sp) {
        int ret;

        try {
            if (printer != null) {
                ret = printer.printText(printLine, printType, wsnum, sp);
            }
            else {
                ret = 1002;
            }
        } catch (DeviceException e) {
            ret = mapErrorCode(e.getErrorCode(), e.getSubCode());
        } catch (Exception e) {
            ret = 1104;
        }

        return ret;
    }

    /**
     * Print a string padded with a placeholder character.
     *
     * @param printLine - String to print
     * @param printType - Print method
     * @param wsnum - Print unit
     * @param sp - Line spacing
     * @param padChar - Placeholder character
     * @return Return 0 on success, other values on failure.
     */
    public int printPaddingText(String printLine, int printType, int wsnum, int sp, int padChar) {
        int ret;

        try {
            if (printer != null) {
                ret = printer.printPaddingText(printLine, printType, wsnum, sp, padChar);
            }
            else {
                ret = 1002;
            }
        } catch (DeviceException e) {
            ret = mapErrorCode(e.getErrorCode(), e.getSubCode());
        } catch (Exception e) {
            ret = 1104;
        }

        return ret;
    }

    /**
     * Renders the text with the given typeface and style into an image and prints it.
     *
     * @param printLine - String to print (lines separated by "\n")
     * @param alignment - 0: left, 1: center, 2: right
     * @param typeFace - Typeface, or null for the default
     * @param pointSize - Size in points (1pt = 1/72 inch)
     * @param fontType - Font style flags: 0 plain, 8 bold, 16 reverse, 128 underline, 256 italic, 512 strikeout
     * @param xMulti - Horizontal expansion in percent (1 to 1000)
     * @param yMulti - Vertical expansion in percent (1 to 1000)
     * @return Return 0 on success, other values on failure.
     */
    public int printTextLocalFont(String printLine, int alignment, Typeface typeFace, int pointSize,
                                  int fontType, int xMulti, int yMulti) {
        int ret;

        try {
            if (printer != null) {
                // Input check
                if (printLine == null || printLine.length() <= 0) {
                    ret = 1101;
                }
                else if ((alignment != 0 &&
                    1 != alignment &&
                    2 != alignment)) {
                    ret = 1101;
                }
                else if (pointSize < 0) {
                    ret = 1101;
                }
                else if( !(fontType == 0 ||
                    (fontType & 8) == 8 ||
                    (fontType & 0x10) == 0x10 ||
                    (fontType & 0x80) == 0x80 ||
                    (fontType & 0x100) == 0x100 ||
                    (fontType & 0x200) == 0x200) ) {
                    ret = 1101;
                }
                else if (xMulti <= 0 || 1000 < xMulti) {
                    ret = 1101;
                }
                else if (yMulti <= 0 || 1000 < yMulti) {
                    ret = 1101;
                }
                else {

                    // Initialization
                    LocalFontText font = new LocalFontText();

                    // Parameter setting
                    font.alignment = alignment;
                    font.pointSize = pointSize;
                    font.typeface = typeFace;
                    font.fontType = fontType;
                    font.xMulti = xMulti;
                    font.yMulti = yMulti;
                    font.lineSpacing = printer.getRecLineSpacing();

                    // Text rendering
                    int backColor = -1;
                    int textColor = -16777216;
                    boolean bold = (font.fontType & 8) != 0;
                    boolean reverse = (font.fontType & 0x10) != 0;
                    boolean underline = (font.fontType & 0x80) != 0;
                    boolean italic = (font.fontType & 0x100) != 0;
                    boolean strikeout = (font.fontType & 0x200) != 0;

                    if (printLine != null && printLine.length() != 0) {
                        // Point size to pixels, scaled by the vertical expansion
                        float textSize = (float) font.pointSize * font.dpi / 72.0F * (font.yMulti / 100.0F);
                        float scaleX = (float) font.xMulti / font.yMulti;
                        if (reverse) {
                            backColor = -16777216;
                            textColor = -1;
                        }

                        TextPaint textPaint = new TextPaint(65);
                        textPaint.setStyle(Paint.Style.FILL);
                        textPaint.setColor(textColor);
                        textPaint.setTextScaleX(scaleX);
                        if (font.typeface != null) {
                            textPaint.setTypeface(font.typeface);
                        }
                        textPaint.setFakeBoldText(bold);
                        textPaint.setUnderlineText(underline);
                        if (italic) {
                            textPaint.setTextSkewX(-0.25F);
                        } else {
                            textPaint.setTextSkewX(0.0F);
                        }
                        textPaint.setStrikeThruText(strikeout);
                        textPaint.setTextSize(textSize);

                        String[] lines = printLine.split("\n", 0);
                        if (lines.length == 0) {
                            // Only line breaks: print blank lines
                            backColor = -1;
                            lines = new String[printLine.length()];
                            for (int n = 0; n < lines.length; n++) {
                                lines[n] = " ";
                            }
                        }

                        // Measure the image size
                        float maxWidth = 0.0F;
                        float totalHeight = 0.0F;
                        for (String line : lines) {
                            float lineWidth = textPaint.measureText(line);
                            if (italic && line.length() > 0) {
                                // Room for the slanted last character
                                lineWidth += textPaint.measureText(line.substring(line.length() - 1)) * 0.25F
                                        * font.yMulti / font.xMulti;
                            }
                            float lineHeight = new StaticLayout(line, textPaint, (int) Math.ceil(lineWidth),
                                    Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false).getHeight();
                            if (lineHeight < font.lineSpacing) {
                                lineHeight = font.lineSpacing;
                            }
                            totalHeight += lineHeight;
                            if (maxWidth < lineWidth) {
                                maxWidth = lineWidth;
                            }
                        }

                        // Draw the lines
                        font.bitmap = Bitmap.createBitmap((int) Math.ceil(maxWidth), (int) Math.ceil(totalHeight),
                                Bitmap.Config.RGB_565);
                        Canvas canvas = new Canvas(font.bitmap);
                        Paint backPaint = new Paint(65);
                        backPaint.setStyle(Paint.Style.FILL);
                        backPaint.setColor(-1);
                        canvas.drawPaint(backPaint);
                        backPaint.setColor(backColor);

                        float y = 0.0F;
                        float x = 0.0F;
                        for (String line : lines) {
                            float lineWidth = textPaint.measureText(line);
                            float slant;
                            if (italic && line.length() > 0) {
                                slant = textPaint.measureText(line.substring(line.length() - 1)) * 0.25F
                                        * font.yMulti / font.xMulti;
                                lineWidth += slant;
                            } else {
                                slant = 0.0F;
                            }
                            StaticLayout layout = new StaticLayout(line, textPaint, (int) Math.ceil(lineWidth),
                                    Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
                            float lineHeight = layout.getHeight();
                            switch (font.alignment) {
                                case 1:
                                    x = (maxWidth - lineWidth) / 2.0F;
                                    break;
                                case 2:
                                    x = maxWidth - lineWidth;
                                    break;
                                default:
                                    break;
                            }
                            if (!line.equals("\r")) {
                                canvas.translate(x, y);
                                canvas.drawRect(0.0F, 0.0F, lineWidth, lineHeight, backPaint);
                                layout.draw(canvas);
                                canvas.translate(-x, -y);
                            }
                            if (lineHeight < font.lineSpacing) {
                                lineHeight = font.lineSpacing;
                            }
                            y += lineHeight;
                        }
                        canvas.save();
                        canvas.restore();
                        ret = 0;
                    } else {
                        font.bitmap = null;
                        ret = 1101;
                    }
                    if (ret != 0) {
                        return ret;
                    }

                    // Print the rendered image
                    int wsNum = mapDensity(alignment);
                    if (wsNum != 1101) {
                        printer.printBitmap(font.bitmap, -11, wsNum, 1, true);
                    }
                    else {
                        ret = 1101;
                    }
                }
            }
            else {
                ret = 1002;
            }
        } catch (DeviceException e) {
            ret = mapErrorCode(e.getErrorCode(), e.getSubCode());
        } catch (Exception e) {
            ret = 1104;
        }

        return ret;
    }

    /**
     * Print an image file with automatic width.
     *
     * @param path - File path
     * @param density - 0: single, 1: double, 2: printer width, or a value of 0 or more
     * @return Return 0 on success, other values on failure.
     */
    public int printBitmapLib(String path, int density) {
        return this.printBitmapLib(path, -11, density, 0);
    }

    /**
     * Print an image file.
     *
     * @param path - File path
     * @param width - Width in dots, or -11 for automatic
     * @param density - 0: single, 1: double, 2: printer width, or a value of 0 or more
     * @return Return 0 on success, other values on failure.
     */
    public int printBitmapLib(String path, int width, int density) {
        return this.printBitmapLib(path,width,density,0);
    }

    /**
     * Print an image file.
     *
     * @param path - File path
     * @param width - Width in dots, or -11 for automatic
     * @param density - 0: single, 1: double, 2: printer width, or a value of 0 or more
     * @param option - Color flags (1, 2, 8, 0x100) combined with 0x20 in the upper nibble to turn dithering off
     * @return Return 0 on success, other values on failure.
     */
    public int printBitmapLib(String path, int width, int density, int option) {
        int ret = 0;

        try {
            if (printer != null) {
                // Check the print area
                width = mapBitmapWidth(width);
                if (width == 1101) {
                    return 1101;
                }

                // Check the density (0,1,2) -> (-1, -2, -3)
                density = mapDensity(density);
                if (density == 1101) {
                    return 1101;
                }

                boolean dither = true;
                if ((option & 0xf0) == 32) {
                    dither = false;
                }

                int colorOption = 1;
                if ((option & 1) == 1) {
                    colorOption = 1;
                }
                else if ((option & 2) == 2) {
                    colorOption = 2;
                }
                else if ((option & 8) == 8) {
                    colorOption = 8;
                }
                else if ((option & 0x100) == 0x100) {
                    colorOption = 16;
                }

                // Print an image
                printer.printBitmap(path, width, density, colorOption, dither);
            } else {
                ret = 1002;
            }
        } catch (DeviceException e) {
            ret = mapErrorCode(e.getErrorCode(), e.getSubCode());
        } catch (Exception e) {
            ret = 1104;
        }

        return ret;
    }

    /**
     * Print a bitmap with automatic width.
     *
     * @param bitmap - Bitmap
     * @param density - 0: single, 1: double, 2: printer width, or a value of 0 or more
     * @return Return 0 on success, other values on failure.
     */
    public int printBitmapLib(Bitmap bitmap, int density) {
        return this.printBitmapLib(bitmap, -11, density, 0);
    }

    /**
     * Print a bitmap.
     *
     * @param bitmap - Bitmap
     * @param width - Width in dots, or -11 for automatic
     * @param density - 0: single, 1: double, 2: printer width, or a value of 0 or more
     * @return Return 0 on success, other values on failure.
     */
    public int printBitmapLib(Bitmap bitmap, int width, int density) {
        return this.printBitmapLib(bitmap,width,density,0);
    }

    /**
     * Print a bitmap.
     *
     * @param bitmap - Bitmap
     * @param width - Width in dots, or -11 for automatic
     * @param density - 0: single, 1: double, 2: printer width, or a value of 0 or more
     * @param option - Color flags (1, 2, 8, 0x100) combined with 0x20 in the upper nibble to turn dithering off
     * @return Return 0 on success, other values on failure.
     */
    public int printBitmapLib(Bitmap bitmap, int width, int density, int option) {
        int ret = 0;

        try {
            if (printer != null) {
                // Check the print area
                width = mapBitmapWidth(width);
                if (width == 1101) {
                    return 1101;
                }

                // Check the density (0,1,2) -> (-1, -2, -3)
                density = mapDensity(density);
                if (density == 1101) {
                    return 1101;
                }

                boolean dither = true;
                if ((option & 0xf0) == 32) {
                    dither = false;
                }

                int colorOption = 1;
                if ((option & 1) == 1) {
                    colorOption = 1;
                }
                else if ((option & 2) == 2) {
                    colorOption = 2;
                }
                else if ((option & 8) == 8) {
                    colorOption = 8;
                }
                else if ((option & 0x100) == 0x100) {
                    colorOption = 16;
                }

                // Print an image
                printer.printBitmap(bitmap, width, density, colorOption, dither);
            } else {
                ret = 1002;
            }
        } catch (DeviceException e) {
            ret = mapErrorCode(e.getErrorCode(), e.getSubCode());
        } catch (Exception e) {
            ret = 1104;
        }

        return ret;
    }

    /**
     * Print image data with automatic width.
     *
     * @param bitmapData - Array of image data
     * @param density - 0: single, 1: double, 2: printer width, or a value of 0 or more
     * @return Return 0 on success, other values on failure.
     */
    public int printBitmapLib(byte[] bitmapData, int density) {
        return this.printBitmapLib(bitmapData, -11, density, 0);
    }

    /**
     * Print image data.
     *
     * @param bitmapData - Array of image data
     * @param width - Width in dots, or -11 for automatic
     * @param density - 0: single, 1: double, 2: printer width, or a value of 0 or more
     * @return Return 0 on success, other values on failure.
     */
    public int printBitmapLib(byte[] bitmapData, int width, int density) {
        return this.printBitmapLib(bitmapData,width,density,0);
    }

    /**
     * Print image data.
     *
     * @param bitmapData - Array of image data
     * @param width - Width in dots, or -11 for automatic
     * @param density - 0: single, 1: double, 2: printer width, or a value of 0 or more
     * @param option - Color flags (1, 2, 8, 0x100) combined with 0x20 in the upper nibble to turn dithering off
     * @return Return 0 on success, other values on failure.
     */
    public int printBitmapLib(byte[] bitmapData, int width, int density, int option) {
        int ret = 0;

        try {
            if (printer != null) {
                // Check the print area
                width = mapBitmapWidth(width);
                if (width == 1101) {
                    return 1101;
                }

                // Check the density (0,1,2) -> (-1, -2, -3)
                density = mapDensity(density);
                if (density == 1101) {
                    return 1101;
                }

                boolean dither = true;
                if ((option & 0xf0) == 32) {
                    dither = false;
                }

                int colorOption = 1;
                if ((option & 1) == 1) {
                    colorOption = 1;
                }
                else if ((option & 2) == 2) {
                    colorOption = 2;
                }
                else if ((option & 8) == 8) {
                    colorOption = 8;
                }
                else if ((option & 0x100) == 0x100) {
                    colorOption = 16;
                }

                // Print an image
                printer.printBitmap(bitmapData, width, density, colorOption, dither);
            } else {
                ret = 1002;
            }
        } catch (DeviceException e) {
            ret = mapErrorCode(e.getErrorCode(), e.getSubCode());
        } catch (Exception e) {
            ret = 1104;
        }

        return ret;
    }

    /**
     * Save an image file in the non-volatile memory.
     *
     * @param deviceType - NV memory number (storage destination)
     * @param path - File path
     * @param width - Width in dots, or -11 for automatic
     * @return Return 0 on success, other values on failure.
     */
    public int setNVBitmapLib(int deviceType, String path, int width) {
        return this.setNVBitmapLib(deviceType, path, width,0);
    }

    /**
     * Save an image file in the non-volatile memory.
     *
     * @param deviceType - NV memory number (storage destination)
     * @param path - File path
     * @param width - Width in dots, or -11 for automatic
     * @param option - 8 in the lower nibble selects color option 8 (default 4), 0x20 in the upper nibble turns dithering off
     * @return Return 0 on success, other values on failure.
     */
    public int setNVBitmapLib(int deviceType, String path, int width,int option) {
        int ret = 0;

        try {
            if (printer != null) {
                // Check the print area
                width = mapBitmapWidth(width);
                if (width == 1101) {
                    return 1101;
                }

                boolean dither = true;
                if ((option & 0xf0) == 32) {
                    dither = false;
                }

                int colorOption = 4;
                if ((option & 0xf) == 8) {
                    colorOption = 8;
                }

                printer.setNVBitmap(deviceType, path, width, colorOption, dither);
            } else {
                ret = 1002;
            }
        } catch (DeviceException e) {
            ret = mapErrorCode(e.getErrorCode(), e.getSubCode());
        } catch (Exception e) {
            ret = 1104;
        }

        return ret;
    }

    /**
     * Print barcode.
     *
     * @param barcodeData - Barcode data
     * @param barcodeType - Barcode type (101 to 112, 131, 132, 135, 136)
     * @param printWidth - Barcode printing width
     * @param barHeight - Barcode height
     * @param selectHri - HRI display (0, 1, 2 or a value of 0 or more)
     * @param alignment - 0: left, 1: center, 2: right
     * @return Return 0 on success, other values on failure.
     */
    public int printBarCode(String barcodeData, int barcodeType,int printWidth, int barHeight, int selectHri, int alignment) {
        int ret = 0;

        try {
            if (printer != null) {
                // Hold
                int printerBarcodeType = -1;
                int printerHriPosition = -1;
                int printerAlignment = -1;

                // Barcode type specification conversion
                switch( barcodeType ){
                    case 101:
                        printerBarcodeType = 101;
                        break;
                    case 102:
                        printerBarcodeType = 102;
                        break;
                    case 103:
                        printerBarcodeType = 103;
                        break;
                    case 104:
                        printerBarcodeType = 104;
                        break;
                    case 105:
                        printerBarcodeType = 103;
                        break;
                    case 106:
                        printerBarcodeType = 104;
                        break;
                    case 107:
                        printerBarcodeType = 106;
                        break;
                    case 108:
                        printerBarcodeType = 107;
                        break;
                    case 109:
                        printerBarcodeType = 108;
                        break;
                    case 110:
                        printerBarcodeType = 109;
                        break;
                    case 111:
                        printerBarcodeType = 110;
                        break;
                    case 112:
                        printerBarcodeType = 123;
                        break;
                    case 131:
                        printerBarcodeType = 131;
                        break;
                    case 132:
                        printerBarcodeType = 132;
                        break;
                    case 135:
                        printerBarcodeType = 135;
                        break;
                    case 136:
                        printerBarcodeType = 136;
                        break;
                    default:  // Unsupported
                        return 1101;
                }

                // HRI display position conversion check
                printerHriPosition = mapPdfSize(selectHri);
                if (printerHriPosition == 1101) {
                    return 1101;
                }

                // Conversion check with the specified position
                switch (alignment) {
                    case 0:  // Left
                        printerAlignment = -11;
                        break;
                    case 1:  // Center
                        printerAlignment = -12;
                        break;
                    case 2:  // Right
                        printerAlignment = -13;
                        break;
                    default:
                        return 1101;
                }

                // Print barcode
                printer.printBarCode(barcodeData, printerBarcodeType, barHeight, printWidth, printerHriPosition, printerAlignment);
            } else {
                ret = 1002;
            }
        }  catch (DeviceException e) {
            ret = mapErrorCode(e.getErrorCode(), e.getSubCode());
        } catch (Exception e) {
            ret = 1104;
        }

        return ret;
    }

    /**
     * Do linefeed by the minimum unit of the printer.
     *
     * @param unit - Feed amount
     * @return Return 0 on success, other values on failure.
     */
    public int unitFeed(int unit) {
        int ret;

        try {
            if (printer != null) {
                ret = printer.unitFeed(unit);
            } else {
                ret = 1002;
            }
        }   catch (DeviceException e) {
            ret = mapErrorCode(e.getErrorCode(), e.getSubCode());
        } catch (Exception e) {
            ret = 1104;
        }

        return ret;
    }

    /**
     * Print the image saved in the non-volatile memory of the printer.
     *
     * @param imageNumber - Image number to print.
     * @return Return 0 on success, other values on failure.
     */
    public int printNVBitmap(int imageNumber) {
        int ret;

        try {
            if (printer != null) {
                ret = printer.printNVBitmap(imageNumber);
            }
            else {
                ret = 1002;
            }
        }   catch (DeviceException e) {
            ret = mapErrorCode(e.getErrorCode(), e.getSubCode());
        } catch (Exception e) {
            ret = 1104;
        }

        return ret;
    }

    /**
     * Rotated print.
     *
     * @param printType - Rotation setting
     * @return Return 0 on success, other values on failure.
     */
    public int rotatePrint(int printType) {
        int ret = 0;

        try {
            if (printer != null) {
                printer.rotatePrint(printType);
            }
            else {
                ret = 1002;
            }
        }  catch (DeviceException e) {
            ret = mapErrorCode(e.getErrorCode(), e.getSubCode());
        } catch (Exception e) {
            ret = 1104;
        }

        return ret;
    }

    /**
     * Cut the paper.
     *
     * @param cutType - -1 to -4 send a predefined cut sequence, 0 to 100 are passed to the printer
     * @return Return 0 on success, other values on failure.
     */
    public int cutPaper(int cutType) {
        int ret = 0;

        switch( cutType ) {
            case -4:
            case -3:
            case -2:
            case -1:
                break;
            default:
                if (cutType < 0 || 100 < cutType) {
                    return 1101;
                }
                break;
        }

        try {
            if (printer != null) {
                if (cutType == -1) {
                    printer.printNormal(new String("\u001b|P"));
                }
                else if (cutType == -2) {
                    printer.printNormal(new String("\u001b|90P"));
                }
                else if (cutType == -3) {
                    printer.printNormal(new String("\u001b|fP"));
                }
                else if (cutType == -4) {
                    printer.printNormal(new String("\u001b|90fP"));
                }
                else {
                    printer.cutPaper(cutType);
                }
            } else {
                ret = 1002;
            }
        } catch (DeviceException e) {
            ret = mapErrorCode(e.getErrorCode(), e.getSubCode());
        } catch (Exception e) {
            ret = 1104;
        }

        return ret;
    }

    /**
     * Feed with mark sensing function.
     *
     * @param parameter - Feed setting
     * @return Return 0 on success, other values on failure.
     */
    public int markFeed(int parameter) {
        int ret = 0;

        try {
            if (printer != null) {
                printer.markFeed(parameter);
            }
            else {
                ret = 1002;
            }
        }   catch (DeviceException e) {
            ret = mapErrorCode(e.getErrorCode(), e.getSubCode());
        }  catch (Exception e) {
            ret = 1104;
        }

        return ret;
    }

    /**
     * Opens the drawer.
     *
     * @param drawerNum - Drawer number
     * @param time - Opening time
     * @return Return 0 on success, other values on failure.
     */
    public int openDrawer(int drawerNum,int time) {
        int ret;

        try {
            if (printer != null) {
                ret = printer.openDrawer(drawerNum,time);
            } else {
                ret = 1002;
            }
        }   catch (DeviceException e) {
            ret = mapErrorCode(e.getErrorCode(), e.getSubCode());
        } catch (Exception e) {
            ret = 1104;
        }

        return ret;
    }

    /**
     * Execute printer check.
     *
     * @return Return 0 on success, other values on failure.
     */
    public int printerCheck() {
        int ret;

        if (printer != null) {
            ret = printer.printerCheck();
        }
        else {
            ret = 1002;
        }

        return ret;
    }

    /**
     * Perform printer status check.
     *
     * @return Printer status, or 0 if not connected.
     */
    public int status() {
        return printer != null ? printer.status() : 0;
    }

    /**
     * Perform printer status check.
     *
     * @param characteristic - Status acquisition target
     * @return Printer status, or 0 if not connected.
     */
    public int status(int characteristic) {
        return printer != null ? printer.status(characteristic) : 0;
    }

    /**
     * Page mode control.
     *
     * @param transaction - Page mode control setting
     * @return Return 0 on success, other values on failure.
     */
    public int pageModePrint(int transaction) {
        int ret = 0;

        try {
            if (printer != null) {
                printer.pageModePrint(transaction);
            } else {
                ret = 1002;
            }
        } catch (DeviceException e) {
            ret = mapErrorCode(e.getErrorCode(), e.getSubCode());
        } catch (Exception e) {
            ret = 1104;
        }

        return ret;
    }

    /**
     * Print the PDF417 barcode (two-dimensional).
     *
     * @param barcodeData - String to print as a two-dimensional barcode
     * @param xDirection - First barcode parameter
     * @param xModuleSize - Second barcode parameter
     * @param yModuleSize - Third barcode parameter
     * @param aspectRatio - Fourth barcode parameter
     * @param maxErrorCorrectLevel - Fifth barcode parameter
     * @param selectMaxCodeWords - 0, 1, 2 or a value of 0 or more
     * @return Return 0 on success, other values on failure.
     */
    public int printPDF417(String barcodeData,int xDirection, int xModuleSize, int yModuleSize,
                           int aspectRatio, int maxErrorCorrectLevel, int selectMaxCodeWords) {
        int ret = 0;

        try {
            if (printer != null) {
                selectMaxCodeWords = mapPdfSize(selectMaxCodeWords);
                if (selectMaxCodeWords == 1101) {
                    return 1101;
                }

                printer.printPDF417(barcodeData, xDirection, xModuleSize, yModuleSize, aspectRatio,
                        maxErrorCorrectLevel, selectMaxCodeWords);
            } else {
                ret = 1002;
            }
        } catch (DeviceException e) {
            ret = mapErrorCode(e.getErrorCode(), e.getSubCode());
        } catch (Exception e) {
            ret = 1104;
        }

        return ret;
    }

    /**
     * Print a QR code.
     *
     * @param barcodeData - Barcode data
     * @param type - Type
     * @param size - Size
     * @param level - 0, 1, 2 or a value of 0 or more
     * @return Return 0 on success, other values on failure.
     */
    public int printQRCode(String barcodeData, int type, int size, int level) {
        int ret = 0;

        try {
            if (printer != null) {
                level = mapPdfSize(level);
                if (level == 1101) {
                    return 1101;
                }

                printer.printQRCode(barcodeData, type, size, level);
            } else {
                ret = 1002;
            }
        } catch (DeviceException e) {
            ret = mapErrorCode(e.getErrorCode(), e.getSubCode());
        } catch (Exception e) {
            ret = 1104;
        }

        return ret;
    }

    /**
     * Print GS1 DataBar Stacked.
     *
     * @param barcodeData - Barcode data
     * @param barcodeType - Barcode type (133, 134 or 137)
     * @param printWidth - Barcode printing width
     * @param barHeight - Barcode height
     * @param selectHri - HRI display
     * @return Return 0 on success, other values on failure.
     */
    public int printGS1DataBarStacked(String barcodeData, int barcodeType, int printWidth,
                                      int barHeight, int selectHri) {
        int ret = 0;

        try {
            if (printer != null) {

                // Check the HRI specification
                int printerHriPosition = mapPdfSize(selectHri);
                if (printerHriPosition == 1101) {
                    return 1101;
                }

                int printerBarcodeType;
                switch( barcodeType ) {
                    case 133:
                        printerBarcodeType = 133;
                        break;
                    case 134:
                        printerBarcodeType = 134;
                        break;
                    case 137:
                        printerBarcodeType = 137;
                        break;
                    default:
                        return 1101;
                }

                printer.printGS1DataBarStacked(barcodeData, printerBarcodeType, printWidth, barHeight, printerHriPosition);
            } else {
                ret = 1002;
            }
        } catch (DeviceException e) {
            ret = mapErrorCode(e.getErrorCode(), e.getSubCode());
        } catch (Exception e) {
            ret = 1104;
        }

        return ret;
    }

    /**
     * Set the encoding.<br>
     *
     * The name is checked against java.nio.charset.Charset.name() and Charset.aliases().
     *
     * @param encodingName - Encoding name
     * @return Return 0 on success, other values on failure.
     */
    public int setEncoding(String encodingName) {

        // Check the encoding
        boolean check = false;
        for (Charset param : charsetMap.values()) {
            if (param.name().equals(encodingName)) {
                check = true;
                break;
            }
        }

        if (!check) {
            for (Charset param : charsetMap.values()) {
                for (String name : param.aliases()) {
                    if (name.equals(encodingName)) {
                        check = true;
                        break;
                    }
                }
                if (check) break;
            }

            if (!check) {
                return 1101;
            }
        }

        if (printer != null) {
            printer.setEncoding(encodingName);
        }

        this.encoding = encodingName;

        return 0;
    }

    /**
     * Set the application context.
     *
     * @param c - Context
     * @return Return 0 on success, other values on failure.
     */
    public int setContext(Context c) {

        if (c == null) {
            return 1101;
        }

        this.context = c;

        return 0;
    }

    /**
     * Print the data.
     *
     * @param data - Data to print
     * @return Return 0 on success, other values on failure.
     */
    public int printData(byte[] data) {
        int ret;

        try {
            if (printer != null) {
                ret = printer.printData(data);
            } else {
                ret = 1002;
            }
        }  catch (DeviceException e) {
            ret = mapErrorCode(e.getErrorCode(), e.getSubCode());
        } catch (Exception e) {
            ret = 1104;
        }

        return ret;
    }

    /**
     * Clear the print area.
     *
     * @return Return 0 on success, other values on failure.
     */
    public int clearPrintArea() {
        int ret = 0;

        try {
            if (printer != null) {
                printer.applyPageModePrintArea();
            } else {
                ret = 1002;
            }
        }  catch (DeviceException e) {
            ret = mapErrorCode(e.getErrorCode(), e.getSubCode());
        } catch (Exception e) {
            ret = 1104;
        }

        return ret;
    }

    /**
     * Map Mode property.
     *
     * @return Map mode, 1 if not connected or on error
     */
    public int getMapMode() {
        int type = 1;

        try {
            if (printer != null) {
                type = printer.getMapMode();
            }
        }  catch (DeviceException e) {
        } catch (Exception e) {
        }

        return type;
    }

    /**
     * Set MapMode property.
     *
     * @param mode - Map mode
     * @return Return 0 on success, other values on failure.
     */
    public int setMapMode(int mode) {
        int ret = 0;

        try {
            if (printer != null) {
                printer.setMapMode(mode);
            } else {
                ret = 1002;
            }
        }  catch (DeviceException e) {
            ret = mapErrorCode(e.getErrorCode(), e.getSubCode());
        } catch (Exception e) {
            ret = 1104;
        }

        return ret;
    }

    /**
     * Get the page mode area property.
     *
     * @return Page mode area, empty if not connected or on error
     */
    public String getPageModeArea() {
        String prop = "";

        try {
            if (printer != null) {
                prop = printer.getPageModeArea();
            }
        }  catch (DeviceException e) {
        } catch (Exception e) {
        }

        return prop;
    }

    /**
     * Get the page mode descriptor.
     *
     * @return Page mode descriptor, 0 if not connected or on error
     */
    public int getPageModeDescriptor() {
        int prop = 0;

        try {
            if (printer != null) {
                prop = printer.getPageModeDescriptor();
            }
        }  catch (DeviceException e) {
        } catch (Exception e) {
        }

        return prop;
    }

    /**
     * Get the page mode horizontal position.
     *
     * @return Horizontal position, 0 if not connected or on error
     */
    public int getPageModeHorizontalPosition() {
        int prop = 0;

        try {
            if (printer != null) {
                prop = printer.getPageModeHorizontalPosition();
            }
        }  catch (DeviceException e) {
        } catch (Exception e) {
        }

        return prop;
    }

    /**
     * Set the page mode horizontal position.
     *
     * @param offset - Horizontal position
     * @return Return 0 on success, other values on failure.
     */
    public int setPageModeHorizontalPosition(int offset) {
        int ret = 0;

        try {
            if (printer != null) {
                printer.setPageModeHorizontalPosition(offset);
            }
            else {
                ret = 1002;
            }
        }  catch (DeviceException e) {
            ret = mapErrorCode(e.getErrorCode(), e.getSubCode());
        } catch (Exception e) {
            ret = 1104;
        }

        return ret;
    }

    /**
     * Get the print area of page mode.
     *
     * @return Print area, empty if not connected or on error
     */
    public String getPageModePrintArea() {
        String prop = "";

        try {
            if (printer != null) {
                prop = printer.getPageModePrintArea();
            }
        }  catch (DeviceException e) {
        } catch (Exception e) {
        }

        return prop;
    }

    /**
     * Set the print area of page mode.
     *
     * @param printSize - Print area
     * @return Return 0 on success, other values on failure.
     */
    public int setPageModePrintArea(String printSize) {
        int ret = 0;

        try {
            if (printer != null) {
                printer.setPageModePrintArea(printSize);
            }
            else {
                ret = 1002;
            }
        }  catch (DeviceException e) {
            ret = mapErrorCode(e.getErrorCode(), e.getSubCode());
        } catch (Exception e) {
            ret = 1104;
        }

        return ret;
    }

    /**
     * Get the print direction of page mode.
     *
     * @return Print direction, 0 if not connected or on error
     */
    public int getPageModePrintDirection() {
        int prop = 0;

        try {
            if (printer != null) {
                prop = printer.getPageModePrintDirection();
            }
        }  catch (DeviceException e) {
        } catch (Exception e) {
        }

        return prop;
    }

    /**
     * Set the print direction of page mode.
     *
     * @param direction - Print direction
     * @return Return 0 on success, other values on failure.
     */
    public int setPageModePrintDirection(int direction) {
        int ret = 0;

        try {
            if (printer != null) {
                printer.setPageModePrintDirection(direction);
            }
            else {
                ret = 1002;
            }
        }  catch (DeviceException e) {
            ret = mapErrorCode(e.getErrorCode(), e.getSubCode());
        } catch (Exception e) {
            ret = 1104;
        }

        return ret;
    }

    /**
     * Get the print station in page mode.
     *
     * @return Station, 0 if not connected or on error
     */
    public int getPageModeStation() {
        int prop = 0;

        try {
            if (printer != null) {
                prop = printer.getPageModeStation();
            }
        }  catch (DeviceException e) {
        } catch (Exception e) {
        }

        return prop;
    }

    /**
     * Get the page mode vertical position.
     *
     * @return Vertical position, 0 if not connected or on error
     */
    public int getPageModeVerticalPosition() {
        int prop = 0;

        try {
            if (printer != null) {
                prop = printer.getPageModeVerticalPosition();
            }
        }  catch (DeviceException e) {
        } catch (Exception e) {
        }

        return prop;
    }

    /**
     * Set the page mode vertical position.
     *
     * @param offset - Vertical position
     * @return Return 0 on success, other values on failure.
     */
    public int setPageModeVerticalPosition(int offset) {
        int ret = 0;

        try {
            if (printer != null) {
                printer.setPageModeVerticalPosition(offset);
            }
            else {
                ret = 1002;
            }
        }  catch (DeviceException e) {
            ret = mapErrorCode(e.getErrorCode(), e.getSubCode());
        } catch (Exception e) {
            ret = 1104;
        }

        return ret;
    }

    /**
     * Line spacing of receipt printing.
     *
     * @return Line spacing, 0 if not connected or on error
     */
    public int getRecLineSpacing() {
        int prop = 0;

        try {
            if (printer != null) {
                prop = printer.getRecLineSpacing();
            }
        }  catch (DeviceException e) {
        } catch (Exception e) {
        }

        return prop;
    }

    /**
     * Set line spacing of receipt printing.
     *
     * @param lineSpace - Line spacing
     * @return Return 0 on success, other values on failure.
     */
    public int setRecLineSpacing(int lineSpace) {
        int ret = 0;

        try {
            if (printer != null) {
                printer.setRecLineSpacing(lineSpace);
            }
            else {
                ret = 1002;
            }
        }  catch (DeviceException e) {
            ret = mapErrorCode(e.getErrorCode(), e.getSubCode());
        } catch (Exception e) {
            ret = 1104;
        }

        return ret;
    }

    /**
     * Line width of receipt printing.
     *
     * @return Line width, 1 if not connected or on error
     */
    public int getRecLineWidth() {
        int prop = 1;

        try {
            if (printer != null) {
                prop = printer.getRecLineWidth();
            }
        }  catch (DeviceException e) {
        } catch (Exception e) {
        }

        return prop;
    }

    /**
     * Set line width of receipt printing.
     *
     * @param sizeType - Line width
     * @return Return 0 on success, other values on failure.
     */
    public int setRecLineWidth(int sizeType) {
        int ret = 0;

        try {
            if (printer != null) {
                printer.setRecLineWidth(sizeType);
            }
            else {
                ret = 1002;
            }
        }  catch (DeviceException e) {
            ret = mapErrorCode(e.getErrorCode(), e.getSubCode());
        } catch (Exception e) {
            ret = 1104;
        }

        return ret;
    }

    /**
     * Transaction print control.
     *
     * @param transaction - Transaction control setting
     * @return Return 0 on success, other values on failure.
     */
    public int transactionPrint(int transaction) {
        int ret = 0;

        try {
            if (printer != null) {
                printer.transactionPrint(transaction);
            }
            else {
                ret = 1002;
            }
        }  catch (DeviceException e) {
            ret = mapErrorCode(e.getErrorCode(), e.getSubCode());
        } catch (Exception e) {
            ret = 1104;
        }

        return ret;
    }

    /**
     * Clear the output.
     *
     * @return Return 0 on success, other values on failure.
     */
    public int clearOutput() {
        int ret = 0;

        try {
            if (printer != null) {
                printer.clearOutput();
            }
            else {
                ret = 1002;
            }
        } catch (DeviceException e) {
            ret = mapErrorCode(e.getErrorCode(), e.getSubCode());
        } catch (Exception e) {
            ret = 1104;
        }

        return ret;
    }

    /**
     * Perform search of the ESC/POS printer.
     *
     * @param searchType - Search type
     * @param timeout - Search timeout
     * @param errCode - First element receives the return code
     * @return Address strings of the found printers
     */
    public String[] searchESCPOSPrinter(int searchType, int timeout, int[] errCode) {
        try {
            PrinterSearcher searcher = new PrinterSearcher();
            searcher.setContext(context);

            if (errCode != null) {
                return searcher.searchESCPOSPrinter(searchType, timeout, errCode);
            }
            else {
                return searcher.searchPrinters(searchType, timeout);
            }
        } catch (Exception e) {
            if (errCode != null) {
                errCode[0] = 1104;
            }
            return new String[0];
        }
    }

    /**
     * Perform search of the Citizen printer.
     *
     * @param searchType - Search type (0: LAN)
     * @param timeout - Search timeout
     * @param errCode - First element receives the return code
     * @return CitizenPrinterInfo array
     */
    public CitizenPrinterInfo[] searchCitizenPrinter(int searchType, int timeout, int[] errCode) {
        int errStatus[] = new int[1];
        try {
            PrinterSearcher searcher = new PrinterSearcher();
            searcher.setContext(context);
            searcher.searchESCPOSPrinter(searchType, timeout, errStatus);

            if (errCode != null) {
                errCode[0] = errStatus[0];
            }

            if (errStatus[0] == 0) {
                PrinterInfo[] listInfo = PrinterSearcher.getLastResults();  // Получить результат поиска принтеров Citizen
                CitizenPrinterInfo[] outList = new CitizenPrinterInfo[listInfo.length];
                for (int i = 0; i < outList.length; i++) {
                    outList[i] = new CitizenPrinterInfo();
                    if (searchType == 0) {
                        outList[i].ipAddress = listInfo[i].ipAddress;
                        outList[i].macAddress = listInfo[i].macAddress;
                        outList[i].bdAddress = "";
                        outList[i].deviceName = "";
                    } else {
                        outList[i].ipAddress = "";
                        outList[i].macAddress = "";
                        outList[i].bdAddress = listInfo[i].macAddress;
                        outList[i].deviceName = listInfo[i].deviceName; // ローカルデバイス名称
                    }
                }
                return outList;
            }
            else {
                // 検索に失敗した場合は、要素0の配列を返す。
                return new CitizenPrinterInfo[0];
            }
        } catch (Exception e) {
            if (errCode != null) {
                errCode[0] = 1104;
            }
            return new CitizenPrinterInfo[0];
        }
    }

    /**
     * Watermark printing.
     *
     * @param sumOfRow - Number of rows
     * @param rotateAngle - Angle
     * @param repeatType - Print method
     * @param baseWidth - Basic pitch
     * @param middleWidth - Line feed amount between lines
     * @return Return 0 on success, other values on failure.
     */
    public int watermarkPrint(int sumOfRow,int rotateAngle,int repeatType,int baseWidth, int middleWidth) {
        int ret = 0;

        try {
            if (printer != null) {
                printer.watermarkPrint(sumOfRow,rotateAngle,repeatType,baseWidth,middleWidth);
            }
            else {
                ret = 1002;
            }
        }  catch (DeviceException e) {
            ret = mapErrorCode(e.getErrorCode(), e.getSubCode());
        } catch (Exception e) {
            ret = 1104;
        }

        return ret;
    }

    /**
     * Send the byte array to the printer.
     *
     * @param data - Data to be written
     * @return Return 0 on success, other values on failure.
     */
    public int writeData(byte[] data) {
        int ret;

        try {
            if (printer != null) {
                ret = printer.writeData(data);
            } else {
                ret = 1002;
            }
        } catch (DeviceException e) {
            ret = mapErrorCode(e.getErrorCode(), e.getSubCode());
        } catch (Exception e) {
            ret = 1104;
        }

        return ret;
    }

    /**
     * Read data from the printer.
     *
     * @param time - Reception time in milliseconds
     * @param error_code - First element receives the return code
     * @return Received data, empty on failure
     */
    public byte[] readData(int time, int[] error_code) {
        error_code[0] = 0;

        try {
            if (printer != null) {
                return printer.readData(time);
            } else {
                error_code[0] = 1002;
            }
        } catch (DeviceException e) {
            error_code[0] = mapErrorCode(e.getErrorCode(), e.getSubCode());
        } catch (Exception e) {
            error_code[0] = 1104;
        }

        return new byte[0];
    }

    /**
     * Set the timeout for the print completion acknowledgement.
     *
     * @param timeout - Timeout in milliseconds (0 or more)
     * @return Return 0 on success, other values on failure.
     */
    public int setPrintCompletedTimeout(int timeout) {
        if (timeout < 0) {
            return 1101;
        }

        if (printer != null) {
            printer.setPrintCompletedTimeout(timeout);
        }

        this.printCompletedTimeout = timeout;
        return 0;
    }

    /**
     * Model name<br>
     * The model name of the connected printer, or empty if it is not connected.
     *
     * @return Model name
     */
    public String getModelName() {
        return printer != null ? modelName : "";
    }

    /**
     * Connect, open the drawer and disconnect.
     *
     * @param drawerNum - Drawer number (1 or 2)
     * @param pulseTime - Opening time (1 to 8)
     * @param interfaceType - 0: LAN, 1: Bluetooth (non-secure), 2: Bluetooth (secure), 3: USB
     * @param deviceName - IP address for LAN, Bluetooth address for Bluetooth.
     * @return Return 0 on success, other values on failure.
     */
    public int openDrawerExLib(int drawerNum, int pulseTime, int interfaceType, String deviceName) {
        return this.openDrawerExLib(drawerNum, pulseTime, interfaceType, deviceName, defaultPort);
    }

    /**
     * Connect, open the drawer and disconnect.
     *
     * @param drawerNum - Drawer number (1 or 2)
     * @param pulseTime - Opening time (1 to 8)
     * @param interfaceType - 0: LAN, 1: Bluetooth (non-secure), 2: Bluetooth (secure), 3: USB
     * @param deviceName - IP address for LAN, Bluetooth address for Bluetooth.
     * @param portNumber - Port number, when connecting to the LAN.
     * @return Return 0 on success, other values on failure.
     */
    public int openDrawerExLib(int drawerNum, int pulseTime, int interfaceType, String deviceName, int portNumber) {
        int timeout = 8000;
        switch (interfaceType) {
            case 0:     // LAN
                timeout = this.networkTimeout;
                break;

            case 1:     // Non-secure connection
            case 2:     // Secure connection
                timeout = this.serialTimeout;
                break;

            case 3:     // USB
                timeout = this.usbTimeout;
                break;

            default:
                break;
        }

        return this.openDrawerExLib(drawerNum, pulseTime, interfaceType, deviceName, portNumber, timeout);
    }

    /**
     * Connect, open the drawer and disconnect.
     *
     * @param drawerNum - Drawer number (1 or 2)
     * @param pulseTime - Opening time (1 to 8)
     * @param interfaceType - 0: LAN, 1: Bluetooth (non-secure), 2: Bluetooth (secure), 3: USB
     * @param deviceName - IP address for LAN, Bluetooth address for Bluetooth.
     * @param portNumber - Port number, when connecting to the LAN.
     * @param timeoutMillis - Timeout duration in milliseconds (USB uses its own timeout)
     * @return Return 0 on success, other values on failure.
     */
    public int openDrawerExLib(int drawerNum, int pulseTime, int interfaceType, String deviceName,
                               int portNumber, int timeoutMillis) {
        int ret = 0;

        lastError = "";
        ConnectionBuilder builder = null;

        try {
            // Not available while connected
            if (printer != null) {
                return 1001;
            }

            // Input check
            if (drawerNum != 1 && drawerNum != 2) {
                return 1101;
            }
            if (pulseTime <= 0 || 8 < pulseTime) {
                return 1101;
            }

            builder = new ConnectionBuilder((byte) 64);

            if (timeoutMillis < minTimeout) timeoutMillis = minTimeout;
            // Connection process
            try {
                switch (interfaceType) {
                    case 0:     // LAN
                        ret = builder.connectNetwork(deviceName, portNumber, timeoutMillis);
                        break;

                    case 1:     // Non-secure connection
                        ret = builder.connectBluetooth(deviceName, false, timeoutMillis);
                        break;

                    case 2:     // Secure connection
                        ret = builder.connectBluetooth(deviceName, true, timeoutMillis);
                        break;

                    case 3:     // USB
                        ret = builder.connectUsb(context, null, this.usbTimeout);
                        break;

                    default:
                        ret = 1101;
                        break;
                }
            } catch (DeviceException e) {
                if (e.getSubCode() == 60001) ret = 1004;
                else ret = 1003;
                Log.e("CSJPOSLib", e.getMessage() + " (" + e.getErrorCode() + "," + e.getSubCode() + ")");
                lastError = e.getMessage();
            }

            if (ret == 0) {
                printer = new CitizenPrinter2(encoding, builder);

                try {
                    // Drawer kick-out command
                    byte[] command = {16, 20, 1, (byte) (drawerNum - 1), (byte) pulseTime};
                    ret = printer.writeData(command);
                    // Wait until the drawer pulse is over
                    Thread.sleep((pulseTime * 100) * 2);
                } catch (DeviceException e) {
                    ret = mapErrorCode(e.getErrorCode(), e.getSubCode());
                } catch (Exception e) {
                    ret = 1104;
                }

                disconnectLib();
            }
        } catch (Exception e) {
            ret = 1104;
            Log.e("CSJPOSLib", e.toString());
            lastError = e.toString();
            disconnectLib();
            if (printer == null && builder != null && builder.link != null) {
                // the printer object could not be built: release the port opened for it
                builder.link.release((byte) 1);
            }
        }

        return ret;
    }

    /**
     * Connect, open the drawer and disconnect. (USB Only)
     *
     * @param drawerNum - Drawer number (1 or 2)
     * @param pulseTime - Opening time (1 to 8)
     * @param interfaceType - 3: USB
     * @param usbDevice - USB device
     * @return Return 0 on success, other values on failure.
     */
    public int openDrawerExLib(int drawerNum, int pulseTime, int interfaceType, UsbDevice usbDevice) {
        int ret = 0;

        lastError = "";
        ConnectionBuilder builder = null;

        try {
            // Not available while connected
            if (printer != null) {
                return 1001;
            }

            // Input check
            if (drawerNum != 1 && drawerNum != 2) {
                return 1101;
            }
            if (pulseTime <= 0 || 8 < pulseTime) {
                return 1101;
            }

            builder = new ConnectionBuilder((byte) 64);

            // Connection process
            try {
                switch (interfaceType) {
                    case 3:     // USB
                        ret = builder.connectUsb(context, usbDevice, this.usbTimeout);
                        break;

                    default:
                        ret = 1101;
                        break;
                }
            } catch (DeviceException e) {
                if (e.getSubCode() == 60001) ret = 1004;
                else ret = 1003;
                Log.e("CSJPOSLib", e.getMessage() + " (" + e.getErrorCode() + "," + e.getSubCode() + ")");
                lastError = e.getMessage();
            }

            if (ret == 0) {
                printer = new CitizenPrinter2(encoding, builder);

                try {
                    // Drawer kick-out command
                    byte[] command = {16, 20, 1, (byte) (drawerNum - 1), (byte) pulseTime};
                    ret = printer.writeData(command);
                    // Wait until the drawer pulse is over
                    Thread.sleep((pulseTime * 100) * 2);
                } catch (DeviceException e) {
                    ret = mapErrorCode(e.getErrorCode(), e.getSubCode());
                } catch (Exception e) {
                    ret = 1104;
                }

                disconnectLib();
            }
        } catch (Exception e) {
            ret = 1104;
            Log.e("CSJPOSLib", e.toString());
            lastError = e.toString();
            disconnectLib();
            if (printer == null && builder != null && builder.link != null) {
                // the printer object could not be built: release the port opened for it
                builder.link.release((byte) 1);
            }
        }

        return ret;
    }

    /**
     * Connect, check the printer and disconnect.
     *
     * @param status - First element receives the printer status
     * @param interfaceType - 0: LAN, 1: Bluetooth (non-secure), 2: Bluetooth (secure), 3: USB, 6: status query without connection
     * @param deviceName - IP address for LAN, Bluetooth address for Bluetooth.
     * @return Return 0 on success, other values on failure.
     */
    public int printerCheckExLib(int[] status, int interfaceType, String deviceName) {
        return this.printerCheckExLib(status, interfaceType, deviceName, defaultPort);
    }

    /**
     * Connect, check the printer and disconnect.
     *
     * @param status - First element receives the printer status
     * @param interfaceType - 0: LAN, 1: Bluetooth (non-secure), 2: Bluetooth (secure), 3: USB, 6: status query without connection
     * @param deviceName - IP address for LAN, Bluetooth address for Bluetooth.
     * @param portNumber - Port number, when connecting to the LAN.
     * @return Return 0 on success, other values on failure.
     */
    public int printerCheckExLib(int[] status, int interfaceType, String deviceName, int portNumber) {
        int timeout = 8000;
        switch (interfaceType) {
            case 0:     // LAN
            case 6:
                timeout = this.networkTimeout;
                break;

            case 1:     // Non-secure connection
            case 2:     // Secure connection
                timeout = this.serialTimeout;
                break;

            case 3:     // USB
                timeout = this.usbTimeout;
                break;

            default:
                break;
        }

        return this.printerCheckExLib(status, interfaceType, deviceName, portNumber, timeout);
    }

    /**
     * Connect, check the printer and disconnect.
     *
     * @param status - First element receives the printer status
     * @param interfaceType - 0: LAN, 1: Bluetooth (non-secure), 2: Bluetooth (secure), 3: USB, 6: status query without connection
     * @param deviceName - IP address for LAN, Bluetooth address for Bluetooth.
     * @param portNumber - Port number, when connecting to the LAN.
     * @param timeoutMillis - Timeout duration in milliseconds (USB uses its own timeout)
     * @return Return 0 on success, other values on failure.
     */
    public int printerCheckExLib(int[] status, int interfaceType, String deviceName, int portNumber,
                                 int timeoutMillis) {
        int ret = 0;

        lastError = "";
        ConnectionBuilder builder = null;

        try {
            // Not available while connected, except for the status query
            if (printer != null && interfaceType != 6) {
                return 1001;
            }

            // Input check
            if (status == null || status.length == 0) {
                return 1101;
            }

            builder = new ConnectionBuilder((byte) 64);

            if (timeoutMillis < minTimeout) timeoutMillis = minTimeout;
            // Connection process
            try {
                switch (interfaceType) {
                    case 0:     // LAN
                        ret = builder.connectNetwork(deviceName, portNumber, timeoutMillis);
                        break;

                    case 1:     // Non-secure connection
                        ret = builder.connectBluetooth(deviceName, false, timeoutMillis);
                        break;

                    case 2:     // Secure connection
                        ret = builder.connectBluetooth(deviceName, true, timeoutMillis);
                        break;

                    case 3:     // USB
                        ret = builder.connectUsb(context, null, this.usbTimeout);
                        break;

                    case 6:     // Status query without connection
                        return ConnectionBuilder.readDeviceClass(deviceName, timeoutMillis, status);

                    default:
                        ret = 1101;
                        break;
                }
            } catch (DeviceException e) {
                if (e.getSubCode() == 60001) ret = 1004;
                else ret = 1003;
                Log.e("CSJPOSLib", e.getMessage() + " (" + e.getErrorCode() + "," + e.getSubCode() + ")");
                lastError = e.getMessage();
            }

            if (ret == 0) {
                printer = new CitizenPrinter2(encoding, builder);

                ret = printer.printerCheck();
                if (ret == 0) {
                    status[0] = printer.status(255);
                }

                disconnectLib();
            }
        } catch (Exception e) {
            ret = 1104;
            Log.e("CSJPOSLib", e.toString());
            lastError = e.toString();
            disconnectLib();
            if (printer == null && builder != null && builder.link != null) {
                // the printer object could not be built: release the port opened for it
                builder.link.release((byte) 1);
            }
        }

        return ret;
    }

    /**
     * Connect, check the printer and disconnect. (USB Only)
     *
     * @param status - First element receives the printer status
     * @param interfaceType - 3: USB
     * @param usbDevice - USB device
     * @return Return 0 on success, other values on failure.
     */
    public int printerCheckExLib(int[] status, int interfaceType, UsbDevice usbDevice) {
        int ret = 0;

        lastError = "";
        ConnectionBuilder builder = null;

        try {
            // Not available while connected
            if (printer != null) {
                return 1001;
            }

            // Input check
            if (status == null || status.length == 0) {
                return 1101;
            }

            builder = new ConnectionBuilder((byte) 64);

            // Connection process
            try {
                switch (interfaceType) {
                    case 3:     // USB
                        ret = builder.connectUsb(context, usbDevice, this.usbTimeout);
                        break;

                    default:
                        ret = 1101;
                        break;
                }
            } catch (DeviceException e) {
                if (e.getSubCode() == 60001) ret = 1004;
                else ret = 1003;
                Log.e("CSJPOSLib", e.getMessage() + " (" + e.getErrorCode() + "," + e.getSubCode() + ")");
                lastError = e.getMessage();
            }

            if (ret == 0) {
                printer = new CitizenPrinter2(encoding, builder);

                ret = printer.printerCheck();
                if (ret == 0) {
                    status[0] = printer.status(255);
                }

                disconnectLib();
            }
        } catch (Exception e) {
            ret = 1104;
            Log.e("CSJPOSLib", e.toString());
            lastError = e.toString();
            disconnectLib();
            if (printer == null && builder != null && builder.link != null) {
                // the printer object could not be built: release the port opened for it
                builder.link.release((byte) 1);
            }
        }

        return ret;
    }

    ///////////////////////////////////////////////////////////////
    // Static methods
    ///////////////////////////////////////////////////////////////

    /**
     * Map 0, 1, 2 to -1, -2, -3; other values of 0 or more pass unchanged.
     *
     * @param barcodeType - Value to map
     * @return Mapped value, or 1101 if invalid
     */
    private static int mapPdfSize(int barcodeType) {
        int ret = 1101;

        switch (barcodeType) {
            case 0:
                ret = -1;
                break;
            case 1:
                ret = -2;
                break;
            case 2:
                ret = -3;
                break;
            default:
                if (0 <= barcodeType) {
                    ret = barcodeType;
                }
        }

        return ret;
    }

    /**
     * Check the bitmap width: -11 (automatic) or a value of 0 or more.
     *
     * @param density - Width value.
     * @return The width, or 1101 if invalid
     */
    private static int mapBitmapWidth(int density) {
        int ret = 1101;

        switch (density) {
            case -11:
                ret = -11;
                break;

            default:
                if (0 <= density) {
                    ret = density;
                }
        }

        return ret;
    }

    /**
     * Perform the map conversion process of the density.
     *
     * @param density - Density value.
     * @return Mapped value, or 1101 if invalid
     */
    private static int mapDensity(int density) {
        int ret = 1101;

        switch (density) {
            case 0:
                ret = -1;
                break;
            case 1:
                ret = -2;
                break;
            case 2:
                ret = -3;
                break;
            default:
                if (0 <= density) {
                    ret = density;
                }
        }

        return ret;
    }

    /**
     * Map the internal error codes to the library return codes.
     *
     * @param replyCode - Reply code
     * @param subcode - Sub code
     * @return Converted error code
     */
    private static int mapErrorCode(int replyCode, int subcode) {
        int ret = 1101;

        switch (replyCode) {
            case 106:
                ret = 1101;
                break;
            case 108:
                ret = 1102;
                break;
            case 109:
                ret = 1103;
                break;
            case 111:
                ret = 1104;
                break;
            case 112:
                ret = 1105;
                break;
            case 114:
                switch (subcode) {
                    case 201:
                        ret = 1201;
                        break;
                    case 203:
                        ret = 1202;
                        break;
                    case 206:
                        ret = 1204;
                        break;
                    case 207:
                        ret = 1203;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        return ret;
    }
}
