package com.nd.smartcan.frame.dao;

import com.nd.smartcan.frame.exception.DaoException;

import java.util.List;

/**
 * String-based form of the CacheDao reads. Each list and get call names its uri and objectId, and
 * the listener forms report through IJSDataRetrieveListener. searhListCache returns one JSON
 * string per cached row. The clear methods and getFromListCache take no uri or id.
 */
public interface IJSHttpCacheBaseDao {
	
	/**
	 * 拉取指定列表对象数据，返回类型为 JsonObject转化成字符串
	 * @param parameter 与其他的参数类型, {"default":{"slaves":{"whereNoChecked":2,"isPublic":1},"merge":true}}
	 * @return JSON
	 * @throws DaoException
	 */
	public String list(String uri, String objectId, String parameter,boolean slaves, String others) throws DaoException;
	
	/**
	 * 拉取指定列表对象数据，结果通过listener返回
	 * @param uri 资源地址
	 * @param listener 监听器
	 * @param objectId 指定资源id
	 * @param parameter 与其他的参数类型, {"default":{"slaves":{"whereNoChecked":2,"isPublic":1},"merge":true}}
	 * @param slaves 参数类型
	 * @param others 其他参数
	 * @throws DaoException
	 */
	public void list(String uri, IJSDataRetrieveListener listener, String objectId, String parameter,boolean slaves, String others) throws DaoException;
	
	/**
	 * 拉取指定对象数据，返回类型为 JsonObject转化成字符串
	 * @param uri 资源地址
	 * @param objectId 指定资源id
	 * @param slaves 参数类型
	 * @param others 其他参数
	 * @return JSON
	 * @throws DaoException
	 */
	public String get(String uri,String objectId,boolean slaves,String others) throws DaoException;
	
	/**
	 * 拉取指定对象数据，结果通过listener返回
	 * @param uri 资源地址id
	 * @param listener 监听器
	 * @param objectId 指定资源id
	 * @param slaves 参数类型
	 * @param others 其他参数
	 * @throws DaoException
	 */
	public void get(String uri ,IJSDataRetrieveListener listener, String objectId ,boolean slaves , String others)throws DaoException;
	
	/**
	 * 通过条件在本地缓存中查询列表中的项
	 * @param whereCondition
	 * @param page
	 * @param pageSize
	 * @param uri
	 * @return JSON对象集合
	 */
	public List<String> searhListCache(String whereCondition,int page,int pageSize, String uri);
	
	/**
	 * 清除针对此列表的缓存
	 */
	public void clearListCache();
	
	/**
	 * 清除detail的缓存
	 */
	public void clearDetailCache();
	
	/**
	 * 功能描述：从列表缓存中读取已经转化成json的数据
	 * @return
	 */
	public String getFromListCache();
	
	/**
	 * 回收此cacheDao
	 */
	public void recycle();
	
}
