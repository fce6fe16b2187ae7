/*
 * Base for commands that always ask to run as a task: post hands the command and an optional
 * policy to CommandHandler, and beginTask stores the task that cancel later interrupts.
 */
package com.nd.smartcan.frame.command;

import com.nd.smartcan.frame.command.policy.HandlePolicy;
import com.nd.smartcan.frame.util.SafeAsyncTask;

public abstract class RequestCommand<T> extends BaseCommand<T> implements IExecuteTask {
    
	protected SafeAsyncTask mTask;
	
	@Override
	public boolean needTask() {
		return true;
	}
	
	/**
	 * 执行命令的实际方法
	 * @param callback
	 */
	public void post(CommandCallback<T> callback) {
		post(callback, null);
	}
	
	/**
	 * 执行命令的实际方法
	 * @param callback
	 * @param policy 执行策略
	 */
	public void post(CommandCallback<T> callback, HandlePolicy policy) {
		CommandHandler.postCommand(this, callback, policy);
	}
	
	@Override
	public void cancel() {
		// Before beginTask has run there is no task, so cancel does nothing.
		if (mTask == null) {
			return;
		}
		mTask.cancel(true);
	}
	
	@Override
	public void beginTask(SafeAsyncTask task) {
		this.mTask = task;
	}
}
