package com.norvazo.csjposlib.barcode;

import com.norvazo.csjposlib.error.DeviceException;

public interface CommandSet {
    byte[] getCutSequence(int mode) throws DeviceException;

    byte[] getCutCommand(int mode) throws DeviceException;

    byte[] getRasterBitmap(byte[] image, int width, int height) throws DeviceException;

    byte[] getBandedBitmap(byte[] image, int width, int height) throws DeviceException;

    byte[] getLineFeed(int lines) throws DeviceException;

    byte[] getFeedUnits(int units);

    byte[] getFontType(int font) throws DeviceException;

    byte[] getDoubleStrikeOn();

    byte[] getDoubleStrikeOff();

    byte[] getUnderlineOff() throws DeviceException;

    byte[] getUnderline(int thickness) throws DeviceException;

    byte[] getQrModel2();

    byte[] getQrModel1();

    byte[] getInverseOn();

    byte[] getInverseOff();

    byte[] getFontStyle(int style, int value);

    byte[] getRotation(int angle);

    byte[] getScale(int width, int height) throws DeviceException;

    byte[] getAlignLeft();

    byte[] getAlignRight();

    byte[] getAlignCenter();

    byte[] getMotionUnits(int horizontal, int vertical);

    byte[] getLineSpacing(int spacing);

    byte[] getCodePage(int codePage);

    byte[] getKanjiOn();

    byte[] getRightSpacing(int spacing) throws DeviceException;

    byte[] getQrCodeData(int size, int level);

    byte[] getUpsideDownOn();

    byte[] getUpsideDownOff();

    byte[] getStatusRequest();

    byte[] getAutoStatusEnable();

    byte[] getLeftMargin(int margin);

    byte[] getFeedNone();
}
