// Stand-in for the maker's SDK (com.nd.smartcan.core), which can't be had: see README.
package com.nd.smartcan.core.restful;

/**
 * The status of a failed request: the HTTP status, or CONNECTOR_ERROR when no answer came.
 */
public class Status {

    /** No connection, or a request that could not be made. */
    public static final int CONNECTOR_ERROR = 1001;

    private final int mCode;

    public Status(int code) {
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
