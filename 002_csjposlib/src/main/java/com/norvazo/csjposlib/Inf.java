package com.norvazo.csjposlib;

/**
 * SDK information constants.
 *
 */
public class Inf {

    /**
     * SDK Description
     */
    public static final String SDK_DESCRIPTION = "CITIZEN Android POS Prin SDK";

    /**
     * Android Line Display SDK Description
     */
    public static final String SDK_DESCRIPTION_D = "CITIZEN Android Line Display SDK";

    /**
     * Android Scanner SDK Description
     */
    public static final String SDK_DESCRIPTION_S = "CITIZEN Android Scanner SDK";

    /**
     * Android CashChanger SDK Description
     */
    public static final String SDK_DESCRIPTION_C = "CITIZEN Android Cash Changer SDK";

    /**
     * Android GeneralDevice SDK Description
     */
    public static final String SDK_DESCRIPTION_G = "CITIZEN Android General Device SDK";

    /**
     * Identify the versionCode of Inf
     */
    public static final int SDK_VERSION_CODE = 210;

    /**
     * Identify the versionName of Inf
     */
    public static final String SDK_VERSION_NAME = "2.10";

    /**
     * Identify the buildVersion of Inf
     */
    public static final String SDK_BUILD_VERSION = "2.10-20220818.001";


    /**
     * Initialise command
     */
    public static byte[] INIT = new byte[0];
}
