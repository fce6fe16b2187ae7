package com.nd.smartcan.frame.dao;

import android.os.Handler;

/**
 * Data arrives as JSON text tagged with the source interface name; cached data may come first and,
 * when not final, is followed by server data; done marks the end.
 */
public interface IJSDataRetrieveListener {
	
	/**
	 * 用于接收Dao调用返回的数据
	 *
	 * @param source 调用接口的名称
	 * @param data JSON 格式
	 * @param isFinal data是否是最终数据，当isFinal为false时data将再次通过onServerDataRetrieve回调
	 */
	void onCacheDataRetrieve(String source, String data,boolean isFinal);
	
	/**
	 * 供Dao请求数据发生异常时使用
	 */
	void onException(Exception e);

	/**
	 * 用户设置js回调js的线程looper,如果没有设置就是默认线程回调
	 * @return
	 */
	Handler getCallBackLooperHandler();
	/**
	 * 用于接收Dao调用返回的数据
	 *
	 * @param source 调用接口的名称
	 * @param data JSON 格式
	 */
	void onServerDataRetrieve(String source, String data);
	
	/**
	 * 用于接收Dao调用完成的通知
	 */
	void done();
}
