/*
 * Ties a page's commands to its start and stop. postCommand adds each command to a set and wraps
 * its callback, so the command leaves the set when it finishes and the caller hears nothing while
 * the page is stopped. onStop cancels every command still in the set and empties it. onStart lets
 * results through again.
 */
package com.nd.smartcan.frame.view;

import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.frame.command.Command;
import com.nd.smartcan.frame.command.CommandCallback;
import com.nd.smartcan.frame.command.CommandHandler;
import com.nd.smartcan.frame.command.RetrieveDataCommand;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Posts a page's commands and keeps those not finished; when the page stops they are cancelled,
 * and no result reaches a stopped page.
 */
public class PageDelegate {

	private final Object mPage;

	/**
	 * A set, so a command posted twice is held once and removed by its first result.
	 */
	private final Set<Command<?>> mRunning = new HashSet<Command<?>>();

	private boolean mStopped;

	public PageDelegate(Object page) {
		mPage = page;
	}

	public void onStart() {
		mStopped = false;
	}

	public void onStop() {
		mStopped = true;
		for (Command<?> command : new ArrayList<Command<?>>(mRunning)) {
			Logger.d(mPage.getClass(), "page stopped, cancel " + command.getClass().getName());
			command.cancel();
		}
		// Emptied after cancelling, so nothing from before the stop stays tracked.
		mRunning.clear();
	}

	public <T> void postCommand(final Command<T> command, final CommandCallback<T> callback) {
		mRunning.add(command);
		CommandHandler.postCommand(command, new CommandCallback<T>() {
			@Override
			public void onSuccess(T result) {
				// The command leaves the set whether or not the page is stopped, so a stopped page
				// drops the result but keeps no stale entry.
				mRunning.remove(command);
				if (!mStopped && callback != null) {
					callback.onSuccess(result);
				}
			}

			@Override
			public void onFail(Exception exception) {
				mRunning.remove(command);
				if (!mStopped && callback != null) {
					callback.onFail(exception);
				}
			}
		}, null);
	}

	public <T> void postCommand(RetrieveDataCommand<T> command, T listener, Map<String, Object> param, boolean refresh) {
		// Retrieve-data commands are not added to the set, so onStop does not cancel them.
		CommandHandler.postCommand(command, listener, param, refresh);
	}
}
