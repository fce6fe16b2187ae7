// Stand-in for the maker's SDK (com.nd.smartcan.datalayer), which can't be had: see README.
package com.nd.smartcan.datalayer.cache;

import java.util.Objects;

/**
 * Names the cache table of one kind of data.
 */
public class Api {

    private final String mPackageName;
    private final String mClassName;

    public Api(String packageName, String className) {
        mPackageName = packageName;
        mClassName = className;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getClassName() {
        return mClassName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Api && Objects.equals(mPackageName, ((Api) o).mPackageName)
                && Objects.equals(mClassName, ((Api) o).mClassName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mPackageName, mClassName);
    }

    @Override
    public String toString() {
        return mPackageName + "/" + mClassName;
    }
}
