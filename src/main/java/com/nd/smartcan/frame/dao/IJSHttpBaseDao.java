package com.nd.smartcan.frame.dao;

import com.nd.smartcan.frame.exception.DaoException;

/**
 * String-based form of the HttpBaseDao operations: uri and objectId are given on each call rather
 * than held by the DAO, and results come back as JSON text. post takes no extra param.
 */
public interface IJSHttpBaseDao {
	/**
	 * 指定资源的更新操作
	 * @param param 附加参数
	 * @return 请求结果Json字符串
	 * @throws DaoException
	 */
	public String put(String uri ,String objectId , String entityJson, String param)throws DaoException;

	/**
	 * 指定资源的get操作
	 * @param uri 请求路径
	 * @return 实体
	 * @throws DaoException
	 */
	public String get(String uri, String objectId, String param) throws DaoException;

	/**
	 * 指定资源的Post操作
	 * @param uri 请求路径
	 * @param entityJson 实體
	 * @return 请求结果Json字符串
	 * @throws DaoException
	 */
	public String post(String uri , String objectId , String entityJson)throws DaoException;

	/**
	 * 指定资源的局部更新操作
	 * @param uri 请求路径
	 * @param entityJson 需要更新的实體
	 * @param param 附加参数
	 * @return 请求结果Json字符串
	 * @throws DaoException
	 */
	public String patch(String uri , String objectId , String entityJson, String param)throws DaoException;

	/**
	 * 指定资源的删除
	 * @param uri 请求路径
	 * @param param 附加参数
	 * @return 请求结果Json字符串
	 * @throws DaoException
	 */
	public String delete(String uri , String objectId , String param)throws DaoException;
	
}
