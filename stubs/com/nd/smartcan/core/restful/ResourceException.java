// Stand-in for the maker's SDK (com.nd.smartcan.core), which can't be had: see README.
package com.nd.smartcan.core.restful;

/**
 * A request that got an answer of 400 or more, or none at all.
 */
public class ResourceException extends RuntimeException {

    private final Status mStatus;
    private final ExtraErrorInfo mExtraErrorInfo;

    public ResourceException(Status status, String message, ExtraErrorInfo extraErrorInfo, Throwable cause) {
        super(message, cause);
        mStatus = status;
        mExtraErrorInfo = extraErrorInfo;
    }

    public Status getStatus() {
        return mStatus;
    }

    /**
     * @return null when the answer had no JSON body with a "message"
     */
    public ExtraErrorInfo getExtraErrorInfo() {
        return mExtraErrorInfo;
    }
}
