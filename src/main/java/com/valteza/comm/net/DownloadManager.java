package com.valteza.comm.net;

public interface DownloadManager {

	void download(String url, String destPath, DownloadStateListener listener);

	/**
	 * DOWNLOAD while bytes arrive, STOP once a download has ended, PAUSE when it was stopped.
	 */
	enum DownloadState {
		DOWNLOAD(1), STOP(2), PAUSE(3);

		private final int value;

		DownloadState(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	interface DownloadStateListener {
		void updateState(DownloadState state, long progress, long max, String url, String destPath);
	}
}
