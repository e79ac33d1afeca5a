package com.valteza.comm.net;

public interface DownloadManager {

	void download(String url, String destPath, DownloadStateListener listener);

	/**
	 * DOWNLOAD while bytes arrive, STOP once the whole file is there, PAUSE when it was stopped or failed.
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
