/*
 * Stand-in for the exception type of the app's P2P carrier SDK (org.ioex.carrier), written only
 * from how the app's code uses it: callers catch it and log getErrorCode() in hex. The codes are
 * this stand-in's own (see Carrier's ERR_* constants).
 */
package org.ioex.carrier.exceptions;

public class IOEXException extends Exception {
    private final int errorCode;

    public IOEXException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
