package com.nd.smartcan.frame.dao.CacheDefine;

import android.os.Handler;

/**
 * Detail模式的cacheproxy的数据回调接口。
 * 
 * 调用retrieveDataAsync() 方法时传入的Listener对象。
 * 
 */
public interface IDataRetrieveListener<T> {

	/**
	 * 如果读到了本地缓存，则触发此回调。
	 * 
	 * @param result 查询结果
	 * @param bFromServer true为已从服务器获取
	 */
	public void onCacheDataRetrieve(T result, boolean bFromServer);

	/**
	 * 从网络获取成功的话，那么通过此接口回调给外部。
	 * 
	 * @param result 服务器端结果
	 */
	public void onServerDataRetrieve(T result);

	/**
	 * 所有都执行过之后，不管缓存，还是服务器信息，都已经返回，则执行此回调。<br>
	 * 
	 * */

	void done();

	/**
	 * 代码执行时出现异常，则会触发。<br>
	 * 
	 * @param e Exception 异常
	 */
	void onException(Exception e);

	/**
	 * 获取回调的上下文操作。Android UI控件操作需要保证在ANDROID主线程进行.
	 * 
	 * <br>
	 * 需要外部自己定义Handler并实现。<br>
	 * 
	 * <br>
	 * 如果返回值不为null，那么回调通过该Handler执行。否则为跟随线程环境。<br>
	 * 
	 * @return 回调所用的Handler
	 */

	Handler getCallBackLooperHandler();
}
