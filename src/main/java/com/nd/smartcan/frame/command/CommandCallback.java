/*
 * Receives a command's outcome: the result on success, or the exception on failure.
 */
package com.nd.smartcan.frame.command;

public interface  CommandCallback<T> {
	
	void onSuccess(T result);
	
	void onFail(Exception exception);
}
