/*
 * Adapts string-based calls from a JS layer onto a String-typed CacheDao. Request strings are
 * parsed as JSON and checked, table keys derived from the guid are written into them, and the
 * resulting lists are joined into a bracketed string. The synchronous list and get return that
 * string directly. The async variants wrap the JS listener in an adapter that converts every list,
 * model or global map to a string before passing it on. The list and detail data layers live in
 * fields shared by both overloads of each call, while the Api id is re-applied from the guid on
 * every call.
 */
package com.nd.smartcan.frame.dao;

import android.os.Handler;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.core.restful.ClientResourceUtils;
import com.nd.smartcan.datalayer.cache.Api;
import com.nd.smartcan.frame.dao.CacheDefine.DetailDataLayer;
import com.nd.smartcan.frame.dao.CacheDefine.IDataRetrieveListener;
import com.nd.smartcan.frame.dao.CacheDefine.IListDataRetrieveListener;
import com.nd.smartcan.frame.dao.CacheDefine.ListDataLayer;
import com.nd.smartcan.frame.exception.DaoException;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges string-based JS calls onto a CacheDao. The list and detail layers are created
 * lazily and kept until recycle(), so one instance serves one list source and one detail source.
 */
public class JSCacheDao implements IJSHttpCacheBaseDao {
    private static final String TAG = "JSCacheDao";
    private CacheDao<String> daoHandler = null;
    /**
     * Keys read from the request JSON. page_size, key_field and sort_field are all required by
     * getListRequestParam and next_page is optional; addTableKey writes the two api_* keys,
     * overwriting any caller values.
     */
    private static final String KEY_PAGE_SIZE = "page_size";
    private static final String KEY_FIELD = "key_field";
    private static final String KEY_SORT_FIELD = "sort_field";
    private static final String KEY_NEXT_PAGE = "next_page";
    private static final String KEY_API_PACKAGE_NAME = "api_package_name";
    private static final String KEY_API_CLASS_NAME = "api_class_name";

    /**
     * Built by the first list call and reused by both list overloads until recycle() sets it back
     * to null; the detail field below follows the same rule for get.
     */
    private ListDataLayer mListDataLayer = null; // 记录列表操作handler
    private DetailDataLayer mDetailDataLayer = null; // 记录详情操作handler

    /**
     * 构造函数
     */
    public JSCacheDao() {
        // The resource URI is left empty; the endpoint reaches each data layer through
        // withApi(strURL) in the customize methods.
        daoHandler = new CacheDao<String>() {
            @Override
            protected String getResourceUri() {
                return "";
            }
        };
    }

    /**
     * 构造函数
     * @param strObjID 对象ID
     */
    public JSCacheDao(String strObjID) {
        // Same empty-URI subclass as the no-argument constructor, but the object ID is passed on
        // to CacheDao.
        daoHandler = new CacheDao<String>(strObjID) {
            @Override
            protected String getResourceUri() {
                return "";
            }
        };
    }

    // 复杂自定义列表
    private ListDataLayer getListDataLayerCustomize(String strURL, JSONObject jsonParam) {
        // Only the first call builds the layer, so strURL, page size, key field and sort field
        // from later calls have no effect until recycle(). optInt yields 0 when page_size is
        // present but not numeric.
        if (null == mListDataLayer) {
            mListDataLayer = daoHandler.newListDataLayer(daoHandler.newListDefine().withApi(strURL)
                    .withPagesize(jsonParam.optInt(KEY_PAGE_SIZE)).withKeyField(jsonParam.optString(KEY_FIELD))
                    .withSortField(jsonParam.optString(KEY_SORT_FIELD)));
        }

        // In list() both keys are always present because addTableKey runs first. The Api id is
        // therefore set again on each call, on both the layer's define and the dao, so a new guid
        // switches the table even though the layer is reused.
        if (jsonParam.has(KEY_API_PACKAGE_NAME) && jsonParam.has(KEY_API_CLASS_NAME)) {
            Api apiID = new Api(jsonParam.optString(KEY_API_PACKAGE_NAME), jsonParam.optString(KEY_API_CLASS_NAME));

            mListDataLayer.getDataSourceDefine().withApiId(apiID);
            daoHandler.setApi(apiID);
        }

        return mListDataLayer;
    }

    /**
     * Returns null for empty input, unparsable JSON, or a missing required key; callers treat null
     * as a parameter error. For example, {"page_size":10,"key_field":"userId"} lacks sort_field
     * and yields null.
     */
    private JSONObject getListRequestParam(String strReqParam) {
        if (TextUtils.isEmpty(strReqParam)) {
            return null;
        }
        JSONObject jsonReqParam = null;
        try {
            jsonReqParam = new JSONObject(strReqParam);
        } catch (JSONException e) {
            Logger.w(TAG, e.getMessage());
            return null;
        }

        if (null != jsonReqParam && jsonReqParam.has(KEY_PAGE_SIZE) && jsonReqParam.has(KEY_FIELD)
                && jsonReqParam.has(KEY_SORT_FIELD)) {
            return jsonReqParam;
        } else {
            return null;
        }
    }

    /**
     * Builds the table key from the guid: '-' and '.' both become '_' and the result is prefixed
     * with "pageName", while the class name is fixed. For example, guid "a-b.c" gives package name
     * "pageNamea_b_c".
     */
    private void addTableKey(String guid, JSONObject jsonReqParam) {
        if (TextUtils.isEmpty(guid) || jsonReqParam == null) {
            return;
        }
        guid = guid.replace('-', '_');
        guid = guid.replace('.', '_');
        String pageName = "pageName" + guid;
        String className = "className";
        try {
            jsonReqParam.put(KEY_API_PACKAGE_NAME, pageName);
            jsonReqParam.put(KEY_API_CLASS_NAME, className);
        } catch (JSONException e) {
            Logger.w(getClass(), "" + e.getMessage());
        }

    }

    /**
     * 显式刷新列表数据。
     * @param strUri 接口的Uri
     * @param strUriParam 添加到接口后的查询参数(json格式)
     * @param strReqParam 请求控制参数(格式及{"page_size":10,"key_field":"userId","sort_field":"name"}字段说明如下:
     *            <p>
     *            key_field 对应响应列表对象的主键key sort_field 排序字段 page_size 当前请求要取的列表条数
     *            next_page 是否取下一页(true或false)(Optional)
     *            </p>
     * @param isForce 强制刷新(设置为true时不取本地缓存直取服务器)
     * @param guid 对应的表名
     * @return String(列表对象),返回的为null(包括listener返回null和返回empty都表示没有数据了)
     */
    @Override
    public String list(String strUri, String strUriParam, String strReqParam, boolean isForce, String guid)
            throws DaoException {
        // An invalid request parameter or empty guid returns null before any data layer is created
        // or touched.
        JSONObject jsonReqParam = getListRequestParam(strReqParam);
        if (null == jsonReqParam || TextUtils.isEmpty(guid)) {
            return null;
        }
        // Must run before getListDataLayerCustomize, which reads the api_* keys this adds.
        addTableKey(guid, jsonReqParam);
        Map<String, Object> mapParam = ClientResourceUtils.turnJsonStringToMap(strUriParam);
        ListDataLayer listDataLayer = getListDataLayerCustomize(strUri, jsonReqParam);

        List<String> listRet = null;
        // With next_page true the layer fetches its following page and strUriParam is not applied
        // on this branch. Otherwise the layer is reset and the query parameters are applied,
        // starting from the first page.
        if (jsonReqParam.has(KEY_NEXT_PAGE) && jsonReqParam.optBoolean(KEY_NEXT_PAGE)) {
            listRet = listDataLayer.nextPage(isForce);
        } else {
            listDataLayer.reset(); // 首次获取:重置

            // 必须先applyParam再getDataSource
            listDataLayer.applyParam(mapParam);
            listRet = listDataLayer.retrieveData(isForce);
        }

        // A null list stays null, and an empty list becomes "[]".
        return convertListToString(listRet);
    }

    /**
     * Adapts list callbacks for the JS listener: each list is joined by convertListToString and
     * the global map is turned into a JSON object string. Every callback is skipped when
     * jsListener is null.
     */
    IListDataRetrieveListener getListRetrieveListener(final IJSDataRetrieveListener jsListener) {
        return new IListDataRetrieveListener<String>() {

            @Override
            public void onCacheDataRetrieve(List<String> list, Map<String, Object> global, boolean expire) {
                if (null != jsListener) {
                    jsListener.onCacheDataRetrieve(convertListToString(list), turnObjMapToString(global), expire);
                }
            }

            @Override
            public void onServerDataRetrieve(List<String> list, Map<String, Object> global) {
                if (null != jsListener) {
                    jsListener.onServerDataRetrieve(convertListToString(list), turnObjMapToString(global));
                }
            }

            @Override
            public void onException(Exception e) {
                if (null != jsListener) {
                    jsListener.onException(e);
                }
            }

            @Override
            public Handler getCallBackLooperHandler() {
                return null;
            }

            @Override
            public void done() {
                if (null != jsListener) {
                    jsListener.done();
                }
            }

        };
    }

    /**
     * @param strUri 接口的Uri
     * @param strUriParam 添加到接口后的查询参数(json格式)
     * @param strReqParam 请求控制参数(格式及{"page_size":10,"key_field":"userId","sort_field":"name"}字段说明如下
     *            <p>
     *            key_field 对应响应列表对象的主键key sort_field 排序字段 page_size 当前请求要取的列表条数
     *            next_page 是否取下一页(true或false)(Optional)
     *            </p>
     * @param isForce 强制刷新(设置为true时不取本地缓存直取服务器)
     * @param listener List类型的回调接口
     */
    @Override
    public void list(String strUri, final IJSDataRetrieveListener listener, String strUriParam, String strReqParam,
            boolean isForce, String guid) throws DaoException {
        // A null listener throws DaoException -1. An invalid parameter or empty guid is reported
        // through onException with code -2 instead, and nothing is thrown.
        JSONObject jsonReqParam = getListRequestParam(strReqParam);
        if (null == listener) {
            throw new DaoException(-1, "no listener");
        }

        if (null == jsonReqParam || TextUtils.isEmpty(guid)) {
            listener.onException(new DaoException(-2, "param error"));
            return;
        }
        addTableKey(guid, jsonReqParam);
        Map<String, Object> mapParam = ClientResourceUtils.turnJsonStringToMap(strUriParam);
        ListDataLayer listDataLayer = getListDataLayerCustomize(strUri, jsonReqParam);
        List<String> listRet = null;
        if (jsonReqParam.has(KEY_NEXT_PAGE) && jsonReqParam.optBoolean(KEY_NEXT_PAGE)) {
            // Results arrive only through the adapted listener, and isForce is not passed on this
            // branch.
            listDataLayer.nextPageAsync(getListRetrieveListener(listener)); // 返回void
        } else {
            listDataLayer.reset(); // 首次获取:重置

            // 必须先applyParam再getDataSource
            listDataLayer.applyParam(mapParam);
            listDataLayer.retrieveDataAsync(getListRetrieveListener(listener), isForce);
        }

    }

    // 复杂自定义详情
    private DetailDataLayer getDetailDataLayerCustomize(String strURL, JSONObject jsonParam) {
        // As with the list layer, strURL is used only when the layer is first built; later URLs
        // are ignored until recycle().
        if (null == mDetailDataLayer) {
            mDetailDataLayer = daoHandler.newDetailDataLayer(daoHandler.newDetailDefine().withApi(strURL));
        }
        if (jsonParam.has(KEY_API_PACKAGE_NAME) && jsonParam.has(KEY_API_CLASS_NAME)) {

            Api apiID = new Api(jsonParam.optString(KEY_API_PACKAGE_NAME), jsonParam.optString(KEY_API_CLASS_NAME));

            mDetailDataLayer.getDataSourceDefine().withApiId(apiID);
            daoHandler.setApi(apiID);
        }
        return mDetailDataLayer;
    }

    /**
     * 从缓存检索查询，检索结果直接返回
     * @param whereCondition where的条件，是一个json字符串，例如{"name":"wang","age":12},如果不需要条件则直接为null
     * @param page 分页参数，页码， 如果使用分页，--若为大于0的数字，则按照分页查询数据返回，page表示页码 --若为0，则返回未使用分页查询的所有数据。
     * @param pageSize 分页时使用的参数，每页记录的条数，大于0
     */
    @Override
    public List<String> searhListCache(String whereCondition, int page, int pageSize, String guid) {
        return daoHandler.searhListCache(whereCondition, page, pageSize);
    }

    /**
     * 请求一个对象（也可能是对象列表），而不考虑需要返回的是什么，统一用String返回
     * @param strUri 接口的Uri
     * @param strParam 参数(json格式)
     * @param isForce 强制刷新(设置为true时不取本地缓存直取服务器)
     * @return String 本次访问服务返回的返回
     */
    @Override
    public String get(String strUri, String strParam, boolean isForce, String guid) throws DaoException {
        // An empty guid returns null. The fresh JSONObject carries only the table keys, so it
        // serves just to set the detail layer's Api id from the guid.
        if (TextUtils.isEmpty(guid)) {
            return null;
        }
        Map<String, Object> mapParam = ClientResourceUtils.turnJsonStringToMap(strParam);
        JSONObject jsonReqParam = new JSONObject();
        addTableKey(guid, jsonReqParam);
        DetailDataLayer<String> detailDataLayer = getDetailDataLayerCustomize(strUri, jsonReqParam);
        // reset runs before applyParam, the same order list() uses for a first fetch.
        detailDataLayer.reset();
        detailDataLayer.applyParam(mapParam);

        return detailDataLayer.get(isForce);
    }

    /**
     * 请求一个对象（也可能是对象列表），而不考虑需要返回的是什么，统一用String返回
     * @param strUri 接口的Uri
     * @param strUriParam 参数(json格式)
     * @param isForce 强制刷新(设置为true时不取本地缓存直取服务器)
     * @param listener Detail类型的回调接口
     */
    @Override
    public void get(String strUri, IJSDataRetrieveListener listener, String strUriParam, boolean isForce, String guid)
            throws DaoException {
        // A null listener throws DaoException -1, while an empty guid is reported through
        // onException with code -2.
        if (null == listener) {
            throw new DaoException(-1, "no listener");
        }
        if (TextUtils.isEmpty(guid)) {
            listener.onException(new DaoException(-2, "no guid"));
            return;
        }
        JSONObject jsonReqParam = new JSONObject();
        addTableKey(guid, jsonReqParam);
        DetailDataLayer<String> detailDataLayer = getDetailDataLayerCustomize(strUri, jsonReqParam);
        detailDataLayer.applyParam(ClientResourceUtils.turnJsonStringToMap(strUriParam));
        detailDataLayer.retrieveDataAsync(getDataRetrieveListener(listener), isForce);
    }

    /**
     * Adapts detail callbacks for the JS listener. The model is converted by objectToString, and
     * an empty string is passed where list callbacks pass the global map, since detail callbacks
     * carry none.
     */
    IDataRetrieveListener getDataRetrieveListener(final IJSDataRetrieveListener jsListener) {
        return new IDataRetrieveListener() {

            @Override
            public void onCacheDataRetrieve(Object model, boolean expire) {
                if (null != jsListener) {
                    jsListener.onCacheDataRetrieve(objectToString(model), "", expire);
                }

            }

            @Override
            public void onServerDataRetrieve(Object model) {
                if (null != jsListener) {
                    jsListener.onServerDataRetrieve(objectToString(model), "");
                }
            }

            @Override
            public void onException(Exception e) {
                if (null != jsListener) {
                    jsListener.onException(e);
                }
            }

            @Override
            public Handler getCallBackLooperHandler() {
                return null;
            }

            @Override
            public void done() {
                if (null != jsListener) {
                    jsListener.done();
                }
            }

        };
    }

    @Override
    public String getFromListCache() {
        return daoHandler.getFromListCache();
    }

    @Override
    public void clearListCache() {
        daoHandler.clearListCache();
    }

    /**
     * 清除对应的DetailCache
     */
    @Override
    public void clearDetailCache() {
        daoHandler.clearDetailCache();
    }

    /**
     * 实例回收。
     */
    @Override
    public void recycle() {
        // Only drops the cached layers; daoHandler, its Api setting and its caches are left as
        // they are. The next list or get call rebuilds a layer with the URL it is given.
        mListDataLayer = null;
        mDetailDataLayer = null;
    }

    /**
     * Null becomes "" and a String is returned unchanged. Any other object is serialized by a new
     * Jackson ObjectMapper, and a serialization failure also yields "".
     */
    public String objectToString(Object object) {
        if (object == null) {
            return "";
        } else if (object instanceof String) {
            return (String) object;
        }

        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            return "";
        }
    }

    /**
     * Each value is converted by objectToString before it is stored, so non-string values end up
     * as strings. For example, {"n":5} becomes {"n":"5"}. A null map gives "{}", and a
     * JSONException is logged and the keys stored so far are returned.
     */
    private String turnObjMapToString(Map<String, Object> mapObj) {
        JSONObject jsonRet = new JSONObject();

        try {
            if (null != mapObj) {
                Set<String> keySet = mapObj.keySet();

                for (String strKey : keySet) {
                    jsonRet.put(strKey, objectToString(mapObj.get(strKey)));
                }
            }
        } catch (JSONException e) {
            Logger.w(getClass(), "" + e.getMessage());
        }

        return jsonRet.toString();
    }

    /**
     * Items are appended raw, without quotes or escaping, so the result is valid JSON only when
     * each item is itself JSON text. For example, items {"a":1} and {"b":2} give
     * [{"a":1},{"b":2}].
     */
    private String convertListToString(List<String> listData) {
        if (null != listData) {

            StringBuilder sbRet = new StringBuilder("[");
            for (String strItem : listData) {
                sbRet.append(strItem).append(",");
            }
            // Removes the trailing comma only when an item was appended; on an empty list it would
            // otherwise delete the opening bracket.
            if (!listData.isEmpty()) {
                sbRet.deleteCharAt(sbRet.length() - 1);
            }
            sbRet.append("]");
            return sbRet.toString();
        } else {
            return null;
        }
    }
}
