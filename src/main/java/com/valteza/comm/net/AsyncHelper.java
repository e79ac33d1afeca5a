package com.valteza.comm.net;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the main thread and hands its result to the main thread.
 */
public class AsyncHelper {
	private static AsyncHelper instance;

	private final ExecutorService executorService = Executors.newCachedThreadPool();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public static synchronized AsyncHelper getInstance() {
		if (instance == null) {
			instance = new AsyncHelper();
		}
		return instance;
	}

	private AsyncHelper() {
	}

	/**
	 * onPreExecute runs on the main thread first, then callable on a worker, then run(result) on
	 * the main thread. A callable that throws hands on null.
	 */
	public <T> void async(final Callable<T> callable, final UIRunnable<T> uiRunnable) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				uiRunnable.onPreExecute();
				executorService.submit(new Runnable() {
					@Override
					public void run() {
						T result = null;
						try {
							result = callable.call();
						} catch (Exception e) {
							e.printStackTrace();
						}
						final T t = result;
						handler.post(new Runnable() {
							@Override
							public void run() {
								uiRunnable.run(t);
							}
						});
					}
				});
			}
		});
	}

	public interface UIRunnable<T> {
		void onPreExecute();

		void run(T t);
	}
}
