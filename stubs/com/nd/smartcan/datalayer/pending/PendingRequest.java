// Stand-in for the maker's SDK (com.nd.smartcan.datalayer), which can't be had: see README.
package com.nd.smartcan.datalayer.pending;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.nd.smartcan.commons.util.language.Json2Std;
import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.core.restful.ClientResourceUtils;
import com.nd.smartcan.core.restful.HttpClientInterfaceImpl;
import com.nd.smartcan.core.restful.IHttpClientInterface;
import com.nd.smartcan.core.restful.ResourceException;
import com.nd.smartcan.datalayer.cache.Api;
import com.nd.smartcan.datalayer.cache.CacheProxyDb;
import com.nd.smartcan.datalayer.tools.MemberWrapper;
import com.nd.smartcan.datalayer.tools.WorkerThread;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A queue of requests kept in SQLite, so it outlives the process. A queued request is sent on the
 * worker thread when it needs no login or a member is set; sent, it leaves the queue and the
 * related Api's list cache is deleted; failed, it stays until the next try.
 */
public final class PendingRequest {

    private static final String TAG = "PendingRequest";
    private static final String TABLE = "pending_request";

    private final Api mApi;
    private final String mReferenceType;
    private final boolean mAllowDuplicate;
    private boolean mNeedLogin;
    private Api mRelateCacheApi;

    private PendingRequest(Api api, String referenceType, boolean allowDuplicate) {
        mApi = api;
        mReferenceType = referenceType;
        mAllowDuplicate = allowDuplicate;
    }

    public static PendingRequest initWithApi(Api api, String referenceType, boolean allowDuplicate) {
        return new PendingRequest(api, referenceType, allowDuplicate);
    }

    /**
     * For any reference type.
     */
    public static PendingRequest initWithApi(Api api, boolean allowDuplicate) {
        return new PendingRequest(api, null, allowDuplicate);
    }

    public void setNeedLogin(boolean needLogin) {
        mNeedLogin = needLogin;
    }

    public void setRelateCacheApi(Api api) {
        mRelateCacheApi = api;
    }

    /**
     * Queues the request and has it sent.
     *
     * @return false when duplicates are not allowed and a request with key is queued already
     */
    public boolean sendRequest(IHttpClientInterface client, String key) {
        final long id;
        synchronized (PendingRequest.class) {
            if (!mAllowDuplicate && !TextUtils.isEmpty(key) && count("api = ? AND key = ?", mApi.toString(), key) > 0) {
                return false;
            }
            ContentValues values = new ContentValues();
            values.put("api", mApi.toString());
            values.put("reference_type", mReferenceType);
            values.put("key", key);
            values.put("need_login", mNeedLogin ? 1 : 0);
            if (mRelateCacheApi != null) {
                values.put("relate_package", mRelateCacheApi.getPackageName());
                values.put("relate_class", mRelateCacheApi.getClassName());
            }
            values.put("method", client.getMethod());
            values.put("uri", client.getUri());
            try {
                values.put("arguments", Json2Std.getObectMapper().writeValueAsString(client.getArguments()));
            } catch (JsonProcessingException e) {
                throw new IllegalArgumentException(e);
            }
            values.put("body", client.getPostBody());
            id = db().insert(TABLE, null, values);
        }
        WorkerThread.post(() -> send(id));
        return true;
    }

    /**
     * The queued bodies as maps.
     *
     * @param page page, counted from 1; 0: all
     */
    public List<Map<String, Object>> listPendingJobPage(int page, int pageSize) {
        String limit = page > 0 ? ((page - 1) * pageSize) + "," + pageSize : null;
        List<Map<String, Object>> bodies = new ArrayList<Map<String, Object>>();
        Cursor c = db().query(TABLE, new String[] {"body"}, where(), args(), null, null, "_id", limit);
        try {
            while (c.moveToNext()) {
                bodies.add(ClientResourceUtils.turnJsonStringToMap(c.getString(0)));
            }
        } finally {
            c.close();
        }
        return bodies;
    }

    public int total() {
        return count(where(), args());
    }

    public void deletePendingByReference(String referenceType) {
        db().delete(TABLE, "api = ? AND reference_type = ?", new String[] {mApi.toString(), referenceType});
    }

    public void deletePendingByKey(String key) {
        db().delete(TABLE, "api = ? AND key = ?", new String[] {mApi.toString(), key});
    }

    /**
     * Sends every queued request; runs on the worker thread.
     */
    public static void sendAll() {
        Cursor c = db().query(TABLE, new String[] {"_id"}, null, null, null, null, "_id");
        List<Long> ids = new ArrayList<Long>();
        try {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        } finally {
            c.close();
        }
        for (long id : ids) {
            send(id);
        }
    }

    private static void send(long id) {
        SQLiteDatabase db = db();
        Cursor c = db.query(TABLE, null, "_id = ?", new String[] {String.valueOf(id)}, null, null, null);
        try {
            if (!c.moveToFirst()
                    || c.getInt(c.getColumnIndexOrThrow("need_login")) == 1 && MemberWrapper.instance().getImplement() == null) {
                return;
            }
            HttpClientInterfaceImpl client = new HttpClientInterfaceImpl(c.getString(c.getColumnIndexOrThrow("uri")));
            client.bindArgument(ClientResourceUtils.turnJsonStringToMap(c.getString(c.getColumnIndexOrThrow("arguments"))));
            client.setPostFields(c.getString(c.getColumnIndexOrThrow("body")));
            client.setMethod(c.getString(c.getColumnIndexOrThrow("method")));
            client.execute();
            db.delete(TABLE, "_id = ?", new String[] {String.valueOf(id)});
            String relatePackage = c.getString(c.getColumnIndexOrThrow("relate_package"));
            if (relatePackage != null) {
                CacheProxyDb.instance().deleteListCache(new Api(relatePackage,
                        c.getString(c.getColumnIndexOrThrow("relate_class"))));
            }
        } catch (ResourceException e) {
            Logger.w(TAG, "kept for the next try: " + e.getMessage());
        } finally {
            c.close();
        }
    }

    private String where() {
        return mReferenceType == null ? "api = ?" : "api = ? AND reference_type = ?";
    }

    private String[] args() {
        return mReferenceType == null ? new String[] {mApi.toString()} : new String[] {mApi.toString(), mReferenceType};
    }

    private static int count(String where, String... args) {
        Cursor c = db().query(TABLE, new String[] {"count(*)"}, where, args, null, null, null);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    private static SQLiteDatabase db() {
        SQLiteDatabase db = CacheProxyDb.instance().database();
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, api TEXT,"
                + " reference_type TEXT, key TEXT, need_login INTEGER, relate_package TEXT, relate_class TEXT,"
                + " method TEXT, uri TEXT, arguments TEXT, body TEXT)");
        return db;
    }
}
