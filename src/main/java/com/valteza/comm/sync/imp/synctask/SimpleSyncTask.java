/*
 * Adapts a SimpleCallable to SyncTask by linking the two both ways: the callable reports progress
 * through the task's listener, and the task forwards stop and delete to the callable.
 */
package com.valteza.comm.sync.imp.synctask;

import com.valteza.comm.sync.SyncTask;

import java.util.concurrent.Callable;

/**
 * Runs a SimpleCallable as a SyncTask: the callable's state changes reach the task's listener, a
 * throw reaches handleException, and a normal end reaches complete.
 */
public class SimpleSyncTask<T> implements SyncTask<T> {
	private final SimpleCallable<T> callable;
	private StateListener stateListener;

	public SimpleSyncTask(SimpleCallable<T> callable) {
		this.callable = callable;
		// The callable's stateChange methods go through this back link, and they do nothing while
		// no listener is set.
		callable.syncTask = this;
	}

	@Override
	public T call() throws Exception {
		T t;
		try {
			t = callable.call();
		} catch (Throwable throwable) {
			if (stateListener != null) {
				stateListener.handleException(this, throwable);
			}
			return null;
		}
		if (stateListener != null) {
			stateListener.complete(this);
		}
		return t;
	}

	@Override
	public void setStateListener(StateListener stateListener) {
		this.stateListener = stateListener;
	}

	@Override
	public void stop() {
		callable.stop();
	}

	@Override
	public void delete() {
		callable.delete();
	}

	public static abstract class SimpleCallable<T> implements Callable<T> {
		/**
		 * Set only by the SimpleSyncTask constructor.
		 */
		private SimpleSyncTask<T> syncTask;

		public abstract void stop();

		public abstract void delete();

		protected void stateChange(State state, int progress) {
			if (syncTask != null && syncTask.stateListener != null) {
				syncTask.stateListener.stateChange(syncTask, state, progress);
			}
		}

		protected void stateChange(State state, int progress, String param) {
			if (syncTask != null && syncTask.stateListener != null) {
				syncTask.stateListener.stateChange(syncTask, state, progress, param);
			}
		}
	}
}
