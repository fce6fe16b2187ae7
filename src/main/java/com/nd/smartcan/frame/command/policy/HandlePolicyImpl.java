/*
 * Two execution policies: INSTANT shares one fixed pool of three threads, created when the enum
 * class loads, and REQUEST returns a null executor.
 */
package com.nd.smartcan.frame.command.policy;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public enum HandlePolicyImpl implements HandlePolicy {
	
	/**
	 * 用于立即执行的策略类型
	 */
	INSTANT {
		@Override
		public Executor getExecutor() {
			return INSTANT_DEFAULT_EXECUTOR;
		}
	},
	/**
	 * 用于异步执行、网络请求的策略类型
	 */
	REQUEST {
		@Override
		public Executor getExecutor() {
			return null;
		}
	};
	
	
	public static final Executor INSTANT_DEFAULT_EXECUTOR;
	
	static {
		INSTANT_DEFAULT_EXECUTOR = Executors.newFixedThreadPool(3);
	}
}
