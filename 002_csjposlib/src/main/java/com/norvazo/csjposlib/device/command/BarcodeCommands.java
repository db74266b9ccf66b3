package com.norvazo.csjposlib.device.command;

import java.nio.charset.StandardCharsets;

/**
 * Builds the watermark command of the CT-S printers, GS ( z "WaterMark ": it starts (1) or ends (0)
 * printing the NV image with the given key behind the text that follows.
 */
public final class BarcodeCommands {

	private BarcodeCommands() {
	}

	/**
	 * @param start 1 starts and 0 ends watermark printing
	 * @param key NV image key (1 to 20), sent as two digits
	 * @param pass blank dots before the first watermark
	 * @param feed blank dots between two watermarks
	 * @param repeat number of times the watermark is printed
	 */
	public static byte[] build(int start, int key, int pass, int feed, int repeat) {
		String body = "WaterMark \u000f\u0000\u0000\u0000" + (char) start + String.format("%02d", key)
				+ hex(pass) + hex(feed) + hex(repeat);
		byte[] data = body.getBytes(StandardCharsets.ISO_8859_1);
		byte[] command = new byte[data.length + 3];
		command[0] = 29;
		command[1] = 40;
		command[2] = 122;
		System.arraycopy(data, 0, command, 3, data.length);
		return command;
	}

	// Four hexadecimal digits, lowest digit first.
	private static String hex(int value) {
		return new StringBuilder(String.format("%04X", value & 0xFFFF)).reverse().toString();
	}
}
