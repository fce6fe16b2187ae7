package com.nd.smartcan.frame.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * Runs call() off the main thread and hands its result, or its exception, to onSuccess or
 * onException on the main thread; nothing escapes, and nothing is handed on after cancel.
 */
public abstract class SafeAsyncTask<T> {

	private static final ExecutorService DEFAULT_EXECUTOR = Executors.newCachedThreadPool();

	private volatile boolean mCancelled;

	private FutureTask<Void> mFuture;

	public abstract T call() throws Exception;

	protected void onSuccess(T result) {
	}

	protected void onException(Exception e) {
	}

	/**
	 * @param executor where call() runs; null: a default pool
	 */
	public void execute(Executor executor) {
		final Handler main = new Handler(Looper.getMainLooper());
		mFuture = new FutureTask<Void>(new Runnable() {
			@Override
			public void run() {
				try {
					final T result = call();
					main.post(new Runnable() {
						@Override
						public void run() {
							if (!mCancelled) {
								onSuccess(result);
							}
						}
					});
				} catch (final Exception e) {
					main.post(new Runnable() {
						@Override
						public void run() {
							if (!mCancelled) {
								onException(e);
							}
						}
					});
				}
			}
		}, null);
		(executor == null ? DEFAULT_EXECUTOR : executor).execute(mFuture);
	}

	/**
	 * @param mayInterruptIfRunning true: the running call() is interrupted
	 */
	public boolean cancel(boolean mayInterruptIfRunning) {
		mCancelled = true;
		return mFuture == null || mFuture.cancel(mayInterruptIfRunning);
	}
}
