package com.valteza.comm.net.imp;

import com.valteza.comm.net.DownloadManager;
import com.valteza.comm.net.Downloader;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs SimpleDownloaders on a pool of the given size, one per url and destPath.
 */
public class SimpleDownloadManager implements DownloadManager {
	private final ExecutorService executorService;
	private final Map<String, SimpleDownloader> downloaders = new ConcurrentHashMap<String, SimpleDownloader>();

	public SimpleDownloadManager(int threads) {
		executorService = Executors.newFixedThreadPool(threads);
	}

	/**
	 * A download already queued or running for the same url and destPath is not started twice.
	 */
	@Override
	public void download(final String url, final String destPath, final DownloadStateListener listener) {
		final String key = getKey(url, destPath);
		if (downloaders.containsKey(key)) {
			return;
		}
		final SimpleDownloader downloader = new SimpleDownloader(url, destPath);
		downloaders.put(key, downloader);
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				boolean ok = downloader.download(new Downloader.StatePrinter() {
					@Override
					public void print(long percent, long fileSize) {
						listener.updateState(DownloadState.DOWNLOAD, percent, fileSize, url, destPath);
					}
				});
				// stopDownload marks a download as paused by taking it out of the map first; one that
				// failed before its end (the file was already whole if its length is reached) is
				// paused too, to be resumed
				boolean paused = downloaders.remove(key) == null;
				boolean whole = ok || (downloader.getFileSize() > 0 && downloader.getPercent() == downloader.getFileSize());
				listener.updateState(paused || !whole ? DownloadState.PAUSE : DownloadState.STOP,
						downloader.getPercent(), downloader.getFileSize(), url, destPath);
			}
		});
	}

	public void stopDownload(String url, String destPath) {
		SimpleDownloader downloader = downloaders.remove(getKey(url, destPath));
		if (downloader != null) {
			downloader.stop();
		}
	}

	public void stopAllDownload() {
		for (String key : downloaders.keySet()) {
			SimpleDownloader downloader = downloaders.remove(key);
			if (downloader != null) {
				downloader.stop();
			}
		}
	}

	/**
	 * Downloads queued or running.
	 */
	public int getDownloadingCount() {
		return downloaders.size();
	}

	public void shutdown() {
		executorService.shutdown();
	}

	private String getKey(String url, String destPath) {
		return url + ":" + destPath;
	}
}
