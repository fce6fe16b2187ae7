package com.nd.smartcan.frame.command;

import java.util.concurrent.Executor;

/**
 * needTask and getExecutor tell the caller how execute is to be run.
 */
public interface Command<T> {
	
	/**
	 * 是否需要开启异步任务执行时，请返回true
	 * @return
	 */
	boolean needTask();
	
	/**
	 * 返回执行服务
	 * @return
	 */
	Executor getExecutor();
	
	/**
	 * 执行命令
	 * @return
	 * @throws Exception
	 */
	T execute() throws Exception;
	
	/**
	 * 取消执行
	 */
	void cancel();
}
