/*
 * A checked Exception subclass that carries only a message.
 */
package com.nd.smartcan.frame.exception;

public class BaseException extends Exception {

	public BaseException(String message) {
		super(message);
	}
}
