// Stand-in for the maker's SDK (com.nd.smartcan.datalayer), which can't be had: see README.
package com.nd.smartcan.datalayer.exception;

/**
 * A failure of the data layer; code 21 is a failed server request, with its ResourceException
 * as the cause.
 */
public class SdkException extends Exception {

    /** A server request that failed. */
    public static final int SERVER_REQUEST_FAILED = 21;

    public int code;

    public SdkException(int code, String message, Exception cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public Exception getException() {
        return (Exception) getCause();
    }
}
