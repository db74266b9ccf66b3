package com.norvazo.csjposlib.core;

import com.norvazo.csjposlib.barcode.PrinterSettings;
import com.norvazo.csjposlib.error.DeviceException;

/**
 * Base of the receipt printer classes (CitizenPrinter for the CMP models, CitizenPrinter2 for the
 * CT-S models): the printing engine of PrinterSettings, the model settings the two classes fill
 * in, and the jobs each of them carries out its own way.
 */
abstract class BaseDevice extends PrinterSettings {
	protected int model;
	protected String connectionType;
	protected int charWidth;
	protected int charHeight;
	protected int paperWidth;
	protected int lineHeight;
	protected boolean supportsCutter;
	protected boolean supportsStatus;
	protected boolean supportsSound;
	protected boolean ready;
	protected boolean cutEnabled;
	protected int printerState;
	protected int dataCounter;

	/**
	 * Sets the receipt line metrics in dots from the paper width, the font heights and the line
	 * spacing, and returns the number of lines a rotated page holds.
	 */
	protected final int setMetrics(int width, int firstHeight, int height, int spacing) {
		recLineWidth = width;
		recLineHeight = height;
		recLineSpacing = spacing;
		return calcLineCount(width, firstHeight, height, spacing);
	}

	/**
	 * Completes the settings once the printer is initialised: the font metrics of the first font
	 * and the page mode area, which takes the line width.
	 */
	public final void finishInit() {
		applyLineConfig(0);
		initPageMode();
	}

	/**
	 * Sets the time to wait for the print-completion answer; 0 waits by the estimated print time.
	 */
	public final void setPrintCompletedTimeout(int timeout) {
		fixedDelay = timeout;
	}

	/**
	 * Sets the receipt line width in the current map mode units, at most the paper width.
	 */
	public final void setRecLineWidth(int width) {
		if (width <= 0 || width > printerModel.convertResA(1, getMapMode(), paperWidth)) {
			throw new DeviceException(106);
		}
		recLineWidth = width;
	}

	public abstract void initPrinter();

	public abstract int disconnect();

	public abstract int printText(String text, int alignment, int attribute, int size);

	public abstract int printPaddingText(String text, int alignment, int attribute, int width, int padSide);

	public abstract int unitFeed(int amount);

	public abstract int printNVBitmap(int number);

	public abstract int openDrawer(int drawer, int time);

	public abstract int printerCheck();

	public abstract int status();

	public abstract int status(int mask);

	public abstract int printData(byte[] data);

	public abstract int setEncoding(String encoding);

	public abstract int writeData(byte[] data);

	public abstract byte[] readData(int timeout);

	public abstract void watermarkPrint(int type, int width, int height, int position, int mode);

	public abstract void setPaperWidth(int width);

	public abstract void setPrintDensity(int level);
}
