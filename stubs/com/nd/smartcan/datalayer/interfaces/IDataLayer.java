// Stand-in for the maker's SDK (com.nd.smartcan.datalayer), which can't be had: see README.
package com.nd.smartcan.datalayer.interfaces;

import com.nd.smartcan.datalayer.exception.SdkException;

import java.util.Map;

public interface IDataLayer {

    interface IDataLayerRetrieveListener {

        void allDone();

        void onCacheDataRetrieve(IDataSource ds, IDataResult result, boolean isFinal, SdkException e);

        void onServerDataRetrieve(IDataSource ds, IDataResult result, SdkException e);

        void done(IDataSource ds);
    }

    /**
     * @param define the keys of a DataSourceDefine: type, mode ("list" or "detail"), api, apiId,
     *               pagesize, keyField, sortField
     */
    void addDataSource(String name, Map<String, Object> define);

    IDataSource dataSourceForName(String name);

    void applyParam(Map<String, Object> param);

    /**
     * Drops the parameters and the paging.
     */
    void reset();

    /**
     * Without force the cached rows where there are any, else the server's.
     */
    Map<String, IDataResult> retrieveData(boolean force) throws SdkException;

    void retrieveDataAsync(IDataLayerRetrieveListener listener, boolean force);
}
