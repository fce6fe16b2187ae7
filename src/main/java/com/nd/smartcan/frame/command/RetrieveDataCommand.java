/*
 * Base for data-retrieval commands that run without a task: needTask is false and getExecutor
 * returns null. Callers set a listener, query parameters and a force flag, and execute passes
 * those fields to the subclass's retrieveData and returns null, since results go through the
 * listener. post instead gives its own listener, parameters and flag to CommandHandler.
 */
package com.nd.smartcan.frame.command;

import com.nd.smartcan.commons.util.logger.Logger;

import java.util.Map;
import java.util.concurrent.Executor;

public abstract class RetrieveDataCommand<L> implements Command<Void> {
	
	/**
	 * 是否强制从服务器拉取数据
	 */
	protected boolean mForceRetrieve = false;
	
	/**
	 * 数据拉取的监听器
	 */
	protected L mListener;
	
	/**
	 * 读取数据所附带的查询条件及翻页设置
	 */
	protected Map<String, Object> mParam;
	
	/**
	 * 设置数据监听器
	 */
	public void setDataRetrieveListener(L listener) {
		this.mListener = listener;
	}
	
	/**
	 * 设置是否强制从服务器拉取数据
	 * @param flag
	 */
	public void setForceRetrieve(boolean flag) {
		this.mForceRetrieve = flag;
	}
	
	/**
	 * 设置查询参数
	 * @param param
	 */
	public void setParam(Map<String, Object> param) {
		this.mParam = param;
	}
	
	@Override
	public final Void execute() throws Exception {
		// A null listener is only logged; retrieveData still runs and receives null.
		if (null == mListener) {
			Logger.e(getClass(), "Retrieve listener is null");
		}
		retrieveData(mListener, mParam, mForceRetrieve);
		return null;
	}
	
	@Override
	public Executor getExecutor() {
		return null;
	}

	@Override
	public boolean needTask() {
		return false;
	}

	/**
	 * 拉取数据
	 * @param l 数据拉取监听器
	 * @param param 拉取参数
	 * @param isForceRetrieve 是否强制从服务器拉取数据
	 */
	public abstract void retrieveData(L l, Map<String, Object> param, boolean isForceRetrieve);
	
	/**
	 * 对于部分结构，执行翻页动作
	 * @param listener
	 */
	public void nextPage(L listener) {
		Logger.e(getClass(), "no implement for nextPage, please check!");
	}
	
	public void post(L listener, Map<String, Object> param, boolean isForceRetrieve) {
		// These arguments go straight to CommandHandler and are not written to the fields that the
		// setters fill.
		CommandHandler.postCommand(this, listener, param, isForceRetrieve);
	}
	
	/**
	 * 对于同步执行的命令，暂不支持此操作
	 */
	@Override
	public void cancel() {
		// Cancelling only logs a warning; a retrieveData call already running is not stopped.
		Logger.w("Command", "unsupported operation!!");
	}
}
