/*
 * Exception carrying one integer result code, with a message of the form "JPOS Exception="
 * followed by the code. Every constructor ends in the private three-argument one, which passes the
 * message to Exception and stores the code for getResultCode. For example, new
 * PortIoException(1002) reports "JPOS Exception=1002" and result code 1002.
 */
package com.norvazo.csjposlib.device;

public final class PortIoException extends Exception
{

    /**
     * Error code
     */
    private int resultCode = 0;

    /**
     * Constructs a new PortIoException object. The error description is created from the
     * error code specified.
     * 
     * @param resultCode error code
     */
    public PortIoException(int resultCode)
    {
        this(resultCode, new StringBuilder("JPOS Exception=").append(Integer.toString(resultCode)).toString());
    }

    /**
     * Constructs a new PortIoException object. The error description is created from the
     * error code specified.
     * 
     * @param resultCode error code
     */
    public PortIoException(String resultCode)
    {
        // A numeric text is the code itself; a message (the transports pass "Can not open the
        // device", "Write Fail" and the like) is a failed link, code 1009. The message keeps the
        // text as given.
        this(resultCode.matches("-?\\d+") ? Integer.parseInt(resultCode) : 1009,
                new StringBuilder("JPOS Exception=").append(resultCode).toString());
    }

    /**
     * Constructs a new PortIoException object with the given description.
     * 
     * @param resultCode error code
     * @param message error description
     */
    private PortIoException(int resultCode, String message)
    {
        // The byte argument only selects the private overload.
        this(resultCode, message, (byte)0);
    }

    /**
     * Constructs a new PortIoException object with the given description.
     * 
     * @param resultCode error code
     * @param message error description
     * @param b not used
     */
    private PortIoException(int resultCode, String message, byte b)
    {
        super(message);
        this.resultCode = resultCode;
    }

    /**
     * Gets JPOS errorCode
     * 
     * @return resultCode JPOS errorCode
     */
    public final int getResultCode()
    {
        return this.resultCode;
    }
}
