/*
 * Declares the printer command builders that PrinterModel holds in its commandSet field. Every
 * method returns a byte sequence for one operation, such as cutting, line feeds, bitmaps, fonts,
 * underline, alignment, margins, rotation, code pages, QR data, status requests and
 * initialization. Methods declared with DeviceException may fail with it, so callers must handle
 * that exception for those, while the others throw no checked exceptions.
 */
package com.norvazo.csjposlib.barcode;

import com.norvazo.csjposlib.error.DeviceException;

public interface CommandSet {
    byte[] getCutSequence(int mode) throws DeviceException;

    byte[] getCutCommand(int mode) throws DeviceException;

    byte[] getRasterBitmap(byte[] image, int width, int height) throws DeviceException;

    byte[] getBandedBitmap(byte[] image, int width, int height) throws DeviceException;

    byte[] getLineFeed(int lines) throws DeviceException;

    byte[] spacerBytes(int units);

    byte[] getFontType(int font) throws DeviceException;

    byte[] getDoubleStrikeOn();

    byte[] getDoubleStrikeOff();

    byte[] getUnderlineOff() throws DeviceException;

    byte[] getUnderline(int thickness) throws DeviceException;

    byte[] enableAlternateMode();

    byte[] getQrModel1();

    byte[] getInverseOn();

    byte[] getInverseOff();

    byte[] getFontStyle(int style, int value);

    byte[] getRotation(int angle);

    byte[] setMargins(int width, int height) throws DeviceException;

    byte[] getAlignLeftCommand();

    byte[] getAlignRightCommand();

    byte[] getAlignCenterCommand();

    byte[] getMotionUnits(int horizontal, int vertical);

    byte[] getLineSpacingCommand(int spacing);

    byte[] getCodePage(int codePage);

    byte[] getKanjiOn();

    byte[] getRightSpacing(int spacing) throws DeviceException;

    byte[] getQrCodeData(int size, int level);

    byte[] getUpsideDownOn();

    byte[] getUpsideDownOff();

    byte[] getStatusRequest();

    byte[] getAutoStatusEnable();

    byte[] getPositionCommand(int margin);

    byte[] initCommand();

    byte[] initializeCommand();
}
