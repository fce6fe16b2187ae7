// Stand-in for the maker's SDK (com.nd.smartcan.datalayer), which can't be had: see README.
package com.nd.smartcan.datalayer.tools;

/**
 * The signed-in member, if any; pending requests that need login wait for one.
 */
public final class MemberWrapper {

    private static final MemberWrapper INSTANCE = new MemberWrapper();

    private volatile Object mImplement;

    private MemberWrapper() {
    }

    public static MemberWrapper instance() {
        return INSTANCE;
    }

    public void setImplement(Object member) {
        mImplement = member;
    }

    public Object getImplement() {
        return mImplement;
    }
}
