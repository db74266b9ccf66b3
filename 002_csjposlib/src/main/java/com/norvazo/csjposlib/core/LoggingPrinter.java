package com.norvazo.csjposlib.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;

import com.norvazo.csjposlib.logging.LogWriter;
import com.norvazo.sdk.CitizenPrinterInfo;

/**
 * A class deriving from CsjPosPrinter with added logging
 * {@inheritDoc}
 */
public class LoggingPrinter extends CsjPosPrinter {
    private LogWriter logger = null;

    public LoggingPrinter() {
        logger = new LogWriter("CSJPOSLib");
    }

    /**
     * Set context.
     * <br>See {@link CsjPosPrinter#setContext(Context)} for details
     * @param context A context including source application information
     * @return Result
     */
    @Override
    public int setContext(Context context) {
        if (logger.enabled) logger.record("setContext", new Object[]{"[Context]"});
        int result = super.setContext(context);
        if (logger.enabled) logger.record("setContext", result);
        return result;
    }
    /**
     * Connect to Printer.
     * <br>See {@link CsjPosPrinter#connectLib(int, String)} for details
     * @param interfaceType Interface type
     * @param address Address
     * @return Result
     */
    public int connect(int interfaceType, String address) {
        if (logger.enabled) logger.record("connect", new Object[]{interfaceType, address});
        int result = super.connectLib(interfaceType, address);
        if (logger.enabled) logger.record("connect", result, super.getLastError());
        return result;
    }
    /**
     * Connect to Printer.
     * <br>See {@link CsjPosPrinter#connectLib(int, String, int)} for details
     * @param interfaceType Interface type
     * @param address Address
     * @param port Port
     * @return Result
     */
    public int connect(int interfaceType, String address, int port) {
        if (logger.enabled) logger.record("connect", interfaceType, address, port);
        int result = super.connectLib(interfaceType, address, port);
        if (logger.enabled) logger.record("connect", result, super.getLastError());
        return result;
    }
    /**
     * Connect to Printer.
     * <br>See {@link CsjPosPrinter#connectLib(int, String, int, int)} for details
     * @param interfaceType Interface type
     * @param address Address
     * @param port Port
     * @param timeout Connection timeout period
     * @return Result
     */
    public int connect(int interfaceType, String address, int port, int timeout) {
        if (logger.enabled) logger.record("connect", interfaceType, address, port, timeout);
        int result = super.connectLib(interfaceType, address, port, timeout);
        if (logger.enabled) logger.record("connect", result, super.getLastError());
        return result;
    }
    /**
     * Connect to Printer (Used with the USB).
     * <br>See {@link CsjPosPrinter#connectLib(int, UsbDevice)} for details
     * @param interfaceType Interface type
     * @param usbDevice USB Device
     * @return Result
     */
    public int connect(int interfaceType, UsbDevice usbDevice) {
        if (logger.enabled) logger.record("connect", new Object[]{interfaceType, "[UsbDevice]"});
        int result = super.connectLib(interfaceType, usbDevice);
        if (logger.enabled) logger.record("connect", result, super.getLastError());
        return result;
    }
    /**
     * Disconnect from Printer.
     * <br>See {@link CsjPosPrinter#disconnectLib()} for details
     * @return Result
     */
    public int disconnect() {
        if (logger.enabled) logger.record("disconnect");
        int result = super.disconnectLib();
        if (logger.enabled) logger.record("disconnect", result);
        return result;
    }
    /**
     * Set the transmission encoding type.
     * <br>See {@link CsjPosPrinter#setEncoding(String)} for details
     * @param charSetName Name of transmission code type
     * @return Result
     */
    @Override
    public int setEncoding(String charSetName) {
        if (logger.enabled) logger.record("setEncoding", new Object[]{charSetName});
        int result = super.setEncoding(charSetName);
        if (logger.enabled) logger.record("setEncoding", result);
        return result;
    }
    /**
     * Check the printer status.
     * <br>See {@link CsjPosPrinter#printerCheck()} for details
     * @return Result
     */
    @Override
    public int printerCheck() {
        if (logger.enabled) logger.record("printerCheck");
        int result = super.printerCheck();
        if (logger.enabled) logger.record("printerCheck", result);
        return result;
    }
    /**
     * Check the printer status.
     * <br>See {@link CsjPosPrinter#status()} for details
     * @return Result
     */
    @Override
    public int status() {
        if (logger.enabled) logger.record("status");
        int result = super.status();
        if (logger.enabled) logger.record("status", result);
        return result;
    }
    /**
     * Check the printer status.
     * <br>See {@link CsjPosPrinter#status(int)} for details
     * @param obtainMethod Obtain Method Instruction
     * @return Result
     */
    @Override
    public int status(int obtainMethod) {
        if (logger.enabled) logger.record("status", new Object[]{obtainMethod});
        int result = super.status(obtainMethod);
        if (logger.enabled) logger.record("status", result);
        return result;
    }
    /**
     * Print the specified text.
     * <br>See {@link CsjPosPrinter#printText(String, int, int, int)} for details
     * @param text Prints the specified text or Text file's name
     * @param isTextExpanded Text expansion
     * @param isUnderLine Text underline
     * @param justification Text justification
     *
     * @return Result
     */
    @Override
    public int printText(String text, int isTextExpanded, int isUnderLine, int justification) {
        if (logger.enabled) logger.record("printText", text, new Object[]{"[See below]", isTextExpanded, isUnderLine, justification});
        int result = super.printText(text, isTextExpanded, isUnderLine, justification);
        if (logger.enabled) logger.record("printText", result);
        return result;
    }
    /**
     * Print the specified text.
     * <br>See {@link CsjPosPrinter#printPaddingText(String, int, int, int, int)} for details
     * @param text Prints the specified text or Text file's name
     * @param isTextExpanded Text expansion
     * @param isUnderLine Text underline
     * @param justification Text justification
     * @param paddingInterval Padding mode quantity
     *
     * @return Result
     */
    @Override
    public int printPaddingText(String text, int isTextExpanded, int isUnderLine, int justification, int paddingInterval) {
        if (logger.enabled) logger.record("printPaddingText", text, new Object[]{"[See below]", isTextExpanded, isUnderLine, justification, paddingInterval});
        int result = super.printPaddingText(text, isTextExpanded, isUnderLine, justification, paddingInterval);
        if (logger.enabled) logger.record("printPaddingText", result);
        return result;
    }
    /**
     * Print the specified text using local font file.
     * <br>See {@link CsjPosPrinter#printTextLocalFont(String, int, Typeface, int, int, int, int)} for details
     * @param text Prints the specified text or Text file's name
     * @param isTextExpanded Text expansion
     * @param typeface Font type
     * @param isUnderLine Text underline
     * @param justification Text justification
     * @param textLineHeight Line spacing height
     * @param textLineSpace Line spacing space
     * @return Result
     */
    @Override
    public int printTextLocalFont(String text, int isTextExpanded, Typeface typeface, int isUnderLine, int justification, int textLineHeight, int textLineSpace) {
        if (logger.enabled) logger.record("printTextLocalFont", text, new Object[]{"[See below]", isTextExpanded, typeface, isUnderLine, justification, textLineHeight, textLineSpace});
        int result = super.printTextLocalFont(text, isTextExpanded, typeface, isUnderLine, justification, textLineHeight, textLineSpace);
        if (logger.enabled) logger.record("printTextLocalFont", result);
        return result;
    }
    /**
     * Print the specified image. (BMP file)
     * <br>See {@link CsjPosPrinter#printBitmapLib(String, int)} for details
     * @param bitmapPathName Bitmap file's name
     * @param width Image width
     * @return Result
     */
    public int printBitmap(String bitmapPathName, int width) {
        if (logger.enabled) logger.record("printBitmap", new Object[]{bitmapPathName, width});
        int result = super.printBitmapLib(bitmapPathName, width);
        if (logger.enabled) logger.record("printBitmap", result);
        return result;
    }
    /**
     * Print the specified image. (BMP file)
     * <br>See {@link CsjPosPrinter#printBitmapLib(String, int, int)} for details
     * @param bitmapPathName Bitmap file's name
     * @param width Image width
     * @param textAlignment Justification
     * @return Result
     */
    public int printBitmap(String bitmapPathName, int width, int textAlignment) {
        if (logger.enabled) logger.record("printBitmap", new Object[]{bitmapPathName, width, textAlignment});
        int result = super.printBitmapLib(bitmapPathName, width, textAlignment);
        if (logger.enabled) logger.record("printBitmap", result);
        return result;
    }
    /**
     * Print the specified image. (BMP file)
     * <br>See {@link CsjPosPrinter#printBitmapLib(String, int, int, int)} for details
     * @param bitmapPathName Bitmap file's name
     * @param width Image width
     * @param textAlignment Justification
     * @param scaling Scaling
     * @return Result
     */
    public int printBitmap(String bitmapPathName, int width, int textAlignment, int scaling) {
        if (logger.enabled) logger.record("printBitmap", new Object[]{bitmapPathName, width, textAlignment, scaling});
        int result = super.printBitmapLib(bitmapPathName, width, textAlignment, scaling);
        if (logger.enabled) logger.record("printBitmap", result);
        return result;
    }
    /**
     * Print the specified image. (BitMap object)
     * <br>See {@link CsjPosPrinter#printBitmapLib(Bitmap, int)} for details
     * @param bitmap BitMap object
     * @param width Image width
     * @return Result
     */
    public int printBitmap(Bitmap bitmap, int width) {
        if (logger.enabled) logger.record("printBitmap", new Object[]{"[Bitmap]", width});
        int result = super.printBitmapLib(bitmap, width);
        if (logger.enabled) logger.record("printBitmap", result);
        return result;
    }
    /**
     * Print the specified image. (BitMap object)
     * <br>See {@link CsjPosPrinter#printBitmapLib(Bitmap, int, int)} for details
     * @param bitmap BitMap object
     * @param width Image width
     * @param textAlignment Justification
     * @return Result
     */
    public int printBitmap(Bitmap bitmap, int width, int textAlignment) {
        if (logger.enabled) logger.record("printBitmap", new Object[]{"[Bitmap]", width, textAlignment});
        int result = super.printBitmapLib(bitmap, width, textAlignment);
        if (logger.enabled) logger.record("printBitmap", result);
        return result;
    }
    /**
     * Print the specified image. (BitMap object)
     * <br>See {@link CsjPosPrinter#printBitmapLib(Bitmap, int, int, int)} for details
     * @param bitmap BitMap object
     * @param width Image width
     * @param textAlignment Justification
     * @param scaling Scaling
     * @return Result
     */
    public int printBitmap(Bitmap bitmap, int width, int textAlignment, int scaling) {
        if (logger.enabled) logger.record("printBitmap", new Object[]{"[Bitmap]", width, textAlignment, scaling});
        int result = super.printBitmapLib(bitmap, width, textAlignment, scaling);
        if (logger.enabled) logger.record("printBitmap", result);
        return result;
    }
    /**
     * Print the specified image. (BMP file binary data)
     * <br>See {@link CsjPosPrinter#printBitmapLib(byte[], int)} for details
     * @param bitmapData bitmap file binary data
     * @param width Image width
     * @return Result
     */
    public int printBitmap(byte[] bitmapData, int width) {
        if (logger.enabled) logger.record("printBitmap", new Object[]{"[byte]", width});
        int result = super.printBitmapLib(bitmapData, width);
        if (logger.enabled) logger.record("printBitmap", result);
        return result;
    }
    /**
     * Print the specified image. (BMP file binary data)
     * <br>See {@link CsjPosPrinter#printBitmapLib(byte[], int, int)} for details
     * @param bitmapData bitmap file binary data
     * @param width Image width
     * @param textAlignment Justification
     * @return Result
     */
    public int printBitmap(byte[] bitmapData, int width, int textAlignment) {
        if (logger.enabled) logger.record("printBitmap", new Object[]{"[byte]", width, textAlignment});
        int result = super.printBitmapLib(bitmapData, width, textAlignment);
        if (logger.enabled) logger.record("printBitmap", result);
        return result;
    }
    /**
     * Print the specified image. (BMP file binary data)
     * <br>See {@link CsjPosPrinter#printBitmapLib(byte[], int, int, int)} for details
     * @param bitmapData bitmap file binary data
     * @param width Image width
     * @param textAlignment Justification
     * @param scaling Scaling
     * @return Result
     */
    public int printBitmap(byte[] bitmapData, int width, int textAlignment, int scaling) {
        if (logger.enabled) logger.record("printBitmap", new Object[]{"[Bitmap]", width, textAlignment, scaling});
        int result = super.printBitmapLib(bitmapData, width, textAlignment, scaling);
        if (logger.enabled) logger.record("printBitmap", result);
        return result;
    }
    /**
     * Print bitmap which stored by set NV Image method.
     * <br>See {@link CsjPosPrinter#printNVBitmap(int)} for details
     * @param key The identifier of NV Image to print
     * @return Result
     */
    @Override
    public int printNVBitmap(int key) {
        if (logger.enabled) logger.record("printNVBitmap", new Object[]{key});
        int result = super.printNVBitmap(key);
        if (logger.enabled) logger.record("printNVBitmap", result);
        return result;
    }
    /**
     * Stores an image in the NV memory of the printer by specifying a bitmap file.
     * <br>See {@link CsjPosPrinter#setNVBitmapLib(int, String, int)} for details
     * @param key The identifier of NV Image
     * @param bitmapPathName Bitmap file's name
     * @param width Image width
     * @return Result
     */
    public int setNVBitmap(int key, String bitmapPathName, int width) {
        if (logger.enabled) logger.record("setNVBitmap", key, bitmapPathName, width);
        int result = super.setNVBitmapLib(key, bitmapPathName, width);
        if (logger.enabled) logger.record("setNVBitmapLib", result);
        return result;
    }
    /**
     * Stores an image in the NV memory of the printer by specifying a bitmap file.
     * <br>See {@link CsjPosPrinter#setNVBitmapLib(int, String, int, int)} for details
     * @param key The identifier of NV Image
     * @param bitmapPathName Bitmap file's name
     * @param width Image width
     * @param textAlignment Justification
     * @return Result
     */
    public int setNVBitmap(int key, String bitmapPathName, int width, int textAlignment) {
        if (logger.enabled) logger.record("setNVBitmap", key, bitmapPathName, width, textAlignment);
        int result = super.setNVBitmapLib(key, bitmapPathName, width, textAlignment);
        if (logger.enabled) logger.record("setNVBitmapLib", result);
        return result;
    }
    /**
     * Print Barcode
     * <br>See {@link CsjPosPrinter#printBarCode(String, int, int, int, int, int)} for details
     * @param barcodeData Barcode Data
     * @param symbology Symbology type
     * @param width Width of the barcode
     * @param height Height of the barcode
     * @param textPosition Text position
     * @param alignment Barcode justification
     * @return Result
     */
    @Override
    public int printBarCode(String barcodeData, int symbology, int width, int height, int textPosition, int alignment) {
        if (logger.enabled) logger.record("printBarCode", new Object[]{barcodeData, symbology, width, height, textPosition, alignment});
        int result = super.printBarCode(barcodeData, symbology, width, height, textPosition, alignment);
        if (logger.enabled) logger.record("printBarCode", result);
        return result;
    }
    /**
     * Print PDF417 (2D-Code)
     * <br>See {@link CsjPosPrinter#printPDF417(String, int, int, int, int, int, int)} for details
     * @param strData Data string
     * @param lineSpace Cell height
     * @param widthSpace Cell width
     * @param ecLevel Error correction level
     * @param ecDataUnit Error correction level unit
     * @param options Barcode option
     * @param alignment Alignment
     *
     * @return Result
     */
    @Override
    public int printPDF417(String strData, int lineSpace, int widthSpace, int ecLevel, int ecDataUnit, int options, int alignment) {
        if (logger.enabled) logger.record("printPDF417", new Object[]{strData, lineSpace, widthSpace, ecLevel, ecDataUnit, options, alignment});
        int result = super.printPDF417(strData, lineSpace, widthSpace, ecLevel, ecDataUnit, options, alignment);
        if (logger.enabled) logger.record("printPDF417", result);
        return result;
    }
    /**
     * Print QR code (2D-Code)
     * <br>See {@link CsjPosPrinter#printQRCode(String, int, int, int)} for details
     * @param qrCodeData QR code data
     * @param qrCodeModel QR code model
     * @param qrCodeErrorCollectionLevel Error correction level
     * @param qrCodeDot QR code element size
     * @return Result
     */
    @Override
    public int printQRCode(String qrCodeData, int qrCodeModel, int qrCodeErrorCollectionLevel, int qrCodeDot) {
        if (logger.enabled) logger.record("printQRCode", new Object[]{qrCodeData, qrCodeModel, qrCodeErrorCollectionLevel, qrCodeDot});
        int result = super.printQRCode(qrCodeData, qrCodeModel, qrCodeErrorCollectionLevel, qrCodeDot);
        if (logger.enabled) logger.record("printQRCode", result);
        return result;
    }
    /**
     * Prints GS1 DataBar Stacked.
     * <br>See {@link CsjPosPrinter#printGS1DataBarStacked(String, int, int, int, int)} for details
     * @param barcodeData Barcode Data
     * @param version GS1 DataBar Stacked version
     * @param heightMultiple Height multiplication
     * @param separatorHeight Each separator height
     * @param alignment Barcode justification
     *
     * @return Result
     */
    @Override
    public int printGS1DataBarStacked(String barcodeData, int version, int heightMultiple, int separatorHeight, int alignment) {
        if (logger.enabled) logger.record("printGS1DataBarStacked", new Object[]{barcodeData, version, heightMultiple, separatorHeight, alignment});
        int result = super.printGS1DataBarStacked(barcodeData, version, heightMultiple, separatorHeight, alignment);
        if (logger.enabled) logger.record("printGS1DataBarStacked", result);
        return result;
    }
    /**
     * Cut the paper.
     * <br>See {@link CsjPosPrinter#cutPaper(int)} for details
     * @param paperFeedMode Paper cutting method
     * @return Result
     */
    @Override
    public int cutPaper(int paperFeedMode) {
        if (logger.enabled) logger.record("cutPaper", new Object[]{paperFeedMode});
        int result = super.cutPaper(paperFeedMode);
        if (logger.enabled) logger.record("cutPaper", result);
        return result;
    }
    /**
     * Feeds paper by the specified amount.
     * <br>See {@link CsjPosPrinter#unitFeed(int)} for details
     * @param feedUnit Feed amount
     * @return Result
     */
    @Override
    public int unitFeed(int feedUnit) {
        if (logger.enabled) logger.record("unitFeed", new Object[]{feedUnit});
        int result = super.unitFeed(feedUnit);
        if (logger.enabled) logger.record("unitFeed", result);
        return result;
    }
    /**
     * Feeds paper to the mark position.
     * <br>See {@link CsjPosPrinter#markFeed(int)} for details
     * @param feedFlag Feed mode
     * @return Result
     */
    @Override
    public int markFeed(int feedFlag) {
        if (logger.enabled) logger.record("markFeed", new Object[]{feedFlag});
        int result = super.markFeed(feedFlag);
        if (logger.enabled) logger.record("markFeed", result);
        return result;
    }
    /**
     * Opens the drawer using the cash drawer specified by a parameter.
     * <br>See {@link CsjPosPrinter#openDrawer(int, int)} for details
     * @param drawerNumber Specifies the cash drawer
     * @param time Specifies the pulse time
     * @return Result
     */
    @Override
    public int openDrawer(int drawerNumber, int time){
        if (logger.enabled) logger.record("openDrawer", new Object[]{drawerNumber, time});
        int result = super.openDrawer(drawerNumber, time);
        if (logger.enabled) logger.record("openDrawer", result);
        return result;
    }
    /**
     * Controls transaction printing.
     * <br>See {@link CsjPosPrinter#transactionPrint(int)} for details
     * @param dwControl Transaction control
     * @return Result
     */
    @Override
    public int transactionPrint(int dwControl){
        if (logger.enabled) logger.record("transactionPrint", new Object[]{dwControl});
        int result = super.transactionPrint(dwControl);
        if (logger.enabled) logger.record("transactionPrint", result);
        return result;
    }
    /**
     * Sets the print rotation.
     * <br>See {@link CsjPosPrinter#rotatePrint(int)} for details
     * @param dwControl Rotation control
     * @return Result
     */
    @Override
    public int rotatePrint(int dwControl){
        if (logger.enabled) logger.record("rotatePrint", new Object[]{dwControl});
        int result = super.rotatePrint(dwControl);
        if (logger.enabled) logger.record("rotatePrint", result);
        return result;
    }
    /**
     * Controls page mode printing.
     * <br>See {@link CsjPosPrinter#pageModePrint(int)} for details
     * @param control Page control command
     * @return Result
     */
    @Override
    public int pageModePrint(int control){
        if (logger.enabled) logger.record("pageModePrint", new Object[]{control});
        int result = super.pageModePrint(control);
        if (logger.enabled) logger.record("pageModePrint", result);
        return result;
    }
    /**
     * Clears the print area set in page mode.
     * <br>See {@link CsjPosPrinter#clearPrintArea()} for details
     * @return Result
     */
    @Override
    public int clearPrintArea(){
        if (logger.enabled) logger.record("clearPrintArea");
        int result = super.clearPrintArea();
        if (logger.enabled) logger.record("clearPrintArea", result);
        return result;
    }
    /**
     * Clears the output.
     * <br>See {@link CsjPosPrinter#clearOutput()} method for details
     * @return Result
     */
    @Override
    public int clearOutput(){
        if (logger.enabled) logger.record("clearOutput");
        int result = super.clearOutput();
        if (logger.enabled) logger.record("clearOutput", result);
        return result;
    }
    /**
     * Prints the specified data directly.
     * <br>See {@link CsjPosPrinter#printData(byte[])} for details
     * @param bytesData Prints the specified binary data
     * @return Result
     */
    @Override
    public int printData(byte[] bytesData){
        if (logger.enabled) logger.record("printData", bytesData);
        int result = super.printData(bytesData);
        if (logger.enabled) logger.record("printData", result);
        return result;
    }
    /**
     * Print the specified text.
     * <br>See {@link CsjPosPrinter#printNormal(String)} for details
     * @param text Prints the specified text or text file name
     * @return Result
     */
    @Override
    public int printNormal(String text){
        if (logger.enabled) logger.record("printNormal", text, new Object[]{"[See below]"});
        int result = super.printNormal(text);
        if (logger.enabled) logger.record("printNormal", result);
        return result;
    }
    /**
     * Get current version code of this library
     * <br>See {@link CsjPosPrinter#getVersionCode()} for details
     * @return Version code
     */
    @Override
    public int getVersionCode(){
        int result = super.getVersionCode();
        if (logger.enabled) logger.record("getVersionCode",Integer.toString(result));
        return result;
    }
    /**
     * Get current version name of this library
     * <br>See {@link CsjPosPrinter#getVersionName()} for details
     * @return Version name string
     */
    @Override
    public String getVersionName(){
        String result = super.getVersionName();
        if (logger.enabled) logger.record("getVersionName",result);
        return result;
    }
    /**
     * Watermark printing.
     * <br>See {@link CsjPosPrinter#watermarkPrint(int, int, int, int, int)} for details
     * @param type Watermark type
     * @param oh_Patern Pattern
     * @param width Width to print
     * @param loOffset Offset
     * @param loWidth  Width to print
     * @return Result
     */
    @Override
    public int watermarkPrint(int type, int oh_Patern, int width, int loOffset, int loWidth){
        if (logger.enabled) logger.record("watermarkPrint", type, oh_Patern, width, loOffset, loWidth);
        int result = super.watermarkPrint(type, oh_Patern, width, loOffset, loWidth);
        if (logger.enabled) logger.record("watermarkPrint", result);
        return result;
    }
    /**
     * Search available ESC/POS printer
     * <br>See {@link CsjPosPrinter#searchESCPOSPrinter(int, int, int[])} for details
     * @param sendMode Interface Type
     * @param searchTime Search Time
     * @param searchResult Buffer to search result
     * @return Search Device List
     */
    @Override
    public String[] searchESCPOSPrinter(int sendMode, int searchTime, int[] searchResult) {
        if (logger.enabled) logger.record("searchESCPOSPrinter", new Object[]{sendMode, searchTime});
        String[] result = super.searchESCPOSPrinter(sendMode, searchTime, searchResult);
        if (logger.enabled){
            String resultString = "";
            if(searchResult[0] == 0){
                for (int i = 0; i < result.length; i++){
                    resultString += "\r\n " + result[i];
                }
            }
            logger.record("searchESCPOSPrinter",searchResult[0],resultString);
        }
        return result;
    }
    /**
     * Search available Citizen printer
     * <br>See {@link CsjPosPrinter#searchCitizenPrinter(int, int, int[])} for details
     * @param sendMode Interface Type
     * @param searchTime Search Time
     * @param searchResult Buffer to search result
     * @return Search Device List
     */
    @Override
    public CitizenPrinterInfo[] searchCitizenPrinter(int sendMode, int searchTime, int[] searchResult) {
        if (logger.enabled) logger.record("searchCitizenPrinter", new Object[]{sendMode, searchTime});
        CitizenPrinterInfo[] result = super.searchCitizenPrinter(sendMode, searchTime, searchResult);
        if (logger.enabled){
            String resultString = "";
            if(searchResult[0] == 0){
                for (int i = 0; i < result.length; i++){
                    if (result[i].ipAddress != ""){
                        resultString += "\r\n " + String.format("%-15s", result[i].ipAddress)+ "  " + result[i].macAddress;
                    }else{
                        resultString += "\r\n " + result[i].deviceName+ "  " + result[i].bdAddress;
                    }
                }
            }
            logger.record("searchCitizenPrinter",searchResult[0],resultString);
        }
        return result;
    }
    /**
     * Open the specified drawer
     * <br>See {@link CsjPosPrinter#openDrawerExLib(int, int, int, String)} for details
     * @param drawerNumber Specifies the cash drawer
     * @param onTime1 On time
     * @param offTime Off time
     * @param interfaceType Interface
     * @return Result
     */
    public int openDrawerEx(int drawerNumber, int onTime1, int offTime, String interfaceType){
        if (logger.enabled) logger.record("openDrawerEx", drawerNumber, onTime1, offTime, interfaceType);
        int result = super.openDrawerExLib(drawerNumber, onTime1, offTime, interfaceType);
        if (logger.enabled) logger.record("openDrawerEx", result);
        return result;
    }
    /**
     * Open the specified drawer
     * <br>See {@link CsjPosPrinter#openDrawerExLib(int, int, int, String, int)} for details
     * @param drawerNumber Specifies the cash drawer
     * @param onTime1 On time
     * @param offTime Off time
     * @param interfaceType Interface
     * @param port Port number to which the printer is connected
     * @return Result
     */
    public int openDrawerEx(int drawerNumber, int onTime1, int offTime, String interfaceType, int port){
        if (logger.enabled) logger.record("openDrawerEx", drawerNumber, onTime1, offTime, interfaceType, port);
        int result = super.openDrawerExLib(drawerNumber, onTime1, offTime, interfaceType, port);
        if (logger.enabled) logger.record("openDrawerEx", result);
        return result;
    }
    /**
     * Open the specified drawer
     * <br>See {@link CsjPosPrinter#openDrawerExLib(int, int, int, String, int, int)} for details
     * @param drawerNumber Specifies the cash drawer
     * @param onTime1 On time
     * @param offTime Off time
     * @param interfaceType Interface
     * @param port Port number to which the printer is connected
     * @param timeout Timeout value
     * @return Result
     */
    public int openDrawerEx(int drawerNumber, int onTime1, int offTime, String interfaceType, int port, int timeout){
        if (logger.enabled) logger.record("openDrawerEx", drawerNumber, onTime1, offTime, interfaceType, port, timeout);
        int result = super.openDrawerExLib(drawerNumber, onTime1, offTime, interfaceType, port, timeout);
        if (logger.enabled) logger.record("openDrawerEx", result);
        return result;
    }
    /**
     * Open the specified drawer (USB)
     * <br>See {@link CsjPosPrinter#openDrawerExLib(int, int, int, UsbDevice)} for details
     * @param drawerNumber Specifies the cash drawer
     * @param onTime1 On time
     * @param offTime Off time
     * @param device USB Device
     * @return Result
     */
    public int openDrawerEx(int drawerNumber, int onTime1, int offTime, UsbDevice device){
        if (logger.enabled) logger.record("openDrawerEx", drawerNumber, onTime1, offTime, "[UsbDevice]");
        int result = super.openDrawerExLib(drawerNumber, onTime1, offTime, device);
        if (logger.enabled) logger.record("openDrawerEx", result);
        return result;
    }
    /**
     * Check the printer status.
     * <br>See {@link CsjPosPrinter#printerCheckExLib(int[], int, String)} for details
     * @param status Receives the printer status
     * @param interfaceType Interface Type
     * @param iPAddress Address
     *
     * @return Result
     */
    public int printerCheckEx(int[] status,int interfaceType, String iPAddress){
        if (logger.enabled) logger.record("printerCheckEx", new Object[]{"int[]", interfaceType, iPAddress});
        int result = super.printerCheckExLib(status, interfaceType, iPAddress);
        if (logger.enabled){
            if (result == 0){
                logger.record("printerCheckEx", result, status[0]);
            }else{
                logger.record("printerCheckEx", result);
            }
        }
        return result;
    }
    /**
     * Check the printer status.
     * <br>See {@link CsjPosPrinter#printerCheckExLib(int[], int, String, int)} for details
     * @param status Receives the printer status
     * @param interfaceType Interface Type
     * @param iPAddress Address
     * @param tcpPort Port number to which the printer is connected
     *
     * @return Result
     */
    public int printerCheckEx(int[] status, int interfaceType, String iPAddress, int tcpPort){
        if (logger.enabled) logger.record("printerCheckEx", new Object[]{"int[]", interfaceType, iPAddress, tcpPort});
        int result = super.printerCheckExLib(status, interfaceType, iPAddress, tcpPort);
        if (logger.enabled){
            if (result == 0){
                logger.record("printerCheckEx", result, status[0]);
            }else{
                logger.record("printerCheckEx", result);
            }
        }
        return result;
    }
    /**
     * Check the printer status.
     * <br>See {@link CsjPosPrinter#printerCheckExLib(int[], int, String, int, int)} for details
     * @param status Receives the printer status
     * @param interfaceType Interface Type
     * @param iPAddress Address
     * @param tcpPort Port number to which the printer is connected
     * @param timeout Timeout value
     *
     * @return Result
     */
    public int printerCheckEx(int[] status,int interfaceType, String iPAddress, int tcpPort, int timeout){
        if (logger.enabled) logger.record("printerCheckEx", new Object[]{"int[]", interfaceType, iPAddress, tcpPort, timeout});
        int result = super.printerCheckExLib(status, interfaceType, iPAddress, tcpPort, timeout);
        if (logger.enabled){
            if (result == 0){
                logger.record("printerCheckEx", result, status[0]);
            }else{
                logger.record("printerCheckEx", result);
            }
        }
        return result;
    }
    /**
     * Check the printer status.
     * <br>See {@link CsjPosPrinter#printerCheckExLib(int[], int, UsbDevice)} for details
     * @param status Receives the printer status
     * @param interfaceType Interface Type
     * @param usbDevice USB Device
     *
     * @return Result
     */
    public int printerCheckEx(int[] status, int interfaceType, UsbDevice usbDevice){
        if (logger.enabled) logger.record("printerCheckEx", new Object[]{"int[]", interfaceType, "[UsbDevice]"});
        int result = super.printerCheckExLib(status, interfaceType, usbDevice);
        if (logger.enabled){
            if (result == 0){
                logger.record("printerCheckEx", result, status[0]);
            }else{
                logger.record("printerCheckEx", result);
            }
        }
        return result;
    }
    /**
     * Writes the specified data directly.
     * <br>See {@link CsjPosPrinter#writeData(byte[])} for details
     * @param bytesData Data byte sequence
     * @return Result
     */
    @Override
    public int writeData(byte[] bytesData) {
        if (logger.enabled) logger.record("writeData", new Object[]{bytesData});
        int result = super.writeData(bytesData);
        if (logger.enabled) logger.record("writeOutput", result);
        return result;
    }
    /**
     * Read data directly.
     * <br>See {@link CsjPosPrinter#readData(int, int[])} for details
     * @param numberOfReadingBytes Number of bytes to read
     * @param recivedNumOfBytes Receives the number of bytes read
     * @return Received data
     */
    @Override
    public byte[] readData(int numberOfReadingBytes, int[] recivedNumOfBytes) {
        if (logger.enabled) logger.record("readData", new Object[]{numberOfReadingBytes});
        byte[] receivedData = super.readData(numberOfReadingBytes, recivedNumOfBytes);
        if (logger.enabled) logger.record("readData", recivedNumOfBytes[0]);
        return receivedData;
    }
    /**
     * Writes a user log entry with a variable name and value
     * @param outType Output type
     * @param valStr Name of variable
     * @param val The value of the variable
     * */
    public void setLog(int outType, String valStr, int val){
        logger.record(outType, valStr, val);
    }
    /**
     * Writes a user log entry with a variable name and values
     * @param outType Output type
     * @param valStr Name of variable
     * @param val The value of the variable
     * @param val2 An integer value
     * */
    public void setLog(int outType, String valStr, int val, int val2){
        logger.record(outType, valStr, val, val2);
    }

    /**
     * In page-mode, get the page-mode descriptor.
     * <br>See {@link CsjPosPrinter#getPageModeDescriptor()} for details
     * @return Page-mode description information
     */
    @Override
    public int getPageModeDescriptor(){
        int result = super.getPageModeDescriptor();
        if (logger.enabled) logger.recordProperty("PageModeDescriptor",Integer.toString(result));
        return result;
    }
    /**
     * In page-mode, get the page-mode station.
     * <br>See {@link CsjPosPrinter#getPageModeStation()} for details
     * @return Station of page-mode.
     */
    @Override
    public int getPageModeStation(){
        int result = super.getPageModeStation();
        if (logger.enabled) logger.recordProperty("PageModeStation",Integer.toString(result));
        return result;
    }
    /**
     * In page-mode, get the printing area.
     * <br>See {@link CsjPosPrinter#getPageModeArea()} for details
     * @return Area of page-mode.
     */
    @Override
    public String getPageModeArea(){
        String result = super.getPageModeArea();
        if (logger.enabled) logger.recordProperty("PageModeArea",result);
        return result;
    }

    /**
     * In page-mode, get the print area.
     * <br>See {@link CsjPosPrinter#getPageModePrintArea()} for details
     * @return Print area of page-mode.
     */
    @Override
    public String getPageModePrintArea(){
        String result = super.getPageModePrintArea();
        if (logger.enabled) logger.recordProperty("PageModePrintArea",result);
        return result;
    }
    /**
     * In page-mode, this set the print area.
     * <br>See {@link CsjPosPrinter#setPageModePrintArea(String)} for details
     * @param printArea Print area of page-mode.
     */
    @Override
    public int setPageModePrintArea(String printArea){
        int result = super.setPageModePrintArea(printArea);
        if (logger.enabled) logger.record("PageModePrintArea",printArea, result);
        return result;
    }
    /**
     * In page-mode, get the print direction.
     * <br>See {@link CsjPosPrinter#getPageModePrintDirection()} for details
     * @return Print direction
     */
    @Override
    public int getPageModePrintDirection(){
        int result = super.getPageModePrintDirection();
        if (logger.enabled) logger.recordProperty("PageModePrintDirection",Integer.toString(result));
        return result;
    }
    /**
     * In page-mode, this set the print direction.
     * <br>See {@link CsjPosPrinter#setPageModePrintDirection(int)} for details
     * @param printDirection Print direction of page-mode.
     */
    @Override
    public int setPageModePrintDirection(int printDirection){
        int result = super.setPageModePrintDirection(printDirection);
        if (logger.enabled) logger.record("PageModePrintDirection",Integer.toString(printDirection),result);
        return result;
    }
    /**
     * In page-mode, get Horizontal position of the next print column position.
     * <br>See {@link CsjPosPrinter#getPageModeHorizontalPosition()} for details
     * @return Horizontal position of the next print column position setting value.
     */
    @Override
    public int getPageModeHorizontalPosition(){
        int result = super.getPageModeHorizontalPosition();
        if (logger.enabled) logger.recordProperty("PageModeHorizontalPosition",Integer.toString(result));
        return result;
    }
    /**
     * In page-mode, this set Horizontal position of the next print column position.
     * <br>See {@link CsjPosPrinter#setPageModeHorizontalPosition(int)} for details
     * @param position Horizontal position of the next print column position setting value.
     */
    @Override
    public int setPageModeHorizontalPosition(int position){
        int result = super.setPageModeHorizontalPosition(position);
        if (logger.enabled) logger.record("PageModeHorizontalPosition",Integer.toString(position),result);
        return result;
    }
    /**
     * In page-mode, get Vertical position of the next print column position.
     * <br>See {@link CsjPosPrinter#getPageModeVerticalPosition()} for details
     * @return Vertical position of the next print column position setting value.
     */
    @Override
    public int getPageModeVerticalPosition(){
        int result = super.getPageModeVerticalPosition();
        if (logger.enabled) logger.recordProperty("PageModeVerticalPosition",Integer.toString(result));
        return result;
    }
    /**
     * In page-mode, this set Vertical position of the next print column position.
     * <br>See {@link CsjPosPrinter#setPageModeVerticalPosition(int)} for details
     * @param position Vertical position of the next print column position setting value.
     */
    @Override
    public int setPageModeVerticalPosition(int position){
        int result = super.setPageModeVerticalPosition(position);
        if (logger.enabled) logger.record("PageModeVerticalPosition",Integer.toString(position),result);
        return result;
    }
    /**
     * Set the line spacing on the receipt station.
     * <br>See {@link CsjPosPrinter#setRecLineSpacing(int)} for details
     * @param recLineSpacing Line spacing
     */
    @Override
    public int setRecLineSpacing(int recLineSpacing){
        int result = super.setRecLineSpacing(recLineSpacing);
        if (logger.enabled) logger.record("RecLineSpacing",Integer.toString(recLineSpacing),result);
        return result;
    }

    /**
     * Get the line spacing on the receipt station.
     * <br>See {@link CsjPosPrinter#getRecLineSpacing()} for details
     * @return Line spacing
     */
    @Override
    public int getRecLineSpacing(){
        int result = super.getRecLineSpacing();
        if (logger.enabled) logger.recordProperty("RecLineSpacing",Integer.toString(result));
        return result;
    }
    /**
     * Set the mapping mode of this printer.
     * <br>See {@link CsjPosPrinter#setMapMode(int)} for details
     * @param recMapMode Mapping mode
     */
    @Override
    public int setMapMode(int recMapMode){
        int result = super.setMapMode(recMapMode);
        if (logger.enabled) logger.record("MapMode",Integer.toString(recMapMode),result);
        return result;
    }
    /**
     * Get the mapping mode of this printer.
     * <br>See {@link CsjPosPrinter#getMapMode()} for details
     * @return Mapping mode
     */
    @Override
    public int getMapMode(){
        int result = super.getMapMode();
        if (logger.enabled) logger.recordProperty("MapMode",Integer.toString(result));
        return result;
    }
    /** Same as getMapMode, logged under the property name "Mapmode" **/
    public int getMapmode(){
        int result = super.getMapMode();
        if (logger.enabled) logger.recordProperty("Mapmode",Integer.toString(result));
        return result;
    }
    /**
     * Get the receipt line width.
     * <br>See {@link CsjPosPrinter#getRecLineWidth()} for details
     * @return Line width
     */
    @Override
    public int getRecLineWidth(){
        int result = super.getRecLineWidth();
        if (logger.enabled) logger.recordProperty("RecLineWidth",Integer.toString(result));
        return result;
    }
    /**
     * Set the receipt line width.
     * <br>See {@link CsjPosPrinter#setRecLineWidth(int)} for details
     * @param recLineWidth Line width
     */
    @Override
    public int setRecLineWidth(int recLineWidth){
        int result = super.setRecLineWidth(recLineWidth);
        if (logger.enabled) logger.record("RecLineWidth",Integer.toString(recLineWidth),result);
        return result;
    }

    /**
     * Sets the print completed timeout.
     * <br>See {@link CsjPosPrinter#setPrintCompletedTimeout(int)} for details
     * @param timeout PrintCompleted timeout value to set
     * @return Result
     *
     */
    @Override
    public int setPrintCompletedTimeout(int timeout) {
        if (logger.enabled) logger.record("setPrintCompletedTimeout", new Object[]{timeout});
        int result = super.setPrintCompletedTimeout(timeout);
        if (logger.enabled) logger.record("setPrintCompletedTimeout", result);
        return result;
    }
}
