package com.nd.smartcan.frame.command;

import java.util.concurrent.Executor;

/**
 * Runs on the default executor unless a subclass gives its own.
 */
public abstract class BaseCommand<T> implements Command<T> {

	@Override
	public Executor getExecutor() {
		return null;
	}
}
