package com.norvazo.csjposlib.barcode;

import com.norvazo.csjposlib.error.DeviceException;
import com.norvazo.csjposlib.device.PortConnection;
import com.norvazo.csjposlib.util.TextWidthUtil;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds mutable per-document state shared by all its methods, so one instance must not be used by
 * two renders at the same time.
 */
public final class ReceiptBuilder {
    /**
     * Accumulates every command produced in standard mode and the final assembled output of each
     * render method; it is created once in the constructor and every public render method returns
     * its bytes.
     */
    private ByteBuilder outputBuffer = null;
    private int unitCode;
    private int modelCode;
    private CommandSet commandSet = null;
    private PrinterModel printerModel = null;
    /**
     * Counts printable characters emitted since the last line break; '\r', the P cut and ESC|P
     * decisions read it to know whether a partial line is pending.
     */
    private int consecutiveChars = 0;
    /**
     * True right after a line break, cut, feed, image or barcode; several escapes send
     * commandSet.initCommand() first only when this is false.
     */
    private boolean atLineStart = false;
    private String codePage;
    /**
     * Current horizontal alignment: 0 left, 1 centre (set by ESC|cA), 2 right (set by ESC|rA);
     * appendText and ESC|N reset it to 0, and buildAlignment and the bitmap builders turn it into
     * a position.
     */
    private int alignment = 0;
    private int leftMargin = 0;
    private int rightMargin = 0;
    private PrinterSettings settings;
    private ByteBuilder headerBuffer = null;
    /**
     * In page mode, the list of per-line ByteBuilders in print order; the last element is always
     * the current lineBuffer, and flushPageLine appends a fresh one each time a line is closed.
     */
    private List lineBuffers = null;
    private ByteBuilder lineBuffer = null;
    /**
     * 0 means standard mode, where text goes to outputBuffer; 1 means page mode, where text goes
     * to lineBuffer and setup commands go to headerBuffer. The render methods reset it to 0 in
     * their finally blocks.
     */
    private int pageMode = 0;
    /**
     * When 1, the builders emit absolute position commands for alignment and offsets;
     * flushPageLine also writes a position placeholder into each new line only in this mode.
     */
    private int rasterMode = 0;
    /**
     * Index, inside the current lineBuffer's parts, of the position command that alignment later
     * overwrites; renderText counts the leading feed commands up to it, and flushPageLine sets it
     * to 1 for each new line.
     */
    private int lineCount = 0;
    /**
     * Running sum of line heights, image heights and barcode heights added in page mode.
     */
    private int totalLines = 0;
    /**
     * Width in dots of the page-mode line being built; it grows per character and per tab and is
     * zeroed by flushPageLine.
     */
    private int lineWidth = 0;
    /**
     * Widest page-mode line, image or barcode seen so far; renderDocument writes it into the
     * print-area command.
     */
    private int maxLineWidth = 0;
    /**
     * Horizontal position in standard mode, used for tab stops and to detect when the text has
     * reached printWidth.
     */
    private int columnPos = 0;
    /**
     * Column at which ESC|rA wrote a relative-move placeholder in standard mode; 0 means no
     * placeholder is waiting for patchTabs.
     */
    private int tabStart = 0;
    /**
     * Width of the characters printed after the ESC|rA placeholder, so patchTabs can compute how
     * far to move them right.
     */
    private int tabOffset = 0;
    // font -> code page -> bytes per char -> width scale -> height scale -> count
    private HashMap runCounts;
    private int codePageIndex;
    /**
     * Character scale factors set by ESC|C, ESC|hC and ESC|vC; they form the last two keys in
     * runCounts, and heightScale multiplies each character's advance.
     */
    private int widthScale;
    private int heightScale;
    /**
     * Page-mode line feed in units; flushPageLine adds it to each closed line, and renderDocument
     * reloads it per item from RecLineSpacing.
     */
    private int lineSpacing;
    /**
     * True only while parseEscape is building a barcode, so flushPageLine still closes a line that
     * holds no text runs and feeds less for it.
     */
    private boolean inBarcode = false;
    private int direction;
    private int fontIndex = 0;
    private int charBytes;
    /**
     * Length of a page-mode line in dots, taken from the print area's width or height depending on
     * the print direction; it is the wrap limit and the base for centre and right alignment.
     */
    private int paperWidth = 0;
    private String encoding = "";
    private PortConnection printerConfig = null;
    private boolean useGraphics = false;
    /**
     * Running estimate of printed length, grown by printerModel.heightFor for every line, cut,
     * image and barcode; getPrintedHeight exposes it.
     */
    private long printedHeight = 0L;

    /**
     * Only the command set, port connection and graphics flag are taken here; settings, unit code
     * and model still have to be supplied through setSettings and configure before rendering.
     */
    public ReceiptBuilder(CommandSet commandSet, PortConnection printerConfig, boolean useGraphics) {
        this.commandSet = commandSet;
        this.outputBuffer = new ByteBuilder();
        this.printerConfig = printerConfig;
        this.useGraphics = useGraphics;
    }

    public final void configure(int unitCode, int modelCode, String codePage, PrinterModel printerModel, String encoding) {
        this.unitCode = unitCode;
        this.modelCode = modelCode;
        this.codePage = codePage;
        this.printerModel = printerModel;
        this.encoding = encoding;
    }

    /**
     * Renders one text string as a single page-mode job: it builds the first line buffer, runs
     * appendText, patches the last line, builds the header, then writes header, all lines and a
     * closing feed into outputBuffer. Any exception is rethrown as DeviceException code 106, and
     * pageMode and rasterMode return to 0 in every case.
     */
    public final byte[] renderText(String text) throws DeviceException {
        this.pageMode = 1;
        this.rasterMode = 1;
        this.widthScale = 1;
        this.heightScale = 1;
        this.codePageIndex = this.settings.codePage;
        this.fontIndex = this.settings.font;
        this.lineCount = 0;
        // Directions 1 and 3 use the print area's width, in dots, as the line length; any other
        // direction uses the area's height, through toUnits, because the page is turned.
        if (this.settings.pageModePrintDirection != 1 && this.settings.pageModePrintDirection != 3) {
            this.paperWidth = this.toUnits(this.settings.pageModePrintArea[3]);
        } else {
            this.paperWidth = this.toDots(this.settings.pageModePrintArea[2]);
        }

        this.headerBuffer = new ByteBuilder();
        this.lineBuffer = new ByteBuilder();
        // Placeholder feed with amount 0 as part 0 of the line; once the tallest character on the
        // line is known, its height replaces this part.
        byte[] startFeed = new byte[3];
        startFeed[0] = 27;
        startFeed[1] = 74;
        this.lineBuffer.write(startFeed);
        ++this.lineCount;
        // Vertical offset split into feeds of at most 255, because the amount is one byte; e.g.
        // 600 units gives two 255 feeds and one of 90. Each feed raises lineCount so it keeps
        // pointing past them.
        if (this.settings.pageModeVertical > 0) {
            int feed = this.toUnits(this.settings.pageModeVertical);
            int blocks = feed / 255;
            for (int block = 0; block < blocks; ++block) {
                this.lineBuffer.write(new byte[]{27, 74, (byte) 255});
                ++this.lineCount;
            }
            this.lineBuffer.write(new byte[]{27, 74, (byte) (feed - blocks * 255)});
            ++this.lineCount;
        }

        // Horizontal start position as a low/high byte pair, e.g. 300 dots gives 44 and 1. It sits
        // at index lineCount so buildAlignment can overwrite it for centred or right text.
        int left = this.toDots(this.settings.pageModeHorizontal);
        int leftLow = left % 256;
        int leftHigh = left / 256;
        byte[] position = new byte[8];
        position[0] = 27;
        position[1] = 36;
        position[4] = 27;
        position[5] = 92;
        position[6] = (byte) leftLow;
        position[7] = (byte) leftHigh;
        this.lineBuffer.write(position);
        this.lineBuffers = new ArrayList<>();
        this.lineBuffers.add(this.lineBuffer);

        try {
            this.runCounts = new HashMap<>();
            // Must be set before appendText, because flushPageLine adds lineSpacing to the feed of
            // every line that wraps or ends during the text.
            this.lineSpacing = this.toUnits(this.settings.recLineSpacing);
            this.appendText(text, true);
            int spacing = this.toUnits(this.settings.recLineSpacing);
            int[] widths = PrinterSettings.parseInts(this.settings.widthConfig);
            PrinterSettings.parseInts(this.settings.rowConfig);
            // Finds the tallest run on the last, unflushed line: for each font in runCounts, the
            // font height from widthConfig times each width-scale key, keeping the largest. With
            // font height 24 and scale 2 present, maxSize becomes 48; with no runs it stays 1.
            int maxSize = 1;
            int maxScale = 1;
            int maxFontSize = 24;
            for (Integer font : (Set<Integer>) this.runCounts.keySet()) {
                HashMap byCodePage = (HashMap) this.runCounts.get(font);
                for (Iterator codePageKeys = byCodePage.keySet().iterator(); codePageKeys.hasNext();) {
                    Integer codePageKey = (Integer) codePageKeys.next();
                    HashMap byCharBytes = (HashMap) byCodePage.get(codePageKey);
                    Iterator charBytesKeys = byCharBytes.keySet().iterator();
                    while (charBytesKeys.hasNext()) {
                        for (Integer scale : (Set<Integer>) ((HashMap) byCharBytes.get((Integer) charBytesKeys.next())).keySet()) {
                            int size = widths[font.intValue()];
                            if (maxSize < size * scale.intValue()) {
                                maxSize = size * scale.intValue();
                                maxScale = scale;
                                maxFontSize = size;
                            }
                        }
                    }
                }
            }

            // Overwrites the zero-amount placeholder so the printer feeds by the line's height
            // before printing it.
            this.lineBuffer.parts.set(0, new byte[]{27, 74, (byte) maxSize});
            byte[] alignmentBytes;
            // Passes the final lineWidth, which flushPageLine has not reset because the last line
            // was never closed; null means left alignment, so the horizontal position stays.
            if ((alignmentBytes = this.buildAlignment(this.lineWidth)) != null) {
                this.lineBuffer.parts.set(this.lineCount, alignmentBytes);
            }

            // Maps pageModePrintDirection 1 to 4 onto the third byte values 0 to 3; any other
            // direction emits no direction command.
            if (this.settings.pageModePrintDirection == 1) {
                byte[] layoutCommand = new byte[3];
                layoutCommand[0] = 27;
                layoutCommand[1] = 84;
                this.headerBuffer.write(layoutCommand);
            } else if (this.settings.pageModePrintDirection == 2) {
                this.headerBuffer.write(new byte[]{27, 84, 1});
            } else if (this.settings.pageModePrintDirection == 3) {
                this.headerBuffer.write(new byte[]{27, 84, 2});
            } else if (this.settings.pageModePrintDirection == 4) {
                this.headerBuffer.write(new byte[]{27, 84, 3});
            }

            // headerBuffer already holds the reset and init commands that appendText wrote in page
            // mode, so these direction, spacing and area commands follow them.
            this.headerBuffer.write(new byte[]{27, 51, (byte) spacing});
            int areaX = this.toDots(this.settings.pageModePrintArea[0]);
            int areaY = this.toUnits(this.settings.pageModePrintArea[1]);
            int areaWidth = this.toDots(this.settings.pageModePrintArea[2]);
            int areaHeight = this.toUnits(this.settings.pageModePrintArea[3]);
            // Each area value is split into low and high bytes, e.g. a width of 512 becomes 0 and
            // 2, giving a ten-byte area command.
            int areaXLow = areaX % 256;
            int areaXHigh = areaX / 256;
            int areaYLow = areaY % 256;
            int areaYHigh = areaY / 256;
            int areaWidthLow = areaWidth % 256;
            int areaWidthHigh = areaWidth / 256;
            int areaHeightLow = areaHeight % 256;
            int areaHeightHigh = areaHeight / 256;
            this.headerBuffer.write(new byte[]{27, 87, (byte) areaXLow, (byte) areaXHigh, (byte) areaYLow, (byte) areaYHigh,
                    (byte) areaWidthLow, (byte) areaWidthHigh, (byte) areaHeightLow, (byte) areaHeightHigh});
            this.outputBuffer.write(this.headerBuffer.getBytes());

            // Lines are emitted in the order they were added, so the first buffer built here
            // prints first and the one filled last prints last.
            for (int index = 0; index < this.lineBuffers.size(); ++index) {
                this.lineBuffer = (ByteBuilder) this.lineBuffers.get(index);
                if (this.lineBuffer != null) {
                    this.outputBuffer.write(this.lineBuffer.getBytes());
                }
            }

            byte[] endFeed = new byte[3];
            endFeed[0] = 27;
            endFeed[1] = 74;
            this.outputBuffer.write(endFeed);
        } catch (Exception e) {
            throw new DeviceException(106, e.getMessage());
        } finally {
            this.pageMode = 0;
            this.rasterMode = 0;
        }

        return this.outputBuffer.getBytes();
    }

    /**
     * Renders one stored image in page mode. Non-graphics images go through renderImageRaw when
     * settings.rawEnabled is set; otherwise this writes direction, area and vertical offset, then
     * the image from buildBitmapList or buildPdfImage, then a closing feed. Failures become
     * DeviceException 106.
     */
    public final byte[] renderImage(ImageItem image) throws DeviceException {
        if (!image.graphics && this.settings.rawEnabled) {
            return this.renderImageRaw(image);
        }
        this.rasterMode = 1;
        if (this.settings.pageModePrintDirection != 1 && this.settings.pageModePrintDirection != 3) {
            this.paperWidth = this.toUnits(this.settings.pageModePrintArea[3]);
        } else {
            this.paperWidth = this.toDots(this.settings.pageModePrintArea[2]);
        }

        try {
            if (this.settings.pageModePrintDirection == 1) {
                byte[] layoutCommand = new byte[3];
                layoutCommand[0] = 27;
                layoutCommand[1] = 84;
                this.outputBuffer.write(layoutCommand);
            } else if (this.settings.pageModePrintDirection == 2) {
                this.outputBuffer.write(new byte[]{27, 84, 1});
            } else if (this.settings.pageModePrintDirection == 3) {
                this.outputBuffer.write(new byte[]{27, 84, 2});
            } else if (this.settings.pageModePrintDirection == 4) {
                this.outputBuffer.write(new byte[]{27, 84, 3});
            }

            int areaX = this.toDots(this.settings.pageModePrintArea[0]);
            int areaY = this.toUnits(this.settings.pageModePrintArea[1]);
            int areaWidth = this.toDots(this.settings.pageModePrintArea[2]);
            int areaHeight = this.toUnits(this.settings.pageModePrintArea[3]);
            int areaXLow = areaX % 256;
            int areaXHigh = areaX / 256;
            int areaYLow = areaY % 256;
            int areaYHigh = areaY / 256;
            int areaWidthLow = areaWidth % 256;
            int areaWidthHigh = areaWidth / 256;
            int areaHeightLow = areaHeight % 256;
            int areaHeightHigh = areaHeight / 256;
            this.outputBuffer.write(new byte[]{27, 87, (byte) areaXLow, (byte) areaXHigh, (byte) areaYLow, (byte) areaYHigh,
                    (byte) areaWidthLow, (byte) areaWidthHigh, (byte) areaHeightLow, (byte) areaHeightHigh});
            if (this.settings.pageModeVertical > 0) {
                int feed = this.toUnits(this.settings.pageModeVertical);
                int blocks = feed / 255;
                for (int block = 0; block < blocks; ++block) {
                    this.outputBuffer.write(new byte[]{27, 74, (byte) 255});
                }
                this.outputBuffer.write(new byte[]{27, 74, (byte) (feed - blocks * 255)});
            }

            int left = this.toDots(this.settings.pageModeHorizontal);
            byte[] imageBytes;
            // Non-graphics images are sent as strips of column data; graphics images go through
            // buildPdfImage, which may return null when there is no graphics data, and then only
            // the surrounding commands are written.
            if (!image.graphics) {
                imageBytes = this.buildBitmapList(image, left);
            } else {
                imageBytes = this.buildPdfImage(image, left);
            }

            if (imageBytes != null) {
                this.outputBuffer.write(imageBytes);
            }

            byte[] endFeed = new byte[3];
            endFeed[0] = 27;
            endFeed[1] = 74;
            this.outputBuffer.write(endFeed);
        } catch (Exception e) {
            throw new DeviceException(106, e.getMessage());
        } finally {
            this.pageMode = 0;
            this.rasterMode = 0;
        }

        return this.outputBuffer.getBytes();
    }

    /**
     * Variant for raw images: the direction and area commands go into a separate header rather
     * than outputBuffer, because buildBitmapBlock repeats that header before every strip together
     * with the strip's vertical offset.
     */
    private byte[] renderImageRaw(ImageItem image) throws DeviceException {
        ByteBuilder header = new ByteBuilder();
        this.rasterMode = 1;
        if (this.settings.pageModePrintDirection != 1 && this.settings.pageModePrintDirection != 3) {
            this.paperWidth = this.toUnits(this.settings.pageModePrintArea[3]);
        } else {
            this.paperWidth = this.toDots(this.settings.pageModePrintArea[2]);
        }

        try {
            if (this.settings.pageModePrintDirection == 1) {
                byte[] layoutCommand = new byte[3];
                layoutCommand[0] = 27;
                layoutCommand[1] = 84;
                header.write(layoutCommand);
            } else if (this.settings.pageModePrintDirection == 2) {
                header.write(new byte[]{27, 84, 1});
            } else if (this.settings.pageModePrintDirection == 3) {
                header.write(new byte[]{27, 84, 2});
            } else if (this.settings.pageModePrintDirection == 4) {
                header.write(new byte[]{27, 84, 3});
            }

            int areaX = this.toDots(this.settings.pageModePrintArea[0]);
            int areaY = this.toUnits(this.settings.pageModePrintArea[1]);
            int areaWidth = this.toDots(this.settings.pageModePrintArea[2]);
            int areaHeight = this.toUnits(this.settings.pageModePrintArea[3]);
            int areaXLow = areaX % 256;
            int areaXHigh = areaX / 256;
            int areaYLow = areaY % 256;
            int areaYHigh = areaY / 256;
            int areaWidthLow = areaWidth % 256;
            int areaWidthHigh = areaWidth / 256;
            int areaHeightLow = areaHeight % 256;
            int areaHeightHigh = areaHeight / 256;
            header.write(new byte[]{27, 87, (byte) areaXLow, (byte) areaXHigh, (byte) areaYLow, (byte) areaYHigh,
                    (byte) areaWidthLow, (byte) areaWidthHigh, (byte) areaHeightLow, (byte) areaHeightHigh});
            byte[] imageBytes;
            if ((imageBytes = this.buildBitmapBlock(image, this.toDots(this.settings.pageModeHorizontal),
                    this.toUnits(this.settings.pageModeVertical), header)) != null) {
                this.outputBuffer.write(imageBytes);
            }

            byte[] endFeed = new byte[3];
            endFeed[0] = 27;
            endFeed[1] = 74;
            this.outputBuffer.write(endFeed);
        } catch (Exception e) {
            throw new DeviceException(106, e.getMessage());
        } finally {
            this.pageMode = 0;
            this.rasterMode = 0;
        }

        return this.outputBuffer.getBytes();
    }

    /**
     * Places an already built byte block, such as a barcode from elsewhere, on a page-mode page.
     * feed is the block's height: only the part above recLineHeight is fed first. position picks
     * the left edge and mode -12 adds an extra feed.
     */
    public final byte[] appendAligned(byte[] data, int feed, int width, int position, int mode) throws DeviceException {
        this.rasterMode = 1;
        if (this.settings.pageModePrintDirection != 1 && this.settings.pageModePrintDirection != 3) {
            this.paperWidth = this.toUnits(this.settings.pageModePrintArea[3]);
        } else {
            this.paperWidth = this.toDots(this.settings.pageModePrintArea[2]);
        }

        try {
            if (this.settings.pageModePrintDirection == 1) {
                byte[] layoutCommand = new byte[3];
                layoutCommand[0] = 27;
                layoutCommand[1] = 84;
                this.outputBuffer.write(layoutCommand);
            } else if (this.settings.pageModePrintDirection == 2) {
                this.outputBuffer.write(new byte[]{27, 84, 1});
            } else if (this.settings.pageModePrintDirection == 3) {
                this.outputBuffer.write(new byte[]{27, 84, 2});
            } else if (this.settings.pageModePrintDirection == 4) {
                this.outputBuffer.write(new byte[]{27, 84, 3});
            }

            int areaX = this.toDots(this.settings.pageModePrintArea[0]);
            int areaY = this.toUnits(this.settings.pageModePrintArea[1]);
            int areaWidth = this.toDots(this.settings.pageModePrintArea[2]);
            int areaHeight = this.toUnits(this.settings.pageModePrintArea[3]);
            int areaXLow = areaX % 256;
            int areaXHigh = areaX / 256;
            int areaYLow = areaY % 256;
            int areaYHigh = areaY / 256;
            int areaWidthLow = areaWidth % 256;
            int areaWidthHigh = areaWidth / 256;
            int areaHeightLow = areaHeight % 256;
            int areaHeightHigh = areaHeight / 256;
            this.outputBuffer.write(new byte[]{27, 87, (byte) areaXLow, (byte) areaXHigh, (byte) areaYLow, (byte) areaYHigh,
                    (byte) areaWidthLow, (byte) areaWidthHigh, (byte) areaHeightLow, (byte) areaHeightHigh});
            if (this.settings.pageModeVertical > 0) {
                int feedUnits = this.toUnits(this.settings.pageModeVertical);
                int blocks = feedUnits / 255;
                for (int block = 0; block < blocks; ++block) {
                    this.outputBuffer.write(new byte[]{27, 74, (byte) 255});
                }
                this.outputBuffer.write(new byte[]{27, 74, (byte) (feedUnits - blocks * 255)});
            }

            int extraFeed;
            // Feeds only the excess of the requested height over one text line; e.g. feed 80 units
            // with recLineHeight 30 gives a feed of 50, and anything at or below 30 feeds nothing.
            if ((extraFeed = this.toUnits(feed) - this.toUnits(this.settings.recLineHeight)) > 0) {
                this.outputBuffer.write(new byte[]{27, 74, (byte) extraFeed});
            }

            // Mode -12 adds a further feed of one line height plus 6 units, e.g. 36 when
            // recLineHeight converts to 30.
            if (mode == -12) {
                int modeFeed = this.toUnits(this.settings.recLineHeight) + 6;
                this.outputBuffer.write(new byte[]{27, 74, (byte) modeFeed});
            }

            int left;
            // -2 centres and -3 right-aligns against paperWidth, e.g. paperWidth 576 with width
            // 200 gives 188 and 376. A positive value is an explicit position converted to dots; 0
            // or other negatives fall back to pageModeHorizontal.
            if (position == -2) {
                left = (this.paperWidth - width) / 2;
            } else if (position == -3) {
                left = this.paperWidth - width;
            } else if (position > 0) {
                left = this.toDots(position);
            } else {
                left = this.toDots(this.settings.pageModeHorizontal);
            }

            // A position of 0 writes no command, leaving the printer at the area's left edge.
            if (left != 0) {
                int leftLow = left % 256;
                int leftHigh = left / 256;
                byte[] positionCommand = new byte[8];
                positionCommand[0] = 27;
                positionCommand[1] = 36;
                positionCommand[4] = 27;
                positionCommand[5] = 92;
                positionCommand[6] = (byte) leftLow;
                positionCommand[7] = (byte) leftHigh;
                this.outputBuffer.write(positionCommand);
            }

            this.outputBuffer.write(data);
            byte[] endFeed = new byte[3];
            endFeed[0] = 27;
            endFeed[1] = 74;
            this.outputBuffer.write(endFeed);
        } catch (Exception e) {
            throw new DeviceException(106, e.getMessage());
        } finally {
            this.pageMode = 0;
            this.rasterMode = 0;
        }

        return this.outputBuffer.getBytes();
    }

    /**
     * Renders a list of items, each a map with PrintData text and a RecLineSpacing value, as one
     * page-mode job. It is laid out in the given direction (258 or another value), and the area is
     * sized from printWidth and the widest line. Empty PrintData entries add no text; when the
     * list holds a single item with empty text, no output is added at all.
     */
    public final byte[] renderDocument(List items, int direction) throws DeviceException {
        this.pageMode = 1;
        this.widthScale = 1;
        this.heightScale = 1;
        this.codePageIndex = this.settings.codePage;
        this.fontIndex = this.settings.font;
        this.direction = direction;
        this.headerBuffer = new ByteBuilder();
        this.lineBuffer = new ByteBuilder();
        byte[] startFeed = new byte[3];
        startFeed[0] = 27;
        startFeed[1] = 74;
        this.lineBuffer.write(startFeed);
        this.lineBuffers = new ArrayList<>();
        this.lineBuffers.add(this.lineBuffer);
        String firstData = "";
        String pending = "";

        try {
            this.runCounts = new HashMap<>();
            for (int index = 0; index < items.size(); ++index) {
                Map item = (Map) items.get(index);
                String data = (String) item.get("PrintData");
                if (index == 0 && items.size() == 1) {
                    firstData = data;
                }

                // Reads RecLineSpacing for every item, even one without text, so each item's lines
                // use their own spacing when flushPageLine closes them.
                this.lineSpacing = this.toUnits((Integer) item.get("RecLineSpacing"));
                if (data != null && !data.equals("")) {
                    this.appendText(data, true);
                    pending = "";
                }
            }

            // pending is only ever empty here, so the block runs unless the list is empty of lines
            // or is a single item whose text was empty.
            if (this.lineBuffers.size() > 0 && pending.equals("") && (items.size() != 1 || firstData.length() > 0)) {
                int spacing = this.toUnits(this.settings.recLineSpacing);
                int[] widths = PrinterSettings.parseInts(this.settings.widthConfig);
                PrinterSettings.parseInts(this.settings.rowConfig);
                int maxSize = 1;
                int maxScale = 1;
                int maxFontSize = 24;
                for (Integer font : (Set<Integer>) this.runCounts.keySet()) {
                    HashMap byCodePage = (HashMap) this.runCounts.get(font);
                    for (Iterator codePageKeys = byCodePage.keySet().iterator(); codePageKeys.hasNext();) {
                        Integer codePageKey = (Integer) codePageKeys.next();
                        HashMap byCharBytes = (HashMap) byCodePage.get(codePageKey);
                        Iterator charBytesKeys = byCharBytes.keySet().iterator();
                        while (charBytesKeys.hasNext()) {
                            for (Integer scale : (Set<Integer>) ((HashMap) byCharBytes.get((Integer) charBytesKeys.next()))
                                    .keySet()) {
                                int size = widths[font.intValue()];
                                if (maxSize < size * scale.intValue()) {
                                    maxSize = size * scale.intValue();
                                    maxScale = scale;
                                    maxFontSize = size;
                                }
                            }
                        }
                    }
                }

                // Adds the height of the last, unflushed line to totalLines and widens
                // maxLineWidth to include it before the area command is built.
                this.totalLines += maxSize;
                if (this.maxLineWidth < this.lineWidth) {
                    this.maxLineWidth = this.lineWidth;
                }

                // With no text runs on the last line, the placeholder feed is removed outright
                // rather than patched with a height of 1.
                if (this.runCounts.size() > 0) {
                    this.lineBuffer.parts.set(0, new byte[]{27, 74, (byte) maxSize});
                } else {
                    this.lineBuffer.parts.remove(0);
                }

                this.headerBuffer.write(new byte[]{27, 76});
                this.headerBuffer.write(new byte[]{24});
                // Direction 258 selects byte value 1; any other direction selects 3.
                if (this.direction == 258) {
                    this.headerBuffer.write(new byte[]{27, 84, 1});
                } else {
                    this.headerBuffer.write(new byte[]{27, 84, 3});
                }

                this.headerBuffer.write(new byte[]{27, 51, (byte) spacing});
                // The area's bytes 6 and 7 come from printWidth in dots and bytes 8 and 9 from
                // maxLineWidth; the origin bytes stay 0. E.g. printWidth 576 gives 64 and 2.
                int areaHeight = this.toDots(this.settings.printWidth);
                int areaHeightLow = areaHeight % 256;
                int areaHeightHigh = areaHeight / 256;
                int areaWidthLow = this.maxLineWidth % 256;
                int areaWidthHigh = this.maxLineWidth / 256;
                byte[] area = new byte[10];
                area[0] = 27;
                area[1] = 87;
                area[6] = (byte) areaHeightLow;
                area[7] = (byte) areaHeightHigh;
                area[8] = (byte) areaWidthLow;
                area[9] = (byte) areaWidthHigh;
                this.headerBuffer.write(area);
                this.outputBuffer.write(this.headerBuffer.getBytes());

                for (int index = 0; index < this.lineBuffers.size(); ++index) {
                    this.lineBuffer = (ByteBuilder) this.lineBuffers.get(index);
                    if (this.lineBuffer != null) {
                        this.outputBuffer.write(this.lineBuffer.getBytes());
                    }
                }

                byte[] endFeed = new byte[3];
                endFeed[0] = 27;
                endFeed[1] = 74;
                this.outputBuffer.write(endFeed);
                // One extra trailing byte, 12, follows the closing feed; only renderDocument adds
                // it.
                this.outputBuffer.write(new byte[]{12});
            }
        } catch (Exception e) {
            throw new DeviceException(106, e.getMessage());
        } finally {
            this.pageMode = 0;
        }

        return this.outputBuffer.getBytes();
    }

    /**
     * Parses a text string character by character, sending printable characters, tabs, line breaks
     * and ESC| sequences to outputBuffer in standard mode or to the current lineBuffer in page
     * mode. It returns outputBuffer's bytes, so in page mode the returned data does not include
     * the page lines, which the callers assemble later. Each call emits reset and init commands
     * first.
     */
    public final byte[] appendText(String text, boolean atLineStart) throws DeviceException {
        this.alignment = 0;
        this.atLineStart = atLineStart;
        int byteCount = 0;
        int printWidth = this.toDots(this.settings.printWidth);
        StringBuffer buffer = new StringBuffer(text);
        // A pending rotation change is cleared here; only in standard mode does it also cause an
        // init command.
        if (this.settings.rotationChanged) {
            this.settings.rotationChanged = false;
            if (this.pageMode == 0) {
                this.outputBuffer.write(this.commandSet.initCommand());
            }
        }

        // In page mode the font is kept as the caller set it, so a font chosen earlier by ESC|fT
        // is not overwritten.
        if (this.pageMode == 0) {
            this.fontIndex = this.settings.font;
        }

        if (this.pageMode == 0) {
            this.outputBuffer.write(this.commandSet.getRotation(this.modelCode));
        }

        // Setup commands in page mode go to headerBuffer, not to a line, so they are sent once
        // before the print area is defined.
        if (this.pageMode == 0) {
            this.outputBuffer.write(this.resetLine());
        } else {
            this.headerBuffer.write(this.resetLine());
        }

        if (this.pageMode == 0) {
            this.outputBuffer.write(this.buildPadding());
        } else {
            this.headerBuffer.write(this.buildPadding());
        }

        if (this.pageMode == 0) {
            this.outputBuffer.write(this.buildInitCommands());
        } else {
            this.headerBuffer.write(this.buildInitCommands());
        }

        int length = buffer.length();
        this.heightScale = 1;
        this.widthScale = 1;

        // index can grow inside the loop: escapes skip their consumed characters, inserted text
        // grows length, and surrogate pairs skip their low half.
        for (int index = 0; index < length; ++index) {
            char ch = buffer.charAt(index);
            int codePoint = buffer.codePointAt(index);
            if (ch == '\n') {
                // In page mode two newlines in a row put a raw newline byte into the line, so a
                // blank line gets its own feed.
                if (this.pageMode == 1 && index > 0 && buffer.charAt(index - 1) == ch) {
                    this.lineBuffer.append((byte) ch);
                }

                // Standard mode patches any right-alignment placeholder before emitting the
                // newline; page mode closes the current line through flushPageLine instead.
                if (this.pageMode == 0) {
                    this.patchTabs();
                    this.outputBuffer.append((byte) '\n');
                } else {
                    this.flushPageLine();
                }

                this.consecutiveChars = 0;
                this.columnPos = 0;
                // A '\r' right after '\n' is swallowed so "\n\r" counts as one break.
                if (index < length - 1 && buffer.charAt(index + 1) == '\r') {
                    ++index;
                }

                this.atLineStart = true;
                this.printedHeight += this.printerModel.heightFor(2, 1);
            } else if (ch == '\r') {
                // A lone '\r' ends a partial line like a newline and resets styles; a '\r'
                // followed by '\n', or at line start, only marks the line start and leaves the
                // newline to do the work.
                if (this.consecutiveChars != 0 && (index >= length - 1 || buffer.charAt(index + 1) != '\n')) {
                    if (this.pageMode == 0) {
                        this.outputBuffer.append((byte) '\n');
                    } else {
                        this.lineBuffer.append((byte) '\n');
                    }

                    if (this.pageMode == 0) {
                        this.outputBuffer.write(this.resetLine());
                    } else {
                        this.lineBuffer.write(this.resetLine());
                    }

                    this.consecutiveChars = 0;
                    this.columnPos = 0;
                }

                this.atLineStart = true;
            } else if (ch == '\t') {
                // Advances to the next tab stop, a multiple of 8 character widths; e.g. width 12
                // gives stops every 96, so a column of 30 moves to 96 and 100 moves to 192.
                // byteCount grows by 8 per tab.
                int charWidth = PrinterSettings.parseInts(this.settings.spacingConfig)[this.fontIndex];
                if (this.pageMode == 0) {
                    this.columnPos = (this.columnPos / (charWidth << 3) + 1) * charWidth << 3;
                    this.outputBuffer.append((byte) '\t');
                } else {
                    this.lineWidth = (this.lineWidth / (charWidth << 3) + 1) * charWidth << 3;
                    this.lineBuffer.append((byte) '\t');
                }

                byteCount += 8;
            } else if (buffer.toString().startsWith("\u001b|tL", index)) {
                buffer.insert(index + 4, this.printerModel.dataBuffer.toString());
                length = buffer.length();
                index += 3;
            } else if (buffer.toString().startsWith("\u001b|bL", index)) {
                buffer.insert(index + 4, this.printerModel.textBuffer.toString());
                length = buffer.length();
                index += 3;
            } else if (buffer.toString().startsWith("\u001b|", index)) {
                int[] consumed = new int[1];
                if (this.pageMode == 0) {
                    this.outputBuffer.write(this.parseEscape(buffer.toString(), index + 2, consumed));
                } else {
                    this.lineBuffer.write(this.parseEscape(buffer.toString(), index + 2, consumed));
                }

                index += consumed[0];
            } else {
                // Each code point is encoded on its own with the configured charset; the advance
                // comes from spacingConfig for the current font and is doubled for characters that
                // take more than one byte, or for UTF-8 code page 65001 when TextWidthUtil reports
                // a width other than 1.
                int charWidth = PrinterSettings.parseInts(this.settings.spacingConfig)[this.fontIndex];
                try {
                    byte[] bytes = String.format("%c", Integer.valueOf(codePoint)).getBytes(this.encoding);
                    // Skips the low surrogate of a supplementary character so it is not encoded a
                    // second time.
                    index += Character.charCount(codePoint) - 1;
                    if (this.settings.codePage == 65001) {
                        this.charBytes = TextWidthUtil.getUtf8Width(bytes);
                    } else if (bytes.length > 1) {
                        this.charBytes = 2;
                    } else {
                        this.charBytes = 1;
                    }

                    if (this.charBytes != 1) {
                        charWidth <<= 1;
                    }

                    if (this.pageMode == 1) {
                        // Wraps in page mode: if the character would pass paperWidth, the current
                        // line is closed and the character starts the next line. E.g. paperWidth
                        // 576, lineWidth 570, advance 12: 582 > 576, so the line flushes and
                        // lineWidth becomes 12.
                        if (this.lineWidth + charWidth * this.heightScale > this.paperWidth) {
                            this.flushPageLine();
                            this.lineWidth = charWidth * this.heightScale;
                        } else {
                            this.lineWidth += charWidth * this.heightScale;
                        }

                        // Records one more character under font, code page, bytes per character,
                        // width scale and height scale, creating any missing level of the nested
                        // maps; flushPageLine and the render methods read these keys to size the
                        // line.
                        int bytesPerChar = this.charBytes;
                        try {
                            new HashMap<>();
                            HashMap newByCharBytes = new HashMap<>();
                            HashMap newByWidthScale = new HashMap<>();
                            HashMap newByHeightScale = new HashMap<>();
                            HashMap byCodePage;
                            if ((byCodePage = (HashMap) this.runCounts.get(this.fontIndex)) == null) {
                                newByHeightScale.put(this.heightScale, 1);
                                newByWidthScale.put(this.widthScale, newByHeightScale);
                                newByCharBytes.put(bytesPerChar, newByWidthScale);
                                HashMap newByCodePage = new HashMap<>();
                                newByCodePage.put(this.codePageIndex, newByCharBytes);
                                this.runCounts.put(this.fontIndex, newByCodePage);
                            } else {
                                HashMap byCharBytes;
                                if ((byCharBytes = (HashMap) byCodePage.get(this.codePageIndex)) == null) {
                                    newByHeightScale.put(this.heightScale, 1);
                                    newByWidthScale.put(this.widthScale, newByHeightScale);
                                    HashMap createdByCharBytes = new HashMap<>();
                                    createdByCharBytes.put(bytesPerChar, newByWidthScale);
                                    byCodePage.put(this.codePageIndex, createdByCharBytes);
                                    this.runCounts.put(this.fontIndex, byCodePage);
                                } else {
                                    HashMap byWidthScale;
                                    if ((byWidthScale = (HashMap) byCharBytes.get(bytesPerChar)) == null) {
                                        newByHeightScale.put(this.heightScale, 1);
                                        HashMap createdByWidthScale = new HashMap<>();
                                        createdByWidthScale.put(this.widthScale, newByHeightScale);
                                        byCharBytes.put(bytesPerChar, createdByWidthScale);
                                        byCodePage.put(this.codePageIndex, byCharBytes);
                                        this.runCounts.put(this.fontIndex, byCodePage);
                                    } else {
                                        HashMap byHeightScale;
                                        if ((byHeightScale = (HashMap) byWidthScale.get(this.widthScale)) == null) {
                                            HashMap createdByHeightScale = new HashMap<>();
                                            createdByHeightScale.put(this.heightScale, 1);
                                            byWidthScale.put(this.widthScale, createdByHeightScale);
                                            byCharBytes.put(bytesPerChar, byWidthScale);
                                            byCodePage.put(this.codePageIndex, byCharBytes);
                                            this.runCounts.put(this.fontIndex, byCodePage);
                                        } else {
                                            Integer count;
                                            if ((count = (Integer) byHeightScale.get(this.heightScale)) == null) {
                                                byHeightScale.put(this.heightScale, 1);
                                                byWidthScale.put(this.widthScale, byHeightScale);
                                                byCharBytes.put(bytesPerChar, byWidthScale);
                                                byCodePage.put(this.codePageIndex, byCharBytes);
                                                this.runCounts.put(this.fontIndex, byCodePage);
                                            } else {
                                                Integer newCount = count.intValue() + 1;
                                                byHeightScale.put(this.heightScale, newCount);
                                                byWidthScale.put(this.widthScale, byHeightScale);
                                                byCharBytes.put(bytesPerChar, byWidthScale);
                                                byCodePage.put(this.codePageIndex, byCharBytes);
                                                this.runCounts.put(this.fontIndex, byCodePage);
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            throw new DeviceException(106, e.getMessage());
                        }
                    } else {
                        // In standard mode only the column is tracked; when it reaches printWidth
                        // the printed height grows by one more line to allow for the printer's own
                        // wrap.
                        this.columnPos += charWidth * this.heightScale;
                        if (this.columnPos >= printWidth) {
                            this.printedHeight += this.printerModel.heightFor(2, 1);
                        }

                        // A column back before the placeholder's start means a new line has begun,
                        // so the pending right-alignment state is dropped.
                        if (this.columnPos < this.tabStart) {
                            this.tabOffset = 0;
                            this.tabStart = 0;
                        }

                        if (this.tabStart > 0) {
                            this.tabOffset += charWidth * this.heightScale;
                        }
                    }

                    // byteCount counts encoded bytes and is passed to heightFor when the text
                    // ends.
                    for (int byteIndex = 0; byteIndex < bytes.length; ++byteIndex) {
                        ++byteCount;
                        if (this.pageMode == 0) {
                            this.outputBuffer.append(bytes[byteIndex]);
                        } else {
                            this.lineBuffer.append(bytes[byteIndex]);
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                }

                ++this.consecutiveChars;
                this.atLineStart = false;
            }
        }

        if (this.consecutiveChars != 0) {
            this.consecutiveChars = 0;
        }

        // Adds the height estimate for the whole text in one call, based on the total bytes and
        // tab allowances counted above.
        this.printedHeight += this.printerModel.heightFor(1, byteCount);
        return this.outputBuffer.getBytes();
    }

    /**
     * Parses one ESC| sequence starting after its two-character prefix: an optional decimal number
     * of up to 10 digits, then a command name. Returns the commands for it and writes into
     * consumed[0] how many characters after the ESC to skip. used starts at 1 for the '|', so
     * ESC|N reports 2 and ESC|2C reports 3. An unknown name reports 1, leaving its letters to
     * print as text.
     */
    private byte[] parseEscape(String text, int start, int[] consumed) throws DeviceException {
        ByteBuilder result = new ByteBuilder();
        int value = 0;
        int hasValue = 0;
        int used = 1;
        int checkCommands = 1;
        if (start <= text.length() - 1) {
            // Digits build value and also count in used; e.g. "100P" gives value 100 and, with the
            // P, used 5. hasValue records whether any number was given, since several commands
            // default differently without one.
            if (text.charAt(start) >= '0' && text.charAt(start) <= '9') {
                try {
                    int pos;
                    char digit;
                    for (pos = start; pos < start + 10 && pos < text.length() && ((digit = text.charAt(pos)) >= '0' && digit <= '9'); ++pos) {
                        value = value * 10 + (digit - 48);
                    }

                    used = 1 + (pos - start);
                    start = pos;
                    hasValue = 1;
                } catch (Throwable e) {
                    consumed[0] = 1;
                    return result.getBytes();
                }
            } else if (text.startsWith("lA", start)) {
                used += 2;
                checkCommands = 0;
            } else if (text.startsWith("bC", start)) {
                used += 2;
                result.write(this.commandSet.getDoubleStrikeOn());
                checkCommands = 0;
            } else if (text.startsWith("!bC", start)) {
                used += 3;
                result.write(this.commandSet.getDoubleStrikeOff());
                checkCommands = 0;
            } else if (text.startsWith("iC", start)) {
                used += 2;
                checkCommands = 0;
            } else if (text.startsWith("!iC", start)) {
                used += 3;
                checkCommands = 0;
            } else if (text.startsWith("rvC", start)) {
                used += 3;
                result.write(this.commandSet.getInverseOn());
                checkCommands = 0;
            } else if (text.startsWith("!rvC", start)) {
                used += 4;
                result.write(this.commandSet.getInverseOff());
                checkCommands = 0;
            } else if (text.startsWith("tpC", start)) {
                used += 3;
                checkCommands = 0;
            } else if (text.startsWith("!tpC", start)) {
                used += 4;
                checkCommands = 0;
            } else if (text.startsWith("tbC", start)) {
                used += 3;
                checkCommands = 0;
            } else if (text.startsWith("!tbC", start)) {
                used += 4;
                checkCommands = 0;
            } else if (text.startsWith("cA", start)) {
                used += 2;
                int chars = this.consecutiveChars;
                result.write(this.commandSet.getAlignCenterCommand());
                this.alignment = 1;
                checkCommands = 0;
            } else if (text.startsWith("rA", start)) {
                used += 2;
                if (this.consecutiveChars != 0 && this.pageMode != 1) {
                    // relative position placeholder, filled in by patchTabs
                    byte[] relative = new byte[4];
                    relative[0] = 27;
                    relative[1] = 92;
                    result.write(relative);
                    this.tabStart = this.columnPos;
                    this.tabOffset = 0;
                } else {
                    result.write(this.commandSet.getAlignRightCommand());
                }

                this.alignment = 2;
                checkCommands = 0;
            } else if (text.startsWith("N", start)) {
                ++used;
                if (this.alignment != 0) {
                    int chars = this.consecutiveChars;
                }

                result.write(this.resetLine());
                this.alignment = 0;
                this.heightScale = 1;
                this.widthScale = 1;
                checkCommands = 0;
            }
        }

        if (checkCommands != 0) {
            // Cut commands do nothing in page mode; they only report how many characters to skip.
            // The percentage defaults to 100 and is capped at 100. If text is pending on the line,
            // a newline is sent first so the cut comes after it.
            if (text.startsWith("P", start)) {
                if (this.pageMode != 0) {
                    consumed[0] = used + 1;
                    return result.getBytes();
                }

                if (hasValue == 0 || value > 100) {
                    value = 100;
                }

                ++used;
                if (this.consecutiveChars != 0) {
                    result.append((byte) '\n');
                    this.consecutiveChars = 0;
                } else {
                    Object pending = null;
                    int size = result.length;
                }

                result.write(this.commandSet.getCutSequence(value));
                this.printedHeight += this.printerModel.heightFor(3, 1);
                this.atLineStart = true;
            } else if (text.startsWith("fP", start)) {
                if (this.pageMode != 0) {
                    consumed[0] = used + 2;
                    return result.getBytes();
                }

                if (hasValue == 0 || value > 100) {
                    value = 100;
                }

                used += 2;
                if (!this.atLineStart) {
                    result.write(this.commandSet.initCommand());
                }

                result.write(this.commandSet.getCutCommand(value));
                this.printedHeight += this.printerModel.heightFor(4, 1);
                this.atLineStart = true;
            } else if (text.startsWith("sP", start)) {
                if (hasValue == 0 || value > 100) {
                    value = 100;
                }

                used += 2;
                result.write(this.commandSet.spacerBytes(0 * this.printerModel.getRatioY()));
                result.write(this.commandSet.getCutSequence(value));
                this.atLineStart = true;
            } else if (text.startsWith("B", start)) {
                ++used;
                if (this.settings.bitmapMode != 0 && (this.pageMode != 1 || value != 21)) {
                    if (this.pageMode == 1 || this.settings.rotation == 258 || this.settings.rotation == 257) {
                        consumed[0] = 3;
                        return result.getBytes();
                    }

                    if (!this.atLineStart) {
                        result.write(this.commandSet.initCommand());
                    }

                    result.write(this.commandSet.getQrCodeData(value, this.settings.bitmapMode));
                    this.printedHeight += this.printerModel.heightFor(7, 1);
                } else {
                    if (value <= 0 || value > this.printerModel.highestIndex && value < 900) {
                        consumed[0] = 3;
                        return result.getBytes();
                    }

                    if (this.printerModel.items.containsKey(new Integer(value))) {
                        ImageItem image = (ImageItem) this.printerModel.items.get(new Integer(value));
                        result.write(this.printerModel.commandSet.spacerBytes(0));
                        // In page mode the image gets its own line: the current text line is
                        // closed, the bitmap is built with positions, and a zero-distance position
                        // pair is written after it. The image's height plus 1 goes into
                        // totalLines, and its scaled width into maxLineWidth.
                        if (this.pageMode == 1) {
                            this.flushPageLine();
                            int left = 0;
                            if (this.runCounts.size() == 0) {
                                left = this.toDots(this.settings.pageModeHorizontal);
                            }

                            byte[] bitmap = this.buildBitmapCommand(image, left);
                            result.write(bitmap);
                            this.printedHeight += this.printerModel.heightFor(6, bitmap.length);
                            byte[] position = new byte[8];
                            position[0] = 27;
                            position[1] = 36;
                            position[4] = 27;
                            position[5] = 92;
                            result.write(position);
                            this.totalLines = this.totalLines + image.dotHeight + 1;
                            int imageWidth = image.dotWidth * this.printerModel.getRatioX();
                            if (this.maxLineWidth < imageWidth) {
                                this.maxLineWidth = imageWidth + 1;
                            }
                        } else {
                            if (!this.atLineStart) {
                                result.write(this.commandSet.initCommand());
                            }

                            // In standard mode the image comes from settings.buildRasterBitmap
                            // instead of the page-mode builder.
                            byte[] rendered = this.settings.buildRasterBitmap(image, true);
                            result.write(rendered);
                            this.printedHeight += this.printerModel.heightFor(6, rendered.length);
                        }

                        result.write(this.printerModel.commandSet.spacerBytes(0));
                    }
                }

                this.consecutiveChars = 0;
                this.atLineStart = true;
            } else if (text.startsWith("lF", start)) {
                used += 2;
                if (hasValue == 0) {
                    value = 1;
                }

                if (value > 10000) {
                    value = 9999;
                }

                if (this.pageMode == 0) {
                    result.write(this.commandSet.getLineFeed(value));
                } else {
                    if (value - 1 > 0) {
                        this.lineBuffer.write(this.commandSet.getLineFeed(value - 1));
                    }

                    this.flushPageLine();
                }

                this.consecutiveChars = 0;
                this.atLineStart = true;
            } else if (text.startsWith("uF", start)) {
                used += 2;
                if (hasValue == 0) {
                    value = 1;
                }

                if (value > 10000) {
                    value = 9999;
                }

                int dots = this.toUnits(value) * this.printerModel.getRatioY();
                int blocks = dots / 255;
                for (int block = 0; block < blocks; ++block) {
                    result.write(this.commandSet.spacerBytes(255));
                }

                result.write(this.commandSet.spacerBytes(dots - blocks * 255));
                this.consecutiveChars = 0;
                this.atLineStart = true;
            } else if (text.startsWith("rF", start)) {
                used += 2;
                CommandSet commands = this.commandSet;
                result.write(null);
                this.consecutiveChars = 0;
                this.atLineStart = true;
            } else if (text.startsWith("E", start)) {
                if (hasValue == 0) {
                    value = 1;
                } else if (value > 999) {
                    value = 999;
                }

                if (text.length() <= start + value) {
                    value = text.length() - 1 - start;
                }

                used += value + 1;
                if (value > 0) {
                    int from = start + 1;
                    int to = from + value;
                    result.write(text.substring(from, to).getBytes());
                }
            } else if (text.startsWith("R", start)) {
                this.inBarcode = true;
                if (hasValue == 0) {
                    value = 1;
                } else if (value > 999) {
                    value = 999;
                }

                ByteBuilder barcode = new ByteBuilder();
                try {
                    if (!this.settings.barcodeSupported) {
                        throw new DeviceException(106, "Barcode is not supported.");
                    }

                    BarcodeSpec encoder = new BarcodeSpec(this.codePage, this.unitCode, this.printerModel);
                    encoder.parse(text.substring(start + 1, start + value + 1));
                    if (encoder.barcodeType == 201) {
                        throw new DeviceException(106, "PDF417 is not supported.");
                    }

                    if (!this.atLineStart && this.pageMode == 0) {
                        result.write(this.commandSet.initCommand());
                    }

                    // In standard mode securityLevel carries the placement: -1 left, -2 centre, -3
                    // right, and 0 or more an explicit position.
                    if (this.pageMode == 0) {
                        if (encoder.securityLevel == -1) {
                            barcode.write(this.printerModel.commandSet.getAlignLeftCommand());
                        } else if (encoder.securityLevel == -2) {
                            barcode.write(this.printerModel.commandSet.getAlignCenterCommand());
                        } else if (encoder.securityLevel == -3) {
                            barcode.write(this.printerModel.commandSet.getAlignRightCommand());
                        } else if (encoder.securityLevel >= 0) {
                            barcode.write(this.printerModel.commandSet.getPositionCommand(encoder.securityLevel));
                        }
                    }

                    int[] widths = PrinterSettings.parseInts(this.settings.widthConfig);
                    Object pending = null;
                    int fontHeight = widths[this.fontIndex];
                    if (encoder.barcodeType != 204) {
                        int gap;
                        // For linear symbols in page mode, the part of the barcode taller than the
                        // current font is fed first, e.g. height 80 with font height 24 feeds 56.
                        // A mode of 1 modulo 48 also feeds one font height before the symbol.
                        if (this.pageMode == 1 && (gap = encoder.height - fontHeight) > 0) {
                            barcode.write(new byte[]{27, 74, (byte) gap});
                        }

                        if (this.pageMode == 1 && encoder.mode % 48 == 1) {
                            barcode.write(new byte[]{27, 74, (byte) fontHeight});
                        }
                    }

                    PrinterModel model = this.printerModel;
                    BarcodeCommands builder = new BarcodeCommands(this.printerConfig, this.useGraphics);
                    // Type 204 is stored and printed through BarcodeCommands.buildQrStorage; in
                    // page mode it is first shifted by the negative relative distance -(fontHeight
                    // - 11), written as low and high bytes.
                    if (encoder.barcodeType == 204) {
                        builder.readSymbolSize(encoder.data.getBytes(this.encoding), encoder.data.getBytes(this.encoding).length, encoder.columns);
                        if (this.pageMode == 1) {
                            barcode.append((byte) 29);
                            barcode.append((byte) '\\');
                            barcode.append((byte) ((char) -(fontHeight - 3 - 8) % 256));
                            barcode.append((byte) ((char) -(fontHeight - 3 - 8) / 256));
                        }

                        barcode.write(BarcodeCommands.buildQrStorage(encoder.data.getBytes(this.encoding),
                                encoder.data.getBytes(this.encoding).length, encoder.columns, this.settings.barcodeParam));
                        // Afterwards the page-mode line is fed past the symbol in steps of at most
                        // 255; e.g. font height 24 and symbol height 300 give 323, sent as 255
                        // then 68.
                        if (this.pageMode == 1) {
                            int written = 0;
                            int remaining = fontHeight - 3 + builder.getHeight() + 2;
                            int step;
                            // feed in steps of at most 255 dots
                            do {
                                if (255 < remaining) {
                                    step = 255;
                                } else {
                                    step = remaining;
                                }

                                barcode.append((byte) 27);
                                barcode.append((byte) 'J');
                                barcode.append((byte) step);
                            } while ((remaining -= step) != 0);
                        }
                    } else {
                        byte[] symbol = builder.buildBarcode(encoder.data, encoder.barcodeType, encoder.height, encoder.columns, encoder.mode, this.fontIndex);
                        // For linear symbols in raster mode, only a positive explicit position is
                        // applied, converted to dots; -2, -3 and 0 write no position.
                        if (this.rasterMode == 1) {
                            int left = 0;
                            if (encoder.securityLevel != -2 && encoder.securityLevel != -3 && encoder.securityLevel > 0) {
                                left = this.toDots(encoder.securityLevel);
                            }

                            if (left != 0) {
                                int leftLow = left % 256;
                                int leftHigh = left / 256;
                                byte[] position = new byte[8];
                                position[0] = 27;
                                position[1] = 36;
                                position[4] = 27;
                                position[5] = 92;
                                position[6] = (byte) leftLow;
                                position[7] = (byte) leftHigh;
                                barcode.write(position);
                            }
                        }

                        barcode.write(symbol);
                        // In page mode the symbol is followed by a feed of one font height and
                        // then closes its own line; its height plus 1 is added to totalLines, and
                        // its width plus 1 to maxLineWidth when it is wider.
                        if (this.pageMode == 1) {
                            barcode.write(new byte[]{27, 74, (byte) fontHeight});
                            this.totalLines = this.totalLines + encoder.height + 1;
                            if (this.maxLineWidth < builder.getWidth()) {
                                this.maxLineWidth = builder.getWidth() + 1;
                            }

                            this.flushPageLine();
                        }

                        if (this.pageMode == 1 && encoder.mode % 48 == 2) {
                            barcode.write(new byte[]{27, 74, (byte) fontHeight});
                        }

                        // Restores the text alignment in force before the barcode, since the
                        // barcode's own placement may have changed it.
                        if (this.alignment == 0) {
                            barcode.write(this.printerModel.commandSet.getAlignLeftCommand());
                        } else if (this.alignment == 1) {
                            barcode.write(this.printerModel.commandSet.getAlignCenterCommand());
                        } else if (this.alignment == 2) {
                            barcode.write(this.printerModel.commandSet.getAlignRightCommand());
                        }
                    }

                    barcode.write(this.printerModel.commandSet.getPositionCommand(0));
                } catch (Exception e) {
                    this.inBarcode = false;
                    throw e instanceof DeviceException ? (DeviceException) e : new DeviceException(106, e.getMessage());
                }

                result.write(barcode.getBytes());
                this.printedHeight += this.printerModel.heightFor(5, 1);

                used += value + 1;
                this.inBarcode = false;
                this.atLineStart = true;
            } else if (text.startsWith("fT", start)) {
                // Font selection needs a number: without one only the '|' is skipped. Values 0 and
                // 1 both map to font 0, 2 to font 1 and 3 to font 2; anything else throws.
                if (hasValue == 0) {
                    consumed[0] = 1;
                    return result.getBytes();
                }

                int font;
                if (value == 0) {
                    font = 0;
                } else if (value == 1) {
                    font = 0;
                } else if (value == 2) {
                    font = 1;
                } else {
                    if (value != 3) {
                        throw new DeviceException(106, "The input value is wrong.");
                    }

                    font = 2;
                }

                this.fontIndex = font;
                used += 2;
                result.write(this.commandSet.getFontType(font));
                // Besides the printer command, the settings' line configuration is switched to the
                // new font.
                this.settings.applyLineConfig(font);
            } else if (text.startsWith("uC", start)) {
                used += 2;
                if (hasValue == 0) {
                    value = 1;
                }

                result.write(this.commandSet.getUnderline(value));
            } else if (text.startsWith("rC", start)) {
                // Without a number, or with 2, the alternate-mode command is written; any other
                // number writes getQrModel1.
                used += 2;
                if (hasValue == 0) {
                    result.write(this.commandSet.enableAlternateMode());
                } else {
                    switch (value) {
                        case 2:
                            result.write(this.commandSet.enableAlternateMode());
                            break;
                        default:
                            result.write(this.commandSet.getQrModel1());
                            break;
                    }
                }
            } else if (text.startsWith("sC", start)) {
                used += 2;
            } else if (text.startsWith("C", start)) {
                ++used;
                int heightFactor = 1;
                int widthFactor = 1;
                switch (value) {
                    case 1:
                        this.heightScale = 1;
                        this.widthScale = 1;
                        break;
                    case 2:
                        heightFactor = 2;
                        this.heightScale = 2;
                        this.widthScale = 1;
                        break;
                    case 3:
                        widthFactor = 2;
                        this.widthScale = 2;
                        this.heightScale = 1;
                        break;
                    case 4:
                        heightFactor = 2;
                        widthFactor = 2;
                        this.heightScale = 2;
                        this.widthScale = 2;
                        break;
                    default:
                        consumed[0] = 1;
                        return result.getBytes();
                }

                result.write(this.commandSet.getFontStyle(heightFactor, widthFactor));
            } else if (text.startsWith("hC", start)) {
                used += 2;
                if (hasValue == 0) {
                    value = 1;
                }

                result.write(this.commandSet.setMargins(value, this.rightMargin));
                this.leftMargin = value;
                this.heightScale = value;
            } else if (text.startsWith("vC", start)) {
                used += 2;
                if (hasValue == 0) {
                    value = 1;
                }

                result.write(this.commandSet.setMargins(this.leftMargin, value));
                this.rightMargin = value;
                this.widthScale = value;
            } else if (text.startsWith("fC", start)) {
                used += 2;
            }
        }

        consumed[0] = used;
        return result.getBytes();
    }

    /**
     * Converts a value from the configured unit for horizontal distances such as positions and
     * widths, via printerModel.convertResA.
     */
    private int toDots(int value) {
        return this.printerModel.convertResA(this.unitCode, 1, value);
    }

    /**
     * Converts a value from the configured unit for vertical amounts such as feeds, heights and
     * line spacing, via printerModel.convertResB.
     */
    private int toUnits(int value) {
        return this.printerModel.convertResB(this.unitCode, 1, value);
    }

    /**
     * Zeroes both margin fields and returns commands for margins 0, left alignment, emphasis off,
     * underline off, the QR model 1 command and inverse off; it is sent at the start of text, on
     * ESC|N and after a lone '\r'.
     */
    private byte[] resetLine() throws DeviceException {
        ByteBuilder commands = new ByteBuilder();
        this.leftMargin = 0;
        this.rightMargin = 0;
        commands.write(this.commandSet.setMargins(this.leftMargin, this.rightMargin));
        commands.write(this.commandSet.getAlignLeftCommand());
        commands.write(this.commandSet.getDoubleStrikeOff());
        commands.write(this.commandSet.getUnderlineOff());
        commands.write(this.commandSet.getQrModel1());
        commands.write(this.commandSet.getInverseOff());
        return commands.getBytes();
    }

    private byte[] buildPadding() {
        ByteBuilder padding = new ByteBuilder();
        CommandSet commands = this.commandSet;
        padding.write(null);
        return padding.getBytes();
    }

    public final void setSettings(PrinterSettings settings) {
        this.settings = settings;
    }

    /**
     * Builds per-text setup: motion units from the model's DPI, line spacing, the settings' font
     * and right spacing. Failures of the font and spacing commands are ignored so the rest still
     * goes out. Then it adds upside-down on or off, code page commands for 932 and 65001, and
     * alternate mode when alignMode is 2.
     */
    private byte[] buildInitCommands() {
        ByteBuilder commands = new ByteBuilder();
        commands.write(this.commandSet.getMotionUnits(this.printerModel.getDpiX(), this.printerModel.getDpiY()));
        int spacing = this.toUnits(this.settings.recLineSpacing);
        commands.write(this.commandSet.getLineSpacingCommand(spacing));

        try {
            commands.write(this.commandSet.getFontType(this.settings.font));
        } catch (DeviceException e) {
        }

        try {
            commands.write(this.commandSet.getRightSpacing(this.settings.density));
        } catch (DeviceException e) {
        }

        // Upside-down printing needs every bit of 0x103 set in rotation, e.g. 259 matches and 258
        // does not, and no pending items in settings.
        if ((this.settings.rotation & 0x103) == 259 && this.settings.pendingItems.size() == 0) {
            commands.write(this.commandSet.getUpsideDownOn());
        } else {
            commands.write(this.commandSet.getUpsideDownOff());
        }

        if (this.settings.codePage == 932) {
            commands.write(this.commandSet.getCodePage(1));
        } else if (this.settings.codePage == 65001) {
            commands.write(this.commandSet.getCodePage(8));
            commands.write(this.commandSet.getKanjiOn());
        }

        if (this.settings.alignMode == 2) {
            commands.write(this.commandSet.enableAlternateMode());
        }

        return commands.getBytes();
    }

    /**
     * Closes the current page-mode line: it writes the closing feed, patches the line's leading
     * feed and position, clears runCounts and opens a new line buffer. It does nothing when the
     * line holds no text runs, unless a barcode is being built at line start.
     */
    private void flushPageLine() {
        int width = this.lineWidth;
        if (this.runCounts.size() > 0 || this.atLineStart && this.inBarcode) {
            if (this.maxLineWidth < this.lineWidth) {
                this.maxLineWidth = this.lineWidth;
            }

            // The closing feed is lineSpacing plus 3 units for each width scale above 1, e.g.
            // lineSpacing 30 with largest scale 2 gives 33. A barcode line at line start drops the
            // lineSpacing part.
            int maxScale = 1;
            for (Integer font : (Set<Integer>) this.runCounts.keySet()) {
                HashMap byCodePage = (HashMap) this.runCounts.get(font);
                for (Iterator codePageKeys = byCodePage.keySet().iterator(); codePageKeys.hasNext();) {
                    Integer codePageKey = (Integer) codePageKeys.next();
                    HashMap byCharBytes = (HashMap) byCodePage.get(codePageKey);
                    Iterator charBytesKeys = byCharBytes.keySet().iterator();
                    while (charBytesKeys.hasNext()) {
                        for (Integer scale : (Set<Integer>) ((HashMap) byCharBytes.get((Integer) charBytesKeys.next())).keySet()) {
                            if (maxScale < scale.intValue()) {
                                maxScale = scale;
                            }
                        }
                    }
                }
            }

            int feed = this.lineSpacing + (3 * maxScale - 3);
            if (this.atLineStart && this.inBarcode) {
                feed -= this.lineSpacing;
            }

            this.lineBuffer.write(new byte[]{27, 74, (byte) feed});
            // Stores the current buffer back into the last slot, which keeps lineBuffers and
            // lineBuffer pointing at the same object.
            this.lineBuffers.set(this.lineBuffers.size() - 1, this.lineBuffer);
            this.lineWidth = 0;
            int sizeScale = 1;
            int maxSize = 1;
            int maxFontSize = 24;
            // Same tallest-run search as in renderText: font height times width scale. It has to
            // run before runCounts is replaced, since the new map starts empty.
            int[] widths = PrinterSettings.parseInts(this.settings.widthConfig);
            for (Integer font : (Set<Integer>) this.runCounts.keySet()) {
                HashMap byCodePage = (HashMap) this.runCounts.get(font);
                for (Iterator codePageKeys = byCodePage.keySet().iterator(); codePageKeys.hasNext();) {
                    Integer codePageKey = (Integer) codePageKeys.next();
                    HashMap byCharBytes = (HashMap) byCodePage.get(codePageKey);
                    Iterator charBytesKeys = byCharBytes.keySet().iterator();
                    while (charBytesKeys.hasNext()) {
                        for (Integer scale : (Set<Integer>) ((HashMap) byCharBytes.get((Integer) charBytesKeys.next())).keySet()) {
                            int size = widths[font.intValue()];
                            if (maxSize < size * scale.intValue()) {
                                sizeScale = scale;
                                maxFontSize = size;
                                maxSize = size * scale.intValue();
                            }
                        }
                    }
                }
            }

            this.lineBuffer.parts.set(0, new byte[]{27, 74, (byte) maxSize});
            byte[] alignmentBytes;
            // width was captured before lineWidth was zeroed, so alignment uses this line's own
            // length.
            if (this.rasterMode == 1 && (alignmentBytes = this.buildAlignment(width)) != null) {
                this.lineBuffer.parts.set(this.lineCount, alignmentBytes);
            }

            this.runCounts = new HashMap<>();
            this.totalLines += maxSize;
            this.lineBuffer = new ByteBuilder();
            this.lineBuffers.add(this.lineBuffer);
            // Each new line starts with a zero-amount feed placeholder and, in raster mode, a zero
            // position placeholder at index 1, matching lineCount = 1; both are overwritten when
            // the line is closed.
            byte[] lineFeed = new byte[3];
            lineFeed[0] = 27;
            lineFeed[1] = 74;
            this.lineBuffer.write(lineFeed);
            this.lineCount = 1;
            if (this.rasterMode == 1) {
                byte[] position = new byte[8];
                position[0] = 27;
                position[1] = 36;
                position[4] = 27;
                position[5] = 92;
                this.lineBuffer.write(position);
            }
            return;
        }
    }

    /**
     * Fills in the relative-move placeholder left by ESC|rA in standard mode so the text after it
     * ends at the right edge. The distance is printWidth minus the start column minus the width
     * printed after it, e.g. 576 - 200 - 96 = 280, written as 24 and 1. Only the last all-zero
     * placeholder is patched, and only when the distance is positive.
     */
    private void patchTabs() {
        if (this.tabStart == 0) {
            return;
        }
        int remaining;
        if ((remaining = this.toDots(this.settings.printWidth) - this.tabStart - this.tabOffset) <= 0) {
            return;
        }
        for (int index = this.outputBuffer.parts.size() - 1; index >= 0; --index) {
            byte[] part;
            if ((part = (byte[]) this.outputBuffer.parts.elementAt(index)).length == 4 && part[0] == 27 && part[1] == 92
                    && part[2] == 0 && part[3] == 0) {
                int remainingLow = remaining % 256;
                int remainingHigh = remaining / 256;
                this.outputBuffer.parts.set(index, new byte[]{27, 92, (byte) remainingLow, (byte) remainingHigh});
                break;
            }
        }
        this.tabOffset = 0;
        this.tabStart = 0;
    }

    /**
     * Returns an absolute-position command that centres (alignment 1) or right-aligns (alignment
     * 2) a line of the given width within paperWidth, e.g. paperWidth 576 and width 176 give 200
     * for centre and 400 for right. Left alignment or zero width returns null.
     */
    private byte[] buildAlignment(int width) {
        byte[] result = null;
        if (width > 0) {
            if (this.alignment == 1) {
                int left = (this.paperWidth - width) / 2;
                int leftLow = left % 256;
                int leftHigh = left / 256;
                byte[] position = new byte[8];
                position[0] = 27;
                position[1] = 36;
                position[4] = 27;
                position[5] = 92;
                position[6] = (byte) leftLow;
                position[7] = (byte) leftHigh;
                result = position;
            } else if (this.alignment == 2) {
                int left = this.paperWidth - width;
                int leftLow = left % 256;
                int leftHigh = left / 256;
                byte[] position = new byte[8];
                position[0] = 27;
                position[1] = 36;
                position[4] = 27;
                position[5] = 92;
                position[6] = (byte) leftLow;
                position[7] = (byte) leftHigh;
                result = position;
            }
        }

        return result;
    }

    /**
     * Builds a page-mode image from the image's column data. Width is rounded up to whole bytes
     * and height up to groups of 32 rows counted in bytes, e.g. 100 × 50 dots gives 13 and 8. It
     * returns null when the data can't be read or is missing.
     */
    private byte[] buildBitmapCommand(ImageItem image, int defaultLeft) {
        byte[] result = null;
        int width = image.dotWidth;
        int height = image.dotHeight;
        int widthBytes = (width + 7) / 8;
        int heightBytes = (height + 31) / 32 << 2;
        int imageWidth = image.dotWidth * this.printerModel.getRatioX();
        byte[] bitmap;
        try {
            bitmap = image.image.getColumnData();
        } catch (DeviceException e) {
            return null;
        }

        if (bitmap != null) {
            ByteBuilder commands = new ByteBuilder();
            commands.write(new byte[]{29, 42, (byte) widthBytes, (byte) heightBytes});
            commands.write(bitmap);
            // Feeds the image height less one text line (minus 3), e.g. 64 dots with recLineHeight
            // 30 gives 37, in chunks of at most 255.
            int feed = (heightBytes << 3) - (this.toUnits(this.settings.recLineHeight) - 3);
            int blocks = feed / 255;
            for (int block = 0; block < blocks; ++block) {
                commands.write(new byte[]{27, 74, (byte) 255});
            }

            commands.write(new byte[]{27, 74, (byte) (feed - blocks * 255)});
            // Line alignment set by ESC|cA or ESC|rA takes precedence over the image's own
            // alignment. A positive image alignment is used directly as dots without conversion,
            // and 0 or other negatives use defaultLeft.
            if (this.rasterMode == 1) {
                int left;
                if (this.alignment == 1) {
                    left = (this.paperWidth - imageWidth) / 2;
                } else if (this.alignment == 2) {
                    left = this.paperWidth - imageWidth;
                } else {
                    int xPosition;
                    if ((xPosition = image.alignment) == -2) {
                        left = (this.paperWidth - imageWidth) / 2;
                    } else if (xPosition == -3) {
                        left = this.paperWidth - imageWidth;
                    } else if (xPosition > 0) {
                        left = xPosition;
                    } else {
                        left = defaultLeft;
                    }
                }

                if (left != 0) {
                    int leftLow = left % 256;
                    int leftHigh = left / 256;
                    byte[] position = new byte[8];
                    position[0] = 27;
                    position[1] = 36;
                    position[4] = 27;
                    position[5] = 92;
                    position[6] = (byte) leftLow;
                    position[7] = (byte) leftHigh;
                    commands.write(position);
                }
            }

            byte[] print = new byte[3];
            print[0] = 29;
            print[1] = 47;
            commands.write(print);
            byte[] end = new byte[4];
            end[0] = 29;
            end[1] = 76;
            commands.write(end);
            return commands.getBytes();
        }

        return result;
    }

    /**
     * Builds an image as a sequence of strips from ImageItem.getStrips, each holding 24 bytes per
     * column, e.g. 2400 bytes gives 100 columns. Each strip is defined, fed, positioned and
     * printed in turn, and null is returned when the strips can't be read.
     */
    private byte[] buildBitmapList(ImageItem image, int defaultLeft) {
        byte[] result = null;
        int left = 0;
        int imageWidth = image.dotWidth * this.printerModel.getRatioX();
        List strips;
        try {
            strips = image.image.getStrips();
        } catch (DeviceException e) {
            return null;
        }

        if (this.rasterMode == 1) {
            if (this.alignment == 1) {
                left = (this.paperWidth - imageWidth) / 2;
            } else if (this.alignment == 2) {
                left = this.paperWidth - imageWidth;
            } else {
                int xPosition;
                if ((xPosition = image.alignment) == -2) {
                    left = (this.paperWidth - imageWidth) / 2;
                } else if (xPosition == -3) {
                    left = this.paperWidth - imageWidth;
                } else if (xPosition > 0) {
                    left = xPosition;
                } else {
                    left = defaultLeft;
                }
            }
        }

        if (strips != null) {
            ByteBuilder commands = new ByteBuilder();
            for (int index = 0; index < strips.size(); ++index) {
                byte[] strip = (byte[]) strips.get(index);
                int columns = strip.length / 24;
                commands.write(new byte[]{29, 42, (byte) columns, 3});
                commands.write(strip);
                if (index == 0) {
                    // Only the first strip's feed is reduced by a text line height less 3 units,
                    // because the current line has already advanced that far; later strips feed a
                    // full 24.
                    commands.write(new byte[]{27, 74, (byte) (24 - (this.toUnits(this.settings.recLineHeight) - 3))});
                } else {
                    commands.write(new byte[]{27, 74, 24});
                }

                if (left != 0) {
                    int leftLow = left % 256;
                    int leftHigh = left / 256;
                    byte[] position = new byte[8];
                    position[0] = 27;
                    position[1] = 36;
                    position[4] = 27;
                    position[5] = 92;
                    position[6] = (byte) leftLow;
                    position[7] = (byte) leftHigh;
                    commands.write(position);
                }

                byte[] print = new byte[3];
                print[0] = 29;
                print[1] = 47;
                commands.write(print);
            }

            byte[] end = new byte[4];
            end[0] = 29;
            end[1] = 76;
            commands.write(end);
            return commands.getBytes();
        }

        return result;
    }

    /**
     * Like buildBitmapList, but each strip repeats the direction and area header and then feeds
     * down to its own vertical offset, which starts at feedOffset and grows by 24 per strip.
     * Strips stop once the offset passes the area's extent in the feed direction; e.g. offset 0
     * and limit 50 print strips at 0, 24 and 48.
     */
    private byte[] buildBitmapBlock(ImageItem image, int defaultLeft, int feedOffset, ByteBuilder header) {
        byte[] result = null;
        int left = 0;
        int imageWidth = image.dotWidth * this.printerModel.getRatioX();
        // limit uses the dimension that paperWidth does not: directions 1 and 3 take the area
        // height and the others take the area width.
        int limit = this.settings.pageModePrintDirection != 1 && this.settings.pageModePrintDirection != 3
                ? this.toDots(this.settings.pageModePrintArea[2])
                : this.toUnits(this.settings.pageModePrintArea[3]);
        List strips;
        try {
            strips = image.image.getStrips();
        } catch (DeviceException e) {
            return null;
        }

        if (this.rasterMode == 1) {
            if (this.alignment == 1) {
                left = (this.paperWidth - imageWidth) / 2;
            } else if (this.alignment == 2) {
                left = this.paperWidth - imageWidth;
            } else {
                int xPosition;
                if ((xPosition = image.alignment) == -2) {
                    left = (this.paperWidth - imageWidth) / 2;
                } else if (xPosition == -3) {
                    left = this.paperWidth - imageWidth;
                } else if (xPosition > 0) {
                    left = xPosition;
                } else {
                    left = defaultLeft;
                }
            }
        }

        int offset = feedOffset;
        if (strips != null) {
            ByteBuilder commands = new ByteBuilder();
            int stripFeed = 24 - (this.toUnits(this.settings.recLineHeight) - 3);
            int index = 0;
            for (; index < strips.size() && offset <= limit; offset += 24, ++index) {
                commands.write(header.getBytes());
                if (offset > 0) {
                    int blocks = offset / 255;
                    for (int block = 0; block < blocks; ++block) {
                        commands.write(new byte[]{27, 74, (byte) 255});
                    }

                    commands.write(new byte[]{27, 74, (byte) (offset - blocks * 255)});
                }

                byte[] strip = (byte[]) strips.get(index);
                int columns = strip.length / 24;
                commands.write(new byte[]{29, 42, (byte) columns, 3});
                commands.write(strip);
                commands.write(new byte[]{27, 74, (byte) stripFeed});
                if (left != 0) {
                    int leftLow = left % 256;
                    int leftHigh = left / 256;
                    byte[] position = new byte[8];
                    position[0] = 27;
                    position[1] = 36;
                    position[4] = 27;
                    position[5] = 92;
                    position[6] = (byte) leftLow;
                    position[7] = (byte) leftHigh;
                    commands.write(position);
                }

                byte[] print = new byte[3];
                print[0] = 29;
                print[1] = 47;
                commands.write(print);
            }

            byte[] end = new byte[4];
            end[0] = 29;
            end[1] = 76;
            commands.write(end);
            return commands.getBytes();
        }

        return result;
    }

    /**
     * Builds a graphics image by sending its data with a store command, feeding, positioning and
     * then a print command. It throws DeviceException(114, 206) when the data exceeds 393216 bytes
     * and returns null when there is no graphics image.
     */
    private byte[] buildPdfImage(ImageItem image, int defaultLeft) {
        byte[] data = null;
        byte[] result = null;
        int width = image.dotWidth;
        int height = image.dotHeight;
        int imageWidth = image.dotWidth * this.printerModel.getRatioX();

        if (image.graphicsImage != null && (data = image.graphicsImage.toBytesWithHeader(0, false)).length > 393216) {
            throw new DeviceException(114, 206);
        }

        if (data != null) {
            ByteBuilder commands = new ByteBuilder();
            byte[] store = new byte[10];
            store[0] = 29;
            store[1] = 40;
            store[2] = 76;
            store[3] = 5;
            store[5] = 48;
            store[6] = 81;
            store[7] = 67;
            store[8] = 76;
            store[9] = 82;
            commands.write(store);
            commands.write(data);
            // Heights under 21 dots are raised to 21 for the feed; e.g. dotHeight 10 and
            // recLineHeight 30 feed 21 - 27 = -6, which the chunking below writes as a single
            // negative byte.
            if (height < 21) {
                height = 21;
            }

            int spacing = this.toUnits(this.settings.recLineHeight);
            int feed = height - (spacing - 3);
            int blocks = feed / 255;
            for (int block = 0; block < blocks; ++block) {
                commands.write(new byte[]{27, 74, (byte) 255});
            }

            commands.write(new byte[]{27, 74, (byte) (feed - blocks * 255)});
            if (this.rasterMode == 1) {
                int left;
                if (this.alignment == 1) {
                    left = (this.paperWidth - imageWidth) / 2;
                } else if (this.alignment == 2) {
                    left = this.paperWidth - imageWidth;
                } else {
                    int xPosition;
                    if ((xPosition = image.alignment) == -2) {
                        left = (this.paperWidth - imageWidth) / 2;
                    } else if (xPosition == -3) {
                        left = this.paperWidth - imageWidth;
                    } else if (xPosition > 0) {
                        left = xPosition;
                    } else {
                        left = defaultLeft;
                    }
                }

                if (left != 0) {
                    int leftLow = left % 256;
                    int leftHigh = left / 256;
                    byte[] position = new byte[8];
                    position[0] = 27;
                    position[1] = 36;
                    position[4] = 27;
                    position[5] = 92;
                    position[6] = (byte) leftLow;
                    position[7] = (byte) leftHigh;
                    commands.write(position);
                }
            }

            byte[] print = new byte[11];
            print[0] = 29;
            print[1] = 40;
            print[2] = 76;
            print[3] = 6;
            print[5] = 48;
            print[6] = 85;
            print[7] = 48;
            print[8] = 48;
            print[9] = 1;
            print[10] = 1;
            commands.write(print);
            int tail;
            // After printing, the remaining distance is one line height less 3, minus the padding
            // added above. A positive result is fed and a negative one is written as a two-byte
            // relative move, e.g. spacing 10, dotHeight 5, height 21 gives -9.
            if ((tail = spacing - 3 - (height - image.dotHeight)) > 0) {
                commands.write(new byte[]{27, 74, (byte) tail});
            } else if (tail < 0) {
                commands.write(new byte[]{29, 92, (byte) tail, (byte) (tail >> 8)});
            }

            byte[] end = new byte[4];
            end[0] = 29;
            end[1] = 76;
            commands.write(end);
            return commands.getBytes();
        }

        return result;
    }

    /**
     * Reports whether the last text, feed, cut, image or barcode left the printer at the start of
     * a line.
     */
    public final boolean isAtLineStart() {
        return this.atLineStart;
    }

    /**
     * Returns the total printed-length estimate built up from every heightFor call since
     * construction.
     */
    public final long getPrintedHeight() {
        return this.printedHeight;
    }
}
