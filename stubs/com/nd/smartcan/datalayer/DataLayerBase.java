// Stand-in for the maker's SDK (com.nd.smartcan.datalayer), which can't be had: see README.
package com.nd.smartcan.datalayer;

import com.fasterxml.jackson.databind.JsonNode;
import com.nd.smartcan.commons.util.language.Json2Std;
import com.nd.smartcan.core.restful.ClientResource;
import com.nd.smartcan.core.restful.ClientResourceUtils;
import com.nd.smartcan.core.restful.ResourceException;
import com.nd.smartcan.datalayer.cache.Api;
import com.nd.smartcan.datalayer.cache.CacheProxyDb;
import com.nd.smartcan.datalayer.cache.CacheProxyResult;
import com.nd.smartcan.datalayer.exception.SdkException;
import com.nd.smartcan.datalayer.interfaces.IDataLayer;
import com.nd.smartcan.datalayer.interfaces.IDataResult;
import com.nd.smartcan.datalayer.interfaces.IDataSource;
import com.nd.smartcan.datalayer.tools.WorkerThread;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Named data sources, each a REST api whose rows are kept in the SQLite cache.
 */
public class DataLayerBase implements IDataLayer {

    private final Map<String, DataSource> mSources = new LinkedHashMap<String, DataSource>();

    @Override
    public void addDataSource(String name, Map<String, Object> define) {
        mSources.put(name, new DataSource(define));
    }

    @Override
    public IDataSource dataSourceForName(String name) {
        return mSources.get(name);
    }

    @Override
    public void applyParam(Map<String, Object> param) {
        if (param != null) {
            for (DataSource s : mSources.values()) {
                s.mParams.putAll(param);
            }
        }
    }

    @Override
    public void reset() {
        for (DataSource s : mSources.values()) {
            s.mParams.clear();
            s.mAll = null;
            s.mRefresh = null;
        }
    }

    @Override
    public Map<String, IDataResult> retrieveData(boolean force) throws SdkException {
        Map<String, IDataResult> results = new LinkedHashMap<String, IDataResult>();
        for (Map.Entry<String, DataSource> e : mSources.entrySet()) {
            DataSource s = e.getValue();
            CacheProxyResult cached = force ? null : s.cached();
            s.mAll = cached != null ? cached : s.fetch(0);
            results.put(e.getKey(), s.mAll);
        }
        return results;
    }

    @Override
    public void retrieveDataAsync(final IDataLayerRetrieveListener listener, final boolean force) {
        WorkerThread.post(() -> {
            for (DataSource s : mSources.values()) {
                CacheProxyResult cached = force ? null : s.cached();
                if (cached != null) {
                    s.mAll = cached;
                    listener.onCacheDataRetrieve(s, cached, false, null);
                }
                try {
                    s.mRefresh = s.fetch(0);
                    listener.onServerDataRetrieve(s, s.mRefresh, null);
                } catch (SdkException e) {
                    listener.onServerDataRetrieve(s, null, e);
                }
                listener.done(s);
            }
            listener.allDone();
        });
    }

    private static final class DataSource implements IDataSource {

        private final String mApi;
        private final Api mApiId;
        private final boolean mList;
        private final int mPageSize;
        private final String mKeyField;
        private final String mSortField;
        private final Map<String, Object> mParams = new LinkedHashMap<String, Object>();
        private CacheProxyResult mAll;
        private CacheProxyResult mRefresh;

        @SuppressWarnings("unchecked")
        DataSource(Map<String, Object> define) {
            Map<String, Object> apiId = (Map<String, Object>) define.get("apiId");
            mApiId = new Api((String) apiId.get("packageName"), (String) apiId.get("className"));
            mApi = (String) define.get("api");
            mList = "list".equals(define.get("mode"));
            mPageSize = define.get("pagesize") instanceof Number ? ((Number) define.get("pagesize")).intValue() : 0;
            mKeyField = (String) define.get("keyField");
            mSortField = (String) define.get("sortField");
        }

        /**
         * The cached rows, or null when there are none.
         */
        CacheProxyResult cached() {
            CacheProxyResult cached = mList ? CacheProxyResult.listResultWithCondition(null, mApiId, 0, 0, null)
                    : detailCache();
            return cached.size() > 0 ? cached : null;
        }

        private CacheProxyResult detailCache() {
            String json = CacheProxyDb.instance().detailCache(mApi, mApiId);
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            if (json != null) {
                rows.add(ClientResourceUtils.turnJsonStringToMap(json));
            }
            return new CacheProxyResult(rows, null);
        }

        /**
         * Asks the server for the rows from offset on and keeps them in the cache: a first page
         * replaces the list rows, later pages add to them.
         */
        @SuppressWarnings("unchecked")
        CacheProxyResult fetch(int offset) throws SdkException {
            ClientResource cr = new ClientResource(DataSourceGlobalArgument.fill(mApi));
            cr.bindArgument(mParams);
            if (mList && mPageSize > 0) {
                Map<String, Object> paging = new LinkedHashMap<String, Object>();
                paging.put("offset", offset);
                paging.put("limit", mPageSize);
                cr.bindArgument(paging);
            }
            JsonNode answer;
            try {
                answer = Json2Std.getObectMapper().readTree(cr.get());
            } catch (ResourceException | IOException e) {
                throw new SdkException(SdkException.SERVER_REQUEST_FAILED, e.getMessage(), e);
            }
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            Map<String, Object> global = new LinkedHashMap<String, Object>();
            if (!mList) {
                rows.add(Json2Std.getObectMapper().convertValue(answer, Map.class));
                CacheProxyDb.instance().saveDetail(mApiId, mApi, rows.get(0));
                return new CacheProxyResult(rows, global);
            }
            JsonNode items = answer.isArray() ? answer : answer.path("items");
            for (JsonNode item : items) {
                rows.add(Json2Std.getObectMapper().convertValue(item, Map.class));
            }
            if (answer.isObject()) {
                Iterator<Map.Entry<String, JsonNode>> fields = answer.fields();
                while (fields.hasNext()) {
                    Map.Entry<String, JsonNode> f = fields.next();
                    if (!"items".equals(f.getKey())) {
                        global.put(f.getKey(), Json2Std.getObectMapper().convertValue(f.getValue(), Object.class));
                    }
                }
            }
            CacheProxyDb.instance().saveList(mApiId, rows, offset == 0, mKeyField, mSortField, offset);
            return new CacheProxyResult(rows, global);
        }

        @Override
        public IDataResult allResult() {
            if (mAll == null) {
                mAll = new CacheProxyResult(Collections.<Map<String, Object>>emptyList(), null);
            }
            return mAll;
        }

        @Override
        public boolean hasRefreshResult() {
            return mRefresh != null;
        }

        @Override
        public void useRefreshResult() {
            mAll = mRefresh;
            mAll.rewind();
            mRefresh = null;
        }

        @Override
        public IDataResult nextPage(boolean force) throws SdkException {
            CacheProxyResult page = fetch(((CacheProxyResult) allResult()).size());
            mAll.append(page.rows());
            return page;
        }

        @Override
        public void nextPageAsync(final IDataLayerRetrieveListener listener) {
            WorkerThread.post(() -> {
                try {
                    nextPage(true);
                    listener.onServerDataRetrieve(this, mAll, null);
                } catch (SdkException e) {
                    listener.onServerDataRetrieve(this, null, e);
                }
                listener.done(this);
            });
        }
    }
}
