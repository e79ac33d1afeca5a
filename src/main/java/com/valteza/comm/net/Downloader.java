package com.valteza.comm.net;

public interface Downloader {
	/** true when the whole file arrived */
	boolean download();

	boolean download(StatePrinter printer);

	long getFileSize();

	/** bytes downloaded so far */
	long getPercent();

	void stop();

	interface StatePrinter {
		/**
		 * @param percent  bytes downloaded so far
		 * @param fileSize the file's length, 0 or less while unknown
		 */
		void print(long percent, long fileSize);
	}
}
