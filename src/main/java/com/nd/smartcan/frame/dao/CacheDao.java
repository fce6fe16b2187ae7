/*
 * REST DAO with a local cache: list and detail reads go through ListDataLayer and DetailDataLayer
 * objects built from DataSourceDefine values based on getApi() and getResourceUri(). Each read
 * calls bindParam on the layer's IDataLayer, then applies the caller's map, then fetches either
 * synchronously or through a listener. Cache-only helpers query CacheProxyDb or CacheProxyResult
 * by api id and turn each row into a JSON string when the entity type is String, otherwise into a
 * POJO. The default layers are created once per DAO instance and reused by every default call.
 */
package com.nd.smartcan.frame.dao;

import android.text.TextUtils;

import com.nd.smartcan.commons.util.language.Json2Std;
import com.nd.smartcan.commons.util.language.MapHelper;
import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.datalayer.cache.CacheProxyDb;
import com.nd.smartcan.datalayer.cache.CacheProxyResult;
import com.nd.smartcan.datalayer.interfaces.IDataLayer;
import com.nd.smartcan.datalayer.tools.PojoConverter;
import com.nd.smartcan.frame.dao.CacheDefine.DetailDataLayer;
import com.nd.smartcan.frame.dao.CacheDefine.IDataRetrieveListener;
import com.nd.smartcan.frame.dao.CacheDefine.IListDataRetrieveListener;
import com.nd.smartcan.frame.dao.CacheDefine.ListDataLayer;
import com.nd.smartcan.frame.exception.DaoException;
import com.nd.smartcan.frame.model.DataSourceDefine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 带本地缓存的Dao
 * @param <T>
 */
public abstract class CacheDao<T> extends RestDao<T> {
	private static final String TAG = "CacheDao";
	
	/**
	 * Created on the first getDefaultDetailDataLayer call and reused by every default get after
	 * that.
	 */
	protected DetailDataLayer<T> mDefaultDetailDataLayer;
	
	/**
	 * Created on the first getDefaultListDataLayer call and shared by the default list, nextPage
	 * and page-size calls.
	 */
	protected ListDataLayer<T> mDefaultListDataLayer;

	/**
	 * Entity class name that switches row conversion from a POJO to JSON text.
	 */
	private static final String STRING_TYPE = "java.lang.String";

	public CacheDao() {
		super();
	}
	
	public CacheDao(String objId) {
		super(objId);
	}
	
	/**
	 * 获取单例对象时，使用的list拉取数据的定义。
	 * 
	 * @return
	 */
	protected DataSourceDefine getDefaultListDefine() {
		return newListDefine();
	}
	
	/**
	 * 获取单例对象时，使用的get拉取数据的定义。
	 * 
	 * @return
	 */
	protected DataSourceDefine getDefaultDetailDefine() {
		return newDetailDefine();
	}
	
	/**
	 * 获取list数据的定义。
	 * 
	 * @return DataSourceDefine
	 */
	protected DataSourceDefine newListDefine() {
		return new DataSourceDefine().withApiId(getApi()).withMode("list").withApi(getResourceUri());
	}
	
	/**
	 * 获取get数据的定义。
	 * 
	 * @return DataSourceDefine
	 */
	protected DataSourceDefine newDetailDefine() {
		// Same api id as the list define, but the URI gets the object id appended, e.g. resource
		// "users" with id "42" gives "users/42".
		return new DataSourceDefine().withApiId(getApi()).withMode("list").withApi(getResourceUri() + "/" + getObjId());
	}
	
	/**
	 * 对于需要在拉取数据时，使用动态参数的请求，需要实现本接口
	 * @param dl
	 */
	protected void bindParam(IDataLayer dl) {}
	
	/**
	 * getDefaultListDefine is consulted only on the first call, so an override of it affects only
	 * a layer not yet built.
	 */
	protected ListDataLayer getDefaultListDataLayer() {
		if(mDefaultListDataLayer == null) {
			mDefaultListDataLayer = newListDataLayer(getDefaultListDefine());
		}
		return mDefaultListDataLayer;
	}
	
	protected ListDataLayer newListDataLayer(DataSourceDefine dataSourceDefine) {
		return new ListDataLayer(getApi(), dataSourceDefine, getEntityClass());
	}
	
	protected DetailDataLayer<T> getDefaultDetailDataLayer() {
		if(mDefaultDetailDataLayer == null) {
			mDefaultDetailDataLayer = newDetailDataLayer(getDefaultDetailDefine());
		}
		return mDefaultDetailDataLayer;
	}
	
	protected DetailDataLayer newDetailDataLayer(DataSourceDefine dataSourceDefine) {
		return new DetailDataLayer(getApi(), dataSourceDefine, getEntityClass());
	}
	
	/**
	 * 异步拉取指定列表对象数据，结果通过listener返回
	 * @param listDataLayer
	 * @param listener
	 * @param param
	 * @param force
	 */
	protected void list(ListDataLayer<T> listDataLayer, IListDataRetrieveListener<T> listener, Map<String, Object> param, boolean force) {
		// Order per call: reset the layer, apply the subclass bindings, apply the caller's map,
		// then start the fetch.
		listDataLayer.reset();
		bindParam(listDataLayer.getDataLayer());
		listDataLayer.applyParam(param);
		// Returns at once; the data arrives later through listener.
		listDataLayer.retrieveDataAsync(listener, force);
	}
	
	/**
	 * 异步拉取指定列表对象数据，结果通过listener返回
	 * @param listener
	 * @param param
	 * @param force
	 */
	public void list(IListDataRetrieveListener<T> listener, Map<String, Object> param, boolean force) {
		list(getDefaultListDataLayer(), listener, param, force);
	}
	
	/**
	 * Same steps as the asynchronous list, but returns the fetched list and lets DaoException
	 * reach the caller.
	 */
	protected List<T> list(ListDataLayer<T> listDataLayer, Map<String, Object> param, boolean force)throws DaoException {
		listDataLayer.reset();
		bindParam(listDataLayer.getDataLayer());
		listDataLayer.applyParam(param);
		return listDataLayer.retrieveData(force);
	}
	
	/**
	 * 同步拉取列表数据
	 * @param param
	 * @param force
	 * @return
	 * @throws DaoException
	 */
	public List<T> list(Map<String, Object> param, boolean force)throws DaoException {
		return list(getDefaultListDataLayer(), param, force);
	}
	
	/**
	 * Unlike list, no reset or binding happens here, so the layer is used as the previous list
	 * call left it.
	 */
	protected void nextPage(ListDataLayer<T> listDataLayer, IListDataRetrieveListener<T> listener) {
		listDataLayer.nextPageAsync(listener);
	}
	
	/**
	 * 根据设置的lis页面大小，进行翻页动作
	 * @param listener
	 */
	public void nextPage(IListDataRetrieveListener<T> listener) {
		nextPage(getDefaultListDataLayer(), listener);
	}
	
	/**
	 * The page size comes from the layer's DataSourceDefine, not from the last request.
	 */
	protected int getListPageSize(ListDataLayer<T> listDataLayer) {
		return listDataLayer.getDataSourceDefine().getPagesize();
	}
	
	/**
	 * 获得默认list对象的page size
	 * @return
	 */
	protected int getListPageSize() {
		return getListPageSize(getDefaultListDataLayer());
	}
	
	/**
	 * 通过条件在本地缓存中查询列表中的项
	 * @param whereCondition
	 * @param page
	 * @param pageSize
	 * @return
	 */
	public List<T> searhListCache(String whereCondition,int page,int pageSize) {
		// Reads one page of cached list rows for this api that match whereCondition, converting
		// each row by the rule of STRING_TYPE.
		CacheProxyResult result = CacheProxyResult.listResultWithCondition(whereCondition, getApi(), page, pageSize, null);
		Class<T> entityClass = getEntityClass();
		List<T> resultList = new ArrayList<T>();
		// With no matching rows the loop never runs and an empty list is returned, never null.
		while(result.next()) {
			Map<String, Object> mapResult = result.resultDictionary();
			if(null != entityClass && entityClass.getName().equals(STRING_TYPE)) {
				JSONObject jsonRet = new JSONObject(mapResult);
				// This cast holds because T is String in this branch.
				resultList.add((T) jsonRet.toString());
			} else {
				T obj = PojoConverter.map2pojo(mapResult, entityClass);
				resultList.add(obj);
			}
		}
		return resultList;
	}
	
	public String searchListField(String field, String whereCondition){
		return CacheProxyDb.instance().listResultFieldWithCondition(field, whereCondition, getApi(), true);
	}
	
	public int searchCountForListCache(String whereCondition) {
		// count(*) is passed as the field name so the cache returns the row count as text;
		// Integer.parseInt throws NumberFormatException if that text is null or not a number.
		String result=CacheProxyDb.instance().listResultFieldWithCondition("count(*)", whereCondition, getApi(), true);
		return Integer.parseInt(result);
	}
	
	/**
	 * 清除针对此列表的缓存
	 */
	public void clearListCache(){
		CacheProxyDb.instance().deleteListCache(getApi());
	}
	
	/**
	 * 清除detail的缓存
	 */
	public void clearDetailCache(){
		CacheProxyDb.instance().deleteDetailCache(getApi());
	}
	
	/**
	 * Reads the detail cache entry for key, parses its JSON into a map and converts that map to
	 * the entity type.
	 */
	public T getDetailCache(String key) {
		String data = CacheProxyDb.instance().detailCache(key, getApi());
		Map map=null;
		T t=null;
		// Null or empty cache text skips parsing, and null is returned.
		if(!TextUtils.isEmpty(data)){
			try {
				map = Json2Std.getObectMapper().readValue(data, Map.class);
				if(map != null&&!map.isEmpty()) {
					// Only values that are maps or lists go to MapHelper for long-to-string
					// conversion; top-level scalar values are left unchanged.
					for(Object mk:map.keySet()) {
						Object val = map.get(mk);
						if(val instanceof Map) {
							MapHelper.mapValueLongToString((Map) val);
						}else if(val instanceof List) {
							MapHelper.listMapValueLongToString((List)val);
						}
					}
				}
				t = Json2Std.getObectMapper().convertValue(map, getEntityClass());
			} catch (IOException e) {
				// A cache entry that cannot be parsed is only logged, and the method returns null.
				Logger.w(TAG, "getCache:" + e.getMessage());
			}
		}
		return t;
	}
	
	/**
	 * 拉取指定对象数据，返回类型为 T
	 * @param detailDataLayer
	 * @param param
	 * @return
	 */
	protected T get(DetailDataLayer<T> detailDataLayer, Map<String, Object> param) throws DaoException {
		// Unlike list, detail reads do not reset the layer before binding parameters.
		bindParam(detailDataLayer.getDataLayer());
		detailDataLayer.applyParam(param);
		return detailDataLayer.get();
	}
	
	/**
	 * Same as the protected get above, but passes force on to the layer.
	 */
	public T get(DetailDataLayer<T> detailDataLayer, Map<String, Object> param, boolean force) throws DaoException {
		bindParam(detailDataLayer.getDataLayer());
		detailDataLayer.applyParam(param);
		return detailDataLayer.get(force);
	}
	
	@Override
	public T get(Map<String, Object> param) throws DaoException {
		return get(getDefaultDetailDataLayer(), param);
	}
	
	/**
	 * 功能描述：从列表缓存中读取当前对象并转化成Pojo
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public T getFromListCache(){
		Class<T> entityClass = getEntityClass();
		// Reads this object's row, keyed by getObjId(), from the list cache rather than the detail
		// cache.
		CacheProxyResult result = CacheProxyResult.listRow(getObjId(), getApi(), null);
		Map<String, Object> mapResult = result.resultDictionary();
		if(null != entityClass && entityClass.getName().equals(STRING_TYPE)) {
			JSONObject jsonRet = new JSONObject(mapResult);
			return (T) jsonRet.toString();
		} else {
			return PojoConverter.map2pojo(mapResult, entityClass);
		}
	}
	
	
	/**
	 * Asynchronous detail read: returns at once, and the data arrives through listener.
	 */
	protected void get(DetailDataLayer<T> detailDataLayer, IDataRetrieveListener listener, Map<String, Object> param, boolean force) {
		bindParam(detailDataLayer.getDataLayer());
		detailDataLayer.applyParam(param);
		detailDataLayer.retrieveDataAsync(listener, force);
	}

	public void get(IDataRetrieveListener listener, Map<String, Object> param, boolean force) {
		get(getDefaultDetailDataLayer(), listener, param, force);
	}
	
	public String getCacheTableName(){
		// Name of the local cache table that CacheProxyDb uses for this api.
		return CacheProxyDb.instance().tableNameForApi(getApi());
	}
}
