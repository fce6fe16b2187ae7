package com.nd.smartcan.frame.dao;

import com.nd.smartcan.frame.exception.DaoException;

import java.lang.reflect.ParameterizedType;
import java.util.Map;

/**
 * Most operations come in pairs: one returns the response as a JSON string, the other converts it
 * to resultClass.
 */
public abstract class HttpBaseDao<T> {
	
	/**
	 * 当前资源的唯一标识符
	 */
	private String mObjId;
	
	
	/**
	 * objId stays null until setObjId is called.
	 */
	public HttpBaseDao() {}
	
	public HttpBaseDao(String objId) {
		mObjId = objId;
	}
	
	public String getObjId() {
		return mObjId;
	}

	public void setObjId(String objId) {
		this.mObjId = objId;
	}

	/**
	 * 获取实体类型对应的对象
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public Class<T> getEntityClass() {
		// Reads T from the direct superclass of the runtime class: for UserDao extends
		// CacheDao<User> it returns User.class. The cast throws ClassCastException if that
		// superclass is not parameterized, or if its argument is a type variable rather than a
		// class.
		return (Class<T>) ((ParameterizedType) getClass()
				.getGenericSuperclass()).getActualTypeArguments()[0];
	}
	
	
	//---------------数据处理方法---------------------//
	
	/**
	 * 指定资源的更新操作
	 * @param entity 需要更新的实體
	 * @param param 附加参数
	 * @param resultClass 期望请求结果类型
	 * @return 请求结果实体
	 * @throws DaoException
	 */
	public abstract <R> R put(T entity, Map<String, Object> param, Class<R> resultClass) throws DaoException;
	
	/**
	 * 指定资源的更新操作
	 * @param entity 需要更新的实體
	 * @param param 附加参数
	 * @return 请求结果Json字符串
	 * @throws DaoException
	 */
	public abstract String put(T entity, Map<String, Object> param)throws DaoException;
	
	/**
	 * 指定资源的get操作
	 * @param param 附加参数
	 * @return 实体
	 * @throws DaoException
	 */
	public abstract T get(Map<String, Object> param) throws DaoException;

	/**
	 * 根据路径执行get操作
	 * @param path 请求路径
	 * @param param 附加参数
	 * @param resultClass 期望请求结果类型
	 * @return 请求结果实体
	 * @throws DaoException
	 */
	protected abstract <R> R get(String path,Map<String, Object> param, Class<R> resultClass) throws DaoException;
	
	/**
	 * 指定资源的Post操作
	 * @param entity 实體
	 * @param param 附加参数
	 * @param resultClass 期望请求结果类型
	 * @return 请求结果实体
	 * @throws DaoException
	 */
	public abstract <R> R post(T entity, Map<String, Object> param, Class<R> resultClass)throws DaoException;

	
	/**
	 * 指定资源的Post操作
	 * @param entity 实體
	 * @param param 附加参数
	 * @return 请求结果Json字符串
	 * @throws DaoException
	 */
	public abstract String post(T entity, Map<String, Object> param)throws DaoException;

	/**
	 * 指定资源的局部更新操作
	 * @param body 需要更新的内容
	 * @param param 附加参数
	 * @param resultClass 期望请求结果类型
	 * @return 请求结果实体
	 * @throws DaoException
	 */
	public abstract <R> R patch(Map<String, Object> body, Map<String, Object> param, Class<R> resultClass) throws DaoException;
	
	/**
	 * 指定资源的局部更新操作
	 * @param body 需要更新的内容
	 * @param param 附加参数
	 * @return 请求结果Json字符串
	 * @throws DaoException
	 */
	public abstract String patch(Map<String, Object> body, Map<String, Object> param)throws DaoException;

	/**
	 * 指定资源的删除
	 * @param param 附加参数
	 * @param resultClass 期望请求结果类型
	 * @return 请求结果实体
	 * @throws DaoException
	 */
	public abstract <R> R delete(Map<String, Object> param, Class<R> resultClass )throws DaoException;
	
	/**
	 * 指定资源的删除
	 * @param param 附加参数
	 * @return 请求结果Json字符串
	 * @throws DaoException
	 */
	public abstract String delete(Map<String, Object> param )throws DaoException;
}
