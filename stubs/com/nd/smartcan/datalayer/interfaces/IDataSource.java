// Stand-in for the maker's SDK (com.nd.smartcan.datalayer), which can't be had: see README.
package com.nd.smartcan.datalayer.interfaces;

import com.nd.smartcan.datalayer.exception.SdkException;

public interface IDataSource {

    IDataResult allResult();

    boolean hasRefreshResult();

    /**
     * The refresh result becomes allResult, with its cursor at the start.
     */
    void useRefreshResult();

    /**
     * Fetches the next page, appends it to allResult and gives it.
     */
    IDataResult nextPage(boolean force) throws SdkException;

    /**
     * Appends the next page to allResult (its cursor stays), then onServerDataRetrieve and done.
     */
    void nextPageAsync(IDataLayer.IDataLayerRetrieveListener listener);
}
