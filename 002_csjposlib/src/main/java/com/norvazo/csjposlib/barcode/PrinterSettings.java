/*
 * Holds the receipt-printer state for a point-of-sale device and turns text, bitmap, barcode, cut
 * and feed requests into printer command bytes. A print call's bytes are sent at once through
 * sendAndWait, appended to transactionBuffer while a transaction is open, collected in
 * pageCommands while page mode is collecting (printMode 1), or queued as a PrintData map in
 * pendingItems while the rotation is 257 or 258, which rotatePrint later renders through
 * ReceiptBuilder. Line and page-mode lengths are kept in the current map mode and converted to map
 * mode 1 before they go into command bytes. Both send and query hold connection.lock, write in
 * 3072-byte chunks, and read replies into the connection's shared receive buffer. Waits end at an
 * end marker or at a timeout that grows with accumulatedDelay, and NV bitmap storage first queries
 * the printer for its key list and free capacity.
 */
package com.norvazo.csjposlib.barcode;

import android.graphics.Bitmap;

import com.norvazo.csjposlib.device.PortConnection;
import com.norvazo.csjposlib.device.PortIoException;
import com.norvazo.csjposlib.error.DeviceException;
import com.norvazo.csjposlib.logging.LogWriter;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Base class for printer device with core printer settings and configuration parameters.
 */
public abstract class PrinterSettings extends Device
{
    /**
     * Static, so it is shared by every instance; each constructor run zeroes columns 0 to 13 of
     * all three rows for all instances at once.
     */
    private static byte[][] sizeTable = new byte[3][16];
    private static volatile boolean initialized = false;
    /**
     * Current print rotation; rotatePrint sets it to 1, 257, 258 or 259 from the low 12 bits of
     * its mode. While it is 257 or 258, printNormal queues text in pendingItems instead of sending
     * it, and cutPaper emits nothing.
     */
    protected int rotation = 1;
    /**
     * Rotation applied to barcodes: equals rotation when rotatePrint got bit 0x1000, otherwise 1.
     * printBarCode queues the barcode as escape text when this is 257 or 258.
     */
    private int rotationH = 1;
    /**
     * Rotation applied to bitmaps: equals rotation when rotatePrint got bit 0x2000, otherwise 1.
     * The value 259 makes the bitmap builders flip the image; 257 or 258 makes outputBitmap queue
     * it in pendingItems.
     */
    private int rotationV = 1;
    private volatile boolean busy = false;
    private volatile boolean paused = false;
    protected int font = 0;
    /**
     * Comma-separated list of one-character tokens whose char codes are the allowed symbology
     * numbers; resetSettings fills it and printBarCode checks every request against it.
     */
    private String symbologies = null;
    /**
     * Chooses the code-set prefix printBarCode adds to symbology 110 data: 0, 1 and 2 pick {A, {B
     * and {C, and any other value, including the default 110, leaves {A.
     */
    private int characterSet = 110;
    /**
     * Supplies the command set, unit conversions, stored bitmaps, the next queued bitmap number
     * and print-time estimates used throughout this class.
     */
    protected PrinterModel printerModel;
    /**
     * Read by clearOutput for its status commands; the text, bitmap and barcode builders use
     * printerModel.commandSet instead.
     */
    protected CommandSet commandSet = null;
    /**
     * Command blocks collected between transactionPrint(11) and transactionPrint(12), then sent as
     * one concatenated write.
     */
    protected Vector transactionBuffer = new Vector();
    protected boolean transactionMode = false;
    private boolean transactionGraphic = false;
    private boolean textPending = false;
    /**
     * Selects how setNVBitmap stores images: 0 keeps them in printerModel only, 1 also resends
     * every stored bitmap to the printer, and other values write NV graphics into printer memory.
     * The constructor sets 1.
     */
    protected int bitmapMode = 0;
    /**
     * 0x00060000 is 393216 bytes, the same number used as a literal size limit for graphics data
     * in buildGraphicsBitmap and setNVBitmap.
     */
    protected int maxBitmapBytes = 0x00060000;
    /**
     * When 0, setNVBitmap counts each stored image in 1024-byte units per started 1020 data bytes
     * against maxBitmapBytes; any other value counts the raw byte length.
     */
    protected int bitmapPacketMode = 1;
    protected int rowLimit = 12;
    protected String sizeConfig = null;
    /**
     * Comma-separated list that applyLineConfig reads as the line height in map mode 1 for each
     * font index; its first entry is also passed to calcLineCount.
     */
    protected String widthConfig = null;
    /**
     * Comma-separated list indexed by font; applyLineConfig passes an entry to calcColumns, and
     * printBarCode adds the current font's entry to the line height when feeding above rotated
     * barcode text.
     */
    protected String spacingConfig = null;
    /**
     * Font number per index, parsed in applyLineConfig; the default 0,1,2 maps index n to font n.
     */
    private String fontConfig = null;
    protected int density = 0;
    private String densityConfig = null;
    /**
     * pdfColumns, pdfRows and pdfEcLevel are set by printPDF417 just before it calls printBarCode,
     * which reads them for symbology 201.
     */
    private int pdfColumns = 0;
    private int pdfRows = 0;
    private int pdfEcLevel = 0;
    /**
     * Set by printQRCode and handed to the QR builder for symbology 204.
     */
    protected int barcodeParam = 0;
    private int barcodeWidth = 0;
    private int barcodeHeight = 0;
    /**
     * When true, send appends a request carrying the current minute and second and waits for the
     * matching reply; when false it waits for endMarker instead, or not at all if
     * connection.statusMonitor is set.
     */
    protected boolean waitForPrint = true;
    protected boolean useGraphics = true;
    /**
     * Must be true for bitmap types 8 and 16 in printBitmap and type 8 in setNVBitmap; otherwise
     * those calls throw 106.
     */
    protected boolean wide8Bitmap = false;
    protected boolean unusedFlag = false;
    /**
     * Bytes that end the wait in send when waitForPrint is false.
     */
    protected String endMarker = null;
    protected int statusFlag = 0;
    /**
     * Printable width in map mode 1; initPageMode converts it to the page height, and calcColumns
     * divides it by a character pitch.
     */
    protected int printWidth = 936;
    /**
     * barcodeSupported and cutSupported gate printBarCode and cutPaper, which throw 106 when the
     * flag is false.
     */
    protected boolean barcodeSupported = false;
    /**
     * rotate258Supported and rotate257Supported gate those rotations in rotatePrint; when both are
     * false, calcColumns and calcLineCount return 0.
     */
    protected boolean rotate258Supported = false;
    /**
     * The 2 bit must be set for markFeed(2).
     */
    protected int paperFlags = 0;
    protected boolean cutSupported = false;
    protected boolean rotate257Supported = false;
    protected int extraLines = 0;
    private int mapMode = 0;
    protected int printCount = 0;
    protected String rowConfig = null;
    /**
     * recLineHeight, recLineSpacing and recLineWidth are in the current map mode; setMapMode
     * converts them when the mode changes, and the builders convert them to map mode 1 before use.
     */
    protected int recLineHeight = 0;
    protected int recLineSpacing = 0;
    protected int linePitch = 0;
    protected int recLineWidth = 0;
    protected int recLineChars = 0;
    /**
     * Extra barcode turn used by printBarCode: 257 or 258 wraps the barcode in a rotated area, 259
     * prints it upside down.
     */
    protected int barcodeRotation = 0;
    /**
     * pageModePrint throws 106 while this is false.
     */
    private boolean directionAllowed = true;
    /**
     * Page width and height in the current map mode, set by initPageMode; setPageModePrintArea
     * checks boxes against it.
     */
    protected int[] pageSize = new int[2];
    private int pageModeDescriptor = 0;
    protected int pageModeHorizontal = 0;
    /**
     * Print area as x, y, width and height in the current map mode, set by setPageModePrintArea
     * and encoded by applyPageModePrintArea.
     */
    protected int[] pageModePrintArea = new int[4];
    protected int pageModePrintDirection = 0;
    /**
     * Becomes 2 in initPageMode; every page-mode setter, applyPageModePrintArea, pageModePrint and
     * the area getters require that value.
     */
    private int pageModeStation = 0;
    protected int pageModeVertical = 0;
    private LogWriter logger = null;
    /**
     * Maps with the keys PrintData and RecLineSpacing queued while text, barcodes or bitmaps are
     * printed at rotation 257 or 258; rotatePrint renders and sends them, then empties the list.
     */
    protected List pendingItems = new ArrayList();
    public boolean rotationChanged = false;
    /**
     * 3 means page mode is off; 1 means pageModePrint(1) is collecting, and printNormal,
     * outputBitmap and printBarCode then add their bytes to pageCommands.
     */
    protected int printMode = 3;
    /**
     * Command blocks for the current page, written between the page prefix and terminator by
     * flushPageMode.
     */
    protected Vector pageCommands = new Vector();
    /**
     * When false, the next bitmap build first writes commandSet.initCommand() and sets it to true;
     * printNormal replaces it with builder.isAtLineStart() after each direct text output.
     */
    private boolean headerSent = true;
    /**
     * Charset name for converting QR and PDF417 data to bytes; an unsupported name leaves the
     * barcode bytes null.
     */
    protected String encoding = "";
    protected int codePage = 0;
    protected int alignMode = 0;
    protected boolean rawEnabled = false;
    /**
     * The wait timeout in milliseconds is fixedDelay when non-zero, otherwise baseDelay plus
     * accumulatedDelay.
     */
    protected long baseDelay = 8000L;
    /**
     * Print-time estimate grown by addPrintTime and replaced by setPrintTime; reset to 0 after a
     * page flush, a transaction commit and clearOutput so one send's estimate does not carry into
     * the next.
     */
    private long accumulatedDelay = 0L;
    protected long fixedDelay = 0L;
    /**
     * Set by outputBitmap, true for type 16 and false for type 8, and cleared by setNVBitmap in
     * bitmapMode 2; buildGraphicsBitmap wraps the image in a store-then-print sequence while it is
     * true.
     */
    private boolean bufferedGraphics = false;

    /**
     * Sets every capability flag to true, map mode 1, bitmap mode 1, barcode rotation 1 and the
     * default font and density lists, and clears all page-mode state.
     */
    public PrinterSettings()
    {
        this.logger = new LogWriter("");
        barcodeSupported = true;
        rotate258Supported = true;
        paperFlags = 0;
        cutSupported = true;
        rotate257Supported = true;
        linePitch = 0;
        printCount = 1;
        extraLines = 0;
        mapMode = 1;
        barcodeRotation = 1;
        directionAllowed = true;
        pageSize[0] = 0;
        pageSize[1] = 0;
        pageModeDescriptor = 0;
        pageModeHorizontal = 0;
        pageModePrintArea[0] = 0;
        pageModePrintArea[1] = 0;
        pageModePrintArea[2] = 0;
        pageModePrintArea[3] = 0;
        pageModePrintDirection = 0;
        pageModeStation = 0;
        pageModeVertical = 0;
        bitmapMode = 1;
        sizeConfig = "";
        widthConfig = "";
        spacingConfig = "";
        fontConfig = "0,1,2";
        densityConfig = "0,0,0";
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 14; column++) {
                sizeTable[row][column] = 0;
            }
        }
        fixedDelay = 0L;
        bufferedGraphics = false;
    }

    // Hook for subclasses.
    protected void prepare()
    {
    }

    public final int getMapMode()
    {
        return mapMode;
    }

    /**
     * Only modes 1 to 4 are accepted; any other value is ignored without an error. When the mode
     * changes, each stored length is converted from the old mode to the new one, widths and x
     * values through convertWidth and heights and y values through convertHeight, so the values
     * keep their size on paper.
     */
    public final synchronized void setMapMode(int mode)
    {
        switch (mode) {
            case 1:
            case 2:
            case 3:
            case 4:
                if (mode != this.mapMode) {
                    recLineWidth = convertWidth(this.mapMode, mode, recLineWidth);
                    recLineHeight = convertHeight(this.mapMode, mode, recLineHeight);
                    recLineSpacing = convertWidth(this.mapMode, mode, recLineSpacing);
                    pageSize[0] = convertWidth(this.mapMode, mode, pageSize[0]);
                    pageSize[1] = convertHeight(this.mapMode, mode, pageSize[1]);
                    pageModePrintArea[0] = convertWidth(this.mapMode, mode, pageModePrintArea[0]);
                    pageModePrintArea[1] = convertHeight(this.mapMode, mode, pageModePrintArea[1]);
                    pageModePrintArea[2] = convertWidth(this.mapMode, mode, pageModePrintArea[2]);
                    pageModePrintArea[3] = convertHeight(this.mapMode, mode, pageModePrintArea[3]);
                    pageModeHorizontal = convertWidth(this.mapMode, mode, pageModeHorizontal);
                    pageModeVertical = convertHeight(this.mapMode, mode, pageModeVertical);
                    // The old mode is the source unit of every conversion above, so it is replaced
                    // only after all of them.
                    this.mapMode = mode;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns width,height of the page in the current map mode, such as 576,1200, or an empty
     * string until initPageMode has set the station to 2.
     */
    public final String getPageModeArea()
    {
        String area = "";
        if (pageModeStation == 2) {
            area = new StringBuilder(String.valueOf(pageSize[0])).append(",").append(pageSize[1]).toString();
        }
        return area;
    }

    public final int getPageModeDescriptor()
    {
        return pageModeDescriptor;
    }

    public final int getPageModeHorizontalPosition()
    {
        return pageModeHorizontal;
    }

    /**
     * Accepts any non-negative position, and only after initPageMode; otherwise throws 106.
     */
    public final void setPageModeHorizontalPosition(int position) throws DeviceException
    {
        if (pageModeStation == 2 && position >= 0) {
            this.pageModeHorizontal = position;
            return;
        }
        throw new DeviceException(106,
                "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
    }

    /**
     * Returns x,y,width,height of the print area, or an empty string before initPageMode.
     */
    public final String getPageModePrintArea()
    {
        String area = "";
        if (pageModeStation == 2) {
            area = new StringBuilder(String.valueOf(pageModePrintArea[0])).append(",").append(pageModePrintArea[1])
                    .append(",").append(pageModePrintArea[2]).append(",").append(pageModePrintArea[3]).toString();
        }
        return area;
    }

    /**
     * Needs initPageMode and four comma-separated integers; fewer than four, or a box whose origin
     * or far corner lies outside pageSize, throws 106. A non-numeric part throws
     * NumberFormatException from Integer.parseInt instead of DeviceException. Example with
     * pageSize 576 by 1200: 0,0,576,600 is accepted, but 100,0,500,600 is refused because 100 +
     * 500 = 600 exceeds 576.
     */
    public final void setPageModePrintArea(String area) throws DeviceException
    {
        boolean valid = false;
        int[] values = new int[4];
        if (pageModeStation == 2) {
            String[] parts = area.split(",");
            int count = 0;
            for (int k = 0; k < parts.length; k++) {
                values[count] = Integer.parseInt(parts[k]);
                // Parts after the fourth are ignored.
                if (++count >= 4) {
                    break;
                }
            }
            if (count == 4) {
                valid = true;
                int x = values[0];
                int y = values[1];
                // The origin may lie on the page edge itself, since the comparisons allow equality
                // with pageSize.
                if (x < 0 || pageSize[0] < x || y < 0 || pageSize[1] < y) {
                    valid = false;
                }
                int right = x + values[2];
                int bottom = y + values[3];
                // The far corner is the origin plus width and height, checked against the same
                // bounds as the origin.
                if (right < 0 || pageSize[0] < right || bottom < 0 || pageSize[1] < bottom) {
                    valid = false;
                }
            }
        }
        if (valid) {
            pageModePrintArea[0] = values[0];
            pageModePrintArea[1] = values[1];
            pageModePrintArea[2] = values[2];
            pageModePrintArea[3] = values[3];
            new StringBuilder(String.valueOf(pageModePrintArea[0])).append(",").append(pageModePrintArea[1]).append(",")
                    .append(pageModePrintArea[2]).append(",").append(pageModePrintArea[3]);
            return;
        }
        throw new DeviceException(106,
                "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
    }

    public final int getPageModePrintDirection()
    {
        return pageModePrintDirection;
    }

    /**
     * Accepts directions 1 to 4 only after initPageMode; flushPageMode sends direction minus 1, so
     * 1 to 4 become 0 to 3 in the command.
     */
    public final void setPageModePrintDirection(int direction) throws DeviceException
    {
        boolean valid = false;
        if (pageModeStation == 2) {
            switch (direction) {
                case 1:
                case 2:
                case 3:
                case 4:
                    valid = true;
                    break;
                default:
                    break;
            }
        }
        if (valid) {
            this.pageModePrintDirection = direction;
            return;
        }
        throw new DeviceException(106,
                "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
    }

    public final int getPageModeStation()
    {
        return pageModeStation;
    }

    /**
     * Enters page mode and resets position, direction and print area. The page width is
     * recLineWidth, already in the current mode, while the page height is printWidth converted
     * from map mode 1.
     */
    public final void initPageMode()
    {
        pageModeStation = 2;
        pageModeDescriptor = 10;
        pageModeVertical = 0;
        pageModeHorizontal = 0;
        pageModePrintDirection = 1;
        pageSize[0] = recLineWidth;
        // printWidth is stored in map mode 1, so it is converted here, unlike recLineWidth above.
        pageSize[1] = convertWidth(1, mapMode, printWidth);
        pageModePrintArea[0] = 0;
        pageModePrintArea[1] = 0;
        pageModePrintArea[2] = 0;
        pageModePrintArea[3] = 0;
        // The descriptor starts at 10 and becomes 15 when bitmapMode is 0.
        if (bitmapMode == 0) {
            pageModeDescriptor |= 5;
        }
    }

    public final int getPageModeVerticalPosition()
    {
        return pageModeVertical;
    }

    public final void setPageModeVerticalPosition(int position) throws DeviceException
    {
        if (pageModeStation == 2 && position >= 0) {
            this.pageModeVertical = position;
            return;
        }
        throw new DeviceException(106,
                "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
    }

    /**
     * Takes entry index from each comma list: font from fontConfig, line height from widthConfig
     * converted from map mode 1 to the current mode, density from densityConfig, and the pitch for
     * recLineChars from spacingConfig. linePitch is then recomputed from the current spacing in
     * map mode 1. An index beyond a list's length throws ArrayIndexOutOfBoundsException.
     */
    public final synchronized void applyLineConfig(int index)
    {
        Device.parseInts(rowConfig);
        int[] heights = Device.parseInts(widthConfig);
        int[] spacings = Device.parseInts(spacingConfig);
        int[] fonts = Device.parseInts(fontConfig);
        int[] densities = Device.parseInts(densityConfig);
        font = fonts[index];
        this.recLineHeight = convertHeight(1, mapMode, heights[index]);
        density = densities[index];
        int spacingDots = toDotsY(recLineSpacing);
        int lineWidthDots = toDotsX(this.recLineWidth);
        int heightDots = toDotsY(this.recLineHeight);
        linePitch = calcLineRate(spacingDots);
        recLineChars = calcColumns(spacings[index]);
        calcLineCount(lineWidthDots, heights[0], heightDots, spacingDots);
    }

    public final int getRecLineSpacing()
    {
        return recLineSpacing;
    }

    /**
     * Spacing must be positive. A value above 255 in map mode 1 is capped at 255 there and
     * converted back, so a spacing worth 300 in map mode 1 is stored as the current-mode
     * equivalent of 255. linePitch is then refreshed from the stored value.
     */
    public final synchronized void setRecLineSpacing(int spacing) throws DeviceException
    {
        if (spacing <= 0) {
            throw new DeviceException(106,
                    "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
        }
        if (toDotsY(spacing) > 255) {
            this.recLineSpacing = convertHeight(1, mapMode, 255);
        } else {
            this.recLineSpacing = spacing;
        }
        int spacingDots = toDotsY(this.recLineSpacing);
        int lineWidthDots = toDotsX(recLineWidth);
        int heightDots = toDotsY(recLineHeight);
        int[] heights = Device.parseInts(widthConfig);
        linePitch = calcLineRate(spacingDots);
        calcLineCount(lineWidthDots, heights[0], heightDots, spacingDots);
    }

    public final int getRecLineWidth()
    {
        return recLineWidth;
    }

    public final void cutPaper(int percentage) throws DeviceException
    {
        if (!cutSupported) {
            throw new DeviceException(106, "The receipt printer does not have paper cutting ability");
        }
        if (percentage == 0) {
            percentage = 100;
        }
        if (percentage >= 0 && percentage <= 100) {
            // The mask test holds for 259 but not for 257 or 258, so the cut is emitted only at
            // rotation 1 or 259; otherwise the call returns without output.
            if (rotation == 1 || (rotation & 0x103) == 259) {
                printNormal(new StringBuilder("\u001b|").append(percentage).append("P").toString());
            }
            return;
        }
        throw new DeviceException(106, "The invalid percentage was specified");
    }

    /**
     * Leaves page mode, drops any open transaction and queued rotated items, and resets all three
     * rotations to 1, all without sending the discarded data. It then sends
     * commandSet.getStatusRequest() if it returns bytes, waits 500 ms, and sends
     * commandSet.getAutoStatusEnable().
     */
    public final void clearOutput()
    {
        // Zeroed first so the estimate built for discarded output does not lengthen later waits.
        accumulatedDelay = 0L;
        if (printMode != 3 || pageCommands.size() > 0) {
            printMode = 3;
            pageCommands.removeAllElements();
        }
        if (transactionMode || transactionBuffer.size() > 0) {
            transactionMode = false;
            transactionGraphic = false;
            transactionBuffer.removeAllElements();
        }
        if (rotation != 1 || pendingItems.size() > 0) {
            rotationV = 1;
            rotationH = 1;
            rotation = 1;
            pendingItems.clear();
            pendingItems = new ArrayList();
        }
        // Write failures are swallowed: a failed first write skips the second, and a failed second
        // write just returns.
        boolean resetSent = true;
        try {
            byte[] resetCommand;
            // Each condition above checks a flag or a non-empty buffer, so a call with nothing to
            // discard still sends these two commands.
            if ((resetCommand = commandSet.getStatusRequest()) != null) {
                sendData(resetCommand);
                sleep(500L);
            }
        } catch (PortIoException e) {
            resetSent = false;
        }
        if (resetSent) {
            byte[] initCommand = commandSet.getAutoStatusEnable();
            try {
                sendData(initCommand);
            } catch (PortIoException e) {
                return;
            }
        }
    }

    /**
     * Converts the stored print area to map mode 1 and encodes each value as two bytes, low byte
     * first. The command is only added to pageCommands, so it reaches the printer with the next
     * flushPageMode. Requires initPageMode.
     */
    public final void applyPageModePrintArea() throws DeviceException
    {
        if (pageModeStation != 2) {
            throw new DeviceException(106,
                    "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
        }
        ByteBuilder buffer = new ByteBuilder();
        int x = toDotsX(pageModePrintArea[0]);
        int y = toDotsY(pageModePrintArea[1]);
        int width = toDotsX(pageModePrintArea[2]);
        int height = toDotsY(pageModePrintArea[3]);
        // Example: x = 300 is written as 44 then 1, since 300 % 256 = 44 and 300 / 256 = 1.
        buffer.write(new byte[]{27, 87, (byte) (x % 256), (byte) (x / 256), (byte) (y % 256), (byte) (y / 256),
                (byte) (width % 256), (byte) (width / 256), (byte) (height % 256), (byte) (height / 256)});
        buffer.write(new byte[]{24});
        pageCommands.add(buffer.getBytes());
    }

    /**
     * Only types 2 and 8 are accepted, and type 2 also needs the 2 bit of paperFlags; other types
     * throw 106. There is no page-mode path, so the feed is buffered in a transaction or sent at
     * once.
     */
    public final void markFeed(int type) throws DeviceException
    {
        byte[] command;
        switch (type) {
            case 2:
                if ((paperFlags & 2) != 2) {
                    throw new DeviceException(106,
                            "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
                }
                command = new byte[]{29, 12};
                break;
            case 8:
                command = new byte[]{12};
                break;
            default:
                throw new DeviceException(106,
                        "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
        }
        if (transactionMode) {
            transactionBuffer.add(command);
            // One unit of kind 10 is added to the wait estimate for the commit.
            addPrintTime(10, 1);
            return;
        }
        sendAndWait(this, command);
    }

    /**
     * Writes a fixed prefix including the direction byte pageModePrintDirection - 1, every
     * collected page command in order, and a one-byte terminator as one block. It does nothing
     * when no commands were collected and does not clear pageCommands; pageModePrint decides that.
     */
    private void flushPageMode() throws DeviceException
    {
        int size;
        if ((size = pageCommands.size()) == 0) {
            return;
        }
        ByteBuilder buffer = new ByteBuilder();
        // feed[2] stays 0 from array initialisation.
        byte[] feed = new byte[3];
        feed[0] = 27;
        feed[1] = 74;
        buffer.write(feed);
        buffer.write(new byte[]{27, 76});
        buffer.write(new byte[]{27, 84, (byte) (pageModePrintDirection - 1)});
        for (int k = 0; k < size; k++) {
            buffer.write((byte[]) pageCommands.elementAt(k));
        }
        buffer.write(new byte[]{12});
        byte[] bytes = buffer.getBytes();
        // Inside a transaction accumulatedDelay is kept, so the commit's timeout still covers this
        // page.
        if (transactionMode) {
            transactionBuffer.add(bytes);
            return;
        }
        sendAndWait(this, bytes);
        accumulatedDelay = 0L;
    }

    /**
     * Control codes: 1 starts collecting, 2 prints what was collected and keeps collecting, 3
     * prints and leaves page mode, 4 discards and leaves. Calls need initPageMode and rotation 1,
     * else 106. A control equal to the current printMode does nothing, other values return
     * silently, and leaving page mode with 3 or 4 while printMode is already 3 throws 106.
     */
    public final void pageModePrint(int control) throws DeviceException
    {
        if (!directionAllowed) {
            throw new DeviceException(106,
                    "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
        }
        if (pageModeStation == 2 && rotation == 1) {
            if (control != this.printMode) {
                switch (control) {
                    case 1:
                        this.printMode = control;
                        // A fresh Vector drops commands left over from an earlier page.
                        pageCommands = new Vector();
                        return;
                    case 2:
                        if (this.printMode != 1) {
                            throw new DeviceException(106,
                                    "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
                        }
                        // printMode stays 1, and the collected commands are not cleared here, so
                        // they remain in pageCommands while collecting continues.
                        flushPageMode();
                        return;
                    case 3:
                        flushPageMode();
                        break;
                    case 4:
                        break;
                    default:
                        return;
                }
                // For control 4 this is where a call without a prior 1 is refused.
                if (this.printMode == 3) {
                    throw new DeviceException(106,
                            "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
                }
                pageCommands.removeAllElements();
                this.printMode = 3;
            }
            return;
        }
        throw new DeviceException(106,
                "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
    }

    /**
     * 11 opens a transaction and 12 commits it; other values throw 106. Opening while already open
     * keeps the buffer. Commit concatenates all buffered blocks and sends them with one
     * sendAndWait, whose timeout includes the estimate added while buffering. State is cleared
     * only after the send succeeds, so a failed commit leaves the transaction open with its data.
     * Exceptions other than DeviceException become 111.
     */
    public final void transactionPrint(int control) throws DeviceException
    {
        if (control != 11 && control != 12) {
            throw new DeviceException(106);
        }
        try {
            if (control == 11) {
                if (!transactionMode) {
                    transactionMode = true;
                    // A new Vector rather than clearing, so blocks from an earlier failed commit
                    // are dropped when a new transaction opens.
                    transactionBuffer = new Vector();
                }
                return;
            }
            if (control != 12) {
                return;
            }
            int size;
            if ((size = transactionBuffer.size()) > 0) {
                ByteBuilder buffer = new ByteBuilder();
                for (int k = 0; k < size; k++) {
                    buffer.write((byte[]) transactionBuffer.elementAt(k));
                }
                byte[] bytes = buffer.getBytes();
                // A commit with nothing buffered sends nothing but still clears the state below.
                sendAndWait(this, bytes);
            }
            transactionMode = false;
            this.transactionGraphic = false;
            transactionBuffer.removeAllElements();
            accumulatedDelay = 0L;
        } catch (DeviceException e) {
            throw e;
        } catch (Exception e) {
            throw new DeviceException(111, "The device can not perform the requested operation");
        }
    }

    /**
     * Stores bitmap number 1 to 20; other numbers throw 106. An empty file name deletes instead:
     * bitmapMode 0 removes it from printerModel, 2 deletes it from printer memory, and other modes
     * throw. Type 8 needs wide8Bitmap and loads the image as graphics. DeviceExceptions pass
     * through; any other exception, including an interruption of the 500 ms sleeps, becomes 111.
     */
    public final synchronized void setNVBitmap(int bitmapNumber, String fileName, int width, int type, boolean halftone)
            throws DeviceException
    {
        boolean graphics = false;
        if (type == 8) {
            if (!wide8Bitmap) {
                throw new DeviceException(106);
            }
            graphics = true;
        }
        if (bitmapNumber > 0 && bitmapNumber <= 20) {
            if (bitmapMode == 2) {
                bufferedGraphics = false;
            }
            try {
                // A null file name skips this check and fails in loadBitmap with 106.
                if (fileName != null && fileName.length() == 0) {
                    switch (bitmapMode) {
                        case 0:
                            printerModel.removeBitmap(bitmapNumber);
                            return;
                        case 2:
                            deleteNvBitmap(bitmapNumber);
                            return;
                        default:
                            throw new DeviceException(106, "Delete is not supported.");
                    }
                }
                // The width is passed as given and alignment as -1.
                ImageItem bitmap = loadBitmap(fileName, width, -1, halftone, graphics);
                // Mode 0 keeps the bitmap in printerModel only, after a size check: at most 8184
                // by 2303 dots for raster images or 8192 by 26208 for graphics.
                if (bitmapMode == 0) {
                    if (!graphics && (bitmap.dotWidth > 8184 || bitmap.dotHeight > 2303)
                            || graphics && (bitmap.dotWidth > 8192 || bitmap.dotHeight > 26208)) {
                        throw new DeviceException(206, "Bitmap size is too big.", (byte) 0);
                    }
                    printerModel.putBitmap(bitmapNumber, bitmap);
                    return;
                }
                // Mode 1 stores the bitmap in printerModel and then sends one command holding
                // every bitmap from 1 to bitmapNumber, so all lower numbers must already be
                // stored; a missing one removes the new bitmap again and throws 106. The limit
                // here is 8184 by 2304 dots.
                if (bitmapMode == 1) {
                    int dotWidth = bitmap.dotWidth;
                    int dotHeight = bitmap.dotHeight;
                    if (dotWidth <= 8184 && dotHeight <= 2304) {
                        bitmap.image.toColumnBytes();
                        Thread.sleep(500L);
                        printerModel.putBitmap(bitmapNumber, bitmap);
                        ByteBuilder buffer = new ByteBuilder();
                        byte[] prefix = new byte[3];
                        prefix[0] = 27;
                        prefix[1] = 123;
                        buffer.write(prefix);
                        buffer.write(new byte[]{28, 113, (byte) bitmapNumber});
                        int totalSize = 0;
                        // Each entry is its width and height in bytes, each as low byte then high
                        // byte, followed by its column data. Example: 200 by 100 dots gives 25 and
                        // 13 bytes, rounded up from dots / 8.
                        for (int n = 0; n < bitmapNumber; n++) {
                            int xLow;
                            int xHigh;
                            int yLow;
                            int yHigh;
                            byte[] columns;
                            try {
                                // Stored bitmaps are looked up by n + 1, so the loop covers
                                // numbers 1 to bitmapNumber.
                                ImageItem stored = (ImageItem) printerModel.items.get(n + 1);
                                int xBytes = (stored.dotWidth + 7) / 8;
                                int yBytes = (stored.dotHeight + 7) / 8;
                                xLow = xBytes % 256;
                                xHigh = xBytes / 256;
                                yLow = yBytes % 256;
                                yHigh = yBytes / 256;
                                columns = stored.image.toColumnBytes();
                                int length = columns.length;
                                // With bitmapPacketMode 0, 2500 bytes start three 1020-byte units,
                                // (2500 + 1019) / 1020 = 3, and count as 3 << 10 = 3072 bytes.
                                totalSize += bitmapPacketMode == 0 ? (length + 1019) / 1020 << 10 : length;
                            } catch (Exception e) {
                                printerModel.removeBitmap(bitmapNumber);
                                throw new DeviceException(106, "Bitmap number is invalid.");
                            }
                            buffer.append((byte) xLow);
                            buffer.append((byte) xHigh);
                            buffer.append((byte) yLow);
                            buffer.append((byte) yHigh);
                            buffer.write(columns);
                        }
                        // The counted total must stay below maxBitmapBytes; the block goes out
                        // with the fixed 60-second timeout of sendAndWaitLong.
                        if (totalSize < maxBitmapBytes) {
                            sendAndWaitLong(this, buffer.getBytes());
                            Thread.sleep(500L);
                            return;
                        }
                        throw new DeviceException(206, "Bitmap size is too big.", (byte) 0);
                    }
                    throw new DeviceException(206, "Bitmap size is too big.", (byte) 0);
                }
                // Other modes write NV graphics to the printer itself: the old entry under the
                // same key is deleted first, then the new data must fit in the free capacity the
                // printer reports.
                ByteBuilder buffer = new ByteBuilder();
                if (!graphics) {
                    byte[] header = {29, 56, 76};
                    ByteBuilder data = new ByteBuilder();
                    // The key is the bitmap number as two digit characters: 7 gives 0x30 0x37 and
                    // 12 gives 0x31 0x32.
                    byte[] key = {(byte) (bitmapNumber / 10 | 0x30), (byte) (bitmapNumber % 10 | 0x30)};
                    data.write(new byte[]{48, 67, 48});
                    data.write(new byte[]{key[0], key[1], 1});
                    int dotWidth = bitmap.dotWidth;
                    int dotHeight = bitmap.dotHeight;
                    // Rows are padded to a multiple of 32 dots: 100 dots gives ((100 + 31) / 32)
                    // << 2 = 16 bytes, so paddedWidth is 128.
                    int rowBytes = (dotWidth + 31) / 32 << 2;
                    int paddedWidth = rowBytes << 3;
                    data.write(new byte[]{(byte) (paddedWidth % 256), (byte) (paddedWidth / 256), (byte) (dotHeight % 256),
                            (byte) (dotHeight / 256)});
                    data.write(new byte[]{49});
                    data.write(bitmap.image.toRasterBytes());
                    // The limits use the padded width, so an image up to 8192 padded dots wide and
                    // 2304 high is accepted.
                    if (data.length > maxBitmapBytes || paddedWidth > 8192 || dotHeight > 2304) {
                        throw new DeviceException(206, "Bitmap size is too big.", (byte) 0);
                    }
                    // The old image under this key is deleted before the free capacity is read.
                    deleteNvBitmap(bitmapNumber);
                    if (data.length > getNvFreeCapacity()) {
                        throw new DeviceException(206, "Bitmap size is too big.", (byte) 0);
                    }
                    buffer.write(header);
                    // The data length is sent as four bytes, low byte first: 70000 gives 0x70,
                    // 0x11, 0x01, 0x00.
                    byte sizeByte0 = (byte) data.length;
                    byte sizeByte1 = (byte) (data.length >> 8);
                    byte sizeByte2 = (byte) (data.length >> 16);
                    int sizeByte3 = data.length >> 24;
                    buffer.write(new byte[]{sizeByte0, sizeByte1, sizeByte2, (byte) sizeByte3});
                    buffer.write(data.getBytes());
                } else {
                    // The graphics block already carries its header from toBytesWithHeader, and
                    // anything above 393216 bytes throws 114 with 206.
                    byte[] stored = null;
                    if (bitmap.graphicsImage != null
                            && (stored = bitmap.graphicsImage.toBytesWithHeader(bitmapNumber, true)).length > 393216) {
                        throw new DeviceException(114, 206);
                    }
                    if (stored.length > maxBitmapBytes) {
                        throw new DeviceException(206, "Bitmap size is too big.", (byte) 0);
                    }
                    deleteNvBitmap(bitmapNumber);
                    if (stored.length > getNvFreeCapacity()) {
                        throw new DeviceException(206, "Bitmap size is too big.", (byte) 0);
                    }
                    buffer.write(stored);
                }
                sendAndWaitLong(this, buffer.getBytes());
                return;
            } catch (DeviceException e) {
                throw e;
            } catch (Exception e) {
                throw new DeviceException(111, "The device can not perform the requested operation");
            }
        }
        throw new DeviceException(106, "Bitmap number is invalid.");
    }

    /**
     * Only the low 12 bits select the direction: 1 and 259 always, 257 and 258 when the model
     * supports them, else 106. Items queued under the old rotation are rendered with
     * previousRotation and sent or buffered before the new values are stored.
     */
    public final void rotatePrint(int mode) throws DeviceException
    {
        int previousRotation = this.rotation;
        int direction;
        switch (direction = mode & 0xfff) {
            case 1:
            case 259:
                break;
            case 257:
                if (!rotate257Supported) {
                    throw new DeviceException(106,
                            "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
                }
                break;
            case 258:
                if (!rotate258Supported) {
                    throw new DeviceException(106,
                            "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
                }
                break;
            default:
                throw new DeviceException(106, "Invalid value specified for rotation");
        }
        int barcodeDirection;
        // Bit 0x1000 extends the direction to barcodes and bit 0x2000 to bitmaps; without them
        // those keep 1. Example: 0x1103 sets rotation and rotationH to 259 and rotationV to 1.
        if ((mode & 0x1000) != 0) {
            barcodeDirection = direction;
        } else {
            barcodeDirection = 1;
        }
        int bitmapDirection;
        if ((mode & 0x2000) != 0) {
            bitmapDirection = direction;
        } else {
            bitmapDirection = 1;
        }
        // Returning to 1 or 259 from a different rotation while headerSent is false sets both
        // rotationChanged and headerSent.
        if ((direction == 1 || direction == 259) && direction != this.rotation && !headerSent) {
            rotationChanged = true;
            headerSent = true;
        }
        // Rendering happens on every call with queued items, even when the direction does not
        // change.
        if (pendingItems.size() > 0) {
            // this.rotation has not changed yet, so the builder is configured with the rotation
            // the items were queued under.
            ReceiptBuilder builder = new ReceiptBuilder(printerModel.commandSet, connection, useGraphics);
            builder.configure(mapMode, this.rotation, symbologies, printerModel, encoding);
            builder.setSettings(this);
            byte[] data = builder.renderDocument(pendingItems, previousRotation);
            if (transactionMode) {
                transactionBuffer.add(data);
            } else {
                sendAndWait(this, data);
            }
            pendingItems.clear();
            pendingItems = new ArrayList();
            // Queued bitmaps are numbered from 900 again once their queue has been rendered.
            printerModel.nextBitmapNumber = 900;
        }
        this.rotation = direction;
        rotationH = barcodeDirection;
        rotationV = bitmapDirection;
    }

    /**
     * Null throws 106. In page mode the text is rendered with rotation 1 into pageCommands; at
     * rotation 1 or 259 it is rendered by ReceiptBuilder.appendText and sent or buffered; at 257
     * or 258 it is queued in pendingItems for rotatePrint to render.
     */
    public final void printNormal(String data) throws DeviceException
    {
        if (data == null) {
            throw new DeviceException(106,
                    "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
        }
        // textPending is set on every call, so the direct path below always configures the builder
        // with the current rotation and buffers whenever a transaction is open.
        textPending = true;
        if (printMode == 1) {
            ReceiptBuilder builder = new ReceiptBuilder(printerModel.commandSet, connection, useGraphics);
            builder.configure(mapMode, 1, symbologies, printerModel, encoding);
            builder.setSettings(this);
            byte[] bytes = builder.renderText(data);
            pageCommands.add(bytes);
            return;
        }
        // Empty text throws 106 only on this direct path; the page-mode and queued paths accept
        // it.
        if (this.rotation != 258 && this.rotation != 257) {
            if (data.length() <= 0) {
                throw new DeviceException(106,
                        "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
            }
            ReceiptBuilder builder = new ReceiptBuilder(printerModel.commandSet, connection, useGraphics);
            int textRotation;
            if (textPending) {
                textRotation = this.rotation;
            } else {
                textRotation = 1;
            }
            builder.configure(mapMode, textRotation, symbologies, printerModel, encoding);
            builder.setSettings(this);
            byte[] bytes = builder.appendText(data, headerSent);
            if (transactionMode && textPending) {
                textPending = false;
                transactionBuffer.add(bytes);
                // Inside a transaction the builder's printed height is added to the wait estimate;
                // outside, it replaces it, so this send's timeout covers just this text.
                accumulatedDelay += builder.getPrintedHeight();
            } else {
                accumulatedDelay = builder.getPrintedHeight();
                sendAndWait(this, bytes);
            }
            // headerSent follows builder.isAtLineStart() after every direct text output, buffered
            // or sent.
            headerSent = builder.isAtLineStart();
            return;
        }
        // Queued text gets a fixed three-byte prefix and the current line spacing, read back by
        // ReceiptBuilder.renderDocument.
        byte[] prefix = new byte[3];
        prefix[0] = 27;
        prefix[1] = 124;
        prefix[2] = 78;
        String text = new String(prefix).concat(data);
        HashMap item = new HashMap();
        item.put("PrintData", text);
        item.put("RecLineSpacing", recLineSpacing);
        pendingItems.add(item);
    }

    /**
     * Types 8 and 16 load the image as graphics and need wide8Bitmap; other types load it as a
     * 1-bit raster. Output goes through outputBitmap, and exceptions other than DeviceException
     * become 111.
     */
    public final void printBitmap(String fileName, int width, int alignment, int type, boolean halftone)
            throws DeviceException
    {
        boolean graphics = false;
        if (type == 8 || type == 16) {
            if (!wide8Bitmap) {
                throw new DeviceException(106);
            }
            graphics = true;
        }
        try {
            outputBitmap(loadBitmap(fileName, width, alignment, halftone, graphics), type);
        } catch (DeviceException e) {
            throw e;
        } catch (Exception e) {
            throw new DeviceException(111, "The device can not perform the requested operation");
        }
    }

    /**
     * Same as the file overload, with an Android Bitmap as the source.
     */
    public final void printBitmap(Bitmap bitmap, int width, int alignment, int type, boolean halftone)
            throws DeviceException
    {
        boolean graphics = false;
        if (type == 8 || type == 16) {
            if (!wide8Bitmap) {
                throw new DeviceException(106);
            }
            graphics = true;
        }
        try {
            outputBitmap(loadBitmap(bitmap, width, alignment, halftone, graphics), type);
        } catch (DeviceException e) {
            throw e;
        } catch (Exception e) {
            throw new DeviceException(111, "The device can not perform the requested operation");
        }
    }

    /**
     * Page mode renders the image into pageCommands; rotationV 257 or 258 stores it in
     * printerModel and queues a text reference to it; otherwise bytes are built for the type and
     * sent or buffered. Type 8 builds graphics, 16 buffered graphics, 2 a banded bit image, and
     * any other type a raster bitmap.
     */
    private void outputBitmap(ImageItem bitmap, int type) throws DeviceException
    {
        try {
            boolean graphics = false;
            if (printMode == 1) {
                ReceiptBuilder builder = new ReceiptBuilder(printerModel.commandSet, connection, useGraphics);
                builder.configure(mapMode, 1, symbologies, printerModel, encoding);
                builder.setSettings(this);
                byte[] bytes = builder.renderImage(bitmap);
                pageCommands.add(bytes);
                addPrintTime(6, bytes.length);
                return;
            }
            if (rotationV == 258 || rotationV == 257) {
                // Numbers count up from nextBitmapNumber, which rotatePrint resets to 900, so each
                // queued image has its own slot until the queue is rendered.
                int number = printerModel.nextBitmapNumber;
                printerModel.putBitmap(number, bitmap);
                HashMap item = new HashMap();
                item.put("PrintData", String.format("\u001b|%dB", Integer.valueOf(number)));
                item.put("RecLineSpacing", recLineSpacing);
                pendingItems.add(item);
                printerModel.nextBitmapNumber++;
                return;
            }
            byte[] data;
            if (type == 8) {
                bufferedGraphics = false;
                data = buildGraphicsBitmap(bitmap);
                graphics = true;
            } else if (type == 16) {
                bufferedGraphics = true;
                data = buildGraphicsBitmap(bitmap);
                graphics = true;
            } else if (type == 2) {
                data = buildBitImage(bitmap);
            } else {
                data = buildRasterBitmap(bitmap, false);
            }
            if (transactionMode) {
                transactionBuffer.add(data);
                // transactionGraphic keeps only the kind of the last buffered image.
                transactionGraphic = graphics;
                addPrintTime(6, data.length);
                return;
            }
            // setPrintTime replaces the estimate so this send waits for this image only; inside a
            // transaction addPrintTime adds to it instead.
            setPrintTime(6, data.length);
            sendAndWait(this, data);
        } catch (DeviceException e) {
            throw e;
        } catch (Exception e) {
            throw new DeviceException(111, "The device can not perform the requested operation");
        }
    }

    private ImageItem loadBitmap(String fileName, int width, int alignment, boolean halftone, boolean graphics)
            throws DeviceException
    {
        if (fileName == null) {
            throw new DeviceException(106, "File name not found.");
        }
        boolean isUrl = false;
        try {
            new URL(fileName);
            isUrl = true;
        } catch (Exception e) {
            // not a URL; treated as a plain path
        }
        File file;
        if (isUrl) {
            String uriText = fileName.replaceAll("file://", "file:///").replaceAll(" ", "%20");
            URI uri;
            try {
                uri = new URI(uriText).parseServerAuthority();
            } catch (Exception e) {
                throw new DeviceException(109, "File name not found.");
            }
            file = new File(uri);
        } else {
            file = new File(fileName);
        }
        if (!file.exists()) {
            throw new DeviceException(109, "File name not found.");
        }
        String name = file.getName();
        String extension;
        // The part after the last dot must be bmp, jpg, jpeg, png or gif in any letter case, else
        // 207; receipt.PNG gives png. A name without a dot is compared as a whole.
        if (!(extension = name.substring(name.lastIndexOf(46) + 1, name.length()).toLowerCase()).equalsIgnoreCase("bmp")
                && !extension.equalsIgnoreCase("jpg") && !extension.equalsIgnoreCase("jpeg")
                && !extension.equalsIgnoreCase("png") && !extension.equalsIgnoreCase("gif")) {
            throw new DeviceException(207,
                    "The specifed file is either not a bitmap file, or it is an unsupported format.", (byte) 0);
        }
        ImageItem bitmap = new ImageItem();
        // A negative width or alignment passes through unchanged, and alignments -1, -2 and -3 are
        // read by the builders as left, centre and right. A positive width is converted to map
        // mode 1 and divided by printerModel.getRatioX(): 576 with ratio 2 gives 288.
        int scaledWidth = width < 0 ? width : toDotsX(width) / printerModel.getRatioX();
        int alignmentDots = alignment < 0 ? alignment : toDotsX(alignment);
        try {
            bitmap.graphics = graphics;
            BitmapConverter converter = new BitmapConverter(file.getPath(), scaledWidth, halftone, graphics);
            byte[] data = converter.toRasterBytes();
            int rowBytes = converter.getWidth();
            int rows = converter.getHeight();
            // For 1-bit images the row count is recomputed from the data, e.g. 3000 bytes at 30
            // bytes per row gives 100 rows; graphics images keep the converter's height and are
            // wrapped in a RasterImage with !halftone as its last argument.
            if (!bitmap.graphics) {
                rows = data.length / rowBytes;
                bitmap.image = converter;
            } else {
                bitmap.graphicsImage = new RasterImage(data, rowBytes, rows, !halftone);
            }
            bitmap.height = rows;
            bitmap.width = rowBytes;
            bitmap.dotHeight = converter.getDotHeight();
            bitmap.dotWidth = converter.getDotWidth();
            bitmap.alignment = alignmentDots;
            return bitmap;
        } catch (DeviceException e) {
            throw e;
        } catch (Exception e) {
            throw new DeviceException(207,
                    "The specifed file is either not a bitmap file, or it is an unsupported format.", (byte) 0);
        }
    }

    /**
     * Same steps as the file overload without the path handling; null data throws 106.
     */
    private ImageItem loadBitmap(byte[] imageData, int width, int alignment, boolean halftone, boolean graphics)
            throws DeviceException
    {
        if (imageData == null) {
            throw new DeviceException(106);
        }
        ImageItem bitmap = new ImageItem();
        int scaledWidth = width < 0 ? width : toDotsX(width) / printerModel.getRatioX();
        int alignmentDots = alignment < 0 ? alignment : toDotsX(alignment);
        try {
            bitmap.graphics = graphics;
            BitmapConverter converter = new BitmapConverter(imageData, scaledWidth, halftone, graphics);
            byte[] data = converter.toRasterBytes();
            int rowBytes = converter.getWidth();
            int rows = converter.getHeight();
            if (!bitmap.graphics) {
                rows = data.length / rowBytes;
                bitmap.image = converter;
            } else {
                bitmap.graphicsImage = new RasterImage(data, rowBytes, rows, !halftone);
            }
            bitmap.height = rows;
            bitmap.width = rowBytes;
            bitmap.dotHeight = converter.getDotHeight();
            bitmap.dotWidth = converter.getDotWidth();
            bitmap.alignment = alignmentDots;
            return bitmap;
        } catch (DeviceException e) {
            throw e;
        } catch (Exception e) {
            throw new DeviceException(207,
                    "The specifed file is either not a bitmap file, or it is an unsupported format.", (byte) 0);
        }
    }

    /**
     * Same steps as the file overload for an Android Bitmap; null throws 106.
     */
    private ImageItem loadBitmap(Bitmap source, int width, int alignment, boolean halftone, boolean graphics)
            throws DeviceException
    {
        if (source == null) {
            throw new DeviceException(106);
        }
        ImageItem bitmap = new ImageItem();
        int scaledWidth = width < 0 ? width : toDotsX(width) / printerModel.getRatioX();
        int alignmentDots = alignment < 0 ? alignment : toDotsX(alignment);
        try {
            bitmap.graphics = graphics;
            BitmapConverter converter = new BitmapConverter(source, scaledWidth, halftone, graphics);
            byte[] data = converter.toRasterBytes();
            int rowBytes = converter.getWidth();
            int rows = converter.getHeight();
            if (!bitmap.graphics) {
                rows = data.length / rowBytes;
                bitmap.image = converter;
            } else {
                bitmap.graphicsImage = new RasterImage(data, rowBytes, rows, !halftone);
            }
            bitmap.height = rows;
            bitmap.width = rowBytes;
            bitmap.dotHeight = converter.getDotHeight();
            bitmap.dotWidth = converter.getDotWidth();
            bitmap.alignment = alignmentDots;
            return bitmap;
        } catch (DeviceException e) {
            throw e;
        } catch (Exception e) {
            throw new DeviceException(207,
                    "The specifed file is either not a bitmap file, or it is an unsupported format.", (byte) 0);
        }
    }

    /**
     * Writes an optional init command, upside-down off, an alignment or position command, line
     * spacing 0, the raster data, and then left alignment and position 0 so later output starts at
     * the left margin. The image is flipped when rotationV is 259, or when followRotation is true
     * and rotation is 259.
     */
    public final byte[] buildRasterBitmap(ImageItem bitmap, boolean followRotation) throws DeviceException
    {
        ByteBuilder buffer = new ByteBuilder();
        try {
            if (!headerSent) {
                buffer.write(printerModel.commandSet.initCommand());
                headerSent = true;
            }
            buffer.write(printerModel.commandSet.getUpsideDownOff());
            byte[] data = bitmap.image.toRasterBytes();
            int alignment = bitmap.alignment;
            int scale = printerModel.getRatioX();
            if (rotationV != 259 && (!followRotation || rotation != 259)) {
                if (alignment == -2) {
                    buffer.write(printerModel.commandSet.getAlignCenterCommand());
                    // Centring is also done in the data: each row is shifted right by half its
                    // padding. With 30 bytes per row (240 dots) and a 200-dot image there are 40
                    // dots of padding; passing 220 makes the shift 240 - 220 = 20 bits.
                    data = alignBits(data, bitmap.dotWidth + ((bitmap.width << 3) - bitmap.dotWidth) / 2, bitmap.width);
                } else if (alignment == -1) {
                    buffer.write(printerModel.commandSet.getAlignLeftCommand());
                } else if (alignment == -3) {
                    buffer.write(printerModel.commandSet.getAlignRightCommand());
                    // Right alignment shifts by the full padding so the image ends at the row's
                    // right edge.
                    data = alignBits(data, bitmap.dotWidth, bitmap.width);
                } else {
                    if (alignment < 0) {
                        throw new DeviceException(106, "Alignment is invalid or too long");
                    }
                    buffer.write(printerModel.commandSet.getPositionCommand(alignment));
                }
            } else {
                // The image is first pushed to the row's right edge and then reversed, which puts
                // it at the left edge upside down; the left and right commands are swapped to
                // match.
                data = reverseBits(alignBits(data, bitmap.dotWidth, bitmap.width));
                if (alignment == -2) {
                    buffer.write(printerModel.commandSet.getAlignCenterCommand());
                    data = alignBits(data, bitmap.dotWidth + ((bitmap.width << 3) - bitmap.dotWidth) / 2, bitmap.width);
                } else if (alignment == -1) {
                    buffer.write(printerModel.commandSet.getAlignRightCommand());
                    data = alignBits(data, bitmap.dotWidth, bitmap.width);
                } else if (alignment == -3) {
                    buffer.write(printerModel.commandSet.getAlignLeftCommand());
                } else {
                    if (alignment < 0) {
                        throw new DeviceException(106, "Alignment is invalid or too long");
                    }
                    int lineWidthDots = toDotsX(recLineWidth);
                    int position;
                    // A positive offset is mirrored from the right edge: 576-dot lines, a 200-dot
                    // image at ratio 1 and offset 50 give 576 - 200 - 50 = 326; a negative result
                    // becomes 0.
                    if ((position = lineWidthDots - bitmap.dotWidth * scale - alignment) < 0) {
                        position = 0;
                    }
                    buffer.write(printerModel.commandSet.getPositionCommand(position));
                }
            }
            buffer.write(printerModel.commandSet.getLineSpacingCommand(0));
            buffer.write(printerModel.commandSet.getRasterBitmap(data, bitmap.dotWidth, bitmap.dotHeight));
            buffer.write(printerModel.commandSet.getAlignLeftCommand());
            buffer.write(printerModel.commandSet.getPositionCommand(0));
        } catch (DeviceException e) {
            throw e;
        } catch (Exception e) {
            throw new DeviceException(207,
                    "The specifed file is either not a bitmap file, or it is an unsupported format.", (byte) 0);
        }
        return buffer.getBytes();
    }

    /**
     * Same layout as buildRasterBitmap, but the image goes out through commandSet.getBandedBitmap
     * and bits are only moved when flipping, so alignment is left to the align commands. A null
     * result from the command set throws 106.
     */
    private byte[] buildBitImage(ImageItem bitmap) throws DeviceException
    {
        ByteBuilder buffer = new ByteBuilder();
        try {
            if (!headerSent) {
                buffer.write(printerModel.commandSet.initCommand());
                headerSent = true;
            }
            buffer.write(printerModel.commandSet.getUpsideDownOff());
            byte[] data = bitmap.image.toRasterBytes();
            int alignment = bitmap.alignment;
            int scale = printerModel.getRatioX();
            // Unlike buildRasterBitmap, only rotationV is checked; the current rotation never
            // flips a bit image.
            if (rotationV == 259) {
                data = reverseBits(alignBits(data, bitmap.dotWidth, bitmap.width));
                if (alignment == -2) {
                    buffer.write(printerModel.commandSet.getAlignCenterCommand());
                } else if (alignment == -1) {
                    buffer.write(printerModel.commandSet.getAlignRightCommand());
                } else if (alignment == -3) {
                    buffer.write(printerModel.commandSet.getAlignLeftCommand());
                } else {
                    if (alignment < 0) {
                        throw new DeviceException(106, "Alignment is invalid or too long");
                    }
                    int position;
                    if ((position = toDotsX(recLineWidth) - bitmap.dotWidth * scale - alignment) < 0) {
                        position = 0;
                    }
                    buffer.write(printerModel.commandSet.getPositionCommand(position));
                }
            } else if (alignment == -2) {
                buffer.write(printerModel.commandSet.getAlignCenterCommand());
            } else if (alignment == -1) {
                buffer.write(printerModel.commandSet.getAlignLeftCommand());
            } else if (alignment == -3) {
                buffer.write(printerModel.commandSet.getAlignRightCommand());
            } else {
                if (alignment < 0) {
                    throw new DeviceException(106, "Alignment is invalid or too long");
                }
                buffer.write(printerModel.commandSet.getPositionCommand(alignment));
            }
            buffer.write(printerModel.commandSet.getLineSpacingCommand(0));
            byte[] image;
            // A command set without banded-image support is expected to return null here.
            if ((image = printerModel.commandSet.getBandedBitmap(data, bitmap.dotWidth, bitmap.dotHeight)) == null) {
                throw new DeviceException(106);
            }
            buffer.write(image);
            buffer.write(printerModel.commandSet.getAlignLeftCommand());
            buffer.write(printerModel.commandSet.getPositionCommand(0));
        } catch (DeviceException e) {
            throw e;
        } catch (Exception e) {
            throw new DeviceException(207,
                    "The specifed file is either not a bitmap file, or it is an unsupported format.", (byte) 0);
        }
        return buffer.getBytes();
    }

    /**
     * Accepts bitmap.width up to 8192 and bitmap.height up to 26208, else 114 with 206. The bytes
     * are not flipped here: upsideDown, the alignment and the line width in map mode 1 are handed
     * to RasterImage, which crops and turns the image.
     */
    private byte[] buildGraphicsBitmap(ImageItem bitmap) throws DeviceException
    {
        boolean upsideDown = false;
        if (bitmap.width <= 8192 && bitmap.height <= 26208) {
            ByteBuilder buffer = new ByteBuilder();
            try {
                if (!headerSent) {
                    buffer.write(printerModel.commandSet.initCommand());
                    headerSent = true;
                }
                buffer.write(printerModel.commandSet.getUpsideDownOff());
                int alignment = bitmap.alignment;
                int scale = printerModel.getRatioX();
                int lineWidthDots = toDotsX(recLineWidth);
                if (rotationV == 259) {
                    upsideDown = true;
                    if (alignment == -2) {
                        buffer.write(printerModel.commandSet.getAlignCenterCommand());
                    } else if (alignment == -1) {
                        buffer.write(printerModel.commandSet.getAlignRightCommand());
                    } else if (alignment == -3) {
                        buffer.write(printerModel.commandSet.getAlignLeftCommand());
                    } else {
                        if (alignment < 0) {
                            throw new DeviceException(106, "Alignment is invalid or too long");
                        }
                        int position;
                        if ((position = lineWidthDots - bitmap.dotWidth * scale - alignment) < 0) {
                            position = 0;
                        }
                        buffer.write(printerModel.commandSet.getPositionCommand(position));
                    }
                } else if (alignment == -2) {
                    buffer.write(printerModel.commandSet.getAlignCenterCommand());
                } else if (alignment == -1) {
                    buffer.write(printerModel.commandSet.getAlignLeftCommand());
                } else if (alignment == -3) {
                    buffer.write(printerModel.commandSet.getAlignRightCommand());
                } else {
                    if (alignment < 0) {
                        throw new DeviceException(106, "Alignment is invalid or too long");
                    }
                    buffer.write(printerModel.commandSet.getPositionCommand(alignment));
                }
                buffer.write(printerModel.commandSet.getLineSpacingCommand(0));
                // With bufferedGraphics the data is placed between two fixed command sequences and
                // capped at 393216 bytes; otherwise it is written directly.
                if (bufferedGraphics) {
                    buffer.write(new byte[]{29, 40, 76, 5, 0, 48, 81, 67, 76, 82});
                    byte[] data;
                    if ((data = bitmap.graphicsImage.rotateAndCropFixed(upsideDown, alignment, lineWidthDots)).length > 393216) {
                        throw new DeviceException(206, "Bitmap size is too big.", (byte) 0);
                    }
                    buffer.write(data);
                    buffer.write(new byte[]{29, 40, 76, 6, 0, 48, 85, 57, 57, 1, 1});
                } else {
                    buffer.write(bitmap.graphicsImage.rotateAndCrop(upsideDown, alignment, lineWidthDots));
                }
                buffer.write(printerModel.commandSet.getAlignLeftCommand());
                buffer.write(printerModel.commandSet.getPositionCommand(0));
            } catch (DeviceException e) {
                throw e;
            } catch (Exception e) {
                // Errors other than DeviceException become 114 with 207.
                throw new DeviceException(114, 207);
            }
            return buffer.getBytes();
        }
        throw new DeviceException(114, 206);
    }

    // Shifts every row of a 1-bit raster right by (rowBytes * 8 - dotWidth) bits.
    private static byte[] alignBits(byte[] data, int dotWidth, int rowBytes)
    {
        // Example with 2 bytes per row and dotWidth 12: the shift is 4 bits, lowMask is 0x0F, and
        // the row 0xAB 0xC0 becomes 0x0A 0xBC. Bits pushed past a row's last byte are dropped.
        int bitShift = ((rowBytes << 3) - dotWidth) % 8;
        int byteShift = ((rowBytes << 3) - dotWidth) / 8;
        int length;
        byte[] shifted = new byte[length = data.length];
        int lowMask = 0;
        // lowMask keeps the bitShift lowest bits, which carry over from the previous byte; with a
        // whole-byte shift it stays 0 and only byteShift applies.
        switch (bitShift) {
            case 1:
                lowMask = 1;
                break;
            case 2:
                lowMask = 3;
                break;
            case 3:
                lowMask = 7;
                break;
            case 4:
                lowMask = 15;
                break;
            case 5:
                lowMask = 31;
                break;
            case 6:
                lowMask = 63;
                break;
            case 7:
                lowMask = 127;
                break;
            default:
                break;
        }
        int highMask = 255 - lowMask;
        int index = 0;
        // Trailing bytes that do not fill a whole row are left 0, and the column checks keep every
        // read inside the same row.
        for (int row = 0; row < length / rowBytes; row++) {
            for (int column = 0; column < rowBytes; column++) {
                if (column < byteShift) {
                    shifted[index] = 0;
                } else {
                    byte previous = 0;
                    byte current = 0;
                    if (column - byteShift >= 0) {
                        current = data[index - byteShift];
                    }
                    if (column - byteShift - 1 >= 0) {
                        previous = data[index - byteShift - 1];
                    }
                    shifted[index] = (byte) ((current & highMask) >> bitShift | (previous & lowMask) << 8 - bitShift);
                }
                index++;
            }
        }
        return shifted;
    }

    // Rotates a 1-bit raster by 180 degrees: reverses the byte order and the bits of each byte.
    private static byte[] reverseBits(byte[] data)
    {
        // Example: the two bytes 0x01 0xC0 become 0x03 0x80. The result is a true 180-degree turn
        // only for whole rows, which is why callers align the image first.
        int length;
        int last = (length = data.length) - 1;
        byte[] reversed = new byte[length];
        for (int k = 0; k < length; k++) {
            byte source = data[last - k];
            byte target = 0;
            if ((source & 0x80) != 0) {
                target = 1;
            }
            if ((source & 0x40) != 0) {
                target |= 2;
            }
            if ((source & 0x20) != 0) {
                target |= 4;
            }
            if ((source & 0x10) != 0) {
                target |= 8;
            }
            if ((source & 8) != 0) {
                target |= 0x10;
            }
            if ((source & 4) != 0) {
                target |= 0x20;
            }
            if ((source & 2) != 0) {
                target |= 0x40;
            }
            if ((source & 1) != 0) {
                target |= 0x80;
            }
            reversed[k] = target;
        }
        return reversed;
    }

    /**
     * Same as the file overload, with encoded image bytes as the source.
     */
    public final void printBitmap(byte[] imageData, int width, int alignment, int type, boolean halftone)
            throws DeviceException
    {
        boolean graphics = false;
        if (type == 8 || type == 16) {
            if (!wide8Bitmap) {
                throw new DeviceException(106);
            }
            graphics = true;
        }
        try {
            outputBitmap(loadBitmap(imageData, width, alignment, halftone, graphics), type);
        } catch (DeviceException e) {
            throw e;
        } catch (Exception e) {
            throw new DeviceException(111, "The device can not perform the requested operation");
        }
    }

    /**
     * Validates the request, builds the symbology bytes through BarcodeCommands, and then takes
     * one of three paths: page mode adds them to pageCommands, rotationH 257 or 258 queues an
     * escape text command in pendingItems, and otherwise a full block is sent or buffered. Height,
     * width and a non-negative alignment are in the current map mode.
     */
    public final void printBarCode(String data, int symbology, int height, int width, int alignment, int textPosition)
            throws DeviceException
    {
        if (!barcodeSupported) {
            throw new DeviceException(106,
                    "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
        }
        if (data == null) {
            throw new DeviceException(106,
                    "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
        }
        StringTokenizer tokenizer = new StringTokenizer("");
        // The symbology must be in this fixed list or in 502 to 505, and also in the symbologies
        // string checked below.
        switch (symbology) {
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
            case 120:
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
                tokenizer = new StringTokenizer(symbologies, ",");
                break;
            default:
                if (symbology > 501 && symbology <= 505) {
                    tokenizer = new StringTokenizer(symbologies, ",");
                    break;
                }
                throw new DeviceException(106, "Symbology not supported");
        }
        boolean supported = false;
        while (tokenizer.hasMoreElements()) {
            // Each token is compared with a one-character string whose char code is the symbology
            // number.
            if (((String) tokenizer.nextElement()).equals(new String(new char[]{(char) symbology}))) {
                supported = true;
                break;
            }
        }
        if (!supported) {
            throw new DeviceException(106, "Symbology not supported");
        }
        if (height <= 0) {
            throw new DeviceException(106, "Barcode Height is Invalid");
        }
        if (width <= 0) {
            throw new DeviceException(106, "Barcode Width is Invalid");
        }
        // The condition reduces to alignment < -3, so -1, -2, -3 and any non-negative offset pass.
        if (alignment < 0 && (alignment >= 0 || alignment < -3)) {
            throw new DeviceException(106, "Barcode Alignment is Invalid");
        }
        // Data is trimmed, so data made only of spaces fails the empty check below.
        String text = data.trim();
        int heightDots = toDotsY(height);
        int widthDots = toDotsX(width);
        int alignmentDots = alignment < 0 ? alignment : toDotsX(alignment);
        int lineWidthDots = toDotsX(recLineWidth);
        int lineHeightDots = toDotsY(recLineHeight);
        if (symbology == 110) {
            if (text.length() == 0) {
                throw new DeviceException(106, "Not all characters in data are supported by symbology.");
            }
            // Symbology 110 data without a code-set prefix gets one from characterSet: 12345
            // becomes {A12345 with the default characterSet 110.
            if (!text.startsWith("{A") && !text.startsWith("{B") && !text.startsWith("{C")) {
                String codeSet = new String("{A");
                switch (characterSet) {
                    case 0:
                        codeSet = "{A";
                        break;
                    case 1:
                        codeSet = "{B";
                        break;
                    case 2:
                        codeSet = "{C";
                        break;
                    default:
                        break;
                }
                text = new StringBuilder(String.valueOf(codeSet)).append(text).toString();
            }
        }
        BarcodeCommands encoder = new BarcodeCommands(connection, useGraphics);
        ByteBuilder buffer = new ByteBuilder();
        if (text.length() == 0) {
            throw new DeviceException(106, "Not all characters in data are supported by symbology.");
        }
        byte[] feed = new byte[3];
        feed[0] = 27;
        feed[1] = 74;
        // The block starts with a fixed three-byte command and resets inverse and upside-down
        // printing before the barcode.
        buffer.write(feed);
        buffer.write(printerModel.commandSet.getInverseOff());
        buffer.write(printerModel.commandSet.getUpsideDownOff());
        // textPosition -12 and -13 select hriMode 1 and 2; any other value gives 0.
        int hriMode = 0;
        if (textPosition == -12) {
            hriMode = 1;
        } else if (textPosition == -13) {
            hriMode = 2;
        }
        if (alignment == -1) {
            buffer.write(printerModel.commandSet.getAlignLeftCommand());
        } else if (alignment == -2) {
            buffer.write(printerModel.commandSet.getAlignCenterCommand());
        } else if (alignment == -3) {
            buffer.write(printerModel.commandSet.getAlignRightCommand());
        } else if (alignment >= 0) {
            // A non-negative alignment is an offset, already converted to map mode 1.
            buffer.write(printerModel.commandSet.getPositionCommand(alignmentDots));
        }
        byte[] barcode = null;
        // QR and PDF417 data is converted with encoding; if that charset is unsupported, barcode
        // stays null.
        if (symbology == 204) {
            try {
                barcode = BarcodeCommands.buildQrStorage(text.getBytes(encoding), text.getBytes(encoding).length, widthDots,
                        barcodeParam);
            } catch (UnsupportedEncodingException e) {
                // barcode stays null
            }
        } else if (symbology == 201) {
            try {
                barcode = BarcodeCommands.buildPdf417Storage(text.getBytes(encoding), text.getBytes(encoding).length, pdfColumns,
                        pdfRows, widthDots, height, pdfEcLevel);
            } catch (UnsupportedEncodingException e) {
                // barcode stays null
            }
        } else if (symbology != 133 && symbology != 134 && symbology != 137) {
            // Symbologies 133, 134 and 137 use the module width and height set by
            // printGS1DataBarStacked instead of this call's height and width.
            barcode = encoder.buildBarcode(text, symbology, heightDots, widthDots, hriMode, font);
        } else {
            barcode = encoder.buildExtendedBarcode(text, symbology, toDotsX(barcodeWidth), toDotsX(barcodeHeight));
        }
        if (printMode == 1) {
            ReceiptBuilder builder = new ReceiptBuilder(printerModel.commandSet, connection, useGraphics);
            builder.configure(mapMode, 1, symbologies, printerModel, encoding);
            builder.setSettings(this);
            // Centre and right alignment are passed to the page builder as left.
            int pageAlignment = alignment;
            if (alignment == -2 || alignment == -3) {
                pageAlignment = -1;
            }
            byte[] bytes = builder.appendAligned(barcode, height, encoder.getWidth(), pageAlignment, textPosition);
            pageCommands.add(bytes);
            return;
        }
        if (rotationH != 258 && rotationH != 257) {
            // Reached when barcodeRotation or rotationH is neither 1 nor 259. The barcode is drawn
            // in an area lineWidthDots wide and as tall as encoder.getWidth(), with a direction
            // byte written for barcodeRotation 258 or 257.
            if (barcodeRotation != 1 && barcodeRotation != 259 || rotationH != 1 && rotationH != 259) {
                buffer.write(printerModel.commandSet.getRotation(1));
                buffer.write(new byte[]{27, 76});
                buffer.write(new byte[]{24});
                int areaWidthLow = lineWidthDots % 256;
                int areaWidthHigh = lineWidthDots / 256;
                int barcodeWidthDots;
                int areaHeightLow = (barcodeWidthDots = encoder.getWidth()) % 256;
                int areaHeightHigh = barcodeWidthDots / 256;
                byte[] area = new byte[10];
                area[0] = 27;
                area[1] = 87;
                // The area origin bytes 2 to 5 stay 0.
                area[6] = (byte) areaWidthLow;
                area[7] = (byte) areaWidthHigh;
                area[8] = (byte) areaHeightLow;
                area[9] = (byte) areaHeightHigh;
                buffer.write(area);
                if (barcodeRotation == 258) {
                    buffer.write(new byte[]{27, 84, 1});
                }
                if (barcodeRotation == 257) {
                    buffer.write(new byte[]{27, 84, 3});
                }
                int feedDots;
                // A barcode taller than a text line plus 3 dots gets the difference fed first: 80
                // - 24 - 3 = 53.
                if ((feedDots = heightDots - lineHeightDots - 3) > 0) {
                    buffer.write(new byte[]{27, 74, (byte) feedDots});
                }
            } else {
                int direction = 1;
                // Here 259 in either setting turns the barcode upside down.
                if (barcodeRotation == 259 || rotationH == 259) {
                    direction = 259;
                }
                buffer.write(printerModel.commandSet.getRotation(direction));
            }
            // hriMode % 48 equals hriMode for the values 0 to 2 set above. For rotated barcodes
            // with hriMode 1, one text line plus the current font's spacing entry is fed before
            // the barcode.
            if ((barcodeRotation == 257 || barcodeRotation == 258) && hriMode % 48 == 1) {
                int textFeed = lineHeightDots + Device.parseInts(spacingConfig)[font];
                buffer.write(new byte[]{27, 74, (byte) textFeed});
            }
            buffer.write(barcode);
            // Rotated barcodes get a further line feed when hriMode is non-zero, then a closing
            // sequence.
            if (barcodeRotation == 257 || barcodeRotation == 258) {
                if (hriMode % 48 > 0) {
                    buffer.write(new byte[]{27, 74, (byte) lineHeightDots});
                }
                byte[] endFeed = new byte[3];
                endFeed[0] = 27;
                endFeed[1] = 74;
                buffer.write(endFeed);
                buffer.write(new byte[]{27, 12});
                buffer.write(new byte[]{27, 83});
            }
            buffer.write(printerModel.commandSet.getAlignLeftCommand());
            buffer.write(printerModel.commandSet.getPositionCommand(0));
            // A barcode counts as one unit of kind 5 in the wait estimate.
            if (transactionMode) {
                addPrintTime(5, 1);
                transactionBuffer.add(buffer.getBytes());
                return;
            }
            setPrintTime(5, 1);
            sendAndWait(this, buffer.getBytes());
            return;
        }
        String command = new StringBuilder(String.valueOf(String.format("s%dh%dw%da-1t%dd", Integer.valueOf(symbology),
                Integer.valueOf(height), Integer.valueOf(width), Integer.valueOf(textPosition)))).append(text).toString();
        HashMap item = new HashMap();
        item.put("PrintData",
                new StringBuilder(String.valueOf(String.format("\u001b|%dR", Integer.valueOf(command.length())))).append(command)
                        .append("e").toString());
        item.put("RecLineSpacing", recLineSpacing);
        pendingItems.add(item);
    }

    /**
     * Stores the column, row and error-level values for printBarCode, which reads them for
     * symbology 201, then prints with textPosition -11.
     */
    public final void printPDF417(String data, int columns, int rows, int width, int height, int ecLevel, int alignment)
            throws DeviceException
    {
        this.pdfColumns = columns;
        this.pdfRows = rows;
        this.pdfEcLevel = ecLevel;
        try {
            printBarCode(data, 201, height, width, alignment, -11);
        } catch (DeviceException e) {
            throw e;
        } catch (Exception e) {
            throw new DeviceException(111, "The device can not perform the requested operation");
        }
    }

    /**
     * Stores barcodeParam for the QR builder and prints symbology 204 with height 1 and
     * textPosition -11; buildQrStorage is not given the height.
     */
    public final void printQRCode(String data, int width, int barcodeParam, int alignment) throws DeviceException
    {
        this.barcodeParam = barcodeParam;
        try {
            printBarCode(data, 204, 1, width, alignment, -11);
        } catch (DeviceException e) {
            throw e;
        } catch (Exception e) {
            throw new DeviceException(111, "The device can not perform the requested operation");
        }
    }

    /**
     * Stores the module width and height that printBarCode reads for symbologies 133, 134 and 137;
     * other symbologies would print with height and width 1.
     */
    public final void printGS1DataBarStacked(String data, int symbology, int barcodeWidth, int barcodeHeight, int alignment)
            throws DeviceException
    {
        this.barcodeWidth = barcodeWidth;
        this.barcodeHeight = barcodeHeight;
        try {
            printBarCode(data, symbology, 1, 1, alignment, -11);
        } catch (DeviceException e) {
            throw e;
        } catch (Exception e) {
            throw new DeviceException(111, "The device can not perform the requested operation");
        }
    }

    /**
     * Restores map mode 1, barcode rotation 1, zero line height and spacing, and the default
     * symbology list of one char per code separated by commas: 101 to 104, 106 to 110, 123, 131 to
     * 137, 201 and 204. Stored lengths are not converted.
     */
    protected final void resetSettings()
    {
        mapMode = 1;
        barcodeRotation = 1;
        recLineHeight = 0;
        recLineSpacing = 0;
        char[] codes = {101, ',', 102, ',', 103, ',', 104, ',', 106, ',', 107, ',', 108, ',', 109, ',', 110, ',', 123, ',',
                131, ',', 132, ',', 133, ',', 134, ',', 135, ',', 136, ',', 137, ',', 201, ',', 204};
        symbologies = new String(codes);
    }

    /**
     * Widths and x values go through convertResA, heights and y values through convertResB.
     */
    private int convertWidth(int from, int to, int value)
    {
        return printerModel.convertResA(from, to, value);
    }

    private int convertHeight(int from, int to, int value)
    {
        return printerModel.convertResB(from, to, value);
    }

    private int toDotsX(int value)
    {
        return printerModel.convertResA(mapMode, 1, value);
    }

    protected final int toDotsY(int value)
    {
        return printerModel.convertResB(mapMode, 1, value);
    }

    // Writes data in 3072-byte chunks and checks the printer status after each full chunk.
    protected final void sendData(byte[] data) throws PortIoException
    {
        // Resets the shared receive buffer, then writes the data in chunks of at most 3072 bytes
        // with a 30 ms pause before each. After each full 3072 bytes the reply is read, passed to
        // dispatchStatus, and the status[1] bytes parseStatus consumed are dropped; a non-zero
        // status[0] aborts with that code. Example: 7000 bytes go as 3072, 3072 and 856, checked
        // after the first two. Null data only drains.
        int sinceCheck = 0;
        boolean continued = false;
        connection.receiveBuffer = new ByteBuilder();
        connection.receiveLength = 0;
        byte[] drain = new byte[256];
        // Drains bytes already waiting by reading until a read returns 0, so old replies do not
        // mix with this exchange.
        for (int length = drain.length; length > 0; length = connection.read(drain, length)) {
        }
        int offset = 0;
        if (data != null) {
            int chunk;
            for (int remaining = data.length; remaining > 0; remaining -= chunk) {
                try {
                    Thread.sleep(30L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                chunk = remaining >= 3072 ? 3072 : remaining;
                try {
                    byte[] part = new byte[chunk];
                    System.arraycopy(data, offset, part, 0, chunk);
                    connection.sendEchoed(part, continued);
                    // Every chunk after the first is sent with continued set.
                    continued = true;
                    sinceCheck += chunk;
                    if (3072 <= sinceCheck) {
                        byte[] received = new byte[256];
                        int count = connection.read(received, received.length);
                        for (int k = 0; k < count; k++) {
                            connection.receiveBuffer.append(received[k]);
                        }
                        connection.receiveLength += count;
                        if (connection.receiveLength > 0) {
                            int[] status = connection.parseStatus(connection.receiveBuffer.getBytes(),
                                    connection.receiveLength);
                            connection.dispatchStatus(connection.receiveBuffer.getBytes(), connection.receiveLength);
                            int rest;
                            byte[] remainder = new byte[rest = connection.receiveLength - status[1]];
                            System.arraycopy(connection.receiveBuffer.getBytes(), status[1], remainder, 0, rest);
                            connection.receiveBuffer = new ByteBuilder();
                            connection.receiveBuffer.write(remainder);
                            connection.receiveLength = rest;
                            if (status[0] != 0) {
                                throw new PortIoException(status[0]);
                            }
                        }
                        sinceCheck -= 3072;
                    }
                } catch (PortIoException e) {
                    throw e;
                } catch (Exception e) {
                    // Any other failure while writing becomes 1009, which send and queryUnlocked
                    // map to 108.
                    throw new PortIoException(1009);
                }
                offset += chunk;
            }
        }
    }

    /**
     * Sends with the usual timeout rule but without waiting for an end marker.
     */
    protected final void sendWithoutWait(byte[] data) throws DeviceException
    {
        send(null, data, false);
    }

    /**
     * Example: baseDelay 8000 and accumulatedDelay 1200 give a 9200 ms timeout; a non-zero
     * fixedDelay replaces both.
     */
    private void send(Object target, byte[] data, boolean waitForCompletion) throws DeviceException
    {
        send(target, data, waitForCompletion, fixedDelay != 0L ? fixedDelay : baseDelay + accumulatedDelay);
    }

    // Sends data and, when waiting, polls the printer until the end marker arrives or the timeout runs out.
    private void send(Object target, byte[] data, boolean waitForCompletion, long timeout) throws DeviceException
    {
        // connection.lock is held for the whole exchange, so sends and queries do not interleave.
        // With waitForPrint the wait ends at the reply 55, 34, the same four minute-second
        // characters and 0; without it the wait ends at endMarker. When connection.statusMonitor
        // is set and waitForPrint is false, nothing is waited for.
        synchronized (connection.lock) {
            if (connection.statusMonitor && !waitForPrint) {
                waitForCompletion = false;
            }
            new SimpleDateFormat("mmss");
            try {
                if (waitForCompletion) {
                    connection.lastValue = 0;
                    ByteBuilder buffer = new ByteBuilder();
                    buffer.write(data);
                    byte[] marker;
                    if (waitForPrint) {
                        // mmss formats the current minute and second as four digits, so 7 minutes
                        // 45 seconds gives 0745, and the marker repeats those four bytes.
                        byte[] trailer = new SimpleDateFormat("mmss").format(new java.util.Date()).getBytes();
                        buffer.write(new byte[]{29, 40, 72});
                        buffer.write(new byte[]{6, 0, 48, 48});
                        buffer.write(trailer);
                        marker = new byte[]{55, 34, trailer[0], trailer[1], trailer[2], trailer[3], 0};
                    } else {
                        buffer.write(new byte[]{});
                        marker = endMarker.getBytes();
                    }
                    sendData(buffer.getBytes());
                    long start = System.currentTimeMillis();
                    new StringBuilder("\u5370\u5b57\u5b8c\u4e86\u78ba\u8a8d\u6642\u9593\uff1a ")
                            .append(Integer.toString((int) timeout));
                    int result;
                    // Each pass reads up to 256 bytes, appends them to the shared buffer, and
                    // searches backwards from its end for the marker. A marker cut off at the
                    // buffer's end counts as a partial match: status handling stops before it and
                    // reading goes on. When bytes follow a full match, the marker is cut out of
                    // the buffer; the result becomes 0 either way.
                    do {
                        byte[] received = new byte[256];
                        int count;
                        try {
                            count = connection.transmit(received, 256);
                        } catch (PortIoException e) {
                            count = 0;
                        }
                        connection.receiveLength += count;
                        for (int k = 0; k < count; k++) {
                            connection.receiveBuffer.append(received[k]);
                        }
                        // 112 means still waiting, and it stays the result when the timeout runs
                        // out.
                        result = 112;
                        int dispatchLength = connection.receiveLength;
                        int statusLength = connection.receiveLength;
                        if (connection.receiveLength > 0) {
                            int pos = connection.receiveLength - 1;
                            while (pos >= 0) {
                                boolean matched = false;
                                int k;
                                for (k = 0; k < marker.length && pos + k < connection.receiveLength; k++) {
                                    if (connection.receiveBuffer.getBytes()[pos + k] != marker[k]) {
                                        matched = false;
                                        break;
                                    }
                                    matched = true;
                                }
                                if (!matched) {
                                    pos--;
                                    continue;
                                }
                                dispatchLength = pos;
                                statusLength = pos;
                                if (k == marker.length) {
                                    int end = pos + k;
                                    if (connection.receiveLength > end) {
                                        byte[] copy = connection.receiveBuffer.getBytes().clone();
                                        connection.receiveBuffer = new ByteBuilder();
                                        for (int n = 0; n < pos; n++) {
                                            connection.receiveBuffer.append(copy[n]);
                                        }
                                        for (int n = end; n < copy.length; n++) {
                                            connection.receiveBuffer.append(copy[n]);
                                        }
                                        connection.receiveLength = connection.receiveBuffer.length;
                                        dispatchLength = connection.receiveLength;
                                    }
                                    result = 0;
                                }
                                break;
                            }
                            // Only bytes before a found marker go to dispatchStatus and
                            // parseStatus; a non-zero status ends the wait with that code.
                            if (dispatchLength > 0) {
                                connection.dispatchStatus(connection.receiveBuffer.getBytes(), dispatchLength);
                            }
                            if (statusLength > 0) {
                                int[] status;
                                if ((status = connection.parseStatus(connection.receiveBuffer.getBytes(), statusLength))[0] != 0) {
                                    result = status[0];
                                    break;
                                }
                            }
                        }
                    } while (result == 112 && System.currentTimeMillis() - start < timeout);
                    int elapsed = (int) (System.currentTimeMillis() - start);
                    new StringBuilder("\u5370\u5b57\u5b8c\u4e86\u78ba\u8a8d\uff1a").append(Integer.toString(elapsed))
                            .append("").append(Integer.toString((int) timeout - elapsed));
                    // 201 and 203 get their own messages; any other code, including 112 after a
                    // timeout, is thrown with the message Timeout.
                    if (result != 0) {
                        if (result == 201) {
                            throw new DeviceException(201, "Cover open", (byte) 0);
                        }
                        if (result == 203) {
                            throw new DeviceException(203, "Paper empty", (byte) 0);
                        }
                        throw new DeviceException(result, "Timeout");
                    }
                } else {
                    sendData(data);
                }
            } catch (PortIoException e) {
                // Port codes map to device codes: 1009 to 108, 1010 to 112, 201 and 203 to 114
                // with that code, 108 stays 108, and every other code becomes 111.
                if (e.getResultCode() == 1009) {
                    throw new DeviceException(108, "The device can not perform the requested operation");
                }
                if (e.getResultCode() == 1010) {
                    throw new DeviceException(112, "The device can not perform the requested operation");
                }
                if (e.getResultCode() == 201) {
                    throw new DeviceException(114, 201);
                }
                if (e.getResultCode() == 203) {
                    throw new DeviceException(114, 203);
                }
                if (e.getResultCode() == 108) {
                    throw new DeviceException(108);
                }
                throw new DeviceException(111, "The device can not perform the requested operation");
            }
        }
    }

    protected final void sendAndWait(byte[] data) throws DeviceException
    {
        sendAndWait(null, data);
    }

    /**
     * Logs the bytes, then sends them with the computed timeout and waits.
     */
    private void sendAndWait(Object target, byte[] data) throws DeviceException
    {
        logger.log("sendAndWait", data);
        send(target, data, true);
    }

    /**
     * Uses a fixed 60-second timeout independent of the print-time estimate; setNVBitmap and
     * deleteNvBitmap use it.
     */
    private void sendAndWaitLong(Object target, byte[] data) throws DeviceException
    {
        send(target, data, true, 60000L);
    }

    /**
     * Releases the port if it is alive and ignores errors; the reference is dropped only when the
     * port then reports it is not alive, so a port that failed to release stays referenced.
     */
    protected final void closePort()
    {
        if (connection == null) {
            return;
        }
        try {
            if (connection.isAlive()) {
                connection.release((byte) 1);
            }
        } catch (Exception e) {
            // the port is checked again below
        }
        if (!connection.isAlive()) {
            connection = null;
        }
    }

    /**
     * Reads the printer's key list, two bytes per key, and looks for the key made from the bitmap
     * number as in setNVBitmap. A missing key returns without sending anything.
     */
    private void deleteNvBitmap(int bitmapNumber) throws DeviceException
    {
        byte[] keys = getNvKeyCodes();
        byte[] key = {(byte) (bitmapNumber / 10 | 0x30), (byte) (bitmapNumber % 10 | 0x30)};
        int pos;
        // The search steps by two, so it always compares whole keys and never a key's second byte
        // with the next key's first.
        for (pos = 0; pos < keys.length && (keys[pos] != key[0] || keys[pos + 1] != key[1]); pos += 2) {
        }
        if (pos >= keys.length) {
            return;
        }
        byte[] command;
        // When the key is the only one stored, a delete-all command is sent; otherwise only that
        // key is deleted.
        if (keys.length == 2 && pos == 0) {
            command = new byte[]{27, 61, 1, 29, 40, 76, 5, 0, 48, 65, 67, 76, 82};
        } else {
            command = new byte[]{27, 61, 1, 29, 40, 76, 4, 0, 48, 66, key[0], key[1]};
        }
        sendAndWaitLong(this, command);
    }

    /**
     * The reply must be at least three bytes and start with 55 and 49; the bytes between that
     * header and the final byte are parsed as a decimal number, so 55, 49, the characters 1, 2, 3
     * and 0 give 123. Digits that do not parse give 0, and any other reply throws 111.
     */
    private int getNvFreeCapacity() throws DeviceException
    {
        byte[] request = {27, 61, 1, 29, 40, 76, 2, 0, 48, 51};
        byte[] response;
        if ((response = query(request, request.length)).length >= 3 && response[0] == 55 && response[1] == 49) {
            ByteBuilder digits = new ByteBuilder();
            digits.append(response, 2, response.length - 3);
            String text = new String(digits.getBytes());
            int capacity;
            try {
                capacity = Integer.parseInt(text);
            } catch (NumberFormatException e) {
                capacity = 0;
            }
            return capacity;
        }
        throw new DeviceException(111);
    }

    /**
     * Collects key codes from one or more reply blocks that start with 55 and 114; the bytes after
     * the three-byte header and before the last byte are appended. A reply without that header
     * throws 106.
     */
    private byte[] getNvKeyCodes() throws DeviceException
    {
        byte[] request = {27, 61, 1, 29, 40, 76, 4, 0, 48, 64, 75, 67};
        byte[] ack = {6};
        ByteBuilder keys = new ByteBuilder();
        byte[] response = query(request, request.length);
        while (response.length > 2 && response[0] == 55 && response[1] == 114) {
            if (response.length > 4) {
                keys.append(response, 3, response.length - 4);
            }
            // While the third byte is not 64, an acknowledgement is sent and the next block read;
            // a block with 64 there, or an empty reply, ends the loop, after which one more
            // acknowledgement is written and the keys are returned.
            if (response[2] != 64 && (response = query(ack, 1)).length != 0) {
                continue;
            }
            try {
                sendData(ack);
            } catch (PortIoException e) {
                if (e.getResultCode() == 1009) {
                    throw new DeviceException(108, "The device can not perform the requested operation");
                }
                if (e.getResultCode() == 1010) {
                    throw new DeviceException(112, "The device can not perform the requested operation");
                }
                throw new DeviceException(111, "The device can not perform the requested operation");
            }
            return keys.getBytes().clone();
        }
        throw new DeviceException(106);
    }

    /**
     * Runs queryUnlocked under connection.lock, the lock send also holds.
     */
    private byte[] query(byte[] request, int length) throws DeviceException
    {
        byte[] response;
        synchronized (connection.lock) {
            response = queryUnlocked(request, length);
        }
        return response;
    }

    // Sends a request and collects the reply from its first 0x37 byte up to the terminating NUL.
    private byte[] queryUnlocked(byte[] request, int length) throws DeviceException
    {
        // Bytes before the first 55 and after the closing 0 are status data: they go into the
        // shared receive buffer and dispatchStatus, and a non-zero parseStatus result throws. On a
        // timeout whatever part of the reply was gathered, possibly nothing, is returned.
        int start = -1;
        int end = -1;
        connection.receiveBuffer = new ByteBuilder();
        connection.receiveLength = 0;
        ByteBuilder response = new ByteBuilder();
        try {
            sendData(request);
            long startTime = System.currentTimeMillis();
            do {
                byte[] received = new byte[256];
                int count;
                try {
                    count = connection.transmit(received, 256);
                } catch (PortIoException e) {
                    count = 0;
                }
                if (count > 0) {
                    if (start < 0) {
                        int k;
                        for (k = 0; k < count; k++) {
                            if (received[k] == 55) {
                                start = k;
                                break;
                            }
                        }
                        if (start < 0) {
                            connection.receiveBuffer.write(received, count);
                            connection.receiveLength += count;
                            connection.dispatchStatus(connection.receiveBuffer.getBytes(), connection.receiveLength);
                        } else {
                            if (start > 0) {
                                connection.receiveBuffer.write(received, start);
                                connection.receiveLength += start;
                                connection.dispatchStatus(connection.receiveBuffer.getBytes(), connection.receiveLength);
                            }
                            // The closing 0 is looked for after the 55 in the same chunk.
                            k++;
                            for (; k < count; k++) {
                                if (received[k] == 0) {
                                    end = k + 1;
                                    break;
                                }
                            }
                            if (start < end) {
                                response.append(received, start, end - start);
                                if (end < count) {
                                    connection.receiveBuffer = new ByteBuilder();
                                    connection.receiveBuffer.append(received, end, count - end);
                                    connection.receiveLength = count - end;
                                    connection.dispatchStatus(connection.receiveBuffer.getBytes(), connection.receiveLength);
                                }
                            } else {
                                // A reply still open at the end of the chunk is continued in later
                                // passes through the else branch below.
                                response.append(received, start, count - start);
                            }
                        }
                    } else {
                        for (int k = 0; k < count; k++) {
                            if (received[k] == 0) {
                                end = k + 1;
                                break;
                            }
                        }
                        if (end < 0) {
                            response.write(received, count);
                        } else {
                            response.write(received, end);
                            if (end < count) {
                                connection.receiveBuffer = new ByteBuilder();
                                connection.receiveBuffer.append(received, end, count - end);
                                connection.receiveLength = count - end;
                                connection.dispatchStatus(connection.receiveBuffer.getBytes(), connection.receiveLength);
                            }
                        }
                    }
                }
                // The loop ends as soon as the closing 0 has arrived, or after 2 seconds.
                if (end >= 0) {
                    break;
                }
                if (connection.receiveLength > 0) {
                    int[] status;
                    if ((status = connection.parseStatus(connection.receiveBuffer.getBytes(), connection.receiveLength))[0] != 0) {
                        if (status[0] == 201) {
                            throw new DeviceException(201, "Cover open", (byte) 0);
                        }
                        if (status[0] == 203) {
                            throw new DeviceException(203, "Paper empty", (byte) 0);
                        }
                        throw new DeviceException(status[0], "Timeout");
                    }
                }
            } while (System.currentTimeMillis() - startTime < 2000L);
        } catch (PortIoException e) {
            if (e.getResultCode() == 1009) {
                throw new DeviceException(108, "The device can not perform the requested operation");
            }
            if (e.getResultCode() == 1010) {
                throw new DeviceException(112, "The device can not perform the requested operation");
            }
            if (e.getResultCode() == 201) {
                throw new DeviceException(114, 201);
            }
            if (e.getResultCode() == 203) {
                throw new DeviceException(114, 203);
            }
            if (e.getResultCode() == 108) {
                throw new DeviceException(108);
            }
            throw new DeviceException(111, "The device can not perform the requested operation");
        }
        return response.getBytes().clone();
    }

    /**
     * Returns 0 when neither rotation 257 nor 258 is supported; otherwise printWidth / pitch in
     * integer division, e.g. 936 / 12 = 78. A pitch of 0 throws ArithmeticException.
     */
    public final int calcColumns(int pitch)
    {
        if (!rotate258Supported && !rotate257Supported) {
            return 0;
        }
        return Math.round(printWidth / pitch);
    }

    /**
     * Example: lineWidth 576, firstHeight and lineHeight 24 and spacing 30 give floor(576 / 30) =
     * 19. With a positive numerator and spacing 0, float division yields infinity and the cast
     * gives Integer.MAX_VALUE.
     */
    public final int calcLineCount(int lineWidth, int firstHeight, int lineHeight, int spacing)
    {
        if (!rotate258Supported && !rotate257Supported) {
            return 0;
        }
        return (int) Math.floor((lineWidth - (firstHeight - lineHeight)) / Float.valueOf(spacing));
    }

    /**
     * Example: spacing 30 gives round(102 / 30) = round(3.4) = 3; spacing 0 gives
     * Integer.MAX_VALUE.
     */
    public static int calcLineRate(int spacing)
    {
        return Math.round(102.0F / Float.valueOf(spacing).floatValue());
    }

    /**
     * Adds printerModel.heightFor(kind, amount) to the wait estimate; the kinds used here are 5
     * for barcodes, 6 for bitmaps and 10 for feeds.
     */
    public final void addPrintTime(int kind, int amount)
    {
        accumulatedDelay += printerModel.heightFor(kind, amount);
    }

    /**
     * Replaces the estimate instead of adding to it, so a direct send waits only for its own
     * output.
     */
    private void setPrintTime(int kind, int amount)
    {
        accumulatedDelay = printerModel.heightFor(kind, amount);
    }
}
