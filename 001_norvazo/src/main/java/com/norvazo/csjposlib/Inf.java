/*
 * Holds public constant strings that describe several Android device SDK variants, the SDK version
 * as a numeric code with a matching name and build string, and a public static byte array that
 * starts empty; the class declares no behavior.
 */
package com.norvazo.csjposlib;

public class Inf {
	public static final String SDK_DESCRIPTION     = "CITIZEN Android POS Prin SDK";
	public static final String SDK_DESCRIPTION_D   = "CITIZEN Android Line Display SDK";
	public static final String SDK_DESCRIPTION_S   = "CITIZEN Android Scanner SDK";
	public static final String SDK_DESCRIPTION_C   = "CITIZEN Android Cash Changer SDK";
	public static final String SDK_DESCRIPTION_G   = "CITIZEN Android General Device SDK";
	public static final int SDK_VERSION_CODE       = 214;
	public static final String SDK_VERSION_NAME    = "2.14";
	public static final String SDK_BUILD_VERSION   = "2.14-20250611.001";

	public static byte[] INIT                      = new byte[0];
}
