// Stand-in for the maker's SDK (com.nd.smartcan.core), which can't be had: see README.
package com.nd.smartcan.core.restful;

/**
 * What a JSON error body says.
 */
public class ExtraErrorInfo {

    private final String mMessage;

    public ExtraErrorInfo(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
