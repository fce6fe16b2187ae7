package com.nd.smartcan.frame.command.policy;

import java.util.concurrent.Executor;

/**
 * Chooses the executor that a posted command runs on; null leaves the choice to the command.
 */
public interface HandlePolicy {

	Executor getExecutor();
}
