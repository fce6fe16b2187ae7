// Stand-in for the maker's SDK (com.nd.smartcan.datalayer), which can't be had: see README.
package com.nd.smartcan.datalayer.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.nd.smartcan.commons.util.language.Json2Std;
import com.nd.smartcan.core.restful.ClientResourceUtils;
import com.nd.smartcan.datalayer.manager.DataLayerManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The SQLite cache: a table per Api, list rows and detail rows kept apart. A row is kept as JSON
 * text, and each top-level scalar field of it is also a column, of the kind of its value (text for a
 * string, numeric else), so queries can use it.
 */
public final class CacheProxyDb {

    static final String KIND_LIST = "list";
    static final String KIND_DETAIL = "detail";
    private static final String DB_NAME = "smartcan_datalayer.db";
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z][A-Za-z0-9_]*");
    private static final CacheProxyDb INSTANCE = new CacheProxyDb();

    private Context mContext;
    private SQLiteOpenHelper mHelper;

    private CacheProxyDb() {
    }

    public static CacheProxyDb instance() {
        return INSTANCE;
    }

    /**
     * The database of the app that DataLayerManager holds.
     */
    public synchronized SQLiteDatabase database() {
        Context context = DataLayerManager.getApp();
        if (mHelper == null || context != mContext) {
            if (mHelper != null) {
                mHelper.close();
            }
            mContext = context;
            mHelper = new SQLiteOpenHelper(context, DB_NAME, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return mHelper.getWritableDatabase();
    }

    public String tableNameForApi(Api api) {
        return ("cache_" + api.getPackageName() + "_" + api.getClassName()).replaceAll("[^A-Za-z0-9_]", "_");
    }

    /**
     * The field expression (such as "count(*)") over the rows matching whereJson, as a String.
     *
     * @param list true: the list rows; false: the detail rows
     */
    public String listResultFieldWithCondition(String field, String whereJson, Api api, boolean list) {
        SQLiteDatabase db = database();
        List<String> args = new ArrayList<String>();
        String where = where(db, api, list ? KIND_LIST : KIND_DETAIL, whereJson, args);
        Cursor c = db.rawQuery("SELECT " + field + " FROM " + table(db, api) + " WHERE " + where
                + " ORDER BY _sort, _id LIMIT 1", args.toArray(new String[0]));
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    public void deleteListCache(Api api) {
        SQLiteDatabase db = database();
        db.delete(table(db, api), "_kind = ?", new String[] {KIND_LIST});
    }

    public void deleteDetailCache(Api api) {
        SQLiteDatabase db = database();
        db.delete(table(db, api), "_kind = ?", new String[] {KIND_DETAIL});
    }

    /**
     * The JSON text of the detail row kept under key, or null.
     */
    public String detailCache(String key, Api api) {
        SQLiteDatabase db = database();
        Cursor c = db.query(table(db, api), new String[] {"_data"}, "_kind = ? AND _key = ?",
                new String[] {KIND_DETAIL, key}, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Keeps rows under their keyField (else their position, counted from first), ordered by
     * sortField (else arrival); replace drops the list rows first.
     */
    public synchronized void saveList(Api api, List<Map<String, Object>> rows, boolean replace, String keyField,
            String sortField, int first) {
        SQLiteDatabase db = database();
        db.beginTransaction();
        try {
            if (replace) {
                deleteListCache(api);
            }
            for (int i = 0; i < rows.size(); i++) {
                Object key = keyField == null || keyField.isEmpty() ? null : rows.get(i).get(keyField);
                save(db, api, KIND_LIST, String.valueOf(key == null ? first + i : key), rows.get(i), sortField);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public synchronized void saveDetail(Api api, String key, Map<String, Object> row) {
        save(database(), api, KIND_DETAIL, key, row, null);
    }

    List<Map<String, Object>> listRows(SQLiteDatabase db, Api api, String whereJson, int limit, int offset) {
        db = db == null ? database() : db;
        List<String> args = new ArrayList<String>();
        String sql = "SELECT _data FROM " + table(db, api) + " WHERE " + where(db, api, KIND_LIST, whereJson, args)
                + " ORDER BY _sort, _id";
        if (limit > 0) {
            sql += " LIMIT " + limit + " OFFSET " + Math.max(offset, 0);
        }
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        Cursor c = db.rawQuery(sql, args.toArray(new String[0]));
        try {
            while (c.moveToNext()) {
                rows.add(ClientResourceUtils.turnJsonStringToMap(c.getString(0)));
            }
        } finally {
            c.close();
        }
        return rows;
    }

    Map<String, Object> row(SQLiteDatabase db, Api api, String kind, String key) {
        db = db == null ? database() : db;
        Cursor c = db.query(table(db, api), new String[] {"_data"}, "_kind = ? AND _key = ?",
                new String[] {kind, key}, null, null, null);
        try {
            return c.moveToFirst() ? ClientResourceUtils.turnJsonStringToMap(c.getString(0)) : null;
        } finally {
            c.close();
        }
    }

    private void save(SQLiteDatabase db, Api api, String kind, String key, Map<String, Object> row, String sortField) {
        String table = table(db, api);
        Set<String> columns = columns(db, table);
        ContentValues values = new ContentValues();
        for (Map.Entry<String, Object> e : row.entrySet()) {
            Object v = e.getValue();
            if ((v instanceof String || v instanceof Number || v instanceof Boolean)
                    && IDENTIFIER.matcher(e.getKey()).matches()) {
                if (columns.add(e.getKey())) {
                    db.execSQL("ALTER TABLE " + table + " ADD COLUMN \"" + e.getKey() + "\" "
                            + (v instanceof String ? "TEXT" : "NUMERIC"));
                }
                values.put("\"" + e.getKey() + "\"", String.valueOf(v));
            }
        }
        Object sort = sortField == null ? null : row.get(sortField);
        values.put("_kind", kind);
        values.put("_key", key);
        values.put("_sort", sort == null ? null : String.valueOf(sort));
        try {
            values.put("_data", Json2Std.getObectMapper().writeValueAsString(row));
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        db.delete(table, "_kind = ? AND _key = ?", new String[] {kind, key});
        db.insert(table, null, values);
    }

    /**
     * The where clause of whereJson, its values added to args; a field with no column matches
     * nothing.
     */
    private String where(SQLiteDatabase db, Api api, String kind, String whereJson, List<String> args) {
        StringBuilder where = new StringBuilder("_kind = ?");
        args.add(kind);
        Set<String> columns = columns(db, table(db, api));
        for (Map.Entry<String, Object> e : ClientResourceUtils.turnJsonStringToMap(whereJson).entrySet()) {
            if (!columns.contains(e.getKey())) {
                args.clear();
                return "0";
            }
            if (e.getValue() == null) {
                where.append(" AND \"").append(e.getKey()).append("\" IS NULL");
            } else {
                where.append(" AND \"").append(e.getKey()).append("\" = ?");
                args.add(String.valueOf(e.getValue()));
            }
        }
        return where.toString();
    }

    private String table(SQLiteDatabase db, Api api) {
        String table = tableNameForApi(api);
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _kind TEXT,"
                + " _key TEXT, _sort NUMERIC, _data TEXT)");
        return table;
    }

    private static Set<String> columns(SQLiteDatabase db, String table) {
        Set<String> columns = new HashSet<String>();
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            while (c.moveToNext()) {
                columns.add(c.getString(1));
            }
        } finally {
            c.close();
        }
        return columns;
    }
}
