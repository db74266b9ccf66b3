/*
 * Exception carrying two integers, an error code and a detail code, alongside a message. Every
 * public constructor ends in the private three-argument one, which passes the message to Exception
 * and stores both codes for the getters. Each public form decides only how the message is derived
 * and which code defaults to what.
 */
package com.norvazo.csjposlib.error;

/**
 * Exception for device related errors. Carries an error code and a detail code.
 */
public final class DeviceException extends RuntimeException
{
    
    /**
     * JPOS error code
     */
    private int errorCode;
    
    /**
     * Detail error code.
     */
    private int detail;
    
    /**
     * Constructs a new DeviceException object. The error description is created from the
     * error code specified.
     * 
     * @param errorCode error code
     */
    public DeviceException(int errorCode)
    {
        // The message is just the code as text, so new DeviceException(5) reads "5" and has detail
        // 0.
        this(errorCode, 0, String.valueOf(errorCode));
    }
    
    /**
     * Constructs a new DeviceException object. The error description is created from the
     * error code and detail code specified.
     * 
     * @param errorCode error code
     * @param detail detail error code
     */
    public DeviceException(int errorCode, int detail)
    {
        // The message joins both codes, so (5, 3) gives "5, 3".
        this(errorCode, detail, errorCode + ", " + detail);
    }
    
    /**
     * Constructs a new DeviceException object with the given description.
     * 
     * @param errorCode error code
     * @param errorDesc error description
     */
    public DeviceException(int errorCode, String errorDesc)
    {
        this(errorCode, 0, errorDesc);
    }
    
    /**
     * Constructs a new DeviceException object with error code 114 and the given detail code.
     * 
     * @param detail detail error code
     * @param errorDesc error description
     * @param b not used
     */
    public DeviceException(int detail, String errorDesc, byte b)
    {
        // The error code is fixed at 114. The byte parameter only makes this signature distinct
        // from the (int, String) overload, so the first int here is the detail, not the error
        // code.
        this(114, detail, errorDesc);
    }
    
    /**
     * Constructs a new DeviceException object.
     * 
     * @param errorCode error code
     * @param detail detail error code
     * @param errorDesc error description
     */
    private DeviceException(int errorCode, int detail, String errorDesc)
    {
        super(errorDesc);
        this.errorCode = errorCode;
        this.detail = detail;
    }
    
    /**
     * Gets JPOS errorCode
     * 
     * @return JPOS errorCode
     */
    public final int getErrorCode()
    {
        return this.errorCode;
    }
    
    /**
     * Gets the detail error code
     * 
     * @return detail error code
     */
    public final int getDetail()
    {
        return this.detail;
    }

    /**
     * The detail code under the names the callers read it by.
     */
    public final int getSubCode()
    {
        return this.detail;
    }

    public final int getSubErrorCode()
    {
        return this.detail;
    }

    public final int getCode()
    {
        return this.detail;
    }

    public final int getErrorCodeExtended()
    {
        return this.detail;
    }
}
