package com.valteza.comm.sync;

import java.util.concurrent.Callable;

/**
 * A unit of background work run by an ExecutorService; it reports its state to its listener.
 */
public interface SyncTask<T> extends Callable<T> {

	enum State {
		START(1), STOP(2), INVALID(3), ERROR(4);

		private final int value;

		State(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	interface StateListener {
		void stateChange(SyncTask<?> syncTask, State state, int progress, String param);

		void stateChange(SyncTask<?> syncTask, State state, int progress);

		void handleException(SyncTask<?> syncTask, Throwable throwable);

		void complete(SyncTask<?> syncTask);
	}

	void setStateListener(StateListener stateListener);

	void stop();

	void delete();
}
