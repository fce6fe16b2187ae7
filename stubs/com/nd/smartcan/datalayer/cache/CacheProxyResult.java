// Stand-in for the maker's SDK (com.nd.smartcan.datalayer), which can't be had: see README.
package com.nd.smartcan.datalayer.cache;

import android.database.sqlite.SQLiteDatabase;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.nd.smartcan.commons.util.language.Json2Std;
import com.nd.smartcan.datalayer.interfaces.IDataObject;
import com.nd.smartcan.datalayer.interfaces.IDataResult;
import com.nd.smartcan.datalayer.tools.PojoConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows, from the cache or the server, read through a cursor.
 */
public class CacheProxyResult implements IDataResult {

    private final List<Map<String, Object>> mRows = new ArrayList<Map<String, Object>>();
    private final Map<String, Object> mGlobal;
    private int mCursor = -1;

    public CacheProxyResult(List<Map<String, Object>> rows, Map<String, Object> global) {
        mRows.addAll(rows);
        mGlobal = global == null ? new HashMap<String, Object>() : global;
    }

    /**
     * The list rows matching whereJson ({"name":"wang"}; null: all).
     *
     * @param page page, counted from 1; 0: all rows
     * @param db   the database to read; null: the cache's own
     */
    public static CacheProxyResult listResultWithCondition(String whereJson, Api api, int page, int pageSize,
            SQLiteDatabase db) {
        int limit = page > 0 ? pageSize : 0;
        return new CacheProxyResult(CacheProxyDb.instance().listRows(db, api, whereJson, limit,
                (page - 1) * limit), null);
    }

    /**
     * The list row cached under key.
     *
     * @param db the database to read; null: the cache's own
     */
    public static CacheProxyResult listRow(String key, Api api, SQLiteDatabase db) {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        Map<String, Object> row = CacheProxyDb.instance().row(db, api, CacheProxyDb.KIND_LIST, key);
        if (row != null) {
            rows.add(row);
        }
        return new CacheProxyResult(rows, null);
    }

    public int size() {
        return mRows.size();
    }

    public List<Map<String, Object>> rows() {
        return mRows;
    }

    /**
     * Adds rows at the end; the cursor stays.
     */
    public void append(List<Map<String, Object>> rows) {
        mRows.addAll(rows);
    }

    public void rewind() {
        mCursor = -1;
    }

    @Override
    public boolean next() {
        if (mCursor + 1 >= mRows.size()) {
            return false;
        }
        mCursor++;
        return true;
    }

    @Override
    public Map<String, Object> resultDictionary() {
        return mRows.isEmpty() ? null : mRows.get(Math.max(mCursor, 0));
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getPojo(Class<T> clazz) {
        Map<String, Object> row = resultDictionary();
        if (row == null || clazz != String.class) {
            return PojoConverter.map2pojo(row, clazz);
        }
        try {
            return (T) Json2Std.getObectMapper().writeValueAsString(row);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public List<IDataObject> allItems() {
        List<IDataObject> items = new ArrayList<IDataObject>();
        for (final Map<String, Object> row : mRows) {
            items.add(() -> row);
        }
        return items;
    }

    @Override
    public Map<String, Object> getGlobal() {
        return mGlobal;
    }

    @Override
    public boolean isPointerAtBegin() {
        return mCursor < 0;
    }
}
