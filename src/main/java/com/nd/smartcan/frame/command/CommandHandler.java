package com.nd.smartcan.frame.command;

import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.frame.command.policy.HandlePolicy;
import com.nd.smartcan.frame.util.SafeAsyncTask;

import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Runs commands: those that need a task in a SafeAsyncTask, the others at once.
 */
public final class CommandHandler {

	private CommandHandler() {
	}

	/**
	 * The task runs on the policy's executor, else the command's, else the default one; the
	 * callback, which may be null, hears the result on the main thread.
	 */
	public static <T> void postCommand(final Command<T> command, final CommandCallback<T> callback, HandlePolicy policy) {
		if (!command.needTask()) {
			T result;
			try {
				result = command.execute();
			} catch (Exception e) {
				if (callback != null) {
					callback.onFail(e);
				}
				return;
			}
			if (callback != null) {
				callback.onSuccess(result);
			}
			return;
		}
		Executor executor = policy == null ? null : policy.getExecutor();
		if (executor == null) {
			executor = command.getExecutor();
		}
		SafeAsyncTask<T> task = new SafeAsyncTask<T>() {
			@Override
			public T call() throws Exception {
				return command.execute();
			}

			@Override
			protected void onSuccess(T result) {
				if (callback != null) {
					callback.onSuccess(result);
				}
			}

			@Override
			protected void onException(Exception e) {
				if (callback != null) {
					callback.onFail(e);
				}
			}
		};
		if (command instanceof IExecuteTask) {
			((IExecuteTask) command).beginTask(task);
		}
		task.execute(executor);
	}

	/**
	 * Hands the listener, param and force to the command and runs it at once.
	 */
	public static <L> void postCommand(RetrieveDataCommand<L> command, L listener, Map<String, Object> param, boolean force) {
		command.setDataRetrieveListener(listener);
		command.setParam(param);
		command.setForceRetrieve(force);
		try {
			command.execute();
		} catch (Exception e) {
			Logger.e(CommandHandler.class, "retrieve data failed: " + e.getMessage());
		}
	}
}
